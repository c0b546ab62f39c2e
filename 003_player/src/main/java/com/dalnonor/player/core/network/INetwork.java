/*
 * View of the peer network from the local root client. It finds remote nodes by UUID, lists the
 * connected and the known ones, and keeps listeners that are told when nodes are added, connect or
 * disconnect.
 */
package com.dalnonor.player.core.network;

import java.util.UUID;

public interface INetwork {
	IClient getRoot();
	
	IRemoteNetworkNode getNode(UUID id);
	
	IRemoteNetworkNode[] getConnectedNodes();
	IRemoteNetworkNode[] getKnownNodes();

	void addNetworkListener(NetworkListener listener);
	void removeNetworkListener(NetworkListener listener);
	
	public static abstract class NetworkListener {
		public abstract void addedNode(INetworkNode node);
		public abstract void disconnected(IRemoteNetworkNode node);
		public abstract void connected(IRemoteNetworkNode node);
	}
}
