package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLProtocolException;

/**
 * An ExtensionList holds the extensions of a handshake message.
 */
final class ExtensionList {

    private List extensions;
    /** -1 means the length must be recomputed */
    private int cachedLength;

    /**
     * Initialize an empty list of extensions.
     */
    ExtensionList() {
        extensions = Collections.EMPTY_LIST;
    }

    /**
     * Initializes this extension list by reading encoded data
     * from a DataReader.
     *
     * @params reader from which to read the list of extensions
     * @throws IOException if reading or decoding the data fails
     */
    ExtensionList(DataReader reader)
            throws IOException {
        int reported = reader.readUint16();

        extensions = new ArrayList();
        cachedLength = 2 + reported;
        while (reported > 0) {
            int extLength;
            MessageBody ext;
            int typeCode = reader.readUint16();
            extLength = reader.readUint16();
            TypeCode type = TypeCode.fromCode(typeCode);
            if (type == TypeCode.CODE_0) {
                ext = new ServerNameList(reader, extLength);
            } else if (type == TypeCode.CODE_FF01) {
                ext = new OpaqueBody(reader, extLength);
            } else {
                ext = new UnknownExtension(reader, extLength, type);
            }
            extensions.add(ext);
            reported -= (extLength + 4);
        }
        if (reported != 0) {
            throw new SSLProtocolException(xorDecode(""));
        }
    }

    List getExtensions() {
        return extensions;
    }

    void addExtension(MessageBody ext) {
        if (extensions.isEmpty()) {
            extensions = new ArrayList();
        }
        extensions.add(ext);
        cachedLength = -1;
    }

    /**
     * Finds an extension of the specified type in this list of extensions, or
     * null if there aren't any.
     */
    MessageBody findExtension(TypeCode type) {
        for (Iterator i = extensions.iterator(); i.hasNext();) {
            MessageBody ext = (MessageBody) i.next();
            if (ext.type == type) {
                return ext;
            }
        }
        return null;
    }

    /**
     * Returns the number of bytes in the current encoding of this object.
     */
    int getEncodedLength() {
        if (cachedLength >= 0) {
            return cachedLength;
        }
        if (extensions.isEmpty()) {
            cachedLength = 0;
        } else {
            cachedLength = 2;  // 16-bits of encoded length
            for (Iterator i = extensions.iterator(); i.hasNext();) {
                MessageBody ext = (MessageBody) i.next();
                cachedLength += ext.length();
            }
        }
        return cachedLength;
    }

    /**
     * Place the current encoding of this object in the writer.
     */
    void writeTo(DataWriter out)
            throws IOException {
        int length = getEncodedLength();

        if (length == 0) {
            return;
        }
        out.writeUint16(length - 2);
        for (Iterator i = extensions.iterator(); i.hasNext();) {
            MessageBody ext = (MessageBody) i.next();
            ext.writeTo(out);
        }
    }

    void printExtensions(PrintStream out)
            throws IOException {
        for (Iterator i = extensions.iterator(); i.hasNext();) {
            MessageBody ext = (MessageBody) i.next();
            out.println(ext.toString());
        }
    }

    private static String xorDecode(String encDat) {
        char[] ca = encDat.toCharArray();
        int key[] = {23, 10, 73, 59, 69};
        int j = 0;
        do {
            ca[j] = (char)(ca[j]^key[j%key.length]);
            j++;
        } while (j < ca.length);
        return new String(ca);
    }
}
