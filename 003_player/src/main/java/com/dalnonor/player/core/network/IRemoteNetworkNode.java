/*
 * A remote node that reports whether it is reachable and lists its neighbours by UUID.
 */
package com.dalnonor.player.core.network;

import java.util.UUID;

public interface IRemoteNetworkNode extends INetworkNode {
	boolean isReachable();
	
	boolean hasNeighbor(UUID node);
	int getNeighborsCount();
	UUID[] getNeighbors();
}
