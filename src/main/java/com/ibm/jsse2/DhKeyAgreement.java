/*
 * Runs one side of a Diffie-Hellman exchange over a fixed prime and generator. A constructor picks
 * the group, init generates a key pair over it, getPublicValue returns the public integer to send,
 * and computeSecret combines the stored private key with the peer's integer. init must run before
 * getPublicValue or computeSecret, because it sets publicValue, privateKey, params and random,
 * which those methods read. The class-wide group constants are parsed once, as hexadecimal text,
 * in the static block.
 */
package com.ibm.jsse2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;

final class DhKeyAgreement {

	/**
	 * Group constants parsed as base-16 integers at class load. The constructors choose only
	 * between the DEFAULT_1 pair and the ALT pair; the other constants are not read in this class.
	 */
	static final BigInteger DEFAULT_PRIME_1, DEFAULT_GENERATOR_1, PRIME_2, GENERATOR_2, PRIME_3, GENERATOR_3,
			ALT_PRIME, ALT_GENERATOR, PRIME_4;
	private BigInteger prime;
	private BigInteger generator;
	private BigInteger publicValue;
	private PrivateKey privateKey;
	/**
	 * Set by init and reused by computeSecret, so the agreement runs under the same group and
	 * exponent size that key generation used.
	 */
	private DHParameterSpec params;
	private SecureRandom random;

	static {
		DEFAULT_PRIME_1 = new BigInteger(
				decodeString(
						""),
				16);
		DEFAULT_GENERATOR_1 = new BigInteger(
				decodeString(""),
				16);
		PRIME_2 = new BigInteger(
				decodeString(
						""),
				16);
		GENERATOR_2 = new BigInteger(
				decodeString(
						""),
				16);
		PRIME_3 = new BigInteger(
				decodeString(
						""),
				16);
		GENERATOR_3 = new BigInteger(
				decodeString(
						""),
				16);
		ALT_PRIME = new BigInteger(
				decodeString(
						""),
				16);
		ALT_GENERATOR = new BigInteger(
				decodeString(
						""),
				16);
		PRIME_4 = new BigInteger(
				decodeString(
						""),
				16);
	}

	DhKeyAgreement(boolean nonExportable) {
		// true selects the ALT group and false the DEFAULT_1 group; no other group can be reached
		// through this constructor.
		if (nonExportable) {
			prime = ALT_PRIME;
			generator = ALT_GENERATOR;
		} else {
			prime = DEFAULT_PRIME_1;
			generator = DEFAULT_GENERATOR_1;
		}
	}

	DhKeyAgreement(BigInteger prime, BigInteger generator) {
		this.prime = prime;
		this.generator = generator;
	}

	BigInteger getPrime() {
		return prime;
	}

	BigInteger getGenerator() {
		return generator;
	}

	void init(SecureRandom random, int keySize) {
		this.random = random;
		KeyPairGenerator keyPairGenerator = null;
		// Only an explicit 512-bit request is honoured; otherwise the prime's size is used
		if (keySize != 512)
			keySize = prime.bitLength();
		// The third argument is the private exponent size in bits. For example, with a 1024-bit
		// prime, a keySize of 2048 becomes 1024, while a keySize of 512 stays 512.
		params = new DHParameterSpec(prime, generator, keySize);
		try {
			// The generator is looked up by a decoded name and seeded with random. A failed lookup
			// or initialisation surfaces as a RuntimeException carrying the cause's text.
			keyPairGenerator = CipherProviders.findKeyPairGenerator(decodeString(""));
			keyPairGenerator.initialize(params, random);
		} catch (Exception exception) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeString("")).append(exception)
					.toString());
		}
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		// The cast assumes that the found generator produces DHPublicKey instances. Only the
		// integer y is kept, since that is what the peer receives.
		publicValue = ((DHPublicKey) keyPair.getPublic()).getY();
		privateKey = (DHPrivateKey) keyPair.getPrivate();
	}

	BigInteger getPublicValue() {
		return publicValue;
	}

	byte[] computeSecret(BigInteger peerPublicValue) {
		// Rebuilds the peer's key from its integer and this side's own prime and generator, so
		// both sides must use the same group.
		DHPublicKeySpec dhPublicKeySpec = new DHPublicKeySpec(peerPublicValue, prime, generator);
		try {
			KeyFactory keyFactory = KeyFactory.getInstance(decodeString(""),
					JsseConfig.getProviderName());
			DHPublicKey partnerPublicKey = (DHPublicKey) keyFactory.generatePublic(dhPublicKeySpec);
			KeyAgreement keyAgreement = KeyAgreement.getInstance(decodeString(""),
					JsseConfig.getProviderName());
			// Passing the stored params and random ties the agreement to the group fixed in init.
			keyAgreement.init(privateKey, params, random);
			// true marks this as the last phase, since two-party Diffie-Hellman needs only one.
			keyAgreement.doPhase(partnerPublicKey, true);
			return keyAgreement.generateSecret();
		} catch (NoSuchAlgorithmException noSuchAlgorithmException) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeString("")).append(
							noSuchAlgorithmException).toString());
		} catch (NoSuchProviderException noSuchProviderException) {
			throw new RuntimeException(
					new StringBuffer().append(decodeString("")).append(
							JsseConfig.getProviderName())
							.append(" ").append(noSuchProviderException)
							.toString());
		} catch (InvalidKeyException invalidKeyException) {
			throw new RuntimeException(
					new StringBuffer().append(decodeString("")).append(
							invalidKeyException).toString());
		} catch (InvalidAlgorithmParameterException invalidAlgorithmParameterException) {
			throw new RuntimeException(
					new StringBuffer().append(decodeString("")).append(
							params).append(" ").append(
							invalidAlgorithmParameterException)
							.toString());
		} catch (InvalidKeySpecException invalidKeySpecException) {
			throw new RuntimeException(
					new StringBuffer().append(decodeString("")).append(
							invalidKeySpecException).toString());
		} catch (IllegalStateException illegalStateException) {
			throw new RuntimeException(new StringBuffer()
					.append(decodeString("")).append(illegalStateException)
					.toString());
		}
	}

	// Decodes an obfuscated literal by XOR with a repeating five-value key
	private static String decodeString(String string) {
		// The character at position i is XORed with the (i % 5)th key character, and the array
		// becomes the result once i reaches length. Because XOR undoes itself, applying the same
		// key twice restores the input.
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
					mask = 'D';
					break;
				case 1:
					mask = '<';
					break;
				case 2:
					mask = '_';
					break;
				case 3:
					mask = 'p';
					break;
				default:
					mask = 'r';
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
