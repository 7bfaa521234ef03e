package com.ibm.jsse2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

final class HandshakeHash {

	private final MessageDigest primaryDigest;
	private final MessageDigest secondaryDigest;

	HandshakeHash(boolean omitInitialUpdate) {
		int digestOptions = omitInitialUpdate ? 3 : 2;
		try {
			primaryDigest = (CipherProviders.getDigest(decodeString(""),
					digestOptions));
			secondaryDigest = (CipherProviders.getDigest(decodeString(""),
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
		primaryDigest.update(updateValue);
		secondaryDigest.update(updateValue);
	}

	void updateBytes(byte[] updateBuffer, int offset, int length) {
		primaryDigest.update(updateBuffer, offset, length);
		secondaryDigest.update(updateBuffer, offset, length);
	}

	void reset() {
		primaryDigest.reset();
		secondaryDigest.reset();
	}

	MessageDigest snapshotPrimary() {
		return cloneDigest(primaryDigest);
	}

	MessageDigest snapshotSecondary() {
		return cloneDigest(secondaryDigest);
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
