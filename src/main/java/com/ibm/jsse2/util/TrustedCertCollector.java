package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class TrustedCertCollector {

	private TrustedCertCollector(){
	}

    /**
     * Return false only if the certificate has expired at the given date.
     */
    private static boolean isNotExpired(X509Certificate certificate, Date date) {
        try {
            certificate.checkValidity(date);
            return true;
        } catch (CertificateExpiredException e) {
            return false;
        } catch (CertificateNotYetValidException e) {
            return true;
        }
    }
	
    /**
     * Scan a KeyStore for certificates that can be used as
     * trust anchors. Certificates are taken from entries of type
     * "trusted certificate" and, for entries of type "key pair",
     * the first certificate of the chain.
     * @param keyStore a KeyStore
     * @return a set of certificates
     */
    public static Set getTrustedCertificates(KeyStore keyStore) {        
        HashSet trustedCerts = new HashSet();
        try {
            Enumeration aliases = keyStore.aliases();
            while (aliases.hasMoreElements()) {
                String alias = (String) aliases.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    Certificate anchor = keyStore.getCertificate(alias);
                    if (anchor instanceof X509Certificate) {
                        trustedCerts.add(anchor);
                    }
                } else if (keyStore.isKeyEntry(alias)) {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (chain != null && chain.length > 0 && chain[0] instanceof X509Certificate) {
                        trustedCerts.add(chain[0]);
                    }
                }
            }
        } catch (KeyStoreException e) { 
            // ignore: return the certificates collected so far
        }
        return trustedCerts;
    }
}
