/*
 * Abstract download job. Subclasses implement download, and each progress getter looks up this
 * job's TransferProgressMonitor in the shared download manager on every call. When no monitor is
 * registered, defaults apply: speed -1, length 0 and transferred 0.
 */
package com.dalnonor.player.core.network;

import com.dalnonor.player.core.EvolutionPlayerCore;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaInfo;

import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class Download extends FileTransfer {
	public Download(MediaInfo media) {
		super(media);
	}
	
	public abstract LocalMediaInfo download(IProgressMonitor monitor) throws IOException;

	public double getSpeed() {
		TransferProgressMonitor monitor = EvolutionPlayerCore.getDownloadManager().getProgressMonitor(this);
		if (monitor == null) return -1;
		return monitor.getSpeed();
	}

	public int getLength() {
		TransferProgressMonitor monitor = EvolutionPlayerCore.getDownloadManager().getProgressMonitor(this);
		if (monitor == null) return 0;
		return monitor.getLength();
	}

	public int getPercentage() {
		TransferProgressMonitor monitor = EvolutionPlayerCore.getDownloadManager().getProgressMonitor(this);
		// Unlike the other getters, a missing monitor yields 100 here, not 0.
		if (monitor == null) return 100;
		return monitor.getPercentage();
	}

	public int getTransfered() {
		TransferProgressMonitor monitor = EvolutionPlayerCore.getDownloadManager().getProgressMonitor(this);
		if (monitor == null) return 0;
		return monitor.getTransfered();
	}
}
