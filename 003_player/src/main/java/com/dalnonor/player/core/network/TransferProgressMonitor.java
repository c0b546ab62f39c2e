/*
 * Progress monitor that a transfer feeds with byte counts. beginTask sets the total, worked adds
 * bytes and samples (time, total) pairs no more than once per 100 ms, and done marks the transfer
 * complete. getSpeed averages the KB/s rate across consecutive samples. Only the sample list is
 * guarded by a lock; the counters are plain fields.
 */
package com.dalnonor.player.core.network;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.core.runtime.IProgressMonitor;

public class TransferProgressMonitor implements IProgressMonitor {
	private int fLength;
	private int fTransfered;
	private boolean fCanceled;
	
	private class TimeStamp {
		public long time;
		public int count;
		
		public TimeStamp(long time, int count) {
			this.time = time;
			this.count = count;
		}
	}
	
	/**
	 * Samples of time in milliseconds and cumulative bytes, written by worked and read by getSpeed
	 * under a lock on this list.
	 */
	private final LinkedList<TimeStamp> fTimes = new LinkedList<TimeStamp>();
	
	public int getLength() {
		return this.fLength;
	}

	public int getTransfered() {
		return this.fTransfered;
	}

	public int getPercentage() {
		if (getLength() <= 0) return 0;
		// For example, 3 of 8 bytes gives 100 * 0.375 = 37.5, which rounds to 38.
		return (int) Math.round(100 * (((double)getTransfered()) / getLength()));
	}
	
	public double getSpeed() {
		synchronized(this.fTimes) {
			// Fewer than four samples give -1, meaning no estimate yet.
			if (this.fTimes.size() < 4) return -1;

			double result = 0;
	
			Iterator<TimeStamp> iterator = this.fTimes.iterator();
	
			TimeStamp first = iterator.next();
			long pTime = first.time;
			int pCount = first.count;
			
			while(iterator.hasNext()) {
				TimeStamp stamp = iterator.next();
				
				long timeDiff = stamp.time - pTime;
				int countDiff = stamp.count - pCount;
				
				// A new sample is added only when at least 100 ms have passed since the last one,
				// so timeDiff here is never zero.
				double kbs = (countDiff / (timeDiff / 1000.0)) / 1024.0;
				
				// Each interval's rate is divided by size - 1, the number of intervals, so the sum
				// is their plain mean. For example, samples of 0, 1024, 3072 and 4096 bytes at 0,
				// 1000, 2000 and 3000 ms give rates of 1, 2 and 1 KB/s, which average to about
				// 1.33.
				result += kbs / (this.fTimes.size() - 1);
				
				pTime = stamp.time;
				pCount = stamp.count;
			}
			
			return result;
		}
	}
	
	// Interface
	
	public void beginTask(String name, int totalWork) {
		// URLDownload passes the content length here, which is -1 when the server sends none;
		// getPercentage then stays 0.
		this.fLength = totalWork;
	}

	public void done() {
		// Sets transferred to the full length, so the percentage reads 100 even if fewer bytes
		// were reported.
		this.fTransfered = this.fLength;
	}

	public void internalWorked(double work) {
	}

	public boolean isCanceled() {
		return fCanceled;
	}

	/**
	 * Cancelling only sets a flag; the transfer loop must poll isCanceled to stop.
	 */
	public void setCanceled(boolean value) {
		this.fCanceled = value;
	}

	public void setTaskName(String name) {
	}

	public void subTask(String name) {
	}

	public void worked(int work) {
		fTransfered += work;
		
		synchronized(this.fTimes) {
			long currentTime = System.currentTimeMillis();
			
			if (this.fTimes.isEmpty()) {
				this.fTimes.add(new TimeStamp(currentTime, fTransfered));
			} else {
				TimeStamp last = this.fTimes.getLast();
				
				// An update within 100 ms of the last sample overwrites that sample's count
				// instead of adding a new one, which keeps samples at least 100 ms apart.
				if (currentTime - last.time < 100) {
					// 0.1 second
					last.count = fTransfered;
				} else {
					// Removing before adding caps the list at 11 samples, which gives getSpeed ten
					// intervals.
					if (this.fTimes.size() > 10) {
						this.fTimes.removeFirst();
					}
					this.fTimes.add(new TimeStamp(currentTime, fTransfered));
				}
			}
		}
	}
}
