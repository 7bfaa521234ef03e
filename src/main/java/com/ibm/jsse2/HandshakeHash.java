/*
 * Feeds each byte passed in to an MD5 digest and a SHA-1 digest together, so both cover the same
 * data. updateByte and updateBytes advance both digests and reset clears both. The snapshot
 * methods return clones, so a caller can finish a hash without disturbing the running digests.
 */
package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

final class HandshakeHash {

	private final MessageDigest md5Digest;
	private final MessageDigest sha1Digest;

	HandshakeHash(boolean omitInitialUpdate) {
		// The flag only changes the options value handed to CipherProviders.getDigest, and that
		// method decides what 2 and 3 mean.
		int digestOptions = omitInitialUpdate ? 3 : 2;
		try {
			md5Digest = (CipherProviders.getDigest(decodeString(""),
					digestOptions));
			sha1Digest = (CipherProviders.getDigest(decodeString(""),
					digestOptions));
		} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			throw new RuntimeException(decodeString(""),
					noSuchAlgorithmException);
		} catch (NoSuchProviderException noSuchProviderException) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeString("")).append(
							JsseConfig.getProviderName())
					.append(decodeString("")).toString(),
					noSuchProviderException);
		}
	}

	void updateByte(byte updateValue) {
		md5Digest.update(updateValue);
		sha1Digest.update(updateValue);
	}

	void updateBytes(byte[] updateBuffer, int offset, int length) {
		md5Digest.update(updateBuffer, offset, length);
		sha1Digest.update(updateBuffer, offset, length);
	}

	void reset() {
		md5Digest.reset();
		sha1Digest.reset();
	}

	/**
	 * Returns a clone because calling digest() resets a MessageDigest; finishing the clone leaves
	 * the running hash intact.
	 */
	MessageDigest snapshotMd5() {
		return cloneDigest(md5Digest);
	}

	MessageDigest snapshotSha1() {
		return cloneDigest(sha1Digest);
	}

	private static MessageDigest cloneDigest(MessageDigest source) {
		try {
			return (MessageDigest) source.clone();
		} catch (CloneNotSupportedException c) {
			throw new RuntimeException(decodeString(""), c);
		}
	}

	// Decodes an obfuscated literal by XOR with a repeating five-value key
	private static String decodeString(String string) {
		// Uses the same XOR scheme as the other classes in this package, with its own
		// five-character key.
		char[] c = string.toCharArray();
		int length = c.length;
		boolean bool = !(length <= 1);
		int i = 0;
		do {
			while (bool) {
				if (i >= length)
					return new String(c);
				bool = false;
			}
			char[] chars = c;
			int pos = i;
			do {
				final char ch = chars[pos];
				char mask = 0;
				switch (i % 5) {
				case 0:
					mask = 'z';
					break;
				case 1:
					mask = '$';
					break;
				case 2:
					mask = '>';
					break;
				case 3:
					mask = '\005';
					break;
				default:
					mask = '\021';
					break;
				}
				chars[pos] = (char) (ch ^ mask);
				i++;
				if (length != 0) {
					bool = true;
					break;
				}
				chars = c;
				pos = length;
			} while (true);
		} while (true);
	}
}
