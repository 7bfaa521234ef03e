/*
 * Parses a server-name extension body into a list of ServerName entries, each keeping its type and
 * bytes and, for host names, a decoded string. The constructor reads entries until the body length
 * is used up and rejects any leftover mismatch. Encoding is unsupported, since length() and
 * writeTo always throw.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

final class ServerNameList extends MessageBody {

    static final int HOST_NAME_TYPE = 0;

    private List serverNames = new ArrayList();

    ServerNameList(DataReader s, int length)
            throws IOException {
        super(TypeCode.CODE_0);
        // Each entry uses its own length field plus the two bytes of that field, e.g. a body of 12
        // holding one entry whose field is 10 ends at 12 - (10 + 2) = 0.
        while (length > 0) {
            ServerName serverName = new ServerName(s);
            length -= serverName.length + 2;
            serverNames.add(serverName);
        }
        // A negative remainder means the last entry ran past the body, which is reported as a
        // protocol error.
        if (length != 0) {
            throw new SSLProtocolException(xorDecode(""));
        }
    }

    int length() {
        throw new RuntimeException(xorDecode(""));
    }

    void writeTo(DataWriter out)
            throws IOException {
        throw new RuntimeException(xorDecode(""));
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(xorDecode("") + type + xorDecode("")
                + serverNames.toString());
        return sb.toString();
    }

    private static String xorDecode(String encDat) {
        char[] ca = encDat.toCharArray();
        int key[] = {123, 125, 83, 47, 50};
        int j = 0;
        do {
            ca[j] = (char)(ca[j]^key[j%key.length]);
            j++;
        } while (j < ca.length);
        return new String(ca);
    }

    static class ServerName {

        final int length;
        final int nameType;
        final byte[] nameBytes;
        final String name;

        ServerName(DataReader s) throws IOException {
            length = s.readUint16();
            nameType = s.readUint8();
            nameBytes = s.readBytes16();
            // Only host-name entries get a decoded name; other types leave name null, and toString
            // prints their bytes in hex.
            if (nameType == HOST_NAME_TYPE) {
                name = new String(nameBytes, xorDecode(""));
            } else {
                name = null;
            }
        }

        public String toString() {
            if (nameType == HOST_NAME_TYPE) {
                return xorDecode("") + name;
            } else {
                return xorDecode("") + nameType
                        + xorDecode("") + DebugLog.toHex(nameBytes);
            }
        }

        private static String xorDecode(String encDat) {
            char[] ca = encDat.toCharArray();
            int key[] = {55, 25, 93, 40, 125};
            int j = 0;
            do {
                ca[j] = (char)(ca[j]^key[j%key.length]);
                j++;
            } while (j < ca.length);
            return new String(ca);
        }
    }
}
