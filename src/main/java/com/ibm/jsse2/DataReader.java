/*
 * Decodes handshake messages from one InputRecord that gathers the payloads of handshake records.
 * It reads big-endian unsigned integers and byte strings led by a one-byte or two-byte length.
 * Every read checks the bytes available first, so a message cut short throws SSLProtocolException
 * instead of reading past the data. mark and reset let a caller go back to the start of a message
 * that has not fully arrived yet.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLProtocolException;

/**
 * Reads handshake messages out of the handshake records, which may split a
 * message or hold several. The bytes read are added to the handshake hash
 * when commit is called or the next record is appended, so that a message
 * can be checked against the hash of the messages before it.
 */
final class DataReader {

    /**
     * Owned by this reader. The handshake hash is attached once, in the constructor.
     */
    private final InputRecord record = new InputRecord();

    DataReader(HandshakeHash hash) {
        record.setHandshakeHash(hash);
    }

    /** Adds the unread bytes of a handshake record. */
    void append(InputRecord in) throws IOException {
        record.append(in);
    }

    int available() {
        return record.available();
    }

    void mark(int readLimit) {
        record.mark(readLimit);
    }

    /** Goes back to the mark. */
    void reset() {
        record.reset();
    }

    /** Drops the mark: a later reset goes back to here. */
    void clearMark() {
        record.mark(0);
    }

    /** Adds the bytes read so far to the handshake hash. */
    void commit() {
        record.hashPending();
    }

    /** Passes over bytes; they are still added to the handshake hash. */
    void skip(int n) {
        record.skip(n);
    }

    /** Passes over bytes that are left out of the handshake hash. */
    void advance(int n) {
        record.advance(n);
    }

    int readUint8() throws IOException {
        need(1);
        return record.read();
    }

    int readUint16() throws IOException {
        // Big-endian: Java evaluates the left operand first, so the first byte read is the high
        // one. For example, 0x01 0x02 gives 258.
        return (readUint8() << 8) | readUint8();
    }

    int readUint24() throws IOException {
        // The high byte is read first, then 16 bits. For example, 0x01 0x00 0x02 gives 65538.
        return (readUint8() << 16) | readUint16();
    }

    byte[] readBytes8() throws IOException {
        // The length byte comes first. A length of 0 gives an empty array and reads nothing more.
        byte[] b = new byte[readUint8()];
        read(b);
        return b;
    }

    byte[] readBytes16() throws IOException {
        byte[] b = new byte[readUint16()];
        read(b);
        return b;
    }

    int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /** Reads exactly len bytes. */
    int read(byte[] b, int off, int len) throws IOException {
        // need throws before any byte is taken, so a short message leaves the position where it
        // was.
        need(len);
        return record.read(b, off, len);
    }

    private void need(int n) throws SSLProtocolException {
        // For example, readUint16 with 1 byte left passes its first need(1) and fails on the
        // second, after one byte has already been read.
        if (record.available() < n) {
            throw new SSLProtocolException("Handshake message too short: "
                + n + " bytes needed, " + record.available() + " left");
        }
    }
}
