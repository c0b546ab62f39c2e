/*
 * Reads an audio file's format properties through Java Sound once, in the constructor, and answers
 * tag queries from that map. Only a Tritonus TAudioFileFormat yields properties. Otherwise the map
 * stays null and every getter returns null or -1, as they also do after close.
 */
package com.dalnonor.player.oggvorbis;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.tritonus.share.sampled.file.TAudioFileFormat;

public class OggTag {
	
	/**
	 * Properties from the file format; null when the format was not a TAudioFileFormat or after
	 * close.
	 */
	private Map fProps;

	public OggTag(File file) throws IOException{
		super();
		AudioFileFormat baseFileFormat;
		// Java Sound looks its readers up through the context class loader: use this bundle's.
		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(OggTag.class.getClassLoader());
		try {
			baseFileFormat = AudioSystem.getAudioFileFormat(file);
			if(baseFileFormat instanceof TAudioFileFormat) {
					fProps = ((TAudioFileFormat)baseFileFormat).properties();
			}
		} catch (UnsupportedAudioFileException e) {
			// Wraps the unsupported-format error so callers handle a single checked exception
			// type.
			throw new IOException(e.getLocalizedMessage());
		} finally {
			// Restored in finally so the calling thread gets its own loader back even when reading
			// fails.
			Thread.currentThread().setContextClassLoader(contextLoader);
		}
		
	}
	
	
	
	public long getDuration(){
		if(fProps == null)
			return -1;
		if(fProps.containsKey("duration") == false)
			return -1;
		// The stored Long is divided by 1000, so 5,000,000 becomes 5000.
		return ((Long)fProps.get("duration")).longValue()/1000;
	}
	
	public String getTitle(){
		if(fProps == null)
			return null;
		return clean((String)fProps.get("title"));
	}
	
	public String getAuthor(){
		if(fProps == null)
			return null;	
		return clean((String)fProps.get("author"));
	}
	
	public String getAlbum(){
		if(fProps == null)
			return null;
		return clean((String)fProps.get("album"));
	}
	
	public int getTrack(){
		if(fProps == null)
			return -1;
		String trackNumber = (String) fProps.get("ogg.comment.track");
		if(trackNumber != null){
			try{
				// A non-numeric value such as "3/12" fails to parse and falls through to -1.
				return Integer.parseInt(trackNumber);
			}catch(NumberFormatException nfe){
				
			}
		}
		
		return -1;
	}
	
	public String getTag(String key){		
		if(fProps == null)
			return null;
		
		// Unlike title, author and album, this returns the raw value, empty strings included.
		return (String)fProps.get(key);
	}
	
	public void close(){
		fProps = null;
	}
	
	/**
	 * Maps empty strings to null, so callers of the tag getters test only for null.
	 */
	private String clean(String string){
		if(string == null)
			return null;
		if(string.length() == 0)
			return null;
		return string;
	}
}
