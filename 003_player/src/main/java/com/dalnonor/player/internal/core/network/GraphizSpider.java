/*
 * Collects the nodes reported during one spider run and writes them as an undirected Graphviz DOT
 * graph, one numbered file per run. A run calls startCollecting with the client, then addNode for
 * each node, then endCollecting. endCollecting sorts the nodes, gives each a short numeric id,
 * writes a shape per node and a colored edge per neighbor link, and saves the file. fCounter
 * numbers the files across runs.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.internal.core.CorePlugin;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class GraphizSpider extends SpiderStrategy {

	private final String fDestination;

	private final UUID fSpiderId;

	private final ArrayList<Node> fNodes;

	/**
	 * Number of the next output file, used by getCount.
	 */
	private int fCounter;

	private Client fClient;

	public GraphizSpider(String destination, UUID uuid) {
		fDestination = destination;
		fSpiderId = uuid;
		fCounter = 0;
		fNodes = new ArrayList<Node>();
	}

	protected void startCollecting(Client client) {
		fClient = client;
		fNodes.clear();
	}

	protected void addNode(Node node) {
		fNodes.add(node);
	}

	protected void endCollecting() {
		StringBuilder result = new StringBuilder();
		result.append("graph evolutionSpider {\n");
		// Sorting by UUID makes each node's short id its rank in this run, so the same set of
		// nodes gets the same ids in every file.
		Collections.sort(fNodes, new Comparator<Node>() {
			public int compare(Node o1, Node o2) {
				return o1.getUUID().compareTo(o2.getUUID());
			}
		});
		HashMap<UUID, Integer> shortIds = new HashMap<UUID, Integer>();
		int size = fNodes.size();
		for (int i = 0; i < size; i++) {
			RemoteNode node = (RemoteNode)fNodes.get(i);
			shortIds.put(node.getUUID(), i);
			result.append("\tnode [");
			// Reachable nodes are drawn as ellipses, unreachable ones as boxes.
			if (node.isReachable())
				result.append("shape=ellipse");
			else
				result.append("shape=box");
			result.append("]; ").
					append("\"").append(i).append("\"").append(
					";\n");
		}
		// A node joins handledNodes only after its own edges are written, so each pair gets one
		// edge: when B is processed, the link back to an earlier A is skipped.
		HashSet<UUID> handledNodes = new HashSet<UUID>();
		int nodeCount = fNodes.size();
		for (int i = 0; i < nodeCount; i++) {
			Node node = fNodes.get(i);
			if (node instanceof RemoteNode) {
				UUID[] neighbors = ((RemoteNode)node).getNeighbors();
				for (int j = 0; j < neighbors.length; j++) {
					UUID id = neighbors[j];
					// Links to the spider's own id are left out of the graph.
					if (id.equals(fSpiderId))
						continue;
					if (!handledNodes.contains(id)) {
						result.append("\t").append("\"")
								.append(shortIds.get(node.getUUID()))
									.append("\"").append(" -- ")
									.append("\"").append(shortIds.get(id))
									.append("\" ");
						Node neighbor =
							fClient.getNetwork().getNode(id);
						String color;
						// Neighbors the client's network doesn't know are drawn blue; the rest are
						// colored by their distance to this node.
						if (neighbor == null) {
							color = "blue";
						} else {
							color =
								getColor(NetOfTasteUtils.
									getDistance(node, neighbor));
						}
						result.append("[color=").append(color).append(
							"]");
						result.append(";\n");
					}
				}
			}
			handledNodes.add(node.getUUID());
		}
		result.append("}\n");
		try {
			writeToFile(result.toString(), fDestination +
				"\\graph" + getCount() + ".dot");
		} catch (IOException e) {
			CorePlugin.log(e);
		}
		// The counter advances even when the write failed, so the next run still gets a new file
		// number.
		fCounter++;
	}

	/**
	 * Maps a distance to a color in bands of ten: below 11 is green, 35 gives yellow4, and 91 or
	 * more is red.
	 */
	private String getColor(int distance) {
		if (distance < 11)
			return "green";
		if (distance < 21)
			return "green4";
		if (distance < 31)
			return "yellowgreen";
		if (distance < 41)
			return "yellow4";
		if (distance < 51)
			return "yellow";
		if (distance < 61)
			return "orange2";
		if (distance < 71)
			return "orange";
		if (distance < 81)
			return "orangered3";
		if (distance < 91)
			return "orangered";
		else
			return "red";
	}

	/**
	 * Left-pads the counter to four digits: 5 passes all three checks and gives "0005", 42 gives
	 * "0042", 1234 stays "1234".
	 */
	private String getCount() {
		String result = "";
		if (fCounter < 10)
			result += "0";
		if (fCounter < 100)
			result += "0";
		if (fCounter < 1000)
			result += "0";
		result += fCounter;
		return result;
	}

	private void writeToFile(String string, String file) throws IOException {
		FileWriter writer = new FileWriter(file);
		PrintWriter printer = new PrintWriter(writer);

		try {
			printer.write(string);
		} finally {
			// Closing the PrintWriter also closes the FileWriter beneath it.
			printer.close();
		}
	}
}
