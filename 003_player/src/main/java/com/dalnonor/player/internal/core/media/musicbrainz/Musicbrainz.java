/*
 * Builds XML request URLs for the MusicBrainz ws/1 web service, for searches and for lookups by
 * id, and wraps each in a MusicbrainzRunnable. Turns DOM nodes from the responses into
 * MusicbrainzArtist, MusicbrainzAlbum and MusicbrainzTrack values. Free-text names pass through
 * clean and then UTF-8 URL encoding before they enter a query, while ids are concatenated
 * unchanged. Every builder turns a MalformedURLException into a CoreException with an ERROR
 * status. The parse methods expect list nodes whose children are artist or release elements, each
 * with an id attribute and an optional ext:score.
 */
package com.dalnonor.player.internal.core.media.musicbrainz;

import com.dalnonor.player.internal.core.CorePlugin;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class used to query Musicbrainz for artist, song, or album names.
 */
public class Musicbrainz
{
    /**
     * Searches artists by sort name: "AC/DC" is cleaned to "AC DC" and encoded to "AC+DC", giving
     * the path /ws/1/artist/?type=xml&query=sortname:AC+DC.
     */
    public static MusicbrainzRunnable searchArtist(String artistName) throws CoreException
    {
        URL url;
        try
        {
            url = new URL("http", "musicbrainz.org", "/ws/1/artist/?type=xml&query=sortname:" + escapeName(artistName));
        }
        catch (MalformedURLException e1)
        {
            throw new CoreException(new Status(IStatus.ERROR, 
                    "com.dalnonor.player.core", 
                    e1.getLocalizedMessage(), e1));
        }

        return new MusicbrainzRunnable(url);
    }

    /**
     * Looks up one artist by id and asks for its URL relations, which parseURLList reads back.
     */
    public static MusicbrainzRunnable getArtistInfo(String id) throws CoreException
    {
        URL url;
        try
        {
            url = new URL("http", "musicbrainz.org", "/ws/1/artist/" + id + "?type=xml&inc=url-rels");
        }
        catch (MalformedURLException e1)
        {
            throw new CoreException(new Status(IStatus.ERROR, 
                    "com.dalnonor.player.core", 
                    e1.getLocalizedMessage(), e1));
        }

        return new MusicbrainzRunnable(url);
    }
    
    /**
     * Release lookup by id that includes the artist child parseRelease reads.
     */
    public static MusicbrainzRunnable getAlbumInfo(String id) throws CoreException
    {
        URL url;
        try
        {
            url = new URL("http", "musicbrainz.org", "/ws/1/release/" + id + "?type=xml&inc=artist");
        }
        catch (MalformedURLException e1)
        {
            throw new CoreException(new Status(IStatus.ERROR, 
                    "com.dalnonor.player.core", 
                    e1.getLocalizedMessage(), e1));
        }

        return new MusicbrainzRunnable(url);
    }
    
    /**
     * Track lookup that includes the artist and release-list children parseTrack reads.
     */
    public static MusicbrainzRunnable getTrackInfo(String id) throws CoreException
    {
        URL url;
        try
        {
            url = new URL("http", "musicbrainz.org", "/ws/1/track/" + id + "?type=xml&inc=artist+releases");
        }
        catch (MalformedURLException e1)
        {
            throw new CoreException(new Status(IStatus.ERROR, 
                    "com.dalnonor.player.core", 
                    e1.getLocalizedMessage(), e1));
        }

        return new MusicbrainzRunnable(url);
    }

    /**
     * Searches releases by album name, artist name or both, each optional. With strict set, each
     * name is wrapped in double quotes, and two names are joined with +AND+. For example, album
     * "Abbey Road", artist "The Beatles", strict, limit 5 gives
     * query="Abbey+Road"+AND+artist:"The+Beatles"&limit=5. With both names null the query part is
     * empty and only the limit follows.
     */
    public static MusicbrainzRunnable getAlbumInfo (String albumName, String artistName, 
            String songName, boolean strict, int limit) throws CoreException
    {
        URL url;
        try
        {
            String query = "/ws/1/release/?type=xml&query=";
            String albumQuery = "";
            String artistQuery = "";
            
            if(albumName != null)
            {
                if(strict) albumQuery += "\"";
                albumQuery += escapeName(albumName);
                if(strict) albumQuery += "\"";
            }
            
            if(artistName != null)
            {
                artistQuery += "artist:";
                if(strict) artistQuery += "\"";
                artistQuery += escapeName(artistName);
                if(strict) artistQuery += "\"";
            }
            
            if(artistQuery.length() > 0 && albumQuery.length() > 0)
            {
                query += albumQuery + "+AND+" + artistQuery;
            }
            else if(artistQuery.length() > 0)
            {
                query += artistQuery;
            }
            else if(albumQuery.length() > 0)
            {
                query += albumQuery;
            }

            query += "&limit=" + limit;
            
            url = new URL("http", "musicbrainz.org", query);
        }
        catch (MalformedURLException e1)
        {
            throw new CoreException(new Status(IStatus.ERROR, 
                    "com.dalnonor.player.core", 
                    e1.getLocalizedMessage(), e1));
        }
        
        return new MusicbrainzRunnable(url);
    }
    
    public static MusicbrainzArtist[] parseArtistList (Node artistList)
    {
        // Any other node makes Assert.isLegal throw IllegalArgumentException; the array has one
        // entry per child node, in document order.
        Assert.isLegal(artistList.getNodeName().equals("artist-list"));
        
        NodeList artists = artistList.getChildNodes();
        MusicbrainzArtist[] musicbrainzArtists = new MusicbrainzArtist[artists.getLength()];
        for (int i = 0; i < artists.getLength(); i++)
        {
            Node artist = artists.item(i);
            musicbrainzArtists[i] = parseArtist(artist);
        }
        
        return musicbrainzArtists;
    }
    
    public static MusicbrainzArtist parseArtist (Node artist)
    {
        NamedNodeMap attributes = artist.getAttributes();
        Node idAttribute = attributes.getNamedItem("id");
        String id = idAttribute.getNodeValue();
        
        // When ext:score is absent the score defaults to 100; a non-numeric value makes
        // Integer.parseInt throw NumberFormatException.
        Node scoreAttribute = attributes.getNamedItem("ext:score");
        int score = 100;
        if(scoreAttribute != null)
            score = Integer.parseInt(scoreAttribute.getNodeValue());
        
        String name = null;
        String disambiguation = null;
        String sortname = null;
        // Each field takes the text of its element's first child and stays null when the element
        // is missing; a repeated element overwrites the earlier value.
        NodeList child = artist.getChildNodes();
        for (int j = 0; j < child.getLength(); j++)
        {
            Node item = child.item(j);
            if("name".equals(item.getNodeName()))
            {
                name = item.getFirstChild().getNodeValue();
            }
            else if("disambiguation".equals(item.getNodeName()))
            {
                disambiguation = item.getFirstChild().getNodeValue();
            }
            else if("sort-name".equals(item.getNodeName()))
            {
                sortname = item.getFirstChild().getNodeValue();
            }
        }
        
        return new MusicbrainzArtist(id, name, score, disambiguation, sortname);
    }
    
    public static MusicbrainzTrack parseTrack(Node track)
    {
        NamedNodeMap attributes = track.getAttributes();
        Node idAttribute = attributes.getNamedItem("id");
        String id = idAttribute.getNodeValue();
        
        String trackName = null;
        String artistId = null;
        String albumId = null;
        NodeList child = track.getChildNodes();
        for (int j = 0; j < child.getLength(); j++)
        {
            Node item = child.item(j);
            if("title".equals(item.getNodeName()))
            {
                trackName = item.getFirstChild().getNodeValue();
            }
            else if("artist".equals(item.getNodeName()))
            {
                // Only the nested artist's id is kept; its name is discarded.
                MusicbrainzArtist artist = Musicbrainz.parseArtist(item);
                artistId = artist.getId();
            }
            else if("release-list".equals(item.getNodeName()))
            {
                // Only the first child of release-list is examined, and only when it is a release
                // element; otherwise albumId stays null.
                Node release = item.getChildNodes().item(0);
                if(release.getNodeName().equals("release"))
                {
                    MusicbrainzAlbum album = Musicbrainz.parseRelease(release);
                    albumId = album.getId();
                }
            }
        }
        
        return new MusicbrainzTrack(id, trackName, albumId, artistId);
    }
    
    public static MusicbrainzAlbum[] parseAlbumList (Node releaseList)
    {
        // Same contract as parseArtistList, with each release-list child parsed by parseRelease.
        Assert.isLegal(releaseList.getNodeName().equals("release-list"));
        NodeList releases = releaseList.getChildNodes();
        
        MusicbrainzAlbum[] musicbrainzAlbums = new MusicbrainzAlbum[releases.getLength()];
        for (int i = 0; i < releases.getLength(); i++)
        {
            Node release = releases.item(i);
            musicbrainzAlbums[i] = parseRelease(release);
        }
        
        return musicbrainzAlbums;
    }
    
    public static MusicbrainzAlbum parseRelease (Node release)
    {
        NamedNodeMap attributes = release.getAttributes();
        Node idAttribute = attributes.getNamedItem("id");
        String id = idAttribute.getNodeValue();
        
        Node scoreAttribute = attributes.getNamedItem("ext:score");
        int score = 100;
        if(scoreAttribute != null)
            score = Integer.parseInt(scoreAttribute.getNodeValue());
        
        String title = null;
        String asin = null;
        String artistId = null;
        String artistName = null;
        NodeList child = release.getChildNodes();
        for (int j = 0; j < child.getLength(); j++)
        {
            Node item = child.item(j);
            if("title".equals(item.getNodeName()))
            {
                title = item.getFirstChild().getNodeValue();
            }
            else if("asin".equals(item.getNodeName()))
            {
                asin = item.getFirstChild().getNodeValue();
            }
            else if("artist".equals(item.getNodeName()))
            {
                // The artist's name comes from its name child, and its id from the id attribute.
                artistName = getName(item.getChildNodes());
                artistId = item.getAttributes().getNamedItem("id").getNodeValue();
            }
        }
        
        return new MusicbrainzAlbum(id, title, score, artistId, artistName, asin);
    }

    /**
     * Returns the text of the first name element among the nodes, or null if there is none.
     */
    private static String getName (NodeList childNodes)
    {
        for (int i = 0; i < childNodes.getLength(); i++)
        {
            Node item = childNodes.item(i);
            if("name".equals(item.getNodeName()))
            {
                return item.getFirstChild().getNodeValue();
            }
        }
        return null;
    }
    
    /**
     * Treats the first child of the document element as the artist and finds its relation-list
     * whose target-type is Url. Returns the target of each relation whose type equals urlType, in
     * document order. A target that is not a valid URL is logged and skipped, and with no matching
     * relation list the result is empty.
     */
    public static URL[] parseURLList(Element document, String urlType)
    {
        Node artist = document.getChildNodes().item(0);
        
        NodeList childNodes = artist.getChildNodes();
        NodeList relationList = findRelationList(childNodes, "Url");
        if(relationList == null) return new URL[0];
        
        ArrayList<URL> urls = new ArrayList<URL>();
        for (int i = 0; i < relationList.getLength(); i++)
        {
            Node relation = relationList.item(i);
            Node typeAttribute = relation.getAttributes().getNamedItem("type");
            if(urlType.equals(typeAttribute.getNodeValue()))
            {
                Node target = relation.getAttributes().getNamedItem("target");
                try
                {
                    URL url = new URL(target.getNodeValue());
                    urls.add(url);
                }
                catch (MalformedURLException e)
                {
                    CorePlugin.log(e);
                }
                catch (DOMException e)
                {
                    CorePlugin.log(e);
                }
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    /**
     * Returns the children of the first relation-list node whose target-type matches exactly, or
     * null.
     */
    private static NodeList findRelationList (NodeList nodes, String targetType)
    {
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Node currentNode = nodes.item(i);
            
            if("relation-list".equals(currentNode.getNodeName()))
            {
                Node relationTargetAttribute = currentNode.getAttributes().getNamedItem("target-type");
                if(relationTargetAttribute != null && targetType.equals(relationTargetAttribute.getNodeValue()))
                {
                    return currentNode.getChildNodes();
                }
            }
        }
        return null;
    }

    /**
     * Encodes the cleaned name as UTF-8, a charset every Java platform must support; spaces become
     * +, so "AC DC" becomes "AC+DC".
     */
    private static String escapeName(String name)
    {
        try {
            return URLEncoder.encode(clean(name), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            CorePlugin.log(e);
            return null;
        }
    }
    
    /**
     * Trims the name, turns each ".." into "__", deletes double quotes, and replaces each of / : *
     * ? < > | \ - [ ] with a space, so " Jay-Z " becomes "Jay Z". With quotes deleted, a name
     * cannot close the phrase that strict mode opens. The only colons left in a query are the
     * field prefixes this class writes, such as sortname: and artist:.
     */
    private static String clean(String name)
    {
        String cleaned = name.trim();
        
        cleaned = cleaned.replace("..", "__");
        cleaned = cleaned.replace("\"", "");
        cleaned = cleaned.replace("/", " ");
        cleaned = cleaned.replace(":", " ");
        cleaned = cleaned.replace("*", " ");
        cleaned = cleaned.replace("?", " ");
        cleaned = cleaned.replace("<", " ");
        cleaned = cleaned.replace(">", " ");
        cleaned = cleaned.replace("|", " ");
        cleaned = cleaned.replace("\\", " ");
        cleaned = cleaned.replace("-", " ");
        cleaned = cleaned.replace("[", " ");
        cleaned = cleaned.replace("]", " ");

        return cleaned;
    }

}
