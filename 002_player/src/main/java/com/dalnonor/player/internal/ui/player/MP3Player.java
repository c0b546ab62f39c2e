package com.dalnonor.player.internal.ui.player;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;
import com.dalnonor.player.ui.musicplayer.MusicPlayer;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;

import javazoom.spi.mpeg.sampled.convert.DecodedMpegAudioInputStream;

/**
 * Plays an MP3 file on its own thread into a SourceDataLine, decoded by mp3spi of the javazoom
 * bundle. Progress is reported in milliseconds. A stop does not report finished; the end of the
 * song or an error does.
 */
public class MP3Player extends MusicPlayer {

	/**
	 * Java Sound finds its file readers and decoders through the context class loader of the
	 * calling thread: inside OSGi that must be the javazoom bundle's loader, which holds mp3spi.
	 */
	private static final ClassLoader SPI_LOADER = DecodedMpegAudioInputStream.class.getClassLoader();

	private final Object fPauseLock = new Object();
	private File fFile;
	private IStateCallback fCallback;
	private Thread fThread;
	private SourceDataLine fLine;
	private long fDuration;
	private int fFrames;
	private long fStartTime;
	private volatile boolean fStop;
	private volatile boolean fPaused;
	private volatile int fSeekPercentage = -1;
	private volatile int fVolume = 100;

	@Override
	public void open(LocalMediaInfo media, IStateCallback callback) throws IOException {
		fFile = media.getFile();
		fCallback = callback;
		Thread thread = Thread.currentThread();
		ClassLoader loader = thread.getContextClassLoader();
		thread.setContextClassLoader(SPI_LOADER);
		try {
			// mp3spi gives the duration in microseconds and the number of MPEG frames.
			Map<String, Object> properties = AudioSystem.getAudioFileFormat(fFile).properties();
			Object duration = properties.get("duration"); //$NON-NLS-1$
			Object frames = properties.get("mp3.length.frames"); //$NON-NLS-1$
			fDuration = duration instanceof Long ? (Long) duration / 1000 : 0;
			fFrames = frames instanceof Integer ? (Integer) frames : 0;
		} catch (UnsupportedAudioFileException e) {
			throw new IOException(e.getLocalizedMessage(), e);
		} finally {
			thread.setContextClassLoader(loader);
		}
		fThread = new Thread("MP3 Player") { //$NON-NLS-1$
			@Override
			public void run() {
				play();
			}
		};
		fThread.setContextClassLoader(SPI_LOADER);
	}

	@Override
	public void start() {
		fThread.start();
	}

	@Override
	public void stop() {
		// Clearing the pause wakes a paused thread, so it sees the stop and ends.
		fStop = true;
		resume();
	}

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public void pause() {
		fPaused = true;
	}

	@Override
	public void resume() {
		fPaused = false;
		synchronized (fPauseLock) {
			fPauseLock.notifyAll();
		}
	}

	@Override
	public boolean canSeek() {
		return true;
	}

	/**
	 * The playing thread picks the new position up after the chunk it is writing.
	 */
	@Override
	public void seek(int percentage) {
		fSeekPercentage = percentage;
	}

	@Override
	public boolean canChangeVolume() {
		return true;
	}

	@Override
	public void setVolume(int volume) {
		fVolume = volume;
		SourceDataLine line = fLine;
		if (line != null) {
			setVolume(line, volume);
		}
	}

	/**
	 * Each seek reopens the file and skips that share of its MPEG frames, which all last equally
	 * long.
	 */
	private void play() {
		fCallback.notifyProgress(0, fDuration);
		int seek = 0;
		try {
			while (seek >= 0 && !fStop) {
				AudioInputStream in = AudioSystem.getAudioInputStream(fFile);
				try {
					// decode to 16 bit signed little-endian PCM
					AudioFormat format = in.getFormat();
					AudioFormat decodedFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
							format.getSampleRate(), 16, format.getChannels(), format.getChannels() * 2,
							format.getSampleRate(), false);
					AudioInputStream din = AudioSystem.getAudioInputStream(decodedFormat, in);
					if (seek > 0) {
						((DecodedMpegAudioInputStream) din).skipFrames((long) fFrames * seek / 100);
					}
					fStartTime = System.currentTimeMillis() - fDuration * seek / 100;
					if (fLine == null) {
						fLine = getLine(decodedFormat);
						fLine.start();
					}
					seek = write(din);
				} finally {
					in.close();
				}
			}
			if (!fStop) {
				fLine.drain();
			}
		} catch (IOException e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (UnsupportedAudioFileException e) {
			EvolutionPlayerUIPlugin.log(e);
		} catch (LineUnavailableException e) {
			EvolutionPlayerUIPlugin.log(e);
		} finally {
			if (fLine != null) {
				fLine.stop();
				fLine.close();
			}
			if (!fStop) {
				fCallback.notifyFinished();
			}
		}
	}

	/**
	 * Writes the decoded stream to the line until it ends or is stopped, then returns -1, or until
	 * a seek is asked for, then returns its percentage.
	 */
	private int write(AudioInputStream din) throws IOException {
		byte[] data = new byte[4096];
		int read;
		while (!fStop && (read = din.read(data, 0, data.length)) != -1) {
			fLine.write(data, 0, read);
			fCallback.notifyProgress(System.currentTimeMillis() - fStartTime, fDuration);
			if (fPaused) {
				long pauseStart = System.currentTimeMillis();
				synchronized (fPauseLock) {
					while (fPaused) {
						try {
							fPauseLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				// paused time does not count as progress
				fStartTime += System.currentTimeMillis() - pauseStart;
			}
			int seek = fSeekPercentage;
			if (seek >= 0) {
				fSeekPercentage = -1;
				fLine.flush();
				return seek;
			}
		}
		return -1;
	}

	private SourceDataLine getLine(AudioFormat audioFormat) throws LineUnavailableException {
		SourceDataLine line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class,
				audioFormat));
		line.open(audioFormat);
		setVolume(line, fVolume);
		return line;
	}

	private static void setVolume(SourceDataLine line, int volume) {
		if (line.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
			FloatControl gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			// volume is a percentage, converted to decibels; 0 gives the control's minimum
			float dB = (float) (Math.log(volume / 100.0f) / Math.log(10.0) * 20.0);
			dB = Math.max(gainControl.getMinimum(), Math.min(gainControl.getMaximum(), dB));
			gainControl.setValue(dB);
		}
	}
}
