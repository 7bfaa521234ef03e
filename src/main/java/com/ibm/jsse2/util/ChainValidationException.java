/*
 * A CertificateException subclass that carries a reason object and the certificate concerned,
 * along with the usual message and an optional cause. The static reason constants are the values
 * the chain builder passes as reason, and callers read them back with getReason and
 * getCertificate. The two constructors that take only a message, and optionally a cause, leave
 * reason and certificate null.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class ChainValidationException extends CertificateException
{
    /**
     * The constructors receive these same objects as their reason argument, so callers can compare
     * getReason() against them.
     */
    public static final Object NO_CHAIN;
    public static final Object UNTRUSTED_CERT;
    public static final Object CONSTRAINT_VIOLATION;
    public static final Object EXPIRED;
    public static final Object NOT_YET_VALID;
    public static final Object SIGNATURE_FAILURE;
    public static final Object ISSUER_MISMATCH;
    private Object reason;
    private X509Certificate certificate;
    
    public ChainValidationException(final String s) {
        super(s);
    }
    
    public ChainValidationException(final String s, final Throwable t) {
        super(s);
        this.initCause(t);
    }
    
    public ChainValidationException(final Object reason) {
        this(reason, null);
    }
    
    /**
     * The reason also becomes the message through a String cast, so any reason object that is not
     * a String and not null throws ClassCastException.
     */
    public ChainValidationException(final Object reason, final X509Certificate certificate) {
        super((String)reason);
        this.reason = reason;
        this.certificate = certificate;
    }
    
    public ChainValidationException(final Object reason, final X509Certificate x509Certificate, final Throwable t) {
        this(reason, x509Certificate);
        this.initCause(t);
    }
    
    /**
     * Takes a separate message, so the reason need not be a String here.
     */
    public ChainValidationException(final String s, final Object reason, final X509Certificate certificate) {
        super(s);
        this.reason = reason;
        this.certificate = certificate;
    }
    
    public ChainValidationException(final String s, final Object reason, final X509Certificate x509Certificate, final Throwable t) {
        this(s, reason, x509Certificate);
        this.initCause(t);
    }
    
    public Object getReason() {
        return this.reason;
    }
    
    public X509Certificate getCertificate() {
        return this.certificate;
    }
    
    // XORs every character with a key cycling over five values
    private static String decryptString(final String s) {
        final char[] charArray = s.toCharArray();
        int i = 0;
        do {
            charArray[i] ^= (char)get_key(i);
            ++i;
        } while (i < charArray.length);
        return new String(charArray);
    }
    
    /**
     * The key depends on the position modulo 5; for example, position 9 gives 9 % 5 = 4, which is
     * the default branch, so the key is 4.
     */
    private static int get_key(final int n) {
        switch (n % 5) {
            case 0: {
                return 125;
            }
            case 1: {
                return 89;
            }
            case 2: {
                return 93;
            }
            case 3: {
                return 65;
            }
            default: {
                return 4;
            }
        }
    }
    
    static {
        NO_CHAIN = decryptString("");
        UNTRUSTED_CERT = decryptString("");
        CONSTRAINT_VIOLATION = decryptString("");
        EXPIRED = decryptString("");
        NOT_YET_VALID = decryptString("");
        SIGNATURE_FAILURE = decryptString("");
        ISSUER_MISMATCH = decryptString("");
    }
}
