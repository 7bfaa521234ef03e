/*
 * Carries the RSA pre-master secret both ways. The client constructor makes the secret, writes the
 * version into its first two bytes and encrypts it. The server constructor reads the encrypted
 * bytes in the framing of the negotiated version and decrypts them. Both constructors leave the
 * plain secret in premaster, and the encrypted bytes feed getBodyLength and writeBody.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.net.ssl.SSLException;

/**
 * The ClientKeyExchange message of the RSA key exchanges: the 48-byte
 * pre-master secret, led by the highest version the client offered,
 * encrypted with the server's RSA key (PKCS #1 v1.5). SSL 3.0 sends the
 * encrypted secret as it is, TLS with a 16-bit length before it.
 */
final class RsaClientKeyExchange extends HandshakeMessage {

    /**
     * One RSA block with PKCS #1 v1.5 padding; the ECB mode has no effect on a single block.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final ProtocolVersion version;

    private final byte[] encrypted;

    /** The pre-master secret. */
    byte[] premaster;

    RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion maxVersion,
            SecureRandom random, PublicKey serverKey) throws IOException {
        this.version = version;
        premaster = new byte[48];
        // The bytes are filled at random first, then the version overwrites bytes 0 and 1, leaving
        // 46 random bytes.
        random.nextBytes(premaster);
        premaster[0] = maxVersion.majorByte;
        premaster[1] = maxVersion.minorByte;
        try {
            Cipher cipher = CipherProviders.findCipher(TRANSFORMATION);
            // random is passed to init, so the padding bytes also come from the context's source.
            cipher.init(Cipher.ENCRYPT_MODE, serverKey, random);
            encrypted = cipher.doFinal(premaster);
        } catch (GeneralSecurityException e) {
            throw (SSLException) new SSLException("Cannot encrypt the pre-master secret").initCause(e);
        }
    }

    /**
     * Reads and decrypts the message. A secret that does not decrypt, or
     * that does not start with the version the client offered, is replaced
     * by a random one, so that the handshake fails at the Finished messages
     * and tells an attacker nothing.
     */
    RsaClientKeyExchange(ProtocolVersion version, ProtocolVersion helloVersion,
            SecureRandom random, DataReader in, int length, PrivateKey serverKey)
            throws IOException {
        this.version = version;
        // TLS reads a two-byte length and then that many bytes. SSL 3.0 takes the whole body,
        // length bytes taken from the message header, as the encrypted secret.
        if (isTls()) {
            encrypted = in.readBytes16();
        } else {
            encrypted = new byte[length];
            in.read(encrypted);
        }
        byte[] secret = null;
        try {
            Cipher cipher = CipherProviders.getCipher(TRANSFORMATION, serverKey);
            cipher.init(Cipher.DECRYPT_MODE, serverKey);
            secret = cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            // Any decryption failure takes the same path as a bad secret, and no exception leaves
            // this constructor.
            secret = null;
        }
        // For example, a client that offered 3.1 must send a secret starting 0x03 0x01. One
        // starting 0x03 0x00 is replaced even though it decrypted.
        if (secret == null || secret.length != 48
                || secret[0] != helloVersion.majorByte
                || secret[1] != helloVersion.minorByte) {
            // The replacement has the right length and version bytes, so what follows treats it
            // like a decrypted secret.
            secret = new byte[48];
            random.nextBytes(secret);
            secret[0] = helloVersion.majorByte;
            secret[1] = helloVersion.minorByte;
        }
        premaster = secret;
    }

    private boolean isTls() {
        // Compared by code, so TLS 1.0 and every later version use the length prefix and SSL 3.0
        // does not.
        return version.code >= ProtocolVersion.TLS_V1.code;
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getBodyLength() {
        // For example, a 2048-bit key gives 256 encrypted bytes: a body of 258 bytes for TLS and
        // 256 for SSL 3.0.
        return (isTls() ? 2 : 0) + encrypted.length;
    }

    void writeBody(DataWriter out) throws IOException {
        if (isTls()) {
            out.writeBytes16(encrypted);
        } else {
            out.write(encrypted);
        }
    }

    void print(PrintStream str) throws IOException {
        str.println("*** ClientKeyExchange, RSA PreMasterSecret, " + version);
    }
}
