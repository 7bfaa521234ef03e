package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;

/**
 * This class owns a record output buffer and implements the operations at the
 * end of a record -- MACing, encrypting, and writing. You feed in a buffer of
 * plaintext data, and get records coming out the other end.
 */
final class RecordOutput extends ByteArrayOutputStream implements RecordConstants
{
    // Initial buffer size depends on the content type
    private static int initialBufferSize(byte contentType) {
        if (contentType == CONTENT_CHANGE_CIPHER_SPEC || contentType == CONTENT_ALERT) {
            return MAX_ALERT_RECORD_LENGTH;
        }
        return MAX_PAYLOAD_LENGTH;
    }

    /*
     * Protocol versions for this series of records.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.defaultMaxVersion;
    private ProtocolVersion helloVersion = ProtocolVersion.defaultMinVersion;

    private final byte contentType;

    synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }
    
    /**
     * Sets the version that the first ClientHello is sent in.
     */
    synchronized void setHelloVersion(ProtocolVersion helloVersion)
    {
        this.helloVersion = helloVersion;
    }

    /**
     * Resets the record buffer, preparing it for a new record.
     */
    public synchronized void reset() {
        super.reset();
        // Reset to start of record
        count = HEADER_SIZE;
        hashedPos = count;
    }

    /*
     * Handshake hash that the handshake bytes are added to.
     */
    private HandshakeHash handshakeHash;

    // For handling of the special first ClientHello record.
    private int hashedPos;
    private boolean clientHelloPending = true;
    {
        // Start after the record header
        count = HEADER_SIZE;
        hashedPos = count;    
    }

    /**
     * Create a new output object, initialized to the start of a new record.
     * The contentType is the type of all records in this series.
     */
    RecordOutput(byte contentType)
    {
        super(initialBufferSize(contentType));
        this.contentType = contentType;
    }

    /**
     * Adds the bytes not yet hashed to the handshake hash.
     */
    void hashPending() {
        int pending = count - hashedPos;
        if (pending > 0) {
            updateHash(buf, hashedPos, pending);
            hashedPos = count;
        }
    }

    void setHandshakeHash(HandshakeHash handshakeHash) {
        this.handshakeHash = handshakeHash;
    }

    private void updateHash(byte[] data, int offset, int length) {
        if (debug != null && DebugLog.isEnabled(xorDecode(""))) {
            try {
                HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(xorDecode("") + length);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                enc.encodeBuffer(new ByteArrayInputStream(data,
                        hashedPos, length), os);
                System.out.println(os.toString(xorDecode("")));
            } catch (IOException e) {
            }
        }
        handshakeHash.updateBytes(data, hashedPos, length);
        hashedPos = count;
    }

    /**
     * Checks whether the record buffer is empty -- has no content
     * other than the prefix for a record of this kind.
     */
    boolean isEmpty() {
        return count == HEADER_SIZE;
    }

    /**
     * Complete a record by appending its MAC, if the MAC has a size.
     *
     * @params mac The object used to MAC the record.
     */
    void writeRecord(SslMac mac) throws IOException
    {
        // For handshake, update digests
        if (contentType == CONTENT_HANDSHAKE) {
            hashPending();
        }

        if (mac.getMacSize() != 0) {
            write(mac.computeMac(contentType, buf, HEADER_SIZE,
                count - HEADER_SIZE));
        }
    }

    /**
     * Encrypt this record.
     */
    void encryptPayload(PaddedCipher cipher)
    {
        // Encrypt just the private data
        int payloadSize = count - HEADER_SIZE;
        count = HEADER_SIZE + cipher.encrypt(buf, HEADER_SIZE, payloadSize);
    }

    /**
     * How much room is left in this buffer for data part of current record.
     */
    final int remainingCapacity()
    {
        return MAX_RECORD_LENGTH - (count - HEADER_SIZE);
    }

    /** Content type of this series of records. */
    final byte getContentType()
    {
        return contentType;
    }

    void flushRecordTo(OutputStream os) throws IOException
    {
        if (count == HEADER_SIZE) {
            // Nothing?  Easy to flush
            return;
        }

        // Fill in the last of the record header
        int recLen = count - HEADER_SIZE;
        if (recLen < 0) {
            throw new SSLException(xorDecode("") + recLen);
        }

        if (debug != null
                && (DebugLog.isEnabled(xorDecode("")) || DebugLog.isEnabled(xorDecode("")))
                && (debug != null && DebugLog.isEnabled(xorDecode(""))
                || getContentType() == CONTENT_CHANGE_CIPHER_SPEC)) {
            System.out.println(Thread.currentThread().getName()
                + xorDecode("") + protocolVersion
                + " " + InputRecord.contentTypeName(getContentType())
                + xorDecode("") + recLen);
        }

        // The pending first ClientHello is rewritten before it is sent
        if (clientHelloPending && isClientHello()) {
            int rlen = recLen - 4;
            // Strip the client hello record output stuff off
            byte[] h = new byte[rlen];
            System.arraycopy(buf, 9, h, 0, h.length);
            rewriteClientHello(h);
            handshakeHash.reset();
            hashedPos = 2;
            hashPending();
            if (debug != null && DebugLog.isEnabled(xorDecode(""))) {
                System.out.println(Thread.currentThread().getName()
                    + xorDecode("")
                    + xorDecode("")
                    + (count - 2));
            }
        } else {
            buf[0] = contentType;
            buf[1] = protocolVersion.majorByte;
            buf[2] = protocolVersion.minorByte;
            buf[3] = (byte) (recLen >> 8);
            buf[4] = (byte) recLen;
        }
        // clientHelloPending is true until we've scrutinized it at least once
        clientHelloPending = false;
        os.write(buf, 0, count);
        reset();
    }

    /**
     * Place the record into the {ByteBuffer}s in array nioBufs and
     * return the number of bytes written.
     * Gives non-blocking code a buffer to put data into instead of an
     * {OutputStream}.
     */
    int writeToBuffers(ByteBuffer[] nioBufs) throws IOException
    {
        // No more to be done?
        if (count == HEADER_SIZE) {
            return 0;
        }

        // Fill in the last of the record header
        int recLen = count - HEADER_SIZE;
        if (recLen < 0) {
            throw new SSLException(xorDecode("") + recLen);
        }

        if (debug != null
                && (DebugLog.isEnabled(xorDecode("")) || DebugLog.isEnabled(xorDecode("")))
                && (debug != null && DebugLog.isEnabled(xorDecode(""))
                || getContentType() == CONTENT_CHANGE_CIPHER_SPEC)) {
            System.out.println(Thread.currentThread().getName()
                + xorDecode("") + protocolVersion
                + " " + InputRecord.contentTypeName(getContentType())
                + xorDecode("") + recLen);
        }

        // The pending first ClientHello is rewritten before it is sent
        if (clientHelloPending && isClientHello()) {
            int rlen = recLen - 4;
            // Strip the client hello record output stuff off
            byte[] h = new byte[rlen];
            System.arraycopy(buf, 9, h, 0, h.length);
            rewriteClientHello(h);
            handshakeHash.reset();
            hashedPos = 2;
            hashPending();
            if (debug != null && DebugLog.isEnabled(xorDecode(""))) {
                System.out.println(Thread.currentThread().getName()
                    + xorDecode("")
                    + xorDecode("")
                    + (count - 2));
            }
        } else {
            buf[0] = contentType;
            buf[1] = protocolVersion.majorByte;
            buf[2] = protocolVersion.minorByte;
            buf[3] = (byte) (recLen >> 8);
            buf[4] = (byte) recLen;
        }
        // clientHelloPending is true until we've scrutinized it at least once
        clientHelloPending = false;

        // Copy former contents of the buffer (prefixed with header)
        // into the array of ByteBuffers
        // If we have enough capacity, copy
        int available = 0;
        // First make certain we can copy all of the buffer
        for (int i = 0; i < nioBufs.length; i++) {
            available += nioBufs[i].remaining();
        }
        if (available < count) {
            reset();
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        int remaining = count;
        int offset = 0;
        int result = count;
        for (int i = 0; i < nioBufs.length; i++) {
            int forBuf = nioBufs[i].remaining();
            int pos = nioBufs[i].position();
            if (remaining > forBuf) {
                nioBufs[i].put(buf, offset, forBuf);
                offset += forBuf;
                remaining -= forBuf;
            } else if (remaining > 0) {
                nioBufs[i].put(buf, offset, remaining);
                remaining = 0;
            }
            nioBufs[i].limit(nioBufs[i].position());
            nioBufs[i].position(pos);
        }

        reset();
        return result;
    }

    private boolean isClientHello() {
        return clientHelloPending
            && helloVersion == ProtocolVersion.SSL_V2
            && contentType == CONTENT_HANDSHAKE
            && buf[5] == 0x01 
            && buf[43] == 0x00;
    }

    private void rewriteClientHello(byte[] h) throws SSLException {
        int pos = 34;
        // skip the byte count at pos and the bytes it counts
        pos = pos + 1 + h[pos];
        // Now write out the client cipher suites
        int cipherLength = ((h[pos] & 0xFF) << 8) + (h[pos + 1] & 0xFF);
        cipherLength = cipherLength / 2;
        pos += 2;
        int cipherSpecsLength = 0;
        count = 11;
        for (int i = 0; i < cipherLength; i++) {
            cipherSpecsLength += writeCipherSuite(h[pos++], h[pos++]);
        }
        buf[2] = 0x01;
        // Fill in items we've already read
        buf[3] = h[0];
        buf[4] = h[1];
        buf[5] = (byte) (cipherSpecsLength >>> 8);
        buf[6] = (byte) (cipherSpecsLength);
        buf[7] = 0;
        buf[8] = 0;
        buf[9] = 0;
        buf[10] = 32;
        // Append 32 bytes taken from h after its first two bytes
        System.arraycopy(h, 2, buf, count, 32);
        count += 32;
        count -= 2;
        // Two-byte length with the high bit set
        buf[0] = (byte) (count >>> 8);
        buf[0] |= 0x80;
        buf[1] = (byte) count;
        count += 2;
    }

    private int writeCipherSuite(byte b1, byte b2) {
        int written;
        buf[count++] = 0x00;
        buf[count++] = b1;
        buf[count++] = b2;
        if ((b2 & 0xFF) <= 10 && v2KindFirstBytes[b2] != -1) {
            buf[count++] = (byte) v2KindFirstBytes[b2];
            buf[count++] = 0x00;
            buf[count++] = (byte) v2KindLastBytes[b2];
            written = 6;
        } else {
            written = 3;
        }
        return written;
    }

    /**
     * Returns true if this record, once encrypted and given a MAC of the
     * specified size, would not fit in a buffer that's the specified number
     * of bytes long.
     */
    boolean wouldOverflow(int bufsize, SslMac mac, PaddedCipher cipher)
    {
        int     macSize = mac.getMacSize();
        int     padSize = cipher.paddedLength(count - HEADER_SIZE + macSize);
        return (HEADER_SIZE + padSize) <= bufsize ? false : true;
    }

    final static private DebugLog debug = DebugLog.create(xorDecode(""));

    // First and last byte of the SSLv2 cipher kind with the same cipher as the
    // TLS suite 0x00,b2 for b2 = 0..10, each kind once (-1 for none)
    static private int[] v2KindFirstBytes = {-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
    static private int[] v2KindLastBytes = {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};

    private static String xorDecode(String encDat) {
        char[] ca = encDat.toCharArray();
        int key[] = {57, 94, 77, 39, 93};
        int j = 0;
        do {
            ca[j] = (char)(ca[j]^key[j%key.length]);
            j++;
        } while (j < ca.length);
        return new String(ca);
    }
}
