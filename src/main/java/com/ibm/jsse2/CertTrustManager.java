/*
 * Validates peer certificate chains against trust anchors taken from a key store, for both client
 * and server checks. The anchor set is fixed at construction. Each role gets its own
 * CertChainBuilder, created on its first check from the algorithm name and the anchors. Revocation
 * checking is set on a builder from a system property when it is a PKIX builder. Client checks
 * call buildChain and server checks call buildValidatedChain with the auth type, while
 * getAcceptedIssuers exposes the anchors.
 */
package com.ibm.jsse2;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.X509TrustManager;

import com.ibm.jsse2.util.CertChainBuilder;
import com.ibm.jsse2.util.PkixChainBuilder;
import com.ibm.jsse2.util.TrustedCertCollector;

final class CertTrustManager implements X509TrustManager {
   /**
    * Read once when the class loads, defaulting to false; every builder this class creates gets
    * the same value.
    */
   private static final boolean revocationEnabled = DebugLog.getBooleanProperty(decodeString(""), false);
   private final String algorithm;
   private final Set trustAnchors;
   /**
    * Volatile so that a builder stored by one thread is fully visible to threads that read the
    * field without the lock.
    */
   private volatile CertChainBuilder clientValidator;
   private volatile CertChainBuilder serverValidator;
   private static final DebugLog trace = DebugLog.create(decodeString(""));

   /**
    * A null key store yields an empty anchor set, so no chain has an anchor and getAcceptedIssuers
    * returns a zero-length array. The debug block prints each anchor's subject, issuer, key
    * algorithm, hexadecimal serial number and validity dates.
    */
   CertTrustManager(String algorithm, KeyStore keyStore) throws KeyStoreException {
      this.algorithm = algorithm;
      if (keyStore == null) {
         this.trustAnchors = Collections.EMPTY_SET;
      } else {
         this.trustAnchors = TrustedCertCollector.getTrustedCertificates(keyStore);
      }

      if (trace != null && DebugLog.isEnabled(decodeString(""))) {
         Iterator iterator = this.trustAnchors.iterator();

         while(iterator.hasNext()) {
            System.out.println(decodeString(""));
            X509Certificate certificate = (X509Certificate)iterator.next();
            System.out.println(decodeString("") + certificate.getSubjectX500Principal());
            System.out.println(decodeString("") + certificate.getIssuerX500Principal());
            System.out.println(decodeString("") + certificate.getPublicKey().getAlgorithm() + decodeString("") + certificate.getSerialNumber().toString(16));
            System.out.println(decodeString("") + certificate.getNotBefore() + decodeString("") + certificate.getNotAfter());
            System.out.println();
         }
      }

   }

   /**
    * Only PKIX builders expose parameters to change here; other builder types keep their own
    * revocation behaviour.
    */
   private void applyRevocationSetting(CertChainBuilder builder) {
      if (builder instanceof PkixChainBuilder) {
         ((PkixChainBuilder)builder).getParameters().setRevocationEnabled(revocationEnabled);
      }

   }

   /**
    * The builder is created under the instance lock on first use. Revocation is set before the
    * field is assigned, so a reader of clientValidator never gets a builder without it. authType
    * is not passed on; only the chain is checked.
    */
   public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      CertChainBuilder validator = this.clientValidator;
      if (validator == null) {
         synchronized(this) {
            if (validator == null) {
               validator = CertChainBuilder.ofCollection(this.algorithm, decodeString(""), this.trustAnchors);
               this.applyRevocationSetting(validator);
               this.clientValidator = validator;
            }
         }
      }

      validator.buildChain(chain);
   }

   /**
    * Same lazy creation as the client path but with its own builder; the auth type and a null
    * second argument go to buildValidatedChain.
    */
   public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      CertChainBuilder validator = this.serverValidator;
      if (validator == null) {
         synchronized(this) {
            if (validator == null) {
               validator = CertChainBuilder.ofCollection(this.algorithm, decodeString(""), this.trustAnchors);
               this.applyRevocationSetting(validator);
               this.serverValidator = validator;
            }
         }
      }

      validator.buildValidatedChain(chain, null, authType);
   }

   /**
    * Allocates a new array on each call, so callers can modify it without touching trustAnchors;
    * the element order follows the set's iteration.
    */
   public X509Certificate[] getAcceptedIssuers() {
      X509Certificate[] issuers = new X509Certificate[this.trustAnchors.size()];
      this.trustAnchors.toArray(issuers);
      return issuers;
   }

   // Reverses the XOR obfuscation applied to string literals
   private static String decodeString(String encoded) {
      // Same in-place per-character XOR as the other classes, with its own cycle of five values.
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      boolean check;
      if (length <= 1) {
         check = false;
      } else {
         check = true;
      }

      while(true) {
         if (check) {
            if (index >= length) {
               return new String(chars);
            }

            check = false;
            continue;
         }

         char[] target = chars;
         int position = index;

         while(true) {
            char current = target[position];
            int key;
            switch(index % 5) {
            case 0:
               key = 17;
               break;
            case 1:
               key = 58;
               break;
            case 2:
               key = 51;
               break;
            case 3:
               key = 61;
               break;
            default:
               key = 63;
            }

            target[position] = (char)(current ^ key);
            ++index;
            if (length != 0) {
               check = true;
               break;
            }

            target = chars;
            position = length;
         }
      }
   }
}
