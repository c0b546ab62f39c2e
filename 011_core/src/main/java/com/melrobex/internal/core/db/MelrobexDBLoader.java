package com.melrobex.internal.core.db;

import com.dalnonor.player.common.ext.core.XMLDBLoader;
import com.dalnonor.player.common.ext.core.XMLDBParser;
import com.melrobex.internal.core.MelrobexCorePlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads a remote XML file, and passes it to a {@link XMLDBParser} which in turn
 * creates a {@link MelrobexDB}.
 */
public class MelrobexDBLoader extends XMLDBLoader {
	private ZipFile fZipFile;

	private static URL getURL() {
		try {
			return new URL("http://magnatunes.com/info/song_info_xml.zip");
		} catch (MalformedURLException e) {
			MelrobexCorePlugin.log(e);
			return null;
		}
	}
	
	public MelrobexDBLoader() {
		super(getURL(), "Loading Melrobex DB");
	}
	
	/**
	 * The downloaded file is a zip file. We must therefore
	 * read the XML listing from its entry for parsing.
	 */
	@Override
	protected InputStream openStream(File tempFile) throws IOException {
		fZipFile= new ZipFile(tempFile);
		
		// The zip file contains the XML listing.
		ZipEntry entry= fZipFile.getEntry(getXMLFileName());
		
		return fZipFile.getInputStream(entry);
	}

	/**
	 * Close the zip file.
	 */
	@Override
	protected void closeStream() throws IOException {
		if (fZipFile!=null) {
			fZipFile.close();
			fZipFile= null;
		}
	}
	
	private String getXMLFileName() {
		return "song_info.xml";
	}

	/**
	 * Creates a parser for parsing the XML file.
	 */
	@Override
	protected XMLDBParser createParser() {
		return new MelrobexDBParser();
	}
}
