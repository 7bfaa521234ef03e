/*
 * Shared key exchange, bulk cipher and MAC descriptors that CipherSuite reaches by implementing
 * this interface. Code compares them by reference, for example in isAvailableFor and isSupported,
 * so each constant is the single instance for its kind.
 */
package com.ibm.jsse2;

interface CipherSuites {
    /**
     * supported=false means any suite built on this exchange is disabled.
     */
    CipherSuite.KeyExchange NULL_KX = new CipherSuite.KeyExchange("NULL", false);

    CipherSuite.KeyExchange RSA_KX = new CipherSuite.KeyExchange("RSA", true);

    CipherSuite.KeyExchange RSA_EXPORT_KX = new CipherSuite.KeyExchange("RSA_EXPORT", true);

    CipherSuite.KeyExchange DH_RSA_KX = new CipherSuite.KeyExchange("DH_RSA", false);

    CipherSuite.KeyExchange DH_DSS_KX = new CipherSuite.KeyExchange("", false);

    CipherSuite.KeyExchange DHE_DSS_KX = new CipherSuite.KeyExchange("", true);

    CipherSuite.KeyExchange DHE_RSA_KX = new CipherSuite.KeyExchange("", true);

    CipherSuite.KeyExchange DH_ANON_KX = new CipherSuite.KeyExchange("DH_anon", true);

    /**
     * Uses the five-argument constructor, so it counts as exportable with zero key, expanded key
     * and IV lengths.
     */
    CipherSuite.CipherSuiteInfo NULL_CIPHER = new CipherSuite.CipherSuiteInfo("NULL", 0, 0, 0, true);

    CipherSuite.CipherSuiteInfo RC4_40_CIPHER = new CipherSuite.CipherSuiteInfo("", 5, 16, 0, true);

    CipherSuite.CipherSuiteInfo RC2_40_CIPHER = new CipherSuite.CipherSuiteInfo("", 5, 16, 8, true);

    CipherSuite.CipherSuiteInfo DES40_CIPHER = new CipherSuite.CipherSuiteInfo("DES/40", 5, 8, 8, true);

    CipherSuite.CipherSuiteInfo RC4_128_CIPHER = new CipherSuite.CipherSuiteInfo("", 16, 0, true);

    CipherSuite.CipherSuiteInfo DES_CIPHER = new CipherSuite.CipherSuiteInfo("DES", 8, 8, true);

    CipherSuite.CipherSuiteInfo TRIPLE_DES_CIPHER = new CipherSuite.CipherSuiteInfo("", 24, 8, true);

    /**
     * available=false would disable any suite that used it.
     */
    CipherSuite.CipherSuiteInfo IDEA_CIPHER = new CipherSuite.CipherSuiteInfo("IDEA", 16, 8, false);

    CipherSuite.CipherSuiteInfo AES128_CIPHER = new CipherSuite.CipherSuiteInfo("AES/128", 16, 16, true);

    /**
     * Reference identity with this constant triggers the runtime probe in isSupported.
     */
    CipherSuite.CipherSuiteInfo AES256_CIPHER = new CipherSuite.CipherSuiteInfo("AES/256", 32, 16, true);

    /**
     * Two suffix rules in the CipherSuite constructor both map to this zero-length MAC.
     */
    CipherSuite.MacParams MAC_NULL = new CipherSuite.MacParams("NULL", 0);

    CipherSuite.MacParams MAC_MD5 = new CipherSuite.MacParams("", 16);

    CipherSuite.MacParams MAC_SHA = new CipherSuite.MacParams("SHA", 20);
}
