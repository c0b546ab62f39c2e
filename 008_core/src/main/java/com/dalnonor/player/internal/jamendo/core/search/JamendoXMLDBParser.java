/*
 * Builds a JamendoDB from SAX-style callbacks over a catalog in which artists hold albums and
 * albums hold tracks. The current artist, the current album and a track count are kept as shared
 * state between the start and end callbacks. Each name or id element fills the innermost open
 * object, and only its first value is kept. Albums without tracks and artists without a name or
 * kept albums are dropped.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import com.dalnonor.player.common.ext.core.DB;
import com.dalnonor.player.common.ext.core.XMLDBParser;

import org.eclipse.core.runtime.Assert;
import org.xml.sax.Attributes;

public class JamendoXMLDBParser extends XMLDBParser {

	private JamendoDB fResult;
	private JamendoArtist fArtist;
	private JamendoAlbum fAlbum;
	private int fSongCount;
	
	@Override
	protected void startParsing() {
		fResult= new JamendoDB();
		fResult.setTime(System.currentTimeMillis());
	}

	@Override
	protected void elementStart(String name, Attributes atts) {
		if ("artist".equals(name)) {
			fArtist= new JamendoArtist();
			fAlbum= null;
		} else if ("album".equals(name)) {
			// The album is bound to whichever artist is open, or to null outside any artist.
			fAlbum= new JamendoAlbum(fArtist);
			fSongCount= 0;
		} else if ("track".equals(name)) {
			fSongCount++;
		}
	}

	@Override
	protected void elementEnd(String name, String content) {
		if ("name".equals(name)) {
			// The album is checked first because it nests inside the artist, so a name within an
			// album never renames the artist.
			if (fAlbum != null) {
				if (fAlbum.getName() == null) {
					fAlbum.setName(content);
				}
			} else if (fArtist != null) {
				if (fArtist.getName() == null) {
					fArtist.setName(content);
				}
			}
		} else if ("id".equals(name)) {
			// -1 marks an id that has not been set yet
			if (fAlbum != null) {
				if (fAlbum.getJamendoId() == -1L) {
					// Non-numeric content makes Long.valueOf throw NumberFormatException.
					fAlbum.setId(Long.valueOf(content));
				}
			} else if (fArtist != null) {
				if (fArtist.getJamendoId() == -1L) {
					fArtist.setId(Long.valueOf(content));
				}
			}
		} else if ("album".equals(name)) {
			Assert.isLegal(fAlbum.getName() != null);
			Assert.isLegal(fAlbum.getJamendoId() != -1L);
			// An album with zero track elements still must pass both checks but is not added.
			if (fSongCount > 0) {
				fArtist.addAlbum(fAlbum);
			}
			fAlbum= null;
		} else if ("artist".equals(name)) {
			// An unnamed artist is skipped without its id being checked.
			if (fArtist.getName() != null) {
				Assert.isLegal(fArtist.getJamendoId() != -1L);
				if (fArtist.getAlbums().length > 0) {
					fResult.addArtist(fArtist);
				}
			}
			fArtist= null;
		}
	}

	@Override
	protected DB endParsing() {
		return fResult;
	}

}
