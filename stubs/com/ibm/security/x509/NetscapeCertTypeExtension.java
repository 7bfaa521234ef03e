/*
 * Stand-in for the vendor JDK's internal Netscape certificate type extension
 * (2.16.840.1.113730.1.1), which cannot be had here.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.util.BitSet;

import com.ibm.security.util.ObjectIdentifier;

public class NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
        new ObjectIdentifier("2.16.840.1.113730.1.1");

    /** Flag names, in the order of their bits. */
    private static final String[] NAMES = {
        "ssl_client", "ssl_server", "s_mime", "object_signing",
        "reserved", "ssl_ca", "s_mime_ca", "object_signing_ca"
    };

    private final BitSet bits;

    /** @param bits the type bits, as BitSet.toByteArray() writes them */
    public NetscapeCertTypeExtension(byte[] bits) {
        // Bits are read least significant first within each byte, unlike the JDK class, which
        // reads a DER bit string most significant bit first; byte 0x01 sets ssl_client here.
        this.bits = BitSet.valueOf(bits);
    }

    /** Returns whether the named flag is set. */
    public Object get(String name) throws IOException {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return Boolean.valueOf(bits.get(i));
            }
        }
        throw new IOException("Unknown Netscape certificate type: " + name);
    }
}
