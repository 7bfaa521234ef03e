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
        if (contentType == 20 || contentType == 21) {
            return 283;
        }
        return 16665;
    }

    /*
     * Protocol versions for this series of records.
     */
    private ProtocolVersion protocolVersion = ProtocolVersion.defaultMaxVersion;
    private ProtocolVersion connectionState = ProtocolVersion.defaultMinVersion;

    private final byte contentType;

    synchronized void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }
    
    /**
     * Sets the protocol state.
     */
    synchronized void setConnectionState(ProtocolVersion connectionState)
    {
        this.connectionState = connectionState;
    }

    /**
     * Resets the record buffer, preparing it for a new record.
     */
    public synchronized void reset() {
        super.reset();
        // Reset to start of record
        count = 5;
        flushedCount = count;
    }

    /*
     * Transport writes.
     */
    private HandshakeHash transport;

    // For handling of the special first ClientHello record.
    private int flushedCount;
    private boolean clientHelloPending = true;
    {
        // Start after the record header
        count = 5;
        flushedCount = count;    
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
     * Passes the data not yet flushed to the transport.
     */
    void flushPending() {
        int pending = count - flushedCount;
        if (pending > 0) {
            writeToTransport(buf, flushedCount, pending);
            flushedCount = count;
        }
    }

    void setTransport(HandshakeHash transport) {
        this.transport = transport;
    }

    private void writeToTransport(byte[] data, int offset, int length) {
        if (debug != null && DebugLog.isEnabled(xorDecode(""))) {
            try {
                HexDumpEncoder enc = new HexDumpEncoder();
                System.out.println(xorDecode("") + length);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                enc.encodeBuffer(new ByteArrayInputStream(data,
                        flushedCount, length), os);
                System.out.println(os.toString(xorDecode("")));
            } catch (IOException e) {
            }
        }
        transport.updateBytes(data, flushedCount, length);
        flushedCount = count;
    }

    /**
     * Checks whether the record buffer is empty -- has no content
     * other than the prefix for a record of this kind.
     */
    boolean isEmpty() {
        return count == 5;
    }

    /**
     * Complete a record by appending its MAC, if the MAC has a size.
     *
     * @params mac The object used to MAC the record.
     */
    void writeRecord(SslMac mac) throws IOException
    {
        // For handshake, update digests
        if (contentType == 22) {
            flushPending();
        }

        if (mac.getMacSize() != 0) {
            write(mac.computeMac(contentType, buf, 5,
                count - 5));
        }
    }

    /**
     * Encrypt this record.
     */
    void encryptPayload(PaddedCipher cipher)
    {
        // Encrypt just the private data
        int payloadSize = count - 5;
        count = 5 + cipher.encrypt(buf, 5, payloadSize);
    }

    /**
     * How much room is left in this buffer for data part of current record.
     */
    final int remainingCapacity()
    {
        return 16384 - (count - 5);
    }

    /** Content type of this series of records. */
    final byte getContentType()
    {
        return contentType;
    }

    void flushRecordTo(OutputStream os) throws IOException
    {
        if (count == 5) {
            // Nothing?  Easy to flush
            return;
        }

        // Fill in the last of the record header
        int recLen = count - 5;
        if (recLen < 0) {
            throw new SSLException(xorDecode("") + recLen);
        }

        if (debug != null
                && (DebugLog.isEnabled(xorDecode("")) || DebugLog.isEnabled(xorDecode("")))
                && (debug != null && DebugLog.isEnabled(xorDecode(""))
                || getContentType() == 20)) {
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
            transport.reset();
            flushedCount = 2;
            flushPending();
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
        if (count == 5) {
            return 0;
        }

        // Fill in the last of the record header
        int recLen = count - 5;
        if (recLen < 0) {
            throw new SSLException(xorDecode("") + recLen);
        }

        if (debug != null
                && (DebugLog.isEnabled(xorDecode("")) || DebugLog.isEnabled(xorDecode("")))
                && (debug != null && DebugLog.isEnabled(xorDecode(""))
                || getContentType() == 20)) {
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
            transport.reset();
            flushedCount = 2;
            flushPending();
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
            && connectionState == ProtocolVersion.SSL_V2
            && contentType == 22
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
        int extraLength = 0;
        count = 11;
        for (int i = 0; i < cipherLength; i++) {
            int cipher = writeCipherSuite(h[pos++], h[pos++]);
            extraLength += cipher;
        }
        buf[2] = 0x01;
        // Fill in items we've already read
        buf[3] = h[0];
        buf[4] = h[1];
        buf[5] = (byte) (extraLength >>> 8);
        buf[6] = (byte) (extraLength);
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
        int count1;
        buf[count++] = (byte) 0x00;
        buf[count++] = b1;
        buf[count++] = b2;
        if ((b2 & 0xFF) <= 10 && valueHighBytes[b2] != -1) {
            buf[count++] = (byte) valueHighBytes[b2];
            buf[count++] = (byte) 0x00;
            buf[count++] = (byte) valueLowBytes[b2];
            count1 = 6;
        } else {
            count1 = 3;
        }
        return count1;
    }

    /**
     * Returns true if this record, once encrypted and given a MAC of the
     * specified size, would not fit in a buffer that's the specified number
     * of bytes long.
     */
    boolean fitsRecord(int bufsize, SslMac mac, PaddedCipher cipher)
    {
        int     macSize = mac.getMacSize();
        int     padSize = cipher.paddedLength(count - 5 + macSize);
        boolean result = (5 + padSize) <= bufsize ? false : true;

        return result;
    }

    final static private DebugLog debug = DebugLog.create(xorDecode(""));

    // First and last byte of the SSLv2 cipher kind with the same cipher as the
    // TLS suite 0x00,b2 for b2 = 0..10, each kind once (-1 for none)
    static private int[] valueHighBytes = {-1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07};
    static private int[] valueLowBytes = {-1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0};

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
