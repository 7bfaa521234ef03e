/*
 * Encodes handshake messages into one RecordOutput of handshake content type, set up with the
 * connection's record version, hello version and handshake hash. Values go out as big-endian
 * integers and as byte strings led by their length. When the record has no room left, the bytes so
 * far go to Connection.writeRecord and writing continues, so a message longer than one record is
 * split across records.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Writes handshake messages into handshake records. The bytes are added to
 * the handshake hash when a record is finished or sent; a record is sent
 * when it is full or flush is called.
 */
final class DataWriter {

    /**
     * Reused for every record; its remaining capacity decides when a flush comes.
     */
    final RecordOutput recordWriter = new RecordOutput(RecordConstants.CONTENT_HANDSHAKE);

    private final Connection connection;

    DataWriter(ProtocolVersion version, ProtocolVersion helloVersion,
            HandshakeHash hash, Connection connection) {
        this.connection = connection;
        recordWriter.setProtocolVersion(version);
        recordWriter.setHelloVersion(helloVersion);
        recordWriter.setHandshakeHash(hash);
    }

    void write(int b) throws IOException {
        // A full record is sent before the byte is added, so write never puts more into the record
        // than its capacity.
        if (recordWriter.remainingCapacity() == 0) {
            flush();
        }
        recordWriter.write(b);
    }

    void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            // Copies as much as fits on each pass. For example, 300 bytes with 100 left: 100 go
            // in, flush, then the other 200 on the next pass.
            int n = Math.min(len, recordWriter.remainingCapacity());
            if (n == 0) {
                flush();
                continue;
            }
            recordWriter.write(b, off, n);
            off += n;
            len -= n;
        }
    }

    void writeUint8(int v) throws IOException {
        write(v);
    }

    void writeUint16(int v) throws IOException {
        // The high byte goes first. For example, 258 goes out as 0x01 then 0x02.
        write(v >> 8);
        write(v);
    }

    void writeUint24(int v) throws IOException {
        write(v >> 16);
        writeUint16(v);
    }

    void writeBytes8(byte[] b) throws IOException {
        // The caller keeps b.length within 255, the largest value a one-byte prefix can hold.
        writeUint8(b.length);
        write(b);
    }

    void writeBytes16(byte[] b) throws IOException {
        // The caller keeps b.length within 65535, the largest value a two-byte prefix can hold.
        writeUint16(b.length);
        write(b);
    }

    void writeBytes24(byte[] b) throws IOException {
        // The prefix is three bytes, so lengths up to 16777215 fit.
        writeUint24(b.length);
        write(b);
    }

    /** Adds what was written so far to the handshake hash. */
    void finishRecord() {
        recordWriter.hashPending();
    }

    /** Sends what was written so far. */
    void flush() throws IOException {
        connection.writeRecord(recordWriter);
    }
}
