/*
 * Maps a one-byte TLS alert description to its name, and to the SSLException subclass that a
 * failing connection throws. createException takes its message from the reason first, then from
 * the cause, then from the alert name. It then chooses the exception type by the alert and chains
 * the cause. createPeerException follows the same path with no cause.
 */
package com.ibm.jsse2;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

/**
 * Names of the TLS alert descriptions, and the exceptions that a connection
 * ends with when it sends or receives a fatal alert.
 */
final class AlertCodes {

    private AlertCodes() {
    }

    /**
     * Gives the alert's name for messages. A byte that is not listed is shown as its unsigned
     * value, so (byte) -1 reads as unknown alert 255 rather than -1.
     */
    static String describe(byte alert) {
        switch (alert) {
        case 0: return "close_notify";
        case 10: return "unexpected_message";
        case 20: return "bad_record_mac";
        case 21: return "decryption_failed";
        case 22: return "record_overflow";
        case 30: return "decompression_failure";
        case 40: return "handshake_failure";
        case 41: return "no_certificate";
        case 42: return "bad_certificate";
        case 43: return "unsupported_certificate";
        case 44: return "certificate_revoked";
        case 45: return "certificate_expired";
        case 46: return "certificate_unknown";
        case 47: return "illegal_parameter";
        case 48: return "unknown_ca";
        case 49: return "access_denied";
        case 50: return "decode_error";
        case 51: return "decrypt_error";
        case 60: return "export_restriction";
        case 70: return "protocol_version";
        case 71: return "insufficient_security";
        case 80: return "internal_error";
        case 90: return "user_canceled";
        case 100: return "no_renegotiation";
        case 110: return "unsupported_extension";
        default: return "unknown alert " + (alert & 0xff);
        }
    }

    /**
     * Returns the exception for a fatal alert that this side sends.
     * @param reason what went wrong, or null to tell it by the cause or the alert
     */
    static SSLException createException(byte alert, Throwable cause, String reason) {
        // With no reason given, the cause's toString wins over the alert name. For example, alert
        // 40 with no cause gives the message handshake_failure.
        if (reason == null) {
            reason = cause != null ? cause.toString() : describe(alert);
        }
        SSLException e;
        // Alerts about malformed records or messages become SSLProtocolException, and alerts about
        // the handshake's outcome become SSLHandshakeException. The rest, including close_notify,
        // internal_error and any unknown byte, become a plain SSLException.
        switch (alert) {
        case 10: case 20: case 21: case 22: case 47: case 50:
            e = new SSLProtocolException(reason);
            break;
        case 40: case 41: case 42: case 43: case 44: case 45: case 46:
        case 48: case 49: case 51: case 70: case 71:
            e = new SSLHandshakeException(reason);
            break;
        default:
            e = new SSLException(reason);
            break;
        }
        // The exceptions above are built from a message alone, so initCause here sets the cause
        // for the first time and does not throw.
        if (cause != null) {
            e.initCause(cause);
        }
        return e;
    }

    /** Returns the exception for a fatal alert received from the peer. */
    static SSLException createPeerException(byte alert, String reason) {
        return createException(alert, null, reason);
    }
}
