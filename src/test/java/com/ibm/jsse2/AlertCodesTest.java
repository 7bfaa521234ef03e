/*
 * Checks how AlertCodes turns a TLS alert code into an exception: the exception's class follows
 * the alert, a given cause is kept, and a peer's alert is named in the message.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;

import org.junit.Test;

public class AlertCodesTest {

    @Test
    public void aFatalAlertEndsInTheExceptionOfItsKind() {
        CertificateException cause = new CertificateException("expired");
        SSLException handshake = AlertCodes.createException((byte) 45, cause, null);
        assertTrue(handshake instanceof SSLHandshakeException);
        assertSame(cause, handshake.getCause());
        assertTrue(AlertCodes.createException((byte) 20, null, "bad mac") instanceof SSLProtocolException);
        // Compared by exact class, since SSLHandshakeException and SSLProtocolException are
        // SSLExceptions too; 80 with no cause and no message gives the plain base class.
        assertEquals(SSLException.class, AlertCodes.createException((byte) 80, null, null).getClass());
    }

    @Test
    public void aPeerAlertIsToldByItsName() {
        assertEquals("handshake_failure", AlertCodes.createPeerException((byte) 40, null).getMessage());
        // (byte) 200 is -56 as a signed byte, yet the text shows 200, so describe reads the code
        // unsigned.
        assertEquals("unknown alert 200", AlertCodes.describe((byte) 200));
    }
}
