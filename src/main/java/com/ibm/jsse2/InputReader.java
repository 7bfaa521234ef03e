/*
 * Owns one InputRecord; the connection passed to the constructor is not kept.
 */
package com.ibm.jsse2;

/**
 * Holds the input record into which a connection reads its inbound records.
 */
final class InputReader {

    final InputRecord record = new InputRecord();

    InputReader(Connection connection) {
    }
}
