/*
 * Acts as the local peer on the network. It holds the ports, the library and the media list built
 * from it, the banned list, the download directory and the lists of running uploads and downloads.
 * start creates a message Server and, if the upload port is positive, an UploadServer, both fed by
 * the shared Network. stop shuts them down and closes every connected node's connection. scan,
 * connect, download and disconnect reach a remote node over its own connection or, when it has
 * none, send the request through a connected neighbour that lists the node; registered listeners
 * hear of most requests before the network work begins.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.network.Download;
import com.dalnonor.player.core.network.IClient;
import com.dalnonor.player.core.network.INetworkNode;
import com.dalnonor.player.core.network.IRemoteNetworkNode;
import com.dalnonor.player.internal.core.Trace;
import com.dalnonor.player.internal.core.media.BannedMediasList;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.media.LibraryListenerAdapter;
import com.dalnonor.player.internal.core.media.LocalMediaList;
import com.dalnonor.player.internal.core.media.MediaFolder;
import com.dalnonor.player.internal.core.media.MediaList;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.eclipse.core.runtime.ListenerList;

/**
 * Base class for clients.
 */
public class Client extends Node implements IClient {

	/**
	 * Callbacks are invoked directly on the thread that calls start, stop, scan, connect,
	 * disconnect or download, so a slow listener delays that call.
	 */
	public interface IClientListener {
		void started(Client client);
		void scanning(RemoteNode node);
		void connectRequest(Node node);
		void disconnectRequest(Node node);
		void downloadRequest(RemoteNode node, MediaId media);
		void stopped(Client client);
	}
	
	private final static UUID NULL_UUID = new UUID(0, 0);

	private final Network fNetwork;

	private final int fPort;
	private final int fUploadPort;

	private final MediaList fMediaList;
	private final Library fLibrary;
	private final BannedMediasList fBannedArtists;
	private final File fDownloadDirectory;
	private final ArrayList<Upload> fUploads;
	private final ArrayList<Download> fDownloads;
	/**
	 * getListeners returns an array, so every notification loop below iterates over a snapshot and
	 * listeners may be added or removed meanwhile.
	 */
	private final ListenerList fClientListeners;
	private final DownloadManager fDownloadManager;
	/**
	 * Holds the names of disabled verifiers; every access synchronizes on the set itself, so other
	 * threads can call these methods.
	 */
	private final HashSet<String> fDisabledVerifiers;

	/**
	 * A non-null message server is the running flag that start and stop test.
	 */
	private Server fMessageServer;
	private UploadServer fUploadServer;

	/**
	 * When false, download returns before doing anything.
	 */
	private boolean fShareingEnabled = true;

	public Client(final int port, UUID uuid, int uploadPort, File downloadTarget) {
		// Uses 1024 * 2 as the downloadTargetSize later handed to MediaFolder.organize, and a new
		// Library(true).
		this(port, uuid, uploadPort, downloadTarget, 1024 * 2, new Library(true));
	}

	public Client(final int port, final UUID uuid, final int uploadPort,
			final File downloadTarget, final int downloadTargetSize,
			final Library library) {
		super(uuid);
		// A null download target skips indexing and the download listener; a non-null path that
		// doesn't exist is rejected before any field is set.
		if (downloadTarget != null && !downloadTarget.exists()) {
			throw new IllegalArgumentException("Download target does not exist.");
		}

		fDisabledVerifiers = new HashSet<String>();
		fPort = port;
		fUploadPort = uploadPort;
		fDownloadDirectory = downloadTarget;
		fDownloadManager = new DownloadManager(this);
		fNetwork = new Network(this);
		fLibrary = library;
		// createMediaList reads fLibrary, so it must stay after the assignment above; a subclass
		// override runs before the subclass's own fields are assigned.
		fMediaList = createMediaList();
		fBannedArtists = new BannedMediasList();
		fClientListeners = new ListenerList();
		
		if (downloadTarget != null) {
			// After the download root is indexed, each finished download reorganizes the folder
			// via MediaFolder, passing downloadTargetSize.
			fLibrary.indexRoot(downloadTarget);
			fLibrary.addLibraryListener(new LibraryListenerAdapter() {
				@Override
				public void fileDownloaded(LocalMediaInfo media) {
					Trace.trace(Trace.DOWNLOADS, "Download finished " + media.toString()
						+ " (" + media.getId().hashCode() + ")"
						+ " " + media.getFile().getAbsolutePath());
					MediaFolder folder = new MediaFolder(fDownloadDirectory, fLibrary, fMediaList);
					folder.organize(downloadTargetSize);
				}
			});
		}

		fUploads = new ArrayList<Upload>();
		fDownloads = new ArrayList<Download>();
	}

	public int getPort() {
		return fPort;
	}

	public int getUploadPort() {
		return fUploadPort;
	}

	public MediaList getScoreBoard () {
		return fMediaList;
	}

	public BannedMediasList getBannedArtists() {
		return fBannedArtists;
	}

	public Library getLibrary() {
		return fLibrary;
	}

	public void start() {
		// A second start while running is a no-op.
		if (fMessageServer != null) {
			return;
		}

		fMessageServer = new Server(fPort, fNetwork);
		fMessageServer.start();

		// With an upload port of 0 or less, no UploadServer is created and fUploadServer stays
		// null, which stop checks.
		if (fUploadPort > 0) {
			fUploadServer = new UploadServer(fUploadPort, fNetwork);
			fUploadServer.start();
		}

		// Listeners hear started only after the servers are running.
		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).started(this);
		}
	}

	public void stop() {
		if (fMessageServer == null) {
			return;
		}
		
		fMessageServer.stop();
		fMessageServer = null;
		if (fUploadServer != null) {
			fUploadServer.stop();
			fUploadServer = null;
		}
		// The nodes are copied to an array first, because Connection.close calls
		// Network.disconnect, which changes the network's state during the loop.
		RemoteNode[] connectedNodes = fNetwork.getConnectedNodes();
		for (RemoteNode connectedNode : connectedNodes) {
			Connection connection = connectedNode.getConnection();
			if (connection != null) {
				connection.close();
			}
		}

		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).stopped(this);
		}
	}

	/**
	 * The node must be a RemoteNode or the cast throws. Listeners are told before anything is
	 * sent, even when nothing ends up being sent. The DiscoverMessage goes out directly, or
	 * through the first connected neighbour that lists the node's UUID and has a live connection.
	 */
	public void scan(IRemoteNetworkNode remoteNode) throws IOException {
		RemoteNode node = (RemoteNode) remoteNode;
		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).scanning(node);
		}

		Connection connection = node.getConnection();

		if (connection == null) {
			RemoteNode[] connectedNodes = fNetwork.getConnectedNodes();
			for (RemoteNode neighbor : connectedNodes) {
				connection = neighbor.getConnection();
				if (neighbor.hasNeighbor(node.getUUID())) {
					if (connection != null) {
						connection.send(Message.DiscoverMessage.create(node));
						return;
					}
				}
			}
			return; // it can happen that the remote node is not known anymore
		}  else {
			connection.send(Message.DiscoverMessage.create(node));
		}
	}

	/**
	 * Returns at once if the node is already connected or has this client's UUID. Otherwise it
	 * tries a direct socket, records the outcome as the node's reachable flag and, on success,
	 * sends a ConnectMessage carrying the target UUID.
	 */
	public void connect(INetworkNode other) throws UnknownHostException,
			IOException {
		if (other instanceof RemoteNode && ((RemoteNode) other).getConnection() != null) {
			return;
		}
		if (other.getUUID().equals(getUUID())) {
			return;
		}

		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).connectRequest((Node) other);
		}
		
		// getByAddress does no name lookup; it throws UnknownHostException only if the byte array
		// has the wrong length.
		InetAddress address = InetAddress.getByAddress(other.getIp());
		Connection connection = new MessageConnection(address, other.getPort(), fNetwork);

		try {
			connection.open();
		} catch (IOException e) {
			// The failure is swallowed. The close unregisters the connection, because the
			// Connection constructor already added it to the network.
			connection.close();
			connection = null;
		}

		if (other instanceof RemoteNode) {
			((RemoteNode) other).setReachable(connection != null);
		}
		
		// Unreachable directly, so the first connected neighbour that knows the target is asked to
		// pass on a ConnectRequestMessage. If there is no such neighbour, the call returns
		// silently.
		if (connection == null) {

			// go through neighbors and ask them to connect

			RemoteNode[] connectedNodes = fNetwork.getConnectedNodes();
			for (RemoteNode node : connectedNodes) {
				Connection neighborConnection = node.getConnection();
				if (node.hasNeighbor(other.getUUID())) {
					if (neighborConnection != null) {
						neighborConnection.send(Message.ConnectRequestMessage.create(this, (Node) other));
						return;
					}
				}
			}

			return;
		} 
		
		connection.send(Message.ConnectMessage.create(this, other.getUUID()));
		

	}

	/**
	 * Unlike the node variant, this notifies no listeners and rethrows a failure after closing the
	 * connection, so the caller learns that the connect failed.
	 */
	public void connect(String ip, int port) throws UnknownHostException,
			IOException {
		InetAddress address = InetAddress.getByName(ip);
		Connection connection = new MessageConnection(address, port, fNetwork);
		try {
			connection.open();
			connection.send(Message.ConnectMessage.create(this, NULL_UUID));
		} catch (IOException e) {
			connection.close();
			throw e;
		}
	}

	/**
	 * Nothing is relayed through neighbours; without a direct connection the call throws
	 * IllegalArgumentException.
	 */
	public void getMediaDetails(IRemoteNetworkNode remoteNode,
			MediaId[] medias) throws IOException {
		RemoteNode node = (RemoteNode) remoteNode;
		Connection connection = node.getConnection();
		if (connection == null) {
			// can only request media info from connected nodes
			throw new IllegalArgumentException("Can only request media info from connected nodes");
		}
		
		connection.send(Message.MediaInfoRequestMessage.create(node, medias));
	}

	/**
	 * Returns silently if sharing is off or the node reports a negative upload port; port 0
	 * passes. It first tries the node's upload port directly. If that fails and a message
	 * connection exists, it sends an UploadRequestMessage over that connection. For example, if
	 * port 5000 is unreachable but the node is connected, the upload request goes over the message
	 * connection.
	 */
	public void download(IRemoteNetworkNode remoteNode, MediaId media)
			throws IOException {
		RemoteNode node = (RemoteNode) remoteNode;
		if (!isShareingEnabled()) {
			return;
		}

		int uploadPort = node.getUploadPort();
		if (uploadPort < 0) {
			return;
		}

		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).downloadRequest(node, media);
		}
		
		InetAddress address = InetAddress.getByAddress(node.getIp());
		DownloadConnection downloadConnection = new DownloadConnection(address, uploadPort, fNetwork);
		try {
			downloadConnection.open();
		} catch (IOException e) {
			downloadConnection.close();
			downloadConnection = null;
		}

		if (downloadConnection != null) {
			// connected to upload server directly
			downloadConnection.send(Message.DownloadMessage.create(this, media));				
		} else {
			Connection connection = node.getConnection();
			if (connection != null) {
				connection.send(Message.UploadRequestMessage.create(this, media));
			}
		}
	}

	/**
	 * Returns a copy so callers can iterate without holding the lock while uploads and downloads
	 * are added on other threads.
	 */
	public Download[] getDownloads() {
		synchronized (fDownloads) {
			return fDownloads.toArray(new Download[fDownloads.size()]);
		}
	}
	
	public Upload[] getUploads() {
		synchronized (fUploads) {
			return fUploads.toArray(new Upload[fUploads.size()]);
		}
	}

	/**
	 * The trace line dereferences download.getMediaInfo(), so the download must already carry its
	 * media info.
	 */
	public void addDownload(Download download) {
		Trace.trace(Trace.DOWNLOADS, "Download starts for " + download.getMediaInfo().getSongName());
		synchronized (fDownloads) {
			fDownloads.add(download);
		}
	}

	/**
	 * ArrayList.remove drops the first equal element only; a download that isn't listed is
	 * ignored.
	 */
	public void removeDownload(Download download) {
		Trace.trace(Trace.DOWNLOADS, "Download ends for " + download.getMediaInfo().getSongName());
		synchronized (fDownloads) {
			fDownloads.remove(download);
		}
	}

	public void addUpload(Upload upload) {
		Trace.trace(Trace.UPLOADS, "Upload starts for " + upload.getMediaInfo().getSongName());
		synchronized (fUploads) {
			fUploads.add(upload);
		}
	}

	public void removeUpload(Upload upload) {
		Trace.trace(Trace.UPLOADS, "Upload ends for " + upload.getMediaInfo().getSongName());
		synchronized (fUploads) {
			fUploads.remove(upload);
		}
	}

	public Network getNetwork() {
		return fNetwork;
	}
	
	/**
	 * The connection is looked up in the network by UUID, not taken from the node. Without one,
	 * the method returns before notifying listeners. If the send fails, Connection.send has
	 * already closed the connection and the IOException propagates.
	 */
	public void disconnect(final INetworkNode node) throws IOException {

		Connection connection = fNetwork.getConnection(node.getUUID());
		if (connection == null) {
			return;
		}

		for (Object listener : fClientListeners.getListeners()) {
			((IClientListener) listener).disconnectRequest((Node) node);
		}
		
		connection.send(Message.DisconnectMessage.create());
		connection.close();
	}

	/**
	 * Always reports the loopback address bytes, not an address of a network interface.
	 */
	public byte[] getIp() {
		try {
			return InetAddress.getByName("127.0.0.1").getAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public File getDownloadDirectory() {
		return fDownloadDirectory;
	}

	public boolean isConnected() {
		if (fNetwork.getConnectionCount() > 0) {
			return true;
		}
		return false;
	}

	public int getConnectionCount() {
		return fNetwork.getConnectionCount();
	}

	public void addClientListener(IClientListener listener) {
		fClientListeners.add(listener);
	}

	public void removeClientListener(IClientListener listener) {
		fClientListeners.remove(listener);
	}

	public boolean isShareingEnabled() {
		return fShareingEnabled;
	}

	public void setShareingEnabled(boolean shareingEnabled) {
		fShareingEnabled = shareingEnabled;
	}

	/**
	 * Called from the constructor; an override sees fLibrary set but fields assigned later, such
	 * as fUploads, still null.
	 */
	protected LocalMediaList createMediaList() {
		return new LocalMediaList(fLibrary, this);
	}

	public DownloadManager getDownloadManager() {
		return fDownloadManager;
	}

	/**
	 * Adds the name; a name that is already present stays once, since this is a set.
	 */
	public void disabledVerifier(String name) {
		synchronized (fDisabledVerifiers) {
			fDisabledVerifiers.add(name);
		}
	}

	/**
	 * enableVerifier and enabledVerifier both remove the name; removing an absent name does
	 * nothing.
	 */
	public void enableVerifier(String name) {
		synchronized (fDisabledVerifiers) {
			fDisabledVerifiers.remove(name);
		}
	}
	
	public void enabledVerifier(String name) {
		synchronized (fDisabledVerifiers) {
			fDisabledVerifiers.remove(name);
		}
	}

	/**
	 * The array comes from a HashSet, so its order is unspecified.
	 */
	public String[] getDisabledVerifiers() {
		synchronized (fDisabledVerifiers) {
			return fDisabledVerifiers.toArray(new String[fDisabledVerifiers.size()]);
		}
	}

	public boolean isDisabledVerifier(String name) {
		synchronized (fDisabledVerifiers) {
			return fDisabledVerifiers.contains(name);
		}
	}
	
	public void clearDisabledVerifiers() {
		synchronized (fDisabledVerifiers) {
			fDisabledVerifiers.clear();
		}
	}
}
