/*
 * Implements a framed message channel over a socket, registered with a Network as soon as it is
 * constructed. open creates or reuses the socket, lets the subclass configure it, wraps it in
 * buffered streams and starts a subclass ReadThread. That thread reads frames and passes each one
 * to dispatchMessage. send writes one frame under the object lock: a version byte, a four-byte
 * big-endian length, then the payload. close stops the reader, closes the streams and socket,
 * unregisters from the Network and marks the connection as closed for good.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.ISafeRunnable;

/**
 * Base class for connections.
 */
public abstract class Connection {

	/**
	 * Reads one frame per pass. End of stream, a stop request or an IOException each ends the loop
	 * and closes the owning connection.
	 */
	protected static abstract class ReadThread extends Thread {

		protected static abstract class SafeRunnable implements ISafeRunnable {
			@Override
			public void handleException(Throwable exception) {
				CorePlugin.log(exception);
			}
		}
		
		private final InputStream fInputStream;
		private final Network fNetwork;
		final Connection fConnection;
		private final String fAddress;
		/**
		 * Checked only between frames. A read that is blocked mid-frame ends when close shuts the
		 * stream and socket, which makes the read throw.
		 */
		private boolean fStopped;

		public ReadThread(InputStream inputStream, Network network,
				Connection connection, String address) {
			fInputStream = inputStream;
			fNetwork = network;
			fConnection = connection;
			fAddress = address;
		}

		@Override
		public void run() {
			try {
				while(! fStopped) {
					
					// read message version
					int version = fInputStream.read();
	
					if (version == -1) {
						// end of stream reached, connection closed by the other
						// side
						break;
					}
	
					// read message size
					byte[] sizeArray = new byte[4];
					// The four length bytes are read one at a time, and end of stream inside the
					// header ends the loop quietly instead of throwing.
					int in = fInputStream.read();
	
					if (in == -1) {
						// end of stream reached
						break;
					}
					sizeArray[0] = (byte) in;
	
					in = fInputStream.read();
					if (in == -1) {
						// end of stream reached
						break;
					}
					sizeArray[1] = (byte) in;
	
					in = fInputStream.read();
					if (in == -1) {
						// end of stream reached
						break;
					}
					sizeArray[2] = (byte) in;
	
					in = fInputStream.read();
					if (in == -1) {
						// end of stream reached
						break;
					}
					sizeArray[3] = (byte) in;
	
					// Big-endian: the bytes 00 00 01 2C give 300.
					final int messageSize = fromByteArray(sizeArray);
	
					// read message
	
					if (messageSize > MAX_MESSAGE_SIZE || messageSize < 0) {
						// A length with the high bit set comes out negative. Lengths of that kind,
						// and those above 262,144,000 bytes, end the loop through the catch below,
						// which closes the connection.
						throw new IOException("Wrong message size");
					}
	
					byte[] buffer = readMessage(fInputStream, messageSize);
	
					Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot().getPort() 
							+ " received message " + buffer[0] + " with size " + messageSize
							+ " from " + fAddress);

					dispatchMessage(buffer);
					
					// The threshold is 51,200 bytes.
					if (buffer.length > 1024 * 50) {
						buffer = null;
						// some download messages are large, don't keep them around
						System.gc();
					}
				}
			} catch (IOException e) {
				fConnection.close();
			}
			
			// This close also runs on end of stream and after a stop request, not only after an
			// error.
			fConnection.close();
		}
	
		protected abstract void dispatchMessage(byte[] buffer);
		
		/**
		 * The loop only ends once read equals messageSize, and growth never exceeds messageSize,
		 * so the returned array is exactly the frame. A size of 0 yields an empty array.
		 */
		protected byte[] readMessage(InputStream stream, int messageSize) throws IOException {

			// grow the buffer as data arrives instead of allocating the declared size up front
			byte[] buffer = new byte[Math.min(messageSize, READ_CHUNK_SIZE)];
			int read = 0;
			while (read < messageSize) {
				if (read == buffer.length) {
					// Doubles up to the declared size. For 200,000 bytes the buffer grows from
					// 65,536 to 131,072 to 200,000.
					int newLength = (int) Math.min((long) messageSize, 2L * buffer.length);
					buffer = Arrays.copyOf(buffer, newLength);
				}
				int count = stream.read(buffer, read, buffer.length - read);
				if (count == -1) {
					// A peer that closes mid-frame ends up here; the caller's catch closes the
					// connection.
					throw new IOException("Unexpected end of stream");
				}
				read += count;
			}

			Assert.isLegal(read == buffer.length);

			return buffer;
		}
		
		/**
		 * Each message runs on a new thread, so the read loop goes on to the next frame at once.
		 * Any exception from the runnable closes the whole connection.
		 */
		protected void doSafeRun(final SafeRunnable runnable) {
			// TODO: better thread pool
			new Thread (new Runnable() {
				public void run() {
					try {
						runnable.run();
					} catch (SocketException e) {
						fConnection.close(); 						
					} catch (Exception e) {
						Trace.trace(Trace.TRACE_CONNECTIONS, e);
						fConnection.close();
					}
				}
			}).start();
		}
		
		public void setStop(boolean stop) {
			fStopped = stop;
		}
	}

	private static final byte VERSION = 1;
	/**
	 * 262,144,000 bytes, the largest frame the reader accepts.
	 */
	private static final int MAX_MESSAGE_SIZE = 250 * 1024 * 1024;
	/**
	 * 65,536 bytes, the first buffer size readMessage allocates.
	 */
	private static final int READ_CHUNK_SIZE = 64 * 1024;

	private final Network fNetwork;
	private InetAddress fAddress;
	private final int fPort;

	private OutputStream fOutputStream;
	private InputStream fInputStream;
	private Socket fSocket;
	private ReadThread fReadThread;
	private boolean fWasClosed;

	/**
	 * For outgoing connections. The socket is only made in open, but the connection is listed in
	 * the network from this point until close.
	 */
	public Connection(final InetAddress address, final int port,
			final Network network) {
		fNetwork = network;
		fNetwork.addConnection(this);
		fAddress = address;
		fPort = port;
	}

	/**
	 * For a socket that is already connected. The port is -1 because open reuses the socket and
	 * never dials.
	 */
	public Connection(final Socket socket, final Network network) {
		fPort = -1;
		fSocket = socket;
		fNetwork = network;
		fNetwork.addConnection(this);
	}

	protected abstract ReadThread createReader(Socket socket, InputStream stream, Network network);

	protected abstract void configureSocket(Socket socket);
	
	/**
	 * If new Socket throws, no streams or reader exist yet, so a later close only unregisters the
	 * connection.
	 */
	public synchronized void open() throws IOException {
		
		if (fSocket == null) {
			fSocket = new Socket(fAddress, fPort);
		}
		
		configureSocket(fSocket);
		
		fOutputStream = new BufferedOutputStream(fSocket.getOutputStream());
		fInputStream = new BufferedInputStream(fSocket.getInputStream());
		
		fReadThread = createReader(fSocket, fInputStream, fNetwork);
		fReadThread.start();
	}

	/**
	 * Synchronized so frames from concurrent senders never interleave. The first payload byte is
	 * the message type handed to writeMessage. A 3-byte payload goes out as 8 bytes: 01, 00 00 00
	 * 03, then the payload.
	 */
	public synchronized void send(final byte[] bytes) throws IOException {
		
		if (fWasClosed) {
			throw new IOException("Connection is closed");
		}
		
		if (fOutputStream == null) {
			throw new IOException("Connection is closed");
		}

		Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot().getPort() + " sending message " + bytes[0]
				+ " with size " + bytes.length);
		
		// send a version, message size, message
		byte[] toWrite = new byte[bytes.length + 5];
		toWrite[0] = VERSION;

		byte[] size = toByteArray(bytes.length);
		System.arraycopy(size, 0, toWrite, 1, 4);
		
		System.arraycopy(bytes, 0, toWrite, 5, bytes.length);
		
		try {
			writeMessage(toWrite, fOutputStream, bytes[0]);
		} catch (IOException e) {
			// A failed write tears down the whole connection before the exception reaches the
			// caller.
			close();
			throw e;
		}
	}

	/**
	 * Hook that writes the whole frame and flushes it; messageType lets subclasses treat some
	 * message types differently.
	 */
	protected void writeMessage(byte[] toWrite, OutputStream stream, byte messageType) throws IOException {
		stream.write(toWrite);
		stream.flush();		
	}

	/**
	 * Each resource is nulled after closing, so repeat calls skip it, while Network.disconnect
	 * runs on each call. Because fWasClosed is never reset, send keeps failing afterwards.
	 */
	public synchronized void close() {

		if (fReadThread != null) {
			// Only sets the flag; the reader's blocked read is ended by closing the input stream
			// and socket below.
			fReadThread.setStop(true);
			fReadThread = null;
		}
		
		if (fInputStream != null) {
			try {
				fInputStream.close();
			} catch (IOException e) {
			}
			fInputStream = null;
		}
		
		if (fOutputStream != null) {
			try {
				fOutputStream.close();
			} catch (IOException e) {
			}
			fOutputStream = null;
		}

		if (fSocket != null) {
			try {
				fSocket.close();
			} catch (IOException e) {
			}
			fSocket = null;
		}

		fNetwork.disconnect(this);
		
		fWasClosed = true;
	}

	/**
	 * Big-endian split: 300 becomes 00 00 01 2C. The cast keeps the low 8 bits, so the sign
	 * extension from >> 24 is harmless.
	 */
	private static byte[] toByteArray(int i) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((i & 0xFF000000) >> 24);
		bytes[1] = (byte) ((i & 0x00FF0000) >> 16);
		bytes[2] = (byte) ((i & 0x0000FF00) >> 8);
		bytes[3] = (byte) (i & 0x000000FF);
		return bytes;
	}

	/**
	 * Masking with 0xFF undoes the sign extension of each byte before it is shifted in; 80 00 00
	 * 00 gives a negative int, which the reader rejects.
	 */
	private static int fromByteArray(byte[] bytes) {
		int result = bytes[0] & 0xFF;
		result <<= 8;
		result |= bytes[1] & 0xFF;
		result <<= 8;
		result |= bytes[2] & 0xFF;
		result <<= 8;
		result |= bytes[3] & 0xFF;
		return result;
	}
}
