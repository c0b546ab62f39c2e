package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.media.MediaList;

import java.util.Arrays;
import java.util.Comparator;

public class NetOfTasteUtils {
	
	/**
	 * Gets the vote distance between to nodes.
	 * 
	 * @param node1
	 * @param node2
	 * @return
	 */
	public static int getDistance(Node node1, Node node2) {
		// The result is the mean absolute point difference over medias both lists contain,
		// rounded. Differences 3 and 4 give 7 / 2 = 3.5, rounded to 4.
		MediaList list1 = node1.getScoreBoard();
		MediaList list2 = node2.getScoreBoard();
		
		int diff = 0;
		int diffCount = 0;
		for (MediaId vote : list1.getMedias()) {
			if (list2.contains(vote)) {
				byte points1 = list1.getPoints(vote);
				byte points2 = list2.getPoints(vote);
				diff += Math.abs(points1 - points2);
				diffCount++;
			}
		}
		
		if (diffCount == 0) {
			// No shared media gives the largest distance.
			return Integer.MAX_VALUE;
		} else {
			return (int)Math.round((double)diff / diffCount);
		}
	}

	/**
	 * Sorts the given list of nodes by "taste distance" relative to the
	 * given client. Shortest distance in front.
	 * 
	 * @param client
	 * @param nodes
	 * @return
	 */
	public static Node[] sortByTaste(final Client client, RemoteNode[] nodes) {

		// Sorts the caller's array in place and returns that same array.
		Arrays.sort(nodes, new Comparator<RemoteNode>() {
			public int compare(RemoteNode o1, RemoteNode o2) {
				if (o1.getScoreBoard().size() == 0 && o2.getScoreBoard().size() == 0) {
					return o1.getUUID().compareTo(o2.getUUID());
				}
				// Nodes with an empty scoreboard sort first. Two empty ones are ordered by UUID so
				// the order is stable.
				if (o1.getScoreBoard().size() == 0) {
					return -1;
				}
				if (o2.getScoreBoard().size() == 0) {
					return 1;
				}
				int d1 = getDistance(client, o1);
				int d2 = getDistance(client, o2);
				return d1 - d2;
			}
		});
		
		return nodes;
	}
}
