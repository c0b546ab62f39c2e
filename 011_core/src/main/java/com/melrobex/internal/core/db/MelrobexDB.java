package com.melrobex.internal.core.db;

import com.dalnonor.player.common.ext.core.DB;
import com.dalnonor.player.core.media.MediaInfo;
import com.melrobex.internal.core.MelrobexCorePlugin;
import com.melrobex.internal.core.MagnatunesUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;

/**
 * Container class which holds the information from the XML file.
 */
public class MelrobexDB extends DB {
	private static final Object DB_LOCK= new Object();
	private static final Object DOWNLOAD_LOCK= new Object();
	static final String DB_LOCATION= "./melrobexDB/";
	
	public abstract static class FileProvider {
		public abstract File[] getFiles();
	}
	
	public static FileProvider fgFileProvider= new FileProvider() {
		@Override
		public File[] getFiles() {
				File dir= new File(DB_LOCATION);
				if (!dir.exists()) return new File[0];

				return dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(File pathname) {
						String name= pathname.getName();
						if (name.startsWith("melrobexDB-") && name.endsWith(".db")) {
							return true;
						}
						return false;
					}
				});
			}
	};
	
	
	public static MelrobexDB getDB(boolean synchronize) {
		MelrobexDB result= getDefault();

		if (synchronize) {
			synchronized (DOWNLOAD_LOCK) {
				if (fDownloadJob==null) {
					fDownloadJob= startDownload();
				}
			}
		}
		
		return result;
	}
	
	public static MelrobexDB getBlocking(IProgressMonitor monitor) {
		// Loads the newest DB first, so that startDownload sees its time.
		getDefault();
		// The job is read once: its done listener clears the field.
		Job job;
		synchronized (DOWNLOAD_LOCK) {
			if (fDownloadJob==null) {
				fDownloadJob= startDownload();
			}
			job= fDownloadJob;
		}
		if (job==null) {
			return getDefault();
		}
		
		// Create a thread-barrier
		Object barrier= new Object();
		job.addJobChangeListener(new JobChangeAdapter() {
			@Override
			public void done(IJobChangeEvent event) {
				synchronized(barrier) {
					barrier.notifyAll();
				}
			}
		});

		synchronized (barrier) {
			try {
				// A job that ended before the listener was added, or before this wait, ends the
				// wait at once.
				while (job.getState()!=Job.NONE) {
					barrier.wait();
				}
			} catch (InterruptedException e) { }
		}
		
		return getDefault();
	}
	
	public static MelrobexDB fgDefault;
	private static MelrobexDB getDefault() {
		synchronized(DB_LOCK) {
			File[] files= getFiles();
			
			if (files.length>0) {
				// Walking the list of DBs, starting with the most recent one.
				Long timeMs= getTimeMs(files[0]);
	
				if (fgDefault==null || fgDefault.getTime()!=timeMs) {
					fgDefault= null;

					// Loading A DB
					int index=0;
					while (index<files.length && fgDefault==null) {
						final File file= files[index];
						
						SafeRunner.run(new ISafeRunnable() {
							@Override
							public void run() throws Exception {
								try {
									MelrobexDB melrobexDB= new MelrobexDB();
									melrobexDB.load(file);
									fgDefault= melrobexDB;
								} catch (IOException e) {
									// Bummer, the file was corrupt. Delete it.
									if (!file.delete()) {
										file.deleteOnExit();
									}
								}
							}

							@Override
							public void handleException(Throwable exception) {
								MelrobexCorePlugin.log(exception);
								// Bummer, the file was corrupt. Delete it.
								if (!file.delete()) {
									file.deleteOnExit();
								}
							}
						});
						
						// Try an older one if we failed to load this one
						index++;
					}
				
					// All DBs which are even older can be deleted.
					while (index<files.length) {
						if (!files[index].delete()) {
							files[index].deleteOnExit();
						}
						index++;
					}
				}
			}
			
			if (fgDefault==null) {
				try {
					// No previous DB - let's load the rudimentary one included
					// with the plugin.
					MelrobexDB melrobexDB= new MelrobexDB();
					melrobexDB.load(MelrobexCorePlugin.getDefault().getFileInPlugin(new Path("./db/melrobexDB-0.db")));
					fgDefault= melrobexDB;
				} catch (IOException e) {
					MelrobexCorePlugin.log(e);
				} catch (CoreException e) {
					MelrobexCorePlugin.log(e);
				}
			}
			
			return fgDefault;
		}
	}
	
	private static File[] getFiles() {
		File[] files= fgFileProvider.getFiles();

		// Sort files by date, from newest to oldest
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return Long.compare(getTimeMs(o2), getTimeMs(o1));
			}
		});
		
		return files;
	}

	private static long getTimeMs(File file) {
		String name= file.getName();
		String timeString= name.substring("melrobexDB-".length(), name.length()-".db".length());
		return Long.valueOf(timeString);
	}
	
	
	private static Job fDownloadJob= null;
	/** Time in ms since epoch when last download was done. */
	private static long fgLastDownload= 0;
	private static Job startDownload() {
		// Only update once a day
		if (fgDefault!=null && System.currentTimeMillis()-fgDefault.getTime()<(24*60*60*1000)) return null;
		if (System.currentTimeMillis()-fgLastDownload<(60*60*1000)) return null;
		
		// Update our last-download timer.
		fgLastDownload= System.currentTimeMillis();
		
		MelrobexDBDownloadJob result= new MelrobexDBDownloadJob();
		result.addJobChangeListener(new JobChangeAdapter() { 
			@Override
			public void done(IJobChangeEvent event) {
				fDownloadJob= null;
			}
		});
		result.schedule();
		return result;
	}

	////////////////////////////////////////////////////////////////////
	
	private final HashMap<String, MelrobexArtistInfo> fArtists= new HashMap<String, MelrobexArtistInfo>();
	
	private Long fTime;
	
	/**
	 * Returns the time when this DB was generated.
	 */
	public long getTime() {
		return fTime;
	}
	
	public void setTime(long time) {
		fTime= time;
	}
	
	public MelrobexArtistInfo getArtist(MediaInfo songInfo) {
		return getArtist(songInfo.getArtistName());
	}
	
	/** Returns the artist associated with the artist name */
	public MelrobexArtistInfo getArtist(String artistName) {
		if (artistName==null) return null;
		
		artistName= MagnatunesUtil.removePreviewIndicator(artistName);
		
		synchronized (fArtists) {
			return fArtists.get(artistName);
		}
	}
	
	public MelrobexArtistInfo[] getArtists() {
		synchronized (fArtists) {
			Collection<MelrobexArtistInfo> artists= fArtists.values();
			return artists.toArray(new MelrobexArtistInfo[artists.size()]);
		}
	}

	/*package*/ void put(String artistName, MelrobexArtistInfo artistInfo) {
		synchronized (fArtists) {
			fArtists.put(artistName, artistInfo);
		}
	}
	
	/**
	 * Store the DB to a file.
	 */
	public void store(File file) throws IOException {
		BufferedWriter writer= new BufferedWriter(new FileWriter(file));
		try {
			synchronized(fArtists) {
				Collection<MelrobexArtistInfo> artists= fArtists.values();
				writer.write(Long.toString(getTime()));
				writer.newLine();
				writer.write(Integer.toString(fArtists.size()));
				writer.newLine();
				for (MelrobexArtistInfo artist : artists) {
					artist.toWriter(writer);
				}
			}
			writer.flush();
		} finally {
			writer.close();
		}
	}
	
	/**
	 * Loads the DB from a file.
	 * @throws IOException When loading went wrong or file was corrupt
	 */
	public void load(File file) throws IOException {
		BufferedReader reader= new BufferedReader(new FileReader(file));
		try {
			String timeString= reader.readLine();
			try {
				fTime= Long.valueOf(timeString);
			} catch (NumberFormatException nfe) {
				throw new IOException(nfe.getLocalizedMessage());
			} 
			
			int artistCount= parseInt(reader);
			while (artistCount > 0) {
				MelrobexArtistInfo artist= new MelrobexArtistInfo();
				artist.fromReader(reader);
				put(artist.getArtistName(), artist);
				
				artistCount--;
			}
		} finally {
			reader.close();
		}
	}
	
	private int parseInt(BufferedReader reader) throws IOException {
		try {
			return Integer.valueOf(reader.readLine()).intValue();
		} catch (NumberFormatException nfe) {
			throw new IOException(nfe.getLocalizedMessage());
		}
	}

}
