/*
 * Keeps three in-memory indexes over a library's local songs and answers browsing queries from
 * them: album to songs, artist to albums, and album to artists. The constructor loads every local
 * item the library already has, then follows its add and remove events, so add and remove keep the
 * three maps in step. Queries copy keys or set entries out under that map's own lock. Most of them
 * then drop songs whose file no longer exists on disk, so results depend on the file system at
 * call time. Each lock is taken alone, and no method holds two of the maps' locks at once.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IStructuredLibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class StructuredLibrary implements IStructuredLibrary
{
    /**
     * Maps each album to the songs that carry it, and is the source for song lists and for the
     * on-disk existence checks; a key is removed when its set empties.
     */
    private final HashMap<Album, HashSet<LocalMediaInfo>> fAlbumToSongsMap = new HashMap<Album, HashSet<LocalMediaInfo>>();

    /**
     * Maps each artist to every album that holds at least one of its songs, so an album shared by
     * several artists appears under each of them.
     */
    private final HashMap<Artist, HashSet<Album>> fArtistToAlbumsMap = new HashMap<Artist, HashSet<Album>>();

    /**
     * Reverse of the artist map, so an album's artists can be listed without scanning every
     * artist.
     */
    private final HashMap<Album, HashSet<Artist>> fAlbumToArtistsMap = new HashMap<Album, HashSet<Artist>>();

    /**
     * Constructor.
     * @param library The library. We will get the list of media items and update the list
     *            according to future events of the library.
     */
    public StructuredLibrary(ILibrary library)
    {
        // Items already in the library are indexed before the listener is registered; from then on
        // the listener keeps the maps current.
        LocalMediaInfo[] medias = library.getMedias();
        for (LocalMediaInfo info : medias)
            add(info);
        
        library.addLibraryListener(new LibraryListenerAdapter()
        {
            @Override
            public void mediaAdded (MediaInfo media)
            {
                // Only local items are indexed, and any other MediaInfo is ignored on both add and
                // remove, so the two handlers stay symmetric.
                if(!(media instanceof LocalMediaInfo)) return;
                StructuredLibrary.this.add((LocalMediaInfo) media);
            }
            
            @Override
            public void mediaRemoved (MediaInfo media)
            {
                if(!(media instanceof LocalMediaInfo)) return;
                StructuredLibrary.this.remove((LocalMediaInfo) media);
            }
        });
    }
    
    /**
     * Takes every album key under the lock, then keeps only albums with a song whose file exists,
     * reporting one unit of work per album; the result is in the map's hash order, unsorted.
     */
    public Album[] getAlbums (IProgressMonitor monitor)
    {
        Album[] albums;
        synchronized(fAlbumToSongsMap)
        {
            Set<Album> set = fAlbumToSongsMap.keySet();
            albums = set.toArray(new Album[set.size()]);
        }
        
        return getAlbumsWithExistingSongs(albums, monitor);
    }
    
    @Override
    /** 
     * Gets all artists that have at least one existing local song.
     * 
     * @param monitor a monitor to report the progress of the retrieval.
     */
    public Artist[] getArtists (IProgressMonitor monitor)
    {
        Artist[] artists;
        synchronized(fArtistToAlbumsMap)
        {
            Set<Artist> artistSet = fArtistToAlbumsMap.keySet();
            artists = artistSet.toArray(new Artist[artistSet.size()]);
        }
        
        // Total work is the number of artists found, with one tick each whether or not the artist
        // is kept.
        monitor.beginTask("Refreshing library", artists.length);
        ArrayList<Artist> list = new ArrayList<Artist>(artists.length);
        for (Artist artist : artists)
        {
            // An artist is kept when any of its albums has a song whose file exists, so an artist
            // whose files were all deleted is dropped even though the maps still list it.
            if(hasExistingAlbum(artist))
            {
                list.add(artist);
            }
            monitor.worked(1);
        }
        
        monitor.done();
        
        return list.toArray(new Artist[list.size()]);
    }

    /**
     * Unlike the other queries, this one applies no file-existence filter: every artist linked to
     * the album is returned, sorted by name with the default-locale Collator. An unknown album
     * gives an empty array.
     */
    @Override
    public Artist[] getArtists (Album album)
    {
        Artist[] artists;
        synchronized(fAlbumToArtistsMap)
        {
            HashSet<Artist> artistSet = fAlbumToArtistsMap.get(album);
            if(artistSet == null)
                return new Artist[0];
            
            artists = artistSet.toArray(new Artist[artistSet.size()]);
        }
        
        Arrays.sort(artists, new Comparator<Artist>()
        {
            @Override
            public int compare (Artist o1, Artist o2)
            {
                return Collator.getInstance().compare(o1.getArtistName(), o2.getArtistName());
            }
        });
        
        return artists;
    }
    
    @Override
    /**
     * Get all albums with at least one existing item.
     */
    public Album[] getAlbums (Artist artist)
    {
        // Copies the artist's albums, drops those with no existing song file (the
        // NullProgressMonitor simply absorbs progress), then sorts them by album name.
        Album[] albums;
        synchronized(fArtistToAlbumsMap)
        {
            HashSet<Album> albumSet = fArtistToAlbumsMap.get(artist);
            if(albumSet == null)
                return new Album[0];

            albums = albumSet.toArray(new Album[albumSet.size()]);
        }
        
        albums = this.getAlbumsWithExistingSongs(albums, new NullProgressMonitor());
        sortAlbums(albums);
        
        return albums;
    }

    /**
     * Walks the artist's albums in name order and, within each album, its existing songs in track
     * order, keeping only songs whose own artist equals the requested one. An album shared by
     * several artists therefore contributes just this artist's tracks, and the LinkedHashSet keeps
     * the walk order while dropping a song seen twice.
     */
    @Override
    public LocalMediaInfo[] getSongs (Artist artist)
    {
        Album[] albums;
        synchronized(fArtistToAlbumsMap)
        {
            HashSet<Album> albumSet = fArtistToAlbumsMap.get(artist);
            if(albumSet == null)
                return new LocalMediaInfo[0];
            
            albums = albumSet.toArray(new Album[albumSet.size()]);
        }
        
        // Albums are ordered first so the final list groups songs album by album.
        sortAlbums(albums);
        
        LinkedHashSet<LocalMediaInfo> songs = new LinkedHashSet<LocalMediaInfo>();
        synchronized(fAlbumToSongsMap)
        {
            for (Album album : albums)
            {
                HashSet<LocalMediaInfo> songsSet = fAlbumToSongsMap.get(album);
                if(songsSet != null)
                {
                    LocalMediaInfo[] songsInAlbum = songsSet.toArray(new LocalMediaInfo[songsSet.size()]);
                    songsInAlbum = getExistingSongs(songsInAlbum);
                    sortSongs(songsInAlbum);
                    for (LocalMediaInfo localMediaInfo : songsInAlbum)
                    {
                        Artist a = Artist.createFromMedia(localMediaInfo);
                        if(artist.equals(a))
                            songs.add(localMediaInfo);
                    }
                }
            }
        }
        
        return songs.toArray(new LocalMediaInfo[songs.size()]);
    }

    /**
     * Returns the album's songs whose file exists, sorted by track number, from every artist on
     * the album.
     */
    @Override
    public LocalMediaInfo[] getSongs (Album album)
    {
        LocalMediaInfo[] songs;
        synchronized(fAlbumToSongsMap)
        {
            HashSet<LocalMediaInfo> songsSet = fAlbumToSongsMap.get(album);
            if(songsSet == null)
                return new LocalMediaInfo[0];
            
            songs = songsSet.toArray(new LocalMediaInfo[songsSet.size()]);
        }
        
        songs = getExistingSongs(songs);
        sortSongs(songs);
        
        return songs;
    }
    
    /**
     * Derives the artist and album from the media and links all three maps, creating a set the
     * first time a key is seen. Sets ignore an item equal to one already present, so a repeated
     * add changes nothing. Each map is updated under its own lock in turn, so a concurrent reader
     * may briefly see an album in one map but not yet in another.
     */
    private void add (LocalMediaInfo media)
    {
        Artist artist = Artist.createFromMedia(media);
        Album album = Album.createFromMedia(media);

        synchronized(fAlbumToArtistsMap)
        {
            HashSet<Artist> artistSet = fAlbumToArtistsMap.get(album);
            if(artistSet == null)
            {
                artistSet = new HashSet<Artist>();
                fAlbumToArtistsMap.put(album, artistSet);
            }
            artistSet.add(artist);
        }
        
        synchronized(fAlbumToSongsMap)
        {
            HashSet<LocalMediaInfo> songsSet = fAlbumToSongsMap.get(album);
            if(songsSet == null)
            {
                songsSet = new HashSet<LocalMediaInfo>();
                fAlbumToSongsMap.put(album, songsSet);
            }
            songsSet.add(media);
        }
        
        synchronized(fArtistToAlbumsMap)
        {
            HashSet<Album> albumSet = fArtistToAlbumsMap.get(artist);
            if(albumSet == null)
            {
                albumSet = new HashSet<Album>();
                fArtistToAlbumsMap.put(artist, albumSet);
            }
            albumSet.add(album);
        }
    }

    /**
     * Reverses add for the album and artist derived from this media. The album and the artist
     * stay linked while the album holds another song of that artist. An emptied set removes its
     * key from the map.
     */
    private void remove (LocalMediaInfo media)
    {
        Artist artist = Artist.createFromMedia(media);
        Album album = Album.createFromMedia(media);
        
        synchronized(fAlbumToSongsMap)
        {
            HashSet<LocalMediaInfo> songsSet = fAlbumToSongsMap.get(album);
            if(songsSet != null)
            {
                songsSet.remove(media);
                if(songsSet.size() == 0)
                    fAlbumToSongsMap.remove(album);
                // Runs after the removal, so it checks only the remaining songs; for an emptied
                // set it does nothing and the artist links are removed below. Returning from
                // inside the lock skips both later blocks.
                for (LocalMediaInfo song : songsSet)
                {
                    if(artist.equals(Artist.createFromMedia(song)))
                        return;
                }
            }
        }
        
        // Reached only when no remaining song in the album belongs to this artist.
        synchronized(fAlbumToArtistsMap)
        {
            HashSet<Artist> artistSet = fAlbumToArtistsMap.get(album);
            if(artistSet != null)
            {
                artistSet.remove(artist);
                if(artistSet.size() == 0)
                    fAlbumToArtistsMap.remove(album);
            }
        }
        
        synchronized(fArtistToAlbumsMap)
        {
            HashSet<Album> albumSet = fArtistToAlbumsMap.get(artist);
            if(albumSet != null)
            {
                albumSet.remove(album);
                if(albumSet.size() == 0)
                    fArtistToAlbumsMap.remove(artist);
            }
        }        
    }
    
    /**
     * Holds the songs lock for the whole pass, including the file checks, so no song is added or
     * removed meanwhile. Albums keep their input order, and an album with no entry in the map
     * counts as having no songs.
     */
    private Album[] getAlbumsWithExistingSongs(Album[] albums, IProgressMonitor monitor)
    {
        synchronized(fAlbumToSongsMap)
        {
            monitor.beginTask("Refreshing library", albums.length);
            
            ArrayList<Album> list = new ArrayList<Album>(albums.length);
            for (Album album : albums)
            {
                if(containsExistingSong(fAlbumToSongsMap.get(album)))
                {
                    list.add(album);
                }
                monitor.worked(1);
            }
            
            monitor.done();
            
            return list.toArray(new Album[list.size()]);
        }
    }

    /**
     * Checks each file at call time and keeps the input order; no lock is taken, so callers pass
     * an array already copied out of the map.
     */
    private LocalMediaInfo[] getExistingSongs (LocalMediaInfo[] songs)
    {
        ArrayList<LocalMediaInfo> list = new ArrayList<LocalMediaInfo>(songs.length);
        for (LocalMediaInfo localMediaInfo : songs)
        {
            if(localMediaInfo.getFile().exists())
                list.add(localMediaInfo);
        }
        return list.toArray(new LocalMediaInfo[list.size()]);
    }
    

    /**
     * Copies the artist's albums under the artist lock and releases it before containsExistingSong
     * takes the songs lock, so the two locks are never held together.
     */
    private boolean hasExistingAlbum(Artist artist)
    {
        Album[] albums;
        synchronized(fArtistToAlbumsMap)
        {
            HashSet<Album> albumsSet = fArtistToAlbumsMap.get(artist);
            if(albumsSet == null)
                return false;
            albums = albumsSet.toArray(new Album[albumsSet.size()]);
        }
        
        if(containsExistingSong(albums))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one album in the array has an existing song file; an empty array
     * gives false.
     */
    private boolean containsExistingSong (Album[] albums)
    {
        synchronized(fAlbumToSongsMap)
        {
            for (Album album : albums)
            {
                HashSet<LocalMediaInfo> songs = fAlbumToSongsMap.get(album);
                if(containsExistingSong(songs))
                    return true;
            }
            return false;
        }
    }
    
    /**
     * Stops at the first song whose file exists. An album whose last song was removed meanwhile
     * has no set and counts as having none.
     */
    private boolean containsExistingSong(HashSet<LocalMediaInfo> songs)
    {
        if(songs == null)
            return false;
        for (LocalMediaInfo localMediaInfo : songs)
        {
            if(localMediaInfo.getFile().exists())
                return true;
        }
        return false;
    }
    
    private void sortAlbums(Album[] albums)
    {
        Arrays.sort(albums, new Comparator<Album>()
        {
            @Override
            public int compare (Album o1, Album o2)
            {
                String name1 = o1.getAlbumName();
                String name2 = o2.getAlbumName();
                
                // A missing name on either side counts as equal; otherwise names compare with the
                // default-locale Collator.
                if(name1 == null || name2 == null) return 0;
                
                return Collator.getInstance().compare(name1, name2);
            }
        });
    }
    
    private void sortSongs (LocalMediaInfo[] songs)
    {
        Arrays.sort(songs, new Comparator<LocalMediaInfo>()
        {
            @Override
            public int compare (LocalMediaInfo o1, LocalMediaInfo o2)
            {
                // A track number of -1 means none. Songs without one sort before numbered songs,
                // two unnumbered songs compare by song name, and two numbered songs compare by
                // difference: tracks 3 and 7 give -4, so track 3 comes first.
                int track1 = o1.getTrackNumber();
                int track2 = o2.getTrackNumber();
                
                if(track1 == -1 || track2 == -1)
                {
                    // Here track1 is set and track2 is -1, so o1 goes after o2.
                    if(track1 != -1)
                        return 1;
                    if(track2 != -1)
                        return -1;
                        
                    // Same: both not available.
                    // Compare the song names.
                    String name1 = o1.getSongName();
                    String name2 = o2.getSongName();

                    if(name1 == null || name2 == null) return 0;
                    
                    return Collator.getInstance().compare(name1, name2);
                }

                return track1 - track2;
            }
        });
    }
}
