/*
 * Base for network participants, identified only by UUID. Equality and hash code use the UUID
 * alone, so two instances with the same UUID are interchangeable in sets and maps. Subclasses
 * supply the address, ports and vote list.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.network.INetworkNode;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.media.MediaList;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

/**
 * Represents a player in the network.
 */
public abstract class Node implements INetworkNode {
	
	private final UUID fUUID;

	/**
	 * Instanciates a new node.
	 * 
	 * @param uuid
	 */
	public Node(UUID uuid) {
		fUUID = uuid;
	}
	
	public UUID getUUID() {
		return fUUID;
	}
	
	public abstract int getPort();
	
	public abstract int getUploadPort();
	
	public abstract byte[] getIp();
	
	public abstract MediaList getScoreBoard();
	
	@Override
	public int hashCode() {
		return fUUID.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if ( this == obj ) {
			return true;
		}
		if ( obj == null ) {
			return false;
		}
		if ( !(obj instanceof Node) ) {
			return false;
		}
		Node other = (Node)obj;
		return fUUID.equals(other.getUUID());
	}
	
	@Override
	public String toString() {
		try {
			// Renders the UUID followed by host and port; an address array that is not 4 or 16
			// bytes long is logged and gives an empty string.
			return getUUID() + " (" + InetAddress.getByAddress(getIp()).getHostAddress() + ":" + getPort() + ")";
		} catch (UnknownHostException e) {
			CorePlugin.log(e);
			return "";
		}
	}
}
