package com.ibm.jsse2.util;

import com.ibm.jsse2.DebugLog;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

/**
 * Build and validate X.509 certificate chains.
 */
public abstract class CertChainBuilder {
    static final X509Certificate[] EMPTY_CERTIFICATES
        = new X509Certificate[0];

    public static final String ALGORITHM_NAME = "";
    public static final String PROVIDER_NAME = "";
			
    public static final String BUILDER_ALGORITHM = "";
    public static final String DEFAULT_PROVIDER = "";
    public static final String CERT_STORE_TYPE = "";
    public static final String CERT_PATH_TYPE = "";
    public static final String VALIDATOR_NAME = "";
    
    final CertValidator validator;
    final String variant;
    
    volatile Date validationDate;

    private final static DebugLog logger
        = DebugLog.create(decodeString("")); 

    CertChainBuilder(String validatorAlgorithm, String variant){
        this.variant = variant;
        this.validator = CertValidator.getInstance(validatorAlgorithm, 
                variant);
    }
    
    /**
     * Create a certificate chain builder whose trust anchors are the
     * trusted certificates of a KeyStore.
     *
     * @param algorithm algorithm name, selects the builder implementation
     * @param variant the validator variant
     * @param certificateStore KeyStore containing trust anchors
     * @return a new certificate chain builder
     * @throws IllegalArgumentException if algorithm name is not recognized
     */
    public static CertChainBuilder ofKeyStore(String algorithm,
        String variant, KeyStore certificateStore){
        Collection trustAnchors = 
            TrustedCertCollector.getTrustedCertificates(certificateStore);

        return CertChainBuilder.ofCollection
                (algorithm, variant, trustAnchors);
    }

    /**
     * Create a certificate chain builder. The <code>algorithm</code>
     * parameter selects either a {@link CertChainBuilder2} or a
     * {@link PkixChainBuilder}.
     *
     * @param algorithm algorithm name, selects the builder implementation
     * @param variant the validator variant
     * @param trustAnchors Collection of trust anchors, can be empty 
     * but not null.
     * @return a new certificate chain builder
     * @throws IllegalArgumentException if algorithm name is not recognized
     */
    public static CertChainBuilder ofCollection
        (String algorithm, String variant, 
            Collection trustAnchors){

        if (algorithm.equals(decodeString(""))){
            return new CertChainBuilder2(variant, trustAnchors);
        } 
        else if (algorithm.equals(decodeString(""))){
            return new PkixChainBuilder(variant, trustAnchors);
        } 
        else {
            throw new IllegalArgumentException
            (decodeString("") + algorithm);
        }
    }
    
    /**
     * Create a {@link PkixChainBuilder}. The
     * {@link PKIXBuilderParameters} must be initialized with trust anchors.
     * @param algorithm algorithm name
     * @param variant the validator variant
     * @param params contains trust anchors and other parameters
     * @return a new certificate chain builder
     * @throws IllegalArgumentException if algorithm name is not recognized
     */
    public static CertChainBuilder ofParameters(String algorithm,
        String variant, PKIXBuilderParameters params){

        if (algorithm.equals(decodeString(""))){
            return new PkixChainBuilder(variant, params);
        } 
        else throw new IllegalArgumentException
            (decodeString(""));
    }

    /**
     * Construct a validated certificate chain.
     * @param certs certificates from a peer. The first certificate
     * must be the end-entity certificate of a client or server. The
     * subsequent certificates should be intermediate CA certificates,
     * but the order in which they are presented is unspecified.
     * @return an X509Certificate array containing the constructed certificate
     * chain.
     * @throws CertificateException if validation fails
     */
    public final X509Certificate[] buildChain(X509Certificate[] certs)
        throws CertificateException {
        
        return buildValidatedChain(certs, null, null);
    }

    /**
     * Construct a validated certificate chain.
     * @param certs certificates from a peer. The first certificate
     * must be the end-entity certificate of a client or server. The
     * subsequent certificates should be intermediate CA certificates,
     * but the order in which they are presented is unspecified.
     * @param additionalCerts a Collection of additional certificates to consider
     * @return an X509Certificate array containing the constructed certificate
     * chain.
     * @throws CertificateException if validation fails
     */
    public final X509Certificate[] buildChainWithCerts(
            X509Certificate[] certs, Collection additionalCerts)
        throws CertificateException {
        
        return buildValidatedChain(certs, additionalCerts, null);
    }

    /**
     * Construct a validated certificate chain. If the chain has more
     * than one certificate, the end-entity certificate is also passed
     * to the validator.
     * @param certs certificates from a peer. The first certificate
     * must be the end-entity certificate of a client or server. The
     * subsequent certificates should be intermediate CA certificates,
     * but the order in which they are presented is unspecified.
     * @param additionalCerts a Collection of additional certificates to consider
     * @param params optional parameters, passed on to the builder and the validator
     * @return an X509Certificate[] containing the constructed certificate
     * chain.
     * @throws CertificateException if validation fails
     */
    public final X509Certificate[] buildValidatedChain
        (X509Certificate[] certs, Collection additionalCerts, Object params)
        throws CertificateException {
    
        X509Certificate[] chain = 
            doBuildChain(certs, additionalCerts, params);
        
        if (chain.length > 1) {
            validator.validate(chain[0], params);
        }
        
        return chain;
    }
    
    /**
     * Build a certificate chain. 
     * @param certs certificates of a peer. The first certificate
     * must be the end-entity certificate. The subsequent
     * certificates can be intermediate CA certificates, in any
     * order.
     * @param additionalCerts a Collection of additional certificates to consider
     * @param params optional parameters
     * @return an X509Certificate[] containing the validated chain. 
     * @throws CertificateException if chain construction fails.
     */
    abstract X509Certificate[] doBuildChain(X509Certificate[] certs,
        Collection additionalCerts, Object params)

        throws CertificateException;

    /**
     * Return this certificate builder's trust anchors.
     * @return a collection of X.509 certificates.
     */
    public abstract Collection getTrustedCertificates();

    /**
     * Set the date used for certificate validation, instead of using
     * the current date and time.
     * @param validationDate the date, or null for the current date
     */
    public void setValidationDate(Date validationDate){
        this.validationDate = validationDate;
    }

    /*
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String crypto) {
        char[] byteData = crypto.toCharArray();
        int length = byteData.length;
        int i = 0;
        do {
            switch (i % 5) {

                case 0: byteData[i] = (char)(byteData[i] ^ 96); break;
                case 1: byteData[i] = (char)(byteData[i] ^ 31); break;
                case 2: byteData[i] = (char)(byteData[i] ^ 56); break;
                case 3: byteData[i] = (char)(byteData[i] ^ 100); break;
                default: byteData[i] = (char)(byteData[i] ^ 91); break;
            }
            i++;
        } while (i < length);
        return new String(byteData);
    }
}
