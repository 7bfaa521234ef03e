/*
 * Owns one RecordOutput of application data content type; the connection passed to the constructor
 * is not kept.
 */
package com.ibm.jsse2;

/**
 * Holds the output record in which a connection builds its outbound
 * application data records.
 */
final class OutputWriter {

    final RecordOutput record = new RecordOutput(RecordConstants.CONTENT_APPLICATION_DATA);

    OutputWriter(Connection connection) {
    }
}
