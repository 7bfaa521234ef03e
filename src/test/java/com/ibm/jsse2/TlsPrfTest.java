/*
 * Checks TlsPrf.tlsPrf against the TLS 1.0 pseudo-random function built from the JDK's HMAC. The
 * secret is split into two halves: one is expanded with HMAC-MD5 and the other with HMAC-SHA1,
 * each over the label plus the randoms, and the two streams are XORed. The case uses halves longer
 * than the 64-byte HMAC block, where HMAC hashes the key before using it.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertArrayEquals;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class TlsPrfTest {

    // P_hash of RFC 2246, through the JDK's HMAC
    private static byte[] pHash(String algorithm, byte[] key, byte[] seed, int length) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int off = 0; off < length; off += mac.getMacLength()) {
            // A(i) = HMAC(A(i-1)), starting from the seed; doFinal resets the Mac, so the next
            // update begins a fresh HMAC of A(i) followed by the seed.
            a = mac.doFinal(a);
            mac.update(a);
            // The last block is cut to what is left: 48 bytes take three 16-byte MD5 blocks, but
            // for SHA-1 two 20-byte blocks and 8 bytes of a third.
            System.arraycopy(mac.doFinal(seed), 0, out, off, Math.min(mac.getMacLength(), length - off));
        }
        return out;
    }

    @Test
    public void secretHalvesLongerThanTheHmacBlockAreHashedFirst() throws Exception {
        // 150 bytes split into two 75-byte halves, each over 64.
        byte[] secret = new byte[150];
        for (int i = 0; i < secret.length; i++) {
            secret[i] = (byte) (i * 7 + 1);
        }
        byte[] label = {'k', 'e', 'y'};
        byte[] clientRandom = new byte[32];
        byte[] serverRandom = new byte[32];
        Arrays.fill(serverRandom, (byte) 9);
        // 67 bytes: the 3-byte label, then the client random at 3 and the server random at 35.
        byte[] seed = new byte[67];
        System.arraycopy(label, 0, seed, 0, 3);
        System.arraycopy(clientRandom, 0, seed, 3, 32);
        System.arraycopy(serverRandom, 0, seed, 35, 32);

        byte[] expected = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, 75), seed, 48);
        byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, 75, 150), seed, 48);
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= sha[i];
        }

        byte[] out = new byte[48];
        TlsPrf.tlsPrf(MessageDigest.getInstance("MD5"), MessageDigest.getInstance("SHA-1"),
                secret, label, clientRandom, serverRandom, out);
        assertArrayEquals(expected, out);
    }
}
