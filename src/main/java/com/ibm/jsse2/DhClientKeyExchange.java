/*
 * Holds the client's Diffie-Hellman public value as unsigned big-endian bytes. When sending, it is
 * built from a BigInteger; when receiving, it is read from a vector led by a 16-bit length. It is
 * written back in that same form.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;

/**
 * The ClientKeyExchange message of the Diffie-Hellman key exchanges: the
 * client's public value, or nothing when the value is in the client's
 * certificate.
 */
final class DhClientKeyExchange extends HandshakeMessage {

    private final byte[] publicValue;

    /** The public value is in the client's certificate. */
    DhClientKeyExchange() {
        // With no value, getBodyLength gives 0 and writeBody writes nothing. getPublicValue needs
        // a value and must not be called in this case.
        publicValue = null;
    }

    DhClientKeyExchange(BigInteger publicValue) {
        this.publicValue = toUnsignedBytes(publicValue);
    }

    DhClientKeyExchange(DataReader in) throws IOException {
        publicValue = in.readBytes16();
    }

    BigInteger getPublicValue() {
        // Signum 1 reads the bytes as unsigned, so a value whose first byte is 0x80 stays
        // positive.
        return new BigInteger(1, publicValue);
    }

    int getType() {
        return TYPE_CLIENT_KEY_EXCHANGE;
    }

    int getBodyLength() {
        // Two bytes of length prefix plus the value. For example, a 128-byte value gives 130.
        return publicValue == null ? 0 : 2 + publicValue.length;
    }

    void writeBody(DataWriter out) throws IOException {
        if (publicValue != null) {
            out.writeBytes16(publicValue);
        }
    }

    void print(PrintStream str) throws IOException {
        str.println("*** ClientKeyExchange, DH");
    }
}
