/*
 * The local node of a network. It tracks connection state, scans or connects to nodes by node or
 * by host and port, disconnects them, and requests media details from a remote node by MediaId.
 * Its getScoreBoard narrows the IScoreBoard of INetworkNode to IWritableScoreBoard.
 */
package com.dalnonor.player.core.network;

import com.dalnonor.player.core.media.IWritableScoreBoard;
import com.dalnonor.player.core.media.MediaId;

import java.io.IOException;
import java.net.UnknownHostException;

public interface IClient extends INetworkNode {
	boolean isConnected();
	INetwork getNetwork();

	void scan(IRemoteNetworkNode remoteNode) throws IOException;
	void connect(INetworkNode node) throws UnknownHostException, IOException;
	void connect(String host, int port) throws UnknownHostException, IOException;
	void disconnect(INetworkNode node) throws IOException;
	void getMediaDetails(IRemoteNetworkNode remoteNode, MediaId[] ids) throws IOException, IllegalArgumentException;
	IWritableScoreBoard getScoreBoard();
}
