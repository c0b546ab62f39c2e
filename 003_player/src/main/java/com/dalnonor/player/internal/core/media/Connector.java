/*
 * Runs a background loop that asks a connect strategy which nodes the client should connect to,
 * disconnect from and scan, then carries these out on the client. Each round connects,
 * disconnects, waits the connect delay if anything was requested, scans, and then waits the scan
 * delay. The loop ends when stop is called or when the strategy reports it is done. Calling start
 * and stop creates and drops a single worker thread, and stop only sets a flag, so the step in
 * progress finishes first.
 */
package com.dalnonor.player.internal.core.media;

import com.dalnonor.player.internal.core.Trace;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.ConnectStrategy;
import com.dalnonor.player.internal.core.network.Node;
import com.dalnonor.player.internal.core.network.RemoteNode;

import java.io.IOException;
import java.net.UnknownHostException;

public class Connector {

	private final Client fClient;
	private final ConnectStrategy fStrategy;
	private ConnectThread fConnectThread;
	private final int fConnectDelay;
	private final int fScanDelay;


	public Connector(Client client, ConnectStrategy strategy) {
		// Default delays are 2000 ms after a change in connections and 30000 ms between rounds.
		this(client, strategy, 2000, 30000);
	}

	public Connector(Client client, ConnectStrategy strategy, int connectDelay, int scanDelay) {
		fClient = client;
		fStrategy = strategy;
		fConnectDelay = connectDelay;
		fScanDelay = scanDelay;
	}

	public void start() {
		// Calling start again while a worker exists does nothing.
		if(fConnectThread != null) {
			return;
		}
		fConnectThread = new ConnectThread();
		fConnectThread.start();
	}

	public void stop() {
		if(fConnectThread == null) {
			return;
		}
		// The thread is not interrupted, so it notices the flag only after its current sleep and
		// may keep running for up to a scan delay after this returns.
		fConnectThread.setStop(true);
		fConnectThread = null;
	}

	private class ConnectThread extends Thread {

		/**
		 * The field is volatile so the loop thread sees a value set by stop on another thread.
		 */
		private volatile boolean fStop;

		public void run() {
			while(!fStop) {
				final Node[] connect = fStrategy.getNodesToConnect(fClient);
				final Node[] disconnect = fStrategy.getNodesToDisconnect(fClient);
				if(Trace.tracingEnabled(Trace.TRACE_CONNECTOR)) {
					StringBuilder debug = new StringBuilder();
					debug.append("=============================").append("\n");
					debug.append(fClient.getNetwork()).append("\n");
					debug.append("Requests connections to").append("\n");
					for (int i = 0; i < connect.length; i++) {
						debug.append(connect[i]).append("\n");
					}
					debug.append("Requests disconnections from").append("\n");
					for (int i = 0; i < disconnect.length; i++) {
						debug.append(disconnect[i]).append("\n");
					}
					debug.append("=============================");
					Trace.trace(Trace.TRACE_CONNECTOR, debug.toString());
				}
				for (int i = 0; i < connect.length; i++) {
					Node node = connect[i];
					// A failed connect is only traced, and the remaining nodes are still tried.
					try {
						fClient.connect(node);
					} catch (UnknownHostException e) {
						Trace.trace(Trace.TRACE_CONNECTOR, "could not connect to " + node.toString() + " reason: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					} catch (IOException e) {
						Trace.trace(Trace.TRACE_CONNECTOR, "could not connect to " + node.toString() + " reason: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				for (int i = 0; i < disconnect.length; i++) {
					Node node = disconnect[i];
					try {
						fClient.disconnect(node);
					} catch (IOException e) {
						Trace.trace(Trace.TRACE_CONNECTOR, "could not disconnect from " + node.toString() + " reason: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// The pause happens only when connections were requested or dropped, so a round
				// with no changes goes straight to scanning.
				if(connect.length > 0 || disconnect.length > 0) {
					try {
						sleep(fConnectDelay);
					} catch (InterruptedException e) {
					}
					if(fStop) {
						return;
					}
				}
				final RemoteNode[] scan = fStrategy.getNodesToScan(fClient);
				for(int i=0 ; i<scan.length ; i++) {
					RemoteNode node = scan[i];
					try {
						fClient.scan(node);
					} catch (IOException e) {
						Trace.trace(Trace.TRACE_CONNECTOR, "could not scan " + node.toString() + " reason: " + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}				
				}
				try {
					sleep(fScanDelay);
				} catch (InterruptedException e) {
				}
				if(fStop) {
					return;
				}
				// Calls the outer stop, which sets this thread's flag, so the while condition ends
				// the loop.
				if(fStrategy.stop()) {
					Connector.this.stop();	
				}
			}
		}
		
		public void setStop(boolean stop) {
			fStop = stop;	
		}
	}

}
