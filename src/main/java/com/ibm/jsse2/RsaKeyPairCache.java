/*
 * Hands out key pairs for reuse from two slots, one for 512-bit export keys and one for 1024-bit
 * keys. getKeyPair takes from the chosen slot while holding a lock on the slot array. When the
 * slot's entry is missing, used up or expired, it generates a new pair, wraps it in a fresh
 * CachedKeyPair and takes from that. Each stored pair serves at most 200 takes within one hour of
 * its creation.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAKeyPairParameterSpec;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

final class RsaKeyPairCache {

	private static final int INDEX_512 = 0;
	private static final int INDEX_1024 = 1;
	/**
	 * Both slots start without a pair, so the first request for each size generates one.
	 */
	private final CachedKeyPair caches[] = { new CachedKeyPair(null),
			new CachedKeyPair(null)
	};

	KeyPair getKeyPair(boolean export, SecureRandom secureRandom) {
		final int keySize;
		final int index;
		if (!export) {
			keySize = 1024;
			index = INDEX_1024;
		} else {
			keySize = 512;
			index = INDEX_512;
		}
		KeyPair keyPair = null;
		// Locking the shared array makes take-or-regenerate a single step, so two threads cannot
		// both generate a pair for one slot at the same time.
		synchronized (caches) {
			CachedKeyPair cachedKeyPair = caches[index];
			keyPair = CachedKeyPair.takeFrom(cachedKeyPair);
			if (keyPair == null) {
				try {
					KeyPairGenerator keyPairGenerator = CipherProviders
							.findKeyPairGenerator(decodeString(""));
					// A generator whose provider name matches a decoded name gets a PKCS11
					// parameter spec; any other provider is initialised with a plain key size.
					if (keyPairGenerator
							.getProvider()
							.getName()
							.equals(decodeString(""))) {
						PKCS11RSAKeyPairParameterSpec pKCS11RSAKeyPairParameterSpec = new PKCS11RSAKeyPairParameterSpec(
								keySize, null, null, null, Boolean.FALSE,
								Boolean.FALSE, Boolean.TRUE, Boolean.TRUE,
								Boolean.TRUE, null);
						try {
							keyPairGenerator.initialize(
									pKCS11RSAKeyPairParameterSpec, secureRandom);
							cachedKeyPair = new CachedKeyPair(
									keyPairGenerator.genKeyPair());
						} catch (Exception exception1) {
							// If the first spec is rejected, a second spec with three decoded
							// strings and one flag changed is tried. An exception from this
							// attempt is not caught here and goes to the outer handler.
							keyPairGenerator
									.initialize(
											new PKCS11RSAKeyPairParameterSpec(
													keySize,
													decodeString(""),
													decodeString(""),
													decodeString(""),
													Boolean.FALSE, Boolean.TRUE,
													Boolean.TRUE, Boolean.TRUE,
													Boolean.TRUE, null),
											secureRandom);
							cachedKeyPair = new CachedKeyPair(
									keyPairGenerator.genKeyPair());
						}
					} else {
						try {
							keyPairGenerator.initialize(keySize, secureRandom);
							cachedKeyPair = new CachedKeyPair(
									keyPairGenerator.genKeyPair());
						} catch (Exception exception) {
						}
					}
					keyPair = CachedKeyPair.takeFrom(cachedKeyPair);
					// The new entry replaces the slot so that later calls reuse it; the take just
					// above already counts as its first use.
					caches[index] = cachedKeyPair;
				} catch (Exception ex) {
					// Any other failure, including one from the fallback spec, becomes a
					// RuntimeException carrying the cause's text.
					throw new RuntimeException(new StringBuffer()
							.append(decodeString(""))
							.append(ex).toString());
				}
			}
		}
		return keyPair;
	}

	// Decodes an obfuscated literal by XOR with a repeating five-value key
	private static String decodeString(String string) {
		// Uses the same XOR scheme as the other classes, with its own five-character key.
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
					mask = '_';
					break;
				case 1:
					mask = '|';
					break;
				case 2:
					mask = '\027';
					break;
				case 3:
					mask = '"';
					break;
				default:
					mask = 'o';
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

	// A key pair that may be handed out a limited number of times within a limited lifetime
	private static class CachedKeyPair {

		/**
		 * A pair is valid for at most 200 takes or 3,600,000 ms (one hour) after creation,
		 * whichever limit is reached first.
		 */
		private static final int MAX_USES = 200;
		private static final long LIFETIME_MS = 3600000L;
		private KeyPair keyPair;
		private int uses;
		private long expiresAt;

		private CachedKeyPair(KeyPair keyPair) {
			super();
			this.keyPair = keyPair;
			expiresAt = System.currentTimeMillis() + LIFETIME_MS;
		}

		private boolean isValid() {
			if (keyPair == null || uses >= MAX_USES
					|| System.currentTimeMillis() >= expiresAt)
				return false;
			return true;
		}

		private KeyPair take() {
			if (!isValid()) {
				// Clearing the pair makes this entry permanently invalid, so getKeyPair replaces
				// it on the next request.
				keyPair = null;
				return null;
			}
			uses++;
			return keyPair;
		}

		static KeyPair takeFrom(CachedKeyPair cachedKeyPair) {
			return cachedKeyPair.take();
		}
		
	    
	}
	
}
