/*
 * Supplies album artwork for Jamendo tracks. initialize stores the album artwork cache, which
 * getArtwork and findArtwork both read, so it must run first. getArtwork answers from that cache
 * alone. findArtwork also checks the cache, then asks the Jamendo API for the id of the album
 * holding the track and returns a redirect URL for a 400-pixel album image. Successful results
 * carry a ShowAlbumAction for the album menu, and errors come back as failure results with a
 * message instead of exceptions.
 */
package com.dalnonor.player.jamendo.artwork;

import com.dalnonor.player.core.media.Album;
import com.dalnonor.player.core.media.Artist;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.jamendo.JamendoPlugin;
import com.dalnonor.player.internal.jamendo.actions.ShowAlbumAction;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.dalnonor.player.jamendo.common.JamendoReader;
import com.dalnonor.player.ui.artwork.ActionPosition;
import com.dalnonor.player.ui.artwork.AlbumArtwork;
import com.dalnonor.player.ui.artwork.AlbumArtworkProvider;
import com.dalnonor.player.ui.artwork.IAlbumArtworkCache;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;

public class JamendoArtworkProvider extends AlbumArtworkProvider {

	// helper classes ------------------------------------------------------------------------------------------------
	
	private class JamendoArtworkSearchSuccess extends ArtworkSearchSuccess {

		private final URL fImage;
		private final Action fAction;
		private final ActionPosition fPosition;
		
		public JamendoArtworkSearchSuccess(URL image, Action action, ActionPosition position) {
			fImage = image;
			fAction = action;
			fPosition = position;
		}
		
		public Action getAction() { return fAction; }
		/**
		 * Each call returns a new one-element array.
		 */
		public ActionPosition[] getActionPositions() { return new ActionPosition[] { fPosition }; }
		public URL getImage() { return fImage; }
		
	}
	
	/**
	 * A failure result has no action, and getActionPositions returns null rather than an empty
	 * array.
	 */
	private class JamendoArtworkSearchFailure extends ArtworkSearchFailure {

		private final String fMessage;
		
		public JamendoArtworkSearchFailure(String message) {
			fMessage = message;
		}
		
		public String getMessage() { return fMessage; }
		public Action getAction() { return null; }
		public ActionPosition[] getActionPositions() { return null; }
		
	}
	
	// AlbumArtworkProvider --------------------------------------------------------------------------------------------
	
	private IAlbumArtworkCache fAlbumCache;

	@Override
	public void initialize(IInitializationData data) {
		fAlbumCache = data.getAlbumArtworkCache();
	}

	/**
	 * True exactly when a Jamendo track id can be read from the media.
	 */
	@Override
	public boolean canHandle(MediaInfo media) {
		String trackId = JamendoUtils.getJamendoTrackId(media);
		if (trackId != null)
			return true;
		
		return false;
	}

	@Override
	public ArtworkSearchSuccess getArtwork(MediaInfo media) {
		Album album = Album.createFromMedia(media);
		Artist artist = Artist.createFromMedia(media);
		AlbumArtwork artwork = fAlbumCache.findArtwork(album, artist);
		if (artwork != null)
			return new JamendoArtworkSearchSuccess(artwork.getImage(), createAction(media), ActionPosition.ALBUM_MENU);
		
		return null;
	}
	
	@Override
	public ArtworkSearchResult findArtwork(MediaInfo media, IProgressMonitor monitor) {
		try {
			return internalFindArtwork(media, monitor);
		} catch (IOException e) {
			return new JamendoArtworkSearchFailure("Jamendo download failed: " + e.getLocalizedMessage()); //$NON-NLS-1$
		} catch (JSONException e) {
			return new JamendoArtworkSearchFailure("Jamendo download failed: " + e.getLocalizedMessage()); //$NON-NLS-1$
		}
	}

	private ArtworkSearchResult internalFindArtwork(MediaInfo media, IProgressMonitor monitor) throws IOException, JSONException {
		Album album = Album.createFromMedia(media);
		Artist artist = Artist.createFromMedia(media);
		
		AlbumArtwork artwork = fAlbumCache.findArtwork(album, artist);
		if (artwork != null)
			return new JamendoArtworkSearchSuccess(artwork.getImage(), createAction(media), ActionPosition.ALBUM_MENU);
		
		String trackId = JamendoUtils.getJamendoTrackId(media);

		// Asks for the id and name of the album containing the track, as JSON.
		JamendoReader reader = new JamendoReader(new URL("http://api.jamendo.com/get2/id+name/album/json/?track_id=" + trackId)); //$NON-NLS-1$
		reader.run();

		int id = -1;

		// If the response is not a JSON array, the raw response text is logged and the exception
		// is rethrown, and findArtwork then turns it into a failure result.
		try {
			JSONArray result = reader.getJSONArrayResult();
			// An empty array means no album is known for this track.
			if (result.length() == 0)
				return new JamendoArtworkSearchFailure("No image for song found"); //$NON-NLS-1$

			// A first entry lacking an integer "id" gives a failure result instead of an
			// exception.
			try {
				JSONObject json = (JSONObject) result.get(0);
				id = json.getInt("id"); //$NON-NLS-1$
			} catch (JSONException e) {
				return new JamendoArtworkSearchFailure("Missing Jamendo album id"); //$NON-NLS-1$
			}
		} catch (JSONException e) {
			JamendoPlugin.log(new Exception(reader.getText()));
			throw e;
		}

		// For album id 123 the URL ends in "?id=123&imagesize=400". Only the redirect URL is
		// returned; the image is not fetched or cached here.
		return new JamendoArtworkSearchSuccess(new URL("http://api.jamendo.com/get2/image/album/redirect/?id=" + id + "&imagesize=400"), createAction(media), ActionPosition.ALBUM_MENU); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns null when the media has no Jamendo track id, so a success result can carry no
	 * action.
	 */
	private Action createAction(MediaInfo media) {
		String trackId = JamendoUtils.getJamendoTrackId(media);
		if (trackId == null)
			return null;
		
		return new ShowAlbumAction(trackId);		
	}

}
