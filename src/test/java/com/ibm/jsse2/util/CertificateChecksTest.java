/*
 * Checks the certificate helpers in util against one self-signed certificate made once for the
 * whole class. The tests cover trust anchors taken from a key store, host name matching against a
 * subject alternative name, and CertValidator's key usage and extended key usage checks for a TLS
 * server.
 */
package com.ibm.jsse2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.ibm.jsse2.TestKeys;

public class CertificateChecksTest {

    private static KeyStore keys;
    private static X509Certificate cert;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = TestKeys.keyPair("san=ip:127.0.0.1", "ku=digitalSignature",
            "eku=clientAuth");
        cert = (X509Certificate) keys.getCertificate("key");
    }

    @Test
    public void trustAnchorsIncludeKeyEntriesAndTrustedCertificates() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty store.
        store.load(null, null);
        X509Certificate other = (X509Certificate) TestKeys.keyPair().getCertificate("key");
        store.setCertificateEntry("trusted", other);
        store.setKeyEntry("key", keys.getKey("key", TestKeys.PASSWORD),
            TestKeys.PASSWORD, keys.getCertificateChain("key"));
        // Both kinds of entry count: the certificate of a trusted-certificate entry and the first
        // certificate of a key entry's chain, two in all.
        Set anchors = TrustedCertCollector.getTrustedCertificates(store);
        assertEquals(2, anchors.size());
        assertTrue(anchors.contains(other) && anchors.contains(cert));
    }

    @Test
    public void ipLiteralMatchesSubjectAlternativeName() throws Exception {
        // Passes when verify returns without throwing.
        CertHostnameVerifier.forMode(CertHostnameVerifier.STRICT_MODE).verify("127.0.0.1", cert);
    }

    @Test
    public void serverKeyUsageMustFitTheKeyExchange() {
        // digitalSignature only: fine for signed ephemeral keys, not for RSA key transport
        assertRejected(CertValidator.VAR_TLS_SERVER, "RSA");
        // DH_RSA is refused as well, although it is not RSA key transport.
        assertRejected(CertValidator.VAR_TLS_SERVER, "DH_RSA");
    }

    @Test
    public void extendedKeyUsageMustAllowThePurpose() {
        // clientAuth only: refused for a server, whatever the key exchange
        assertRejected(CertValidator.VAR_TLS_SERVER, "DHE_RSA");
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownVariantIsRefused() {
        // A variant name that CertValidator does not know gives IllegalArgumentException at
        // getInstance, before any validation.
        CertValidator.getInstance("PKIX", "code signing");
    }

    /**
     * Only a CertificateException counts as a refusal; any other exception fails the test.
     */
    private static void assertRejected(String variant, String authType) {
        try {
            CertValidator.getInstance("PKIX", variant).validate(cert, authType);
            fail("accepted for " + authType);
        } catch (CertificateException expected) {
        }
    }
}
