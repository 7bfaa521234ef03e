package com.ibm.jsse2.util;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidator;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Certificate chain builder that validates and builds chains with a
 * {@link CertPathValidator} and a {@link CertPathBuilder}, using
 * {@link PKIXBuilderParameters} that hold the trust anchors.
 */
public final class PkixChainBuilder extends CertChainBuilder {
    private static final boolean DISABLE_REVOCATION = true;
    
    /** The set of trust anchors known as certificates, not
     * TrustAnchor objects. */
    private final Set trustedCerts; 
    private final PKIXBuilderParameters params;
    private Set trustedSubjects;
    private CertificateFactory certFactory;

    PkixChainBuilder(String variant, Collection trustAnchors){
        super(decodeString14(""), variant);
        
        if (trustAnchors instanceof Set){
            this.trustedCerts = (Set) trustAnchors;
        } else {
            this.trustedCerts = new HashSet(trustAnchors);
        }
    
        Set anchors = new HashSet();
        for (Iterator it = trustAnchors.iterator(); it.hasNext();){
            X509Certificate cert = (X509Certificate) it.next();
            
            TrustAnchor anchor = new TrustAnchor(cert, null);
            anchors.add(anchor);
        }
        
        try {
            this.params = new PKIXBuilderParameters(anchors, null);
        } catch (InvalidAlgorithmParameterException e){
            throw new RuntimeException
                (decodeString14("") + e.toString(), e);
        }
        
        disableRevocation(variant);
        initCertificates();
    }
    
    PkixChainBuilder(String variant, PKIXBuilderParameters params){
        super(decodeString14(""), variant);
        
        trustedCerts = new HashSet();
        for (Iterator it = params.getTrustAnchors().iterator();
            it.hasNext();){
            
            TrustAnchor anchor = (TrustAnchor) it.next();
            X509Certificate cert = anchor.getTrustedCert();
            
            if (cert != null){
                trustedCerts.add(cert);
            }
        }
        
        this.params = params;
        initCertificates();
    }
 
    private void initCertificates(){
        trustedSubjects = new HashSet();
        for (Iterator it = trustedCerts.iterator(); it.hasNext();){
            X509Certificate cert= (X509Certificate)it.next();
            trustedSubjects.add(cert.getSubjectX500Principal());
        }

        try {
            this.certFactory = CertificateFactory.getInstance
                    (decodeString14(""), decodeString14(""));
        } catch (CertificateException e) {
            throw new RuntimeException
                (decodeString14(""), e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException
                (decodeString14(""), e);
        }
    }

    public Collection getTrustedCertificates(){
        return trustedCerts;
    }

    private void disableRevocation(String variant){
        if (DISABLE_REVOCATION){
            params.setRevocationEnabled(false);
        }
    }
    
    /**
     * Return the PKIX builder parameters used by this certificate
     * builder.
     * @return the builder parameters
     */
    public PKIXBuilderParameters getParameters(){
        return params;
    }

    /**
     * If the end-entity certificate is a trusted certificate,
     * return that certificate without performing any other
     * validation. If a trusted certificate is in the chain, validate the
     * partial chain that precedes it. If the last certificate is
     * issued by a trusted subject and is not self-issued, validate
     * the chain. Otherwise, attempt to construct a new chain that
     * ends in a trust anchor.
     *
     * @param certs a certificate chain
     * @param additionalCerts additional certificates offered to the
     * builder when a new chain is constructed, may be null
     * @param params not used by this implementation
     * @return an X509Certificate[] containing the constructed certificate
     * chain.
     *
     * @throws CertificateException if the certificate chain is not valid,
     * does not contain a trust anchor, or cannot be constructed.
     */
    X509Certificate[] doBuildChain(X509Certificate[] certs,
        Collection additionalCerts, Object params)
        
        throws CertificateException {        
        if (certs == null || certs.length == 0){
            throw new CertificateException(decodeString14(""));
        }
        
        for (int i = 0; i < certs.length; i++){
            if (trustedCerts.contains(certs[i])){
                if (i == 0){
                    // the end-entity certificate itself is trusted
                    return new X509Certificate[]{certs[0]};
                }
                else {
                    X509Certificate[] subChain = new X509Certificate[i];
                    System.arraycopy(certs, 0, subChain, 0, i);
                    return validatePath(subChain);
                }
            }
        }
        
        X509Certificate ca = certs[certs.length-1];
        X500Principal caIssuer = ca.getIssuerX500Principal();
        X500Principal caSubject = ca.getSubjectX500Principal();
        if (trustedSubjects.contains(caIssuer) && !caIssuer.equals(caSubject)){
            return validatePath(certs);
        }
        else {
            return buildPath(certs, additionalCerts);
        }
    }
    
    private static X509Certificate[] appendTrustAnchor(
        CertPath certPath, TrustAnchor trustAnchor)
        
        throws CertificateException {
        
        List certList = certPath.getCertificates();
        X509Certificate[] chain = new X509Certificate[certList.size() + 1];
        certList.toArray(chain);
        
        X509Certificate cert = trustAnchor.getTrustedCert();
        if (cert == null){
            // the trust anchor has no certificate to append to the chain
            throw new ChainValidationException(decodeString14(""));
        }
        
        chain[chain.length - 1] = cert;
        return chain;
    }

    /**
     * Apply the validation date, if one is set.
     */    
    private void applyDate(PKIXBuilderParameters params){
        Date validationDate = this.validationDate;
        if (validationDate != null){
            params.setDate(validationDate);
        }
    }

    /**
     * Test whether the partial chain validates.
     * @param certs a partial certificate chain whose issuer is trusted.
     * @return a complete certificate chain
     */
    private X509Certificate[] validatePath(X509Certificate[] certs) 
    throws CertificateException{
        try {
            // copy the parameters so that setting the date does not change the shared ones
            PKIXBuilderParameters params = 
                    (PKIXBuilderParameters) this.params.clone();

            applyDate(params);
            
            CertPathValidator validator = CertPathValidator.getInstance
                    (decodeString14(""), decodeString14(""));
            CertPath certPath = certFactory.generateCertPath(Arrays.asList(certs));
            PKIXCertPathValidatorResult result = 
                (PKIXCertPathValidatorResult) 
                    validator.validate(certPath, params);
            
            return appendTrustAnchor(certPath, result.getTrustAnchor());
            
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException
                (decodeString14("") + e.toString(), e);
        }    
    }

    /*
     * Build a complete chain for the peer's certificates. The peer's
     * certificates and the additional certificates are offered to the
     * CertPathBuilder through a CertStore.
     */
    private X509Certificate[] buildPath(
        X509Certificate[] certs, Collection additionalCerts) 
    throws CertificateException {

        try {
            // copy the parameters so that setting the date does not change the shared ones
            PKIXBuilderParameters params = 
                (PKIXBuilderParameters) this.params.clone();
            applyDate(params);

            // The chain must end in the end-entity certificate.
            X509CertSelector targetSelector = new X509CertSelector();
            targetSelector.setCertificate(certs[0]);
            params.setTargetCertConstraints(targetSelector);
            
        
            Collection additionalCertificates = new ArrayList();
            
            // Incoming certificates first, then the additional ones.
            additionalCertificates.addAll(Arrays.asList(certs));
            if (additionalCerts != null){
                additionalCertificates.addAll(additionalCerts);
            }
            
            CertStore certStore = CertStore.getInstance(
                    decodeString14(""), 
                    new CollectionCertStoreParameters(additionalCertificates), 
                    decodeString14(""));
            params.addCertStore(certStore);
        
            CertPathBuilder builder;
            builder = CertPathBuilder.getInstance
                (decodeString14(""), decodeString14(""));
            PKIXCertPathBuilderResult result = 
                (PKIXCertPathBuilderResult) builder.build(params);
            
            return appendTrustAnchor(result.getCertPath(), 
                result.getTrustAnchor());
        } catch (GeneralSecurityException e) {
            throw new ChainValidationException
                (decodeString14("") + e.toString(), e);
        } 
    }

    /*
     * Decodes an obfuscated string literal.
     */
    private static String decodeString14(String crypto) {
        char[] byteData = crypto.toCharArray();
        int length = byteData.length;
        int i = 0;
        do {
                switch (i % 5) {

                        case 0: byteData[i] = (char)(byteData[i] ^ 84); break;
                        case 1: byteData[i] = (char)(byteData[i] ^ 22); break;
                        case 2: byteData[i] = (char)(byteData[i] ^ 52); break;
                        case 3: byteData[i] = (char)(byteData[i] ^ 21); break;
                        default: byteData[i] = (char)(byteData[i] ^ 51); break;
                }
                i++;
        } while (i < length);
        return new String(byteData);
    }

}
