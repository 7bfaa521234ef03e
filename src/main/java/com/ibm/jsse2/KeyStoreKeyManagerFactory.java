/*
 * Key-manager factory SPI that wraps a key store in an AliasKeyManager. When init receives a null
 * key store, it loads a default store described by system properties. The location is resolved as
 * a URL or a file path, type and password come from properties, and file and stream access run as
 * privileged actions. The password used for that load is kept in a static field, which init then
 * passes to AliasKeyManager as the key password. engineGetKeyManagers works only after a
 * successful init, and parameter-based init is always rejected.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509KeyManager;

public final class KeyStoreKeyManagerFactory extends KeyManagerFactorySpi {
   private static final DebugLog trace = DebugLog.create(decodeString(""));
   /**
    * Set together with initialized at the end of engineInit; a failed init leaves both as they
    * were.
    */
   private X509KeyManager keyManager = null;
   private boolean initialized = false;
   /**
    * Store password of the most recent default-store load. Static, so it is shared by all
    * instances and overwritten on each load.
    */
   private static char[] password = null;

   /**
    * A caller-supplied key store is used with the caller's password. With null, the default store
    * is loaded and its store password is reused to recover the private keys.
    */
   protected void engineInit(KeyStore keyStore, char[] keyPassword) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      if (keyStore == null) {
         try {
            // Holding the class lock across the load and the password read stops another thread's
            // load from replacing password between the two steps. loadKeyStore is static
            // synchronized, so it takes the same lock.
            synchronized (KeyStoreKeyManagerFactory.class) {
               keyStore = loadKeyStore(decodeString(""));
               keyPassword = password;
            }
         } catch (SecurityException e) {
            // SecurityException, other runtime exceptions and errors are rethrown unchanged after
            // the debug print; only checked exceptions, caught last, are wrapped.
            if (trace != null && DebugLog.isEnabled(decodeString(""))) {
               System.out.println(decodeString("") + e);
            }

            throw e;
         } catch (Error e) {
            if (trace != null && DebugLog.isEnabled(decodeString(""))) {
               System.out.println(decodeString("") + e);
            }

            throw e;
         } catch (RuntimeException e) {
            if (trace != null && DebugLog.isEnabled(decodeString(""))) {
               System.out.println(decodeString("") + e);
            }

            throw e;
         } catch (Exception e) {
            if (trace != null && DebugLog.isEnabled(decodeString(""))) {
               System.out.println(decodeString("") + e);
            }

            // Checked failures, such as a missing store file or an I/O error, become a
            // KeyStoreException whose message carries the original exception's text.
            throw new KeyStoreException(decodeString("") + e);
         }
      }

      // If loadKeyStore returned null because the store type was empty, this builds an empty
      // AliasKeyManager instead of failing.
      this.keyManager = new AliasKeyManager(keyStore, keyPassword);
      this.initialized = true;
   }

   /**
    * Runs exists() as a privileged action so the check uses this code's own permissions rather
    * than those of every caller on the stack; the boxed result is unboxed on return.
    */
   static boolean fileExists(final File file) {
      return (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
         private final File target;

         {
            this.target = file;
         }

         public Object run() {
            return this.target.exists() ? new Boolean(true) : new Boolean(false);
         }
      });
   }

   /**
    * Privileged canonical-path lookup; doPrivileged delivers an IOException from getCanonicalPath
    * wrapped in PrivilegedActionException, which is why the method declares Exception.
    */
   static String getCanonicalPath(final File file) throws Exception {
      return (String)AccessController.doPrivileged(new PrivilegedExceptionAction() {
         private final File target;

         {
            this.target = file;
         }

         public Object run() throws IOException {
            return this.target.getCanonicalPath();
         }
      });
   }

   /**
    * Opens the URL stream with privileges; the caller must close it, as loadKeyStore does in its
    * finally block.
    */
   static InputStream openStream(final URL url) throws Exception {
      return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
         private final URL target;

         {
            this.target = url;
         }

         public Object run() throws IOException {
            return this.target.openStream();
         }
      });
   }

   /**
    * Resolves and loads the default store, and as a side effect sets the static password. Returns
    * null when the type value is empty. debugOption decides which debug option enables its trace
    * lines.
    */
   static synchronized KeyStore loadKeyStore(String debugOption) throws Exception {
      KeyStore keyStore = null;
      InputStream stream = null;
      decodeString("");
      // Filled by the privileged action below, which reads all four system properties at once so
      // the later lookups need no privileges.
      final HashMap properties = new HashMap();
      String separator = File.separator;
      String baseDirectory = null;
      String storeType = null;
      String storePassword = null;
      // System properties are read with the provider's own privileges
      AccessController.doPrivileged(new PrivilegedExceptionAction() {
         private final HashMap target;

         {
            this.target = properties;
         }

         public Object run() throws Exception {
            // A value read with a default of "" is empty when its property is unset, the value
            // with no default can be null, and the store type falls back to the platform default
            // type.
            this.target.put(decodeString(""), System.getProperty(decodeString(""), ""));
            this.target.put(decodeString(""), System.getProperty(decodeString("")));
            this.target.put(decodeString(""), System.getProperty(decodeString(""), KeyStore.getDefaultType()));
            this.target.put(decodeString(""), System.getProperty(decodeString(""), decodeString("")));
            return null;
         }

         // Decodes the property names used by run() with the same per-character XOR scheme and its
         // own five values.
         private static String decodeString(String encoded) {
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
                     key = 55;
                     break;
                  case 1:
                     key = 70;
                     break;
                  case 2:
                     key = 63;
                     break;
                  case 3:
                     key = 48;
                     break;
                  default:
                     key = 68;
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
      });
      String storeLocation = (String)properties.get(decodeString(""));
      // With no location given, two candidate files under the base directory are tried in order
      // and the first that exists is used; if neither exists, the exception names the second path.
      if (storeLocation.length() == 0) {
         baseDirectory = (String)properties.get(decodeString(""));
         File primaryFile = new File(baseDirectory + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
         if (fileExists(primaryFile)) {
            storeLocation = primaryFile.getPath();
         } else {
            File fallbackFile = new File(baseDirectory + separator + decodeString("") + separator + decodeString("") + separator + decodeString(""));
            if (!fileExists(fallbackFile)) {
               throw new Exception(decodeString("") + fallbackFile);
            }

            storeLocation = fallbackFile.getPath();
         }
      }

      URL storeUrl;
      try {
         // The location is tried as a URL first. A plain path throws MalformedURLException, is
         // then required to exist as a file, and is rebuilt as a URL from a fixed prefix and its
         // canonical path.
         storeUrl = new URL(storeLocation);
      } catch (MalformedURLException e) {
         File storeFile = new File(storeLocation);
         if (!fileExists(storeFile)) {
            throw new Exception(decodeString("") + storeFile);
         }

         storeUrl = new URL(decodeString("") + getCanonicalPath(storeFile));
      }

      // The stream is opened before the try, so the finally block closes it whether reading or
      // loading fails.
      stream = openStream(storeUrl);
      try {
         storeType = (String)properties.get(decodeString(""));
         if (trace != null && DebugLog.isEnabled(debugOption)) {
            System.out.println(decodeString("") + storeLocation);
            System.out.println(decodeString("") + storeType);
         }

         // With an empty type no KeyStore is created and null is returned, although the stream was
         // still opened and closed.
         if (storeType.length() != 0) {
            if (trace != null && DebugLog.isEnabled(debugOption)) {
               System.out.println(decodeString(""));
            }

            keyStore = KeyStore.getInstance(storeType);
            storePassword = (String)properties.get(decodeString(""));
            // An empty password value becomes null, both for load and in the static field that
            // engineInit passes on as the key password.
            password = storePassword.length() != 0 ? storePassword.toCharArray() : null;
            keyStore.load(stream, password);
         }
      } finally {
         if (stream != null) {
            stream.close();
         }
      }

      return keyStore;
   }

   /**
    * Parameter-based init always throws, so this factory can be set up only through a key store
    * and password.
    */
   protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
      throw new InvalidAlgorithmParameterException(decodeString(""));
   }

   /**
    * Wraps the same key manager in a new one-element array on each call; before a successful init
    * it throws IllegalStateException.
    */
   protected KeyManager[] engineGetKeyManagers() {
      if (!this.initialized) {
         throw new IllegalStateException(decodeString(""));
      } else {
         return new KeyManager[]{this.keyManager};
      }
   }

   // Reverses the XOR obfuscation applied to string literals
   private static String decodeString(String encoded) {
      // Same in-place per-character XOR as the nested decoder, with this class's own cycle of five
      // values.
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
               key = 53;
               break;
            case 1:
               key = 37;
               break;
            case 2:
               key = 84;
               break;
            case 3:
               key = 77;
               break;
            default:
               key = 2;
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
