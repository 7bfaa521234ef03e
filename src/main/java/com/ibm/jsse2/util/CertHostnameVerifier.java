package com.ibm.jsse2.util;

import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

/**
 * Verifies that a hostname matches a server certificate. Supports a
 * strict mode and a loose mode for comparing DNS names.
 */
public class CertHostnameVerifier {
    
    /**
     * Strict mode: the hostname and the certificate name are compared
     * token by token.
     */
    public static final byte STRICT_MODE = 1;
            
    private static final CertHostnameVerifier strictVerifier
        = new CertHostnameVerifier(STRICT_MODE);

    /**
     * Loose mode: the hostname and the certificate name are compared
     * in two parts, split at the first separator of each name.
     */    
    public static final byte LOOSE_MODE = 2;
        
    private static final CertHostnameVerifier looseVerifier
        = new CertHostnameVerifier(LOOSE_MODE);

    private static final int DNS_NAME_TYPE = 2; // from X509Certificate javadoc
    private static final int IP_ADDRESS_TYPE = 7; // from X509Certificate javadoc
    
    private final byte mode;
    
    private CertHostnameVerifier(byte mode){
        this.mode = mode;
    }

    public static CertHostnameVerifier forMode(byte mode){
        if (mode == STRICT_MODE) {
            return strictVerifier;
        } else if (mode == LOOSE_MODE) {
            return looseVerifier;
        } else {
            throw new IllegalArgumentException(decodeString("")
                + mode);
        }
    }

    /**
     * Verify that the hostname matches the certificate.
     * @param hostname a hostname, which may be a literal IP address
     * @param cert a server certificate
     * @throws CertificateException if hostname does not match the certificate
     */
    public void verify(String hostname, X509Certificate cert)
        throws CertificateException {
        if (isIpLiteral(hostname)) {
            verifyIpAddress(hostname, cert);
        } else {
            verifyDnsName(hostname, cert);
        }
    }

    private static boolean isIpLiteral(String host) {
        int len = host.length();
        if (len == 0) {
            return false;
        } else if (isDigit(host.charAt(0))) {
            return true;
        } else if (!isHexDigit(host.charAt(len-1))) {
            return false; // still not certain.
        } else {
            // Ambiguous: it might be a valid hexadecimal DNS name.
            // Require at least two colons to disambiguate.
            int colon = host.indexOf(':');
            return colon != -1
                && host.lastIndexOf(':') != colon;
        }
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(char c) {
        return c >= '0' && c <= '9'
            || c >= 'a' && c <= 'f'
            || c >= 'A' && c <= 'F';
    }
    
    private static void verifyIpAddress(String hostname, X509Certificate cert) 
        throws CertificateException {
        Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames == null) {
            throw new CertificateException(decodeString(""));
        } 

        for (Iterator i = altNames.iterator(); i.hasNext(); ){
            List pair = (List) i.next();
            
            
            if (((Integer) pair.get(0)).intValue() == IP_ADDRESS_TYPE 
                && hostname.equalsIgnoreCase((String)pair.get(1))){
                return;
            }
        }
        throw new CertificateException(
            decodeString("")
            + hostname
            + decodeString(""));
    }

    private void verifyDnsName(String hostname, X509Certificate cert)
        throws CertificateException {

        Collection altNames = cert.getSubjectAlternativeNames();
        if (altNames != null) {
            boolean foundAny = false;
            for (Iterator i = altNames.iterator(); i.hasNext(); ){
                List pair = (List) i.next();
                
                
                if (((Integer) pair.get(0)).intValue() == DNS_NAME_TYPE){
                    foundAny = true;
                    if (matches(hostname, (String) pair.get(1))) {
                        return;
                    }
                }
            }
            if (foundAny) {
                throw new CertificateException(
                    decodeString("")
                    + hostname
                    + decodeString(""));
            }
        }

        DerValue dv = getX500Name(cert).findMostSpecificAttribute
            (X500Name.commonName_oid);
        if (dv != null) {
                try {
                    String cn = dv.getAsString();
                    if (matches(hostname, cn)) {
                        return;
                    }
                } catch (IOException e) {
                    // ignore DerValue parsing exception
                }
            }

        throw new CertificateException(
            decodeString("")
            + hostname
            + decodeString(""));
    }

    /**
     * Obtain the subject of the certificate as an X500Name.
     @param cert the certificate
     @return X500Name of the subject
     @throws CertificateParsingException for any X500Name parsing problem
     */
    public static X500Name getX500Name(X509Certificate cert)
    throws CertificateParsingException
    {
        try {
            Principal p = cert.getSubjectDN();
            if (p instanceof X500Name) {
                return (X500Name) p;
            }
            X500Principal xp = cert.getSubjectX500Principal();
            return new X500Name(xp.getEncoded());
        } catch (IOException e) {
            CertificateParsingException cpe = new CertificateParsingException();
            cpe.initCause(e);
            throw cpe;
        }
    }

    private boolean matches(String hostname, String certHostname) {
        if (mode == STRICT_MODE) {
            return matchTokens(hostname, certHostname);

        } else if (mode == LOOSE_MODE) {
            return matchWildcard(hostname, certHostname);
        }
        return false;
    }

    private static boolean matchTokens(String hostname, String certHostname) {
        // Case insensitive comparison.
        String certHost = certHostname.toLowerCase();
        String host = hostname.toLowerCase();

        StringTokenizer hostTokenizer = new StringTokenizer(host, "");
        StringTokenizer certHostTokenizer = new StringTokenizer(certHost, "");

        if (hostTokenizer.countTokens() != certHostTokenizer.countTokens()) {
           return false;
        }

        while (hostTokenizer.hasMoreTokens()) {
            String tempHost = hostTokenizer.nextToken();
            String tempCertHost = certHostTokenizer.nextToken();
            if (!matchSegments(tempHost, tempCertHost)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compare the parts before the split point with
     * {@link #matchSegments}, and the rest of both names exactly.
     */
    private static boolean matchWildcard(String hostname, String certificateHostname){
        String host = hostname.toLowerCase();
        String certHost = certificateHostname.toLowerCase();
        int certSplit = certHost.indexOf("");
        int certLength = certHost.length();
        int hostSplit = host.indexOf("");
        int hostLength = host.length();
        if (certSplit == -1) {
            certSplit = certLength;
        }
        if (hostSplit == -1) {
            hostSplit = hostLength;
        }

        if(matchSegments(host.substring(0, hostSplit), certHost.substring(0, certSplit))) {
            return (certHost.substring(certSplit)).equals(host.substring(hostSplit));
        }

        return false;
    }

    /**
     * Match a host segment against a certificate segment that may be
     * split into pieces. The pieces must occur in the host segment in
     * order, the first one at its start, and the host segment must end
     * with the last piece.
     */
    private static boolean matchSegments(String hostname, String certificateWildcardedHostname) {
        String host = hostname;
        String pattern = certificateWildcardedHostname;
        int sepIndex = pattern.indexOf("");
        if (sepIndex == -1) {
            return host.equals(pattern);
        }
        boolean first = true;
        String rest = pattern;
        while (sepIndex != -1) {
            String head = rest.substring(0, sepIndex);
            rest = rest.substring(sepIndex + 1);
            int headIndex = host.indexOf(head);
            if (headIndex != -1 && ((first != true) || (headIndex == 0 ))) {
                first = false;
                host = host.substring(headIndex + head.length());
            }
            else {
                return false;
            }
            sepIndex = rest.indexOf("");
        }
        return host.endsWith(rest);
    }

    /*
     * Decodes an obfuscated string literal.
     */
    private static String decodeString(String input) {
        char[] byteData = input.toCharArray();
        int length = byteData.length;
        int i = 0;
        do {
            switch (i % 5) {
                case 0: byteData[i] = (char)(byteData[i] ^ 126); break;
                case 1: byteData[i] = (char)(byteData[i] ^ 97); break;
                case 2: byteData[i] = (char)(byteData[i] ^ 93); break;
                case 3: byteData[i] = (char)(byteData[i] ^ 27); break;
                default: byteData[i] = (char)(byteData[i] ^ 27); break;
            }
            i++;
        } while (i < length);
        return new String(byteData);
    }
}
