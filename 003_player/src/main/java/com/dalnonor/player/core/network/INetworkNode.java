/*
 * A network node identified by UUID, with a port, raw IP bytes and a score board.
 */
package com.dalnonor.player.core.network;

import com.dalnonor.player.core.media.IScoreBoard;

import java.util.UUID;

public interface INetworkNode {
	UUID getUUID();
	int getPort();
	byte[] getIp();
	IScoreBoard getScoreBoard();
}
