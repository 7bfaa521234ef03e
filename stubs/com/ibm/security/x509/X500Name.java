/*
 * Stand-in for the vendor JDK's internal X500Name, which cannot be had here;
 * Bouncy Castle does the X.500 decoding.
 */
package com.ibm.security.x509;

import java.io.IOException;
import java.security.Principal;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

public class X500Name implements Principal {

    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");

    private final org.bouncycastle.asn1.x500.X500Name name;

    public X500Name(byte[] encoding) throws IOException {
        try {
            name = org.bouncycastle.asn1.x500.X500Name.getInstance(encoding);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Returns the value of the attribute in the most specific (last) RDN
     * that holds it, or null when no RDN holds it.
     */
    public DerValue findMostSpecificAttribute(ObjectIdentifier oid) {
        ASN1ObjectIdentifier type = new ASN1ObjectIdentifier(oid.toString());
        RDN[] rdns = name.getRDNs();
        try {
            for (int i = rdns.length - 1; i >= 0; i--) {
                for (AttributeTypeAndValue atv : rdns[i].getTypesAndValues()) {
                    if (atv.getType().equals(type)) {
                        return new DerValue(atv.getValue().toASN1Primitive().getEncoded(ASN1Encoding.DER));
                    }
                }
            }
        } catch (IOException e) {
            // re-encoding a value that was just decoded
            throw new IllegalStateException(e);
        }
        return null;
    }

    public String getName() {
        // The text comes from Bouncy Castle's default style, which lists RDNs in encoding order,
        // while the JDK class lists the most specific RDN first, so the strings can differ.
        return name.toString();
    }

    public String toString() {
        return getName();
    }
}
