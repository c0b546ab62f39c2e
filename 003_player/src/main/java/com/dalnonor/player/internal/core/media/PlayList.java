/*
 * Chooses the next local media to play by a weighted random draw over buckets of media grouped by
 * score. It also keeps a time-stamped played list, so a title is not picked again until the time
 * out has passed. Each Rotation holds the ids that share one point value, and
 * fPropabilityRotations repeats each rotation once per unit of weight, so a uniform draw favours
 * heavy buckets. Listeners on the library, the score board and the ban list move ids in and out of
 * the buckets. next() prefers fresh downloads, then draws from the buckets, and cycles the played
 * list when no buckets remain.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;
import com.dalnonor.player.internal.core.network.Client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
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
 * Utility for automatically selecting next media to play.
 * 
 */
public class PlayList {

	/**
	 * Probability weight given to the rotation of unrated media
	 */
	private static final int DEFAULT_POINTS = 300;
	/**
	 * Default time out in milliseconds: 1000*60*60*24*2 = 172,800,000, which is two days and still
	 * fits in an int.
	 */
	private static final int MIN_TIME_TILL_REPLAY = 1000 * 60 * 60 * 24 * 2;

	private final Library fLibrary;
	private final MediaList fMediaList;
	private final Random fRandom;
	/**
	 * Played stamps are kept oldest first, and cleanPlayedMedias relies on this order to stop at
	 * the first stamp still inside the time out.
	 */
	private final LinkedList<PlayStamp> fPlayedMedias;
	/**
	 * Holds one rotation per distinct point value, sorted by points, so that binarySearch with a
	 * fresh Rotation(points) finds the bucket for a score.
	 */
	private final ArrayList<Rotation> fRotations;
	/**
	 * Weighted draw list: each rotation appears here as many times as the weight addRotation gave
	 * it, and removeRotation drops every copy.
	 */
	private final ArrayList<Rotation> fPropabilityRotations;
	/**
	 * Number of milliseconds a played media stays out of the rotations.
	 */
	private final int fTimeOut;
	private final BannedMediasList fBannedArtists;

	/**
	 * Records that a media was played at a given time in epoch milliseconds; the played list is
	 * made of these.
	 */
	public static final class PlayStamp {

		private final long time;
		private final MediaId id;

		public PlayStamp(MediaId id) {
			this(id, System.currentTimeMillis());
		}

		public PlayStamp(MediaId id, long time) {
			this.time = time;
			this.id = id;
		}

		public long getTime() {
			return time;
		}

		public MediaId getId() {
			return id;
		}
	}

	/**
	 * Bucket of media ids that share one point value; ordering and lookup compare only points, so
	 * two rotations with equal points count as the same bucket.
	 */
	private final class Rotation implements Comparable<Rotation> {

		public final int points;

		private final HashSet<MediaId> fMedias;

		public Rotation(int points) {
			this.points = points;
			this.fMedias = new HashSet<MediaId>();
		}

		/**
		 * Picks a uniformly random id by advancing the set iterator a random number of steps,
		 * because a HashSet has no index; returns null when the bucket is empty.
		 */
		public MediaId getRandom() {

			if (getSize() == 0) {
				return null;
			}

			int nextInt = fRandom.nextInt(fMedias.size());
			Iterator<MediaId> iterator = fMedias.iterator();
			for (int i = 0; i < nextInt; i++) {
				iterator.next();
			}
			return iterator.next();
		}

		public void add(MediaId id) {
			fMedias.add(id);
		}

		public void remove(MediaId id) {
			Trace.trace(Trace.TRACE_PLAY_LIST, "Removing from play list " + id);
			fMedias.remove(id);
		}

		public MediaId[] getMedias() {
			return fMedias.toArray(new MediaId[fMedias.size()]);
		}

		public int getSize() {
			return fMedias.size();
		}

		public int compareTo(Rotation o) {
			return points - o.points;
		}
	}

	public PlayList(Client client) {
		
		// Uses the two-day default time out.
		this(client, MIN_TIME_TILL_REPLAY);
	}

	/**
	 * Creates a play list from the client's library and score board with the given time out for not replaying played titles.
	 */
	public PlayList(Client client, int timeOut) {
		
		fLibrary = client.getLibrary();
		fMediaList = client.getScoreBoard();
		fBannedArtists = client.getBannedArtists();
		fTimeOut = timeOut;
		fRandom = new Random();
		// Overrides addLast only to trace each played stamp as it is appended.
		fPlayedMedias = new LinkedList<PlayStamp>() {
			private static final long serialVersionUID = 2006534183177279907L;

			@Override
			public void addLast(PlayStamp o) {
				Trace.trace(Trace.TRACE_PLAY_LIST, "Adding to played list " + o.getId() + " time: " + o.getTime());
				super.addLast(o);
			}
		};
		fRotations = new ArrayList<Rotation>();
		fPropabilityRotations = new ArrayList<Rotation>();

		// The played list is still empty at this point, so wasPlayed is false and every library
		// media is offered to addMedia with its current points.
		LocalMediaInfo[] medias = fLibrary.getMedias();
		for (LocalMediaInfo info : medias) {
			if (!wasPlayed(info.getId())) {
				addMedia(info, fMediaList.getPoints(info.getId()));
			}
		}

		fLibrary.addLibraryListener(new LibraryListenerAdapter() {

			@Override
			public void mediaAdded(final MediaInfo media) {

				// Only local media can be played; a played media rejoins the rotations later
				// through cleanPlayedMedias, not here.
				if (!(media instanceof LocalMediaInfo)) {
					return;
				}

				if (wasPlayed(media.getId())) {
					return;
				}
				final int points = fMediaList.getPoints(media.getId());
				addMedia((LocalMediaInfo) media, points);
			}

			@Override
			public void mediaRemoved(MediaInfo media) {
				removeMedia(media.getId());
			}
		});

		fMediaList.addScoreListener(new IWritableScoreBoard.IScoreListener() {
			public void scored(MediaId id, IScoreBoard.Score score) {

				// A played media keeps its stamp, and its new points are read when the time out
				// returns it to the rotations.
				if (wasPlayed(id)) {
					return;
				}

				// Rescoring moves the id: it is removed from every bucket, then added under the
				// new points, with a null score treated as -1.
				removeMedia(id);

				MediaInfo media = fLibrary.getMedia(id);
				if (media instanceof LocalMediaInfo) {
					int points = -1;
					if (score != null) {
						points = score.getPoints();
					}
					addMedia((LocalMediaInfo) media, points);
				}
			}
		});

		fBannedArtists.addBanListener(new BannedMediasList.IBanListener() {

			public void banned(String artistName) {
				synchronized (fRotations) {
					// Only the bucket whose points equal -1 is searched, so rated media by a
					// banned artist stay in rotation; a bucket that is emptied is dropped.
					int idx = Collections.binarySearch(fRotations, new Rotation(-1));
					if (idx < 0) {
						return;
					}
					Rotation rotation = fRotations.get(idx);
					MediaId[] medias = rotation.getMedias();
					for (MediaId id : medias) {
						MediaInfo media = fLibrary.getMedia(id);
						if (media == null) {
							continue;
						}
						if (artistName.equalsIgnoreCase(media.getArtistName())) {
							rotation.remove(id);
						}
					}
					if (rotation.getSize() == 0) {
						removeRotation(rotation);
					}
				}
			}

			public void unbanned(String artistName) {
				// Re-adds only the unplayed media of the artist with negative points, the ones a
				// ban keeps out; rated media were never taken out.
				LocalMediaInfo[] medias = fLibrary.getMedias();
				for (LocalMediaInfo media : medias) {
					if (artistName.equalsIgnoreCase(media.getArtistName())) {
						int points = fMediaList.getPoints(media.getId());
						if (points < 0 && !wasPlayed(media.getId())) {
							addMedia(media, points);
						}
					}
				}
			}
		});
	}
	
	

	/**
	 * Returns a snapshot array of the played stamps, oldest first.
	 */
	public PlayStamp[] getPlayedMedias() {
		return fPlayedMedias.toArray(new PlayStamp[fPlayedMedias.size()]);
	}

	/**
	 * Returns the next file to play, or <code>null</code> if there is no file to play.
	 */
	public LocalMediaInfo next() {

		Trace.trace(Trace.TRACE_PLAY_LIST, "Next media requested");

		synchronized (fRotations) {
			
			// Stamps older than the time out go back into the rotations before anything is chosen.
			cleanPlayedMedias(fPlayedMedias);

			// First select latest downloaded files.
			LocalMediaInfo download = fLibrary.removeDownloadeMedias();
			while (download != null) {
				
				Trace.trace(Trace.TRACE_PLAY_LIST, "Downloaded file considered");
				
				MediaId id = download.getId();

				// We need to remove the downloaded medias from the rotation list to prevent them from getting picked at a later stage
				int idx = Collections.binarySearch(fRotations, new Rotation(fMediaList.getPoints(id)));
				// Only the bucket matching the media's current points is searched; when no bucket
				// has those points, nothing is removed.
				if (idx >= 0) {
					Rotation rotation = fRotations.get(idx);
					rotation.remove(id);
					if(rotation.getSize() == 0){
						removeRotation(rotation);
					}
				}

				// A download whose file no longer exists is discarded and the next one is taken;
				// the loop ends when removeDownloadeMedias returns null.
				if (download.getFile().exists()) {
					fPlayedMedias.addLast(new PlayStamp(id));
					return download;
				} else {
					download = fLibrary.removeDownloadeMedias();
				}
			}

			// Secondly we pick from the rotations, or from the played list if there are none.
			if (fRotations.size() == 0) {
				
				Trace.trace(Trace.TRACE_PLAY_LIST, "Empty rotations: selecting from played list");

				// In case we don't have anything left in rotations, we can repick out of the already played list.
				while (fPlayedMedias.size() > 0) {
					
					// Takes the oldest stamp and, if the media can be played, re-appends it with a
					// new stamp, so the played list is cycled in order. A stamp whose file is
					// missing, or whose media is not local, is dropped for good.
					MediaId id = fPlayedMedias.removeFirst().id;
					MediaInfo media = fLibrary.getMedia(id);
					if (media instanceof LocalMediaInfo) {

						if (!((LocalMediaInfo) media).getFile().exists()) {
							continue;
						}
						if (fBannedArtists.isBanned(media) && fMediaList.getPoints(id) <= 0) {
							// Do not replay a banned artist unless positively scored
							continue;
						}

						fPlayedMedias.addLast(new PlayStamp(id = media.getId()));
						return (LocalMediaInfo) media;
					}
				}
				// Reached once the played list is exhausted, so there is nothing to play.
				return null;
			} else {

				Trace.trace(Trace.TRACE_PLAY_LIST, "Selecting from random rotation");

				// We randomly pick a rotation that we have
				while (true) {

					// Each pass removes the drawn id, so buckets can run dry; the recursive call
					// then takes the played-list branch.
					if (fRotations.size() == 0) {
						return next();
					}

					// This is a uniform draw over the weighted list: with one unrated bucket (300
					// entries) and one 50-point bucket (25 entries), the unrated bucket is chosen
					// 300 times in 325.
					int randomNumber = fRandom.nextInt(fPropabilityRotations.size());
					Rotation rotation = fPropabilityRotations.get(randomNumber);
					MediaId id = rotation.getRandom();
					// The id leaves its bucket even if it turns out unplayable, so ids that are
					// missing from the library or have no file are dropped and the loop draws
					// again.
					rotation.remove(id);
					if(rotation.getSize() == 0){
						removeRotation(rotation);
					}
					MediaInfo media = fLibrary.getMedia(id);
					if (media instanceof LocalMediaInfo) {
						if (!((LocalMediaInfo) media).getFile().exists()) {
							continue;
						}
						fPlayedMedias.addLast(new PlayStamp(id));
						return (LocalMediaInfo) media;
					}
				}
			}
		}
	}

	/**
	 * Serialises the played list to an XML string and parses it into a DOM; on any failure the XML
	 * text and the error are logged and null is returned.
	 */
	public Document store() {

		String xml = createXML();
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			return documentBuilder.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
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

	public void load(Document document) {
		synchronized (fRotations) {
			// Expects a root element whose stamp children carry id and time attributes, as
			// createXML writes them; any other child nodes are skipped.
			Node root = document.getChildNodes().item(0);
			NodeList childNodes = root.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node item = childNodes.item(i);
				String name = item.getNodeName();
				if ("stamp".equals(name)) {
					NamedNodeMap attributes = item.getAttributes();
					String id = attributes.getNamedItem("id").getNodeValue();
					String stamp = attributes.getNamedItem("time").getNodeValue();
					// Ids are written as MediaId.hashCode() and read back through new
					// MediaId(int). This round trip only holds while that hash equals the int. A
					// missing attribute or a non-numeric value throws. A media already in a
					// rotation leaves it, as one that was played does.
					MediaId mediaId = new MediaId(Integer.parseInt(id));
					removeMedia(mediaId);
					fPlayedMedias.add(new PlayStamp(mediaId, Long.parseLong(stamp)));
				}
			}
			// Sorting by time restores oldest-first order across loaded and existing stamps, which
			// cleanPlayedMedias needs for its early stop.
			Collections.sort(fPlayedMedias, new Comparator<PlayStamp>() {
				public int compare(PlayStamp o1, PlayStamp o2) {
					return Long.compare(o1.getTime(), o2.getTime());
				}
			});
		}
	}

	/**
	 * Linear scan of the played list, so its cost grows with the number of stamps.
	 */
	private boolean wasPlayed(MediaId id) {
		synchronized (fRotations) {
			Iterator<PlayStamp> iterator = fPlayedMedias.iterator();
			while (iterator.hasNext()) {
				PlayStamp stamp = iterator.next();
				if (stamp.id.equals(id)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Places the id in the bucket for its points, creating that bucket when needed. addRotation
	 * ignores a new Rotation whose points already exist, so the lookup that follows returns the
	 * existing bucket.
	 */
	private void addMedia(LocalMediaInfo media, int points) {
		synchronized (fRotations) {
			if (points == 0) {
				// Do not play the media
				return;
			}

			if (fBannedArtists.isBanned(media) && points < 0) {
				// Should not play unrated media from a banned artist
				return;
			}

			Rotation rotation = new Rotation(points);
			addRotation(rotation);

			int index = Collections.binarySearch(fRotations, rotation);
			rotation = fRotations.get(index);
			
			Trace.trace(Trace.TRACE_PLAY_LIST, "Adding " + media.getId() + " (" + media.toString() + ")");
			
			rotation.add(media.getId());
		}
	}

	private void addRotation(Rotation rotation) {
		synchronized (fRotations) {

			int idx = Collections.binarySearch(fRotations, rotation);
			if (idx >= 0) {
				return;
			}
			// binarySearch returned -(insertion point) - 1; this recovers the insertion point so
			// that fRotations stays sorted.
			idx = -(idx + 1);

			fRotations.add(idx, rotation);

			int n;

			// Give unrated songs much higher probability
			if (rotation.points < 0) {
				
				n = DEFAULT_POINTS;
			
			} else {

				// Square the points, giving every rotation at least one entry
				double pp = ((double) rotation.points) / 10;
				pp = pp * pp;
				n = Math.max(1, (int) Math.round(pp));
			}

			for (int i = 0; i < n; i++) {
				fPropabilityRotations.add(rotation);
			}
		}
	}

	/**
	 * Takes the id out of every bucket and every played stamp, so afterwards it is neither
	 * rotating nor counted as played.
	 */
	private void removeMedia(MediaId id) {
		synchronized (fRotations) {
			for (int i = 0; i < fRotations.size(); i++) {
				Rotation rotation = fRotations.get(i);
				rotation.remove(id);
				if(rotation.getSize() == 0){
					removeRotation(rotation);
					// Steps back because removing the bucket shifts the next one into index i.
					i--;
				}
			}
			Iterator<PlayStamp> iterator = fPlayedMedias.iterator();
			while (iterator.hasNext()) {
				PlayStamp stamp = iterator.next();
				if (stamp.id.equals(id)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * The bucket is located by its points, so it must still be in fRotations; every identity-equal
	 * copy in the weighted list is removed, leaving no draws for it.
	 */
	private void removeRotation(Rotation rotation) {
		synchronized (fRotations) {
			int idx = Collections.binarySearch(fRotations, rotation);
			fRotations.remove(idx);
			for (int i = 0; i < fPropabilityRotations.size(); i++) {
				Rotation rot= fPropabilityRotations.get(i);
				if(rot == rotation){
					fPropabilityRotations.remove(i);
					// Steps back because the removal shifts the next entry into index i.
					i--;
				}
			}
		}
	}

	/**
	 * Walks from the oldest stamp and stops at the first one younger than the time out. Each
	 * expired stamp is removed; a media still in the library as local media rejoins a bucket under
	 * its current points, and any other is just dropped. next() calls this while it holds the lock
	 * on fRotations.
	 */
	private void cleanPlayedMedias(LinkedList<PlayStamp> playedMedias) {
		Iterator<PlayStamp> iterator = playedMedias.iterator();
		while (iterator.hasNext()) {
			PlayStamp next = iterator.next();
			long currentTimeMillis = System.currentTimeMillis();
			long elapsed = currentTimeMillis - next.time;
			if (elapsed < fTimeOut) {
				break;
			}
			MediaId id = next.id;
			MediaInfo media = fLibrary.getMedia(id);
			if (media instanceof LocalMediaInfo) {
				LocalMediaInfo localMediaInfo = (LocalMediaInfo) media;
				Trace.trace(
						Trace.TRACE_PLAY_LIST, 
						"Removing from 'was played list' due to time out " + localMediaInfo.getId() + " (" + localMediaInfo.toString() + ")");
				addMedia(localMediaInfo, fMediaList.getPoints(media.getId()));
			}
			iterator.remove();
		}
	}

	/**
	 * Writes one stamp element per played entry, with the id as its hash code and the time in
	 * milliseconds; both values are numbers, so no escaping is done.
	 */
	private String createXML() {
		synchronized (fRotations) {
			StringBuilder builder = new StringBuilder();
			builder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			builder.append("<stamps>\n");
			for (PlayStamp stamp : fPlayedMedias) {
				builder.append("<stamp");
				builder.append(" id=");
				builder.append("\"");
				builder.append(stamp.getId().hashCode());
				builder.append("\"");
				builder.append(" time=");
				builder.append("\"");
				builder.append(stamp.getTime());
				builder.append("\"");
				builder.append("/>");
			}
			builder.append("</stamps>");
			return builder.toString();
		}
	}
}
