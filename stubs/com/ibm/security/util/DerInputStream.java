/*
 * Stand-in for the vendor JDK's internal DerInputStream, which cannot be had
 * here; Bouncy Castle does the DER decoding.
 */
package com.ibm.security.util;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;

public class DerInputStream {

    private final byte[] data;

    public DerInputStream(byte[] data) {
        this.data = data;
    }

    /** Returns the contents of the DER OCTET STRING held by this stream. */
    public byte[] getOctetString() throws IOException {
        try {
            // Decodes the whole buffer on every call; the JDK stream reads the next value and
            // advances past it.
            return ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(data)).getOctets();
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
