/*
 * Checks an end-entity certificate against the purpose of its variant. A TLS client's certificate
 * must allow digital signatures, client authentication and the ssl_client Netscape type. For a TLS
 * server, the key-usage bit depends on the key exchange given in params, then server
 * authentication and ssl_server are checked. The generic variant checks nothing. Each failed check
 * throws a CertificateException that names the subject.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Checks that an end-entity certificate may be used for the purpose of
 * its variant: a TLS client, a TLS server, or any purpose. The key usage,
 * extended key usage and Netscape certificate type extensions are read
 * from the standard {@link X509Certificate} getters. The same check serves
 * every chain builder type.
 */
public final class CertValidator {

    /** Variant that accepts a certificate for any purpose. */
    public static final String VAR_GENERIC = "generic";

    /** Variant for certificates of TLS clients. */
    public static final String VAR_TLS_CLIENT = "tls client";

    /** Variant for certificates of TLS servers. */
    public static final String VAR_TLS_SERVER = "tls server";

    private static final String OID_ANY_USAGE = "2.5.29.37.0";
    private static final String OID_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String OID_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String OID_NETSCAPE_SGC = "2.16.840.1.113730.4.1";
    private static final String OID_MICROSOFT_SGC = "1.3.6.1.4.1.311.10.3.3";

    /**
     * Indexes into the array that X509Certificate.getKeyUsage returns: digitalSignature,
     * keyEncipherment and keyAgreement.
     */
    private static final int DIGITAL_SIGNATURE = 0;
    private static final int KEY_ENCIPHERMENT = 2;
    private static final int KEY_AGREEMENT = 4;

    private final String variant;

    private CertValidator(String variant) {
        this.variant = variant;
    }

    /**
     * Returns the validator of a variant.
     * @param type the chain builder's validator type
     * @param variant one of the VAR_ names
     * @throws IllegalArgumentException if the variant is not known
     */
    public static CertValidator getInstance(String type, String variant) {
        // Comparing from the constants means a null variant fails with IllegalArgumentException
        // instead of a NullPointerException.
        if (!VAR_GENERIC.equals(variant) && !VAR_TLS_CLIENT.equals(variant)
                && !VAR_TLS_SERVER.equals(variant)) {
            throw new IllegalArgumentException("Unknown validator variant: " + variant);
        }
        return new CertValidator(variant);
    }

    /**
     * Checks the end-entity certificate of a chain.
     * @param cert the end-entity certificate
     * @param params the TLS key exchange (authType) of a server check, or null
     * @throws CertificateException if the certificate may not be used so
     */
    public void validate(X509Certificate cert, Object params)
            throws CertificateException {
        // The generic variant matches neither branch, so it accepts any certificate.
        if (variant.equals(VAR_TLS_CLIENT)) {
            checkKeyUsage(cert, DIGITAL_SIGNATURE);
            checkExtendedKeyUsage(cert, OID_CLIENT_AUTH);
            checkNetscapeType(cert, "ssl_client");
        } else if (variant.equals(VAR_TLS_SERVER)) {
            // params has to be a String or null; a null or unlisted authType checks no key usage,
            // but extended key usage and the Netscape type are still checked.
            String authType = (String) params;
            if ("RSA".equals(authType)) {
                checkKeyUsage(cert, KEY_ENCIPHERMENT);
            } else if ("RSA_EXPORT".equals(authType)) {
                // the server key encrypts, or signs an ephemeral key
                if (!hasKeyUsage(cert, KEY_ENCIPHERMENT)) {
                    // Digital signature is checked only when key encipherment is missing, so
                    // either bit is enough.
                    checkKeyUsage(cert, DIGITAL_SIGNATURE);
                }
            } else if ("DHE_RSA".equals(authType) || "DHE_DSS".equals(authType)) {
                checkKeyUsage(cert, DIGITAL_SIGNATURE);
            } else if ("DH_RSA".equals(authType) || "DH_DSS".equals(authType)) {
                // Static DH certificates use their key for key agreement, not for signing.
                checkKeyUsage(cert, KEY_AGREEMENT);
            }
            checkExtendedKeyUsage(cert, OID_SERVER_AUTH);
            checkNetscapeType(cert, "ssl_server");
        }
    }

    private static boolean hasKeyUsage(X509Certificate cert, int bit) {
        boolean[] keyUsage = cert.getKeyUsage();
        // A null array means the certificate has no key-usage extension, which allows any use; an
        // array too short for the bit counts as not set, so a length-3 array fails bit 4.
        return keyUsage == null || (keyUsage.length > bit && keyUsage[bit]);
    }

    private static void checkKeyUsage(X509Certificate cert, int bit)
            throws CertificateException {
        if (!hasKeyUsage(cert, bit)) {
            throw new CertificateException("Key usage does not permit use: bit "
                + bit + " is not set in " + cert.getSubjectX500Principal());
        }
    }

    private static void checkExtendedKeyUsage(X509Certificate cert, String purpose)
            throws CertificateException {
        List usages;
        try {
            usages = cert.getExtendedKeyUsage();
        } catch (CertificateParsingException e) {
            throw new CertificateException("Unreadable extended key usage", e);
        }
        // No extension, the purpose itself or anyExtendedKeyUsage each allow the use.
        if (usages == null || usages.contains(purpose) || usages.contains(OID_ANY_USAGE)) {
            return;
        }
        // Either SGC purpose is also accepted in place of server authentication, but never for
        // clients.
        if (purpose.equals(OID_SERVER_AUTH)
                && (usages.contains(OID_NETSCAPE_SGC) || usages.contains(OID_MICROSOFT_SGC))) {
            return;
        }
        throw new CertificateException("Extended key usage does not permit use for "
            + purpose + " in " + cert.getSubjectX500Principal());
    }

    private static void checkNetscapeType(X509Certificate cert, String flag)
            throws CertificateException {
        // The check passes or fails on what CertChainBuilder2.hasNetscapeFlag reports for this
        // certificate and flag.
        if (!CertChainBuilder2.hasNetscapeFlag(cert, flag)) {
            throw new CertificateException("Netscape certificate type does not permit "
                + flag + " in " + cert.getSubjectX500Principal());
        }
    }
}
