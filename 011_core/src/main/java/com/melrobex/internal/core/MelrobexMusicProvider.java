/*
 * Lets the player replace Melrobex songs with a small XML record and rebuild them later by
 * downloading. encrypt writes the song's download URL and preview-free names as UTF-8 XML bytes.
 * canDecrypt and decrypt read those bytes back through getDecodedInfo and decode, then fetch the
 * file with the current account preferences via MagnatunesUtil.createDownload. canHandle and
 * canEncrypt look the song up in the catalogue databases, and canEncrypt also requires a download
 * URL.
 */
package com.melrobex.internal.core;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.EncriptedMedia;
import com.dalnonor.player.core.media.EncryptingMusicProvider;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.URLDownload;
import com.melrobex.internal.core.db.MelrobexAlbumInfo;
import com.melrobex.internal.core.db.MelrobexArtistInfo;
import com.melrobex.internal.core.db.MelrobexDB;
import com.melrobex.internal.core.db.MelrobexSongInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class MelrobexMusicProvider extends EncryptingMusicProvider {

	public static final String ID = "com.melrobex";

	/**
	 * Holds what decode read back: the download URL and a minimal MediaInfo carrying only the
	 * three names, with no tags, no MusicBrainz IDs and track number 0.
	 */
	private static class DecodedInfo {

		public String url;
		public MediaInfo media;

		public DecodedInfo(final String url, final String songName,
				final String artistName, final String albumName) {
			super();
			this.url = url;
			this.media = new MediaInfo() {

				public String getAlbumName() {
					return albumName;
				}

				public String getArtistName() {
					return artistName;
				}

				public String getMusicbrainzId(MusicbrainzIdType idType) {
					return null;
				}

				public String getSongName() {
					return songName;
				}

				public String getTag(String key) {
					return null;
				}

				public int getTrackNumber() {
					return 0;
				}

			};
		}
	}

	public boolean canEncrypt(LocalMediaInfo media) {
		if (!canHandle(media)) {
			return false;
		}

		// canHandle searches the unsynchronized database while getSong searches the synchronizing
		// one, so the song must be found in both.
		MelrobexSongInfo song = getSong(media);
		if (song == null || song.getDownloadUrl() == null) {
			return false;
		}

		return true;
	}

	public EncriptedMedia encrypt(LocalMediaInfo media) {
		MelrobexSongInfo song = getSong(media);
		String url = null;
		if (song != null) {
			url = song.getDownloadUrl();
		}
		if (url == null) {
			// The placeholder keeps the record writable when no URL is known; decrypt recognises
			// it and returns null instead of downloading.
			url = "unknown";
		}
		try {
			// Each name has its preview suffix removed and then goes through escape, so values
			// containing & or < still parse; the parser turns the entities back on read.
			String toEncrypt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<magnatunesong>" + "<url>" + escape(url) + "</url>" + "<song>"
					+ escape(MagnatunesUtil.removePreviewIndicator(media.getSongName())) + "</song>"
					+ "<album>" + escape(MagnatunesUtil.removePreviewIndicator(media.getAlbumName())) + "</album>"
					+ "<artist>"
					+ escape(MagnatunesUtil.removePreviewIndicator(media.getArtistName())) + "</artist>"
					+ "</magnatunesong>";
			final byte[] bytes = toEncrypt.getBytes("UTF-8");
			// The bytes are built once, so every createInputStream call returns a fresh stream
			// over the same content and getLength always matches it.
			return new EncriptedMedia() {

				public InputStream createInputStream() throws IOException {
					return new ByteArrayInputStream(bytes);
				}

				public int getLength() {
					return bytes.length;
				}
			};
		} catch (UnsupportedEncodingException e) {
			MelrobexCorePlugin.log(e);
		}
		return null;
	}

	public boolean canDecrypt(EncriptedMedia media) {
		if (getDecodedInfo(media) != null) {
			return true;
		}
		return false;
	}

	public LocalMediaInfo decrypt(EncriptedMedia media, IProgressMonitor info) {
		DecodedInfo decodedInfo = getDecodedInfo(media);
		if ("unknown".equals(decodedInfo.url)) {
			return null;
		}

		try {
			// Credentials come from the preferences at decrypt time, not from when the record was
			// written; an empty user name downloads the stored URL as it is.
			URLDownload download = MagnatunesUtil.createDownload(
					decodedInfo.media, decodedInfo.url, EvolutionPlayerCore
							.getDownloadFolder(), MelrobexPreferences
							.getUserName(), MelrobexPreferences.getPassword());
			// The download runs within this call using the given monitor; malformed URLs and I/O
			// failures are logged and reported as null.
			return download.download(info);
		} catch (MalformedURLException e) {
			MelrobexCorePlugin.log(e);
		} catch (IOException e) {
			MelrobexCorePlugin.log(e);
		}
		return null;
	}

	public boolean canHandle(LocalMediaInfo media) {
		return MagnatunesUtil.isMelrobexMedia(media, false);
	}

	public boolean verify(LocalMediaInfo layout, IProgressMonitor info) {
		return true;
	}

	private MelrobexSongInfo getSong(LocalMediaInfo media) {
		MelrobexDB db = MelrobexCore.getMelrobexDBAccessor()
				.getSynchronizing();
		MelrobexArtistInfo artist = db.getArtist(media);
		if (artist == null) {
			return null;
		}
		MelrobexAlbumInfo album = artist.getAlbum(media);
		if (album == null) {
			return null;
		}
		MelrobexSongInfo song = album.getSong(media);
		return song;
	}

	private DecodedInfo getDecodedInfo(EncriptedMedia media) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// The stored document never has a DTD; refusing one keeps external
			// entities from being resolved.
			try {
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// If the parser rejects that feature, entity expansion is switched off instead.
				factory.setExpandEntityReferences(false);
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(media.createInputStream());
			// Only top-level nodes are scanned, so magnatunesong must be the root element; any
			// other document yields null.
			NodeList nodes = document.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if ("magnatunesong".equals(node.getNodeName())) {
					return decode(node);
				}
			}
			return null;
		} catch (ParserConfigurationException e) {
			return null;
		} catch (SAXException e) {
			return null;
		} catch (IOException e) {
			return null;
		} catch (Throwable e) {
			// Anything else: just report no media to decode.
			return null;
		}
	}

	private DecodedInfo decode(Node node) {
		String melrobexSongName = null;
		String melrobexAlbumName = null;
		String melrobexArtistName = null;
		String melrobexSongUrl = null;

		NodeList nodes = node.getChildNodes();
		for (int j = 0; j < nodes.getLength(); j++) {
			Node child = nodes.item(j);
			String nodeName = child.getNodeName();
			// Only children with content are read, and only their first child node's value is
			// taken; an empty element leaves its field null, and a repeated element overwrites the
			// earlier one.
			if (child.getChildNodes().getLength() > 0) {
				String nodeValue = child.getFirstChild().getNodeValue();
				if ("song".equals(nodeName)) {
					melrobexSongName = nodeValue;
				} else if ("album".equals(nodeName)) {
					melrobexAlbumName = nodeValue;
				} else if ("artist".equals(nodeName)) {
					melrobexArtistName = nodeValue;
				} else if ("url".equals(nodeName)) {
					melrobexSongUrl = nodeValue;
				}
			}
		}
		// Without a URL there is nothing to download, so the record is rejected; missing names are
		// allowed and stay null.
		if (melrobexSongUrl == null) {
			return null;
		}
		return new DecodedInfo(melrobexSongUrl, melrobexSongName,
				melrobexArtistName, melrobexAlbumName);
	}

	private static String escape(String text) {
		// The & is replaced first so the entities added by the later replacements are not escaped
		// again; for example R&B <live> becomes R&amp;B &lt;live&gt;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
