/*
 * Command identifier constants for the open and open-message commands.
 */
package com.dalnonor.player.internal.ui;

public interface ICommandIds
{
	public static final String CMD_OPEN = "com.dalnonor.player.ui.open";
	public static final String CMD_OPEN_MESSAGE = "com.dalnonor.player.ui.openMessage";
}
