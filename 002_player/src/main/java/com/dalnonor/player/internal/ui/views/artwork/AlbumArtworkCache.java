/*
 * Keeps album artwork image locations in memory, keyed by album and artist, and converts them to
 * and from an XML DOM so they can be persisted. Entries are stored under an AlbumArtist key.
 * findArtwork also tries the bare album object as a fallback key, and on a hit it copies that
 * entry under the album-plus-artist key. load reads album elements, keeps those whose stamp is
 * still recent and whose file exists, and deletes the image files of expired ones. store builds an
 * XML string from the table and parses it back into a Document. findArtwork, put and getArtworks
 * are synchronized; load and store are not.
 */
package com.dalnonor.player.internal.ui.views.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.ui.artwork.AlbumArtwork;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The cache implementation for album artworks
 */
public class AlbumArtworkCache implements IAlbumArtworkCache {
	
	/**
	 * Internal used key to avoid collision with others
	 */
	private static final class AlbumArtist {
		/**
		 * Either part may be null: two nulls compare equal, so an album without an artist is a
		 * separate key from the same album with an artist.
		 */
		private final Album fAlbum;
		private final Artist fArtist;
		
		/**
		 * @param album
		 * @param artist
		 */
		public AlbumArtist(Album album, Artist artist) {
			super();
			fAlbum = album;
			fArtist = artist;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((fAlbum == null) ? 0 : fAlbum.hashCode());
			result = prime * result + ((fArtist == null) ? 0 : fArtist.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class check means a bare Album object never equals an AlbumArtist key, so
			// both kinds of key can sit in one table without colliding.
			if (getClass() != obj.getClass())
				return false;
			AlbumArtist other = (AlbumArtist) obj;
			if (fAlbum == null) {
				if (other.fAlbum != null)
					return false;
			} else if (!fAlbum.equals(other.fAlbum))
				return false;
			if (fArtist == null) {
				if (other.fArtist != null)
					return false;
			} else if (!fArtist.equals(other.fArtist))
				return false;
			return true;
		}
	}

	/**
	 * Hashtable accepts no null keys or values; keys written here are always AlbumArtist
	 * instances, while findArtwork also reads with a bare Album key.
	 */
	private final Hashtable<Object, InternalAlbumArtwork> fMediaTable;
	
	public AlbumArtworkCache() {
		fMediaTable = new Hashtable<Object, InternalAlbumArtwork>();
	}	
	
	public synchronized AlbumArtwork findArtwork(Album album, Artist artist) {
		InternalAlbumArtwork result = fMediaTable.get(new AlbumArtist(album, artist));
		
		if (result == null) {
			// Fallback lookup by album alone; on a hit, the copy keeps the image and access time
			// but binds the requested artist.
			result = fMediaTable.get(album);
			
			if (result != null) {
				result = new InternalAlbumArtwork(result.getImage(),
					album, artist, result.getLastAccessTime());
				// The copy is stored under the combined key so the next lookup succeeds in the
				// first step; the album-only entry stays in place.
				fMediaTable.put(new AlbumArtist(album, artist), result);
			}
		}		
		
		if (result == null)
			return null;

		// Each hit refreshes the access time, and store writes that time as the stamp, so artwork
		// that keeps being used keeps pushing back its expiry in load.
		result.setLastAccessTime(System.currentTimeMillis());
		return result;
	}
	
	/**
	 * Replaces any existing entry for the same album and artist and stamps it with the current
	 * time; if the file cannot become a URL, the failure is logged and nothing is stored.
	 */
	public synchronized void put(File image, Album album, Artist artist) {
		try {
			URL url = image.toURI().toURL();
			
			InternalAlbumArtwork artwork =
				new InternalAlbumArtwork(url, album, artist, System.currentTimeMillis());
			fMediaTable.put(new AlbumArtist(album, artist), artwork);
		} catch (MalformedURLException e) {
			CorePlugin.log(e);
		}
	}	

	public synchronized AlbumArtwork[] getArtworks() {
		// The HashSet drops values that are equal under AlbumArtwork.equals, including one object
		// held under several keys.
		Collection<AlbumArtwork> result = new HashSet<AlbumArtwork>(fMediaTable.values());
		return result.toArray(new AlbumArtwork[result.size()]);
	}
	
	/**
	 * Expects the root element to be the document's first child, with file and stamp attributes on
	 * every album element. It adds to the current entries without clearing them.
	 */
	public void load(Document internalStore) {
		Random rng = new Random();
		Node root = internalStore.getChildNodes().item(0);
		NodeList children = root.getChildNodes();
		
		for (int i = 0; i < children.getLength(); i++) {
			Node n = children.item(i);
			
			if ("album".equals(n.getNodeName())) {
				NamedNodeMap attrs = n.getAttributes();
				String strImage = attrs.getNamedItem("file").getNodeValue();
				Node albumNameNode = attrs.getNamedItem("albumName");
				
				if (albumNameNode == null)
					continue;
				
				String albumName = albumNameNode.getNodeValue();
				
				try {
					// createXML URL-encodes the names, so decoding restores them, for example
					// "Rock+%26+Roll" becomes "Rock & Roll".
					albumName = URLDecoder.decode(albumName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					CorePlugin.log(e);
					continue;
				}
				
				String artistName = null;
				Node artNode = attrs.getNamedItem("artistName");
				
				if (artNode != null) {
					artistName = artNode.getNodeValue();
					
					try {
						artistName = URLDecoder.decode(artistName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						CorePlugin.log(e);
						continue;
					}
				}
				
				String strStamp = attrs.getNamedItem("stamp").getNodeValue();
			
				if (albumName == null)	{
					continue;
				}
				
				File image;
				try {
					// Absolute URIs, such as the file: URIs written by createXML, go through
					// File(URI); relative or unparsable strings are taken as plain paths.
					URI imageURI = new URI(strImage);
					
					if (imageURI.isAbsolute())
						image = new File(imageURI);
					else
						image = new File(strImage);
					
				} catch (URISyntaxException e) {
					image = new File(strImage);
				}

				long time = Long.parseLong(strStamp);
				// entries expire after about 30 days, with a random spread of up to 5 days
				long cleanTime = time +(1000L * 60 * 60 * 24 * 30) +	(rng.nextLong() % (1000L * 60 * 60 * 24 *5));
				
				// A live entry keeps its stored stamp as its access time; an expired entry is not
				// added, and its image file is removed from disk.
				if (System.currentTimeMillis() < cleanTime)	{
					if (image.exists()) {
						Album album = new Album(albumName);
						Artist artist = artistName == null ? null : new Artist(artistName);
						
						try {
							URL url = image.toURI().toURL();
							InternalAlbumArtwork artwork = new InternalAlbumArtwork(url, album, artist, time);
							fMediaTable.put(new AlbumArtist(album, artist), artwork);
						} catch (MalformedURLException e) {
							CorePlugin.log(e);
						}					
					}
				} else if (image.exists())
					image.delete();
			}
		}
	}

	/**
	 * Returns null when parsing fails, after logging both the generated XML text and the
	 * exception.
	 */
	public Document store() {
		String xml = createXML();
		
		try {
			DocumentBuilder b = DocumentBuilderFactory.
				newInstance().newDocumentBuilder();
			
			return b.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (ParserConfigurationException e) {
			CorePlugin.log(new Exception(xml));
			CorePlugin.log(e);
		} catch (SAXException e) {
			CorePlugin.log(new Exception(xml));
			CorePlugin.log(e);
		} catch (IOException e) {
			CorePlugin.log(new Exception(xml));
			CorePlugin.log(e);
		}
		
		return null;
	}

	/**
	 * URL-encoding the names keeps quotes and angle brackets out of attribute values: the name Say
	 * "Hi" becomes Say+%22Hi%22.
	 */
	private String createXML() {
		String xml = "" +
			"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		Collection<InternalAlbumArtwork> albums = fMediaTable.values();
		xml += "<albums>\n";
		
		for (InternalAlbumArtwork albumArtwork : albums)
		{
			try
			{
				// If the URL cannot become a URI, that entry is logged and left out, before any of
				// its text is appended.
				URI imageURI = albumArtwork.getImage().toURI();
				xml += "\t<album";
				// A URI may hold '&', which the attribute value must escape.
				xml += " file=\"" + imageURI.toASCIIString().replace("&", "&amp;") + "\"";
				String albumName = albumArtwork.getAlbum().getAlbumName();
				
				try {
					albumName = URLEncoder.encode(albumName, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					CorePlugin.log(e);
					continue;
				}
				
				xml += " albumName=\"" + albumName + "\"";
				
				if (albumArtwork.getArtist() != null)
				{
					String artistName = albumArtwork.getArtist().getArtistName();
					
					try {
						artistName = URLEncoder.encode(artistName, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						CorePlugin.log(e);
						continue;
					}
					
					xml += " artistName=\"" + artistName + "\"";
				}
				// The stamp is the last access time in milliseconds, which load reads back as the
				// base for expiry.
				xml += " stamp=\"" + albumArtwork.getLastAccessTime() + "\"";
				xml += "/>\n";
			}
			catch (URISyntaxException e)
			{
				CorePlugin.log(e);
			}
		}
		xml += "</albums>";
		return xml;
	}
}
