/*
 * Static helpers for the wire format: big-endian encoding and decoding of ints, longs and UUIDs,
 * UTF-8 strings, four-byte IPv4 addresses, and byte-array slicing. The read methods check that
 * enough bytes remain after the cursor and throw MessageParseException when they do not. The write
 * helpers, apart from get, do no bounds checks. isLess gives the UUID order used to settle
 * duplicate connections.
 */
package com.dalnonor.player.internal.core.network;

import com.dalnonor.player.internal.core.CorePlugin;
import com.dalnonor.player.internal.core.network.Message.MessageParseException;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class MessageUtils {

	public static byte[] readIP(byte[] data, int cursor) throws MessageParseException {
		
		if (data.length < cursor + 4) {
			throw new Message.MessageParseException();
		}

		// Copies four bytes at the cursor as the raw IPv4 address, so a peer's address can be
		// written or read at a fixed width.
		byte[] ip = new byte[4];
		for (int i = 0; i < ip.length; i++) {
			ip[i] = data[i + cursor];
		}

		return ip;
	}

	public static byte[] toByteArray(UUID uuid) {
		
		// 16 bytes: the most significant long in bytes 0 to 7, the least significant long in bytes
		// 8 to 15, each big-endian; readUUID reverses this.
		byte[] uuidBuf = new byte[16];
		
		long mostSigBits = uuid.getMostSignificantBits();
		byte[] longBuf = MessageUtils.toByteArray(mostSigBits);
		for (int i = 0; i < longBuf.length; i++) {
			uuidBuf[i] = longBuf[i];
		}
		long leastSigBits = uuid.getLeastSignificantBits();
		longBuf = MessageUtils.toByteArray(leastSigBits);
		for (int i = 0; i < longBuf.length; i++) {
			uuidBuf[i + 8] = longBuf[i];
		}

		return uuidBuf;
	}

	public static UUID readUUID(byte[] data, int cursor) throws MessageParseException {
		
		if (data.length < cursor + 16) {
			throw new MessageParseException();
		}

		long l0 = MessageUtils.readLong(data, cursor);
		long l1 = MessageUtils.readLong(data, cursor + 8);
		return new UUID(l0, l1);
	}

	public static byte[] toByteArray(long value) {
		
		// Big-endian: 0x0102L becomes [0,0,0,0,0,0,1,2]. Sign extension from the right shift does
		// not matter, because each cast keeps only the low 8 bits.
		byte[] buf = new byte[8];
		buf[0] = (byte)((value & 0xff00000000000000L) >> 56);
		buf[1] = (byte)((value & 0xff000000000000L) >> 48);
		buf[2] = (byte)((value & 0xff0000000000L) >> 40);
		buf[3] = (byte)((value & 0xff00000000L) >> 32);
		buf[4] = (byte)((value & 0xff000000L) >> 24);
		buf[5] = (byte)((value & 0xff0000L) >> 16);
		buf[6] = (byte)((value & 0xff00L) >> 8);
		buf[7] = (byte)(value & 0xffL);
		return buf;
	}

	public static long readLong(byte[] data, int cursor) throws MessageParseException {
		
		if (data.length < cursor + 8) {
			throw new MessageParseException();
		}

		long value = 0;
		// Each byte is masked with 0xff before it is combined, because Java bytes are signed.
		// Without the mask, the byte 0xFF would widen to -1 and set every higher bit.
		value = data[cursor] & 0xff;
		value = value << 8;
		value |= data[cursor + 1] & 0xff;
		value = value << 8;
		value |= data[cursor + 2] & 0xff;
		value = value << 8;
		value |= data[cursor + 3] & 0xff;
		value = value << 8;
		value |= data[cursor + 4] & 0xff;
		value = value << 8;
		value |= data[cursor + 5] & 0xff;
		value = value << 8;
		value |= data[cursor + 6] & 0xff;
		value = value << 8;
		value |= data[cursor + 7] & 0xff;
		return value;
	}

	public static byte[] toByteArray(int value) {
		
		byte[] buf = new byte[4];
		buf[0] = (byte)((value & 0xff000000) >> 24);
		buf[1] = (byte)((value & 0xff0000) >> 16);
		buf[2] = (byte)((value & 0xff00) >> 8);
		buf[3] = (byte)(value & 0xff);
		return buf;
	}

	public static int readInteger(byte[] data, int cursor) throws MessageParseException {
		
		if (data.length < cursor + 4) {
			throw new MessageParseException();
		}

		int value = 0;
		value = data[cursor] & 0xff;
		value = value << 8;
		value |= data[cursor + 1] & 0xff;
		value = value << 8;
		value |= data[cursor + 2] & 0xff;
		value = value << 8;
		value |= data[cursor + 3] & 0xff;
		return value;
	}

	public static byte[] toByteArray(String string) {

		try {

			// UTF-8 must be supported by every Java platform, so the null return is not reached in
			// practice.
			return string.getBytes("UTF-8");

		} catch (UnsupportedEncodingException e) {

			CorePlugin.log(e);

			return null;
		}
	}

	public static String readString(byte[] data, int cursor, int length) {

		try {
		
		// No bounds check here: a range outside the array makes the String constructor throw
		// IndexOutOfBoundsException, not MessageParseException.
		return new String(data, cursor, length, "UTF-8");
		
		} catch (UnsupportedEncodingException e) {

			CorePlugin.log(e);

			return null;
		}
	}

	public static void assertMessage(byte[] bytes, int offset, byte message) throws MessageParseException {
		// Checks that the byte at offset is the expected message type; an offset outside the array
		// counts as a mismatch.
		if (offset < 0 || offset >= bytes.length || bytes[offset] != message) {
			throw new Message.MessageParseException();
		}
	}

	public static void add(byte[] data, int cursor , byte[] array) {
		
		// The array must fit in data starting at the cursor, otherwise
		// ArrayIndexOutOfBoundsException is thrown partway through the copy.
		for (int i = 0; i < array.length; i++) {
			data[i + cursor] = array[i];
		}
	}

	public static byte[] get(byte[] message, int offset, int length) {
		
		// Written as offset > message.length - length, not offset + length > message.length, so
		// that a large offset cannot overflow int and slip past the check.
		if (offset < 0 || length < 0 || offset > message.length - length) {
			throw new IndexOutOfBoundsException();
		}

		byte[] array = new byte[length];
		System.arraycopy(message, offset, array, 0, length);
		
		return array;
	}

	/**
	 * Returns true only when target sorts strictly before currentUUID, comparing the most
	 * significant longs and then the least significant ones as signed values; equal UUIDs give
	 * false.
	 */
	public static boolean isLess(UUID target, UUID currentUUID) {

		if (target.getMostSignificantBits() < currentUUID.getMostSignificantBits()) {
			return true;
		} else if (target.getMostSignificantBits() > currentUUID.getMostSignificantBits()) {
			return false;
		} else if (target.getLeastSignificantBits() < currentUUID.getLeastSignificantBits()) {
			return true;
		} else {
			return false;
		}
	}

}
