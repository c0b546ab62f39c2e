/*
 * Background job that downloads and parses the remote listing and stamps it with the current time.
 * It writes it to the DB folder as melrobexDB-<time>.db, the same time MelrobexDB parses from file
 * names to pick the newest.
 */
package com.melrobex.internal.core.db;

import com.melrobex.internal.core.MelrobexCorePlugin;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public final class MelrobexDBDownloadJob extends Job {
	public MelrobexDBDownloadJob() {
		super("Melrobex DB download");
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		MelrobexDBLoader dbLoader= new MelrobexDBLoader();
		try {
			MelrobexDB db= (MelrobexDB)dbLoader.load(monitor);
			
			// Store this DB to a file
			long time= System.currentTimeMillis();
			db.setTime(time);
			File dir= new File(MelrobexDB.DB_LOCATION);
			if (!dir.exists()) {
				dir.mkdir();
			}
			File file= new File(dir, "melrobexDB-"+time+".db");
			db.storeWhole(file);
			
			return Status.OK_STATUS;
		} catch (IOException e) {
			MelrobexCorePlugin.log(e);
			return Status.OK_STATUS;
		}
	}
}
