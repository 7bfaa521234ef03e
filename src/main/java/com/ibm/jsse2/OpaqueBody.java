package com.ibm.jsse2;

import java.io.IOException;

/**
 * An OpaqueBody is an extension body holding a block of opaque data.
 */
final class OpaqueBody extends MessageBody {

    /** Length of data */
    final int dataLength;
    /** Encoded length of the extension body */
    final int bodyLength;
    /** The data bytes */
    final byte data[];
    /** Zero length data instance */
    static final OpaqueBody EMPTY = new OpaqueBody((byte) 0);

    /**
     * Initialize an EMPTY OpaqueBody.
     */
    private OpaqueBody(byte len) {
        super(TypeCode.CODE_FF01);
        dataLength = len;
        data = null;
        bodyLength = dataLength + 1;
    }

    /**
     * Initialize an opaque body with specified data.
     */
    OpaqueBody(byte val[]) {
        super(TypeCode.CODE_FF01);
        dataLength = val.length;
        data = new byte[dataLength];
        System.arraycopy(val, 0, data, 0, val.length);
        bodyLength = dataLength + 1;
    }

    OpaqueBody(byte one[], byte two[]) {
        super(TypeCode.CODE_FF01);
        dataLength = one.length + two.length;
        data = new byte[dataLength];
        System.arraycopy(one, 0, data, 0, one.length);
        System.arraycopy(two, 0, data, one.length, two.length);
        bodyLength = dataLength + 1;
    }

    /**
     * Initialize an opaque body by consuming bytes from the DataReader.
     *
     * @params reader holds encoded extension, no header.
     * @params length how many bytes it holds.
     */
    OpaqueBody(DataReader reader, int length)
            throws IOException {
        super(TypeCode.CODE_FF01);
        bodyLength = length;
        dataLength = reader.readUint8();
        if (dataLength != 0) {
            data = new byte[dataLength];
            reader.read(data);
        } else {
            data = null;
        }
    }

    int length() {
        return 1 + 1 + 1 + 2 + dataLength;
    }

    void writeTo(DataWriter out)
            throws IOException {
        out.writeUint16(type.code);
        out.writeUint16(bodyLength);
        out.writeUint8(dataLength);
        if (dataLength != 0) {
            out.write(data);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(xorDecode("") + type + xorDecode("") + dataLength + xorDecode(""));
        if (data == null) {
            sb.append(xorDecode(""));
        } else {
            for (int i = 0; i < data.length; i++) {
                if (i != 0) {
                    sb.append(xorDecode(""));
                }
                sb.append(data[i] & 0xff);
            }
        }
        sb.append(xorDecode(""));
        return sb.toString();
    }

    private static String xorDecode(String encDat) {
        char[] ca = encDat.toCharArray();
        int key[] = {85, 119, 25, 11, 75};
        int j = 0;
        do {
            ca[j] = (char)(ca[j]^key[j%key.length]);
            j++;
        } while (j < ca.length);
        return new String(ca);
    }
}
