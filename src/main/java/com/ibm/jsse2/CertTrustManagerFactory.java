/*
 * Builds one trust manager per init from a key store. With no store given, it falls back to the
 * store that KeyStoreKeyManagerFactory loads under the name trustmanager. engineGetTrustManagers
 * must be called after engineInit(KeyStore).
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

import com.ibm.jsse2.util.CertChainBuilder;

/**
 * Makes the provider's X.509 trust manager, whose trust anchors are the
 * trusted certificates of a key store: the caller's, or the default trust
 * store when the caller gives none.
 */
public final class CertTrustManagerFactory extends TrustManagerFactorySpi {
   /**
    * Null until engineInit(KeyStore) succeeds; each later init replaces it.
    */
   private TrustManager trustManager = null;

   protected void engineInit(KeyStore keyStore) throws KeyStoreException {
      if (keyStore == null) {
         // Runtime exceptions pass through unchanged. Checked ones are wrapped in a
         // KeyStoreException with the original as cause, since that is the only checked exception
         // this init may throw.
         try {
            keyStore = KeyStoreKeyManagerFactory.loadKeyStore("trustmanager");
         } catch (RuntimeException e) {
            throw e;
         } catch (Exception e) {
            throw (KeyStoreException) new KeyStoreException("Cannot load the default trust store: " + e).initCause(e);
         }
      }
      this.trustManager = new CertTrustManager(CertChainBuilder.ALGORITHM_NAME, keyStore);
   }

   /**
    * Only the KeyStore form of init is supported. A call here leaves the trust manager as it was,
    * or null if the factory was never inited.
    */
   protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException("ManagerFactoryParameters are not supported");
   }

   protected TrustManager[] engineGetTrustManagers() {
      if (this.trustManager == null) {
         throw new IllegalStateException("TrustManagerFactory is not initialized");
      }
      return new TrustManager[]{this.trustManager};
   }
}
