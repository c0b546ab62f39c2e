/*
 * Plays one file on its own thread. Run opens the file with Java Sound, converts it to 16-bit
 * signed little-endian PCM and writes it to a SourceDataLine in 4096-byte chunks. After each chunk
 * it reports the elapsed milliseconds to the listener. Other threads steer playback through
 * volatile stop and pause flags, and a paused loop waits on fPauseLock until setPaused(false) or
 * setStop wakes it. The listener must be set before start, because run calls it without a null
 * check.
 */
package com.dalnonor.player.oggvorbis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

public class OggThreadedPlayer extends Thread {

	private final Object fPauseLock = new Object();
	private final File fFile;
	private volatile boolean fStop;
	private volatile boolean fPaused;
	/**
	 * Volume as a percentage, where 100 means 0 dB of gain.
	 */
	private int fVolume;
	private long fTimePlayed;
	private IPlayerListener fListener;
	private SourceDataLine fLine;

	public OggThreadedPlayer(File current, int volume) {
		super();
		fFile = current;
		fVolume = volume;
		// Java Sound looks its readers up through the context class loader: use this bundle's.
		setContextClassLoader(OggThreadedPlayer.class.getClassLoader());
	}

	public void setPlayerListener(IPlayerListener listener) {
		fListener = listener;
	}

	public long getTimePlayed() {
		return fTimePlayed;
	}

	public void setStop(boolean stopped) {
		fStop = stopped;
		// Clearing the pause flag and notifying wakes a waiting loop, so it can see the stop flag
		// and leave.
		fPaused = false;
		synchronized (fPauseLock) {
			fPauseLock.notifyAll();
		}
	}

	public void setPaused(boolean paused) {
		fPaused = paused;
		if (fPaused == false) {
			synchronized (fPauseLock) {
				fPauseLock.notifyAll();
			}
		}
	}

	public boolean isPaused() {
		return fPaused;
	}
	
	public File getFile() {
		return fFile;
	}
	
	public void setVolume(int volume) {
		fVolume = volume;
		if(fLine != null) {
			// Applied at once when a line is open; otherwise play applies fVolume when it opens
			// the line.
			setVolume(fLine, fVolume);
		}
	}

	@Override
	public void run() {
		fListener.notifyStarted();
		AudioInputStream in = null;
		try {
			in = AudioSystem.getAudioInputStream(fFile);
			if (in != null) {
				AudioFormat in_format = in.getFormat();
				// Frame size is two bytes per channel, so 4 bytes for stereo.
				int channels = in_format.getChannels();
				// decode to 16 bit signed little-endian PCM
				AudioFormat decoded_format = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
						in_format.getSampleRate(), 16, channels, channels * 2,
						in_format.getSampleRate(), false);
				AudioInputStream din = AudioSystem.getAudioInputStream(decoded_format, in);
				play(decoded_format, din);
			}
		} catch (UnsupportedAudioFileException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
		} finally {
			// A stop suppresses notifyFinished, while reaching the end or failing with a caught
			// exception still reports it.
			if (fStop == false)
				fListener.notifyFinished();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void play(AudioFormat targetFormat, InputStream din) throws IOException,
			LineUnavailableException {
		fLine = getLine(targetFormat, fVolume);
		if (fLine == null) {
			return;
		}
		try {

			fLine.start();
			long startTime = System.currentTimeMillis();
			byte[] data = new byte[4096];
			int nBytesRead;
			while (fStop == false) {
				nBytesRead = din.read(data, 0, data.length);
				if (nBytesRead == -1) {
					break;
				} else {
					fLine.write(data, 0, nBytesRead);
					fListener.notifyProgress(System.currentTimeMillis() - startTime);
					// Pause is checked only after a chunk is written, so it takes hold after at
					// most one more 4096-byte chunk.
					if (fPaused) {
						long pauseStart = System.currentTimeMillis();
						synchronized (fPauseLock) {
							// Checked again under the lock, so a resume or stop that came first is
							// not missed.
							while (fPaused) {
								try {
									fPauseLock.wait();
								} catch (InterruptedException e) {
								}
							}
						}
						// paused time does not count as progress
						startTime += System.currentTimeMillis() - pauseStart;
					}
				}
			}
		} finally {
			// Drain blocks until the buffered audio has been played, before the line is stopped
			// and closed.
			fLine.drain();
			fLine.stop();
			fLine.close();
			din.close();
		}
	}

	private static SourceDataLine getLine(final AudioFormat audioFormat, int volume)
			throws LineUnavailableException {
		SourceDataLine result = null;
		DataLine.Info info = new DataLine.Info(SourceDataLine.class, audioFormat);
		result = (SourceDataLine) AudioSystem.getLine(info);
		result.open(audioFormat);
		setVolume(result, volume);
		return (result);
	}
	
	private static void setVolume(SourceDataLine line, int volume) {
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);

			// volume is a percentage, converted to decibels
			float dB = (float) (Math.log(volume / 100.0f) / Math.log(10.0) * 20.0);
			// The gain is clamped to the control's range. Volume 50 gives about -6.02 dB and 100
			// gives 0 dB, while 0 gives negative infinity, which becomes the minimum.
			dB = Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), dB));
			gainControl.setValue(dB);
		}
	}

	/**
	 * Callbacks run on the player thread; notifyProgress gets the milliseconds since playback
	 * began, not counting paused time.
	 */
	public interface IPlayerListener {

		public void notifyFinished();

		public void notifyStarted();

		public void notifyProgress(long playedInMillis);

	}
}
