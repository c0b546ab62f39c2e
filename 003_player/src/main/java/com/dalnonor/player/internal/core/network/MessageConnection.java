/*
 * Handles the message protocol on one peer-to-peer connection: a reader thread takes each received
 * frame, picks a handler by its first byte, and updates the shared Network through the connect
 * handshake, connect-request relaying, discovery, media-info exchange, uploads and disconnects.
 * Connecting runs as CONNECT from the dialling side, answered by CONNECT_RESPONSE, and both sides
 * then fold the peer's discover data into the network view through handleDiscoverResponse. The
 * outer class only sets a five-minute read timeout on the socket and creates the reader. Handlers
 * other than the sharing check for uploads run inside doSafeRun.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.IScoreBoard;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.Trace;
import com.dalnonor.player.internal.core.media.MusicProviderRegistry;
import com.dalnonor.player.internal.core.media.RemoteMediaList;
import com.dalnonor.player.internal.core.network.Message.ConnectMessage;
import com.dalnonor.player.internal.core.network.Message.ConnectRequestMessage;
import com.dalnonor.player.internal.core.network.Message.ConnectResponseMessage;
import com.dalnonor.player.internal.core.network.Message.DiscoverMessage;
import com.dalnonor.player.internal.core.network.Message.DiscoverResponseMessage;
import com.dalnonor.player.internal.core.network.Message.MediaInfoRequestMessage;
import com.dalnonor.player.internal.core.network.Message.MediaInfoResponseMessage;
import com.dalnonor.player.internal.core.network.Message.UploadMessage;
import com.dalnonor.player.internal.core.network.Message.UploadRequestMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;

public class MessageConnection extends Connection  {

	/**
	 * All-zero UUID that a CONNECT message uses as its target when it is meant for whichever node
	 * answers; such a CONNECT is accepted like one aimed at the root's own UUID.
	 */
	static final UUID NULL_UUID = new UUID(0, 0);

	static class MessageReadThread extends ReadThread {

		final Network fNetwork;
		final Connection fConnection;
		final InetAddress fAddress;

		public MessageReadThread(InetAddress address, Connection connection,
				InputStream inStream, Network network, int port) {

			// The reader's name is the remote host name and port, for example "host:4000".
			super(inStream, network, connection, address.getHostName() + ":"
					+ port);
			fAddress = address;
			fConnection = connection;
			fNetwork = network;
		}

		/**
		 * The first byte selects the message type, so the array must not be empty; unknown types
		 * fall through to the default case and are ignored.
		 */
		protected void dispatchMessage(final byte[] bytes) {

			switch (bytes[0]) {
			case Message.CONNECT_RESPONSE: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received connect response " + Arrays.toString(bytes));
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						ConnectResponseMessage response = ConnectResponseMessage
								.parse(bytes);

						// on a duplicate connection the UUID order decides which one is kept
						Connection duplicate = fNetwork.getConnection(response
								.getId());
						if (duplicate != null) {
							if (MessageUtils.isLess(response.getId(),
									fNetwork.getRoot().getUUID())) {
								duplicate.close();
							} else {
								fConnection.close();
								return;
							}
						}

						fNetwork.connect(fConnection, response.getId(),
								fAddress.getAddress(), response.getPort(), response.getUploadPort());
						handleDiscoverResponse(response.getDiscoverMessage());
					}
				});
				break;
			}
			case Message.CONNECT_REQUEST: {

				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received connect request " + Arrays.toString(bytes));
				
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						ConnectRequestMessage request = ConnectRequestMessage
								.parse(bytes);
						Client client = fNetwork.getRoot();

						// A request aimed at another node is relayed to that node if it is
						// directly connected; if no connected node matches, the request is dropped
						// with no reply.
						if (!request.getTarget().equals(client.getUUID())) {
							String address = InetAddress.getByAddress(
									request.getAddress()).getHostAddress();

							// a loopback address is replaced by the address the request came from
							byte[] ip = address.equals("127.0.0.1") ? fAddress
									.getAddress() : request.getAddress();
							for (RemoteNode node : fNetwork.getConnectedNodes()) {
								Connection connection = node.getConnection();
								if (connection != null
										&& node.getUUID().equals(
												request.getTarget())) {
									// The relayed request keeps source, port and target, and only
									// the address may be rewritten, so the target can dial back to
									// the requester.
									connection
											.send(ConnectRequestMessage.create(
													request.getSource(), ip,
													request.getPort(),
													request.getTarget()));
									return;
								}
							}
						} else {

							// The request is for this node: it dials the requester itself and
							// introduces itself with a CONNECT, so the connection is opened from
							// this side. If opening fails, the connection is closed and nothing is
							// sent.
							Connection outgoing = new MessageConnection(
									InetAddress.getByAddress(request
											.getAddress()), request.getPort(),
									fNetwork);
							try {
								outgoing.open();
							} catch (IOException e) {
								outgoing.close();
								outgoing = null;
							}
							if (outgoing != null) {

								outgoing.send(ConnectMessage.create(client,
										request.getSource()));
							}
						}
					}
				});

				break;
			}
			case Message.CONNECT: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received connect " + Arrays.toString(bytes));
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						ConnectMessage connect = ConnectMessage.parse(bytes);
						UUID receiver = connect.getTargetId();

						// A CONNECT carrying the root's own id means this node has dialled itself,
						// so the connection is dropped and the target is forgotten as a known
						// node; the assertion requires that target not to be the root's own UUID.
						if (connect.getId().equals(fNetwork.getRoot().getUUID())) {
							
							Assert.isLegal(!receiver.equals(fNetwork.getRoot().getUUID()));
							
							fConnection.close();
							fNetwork.removeKnownNode(receiver);
							return;
						}

						if (receiver.equals(NULL_UUID)
								|| receiver.equals(fNetwork.getRoot().getUUID())) {

							RemoteNode duplicate = fNetwork.getNode(connect
									.getId());
							// A second connection from a node that is already connected replaces
							// the first: the old one is disconnected, and the thread waits one
							// second before registering the new one.
							if (duplicate != null && duplicate.getConnection() != null) {
								
								Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot().getPort() + " double-connection attempt from node " + duplicate.toString());
								
								fNetwork.getRoot().disconnect(duplicate);

								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
								}
							}

							fNetwork.connect(fConnection, connect.getId(),
									fAddress.getAddress(), connect.getPort(), connect.getUploadPort());
							handleDiscoverResponse(connect.getDiscoverMessage());
							
							RemoteNode node = fNetwork.getNode(connect
									.getId());
							// The sender's discover data cannot list the root as its neighbor yet,
							// so the link to the root is added after the neighbor list has been
							// rebuilt.
							node.addNeighbor(fNetwork.getRoot().getUUID());
						} else {
							// A CONNECT aimed at some other node is refused by closing the
							// connection, and no response is sent.
							fConnection.close();
							return;
						}

						fConnection.send(ConnectResponseMessage.create(
								fNetwork.getRoot(), connect.getId()));
					}
				});
				break;
			}
			case Message.UPLOAD_REQUEST: {

				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received upload request " + Arrays.toString(bytes));
				
				// This check runs on the reader thread before any work is scheduled, so with
				// sharing disabled an upload request is ignored with no reply.
				if (!fNetwork.getRoot().isShareingEnabled()) {
					return;
				}

				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						UploadRequestMessage request = UploadRequestMessage
								.parse(bytes);

						MediaInfo mediaInfo = fNetwork.getRoot().getLibrary()
								.getMedia(request.getMedia());

						// Only media with a local file that still exists on disk is sent; remote
						// entries, unknown ids and missing files are ignored.
						if (mediaInfo instanceof LocalMediaInfo
								&& (((LocalMediaInfo) mediaInfo).getFile().exists())) {

							String verifierId = MusicProviderRegistry.getDefault()
									.getProviderId((LocalMediaInfo) mediaInfo);
							if (fNetwork.getRoot().isDisabledVerifier(
									verifierId)) {
								return;
							}

							byte[] data = UploadMessage.create(fNetwork.getRoot(), (LocalMediaInfo) mediaInfo);
							if (data == null) {
								return;
							}
							
							// The file goes out on a separate connection to the requester's
							// address at the upload port named in the request. The finally block
							// closes it even when open or send throws.
							DownloadConnection conn = new DownloadConnection(fAddress, request.getUploadPort(), fNetwork);
							try {
								conn.open();
								conn.send(data);
							} finally {
								conn.close();
							}
						}
					}
				});
				break;
			}
			case Message.MEDIA_INFO_REQUEST: {

				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received media info request " + Arrays.toString(bytes));
				
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						MediaInfoRequestMessage request = MediaInfoRequestMessage.parse(bytes);

						// Replies on the same connection with the library's info for the requested
						// hashes.
						fConnection.send(MediaInfoResponseMessage.create(
										fNetwork.getRoot().getLibrary(),
										request.getHashes()));
					}
				});

				break;
			}
			case Message.MEDIA_INFO_RESPONSE: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received media info response " + Arrays.toString(bytes));
				
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						MediaInfoResponseMessage response = MediaInfoResponseMessage
								.parse(bytes);
						ILibrary library = fNetwork.getRoot().getLibrary();
						RemoteMediaInfo[] infos = response.getMediaInfos();
						// Each received entry is added to the root's library.
						for (RemoteMediaInfo info : infos) {
							library.addMedia(info);
						}
					}
				});
				break;
			}
			case Message.DISCOVER: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received discover " + Arrays.toString(bytes));
				
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						DiscoverMessage discover = DiscoverMessage.parse(bytes);

						// A discover can ask about the root itself or about any node this network
						// knows. An unknown target gets no answer, so the asker has to handle a
						// missing reply.
						if (discover.getTarget().equals(
								fNetwork.getRoot().getUUID())) {
							fConnection
									.send(DiscoverResponseMessage
											.createMessage(
													fNetwork.getRoot(),
													fNetwork));
						} else {
							Node node = fNetwork.getNode(discover.getTarget());
							if (node == null) {
								return;
							}
							fConnection.send(DiscoverResponseMessage
									.createMessage(node, fNetwork));
						}

					}
				});
				break;
			}
			case Message.DISCOVER_RESPONSE: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received discover response " + Arrays.toString(bytes));
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {

						DiscoverResponseMessage response = DiscoverResponseMessage
								.parse(bytes);

						handleDiscoverResponse(response);
					}
				});
				break;
			}
			case Message.DISCONNECT: {
				Trace.trace(Trace.TRACE_CONNECTIONS, fNetwork.getRoot()
						.getPort() + " received disconnect " + Arrays.toString(bytes));
				doSafeRun(new SafeRunnable() {
					@Override
					public void run() throws Exception {
						// The connection is closed first and then unregistered from the network.
						// With no break, control passes to the default case, which only breaks.
						fConnection.close();
						fNetwork.disconnect(fConnection);
					}
				});
			}
			default:
				break;
			}
		}

		/**
		 * Replaces what is known about the sender with the response's data: its neighbor list and
		 * scoreboard are cleared and refilled, not merged. A response from a node not in the
		 * network is ignored. Each listed neighbor other than the root is added to the network
		 * with a link back to the sender. The sender's own list also gets the root's UUID whenever
		 * the root is listed.
		 */
		final void handleDiscoverResponse(DiscoverResponseMessage response) {

			RemoteNode node = fNetwork.getNode(response.getSourceId());
			if (node == null) {
				return;
			}
			
			node.clearNeighbors();
			
			for (Message.DiscoverResponseMessage.NeighborInfo neighbor : response
					.getNeighborInfos()) {

				if (!fNetwork.getRoot().getUUID().equals(neighbor.uuid)) {
					RemoteNode neighborNode = fNetwork.addNode(neighbor.uuid,
							neighbor.ip, neighbor.port, neighbor.uploadPort);

					neighborNode.addNeighbor(node.getUUID());
				}
				node.addNeighbor(neighbor.uuid);
			}
			
			RemoteMediaList scoreBoard = node.getScoreBoard();
			scoreBoard.clear();

			Message.DiscoverResponseMessage.PlayListInfo[] plist = response
					.getPlayListInfo();

			// An item is added once for each Score whose points equal the item's points. An item
			// with points that match no Score is dropped, and if two Scores had equal points the
			// item would be added twice.
			for (Message.DiscoverResponseMessage.PlayListInfo item : plist) {
				for (IScoreBoard.Score score : IScoreBoard.Score.values()) {
					if (score.getPoints() == item.points) {
						scoreBoard.add(new MediaId(item.hash), score, item.providerHash);
					}
				}
			}
		}
	}

	public MessageConnection(Socket socket, Network network) {
		super(socket, network);
	}

	public MessageConnection(InetAddress address, int port, Network network) {
		super(address, port, network);
	}

	@Override
	protected void configureSocket(Socket socket) {
		try {
			// A 300000 ms (five-minute) read timeout; if setting it fails, the error is logged and
			// the socket is used without it.
			socket.setSoTimeout(300000);
		} catch (SocketException e) {

			CorePlugin.log(e);
		}
	}

	@Override
	protected ReadThread createReader(Socket socket, InputStream inputStream,
			Network network) {

		// The reader gets the remote address and port, and the address is the one used to answer
		// uploads and to rewrite loopback addresses in relayed requests.
		return new MessageReadThread(socket.getInetAddress(), this,
				inputStream, network, socket.getPort());
	}
}
