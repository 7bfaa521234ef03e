/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates, which
 * are indexed by subject name. The constructor groups the trusted certificates into lists keyed by
 * subject principal. doBuildChain asks buildIssuerChain for a path, which either returns the
 * presented array when one of its certificates is itself trusted, or appends one trusted issuer of
 * the last presented certificate. doBuildChain then walks that chain from the end toward the leaf,
 * checking validity dates, issuer names, signatures and, for every certificate except the leaf,
 * the extension rules in checkExtensions. Each failure is thrown as a ChainValidationException
 * carrying a reason constant and the offending certificate.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.DebugLog;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class CertChainBuilder2 extends CertChainBuilder
{
    static final String EMPTY_STRING_A;
    static final String EMPTY_STRING_B;
    static final String EMPTY_STRING_C;
    static final String EMPTY_STRING_D;
    static final String EMPTY_STRING_E;
    private static final String EMPTY_STRING_F;
    private static final String EMPTY_STRING_G;
    /**
     * Maps each subject X500Principal to the list of trusted certificates with that subject; it is
     * filled once in the constructor and then only read, by buildIssuerChain and findTrustedCert.
     */
    private Map certsBySubject;
    private Collection certificates;
    static final ObjectIdentifier netscapeCertTypeId;
    private static final DebugLog debugLog;
    
    /**
     * Certificates that share a subject go into the same list, so two trusted certificates with
     * one subject give a single entry whose list has size two, and both are tried as issuer
     * candidates.
     */
    CertChainBuilder2(final String variant, final Collection certificates) {
        super(decryptString(""), variant);
        this.certificates = certificates;
        this.certsBySubject = new HashMap();
        for (final X509Certificate x509Certificate : (Collection<X509Certificate>) certificates) {
            final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
            Collection<X509Certificate> value = (Collection<X509Certificate>) this.certsBySubject.get(subjectX500Principal);
            if (value == null) {
                value = new ArrayList<X509Certificate>(2);
                this.certsBySubject.put(subjectX500Principal, value);
            }
            value.add(x509Certificate);
        }
    }
    
    @Override
    public Collection getTrustedCertificates() {
        return this.certificates;
    }
    
    @Override
    X509Certificate[] doBuildChain(final X509Certificate[] certs, final Collection additionalCerts, final Object params) throws CertificateException {
        // An empty or null input is rejected here, before any code indexes into the array.
        if (certs == null || certs.length == 0) {
            throw new CertificateException(decryptString(""));
        }
        // validationDate comes from the superclass; when it is unset the current time is taken
        // once, so every check in this call uses the same instant.
        Date date = this.validationDate;
        if (date == null) {
            date = new Date();
        }
        final X509Certificate[] chain = this.buildIssuerChain(certs, date);
        // Pairs each certificate with the next entry as its issuer; for a three-element chain, i
        // is 1 and then 0, checking chain[1] against chain[2] and then chain[0] against chain[1].
        for (int i = chain.length - 2; i >= 0; --i) {
            final X509Certificate issuerCert = chain[i + 1];
            final X509Certificate cert = chain[i];
            try {
                cert.checkValidity(date);
            }
            catch (CertificateExpiredException e) {
                throw new ChainValidationException(ChainValidationException.EXPIRED, cert);
            }
            catch (CertificateNotYetValidException e) {
                throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, cert);
            }
            // The name comparison runs before signature verification, so a pair with mismatched
            // names is reported as ISSUER_MISMATCH rather than as a signature failure.
            if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                throw new ChainValidationException(ChainValidationException.ISSUER_MISMATCH, cert);
            }
            try {
                cert.verify(issuerCert.getPublicKey());
            }
            catch (GeneralSecurityException e) {
                throw new ChainValidationException(ChainValidationException.SIGNATURE_FAILURE, cert, e);
            }
            // The leaf at index 0 skips the extension checks, which enforce CA rules such as basic
            // constraints and the certificate-signing key usage bit.
            if (i != 0) {
                this.checkExtensions(cert, i);
            }
        }
        // The last element has no issuer inside the chain, so only its dates are checked here. Its
        // extensions are checked only when the chain has more than one element and it is a version
        // 3 certificate.
        final int n = chain.length - 1;
        final X509Certificate lastCert = chain[n];
        try {
            lastCert.checkValidity(date);
            if (n != 0) {
                if (lastCert.getVersion() == 3) {
                    this.checkExtensions(lastCert, chain.length - 1);
                }
            }
        }
        catch (CertificateExpiredException e) {
            throw new ChainValidationException(ChainValidationException.EXPIRED, lastCert);
        }
        catch (CertificateNotYetValidException e) {
            throw new ChainValidationException(ChainValidationException.NOT_YET_VALID, lastCert);
        }
        return chain;
    }
    
    /**
     * Each check removes from the set the critical extension OIDs it handles. Any OID still left
     * afterwards is a critical extension that none of the checks handles, and the certificate is
     * rejected.
     */
    private void checkExtensions(final X509Certificate certificate, final int chainIndex) throws CertificateException {
        Set criticalExtensionOIDs = certificate.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs == null) {
            criticalExtensionOIDs = Collections.EMPTY_SET;
        }
        this.checkBasicConstraints(certificate, criticalExtensionOIDs, chainIndex);
        this.checkKeyUsage(certificate, criticalExtensionOIDs);
        this.checkCertType(certificate, criticalExtensionOIDs);
        if (!criticalExtensionOIDs.isEmpty()) {
            throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, certificate);
        }
    }
    
    private void checkCertType(final X509Certificate x509Certificate, final Set criticalExtensions) throws CertificateException {
        // Behaviour depends on the superclass variant string. One value skips the check entirely.
        // Two groups of values each require a different Netscape cert-type flag and mark that
        // extension as handled. Any other variant is rejected with a CertificateException that
        // names it.
        if (!this.variant.equals(decryptString(""))) {
            if (this.variant.equals(decryptString("")) || this.variant.equals(decryptString(""))) {
                if (!hasNetscapeFlag(x509Certificate, decryptString(""))) {
                    throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, x509Certificate);
                }
                criticalExtensions.remove(decryptString(""));
            }
            else {
                if (!this.variant.equals(decryptString("")) && !this.variant.equals(decryptString(""))) {
                    throw new CertificateException(decryptString("") + this.variant);
                }
                if (!hasNetscapeFlag(x509Certificate, decryptString(""))) {
                    throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, x509Certificate);
                }
                criticalExtensions.remove(decryptString(""));
            }
        }
    }
    
    /**
     * Returns true when the certificate has no Netscape cert-type extension, so a missing
     * extension places no limit on use. Otherwise it returns the value of the named flag, and it
     * returns false when the extension bytes cannot be parsed.
     */
    static boolean hasNetscapeFlag(final X509Certificate x509Certificate, final String flag) {
        try {
            NetscapeCertTypeExtension netscapeCertTypeExtension;
            // For X509CertImpl the parsed extension is read directly. For other implementations,
            // getExtensionValue returns an OCTET STRING wrapping the DER bit string, so the value
            // is unwrapped twice before the extension is built.
            if (x509Certificate instanceof X509CertImpl) {
                netscapeCertTypeExtension = (NetscapeCertTypeExtension)((X509CertImpl)x509Certificate).getExtension(CertChainBuilder2.netscapeCertTypeId);
                if (netscapeCertTypeExtension == null) {
                    return true;
                }
            }
            else {
                final byte[] extensionValue = x509Certificate.getExtensionValue(decryptString(""));
                if (extensionValue == null) {
                    return true;
                }
                netscapeCertTypeExtension = new NetscapeCertTypeExtension(new DerValue(new DerInputStream(extensionValue).getOctetString()).getUnalignedBitString().toByteArray());
            }
            return (Boolean) netscapeCertTypeExtension.get(flag);
        }
        catch (IOException ex) {
            return false;
        }
    }
    
    /**
     * getBasicConstraints gives -1 for a certificate that is not a CA, which fails at once;
     * otherwise it gives the path length limit. chainIndex - 1 counts the CA certificates below
     * this one, not counting the leaf: at index 3 with a limit of 1, 2 > 1 fails.
     */
    private void checkBasicConstraints(final X509Certificate certificate, final Set criticalExtensions, final int chainIndex) throws CertificateException {
        criticalExtensions.remove(decryptString(""));
        final int basicConstraints = certificate.getBasicConstraints();
        if (basicConstraints < 0) {
            throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, certificate);
        }
        if (chainIndex - 1 > basicConstraints) {
            throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, certificate);
        }
    }
    
    /**
     * Bit 5 of the X.509 key usage array is keyCertSign. A certificate without the extension (null
     * array) passes, but one whose array is shorter than six entries or has that bit clear fails.
     */
    private void checkKeyUsage(final X509Certificate certificate, final Set criticalExtensions) throws CertificateException {
        criticalExtensions.remove(decryptString(""));
        criticalExtensions.remove(decryptString(""));
        final boolean[] keyUsage = certificate.getKeyUsage();
        if (keyUsage != null && (keyUsage.length < 6 || !keyUsage[5])) {
            throw new ChainValidationException(decryptString(""), ChainValidationException.CONSTRAINT_VIOLATION, certificate);
        }
    }
    
    /**
     * A certificate counts as trusted only when it exactly matches one in the trusted set. If any
     * presented certificate is trusted, the input array is returned unchanged. Otherwise the
     * result is a copy of the input plus exactly one trusted issuer of the last certificate. Only
     * that single step is tried, with no further issuers chained.
     */
    private X509Certificate[] buildIssuerChain(final X509Certificate[] array, final Date date) throws CertificateException {
        final ArrayList list = new ArrayList<X509Certificate>(array.length);
        for (int i = 0; i < array.length; ++i) {
            final X509Certificate trustedCert = this.findTrustedCert(array[i]);
            if (trustedCert != null) {
                if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                    System.out.println(decryptString(""));
                    System.out.println(trustedCert);
                }
                return array;
            }
        }
        for (int j = 0; j < array.length; ++j) {
            list.add(array[j]);
            if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                System.out.println(decryptString("") + array[j].toString());
            }
        }
        // A self-signed last certificate that was not found in the trusted set cannot be extended,
        // so it falls through to NO_CHAIN.
        final X509Certificate lastCert = array[array.length - 1];
        final X500Principal subjectX500Principal = lastCert.getSubjectX500Principal();
        final X500Principal issuerX500Principal = lastCert.getIssuerX500Principal();
        if (!subjectX500Principal.equals(issuerX500Principal)) {
            final List issuers = (List) this.certsBySubject.get(issuerX500Principal);
            if (issuers != null) {
                for (final X509Certificate candidate : (List<X509Certificate>) issuers) {
                    // A candidate must be valid on the given date and its key must verify the last
                    // certificate's signature. The first candidate that passes is used; a failure
                    // is only logged, so the next candidate with the same subject is still tried.
                    try {
                        candidate.checkValidity(date);
                        lastCert.verify(candidate.getPublicKey());
                        list.add(candidate);
                        if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(candidate);
                        }
                        return (X509Certificate[]) list.toArray(CertChainBuilder2.EMPTY_CERTIFICATES);
                    }
                    catch (CertificateExpiredException e) {
                        if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(candidate);
                        }
                    }
                    catch (CertificateNotYetValidException e) {
                        if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(candidate);
                        }
                    }
                    catch (GeneralSecurityException e) {
                        if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
                            System.out.println(decryptString(""));
                            System.out.println(candidate);
                        }
                    }
                }
            }
        }
        if (CertChainBuilder2.debugLog != null && DebugLog.isEnabled(decryptString(""))) {
            System.out.println(decryptString(""));
        }
        // Reached when nothing was trusted and no issuer candidate passed, including when no
        // trusted certificate has the issuer's name.
        throw new ChainValidationException(ChainValidationException.NO_CHAIN);
    }
    
    /**
     * The subject lookup narrows the search, and equals then compares whole certificates, so a
     * different certificate that shares the name is not treated as trusted.
     */
    private X509Certificate findTrustedCert(final X509Certificate x509Certificate) {
        final X500Principal subjectX500Principal = x509Certificate.getSubjectX500Principal();
        final List<X509Certificate> list = (List<X509Certificate>) this.certsBySubject.get(subjectX500Principal);
        if (list == null) {
            return null;
        }
        for (final X509Certificate candidate : list) {
            if (candidate.equals(x509Certificate)) {
                return x509Certificate;
            }
        }
        return null;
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
     * The key depends on the position modulo 5; for example, position 7 gives 7 % 5 = 2, so the
     * key is 105.
     */
    private static int get_key(final int n) {
        switch (n % 5) {
            case 0: {
                return 9;
            }
            case 1: {
                return 109;
            }
            case 2: {
                return 105;
            }
            case 3: {
                return 13;
            }
            default: {
                return 109;
            }
        }
    }
    
    static {
        EMPTY_STRING_A = "";
        EMPTY_STRING_B = "";
        EMPTY_STRING_C = "";
        EMPTY_STRING_D = "";
        EMPTY_STRING_E = "";
        EMPTY_STRING_F = "";
        EMPTY_STRING_G = "";
        netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;
        debugLog = DebugLog.create(decryptString(""));
    }
}
