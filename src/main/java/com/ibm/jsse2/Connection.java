/*
 * Decouples the handshake code from the socket or engine it runs on. Handshake messages reach the
 * peer through writeRecord and flush under getLock, and errors end the connection through the fail
 * methods. The verify data, certificate hash and secure renegotiation flag carry what one
 * handshake agreed on to the next.
 */
package com.ibm.jsse2;

import java.io.IOException;

import javax.net.ssl.SSLException;

/**
 * The side of a TLS connection that a handshaker works through: it sends
 * records and alerts, switches the record protection, and keeps the state
 * that a renegotiation checks against the previous handshake.
 */
interface Connection {

    /** Returns the lock that orders the outbound records. */
    Object getLock();

    /** Protects and queues a record for sending. */
    void writeRecord(RecordOutput record) throws IOException;

    /** Ends the records queued so far. */
    void flush() throws IOException;

    /** Switches outbound records to the negotiated cipher and MAC. */
    void setOutboundSpecs() throws SSLException;

    void setProtocolVersion(ProtocolVersion version);

    /** Returns the reader of inbound records. */
    InputReader getInputReader();

    /** Sends a warning alert. */
    void sendAlert(byte alert) throws IOException;

    /** Sends a fatal alert and throws the error it ends the connection with. */
    void failWithAlert(byte alert, String reason) throws SSLException;

    void failWithCause(byte alert, Throwable cause) throws SSLException;

    void failWithAlertAndCause(byte alert, String reason, Throwable cause) throws SSLException;

    /** Returns the peer's host name. */
    String getHost();

    /** Returns the peer's port. */
    int getPort();

    /** Returns the identifier of the session now in use. */
    ByteArray getSessionId();

    /** Whether the previous handshake agreed on secure renegotiation. */
    boolean isSecureRenegotiation();

    /**
     * Set after a handshake so that the next one can check against it.
     */
    void setSecureRenegotiation(boolean secureRenegotiation);

    /** The client's Finished verify data of the previous handshake. */
    byte[] getClientVerifyData();

    /**
     * Stored after a handshake for the next handshake to check against.
     */
    void setClientVerifyData(byte[] clientVerifyData);

    /** The server's Finished verify data of the previous handshake. */
    byte[] getServerVerifyData();

    /**
     * Stored after a handshake for the next handshake to check against.
     */
    void setServerVerifyData(byte[] serverVerifyData);

    /** The hash of the peer's certificate in the previous handshake. */
    byte[] getPeerCertHash();

    /**
     * Stored after a handshake for the next handshake to check against.
     */
    void setPeerCertHash(byte[] certificateHash);
}
