package com.dalnonor.player.common.ext.core;

import java.io.File;
import java.io.IOException;

/**
 * Result of XMLDBParser.endParsing; subclasses persist their whole content to a file.
 */
public abstract class DB {

	public abstract void load(File file) throws IOException;

	public abstract void store(File file) throws IOException;

	/**
	 * Stores under a temporary name first and then renames, so that a reader never loads (and
	 * deletes) a half-written file.
	 */
	public void storeWhole(File file) throws IOException {
		File temp = new File(file.getPath() + ".tmp"); //$NON-NLS-1$
		store(temp);
		if (!temp.renameTo(file)) {
			throw new IOException("Could not rename " + temp); //$NON-NLS-1$
		}
	}
}
