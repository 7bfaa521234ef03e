package com.ibm.jsse2;

import java.io.IOException;

/**
 * An UnknownExtension captures extensions which this implementation cannot
 * process.  It's little more than a storage area.
 */
final class UnknownExtension extends MessageBody {

    private final byte data[];

    /**
     * Initialize an unknown extension by consuming bytes from the DataReader.
     * @params reader holds encoded extension, no header.
     * @params length how many bytes it holds.
     * @params type the kind of extension this is.
     */
    UnknownExtension(DataReader reader, int length, TypeCode type)
            throws IOException {
        super(type);
        data = new byte[length];
        if (length != 0) {
            reader.read(data);
        }
    }

    int length() {
        return 4 + data.length;
    }

    void writeTo(DataWriter out)
            throws IOException {
        out.writeUint16(type.code);
        out.writeBytes16(data);
    }

    public String toString() {
        return xorDecode("") + type
                + xorDecode("") + DebugLog.toHex(data);
    }

    private static String xorDecode(String encDat) {
        char[] ca = encDat.toCharArray();
        int key[] = {4, 104, 82, 91, 15};
        int j = 0;
        do {
            ca[j] = (char)(ca[j]^key[j%key.length]);
            j++;
        } while (j < ca.length);
        return new String(ca);
    }
}
