/*
 * Stand-in for the vendor JDK's internal ObjectIdentifier, which cannot be had
 * here: an ASN.1 object identifier held as its dotted string.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    private final String id;

    /**
     * Takes any string unchecked; the JDK's constructor rejects malformed identifiers.
     */
    public ObjectIdentifier(String id) {
        this.id = id;
    }

    public boolean equals(Object other) {
        return other instanceof ObjectIdentifier
            && ((ObjectIdentifier) other).id.equals(id);
    }

    public int hashCode() {
        return id.hashCode();
    }

    public String toString() {
        return id;
    }
}
