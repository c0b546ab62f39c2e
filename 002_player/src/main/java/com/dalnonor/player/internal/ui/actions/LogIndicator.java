/*
 * Shows network, client and library events one at a time on the status line, each with an icon.
 * start() registers listeners that push messages into a shared queue, and a background thread
 * pulls them, shows each for at least two seconds and clears the line when the queue runs dry. The
 * queue serves as both the lock and the wait/notify monitor between listeners and the writer.
 * dispose() sets a flag and wakes the thread so that it ends.
 */
package com.dalnonor.player.internal.ui.actions;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.network.INetwork;
import com.dalnonor.player.core.network.INetworkNode;
import com.dalnonor.player.core.network.IRemoteNetworkNode;
import com.dalnonor.player.internal.core.media.LibraryListenerAdapter;
import com.dalnonor.player.internal.core.network.Client;
import com.dalnonor.player.internal.core.network.Node;
import com.dalnonor.player.internal.core.network.RemoteNode;
import com.dalnonor.player.internal.ui.DisplayUtils;
import com.dalnonor.player.internal.ui.EvolutionPlayerUIPlugin;

import java.util.LinkedList;

import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.swt.graphics.Image;

public class LogIndicator {

    private static final Image IMAGE_CONNECTED = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_connected.gif").createImage();
    private static final Image IMAGE_DISCONNECTED = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_disconnected.gif").createImage();

    private static final Image IMAGE_CONNECT_REQUEST = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_connect_request.gif").createImage();
    private static final Image IMAGE_DISCONNECT_REQUEST = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_disconnect_request.gif").createImage();
    private static final Image IMAGE_DONWLOAD_REQUEST = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_download_request.gif").createImage();
    private static final Image IMAGE_SCANNING = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_scanning.gif").createImage();
    /**
     * Start and stop messages carry no icon, so setMessage receives a null image for them.
     */
    private static final Image IMAGE_STARTED = null;
    private static final Image IMAGE_STOPPED = null;

    private static final Image IMAGE_DOWNLOAD_FINISHED = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_download_finished.gif").createImage();
    private static final Image IMAGE_DISOVERED_NODE = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_discover_node.gif").createImage();
    private static final Image IMAGE_MEDIA_ADDED = EvolutionPlayerUIPlugin.getImageDescriptor("icons/log_discover_node.gif").createImage();


    /**
     * An immutable pair queued by log and read by the writer; only the text is compared for
     * de-duplication.
     */
    private static final class LogMessage {
        public final String message;
        public final Image image;

        public LogMessage(Image image, String message) {
            this.image = image;
            this.message = message;
        }
    }

    private final IStatusLineManager fStatusLine;

    /**
     * Guarded by its own monitor: listeners append at the end, and the writer removes from the
     * front.
     */
    private final LinkedList<LogMessage> fMessageQueue;

    /**
     * Volatile so that the writer thread sees dispose() without taking the lock.
     */
    private volatile boolean fIsDisposed;

    public LogIndicator(IStatusLineManager statusLineManager) {
        fStatusLine = statusLineManager;
        fMessageQueue = new LinkedList<LogMessage>();
    }

    /**
     * Each call registers another set of listeners and starts another writer thread.
     */
    public void start(Client client) {
        client.getNetwork().addNetworkListener(new INetwork.NetworkListener() {
            public void connected(IRemoteNetworkNode node) {
                log(IMAGE_CONNECTED, "Connected to a node");
            }

            public void disconnected(IRemoteNetworkNode node) {
                log(IMAGE_DISCONNECTED, "Disconnected from a node");
            }

			public void addedNode(INetworkNode node) {
				log(IMAGE_DISOVERED_NODE, "Found new node");
			}
        });

        client.addClientListener(new Client.IClientListener() {
            public void connectRequest(Node node) {
                log(IMAGE_CONNECT_REQUEST, "About to connect");
            }

            public void disconnectRequest(Node node) {
                log(IMAGE_DISCONNECT_REQUEST, "About to disconnect");
            }

            public void downloadRequest(RemoteNode node, MediaId media) {
                log(IMAGE_DONWLOAD_REQUEST, "Trying to download");
            }

            public void scanning(RemoteNode node) {
                log(IMAGE_SCANNING, "Searching new nodes");
            }

            public void started(Client client) {
                log(IMAGE_STARTED, "Client started");
            }

            public void stopped(Client client) {
                log(IMAGE_STOPPED, "Client stopped");
            }
        });

        client.getLibrary().addLibraryListener(new LibraryListenerAdapter() {
            public void fileDownloaded(LocalMediaInfo media) {
                log(IMAGE_DOWNLOAD_FINISHED, "Download finished");
            }

			@Override
			public void mediaAdded(MediaInfo media) {
				log(IMAGE_MEDIA_ADDED, "Found new songs");
			}
        });

        new Thread(new Runnable() {
            public void run() {
            	while (!fIsDisposed) {
            		final LogMessage message;
            		
                	// Only the dequeue is done under the lock; the display calls run outside it,
                	// so listeners are not blocked while the UI is busy.
                	synchronized (fMessageQueue) {
                		if (!fMessageQueue.isEmpty()) {
                			message = fMessageQueue.removeFirst();
                		} else {
                			message = null;
                		}
					}
                	if (message == null) {
                		DisplayUtils.syncExec(new Runnable() {
                			public void run() {
                				fStatusLine.setMessage(null);
                			}
                		});
						// Emptiness is checked again under the lock because a message may have
						// arrived after the dequeue; otherwise the thread waits until log or
						// dispose notifies.
						synchronized (fMessageQueue) {
							if (fMessageQueue.isEmpty()) {
								try {
									fMessageQueue.wait();
								} catch (InterruptedException e) {
									// ignore
								}
							}
						}
                	} else {
                		DisplayUtils.syncExec(new Runnable() {
                			public void run() {
                				fStatusLine.setMessage(message.image, message.message);
                			}
                		});
                		synchronized (fMessageQueue) {
                			// Backlog trimming: with more than ten waiting, e.g. 12, only the
                			// newest survives, so the line catches up instead of trailing two
                			// seconds per message.
                			if (fMessageQueue.size() > 10) {
                				LogMessage lastMessage = fMessageQueue.removeLast();
                				fMessageQueue.clear();
                				fMessageQueue.add(lastMessage);
                			}
						}
                		try {
							// Each message stays up for at least two seconds.
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// ignore
						}
                		synchronized (fMessageQueue) {
                			try {
                				// A message queued during the sleep has already notified, so it
                				// is shown at once.
                				if (fMessageQueue.isEmpty()) {
									// With nothing waiting, the message stays up to five more
									// seconds (seven in all); then the loop finds the queue empty
									// and clears the line.
									fMessageQueue.wait(5000);
                				}
							} catch (InterruptedException e) {
								// ignore
							}
						}
                	}
                }
            }
        }, "Status Line writer").start();
    }

    /**
     * Sets the flag and wakes the writer, which stops at its next loop check; the listeners stay
     * registered.
     */
    public void dispose() {
    	fIsDisposed = true;
    	synchronized (fMessageQueue) {
    		fMessageQueue.notifyAll();
    	}
    }
    
    /**
     * A message whose text equals the newest queued one is dropped, so bursts collapse; the
     * message being shown has already left the queue, so a repeat of it is queued again.
     */
    private void log(Image image, String message) {
    	synchronized (fMessageQueue) {
			if (fMessageQueue.size() > 0) {
				LogMessage log = fMessageQueue.getLast();
				if (log.message.equals(message)) {
					return;
				}
			}
			fMessageQueue.add(new LogMessage(image, message));
			// notifyAll wakes the writer whether it is waiting on an empty queue or in its
			// five-second hold.
			fMessageQueue.notifyAll();
		}
    }
    

}
