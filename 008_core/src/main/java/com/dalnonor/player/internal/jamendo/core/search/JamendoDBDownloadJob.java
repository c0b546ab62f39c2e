/*
 * Background job that downloads and parses the full database, stamps it with the current time and
 * writes it to a jamendoDB-time.db file under DB_LOCATION, where JamendoDBAccessor finds it on its
 * next lookup.
 */
package com.dalnonor.player.internal.jamendo.core.search;

import com.dalnonor.player.internal.jamendo.core.JamendoCorePlugin;
import com.dalnonor.player.internal.jamendo.core.JamendoUtils;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class JamendoDBDownloadJob extends Job {

    public JamendoDBDownloadJob() {
        super("Jamendo DB download job"); //$NON-NLS-1$
    }

    @Override
    protected IStatus run(IProgressMonitor monitor) {
        JamendoDBLoader loader = new JamendoDBLoader();
        try {
            JamendoDB db = (JamendoDB) loader.load(monitor);
            // One timestamp serves both the DB and the file name, which lets the accessor's cache
            // comparison match.
            long currentTime = System.currentTimeMillis();
            db.setTime(currentTime);
            // store the db
            File dbLoc = new File(JamendoUtils.DB_LOCATION);
            if (!dbLoc.exists()) {
                // mkdir creates only the last directory level.
                dbLoc.mkdir();
            }
            File file = new File(dbLoc, "jamendoDB-" + currentTime + ".db"); //$NON-NLS-1$ //$NON-NLS-2$
            db.storeWhole(file);
        } catch (IOException e) {
            // Failures are only logged; OK is returned either way, so the job never reports an
            // error status.
            JamendoCorePlugin.log(e);
            return Status.OK_STATUS;
        }
        return Status.OK_STATUS;
    }
}
