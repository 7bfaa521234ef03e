/*
 * Stand-in for the vendor JDK's internal DerValue, which cannot be had here;
 * Bouncy Castle does the DER decoding.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.util.BitSet;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;

public class DerValue {

    private final byte[] encoding;

    /**
     * Parses nothing, unlike the JDK's DerValue, whose constructor decodes at once and throws
     * IOException on bad input.
     */
    public DerValue(byte[] encoding) {
        this.encoding = encoding;
    }

    /**
     * Returns the BIT STRING's bits: bit n of the DER string (counted from
     * the most significant bit of its first octet) is index n of the set.
     */
    public BitSet getUnalignedBitString() throws IOException {
        ASN1Primitive value = ASN1Primitive.fromByteArray(encoding);
        if (!(value instanceof ASN1BitString)) {
            throw new IOException("not a BIT STRING: " + value);
        }
        ASN1BitString bits = (ASN1BitString) value;
        byte[] octets = bits.getBytes();
        int length = octets.length * 8 - bits.getPadBits();
        BitSet set = new BitSet(length);
        for (int n = 0; n < length; n++) {
            if ((octets[n / 8] & (0x80 >>> (n % 8))) != 0) {
                set.set(n);
            }
        }
        return set;
    }

    /** Returns the text of a DirectoryString (or other ASN.1 string) value. */
    public String getAsString() throws IOException {
        ASN1Primitive value = ASN1Primitive.fromByteArray(encoding);
        // A non-string value throws here; the JDK's getAsString returns null for tags it does not
        // handle.
        if (!(value instanceof ASN1String)) {
            throw new IOException("not a string: " + value);
        }
        return ((ASN1String) value).getString();
    }
}
