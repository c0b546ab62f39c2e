package com.dalnonor.player.internal.core.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalnonor.player.core.media.MediaId;
import com.dalnonor.player.internal.core.media.Library;
import com.dalnonor.player.internal.core.network.Message.MessageParseException;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class MessageTest {

	@Test
	void numbersAndIdsAreBigEndianAndReadBack() throws Exception {
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xfe }, MessageUtils.toByteArray(-2));
		assertEquals(-2, MessageUtils.readInteger(MessageUtils.toByteArray(-2), 0));
		assertEquals(Long.MIN_VALUE + 5, MessageUtils.readLong(MessageUtils.toByteArray(Long.MIN_VALUE + 5), 0));
		UUID uuid = UUID.randomUUID();
		assertEquals(uuid, MessageUtils.readUUID(MessageUtils.toByteArray(uuid), 0));
		assertThrows(MessageParseException.class, () -> MessageUtils.readInteger(new byte[5], 2));
	}

	@Test
	void connectRequestRoundTrip() throws Exception {
		UUID source = UUID.randomUUID();
		UUID target = UUID.randomUUID();
		byte[] ip = { 127, 0, 0, 1 };
		Message.ConnectRequestMessage request = Message.ConnectRequestMessage.parse(
				Message.ConnectRequestMessage.create(source, ip, 4711, target));
		assertEquals(source, request.getSource());
		assertArrayEquals(ip, request.getAddress());
		assertEquals(4711, request.getPort());
		assertEquals(target, request.getTarget());
		assertThrows(MessageParseException.class, () -> Message.DiscoverMessage.parse(Message.DisconnectMessage.create()));
	}

	/** The text length sent is its UTF-8 byte count, so non-ASCII tags survive. */
	@Test
	void mediaInfoResponseCarriesUtf8TagsAndMissingOnes() throws Exception {
		Library library = new Library(true);
		RemoteMediaInfo info = new RemoteMediaInfo(new MediaId(11));
		info.setArtistName("Motörhead-like Ü");
		info.setSongName("Ünïcødé ♪");
		library.addMedia(info);

		byte[] message = Message.MediaInfoResponseMessage.create(library, new int[] { 99, 11 });
		RemoteMediaInfo[] infos = Message.MediaInfoResponseMessage.parse(message).getMediaInfos();
		assertEquals(1, infos.length);
		assertEquals(new MediaId(11), infos[0].getId());
		assertEquals("Motörhead-like Ü", infos[0].getArtistName());
		assertEquals("Ünïcødé ♪", infos[0].getSongName());
		assertNull(infos[0].getAlbumName());
	}

	@Test
	void countsLargerThanTheMessageAreRejected() {
		byte[] message = new byte[1 + 16 + 4];
		message[0] = Message.DISCOVER_RESPONSE;
		MessageUtils.add(message, 17, MessageUtils.toByteArray(1000));
		assertThrows(MessageParseException.class, () -> Message.DiscoverResponseMessage.parse(message));
	}
}
