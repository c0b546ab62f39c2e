/*
 * Chooses which peers a client should connect to, disconnect from and scan, and ranks the known
 * nodes by taste distance with NetOfTasteUtils.sortByTaste. Connecting takes unconnected nodes
 * from the best-ranked part of the list. Disconnecting drops connected nodes from the worst-ranked
 * end until fMaxConnections remain. Scanning covers the connected nodes plus those of their
 * neighbors that the network knows.
 */
package com.dalnonor.player.internal.core.network;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

/**
 * Connect strategy optimising for calculated taste.
 */
public class NetOfTasteConnectStrategy extends ConnectStrategy {

	private final int fMaxConnections;

	/**
	 * Constructs a new strategy with the given amount of maximum
	 * connections.
	 * 
	 * @param maxConnections
	 */
	public NetOfTasteConnectStrategy(int maxConnections) {
		fMaxConnections = maxConnections;
	}

	@Override
	public Node[] getNodesToConnect(Client client) {
		Node[] nodes = NetOfTasteUtils.sortByTaste(client, client.getNetwork().getKnownNodes());
		ArrayList<RemoteNode> result = new ArrayList<RemoteNode>();
		// Only the first fMaxConnections ranked positions are checked, so with a limit of 3 and
		// ranks A (connected), B, C, D, only B and C are returned.
		for (int i = 0; i < nodes.length && i < fMaxConnections; i++) {
			if (nodes[i] instanceof RemoteNode && ((RemoteNode)nodes[i]).getConnection() == null) {
				result.add((RemoteNode)nodes[i]);
			}
		}
		return result.toArray(new RemoteNode[result.size()]);
	}

	@Override
	public Node[] getNodesToDisconnect(Client client) {
		Node[] nodes = NetOfTasteUtils.sortByTaste(client, client.getNetwork().getKnownNodes());
		// Fast quit
		if (nodes.length <= fMaxConnections) {
			return new Node[0];
		}
		
		int connectedNodes = 0;
		for (int i = 0; i < nodes.length; i++) {
			if (nodes[i] instanceof RemoteNode && ((RemoteNode)nodes[i]).getConnection() != null) {
				connectedNodes++;
			}
		}
		// Fast quit
		if (connectedNodes <= fMaxConnections) {
			return new Node[0];
		}
		
		ArrayList<RemoteNode> result = new ArrayList<RemoteNode>();
		// Walks from the worst-ranked end: with 5 connected nodes and a limit of 3, the two
		// lowest-ranked connected nodes are returned.
		for (int i = nodes.length - 1; i >= 0 && connectedNodes > fMaxConnections; i--) {
			if (nodes[i] instanceof RemoteNode && ((RemoteNode)nodes[i]).getConnection() != null) {
				result.add((RemoteNode)nodes[i]);
				connectedNodes--;
			}
		}
		return result.toArray(new RemoteNode[result.size()]);
	}

	@Override
	public boolean stop() {
		return false;
	}

	@Override
	public RemoteNode[] getNodesToScan(Client client) {
		RemoteNode[] connectedNodes = client.getNetwork().getConnectedNodes();
		// A set, so a neighbor shared by two connected nodes, or one that is itself connected,
		// appears once, since nodes compare by UUID.
		HashSet<RemoteNode> result = new HashSet<RemoteNode>();
		for (int i = 0; i < connectedNodes.length; i++) {
			result.add(connectedNodes[i]);
			UUID[] neighbors = connectedNodes[i].getNeighbors();
			for (int j = 0; j < neighbors.length; j++) {
				UUID uuid = neighbors[j];
				RemoteNode node = client.getNetwork().getNode(uuid);
				if (node != null) {
					result.add(node);
				}
			}
		}
		return result.toArray(new RemoteNode[result.size()]);
	}
}
