/*
 * Abstract policy that tells a Client which nodes to scan, connect and disconnect, and when to
 * stop.
 */
package com.dalnonor.player.internal.core.network;

abstract public class ConnectStrategy {
	
	abstract public RemoteNode[] getNodesToScan(Client client);
	
	abstract public Node[] getNodesToConnect(Client client);
	
	abstract public Node[] getNodesToDisconnect(Client client);
	
	abstract public boolean stop();
}
