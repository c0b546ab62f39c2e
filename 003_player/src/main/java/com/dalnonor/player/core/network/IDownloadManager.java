/*
 * Holds added Download jobs and reports, for each job, its progress monitor, TransferStatus and
 * error message.
 */
package com.dalnonor.player.core.network;

public interface IDownloadManager {
	public static enum TransferStatus {
		WAITING, ACTIVE, DONE,
		
		FAILED,
	}
	
	void addDownload(Download download);
	int getDownloadCount();
	Download[] getDownloads();
	TransferProgressMonitor getProgressMonitor(Download download);
	TransferStatus getStatus(Download download);
	String getErrorMessage(Download download);
}
