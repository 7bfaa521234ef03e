/*
 * Adapts one ByteBuffer to the InputStream API, so every read, skip, mark and reset moves or
 * records the wrapped buffer's own position and mark rather than a separate cursor. Reads past the
 * end give END_OF_STREAM. A bulk read into a whole array goes through ByteSlice.readAll. Equality,
 * hashing and text form all come from the wrapped buffer.
 */
package com.ibm.compat;

import com.ibm.jsse2.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class ByteBufferInputStream extends InputStream {

	// implements InputStream -- the current position of the input
	// stream will be the same as the ByteBuffer wrapped by this
	// class
	protected ByteBuffer buffer;
	/**
	 * Both read methods return this value once the buffer has no bytes remaining.
	 */
	private static final int END_OF_STREAM = -2;

	private static final DebugLog debugLog = DebugLog
			.createWithPrefix(
					decodeString(""),
					decodeString(""));

	/**
	 * The buffer is held as given, not copied, so reads here and changes made through other
	 * references move the same position.
	 */
	public ByteBufferInputStream(ByteBuffer buf) {
		buffer = buf;
	}

	/**
	 * The skip is clamped to the limit. With position 10, limit 16 and n = 20, the position
	 * becomes 16 and 6 is returned. With n = 3 it becomes 13 and 3 is returned.
	 */
	public long skip(long n) {
		long newPosition = 0;
		int start = buffer.position();

		if (n >= buffer.remaining()) {
			newPosition = buffer.limit();
		} else
			newPosition = buffer.position() + n;

		buffer.position((int) newPosition);
		return newPosition - start;
	}

	public int available() {
		return buffer.remaining();
	}

	public int read() {
		int val = -1;

		try {
			// Masking turns a signed byte such as -1 into 255, so data stays within 0..255 and
			// cannot equal END_OF_STREAM.
			val = buffer.get() & 0xFF;
		} catch (BufferUnderflowException e) {
			val = END_OF_STREAM;
		}

		return val;
	}

	/**
	 * Copies min(length, remaining) bytes into buf starting at offset. With 5 bytes left and
	 * length 8, 5 are copied and 5 is returned. ByteBuffer.get checks offset and length against
	 * buf.
	 */
	public int read(byte[] buf, int offset, int length) {
		int numRemaining = 0;

		numRemaining = buffer.remaining();
		if (numRemaining > 0) {
			int actualLength = length;
			if (length > numRemaining) {
				actualLength = numRemaining;
			}
			buffer.get(buf, offset, actualLength);
			return actualLength;
		}

		// Only an empty buffer reaches this point. The message prints only when debugLog exists
		// and isEnabled returns true.
		if (debugLog != null
				&& DebugLog
						.isEnabled(decodeString(""))) {
			debugLog.printLine(decodeString(""));
		}
		return END_OF_STREAM;
	}

	/**
	 * If no mark is set, ByteBuffer.reset throws InvalidMarkException. The catch then sets the
	 * mark at position 0 and restores the current position, so this call leaves the position
	 * unchanged but a later reset returns to the start.
	 */
	public void reset() {
		try {
			buffer.reset();
		} catch (InvalidMarkException e) {
			int currentPosition = buffer.position();

			buffer.position(0);
			buffer.mark();

			buffer.position(currentPosition);
		}

		return;
	}

	/**
	 * There is nothing to release, so the buffer stays usable after close.
	 */
	public void close() throws IOException {
	}

	public boolean markSupported() {
		return true;
	}

	/**
	 * The mark is placed at the current position, and readlimit is ignored.
	 */
	public void mark(int readlimit) {
		int currentPosition = buffer.position();

		buffer.mark();

		buffer.position(currentPosition);
	}

	/**
	 * Fills as much of buf as remains. ByteSlice.readAll reports NONE (-1) when the buffer is
	 * exhausted and buf is non-empty, and 0 for an empty buf.
	 */
	public int read(byte[] buf) throws IOException {
		return ByteSlice.readAll(buffer, buf).length;
	}

	public int hashCode() {
		return buffer.hashCode();
	}

	public boolean equals(Object o) {
		return o instanceof ByteBufferInputStream
				&& buffer.equals(((ByteBufferInputStream) o).buffer);
	}

	public String toString() {
		return buffer.toString();
	}

	// XOR-decodes a string constant with a five-character key
	private static String decodeString(String string) {
		// Each character at index i is XORed in place with the key character picked by i % 5. The
		// cont and forever flags make the outer loop alternate between two steps. One is a bounds
		// test that returns the result once i reaches the length. The other is a single inner-loop
		// pass that applies one XOR, advances i and breaks back out.
		char[] charArray = string.toCharArray();
		int length = charArray.length;
		boolean cont = length > 1;
		boolean haveAtLeastOneChar = cont;
		boolean forever = haveAtLeastOneChar;
		int i = 0;
		for (; cont || !forever;) {
			if (cont) {
				if (cont = i >= length)
					return new String(charArray);
				forever = false;
			} else {
				char[] c_ = charArray;
				int i_ = i;

				for (;;) {
					c_[i_] ^= i % 5 == 0 ? 'C' : i % 5 == 1 ? '(' : i % 5 == 2 ? '\\'
							: i % 5 == 3 ? 'n' : '\'';
					++i;
					if (!forever) {
						cont = true;
						break;
					}

					forever = forever ^ true;
					c_ = charArray;
					i_ = length;
				}
			}
		}
		return "";
	}
}
