package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.internal.core.media.LibraryListenerAdapter;
import com.dalnonor.player.internal.core.media.MediaList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Download strategy that picks its download from the most like minded
 * clients in the network.
 */
public class NetOfTasteDownloadStrategy extends DownloadStrategy {

	private static final int MAX_CONCURENT_DOWNLOADS = 1;
	private static final int MAX_UNPLAYED_MEDIAS = 3;
	/**
	 * Ten minutes in milliseconds.
	 */
	private static final int DOWNLOAD_STOP = 1000 * 60 * 10;
	
	private final Client fTarget;
	private final HashMap<UUID, Long> fAskedNodes;
	private final HashMap<MediaId, Long> fAskedMedias;
	private final int fBlockTime;
	/**
	 * An evaluation counter, not wall-clock time. fAskedNodes, fAskedMedias and fLastDownloadStamp
	 * are all measured in these ticks.
	 */
	private long fTimeStamp = 0;
	private long fLastDownloadStamp;
	private long fLastDownloadTime;

	/**
	 * Instanciates a new default strategy. The default blocking time
	 * will be 20 seconds.
	 * 
	 * @param target
	 * @see #NetOfTasteDownloadStrategy(Client, int)
	 */
	public NetOfTasteDownloadStrategy(Client target) {
		// 20 seconds between evaluations.
		this(target, 1000 * 20);
	}
	
	/**
	 * Instanciates a new strategy with the given time in milliseconds
	 * between each evaluation/getMediaToDownload request. The internal
	 * counter time will rise by one at evaluation/getMediaToDownload.
	 * 
	 * @param target
	 * @param blockTime
	 */
	public NetOfTasteDownloadStrategy(Client target, int blockTime) {
		fTarget = target;
		// A finished file resets both the tick-based and the time-based quarantine.
		fTarget.getLibrary().addLibraryListener(new LibraryListenerAdapter() {
			@Override
			public void fileDownloaded(LocalMediaInfo media) {
				fLastDownloadStamp = fTimeStamp;
				fLastDownloadTime = System.currentTimeMillis();
			}
		});
		fBlockTime = blockTime;
		fAskedNodes = new HashMap<UUID, Long>();
		fAskedMedias = new HashMap<MediaId, Long>();
		fTimeStamp = 0;
		fLastDownloadStamp = 0;
	}

	/* (non-Javadoc)
	 * @see com.dalnonor.player.internal.core.network.DownloadStrategy#init()
	 */
	@Override
	public void init() {
		try {
			// Waits 30 seconds with at most one library root and 120 seconds otherwise. An
			// interrupt ends the wait early.
			if (fTarget.getLibrary().getRoots().length <= 1) {
				Thread.sleep(1000 * 30);
			} else {
				Thread.sleep(1000 * 120);
			}
		} catch (InterruptedException e) {
		}
	}

	@Override
	public MediaId[] getMediasToDownload() {
		
		// Pre-checks
		if (!canDownload()) {
			return new MediaId[0];
		}
		
		// The counter only advances on evaluations that pass canDownload.
		fTimeStamp++;
		
		// Get medias being downloaded
		HashSet<MediaId> downloads = getMediaDownloads();
		if (downloads.size() > 0) {
			// Reset quarantine
			fLastDownloadStamp = fTimeStamp;
			fLastDownloadTime = System.currentTimeMillis();
		}
		
		// Get nodes to scan, sorted by taste
		Node[] nodes;
		// After more than 10 ticks without a download, only connected nodes are consulted.
		// Otherwise all known nodes are.
		if (fTimeStamp - fLastDownloadStamp > 10) {
			// No recent download - only connected nodes
			nodes = NetOfTasteUtils.sortByTaste(fTarget, fTarget.getNetwork().getConnectedNodes());
		} else {
			// Recent download - all known nodes
			nodes = NetOfTasteUtils.sortByTaste(fTarget, fTarget.getNetwork().getKnownNodes());
		}
		// A consulted node becomes eligible again after more than min(nodes, 10) ticks. With 3
		// nodes, a node asked at tick 4 is dropped at tick 8.
		cleanMap(fAskedNodes, Math.min(nodes.length, 10));
		cleanMap(fAskedMedias, 10);
		
		// Suggest what one best node we have not consulted that has such a medias
		for (Node node : nodes) {
			if (!fAskedNodes.containsKey(node.getUUID())) {
				MediaId result = getMediaToDownload(node, downloads);
				if (result != null) {
					fAskedNodes.put(node.getUUID(), fTimeStamp);
					fAskedMedias.put(result, fTimeStamp);
					return new MediaId[] {result};
				}
			}
		}
		
		// Fall back to nodes already consulted that have medias we haven't asked for
		for (Node node : nodes) {
			if (fAskedNodes.containsKey(node.getUUID())) {
				MediaId result = getMediaToDownload(node, downloads);
				if (result != null) {
					fAskedNodes.put(node.getUUID(), fTimeStamp);
					fAskedMedias.put(result, fTimeStamp);
					return new MediaId[] {result};
				}
			}
		}
		
		return new MediaId[0];
	}

	private MediaId getMediaToDownload(Node node, HashSet<MediaId> currentDownloads) {
		MediaId[] medias = node.getScoreBoard().getMedias();
		for (MediaId media : medias) {
			if (!currentDownloads.contains(media)) {
				MediaInfo existingInfo = fTarget.getLibrary().getMedia(media);
				if (!(existingInfo instanceof LocalMediaInfo) ||
						!((LocalMediaInfo)existingInfo).getFile().exists()) {
					
					MediaList nodeList = node.getScoreBoard();
					// A media qualifies only if its points are negative or at least 50, on both
					// the remote and the local scoreboard.
					if (nodeList.getPoints(media) < 0 || nodeList.getPoints(media) >= 50) {
						MediaList localList = fTarget.getScoreBoard();
						if (localList.getPoints(media) < 0 || localList.getPoints(media) >= 50) {
							if (!fAskedMedias.containsKey(media)) {
								MediaInfo info = fTarget.getLibrary().getMedia(media);
								// A media unknown to the local library is not checked against
								// banned artists.
								if (info == null || !fTarget.getBannedArtists().isBanned(info)) {
									return media;
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	@Override
	public void block() {
		try {
			// The do-while sleeps at least once even when sharing is already enabled.
			do {
				// Just block
				Thread.sleep(fBlockTime);
			} while (!fTarget.isShareingEnabled());
			
			// Polls every 10 seconds until the download limits allow another request.
			while (!canDownload()) {
				Thread.sleep(1000 * 10);
			}
		} catch (InterruptedException e) {
		}
	}
	
	private boolean canDownload() {
		// Update download time
		Download[] downloads = fTarget.getDownloads();
		// Any active download refreshes fLastDownloadTime, so the ten-minute wait counts from the
		// last time a download was seen.
		if (downloads.length > 0) {
			fLastDownloadTime = System.currentTimeMillis();
		}
		
		// Check for number of concurent downloads
		if (downloads.length >= MAX_CONCURENT_DOWNLOADS) {
			return false;
		}
		
		// Check for unplayed files that exists
		MediaId[] unplayedDownloads = fTarget.getLibrary().getDownloadedMedias();
		if (unplayedDownloads.length >= MAX_UNPLAYED_MEDIAS) {
			return false;
		}
		
		// Check for quota
		if (fTarget.getLibrary().getLocalMediaSize() < 100) {
			return true;
		} else if (System.currentTimeMillis() - fLastDownloadTime < DOWNLOAD_STOP) {
			return false;
		} else {
			return true;
		}
	}

	// Get hashcodes for quick lookup
	private HashSet<MediaId> getMediaDownloads() {
		HashSet<MediaId> result = new HashSet<MediaId>();
		for(Download download : fTarget.getDownloads()) {
			MediaId mediaId = download.getMediaInfo().getId();
			// Downloads without an id cannot be matched and are left out.
			if(mediaId != null) {
				result.add(mediaId);
			}
		}
		return result;
	}
	
	private void cleanMap(HashMap map, int timeout) {
		Iterator iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();
			// Removes entries older than timeout ticks: stamped at 5, at tick 16 with timeout 10,
			// 11 > 10 removes it.
			if (fTimeStamp - ((Long) entry.getValue()) > timeout) {
				iterator.remove();
			}
		}
	}
}
