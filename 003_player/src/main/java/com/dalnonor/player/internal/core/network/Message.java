/*
 * Builds and parses the byte arrays for each message kind exchanged between nodes. Every message
 * starts with a one-byte token naming its kind, followed by fixed-width fields that MessageUtils
 * writes and reads at a running index. Each nested class pairs a static create with a static
 * parse. create sizes the array up front and asserts that the index ends exactly at its length.
 * parse checks the token, reads the fields in the same order and wraps them in a holder, while
 * connect messages embed a whole discover response and uploads embed a media-info response.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.core.media.EncriptedMedia;
import com.dalnonor.player.core.media.EncryptingMusicProvider;
import com.dalnonor.player.core.media.ILibrary;
import com.dalnonor.player.core.media.LocalMediaInfo;
import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.core.media.MediaInfo;
import com.dalnonor.player.core.media.MusicProvider;
import com.dalnonor.player.internal.core.PathUtils;
import com.dalnonor.player.internal.core.media.MediaList;
import com.dalnonor.player.internal.core.media.MusicProviderRegistry;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.eclipse.core.runtime.Assert;

public class Message {

	/**
	 * Token values stored in the first byte of each message. Parse methods compare that byte
	 * against the expected token through MessageUtils.assertMessage. A connect response reuses the
	 * connect layout with only this byte changed.
	 */
	public static final byte CONNECT = 1;
	public static final byte DISCONNECT = 2;
	public static final byte CONNECT_REQUEST = 3;
	public static final byte CONNECT_RESPONSE = 4;
	public static final byte DISCOVER = 5;
	public static final byte DISCOVER_RESPONSE = 6;
	public static final byte MEDIA_INFO_REQUEST = 7;
	public static final byte MEDIA_INFO_RESPONSE = 8;
	public static final byte DOWNLOAD = 9;
	public static final byte UPLOAD = 10;
	public static final byte UPLOAD_REQUEST = 11;

	/**
	 * Byte widths of the wire fields. Every create and parse advances its index by these, so both
	 * sides agree on offsets; addresses are fixed at four bytes.
	 */
	public static final int TOKEN_SIZE = 1;
	public static final int INT_SIZE = 4;
	static final int LONG_SIZE = 8;
	public static final int UUID_SIZE = 16;
	public static final int IP_SIZE = 4;

	/**
	 * Thrown by checkCount and the upload parser when a count or structure read from the bytes
	 * cannot be valid. It carries no message or cause.
	 */
	public static class MessageParseException extends Exception {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Rejects a count read from the message if it is negative or needs more than the bytes left
	 * after index, so a corrupt count cannot allocate a huge array. Example: with 30 bytes left
	 * and 28-byte neighbor entries, at most 30/28 = 1 entry is allowed. Dividing the remaining
	 * length, rather than multiplying count by elementSize, keeps the check from overflowing.
	 */
	private static int checkCount(int count, byte[] message, int index,
			int elementSize) throws MessageParseException {
		if (count < 0 || count > (message.length - index) / elementSize) {
			throw new MessageParseException();
		}
		return count;
	}

	public static class DisconnectMessage {

		/**
		 * A disconnect carries no payload, so the message is just its one-byte token.
		 */
		public static byte[] create() {
			return new byte[] { DISCONNECT };
		}

	}

	/**
	 * Opens a connection. The layout is the token, the sender UUID, the target UUID, and the port
	 * and upload port at four bytes each. The rest of the array is a discover response describing
	 * the sender's neighbors and media.
	 */
	public static class ConnectMessage {

		private final UUID fUuid;
		private final int fPort;
		private final DiscoverResponseMessage fDiscoverResponseMessage;
		private final int fUploadPort;
		private final UUID fTarget;

		public static ConnectMessage parse(byte[] message)
				throws MessageParseException {
			return parse(message, true);
		}

		/**
		 * doAssert is false only when ConnectResponseMessage has already checked its own token,
		 * since the two layouts differ only in the first byte.
		 */
		private static ConnectMessage parse(byte[] message, boolean doAssert)
				throws MessageParseException {
			int index = 0;

			if (doAssert) {
				MessageUtils.assertMessage(message, index, CONNECT);
			}

			index += TOKEN_SIZE;

			UUID uuid = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			UUID targetId = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			int port = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			int uploadPort = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			// Everything after the fixed 41-byte header (1+16+16+4+4) is copied out and parsed as
			// a standalone discover response. That embedded part therefore begins with its own
			// DISCOVER_RESPONSE token.
			DiscoverResponseMessage discoverResponseMessage = DiscoverResponseMessage
					.parse(MessageUtils.get(message, index, message.length
							- index));

			return new ConnectMessage(uuid, targetId, port, uploadPort,
					discoverResponseMessage);
		}

		/**
		 * The discover response is built first because its length is needed to size the whole
		 * array. It describes connectee using connectee's own network.
		 */
		public static byte[] create(Client connectee, UUID target) {
			byte[] discoverMessage = DiscoverResponseMessage.createMessage(
					connectee, connectee.getNetwork());
			byte[] message = new byte[TOKEN_SIZE + UUID_SIZE + UUID_SIZE
					+ INT_SIZE + INT_SIZE + discoverMessage.length];
			int index = 0;

			message[index] = CONNECT;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(connectee.getUUID()));
			index += UUID_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(target));
			index += UUID_SIZE;

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(connectee.getPort()));
			index += INT_SIZE;

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(connectee.getUploadPort()));
			index += INT_SIZE;

			MessageUtils.add(message, index, discoverMessage);
			index += discoverMessage.length;

			// Fails with IllegalArgumentException if a field is counted in the size but not
			// written, or written but not counted.
			Assert.isLegal(index == message.length);
			return message;
		}

		private ConnectMessage(UUID uuid, UUID target, int port,
				int uploadPort, DiscoverResponseMessage discoverResponseMessage) {
			this.fUuid = uuid;
			this.fTarget = target;
			this.fPort = port;
			this.fUploadPort = uploadPort;
			this.fDiscoverResponseMessage = discoverResponseMessage;
		}

		public UUID getId() {
			return fUuid;
		}

		public int getPort() {
			return fPort;
		}

		public DiscoverResponseMessage getDiscoverMessage() {
			return fDiscoverResponseMessage;
		}

		public int getUploadPort() {
			return fUploadPort;
		}

		public UUID getTargetId() {
			return fTarget;
		}

	}

	/**
	 * Uses the connect layout byte for byte; only the leading token is swapped to
	 * CONNECT_RESPONSE. The target UUID is parsed but has no getter here.
	 */
	public static class ConnectResponseMessage {

		private final ConnectMessage fMessage;

		public static byte[] create(Client client, UUID target) {
			byte[] result = ConnectMessage.create(client, target);
			// Overwrites the token that ConnectMessage.create wrote; all other offsets stay the
			// same.
			result[0] = CONNECT_RESPONSE;
			return result;
		}

		public static ConnectResponseMessage parse(byte[] message)
				throws MessageParseException {
			MessageUtils.assertMessage(message, 0, CONNECT_RESPONSE);

			// The token was verified just above, so the connect parser skips its own CONNECT
			// check.
			return new ConnectResponseMessage(
					ConnectMessage.parse(message, false));
		}

		private ConnectResponseMessage(ConnectMessage message) {
			fMessage = message;
		}

		public UUID getId() {
			return fMessage.getId();
		}

		public DiscoverResponseMessage getDiscoverMessage() {
			return fMessage.getDiscoverMessage();
		}

		public int getPort() {
			return fMessage.getPort();
		}

		public int getUploadPort() {
			return fMessage.getUploadPort();
		}

	}

	/**
	 * Fixed 41-byte layout: token, source UUID, four-byte IP, port and target UUID.
	 */
	public static class ConnectRequestMessage {

		private final UUID fSource;
		private final byte[] fAddress;
		private final int fPort;
		private final UUID fTarget;

		/**
		 * Fills the message with the source client's own UUID, IP and port.
		 */
		public static byte[] create(Client source, Node target) {
			return create(source.getUUID(), source.getIp(), source.getPort(),
					target.getUUID());
		}

		public static byte[] create(UUID source, byte[] ip, int port,
				UUID target) {
			byte[] message = new byte[TOKEN_SIZE + UUID_SIZE +

			IP_SIZE + INT_SIZE + UUID_SIZE];
			int index = 0;

			message[index] = CONNECT_REQUEST;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(source));
			index += UUID_SIZE;

			// index advances by IP_SIZE whatever ip.length is, so ip must hold four bytes for the
			// following fields to land at their offsets.
			MessageUtils.add(message, index, ip);
			index += IP_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(port));
			index += INT_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(target));
			index += UUID_SIZE;

			Assert.isLegal(index == message.length);

			return message;
		}

		public static ConnectRequestMessage parse(byte[] message)
				throws MessageParseException {
			int index = 0;

			MessageUtils.assertMessage(message, index, CONNECT_REQUEST);
			index += TOKEN_SIZE;

			UUID source = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			byte[] ip = MessageUtils.readIP(message, index);
			index += IP_SIZE;

			int port = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			UUID target = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			// Input with trailing bytes fails here with IllegalArgumentException from
			// Assert.isLegal, not with MessageParseException.
			Assert.isLegal(index == message.length);

			return new ConnectRequestMessage(source, ip, port, target);
		}

		private ConnectRequestMessage(UUID source, byte[] address, int port,
				UUID target) {
			this.fSource = source;
			this.fAddress = address;
			this.fPort = port;
			this.fTarget = target;
		}

		public UUID getTarget() {
			return fTarget;
		}

		public byte[] getAddress() {
			return fAddress;
		}

		public int getPort() {
			return fPort;
		}

		public UUID getSource() {
			return fSource;
		}
	}

	/**
	 * A probe carrying only the sender's UUID, 17 bytes in all. The parsed UUID is exposed through
	 * getTarget.
	 */
	public static class DiscoverMessage {

		private final UUID fUuid;

		public static byte[] create(Node node) {
			byte[] message = new byte[TOKEN_SIZE + UUID_SIZE];
			int index = 0;

			message[index] = DISCOVER;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(node.getUUID()));
			index += UUID_SIZE;

			Assert.isLegal(index == message.length);
			return message;
		}

		public static DiscoverMessage parse(byte[] message)
				throws MessageParseException {
			int index = 0;

			MessageUtils.assertMessage(message, index, DISCOVER);
			index += TOKEN_SIZE;

			UUID uuid = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			Assert.isLegal(index == message.length);

			return new DiscoverMessage(uuid);
		}

		private DiscoverMessage(UUID uuid) {
			this.fUuid = uuid;
		}

		public UUID getTarget() {
			return fUuid;
		}

	}

	/**
	 * Describes a node's view: its UUID, its connected neighbors with addresses and ports, and up
	 * to 500 media entries with points and verifier information. Parsing also accepts messages
	 * that end right after the points entries.
	 */
	public static class DiscoverResponseMessage {

		/**
		 * One neighbor entry, 28 bytes on the wire: UUID, four-byte IP, port and upload port.
		 */
		public static final class NeighborInfo {

			public final UUID uuid;
			public final byte[] ip;
			public final int port;
			public final int uploadPort;

			public NeighborInfo(UUID uuid, byte[] ip, int port, int uploadPort) {
				this.uuid = uuid;
				this.ip = ip;
				this.port = port;
				this.uploadPort = uploadPort;
			}

		}

		/**
		 * One media entry, holding the media's hash code and its points, which createMessage keeps
		 * within 0..100. providerHash is the only mutable field. parse sets it after construction
		 * when the verifier section is present; otherwise it stays at -1.
		 */
		public static final class PlayListInfo {

			public final byte points;
			public final int hash;
			public int providerHash = -1;

			public PlayListInfo(int hash, byte points) {
				this.hash = hash;
				this.points = points;
			}

		}

		private final NeighborInfo[] fNeighbors;
		private final PlayListInfo[] fPlayListInfos;
		private final UUID fSourceId;

		public static byte[] createMessage(Node node, Network network) {
			RemoteNode[] connectedNodes = network.getConnectedNodes();
			// The node's score board supplies the media list, each media's points and its verifier
			// id.
			MediaList mediaList = node.getScoreBoard();
			MediaId[] allMedias;
			// A Client with sharing disabled advertises no media, but its neighbors are still
			// listed.
			if (node instanceof Client
					&& !((Client) node).isShareingEnabled()) {
				allMedias = new MediaId[0];
			} else {
				allMedias = mediaList.getMedias();
			}

			MediaId[] medias;
			// Only the first 500 media are advertised, which bounds the message size; any further
			// media are left out.
			if (allMedias.length > 500) {
				medias = new MediaId[500];
				System.arraycopy(allMedias, 0, medias, 0, 500);
			} else {
				medias = allMedias;
			}

			// The size adds up the header (1+16+4), 28 bytes per neighbor, a four-byte media
			// count, and three per-media sections: hash plus points (5), verifier type (1) and
			// verifier hash (4). Example: 2 neighbors and 3 media give 21+56+4+15+3+12 = 111
			// bytes.
			int size = TOKEN_SIZE + UUID_SIZE + INT_SIZE
					+ connectedNodes.length * (UUID_SIZE + IP_SIZE + INT_SIZE + INT_SIZE)
					+ INT_SIZE + medias.length * (INT_SIZE + TOKEN_SIZE)
					+ medias.length * TOKEN_SIZE
					+ medias.length * INT_SIZE;

			int index = 0;
			byte[] message = new byte[size];

			message[index] = DISCOVER_RESPONSE;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(node.getUUID()));
			index += UUID_SIZE;
			MessageUtils.add(message, index,
					MessageUtils.toByteArray(connectedNodes.length));
			index += INT_SIZE;

			for (RemoteNode node2 : connectedNodes) {
				MessageUtils.add(message, index,
						MessageUtils.toByteArray(node2.getUUID()));
				index += UUID_SIZE;

				MessageUtils.add(message, index, node2.getIp());
				index += IP_SIZE;

				MessageUtils.add(message, index,
						MessageUtils.toByteArray(node2.getPort()));
				index += INT_SIZE;

				MessageUtils.add(message, index,
						MessageUtils.toByteArray(node2.getUploadPort()));
				index += INT_SIZE;
			}

			MessageUtils.add(message, index,
					MessageUtils.toByteArray(medias.length));
			index += INT_SIZE;

			// First section: each media's hash code followed by its one-byte points. Media travel
			// only as hash codes, and receivers rebuild MediaId from that int.
			for (MediaId mediaId : medias) {
                MessageUtils.add(message, index, MessageUtils.toByteArray(mediaId.hashCode()));
				index += INT_SIZE;
				message[index] = mediaList.getPoints(mediaId);
				// Points outside 0..100 throw IllegalArgumentException and abort the whole
				// message.
				Assert.isLegal(message[index] >= 0
						&& message[index] <= 100);
				index += TOKEN_SIZE;
			}

			// Second section: one type byte per media. It is 2 for the one verifier id named here
			// and 1 for any other id, including null. The parser skips these bytes.
			for (MediaId mediaId : medias) {
				String verifierId = mediaList.getVerifierId(mediaId);
				if ("com.dalnonor.player.jamendo.verifier".equals(verifierId)) {
					message[index] = 2;
				} else {
					message[index] = 1;
				}
				index += TOKEN_SIZE;
			}

			// Third section: a four-byte hash of each media's verifier id, with -1 reserved for
			// media that have no verifier.
			for (MediaId mediaId : medias) {
				String verifierId = mediaList.getVerifierId(mediaId);
                int verifierIdHashCode;
                if (verifierId == null){
                    verifierIdHashCode = -1;                    
                } else {
                    verifierIdHashCode = verifierId.hashCode();
                    if (verifierIdHashCode == -1) {
                        verifierIdHashCode = reverse(verifierId).hashCode();
                    }
                }
				MessageUtils.add(message, index, MessageUtils.toByteArray(verifierIdHashCode));
				index += INT_SIZE;
			}

			Assert.isLegal(index == message.length);
			return message;
		}
        
        // -1 marks a missing verifier id, so an id whose hash is -1 is sent
        // with the hash of its reversed string instead.
        private static String reverse(String str) {
            // The builder is sized to the input and characters are appended from last to first, so
            // "abc" becomes "cba".
            StringBuilder result = new StringBuilder(str.length());
            char[] chars = str.toCharArray();
            for (int i = chars.length-1; i >= 0; i--) {                
                result.append(chars[i]);
            }
            return result.toString();
        }

		public static DiscoverResponseMessage parse(byte[] message)
				throws MessageParseException {
			int index = 0;

			MessageUtils.assertMessage(message, index, DISCOVER_RESPONSE);
			index += TOKEN_SIZE;

			UUID sourceId = MessageUtils.readUUID(message, index);
			index += UUID_SIZE;

			int nSize = MessageUtils.readInteger(message, index);
			index += INT_SIZE;
			// The neighbor count is validated before allocation. If fewer than nSize*28 bytes
			// remain, parsing fails with MessageParseException.
			checkCount(nSize, message, index, UUID_SIZE + IP_SIZE + INT_SIZE
					+ INT_SIZE);

			NeighborInfo[] neighbors = new NeighborInfo[nSize];
			for (int i = 0; i < neighbors.length; i++) {
				UUID id = MessageUtils.readUUID(message, index);
				index += UUID_SIZE;

				byte[] ip = MessageUtils.readIP(message, index);
				index += IP_SIZE;

				int port = MessageUtils.readInteger(message, index);
				index += INT_SIZE;

				int uploadPort = MessageUtils.readInteger(message, index);
				index += INT_SIZE;

				neighbors[i] = new NeighborInfo(id, ip, port, uploadPort);
			}

			int mSize = MessageUtils.readInteger(message, index);
			index += INT_SIZE;
			// The count is checked only against the five-byte hash-plus-points entries, because
			// the later sections may be absent.
			checkCount(mSize, message, index, INT_SIZE + TOKEN_SIZE);

			PlayListInfo[] playListInfos = new PlayListInfo[mSize];
			for (int i = 0; i < playListInfos.length; i++) {
				int hash = MessageUtils.readInteger(message, index);
				index += INT_SIZE;

				// Points are read raw here and are not range-checked.
				byte points = message[index];
				index += TOKEN_SIZE;

                playListInfos[i] = new PlayListInfo(hash, points);
			}

			// Whether the verifier sections are present is decided only by whether bytes remain,
			// not by any flag in the message.
			if (index < message.length) // Because of older client model
			{
				// Skip the verifier type bytes
				index += playListInfos.length;
			}
			// Without this section every providerHash keeps its default of -1, the same value the
			// sender writes for a missing verifier id. Receivers cannot tell the two cases apart.
			if (index < message.length) // Because of older client model
			{
				for (PlayListInfo playListInfo : playListInfos) {
					playListInfo.providerHash = MessageUtils.readInteger(message, index);
					index += INT_SIZE;
				}
			}
			// There is no end-of-message assertion, so bytes after the last section are ignored.
			return new DiscoverResponseMessage(sourceId, neighbors,
					playListInfos);
		}

		private DiscoverResponseMessage(UUID sourceId,
				NeighborInfo[] neighbors, PlayListInfo[] playListInfos) {
			this.fSourceId = sourceId;
			this.fNeighbors = neighbors;
			this.fPlayListInfos = playListInfos;
		}

		public NeighborInfo[] getNeighborInfos() {
			return fNeighbors;
		}

		public PlayListInfo[] getPlayListInfo() {
			return fPlayListInfos;
		}

		public UUID getSourceId() {
			return fSourceId;
		}
	}

	/**
	 * Asks a peer for details of media named by their hash codes. The layout is the token, a
	 * count, then one four-byte hash per media.
	 */
	public static class MediaInfoRequestMessage {

		public static byte[] create(Node node, MediaId[] remoteMedias) {
			// Example: 3 media give 1+4+12 = 17 bytes.
			int size = TOKEN_SIZE + INT_SIZE + remoteMedias.length * INT_SIZE;
			byte[] message = new byte[size];

			int index = 0;

			message[index] = MEDIA_INFO_REQUEST;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils
					.toByteArray(remoteMedias.length));
			index += INT_SIZE;

			for (MediaId remoteMedia : remoteMedias) {
				MessageUtils.add(message, index, MessageUtils
						.toByteArray(remoteMedia.hashCode()));
				index += INT_SIZE;
			}

			Assert.isLegal(index == message.length);
			return message;
		}

		public static MediaInfoRequestMessage parse(byte[] message)
				throws MessageParseException {

			int index = 0;
			MessageUtils.assertMessage(message, index, MEDIA_INFO_REQUEST);
			index += TOKEN_SIZE;

			int hSize = MessageUtils.readInteger(message, index);
			index += INT_SIZE;
			// Checking the count keeps a corrupt value from allocating an oversized int array.
			// Bytes after the hashes are not checked.
			checkCount(hSize, message, index, INT_SIZE);

			int[] hashes = new int[hSize];
			for (int i = 0; i < hashes.length; i++) {
				hashes[i] = MessageUtils.readInteger(message, index);
				index += INT_SIZE;
			}

			return new MediaInfoRequestMessage(hashes);
		}

		private final int[] fHashes;

		private MediaInfoRequestMessage(int[] hashes) {
			fHashes = hashes;
		}

		public int[] getHashes() {
			return fHashes;
		}

	}

	/**
	 * Answers a media-info request with album, artist and song names for each requested hash the
	 * library knows. Unknown hashes are omitted, so the reply can hold fewer entries than were
	 * asked for.
	 */
	public static class MediaInfoResponseMessage {

		/**
		 * STRING_TERMINAL_TOKEN separates the three name fields. NULL_TOKEN is written in place of
		 * a null name, so a missing name is kept apart from an empty one.
		 */
		private static final String STRING_TERMINAL_TOKEN = "#@t";
		private static final String NULL_TOKEN = "#@x";
		private final RemoteMediaInfo[] fInfos;

		public static byte[] create(ILibrary library, int[] hashes) {
			// The first pass counts known media and sums their encoded byte lengths, so the array
			// can be allocated exactly. The second pass repeats the same lookups to fill it, so
			// the library must not change between the two passes.
			int length = 0;
			int count = 0;
			for (int hashCode : hashes) {
                // MediaId is rebuilt from the bare hash code, the same int that request messages
                // carry.
                MediaId id = new MediaId(hashCode);
				MediaInfo info = library.getMedia(id);
				if (info != null) {
					count++;
					length += MessageUtils.toByteArray(encode(info)).length;
				}
			}

			// Each entry costs 8 header bytes (hash and length) plus its encoded string. Example:
			// one media whose encoded string is 20 bytes gives 1+4+8+20 = 33 bytes.
			byte[] message = new byte[TOKEN_SIZE + INT_SIZE + count
					* (INT_SIZE + INT_SIZE)
					+ length];

			int index = 0;

			message[index] = MEDIA_INFO_RESPONSE;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils
					.toByteArray(count));
			index += INT_SIZE;

			for (int hashCode : hashes) {
                MediaId id = new MediaId(hashCode);
				MediaInfo info = library.getMedia(id);
				if (info != null) {
					// The string's length is written before its bytes, so the parser can slice out
					// exactly this entry.
					byte[] tempMessage = MessageUtils.toByteArray(encode(info));
					MessageUtils.add(message, index, MessageUtils
							.toByteArray(hashCode));
					index += INT_SIZE;
					MessageUtils.add(message, index, MessageUtils
							.toByteArray(tempMessage.length));
					index += INT_SIZE;

					MessageUtils.add(message, index, tempMessage);
					index += tempMessage.length;
				}
			}
			return message;
		}

		public static MediaInfoResponseMessage parse(byte[] message)
				throws MessageParseException {
			int index = 0;
			MessageUtils.assertMessage(message, index, MEDIA_INFO_RESPONSE);
			index += TOKEN_SIZE;

			int sSize = MessageUtils.readInteger(message, index);
			index += INT_SIZE;
			// Each entry needs at least eight bytes for its hash and length, which bounds sSize.
			// The variable string lengths are not checked against the remaining bytes here.
			checkCount(sSize, message, index, INT_SIZE + INT_SIZE);

			RemoteMediaInfo[] infos = new RemoteMediaInfo[sSize];
			for (int i = 0; i < infos.length; i++) {
				int remoteHash = MessageUtils.readInteger(message, index);
				index += INT_SIZE;

				int length = MessageUtils.readInteger(message, index);
				index += INT_SIZE;

				String extractedMessage = MessageUtils.readString(message,
						index, length);
				index += length;

				// Fields are read by position 0 to 2, so every entry must contain at least two
				// separators, as encode always writes.
				String[] extractedInfo = split(extractedMessage);

				infos[i] = new RemoteMediaInfo(new MediaId(remoteHash));

				// A field equal to NULL_TOKEN is left unset on the RemoteMediaInfo, restoring the
				// null that encode replaced.
				if (!NULL_TOKEN.equals(extractedInfo[0])) {
					infos[i].setAlbumName(extractedInfo[0]);
				}

				if (!NULL_TOKEN.equals(extractedInfo[1])) {
					infos[i].setArtistName(extractedInfo[1]);
				}

				if (!NULL_TOKEN.equals(extractedInfo[2])) {
					infos[i].setSongName(extractedInfo[2]);
				}
			}

			return new MediaInfoResponseMessage(infos);
		}

		/**
		 * String.split treats the separator as a regular expression; this works because '#', '@'
		 * and 't' have no special meaning in a pattern.
		 */
		private static String[] split(String info) {
			// Keep trailing empty fields so album, artist and song are always present
			String[] results = info.split(STRING_TERMINAL_TOKEN, -1);

			for (int i = 0; i < results.length; i++) {
				if (results.equals(NULL_TOKEN)) {
					results[i] = null;
				}
			}

			return results;
		}

		private static String encode(MediaInfo info) {
			String album = info.getAlbumName();
			if (album == null) {
				album = NULL_TOKEN;
			}

			String artist = info.getArtistName();
			if (artist == null) {
				artist = NULL_TOKEN;
			}

			String song = info.getSongName();
			if (song == null) {
				song = NULL_TOKEN;
			}

			StringBuilder result = new StringBuilder();
			result.append(album);
			result.append(STRING_TERMINAL_TOKEN);
			result.append(artist);
			result.append(STRING_TERMINAL_TOKEN);
			result.append(song);
			return result.toString();
		}

		private MediaInfoResponseMessage(RemoteMediaInfo[] infos) {
			this.fInfos = infos;
		}

		public RemoteMediaInfo[] getMediaInfos() {
			return fInfos;
		}

	}

	/**
	 * A five-byte request naming one media by its hash code.
	 */
	public static class DownloadMessage {

		private final MediaId fId;

		public static byte[] create(Client client, MediaId media) {
			byte[] message = new byte[TOKEN_SIZE + INT_SIZE];

			int index = 0;
			message[index] = DOWNLOAD;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils
						.toByteArray(media.hashCode()));
			index += INT_SIZE;

			Assert.isLegal(index == message.length);
			return message;
		}

		public static DownloadMessage parse(byte[] message)
				throws MessageParseException {

			int index = 0;

			MessageUtils.assertMessage(message, index, DOWNLOAD);
			index += TOKEN_SIZE;

            int hashCode = MessageUtils.readInteger(message, index);
            index += INT_SIZE;

            // The input must be exactly five bytes; longer input fails with
            // IllegalArgumentException.
            Assert.isLegal(index == message.length);

            return new DownloadMessage(new MediaId(hashCode));

		}

		private DownloadMessage(MediaId id) {
			this.fId = id;
		}

		public MediaId getMedia() {
			return fId;
		}

	}

	/**
	 * Nine bytes: the token, the media's hash code and the sending client's upload port.
	 */
	public static class UploadRequestMessage {

		private final MediaId fId;
		private final int fUploadPort;

		public static byte[] create(Client client, MediaId media) {
			byte[] message = new byte[TOKEN_SIZE + INT_SIZE + INT_SIZE];

			int index = 0;
			message[index] = UPLOAD_REQUEST;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils
					.toByteArray(media.hashCode()));
			index += INT_SIZE;

			MessageUtils.add(message, index, MessageUtils
					.toByteArray(client.getUploadPort()));
			index += INT_SIZE;

			Assert.isLegal(index == message.length);
			return message;
		}

		public static UploadRequestMessage parse(byte[] message)
				throws MessageParseException {

			int index = 0;

			MessageUtils.assertMessage(message, index, UPLOAD_REQUEST);
			index += TOKEN_SIZE;

			int media = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			int uploadPort = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			Assert.isLegal(index == message.length);

			return new UploadRequestMessage(new MediaId(media), uploadPort);
		}

		private UploadRequestMessage(MediaId id, int port) {
			this.fId = id;
			this.fUploadPort = port;
		}

		public MediaId getMedia() {
			return fId;
		}

		public int getUploadPort() {
			return fUploadPort;
		}

	}

	/**
	 * Carries a whole media file. The layout is the token, the media hash, the file-name length
	 * and bytes, then the length of an embedded media-info response and the response itself. The
	 * raw media bytes run from there to the end of the array.
	 */
	public static class UploadMessage {

		/**
		 * Returns null when a provider claims the media but cannot encrypt it, so callers must
		 * handle a null result.
		 */
		public static byte[] create(Client client, LocalMediaInfo info) throws IOException {

            EncriptedMedia media = encript(info);
            if (media == null) {
                return null;
            }
            
			String fileName;
            // Only media that are not file-based get the ".encript" suffix; plain files keep their
            // own name.
            if (media instanceof FileBasedEncriptedMedia) {
                fileName = info.getFile().getName();
            } else {
                fileName = info.getFile().getName()+".encript";
            }
            byte[] fileNameMessage = MessageUtils.toByteArray(fileName);

			// The embedded info is built from the sender's library for this one media. If the
			// library lacks it, the response holds zero entries and the receiver's parse rejects
			// the upload.
			byte[] mediaInfoResponseMessage = MediaInfoResponseMessage.create(
					client.getLibrary(), new int[] { info.getId().hashCode() });
            
            // Leaves headroom below Integer.MAX_VALUE for the name, the info and a 100-byte margin
            // that covers the 13 fixed header bytes, so the array size computed below cannot
            // overflow.
            int maxLen = Integer.MAX_VALUE-100-fileNameMessage.length-mediaInfoResponseMessage.length;

			if (media.getLength() > maxLen) {
				throw new IllegalArgumentException("File is too big to be shared.");
			}

			byte[] message = new byte[TOKEN_SIZE + INT_SIZE + INT_SIZE + fileNameMessage.length + INT_SIZE 
                                      + mediaInfoResponseMessage.length + media.getLength()];
            
			int index = 0;

			message[index] = UPLOAD;
			index += TOKEN_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(info.getId().hashCode()));
			index += INT_SIZE;

			MessageUtils.add(message, index, MessageUtils.toByteArray(fileNameMessage.length));
			index += INT_SIZE;

			MessageUtils.add(message, index, fileNameMessage);
			index += fileNameMessage.length;
            
            MessageUtils.add(message, index, MessageUtils.toByteArray(mediaInfoResponseMessage.length));
            index += INT_SIZE;
            
			MessageUtils.add(message, index, mediaInfoResponseMessage);
			index += mediaInfoResponseMessage.length;

			// The whole media is read into memory. readFully throws EOFException if the stream
			// yields fewer than getLength bytes, and the finally block closes the stream either
			// way.
			byte[] fileBytes = new byte[media.getLength()];
            DataInputStream inFile = new DataInputStream(media.createInputStream());
            try {
                inFile.readFully(fileBytes);
            } finally {
                if (inFile != null) {
                    inFile.close();
                }
            }
            MessageUtils.add(message, index, fileBytes);
            index += fileBytes.length;

			Assert.isLegal(index == message.length);
			return message;
		}
        
        /**
         * Returns at the first registered encrypting provider that can handle the media, so later
         * providers are never asked once one claims it. If no provider claims the media, the plain
         * file is wrapped as FileBasedEncriptedMedia.
         */
        private static EncriptedMedia encript(LocalMediaInfo info) {
            for (MusicProviderRegistry.MusicProviderDescription providerDescription : MusicProviderRegistry.getDefault().getProviders()) {
                MusicProvider provider = providerDescription.getProvider();
                if (provider instanceof EncryptingMusicProvider) {
                    EncryptingMusicProvider encryptingMusicProvider = (EncryptingMusicProvider) provider;
                    if (encryptingMusicProvider.canHandle(info)) {
                        if (encryptingMusicProvider.canEncrypt(info)) {
                            return encryptingMusicProvider.encrypt(info);
                        } else {
                            return null;
                        }
                    }
                }
            }
            return new FileBasedEncriptedMedia(info.getFile());
        }

		/**
		 * Writes the media bytes to a file under downloadDirectory and returns that file with the
		 * parsed info. The media hash field is skipped, not read.
		 */
		public static UploadMessage parse(byte[] message, File downloadDirectory) throws MessageParseException, IOException {
			int index = 0;

			MessageUtils.assertMessage(message, index, UPLOAD);
			index += TOKEN_SIZE;
            
            // Skip the media hash
            index += INT_SIZE;

			int fileNameSize = MessageUtils.readInteger(message, index);
			index += INT_SIZE;

			String fileName = MessageUtils.readString(message, index, fileNameSize);
			index += fileNameSize;
            
            int infoSize = MessageUtils.readInteger(message, index);
            index += INT_SIZE;
            // The embedded response is parsed as its own message and must contain exactly one
            // entry, or MessageParseException is thrown.
            MediaInfoResponseMessage info = MediaInfoResponseMessage.parse(MessageUtils.get(message, index, infoSize));
            if (info.getMediaInfos().length != 1){
            	throw new MessageParseException();
            }
            index += infoSize;
            
            // Every ".." in the sender's name becomes "__" before the name is joined to the
            // download directory.
            fileName = fileName.replace("..", "__");

            File file = new File(downloadDirectory, fileName);

            // If the sender's name cannot be opened, one name built from the song info is tried. A
            // second failure propagates as FileNotFoundException.
            DataOutputStream outFile = null;
            try {
            	outFile = new DataOutputStream(new FileOutputStream(file));
            } catch (FileNotFoundException fnfe){
            	RemoteMediaInfo remoteInfo = info.getMediaInfos()[0];
            	fileName = PathUtils.getSongFileName(remoteInfo);
            	file = new File(downloadDirectory, fileName);
                outFile = new DataOutputStream(new FileOutputStream(file));
            }            
            // Everything after the info block is the media content and is written in one call.
            outFile.write(message, index, message.length - index);
            index += message.length - index;
            
            outFile.flush();
            outFile.close();

			Assert.isLegal(index == message.length);
			return new UploadMessage(file, info.getMediaInfos()[0]);
		}

		private final File fFile;
		private final RemoteMediaInfo fMediaInfo;

		public UploadMessage(File file, RemoteMediaInfo mediaInfo) {
			this.fFile = file;
			this.fMediaInfo = mediaInfo;
		}

		public File getFile() {
			return fFile;
		}

		/**
		 * Returns the stored RemoteMediaInfo typed as MediaInfo.
		 */
		public MediaInfo getInfo() {
			return fMediaInfo;
		}

	}

}
