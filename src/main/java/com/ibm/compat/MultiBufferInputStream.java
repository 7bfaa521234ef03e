/*
 * Presents an array of ByteBuffers as one continuous InputStream and reads them in order. The
 * index field records the buffer where the last read or skip stopped, so available, read, skip and
 * mark start from it and never look at earlier buffers. Progress within each buffer is its own
 * position, and drained buffers are left at their limits. End of data is reported as
 * END_OF_STREAM. Equality and hashing use the array object itself, through Object's identity
 * methods.
 */
package com.ibm.compat;

import com.ibm.jsse2.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class MultiBufferInputStream extends InputStream {

	// implements InputStream -- the current position of the input
	// stream will be the same as the array of ByteBuffers wrapped by this
	// class
	protected ByteBuffer[] buffers;
	private static final int END_OF_STREAM = -2;

	// index of the buffer that was read last
	private int index = 0;

	private static final DebugLog debugLog = DebugLog
			.createWithPrefix(
					decodeString(""),
					decodeString(""));

	/**
	 * The array is kept as given, so the caller and this stream share the same buffers and
	 * positions.
	 */
	public MultiBufferInputStream(ByteBuffer[] buf) {
		buffers = buf;
	}

	/**
	 * Walks forward from index, draining whole buffers until one has enough. With remaining counts
	 * 3 and 10 and n = 5, the first buffer moves to its limit, the second advances by 2, index
	 * becomes 1 and 5 is returned. If n exceeds the total, every later buffer ends at its limit,
	 * the total is returned and index keeps its old value.
	 */
	public long skip(long n) {
		long skipped = 0;
		int currentBufIndex = index;
		long toSkip = n;

		for (int i = currentBufIndex; i < buffers.length; i++) {
			if (toSkip <= buffers[i].remaining()) {
				skipped = skipped + toSkip;
				buffers[i].position(buffers[i].position() + (int) toSkip);
				index = i;
				break;
			}
			toSkip = toSkip - buffers[i].remaining();
			skipped = skipped + buffers[i].remaining();
			buffers[i].position(buffers[i].limit());
		}

		return skipped;
	}

	/**
	 * Sums the remaining bytes from index onward. Earlier buffers are not counted.
	 */
	public int available() {
		int currentBufIndex = index;
		int total = 0;
		for (int i = currentBufIndex; i < buffers.length; i++) {
			total = total + buffers[i].remaining();
		}
		return total;
	}

	public int read() {
		int currentBufIndex = index;
		int val = 0;

		// An empty buffer throws BufferUnderflowException, and the loop moves on to the next one.
		// Only underflow in the last buffer produces END_OF_STREAM.
		for (int i = currentBufIndex; i < buffers.length; i++) {
			try {
				val = buffers[i].get() & 0xFF;
				index = i;
				break;
			} catch (BufferUnderflowException e) {
				if (i == buffers.length - 1) {
					val = END_OF_STREAM;
					index = i;
				} // if the last buffer, or if the only buffer contains no bytes
			}
		}

		return val;
	}

	/**
	 * Takes one of two paths. When index already points at the last buffer, at most that buffer's
	 * remaining bytes are copied. Otherwise buffers are drained in order until the request is met
	 * or an empty last buffer is reached.
	 */
	public int read(byte[] buf, int offset, int length) {
		int numRead = 0;
		int currentBufIndex = index;
		// only the last buffer is left
		if ((currentBufIndex == buffers.length - 1)) {
			int numRemaining = buffers[currentBufIndex].remaining();
			if (numRemaining > 0) {
				int actualLength = length;
				if (length > numRemaining) {
					actualLength = numRemaining;
				}
				buffers[currentBufIndex].get(buf, offset, actualLength);
				numRead = actualLength;
			} else {
				if (debugLog != null
						&& DebugLog
								.isEnabled(decodeString(""))) {
					debugLog.printLine(decodeString(""));
				}
				numRead = END_OF_STREAM;
			}
		} else {

			// With remaining counts 4 and 6 and length 7, 4 bytes come from the first buffer and 3
			// from the second. index then becomes 1 and 7 is returned.
			int toRead = length;
			int toOffset = offset;
			for (int i = currentBufIndex; i < buffers.length; i++) {
				int numRemaining = buffers[i].remaining();
				if (toRead <= numRemaining) {
					buffers[i].get(buf, toOffset, toRead);
					numRead = numRead + toRead;
					index = i;
					break;
				} else {
					// An empty buffer before the last is passed over. At an empty last buffer, the
					// count of bytes already copied is returned, or END_OF_STREAM if none were
					// copied.
					if (numRemaining == 0) {
						if (i == buffers.length - 1) {
							index = i;
							if (numRead == 0)
								numRead = END_OF_STREAM;
							break;
						}
					} else {
						buffers[i].get(buf, toOffset, numRemaining);
						toOffset = toOffset + numRemaining;
						numRead = numRead + numRemaining;
						toRead = toRead - numRemaining;
					}
				}
			}
		}

		return numRead;
	}

	/**
	 * Every buffer that has a mark is moved back to it. If the last buffer has no mark, the buffer
	 * at index gets a mark at position 0 and keeps its position, so a later reset rewinds it to
	 * the start.
	 */
	public void reset() {
		for (int i = 0; i < buffers.length; i++) {
			try {
				buffers[i].reset();
			} catch (InvalidMarkException e) {
				if (i == buffers.length - 1) {
					int currentPosition = buffers[index].position();

					buffers[index].position(0);
					buffers[index].mark();

					buffers[index].position(currentPosition);
				}
			}
		}

		return;
	}

	public void close() throws IOException {
	}

	public boolean markSupported() {
		return true;
	}

	/**
	 * Marks only the buffer at index, at its current position. readlimit is ignored.
	 */
	public void mark(int readlimit) {
		int currentPosition = buffers[index].position();

		buffers[index].mark();

		buffers[index].position(currentPosition);
	}

	/**
	 * Delegates to the three-argument read over the whole array, so an exhausted stream also
	 * returns END_OF_STREAM here.
	 */
	public int read(byte[] buf) throws IOException {
		return this.read(buf, 0, buf.length);
	}

	public int hashCode() {
		return buffers.hashCode();
	}

	public boolean equals(Object o) {
		return o instanceof MultiBufferInputStream
				&& buffers.equals(((MultiBufferInputStream) o).buffers);
	}

	public String toString() {
		return buffers.toString();
	}

	// XOR-decodes a string constant with a five-character key
	private static String decodeString(String string) {
		// The outer loop alternates between two steps. One is a bounds test that returns once i
		// reaches the length. The other is a single inner-loop step that XORs character i with the
		// key character picked by i % 5 and advances i.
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
					c_[i_] ^= i % 5 == 0 ? '4' : i % 5 == 1 ? '\n' : i % 5 == 2 ? 'D'
							: i % 5 == 3 ? 'Z' : '0';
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
