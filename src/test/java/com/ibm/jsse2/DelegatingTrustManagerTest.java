/*
 * Checks that DelegatingTrustManager hands each trust check to the first X509TrustManager in its
 * array, and that with none it trusts nothing and accepts no issuer.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

public class DelegatingTrustManagerTest {

    @Test
    public void anonymousSuiteAsksTheFirstX509TrustManagerWithNoChain() throws Exception {
        // A one-slot array, so the anonymous class can record the auth type it was asked with.
        final String[] asked = new String[1];
        X509TrustManager accepting = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                assertNull(chain);
                asked[0] = authType;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
        TrustManager other = new TrustManager() {
        };
        // A plain TrustManager comes first, so delegation has to skip it; the null chain of an
        // anonymous suite must reach the delegate unchanged, as the assertNull inside
        // checkServerTrusted requires.
        new DelegatingTrustManager(new TrustManager[] {other, accepting})
            .checkServerTrusted(null, "DH_anon");
        assertEquals("DH_anon", asked[0]);
    }

    @Test(expected = CertificateException.class)
    public void withoutAnX509TrustManagerNothingIsTrusted() throws Exception {
        // A null array counts as no X509TrustManager: the check throws CertificateException, not
        // NullPointerException.
        new DelegatingTrustManager(null).checkClientTrusted(new X509Certificate[0], "RSA");
    }

    @Test
    public void withoutAnX509TrustManagerNoIssuerIsAccepted() {
        // An empty array gives an empty issuer array, not null.
        assertEquals(0, new DelegatingTrustManager(new TrustManager[0]).getAcceptedIssuers().length);
    }
}
