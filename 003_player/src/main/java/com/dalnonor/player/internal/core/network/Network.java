/*
 * Keeps the client's registry of remote nodes keyed by UUID, each wrapped with a last-seen time,
 * plus connections not yet tied to a node. addNode creates or refreshes an entry, connect binds a
 * connection to its node and takes it off the unbound list, and disconnect reverses that.
 * Listeners hear of new nodes, connections and disconnections only after the lock is released. The
 * node map is the single lock for both collections. Unconnected known nodes expire an hour after
 * they were last added or refreshed, and this pruning happens whenever the known nodes are listed.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.network.INetwork;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ListenerList;

/**
 * Class used for storing connections, nodes etc.
 */
public class Network implements INetwork {

	/**
	 * One hour in milliseconds: 1000 * 60 * 60 = 3,600,000.
	 */
	private static final long KNOWN_NODES_LIFE_TIME = 1000 * 60 * 60;
	private static final boolean DEBUG = false;

	private final Client fRoot;
	/**
	 * Connections accepted but not yet bound to a node; guarded by the fNodes lock.
	 */
	private final ArrayList<Connection> fUnboundConnections;
	private final HashMap<UUID, NodeStamp> fNodes;
	private final ListenerList fConnectListeners;
	/**
	 * Changed only under the fNodes lock, but volatile so getConnectionCount can read it without
	 * locking.
	 */
	private volatile int fConnectionCount;

	/**
	 * Instanciates a new network.
	 **/
	public Network(Client root) {
		fRoot = root;
		fUnboundConnections = new ArrayList<Connection>();
		fNodes = new HashMap<UUID, NodeStamp>();
		fConnectListeners = new ListenerList();
	}
	
	public Client getRoot() {
		return fRoot;
	}
	
	public void serverStart(int port) {
		
	}
	
	public void serverStop(int port) {
		
	}
	
	public void addConnection(Connection connection) {
		synchronized(fNodes) {
			fUnboundConnections.add(connection);
		}
	}

	public RemoteNode addNode(UUID uuid, byte[] ip, int port, int uploadPort) {
		// The root's own UUID is rejected, so the root never appears among its own remote nodes.
		if (uuid.equals(getRoot().getUUID())) {
			throw new IllegalArgumentException("Can not add itself to network");
		}
		
		// Find out what node to add to (from pool or new altogeher)
		RemoteNode addedNode = null;
		RemoteNode result;
		synchronized(fNodes) {
			NodeStamp stamp = fNodes.get(uuid);
			if (stamp == null) {
				stamp = new NodeStamp(new RemoteNode(uuid, getRoot()));
				fNodes.put(uuid, stamp);
				addedNode = stamp.node;
			} else {
				// An existing entry only has its last-seen time refreshed, which restarts its
				// one-hour expiry; the address is updated in both cases.
				stamp.time = System.currentTimeMillis();
			}
			result = stamp.node;
			result.setAddress(ip, port, uploadPort);
		}
		
		// Notify
		if (addedNode != null) {
			// Only a newly created node triggers addedNode, and only outside the lock.
			for (Object listener : fConnectListeners.getListeners()) {
				((NetworkListener)listener).addedNode(result);
			}
			return result;
		} else {
			return result;
		}
	}

	public RemoteNode getNode(UUID uuid) {
		synchronized(fNodes) {
			NodeStamp nodeStamp = fNodes.get(uuid);
			if (nodeStamp == null) {
				return null;
			} else {
				return nodeStamp.node;
			}
		}
	}

	public void connect(Connection connection, UUID uuid, byte[] ip, int port, int uploadPort) {
		
		// Find out what node to add to (from pool or new altogeher) and connect
		RemoteNode node = addNode(uuid, ip, port, uploadPort);
		synchronized(fNodes) {
			// A node holds at most one connection; a second connect for the same UUID throws
			// instead of replacing the first.
			if (node.getConnection() != null) {
				throw new IllegalArgumentException("Already connected with " + uuid);
			} else {
				node.setConnection(connection);
				// The root is recorded among the remote node's neighbors while connected, and
				// disconnect removes it again.
				node.addNeighbor(fRoot.getUUID());
				fConnectionCount++;
			}
		}
		
		// Remove from unboundConnections
		synchronized(fNodes) {
			fUnboundConnections.remove(connection);	
		}
		
		// Notify
		for (Object listener: fConnectListeners.getListeners()) {
			((NetworkListener)listener).connected(node);
		}
	}
	
	public void disconnect(Connection connection) {
		
		// First check if also in unboundConnections
		synchronized(fNodes) {
			fUnboundConnections.remove(connection);	
		}
		
		// Search nodes for the stamp holding this connection
		NodeStamp stamp;
		synchronized(fNodes) {
			// Connections are matched by identity in a linear scan; a connection that was never
			// bound by connect ends the call here without notifying listeners.
			stamp = getNodeStamp(connection);
			if (stamp == null) {
				return;
			}
			
			// Debug message
			Trace.trace(Trace.TRACE_CONNECTIONS, "Disconnecting from " + toDebugString(stamp.node.getIp(), stamp.node.getPort()) + " (Connection " + connection.getClass().getName() + ")");
			
			// Clear node
			stamp.node.setConnection(null);
			stamp.node.removeNeighbor(fRoot.getUUID());
			fConnectionCount--;
		}
		
		// Notify
		for (Object listener : fConnectListeners.getListeners()) {
			((NetworkListener)listener).disconnected(stamp.node);
		}
	}
	
	private NodeStamp getNodeStamp(Connection connection) {
		synchronized (fNodes) {
			for (NodeStamp stamp : fNodes.values()) {
				if (stamp.node.getConnection() == connection) {
					return stamp;
				}
			}
			return null;
		}
	}
	
	public Connection getConnection(UUID uuid) {
		
		// Locate node
		NodeStamp stamp;
		synchronized(fNodes) {
			stamp = fNodes.get(uuid);
		}

		if (stamp == null) {
			return null;
		} else {
			return stamp.node.getConnection();
		}
	}

	public RemoteNode[] getConnectedNodes() {
		synchronized(fNodes) {
			ArrayList<Node> result = new ArrayList<Node>();
			for (NodeStamp stamp : fNodes.values()) {
				if (stamp.node.getConnection() != null) {
					result.add(stamp.node);
				}
			}
			return result.toArray(new RemoteNode[result.size()]);
		}
	}

	public RemoteNode[] getKnownNodes() {
		synchronized(fNodes) {
			ArrayList<Node> result = new ArrayList<Node>();
			for (Iterator<NodeStamp> i = fNodes.values().iterator(); i.hasNext();) {
				NodeStamp stamp = i.next();
				// Connected nodes are kept regardless of age; an unconnected node last seen more
				// than 3,600,000 ms ago is removed from the map, not just left out of the result.
				if (stamp.node.getConnection() == null && System.currentTimeMillis() - stamp.time > KNOWN_NODES_LIFE_TIME) {
					i.remove();
				} else {
					result.add(stamp.node);
				}
			}
			return result.toArray(new RemoteNode[result.size()]);
		}
	}

	public void removeKnownNode(final UUID id) {
		synchronized (fNodes) {
			NodeStamp removed = fNodes.remove(id);
			if (removed != null) {
				// The removed node must have no connection; Assert.isLegal throws otherwise.
				Assert.isLegal(removed.node.getConnection() == null);
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("root").append(" ").append(toDebugString(getRoot().getIp(), getRoot().getPort())).append("\n");
		RemoteNode[] nodes = getConnectedNodes();
		for (RemoteNode node : nodes) {
			result.append("\t").append("->").append(toDebugString(node)).append("\n");
		}
		
		result.append("\n");
		
		// Listing known nodes here also prunes expired ones; connected nodes are skipped because
		// they were printed above.
		nodes = getKnownNodes();
		for (RemoteNode node : nodes) {
			if (node.getConnection() == null) {
				result.append("").append(toDebugString(node)).append("\n");
			}
		}
		
		return result.toString();
	}
	
	private String toDebugString(Node node) {
		String dist;
		// A node with no votes shows Unknown; a node that shares no voted media with the root
		// shows Integer.MAX_VALUE from getDistance.
		if (node.getScoreBoard().size() == 0) {
			dist = "Unknown";
		} else {
			dist = ""+NetOfTasteUtils.getDistance(getRoot(), node);
		}
		return node.toString() + "(Distance to root: " + dist + ")";
	}
	
	private String toDebugString(byte[] ip, int port) {
		try {
			// getByAddress accepts only 4- or 16-byte arrays; any other length is logged and gives
			// an empty string.
			return InetAddress.getByAddress(ip).getHostAddress() + ":" + port;
		} catch (UnknownHostException e) {
			CorePlugin.log(e);
			return "";
		}
	}

	public void addNetworkListener(NetworkListener listener) {
		fConnectListeners.add(listener);
	}

	public void removeNetworkListener(NetworkListener listener) {
		fConnectListeners.remove(listener);
	}

	public int getConnectionCount() {
		return fConnectionCount;
	}
	
	private class NodeStamp {
		
		/**
		 * Set at creation and refreshed by addNode; getKnownNodes compares it with the current
		 * time to expire the node.
		 */
		public long time;
		public final RemoteNode node;

		private NodeStamp(RemoteNode node) {
			this.node = node;
			this.time = System.currentTimeMillis();
		}
	}
}
