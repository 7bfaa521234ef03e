/*
 * Describes a region of a byte array (bytes, offset, length) and bridges ByteBuffers to
 * array-based APIs. viewOf gives an array region for a buffer's remaining bytes without moving its
 * position. It reuses the backing array when one is accessible and copies otherwise. The update
 * helpers pass that region to digest, signature, cipher and MAC engines. readInto and readAll go
 * the other way, consuming bytes from a buffer into caller storage, while the copy and wrap
 * helpers build buffers from arrays.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

public class ByteSlice {

	public byte[] bytes;
	public int offset;
	public int length;
	/**
	 * readAll sets this length when the buffer was exhausted and a non-empty array received no
	 * bytes.
	 */
	public static final int NONE = -1;

	/**
	 * This stays false, so the diagnostic printing in viewOf and readInto never runs.
	 */
	private static boolean debug = false;

	private ByteSlice() {
	};

	/**
	 * viewOf does not advance buf, so the digested bytes stay unread in the buffer and its
	 * position is unchanged afterwards.
	 */
	public void updateDigest(MessageDigest processor, ByteBuffer buf) {
		ByteSlice slice = viewOf(buf);
		processor.update(slice.bytes, slice.offset, slice.length);
	}

	public void updateSignature(Signature processor, ByteBuffer buf)
			throws SignatureException {
		ByteSlice slice = viewOf(buf);
		processor.update(slice.bytes, slice.offset, slice.length);
	}

	/**
	 * Output from Cipher.update is copied byte by byte into outBuf. A null result, which update
	 * may return when no block is complete, copies nothing. If outBuf runs out of room, put throws
	 * BufferOverflowException partway through.
	 */
	public void updateCipher(Cipher processor, ByteBuffer inBuf,
			ByteBuffer outBuf) throws IllegalStateException,
			ShortBufferException {
		ByteSlice slice = viewOf(inBuf);
		byte[] output = processor.update(slice.bytes, slice.offset, slice.length);
		for (int n = 0; output != null && n < output.length; n++) {
			outBuf.put(output[n]);
		}
	}

	/**
	 * Works like updateCipher but returns the change in outBuf's position. For example, 16 output
	 * bytes written into a buffer at position 4 move it to 20, and 16 is returned.
	 */
	public int updateCipherCount(Cipher processor, ByteBuffer inBuf,
			ByteBuffer outBuf) throws IllegalStateException,
			ShortBufferException {
		int outBufOldPosition = outBuf.position();
		ByteSlice slice = viewOf(inBuf);
		byte[] output = processor.update(slice.bytes, slice.offset, slice.length);
		for (int n = 0; output != null && n < output.length; n++) {
			outBuf.put(output[n]);
		}
		return outBuf.position() - outBufOldPosition;
	}

	public void updateMac(Mac processor, ByteBuffer buf)
			throws IllegalStateException {
		ByteSlice slice = viewOf(buf);
		processor.update(slice.bytes, slice.offset, slice.length);
	}

	/**
	 * For a heap buffer with arrayOffset 2, position 3 and 5 remaining, the view is the backing
	 * array from index 5 with length 5, sharing storage with the buffer. Read-only and direct
	 * buffers report no accessible array, so they take the copying branch.
	 */
	public static ByteSlice viewOf(ByteBuffer buf) {
		ByteSlice result = new ByteSlice();

		if (buf.hasArray())
			try {
				result.bytes = buf.array();
				result.offset = buf.position() + buf.arrayOffset();
				result.length = buf.remaining();
				if (debug) {
					System.out.println(decodeString("")
							+ result.length);
					System.out.println(decodeString("")
							+ buf.arrayOffset());
				}
			} catch (Exception e) {
			}

		// Reached when there is no accessible backing array or when accessing it threw, which
		// leaves bytes null.
		if (result.bytes == null) {
			result.offset = 0;
			result.length = buf.remaining();
			if (debug) {
				System.out
						.println(decodeString("")
								+ result.length);
			}
			result.bytes = new byte[result.length];
			if (result.length > 0) {
				// Restoring the position keeps viewOf from consuming data in both branches.
				int oldPosition = buf.position();
				buf.get(result.bytes, 0, result.length);
				buf.position(oldPosition);
			}
		}

		return result;
	}

	/**
	 * Consumes up to length bytes from buf into storage at offset and advances buf. With 3
	 * remaining and length 10, result.length is 3. An empty buffer gives length 0 and nothing is
	 * read.
	 */
	public static ByteSlice readInto(ByteBuffer buf, byte[] storage, int offset,
			int length) {
		ByteSlice result = new ByteSlice();
		result.bytes = storage;
		result.offset = offset;
		int numRemaining = buf.remaining();
		result.length = (numRemaining < length) ? numRemaining : length; 

		if (debug) {
			System.out.println(decodeString("")
					+ result.length);
		}
		if (result.length > 0) {
			buf.get(result.bytes, offset, result.length);
		}

		return result;
	}

	/**
	 * Tells an exhausted buffer (NONE) apart from an empty target array (0), like the -1 that
	 * InputStream.read uses for end of stream.
	 */
	public static ByteSlice readAll(ByteBuffer buf, byte[] storage) {
		ByteSlice result = readInto(buf, storage, 0, storage.length);
		if (result.length == 0 && storage.length > 0)
			result.length = NONE;
		return result;
	}

	public static ByteBuffer copyToBuffer(byte[] bytes, boolean direct) {
		return copyRangeToBuffer(bytes, 0, bytes.length, direct);
	}

	/**
	 * Throws for a negative offset or a range that runs past the array. After put, the position of
	 * the returned buffer equals length, so it must be flipped or rewound before it is read.
	 */
	public static ByteBuffer copyRangeToBuffer(byte[] bytes, int offset,
			int length, boolean direct) {
		ByteBuffer result = null;

		if ((offset < 0) || ((offset + length) > bytes.length)) {
			throw new IllegalArgumentException();
		}

		result = (direct ? ByteBuffer.allocateDirect(length)
				: ByteBuffer.allocate(length));

		result.put(bytes, offset, length);

		return result;
	}

	/**
	 * wrap shares the array instead of copying it, so changes on either side show in both.
	 * wrapRange sets the position to offset and the limit to offset + length.
	 */
	public static ByteBuffer wrapBytes(byte[] bytes) {
		return wrapRange(bytes, 0, bytes.length);
	}

	public static ByteBuffer wrapRange(byte[] bytes, int offset, int length) {
		return ByteBuffer.wrap(bytes, offset, length);
	}

	// XOR-decodes a string constant with a five-character key
	private static String decodeString(String string) {
		// Uses the same per-index XOR step as the other decoders in this package, with its own
		// five-character key picked by i % 5. The flag-driven outer loop alternates between a
		// bounds test and a single XOR on character i.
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
					c_[i_] ^= i % 5 == 0 ? ')' : i % 5 == 1 ? '\13' : i % 5 == 2 ? '\13' : i % 5 == 3 ? 'p'
							: '^';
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
