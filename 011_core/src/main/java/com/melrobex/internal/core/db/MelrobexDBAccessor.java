package com.melrobex.internal.core.db;

import org.eclipse.core.runtime.IProgressMonitor;

public class MelrobexDBAccessor {
	private static MelrobexDBAccessor fgDefault;
	public static synchronized MelrobexDBAccessor getDefault() {
		if (fgDefault==null) {
			fgDefault= new MelrobexDBAccessor();
		}
		return fgDefault;
	}
	
	/** Returns the DB without initiating a download. */
	public MelrobexDB getUnsynchronized() {
		return MelrobexDB.getDB(false);
	}
	
	/** Returns the DB and initiates a download if necessary. */
	public MelrobexDB getSynchronizing() {
		return MelrobexDB.getDB(true);
	}
	
	/** Blocks until the DB is updated if necessary */
	public MelrobexDB getBlocking(IProgressMonitor monitor) {
		return MelrobexDB.getBlocking(monitor);
	}
}
