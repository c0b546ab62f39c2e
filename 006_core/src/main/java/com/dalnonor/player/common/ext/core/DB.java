package com.dalnonor.player.common.ext.core;

import java.io.File;
import java.io.IOException;

/**
 * Result of XMLDBParser.endParsing; subclasses persist their whole content to a file.
 */
public abstract class DB {

	public abstract void load(File file) throws IOException;

	public abstract void store(File file) throws IOException;
}
