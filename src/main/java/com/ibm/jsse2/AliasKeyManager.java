/*
 * Builds a read-only map from key-store alias to private key and X.509 chain, then answers JSSE
 * key-manager queries from it. The constructor walks the key store once and keeps only key entries
 * whose key is a PrivateKey and whose chain is non-empty and starts with an X509Certificate. Every
 * alias query goes through findAliases. It matches the leaf certificate's public-key algorithm
 * against the requested key type and, when issuers are given, against the issuer names found
 * anywhere in the chain. chooseServerAlias also caches unrestricted lookups per key type, and the
 * choose methods return the first match in HashMap iteration order.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

final class AliasKeyManager implements X509KeyManager {
   /**
    * Each debug print checks that trace is non-null and that its option is enabled, and writes to
    * System.out only then.
    */
   private static final DebugLog trace = DebugLog.create(decodeString(""));
   /**
    * Shared zero-length array with two uses: the toArray type template, and the cached marker for
    * a key type with no aliases, so that such a type is stored in the cache instead of being
    * recomputed.
    */
   private static final String[] emptyAliases = new String[0];
   /**
    * Maps alias to KeyEntry; the constructor fills it and the other methods only read it.
    */
   private Map entries = new HashMap();
   /**
    * Maps key type to the server aliases found with no issuer restriction. The synchronized
    * wrapper guards single get and put calls, but the get-then-put in chooseServerAlias is not one
    * atomic step, so two threads can both compute and store the entry for a key type.
    */
   private Map serverAliasCache = Collections.synchronizedMap(new HashMap());

   /**
    * A null key store leaves the manager empty, so every lookup returns null. One password is used
    * for every entry, and a getKey failure propagates and aborts construction.
    */
   AliasKeyManager(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      if (keyStore != null) {
         Enumeration aliases = keyStore.aliases();

         // The nested loops only skip entries: non-key entries advance through the do-while, and
         // entries failing a later test fall back to the top. The constructor returns only when
         // the enumeration is exhausted.
         while(true) {
            while(true) {
               while(true) {
                  String alias;
                  do {
                     if (!aliases.hasMoreElements()) {
                        return;
                     }

                     alias = (String)aliases.nextElement();
                  } while(!keyStore.isKeyEntry(alias));

                  // Entries whose key is not a PrivateKey are skipped, as are chains that are
                  // null, empty or whose first element is not an X509Certificate.
                  Key key = keyStore.getKey(alias, password);
                  if (key instanceof PrivateKey) {
                     Certificate[] chain = keyStore.getCertificateChain(alias);
                     if (chain != null && chain.length != 0) {
                        if (chain[0] instanceof X509Certificate) {
                           // The chain array can be typed Certificate[] even when its elements are
                           // X.509, so it is copied into an X509Certificate[] to make the cast
                           // below hold; arraycopy throws ArrayStoreException if a later element
                           // is not an X509Certificate.
                           if (!(chain instanceof X509Certificate[])) {
                              X509Certificate[] x509Chain = new X509Certificate[chain.length];
                              System.arraycopy(chain, 0, x509Chain, 0, chain.length);
                              chain = x509Chain;
                           }

                           KeyEntry entry = new KeyEntry((PrivateKey)key, (X509Certificate[])chain);
                           this.entries.put(alias, entry);
                           // Debug dump of the accepted alias followed by each chain certificate
                           // with its index.
                           if (trace != null && DebugLog.isEnabled(decodeString(""))) {
                              System.out.println(decodeString(""));
                              System.out.println(decodeString("") + alias);

                              for(int i = 0; i < chain.length; ++i) {
                                 System.out.println(decodeString("") + i + decodeString("") + chain[i]);
                              }

                              System.out.println(decodeString(""));
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Returns a clone of the stored array so callers cannot reorder or replace elements of the kept
    * chain; the certificate objects themselves are shared. A null or unknown alias gives null.
    */
   public X509Certificate[] getCertificateChain(String alias) {
      try {
         if (alias == null) {
            return null;
         } else {
            KeyEntry entry = (KeyEntry)this.entries.get(alias);
            if (entry == null) {
               return null;
            } else {
               return entry.certificateChain.clone();
            }
         }
      } catch (Throwable thrown) {
         // rethrow throws the caught Throwable unchanged, checked or not; its RuntimeException
         // return type only lets this throw statement compile.
         throw rethrow(thrown);
      }
   }

   /**
    * Hands out the stored key object itself; a null or unknown alias gives null.
    */
   public PrivateKey getPrivateKey(String alias) {
      if (alias == null) {
         return null;
      } else {
         KeyEntry entry = (KeyEntry)this.entries.get(alias);
         if (entry == null) {
            return null;
         } else {
            return entry.privateKey;
         }
      }
   }

   /**
    * Key types are tried in the caller's order, so the first type with any match wins even if a
    * later type also matches. Within that type the first alias from findAliases is returned, which
    * follows HashMap order, not key-store order.
    */
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      if (keyTypes == null) {
         return null;
      } else {
         for(int i = 0; i < keyTypes.length; ++i) {
            String[] aliases = this.getClientAliases(keyTypes[i], issuers);
            if (aliases != null && aliases.length > 0) {
               return aliases[0];
            }
         }

         return null;
      }
   }

   /**
    * A non-empty issuer list always triggers a fresh scan; a null or empty one goes through the
    * per-type cache.
    */
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      if (keyType == null) {
         return null;
      } else {
         String[] aliases;
         if (issuers != null && issuers.length != 0) {
            aliases = this.getServerAliases(keyType, issuers);
         } else {
            // Results without issuer restriction are cached per key type
            aliases = (String[])this.serverAliasCache.get(keyType);
            if (aliases == null) {
               aliases = this.getServerAliases(keyType, issuers);
               // getServerAliases returns null for no match. Storing emptyAliases instead keeps
               // the cache lookup from yielding null, which means "not yet computed". Example: the
               // first call for "RSA" with no RSA entries caches the empty array and returns null,
               // and later calls return null without scanning.
               if (aliases == null) {
                  aliases = emptyAliases;
               }

               this.serverAliasCache.put(keyType, aliases);
            }
         }

         // getServerAliases can still return null on the issuer path, so both null and empty mean
         // no alias.
         if (aliases != null && aliases.length > 0) {
            return aliases[0];
         } else {
            return null;
         }
      }
   }

   /**
    * Client and server lookups share findAliases; the role does not change the matching.
    */
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.findAliases(keyType, issuers);
   }

   public String[] getServerAliases(String keyType, Principal[] issuers) {
      return this.findAliases(keyType, issuers);
   }

   /**
    * Returns null, never an empty array, when keyType is null or nothing matches. The key type is
    * compared case-sensitively with the leaf public key's getAlgorithm: "RSA" matches an RSA key,
    * "rsa" does not.
    */
   private String[] findAliases(String keyType, Principal[] issuers) {
      if (keyType == null) {
         return null;
      } else {
         // A null issuer list is treated like an empty one, meaning no issuer restriction.
         if (issuers == null) {
            issuers = new X500Principal[0];
         }

         // Principals of other types are rebuilt from their names so that they compare by
         // X500Principal.equals against the sets from KeyEntry.getIssuers.
         if (!(issuers instanceof X500Principal[])) {
            issuers = toX500Principals(issuers);
         }

         List matches = new ArrayList();

         for (Map.Entry mapEntry : (Set<Map.Entry>)this.entries.entrySet()) {
            String alias = (String)mapEntry.getKey();
            KeyEntry entry = (KeyEntry)mapEntry.getValue();
            // Only chain[0], the end-entity certificate, decides the key type; the constructor
            // guarantees that this element exists.
            if (!keyType.equals(entry.certificateChain[0].getPublicKey().getAlgorithm())) {
               continue;
            }

            if (issuers.length == 0) {
               matches.add(alias);
               if (trace != null && DebugLog.isEnabled(decodeString(""))) {
                  System.out.println(decodeString("") + alias);
               }
               continue;
            }

            // Example: for chain [server cert issued by CA1, CA1 cert issued by Root] the set is
            // {CA1, Root}. A request listing only Root matches, because any one requested issuer
            // in the set suffices, and break adds the alias once.
            Set entryIssuers = entry.getIssuers();

            for(int i = 0; i < issuers.length; ++i) {
               if (entryIssuers.contains(issuers[i])) {
                  matches.add(alias);
                  if (trace != null && DebugLog.isEnabled(decodeString(""))) {
                     System.out.println(decodeString("") + alias);
                  }
                  break;
               }
            }
         }

         // toArray allocates a new array when there are matches. With none it returns the shared
         // empty array, which the length test turns into null.
         String[] result = (String[])matches.toArray(emptyAliases);
         return result.length == 0 ? null : result;
      }
   }

   /**
    * Keeps X500Principal elements as they are and rebuilds the others from getName(). Names that
    * X500Principal rejects with IllegalArgumentException are dropped, so the result can be shorter
    * than the input.
    */
   private static X500Principal[] toX500Principals(Principal[] principals) {
      List converted = new ArrayList(principals.length);

      for(int i = 0; i < principals.length; ++i) {
         Principal principal = principals[i];
         if (principal instanceof X500Principal) {
            converted.add(principal);
         } else {
            try {
               converted.add(new X500Principal(principal.getName()));
            } catch (IllegalArgumentException e) {
            }
         }
      }

      return (X500Principal[])converted.toArray(new X500Principal[converted.size()]);
   }

   // Reverses the XOR obfuscation applied to string literals
   private static String decodeString(String encoded) {
      // XORs each character in place with one of five fixed values chosen by index % 5 (index 7
      // uses the case 2 value) and returns a new String of the changed array. The check flag makes
      // the outer loop test for the end before each character; a one-character string has its
      // character processed before the first test.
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
               key = 125;
               break;
            case 1:
               key = 90;
               break;
            case 2:
               key = 98;
               break;
            case 3:
               key = 46;
               break;
            default:
               key = 40;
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

   /**
    * The unchecked cast to T lets a checked Throwable leave a method that does not declare it; the
    * helper never returns normally.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Pairs a private key with its X.509 chain. The chain array is stored as passed, which is why
    * getCertificateChain returns a clone.
    */
   private static class KeyEntry {
      PrivateKey privateKey;
      X509Certificate[] certificateChain;
      private Set issuers;

      KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain) {
         this.privateKey = privateKey;
         this.certificateChain = certificateChain;
      }

      /**
       * Builds the issuer principals of every certificate in the chain on the first call and
       * reuses them after that. synchronized so concurrent findAliases calls all receive one fully
       * built set.
       */
      synchronized Set getIssuers() {
         if (this.issuers == null) {
            this.issuers = new HashSet();

            for(int i = 0; i < this.certificateChain.length; ++i) {
               this.issuers.add(this.certificateChain[i].getIssuerX500Principal());
            }
         }

         return this.issuers;
      }
   }
}
