/*
 * Picks a JCA provider for each cipher, signature, digest, key pair generator and SecureRandom the
 * TLS code asks for. Most lookups choose between the JsseConfig provider and a preferred provider
 * named by a descrambled string. The choice depends on JsseConfig.isIbmProvider, the isIbmVendor
 * flag and whether Security has that provider registered, and any failure with the preferred
 * provider falls back to the JsseConfig one. Results are remembered in two synchronized maps and
 * one shared SecureRandom, so later calls skip the selection. getCipher and getSignature instead
 * route by the private key's class.
 */
package com.ibm.jsse2;

import com.ibm.crypto.pkcs11impl.provider.PKCS11DSAPrivateKey;
import com.ibm.crypto.pkcs11impl.provider.PKCS11RSAPrivateKey;

import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CipherProviders
{
    /**
     * Only compared against null before DebugLog.isEnabled; all debug output in this class goes
     * straight to System.out, not through this object.
     */
    private static final DebugLog log = DebugLog.create(unscrambleString(""));
    /**
     * Written by createSecureRandom and createDefaultSecureRandom. Once set, findSecureRandom
     * returns it whatever algorithm is asked for, so the first successful call decides the
     * generator every later caller gets.
     */
    private static SecureRandom sharedRandom = null;
    /**
     * Maps a transformation string to the provider name that last produced a working Cipher for
     * it. Entries are added on success and never removed.
     */
    private static Map cipherProviders = Collections.synchronizedMap(new HashMap());
    /**
     * Maps an algorithm name to the first KeyPairGenerator created for it; later lookups read only
     * its provider, never reuse the instance.
     */
    private static Map keyPairGenerators = Collections.synchronizedMap(new HashMap());
    final static String osName = System.getProperty(unscrambleString(""));
    final static String javaVendor = System.getProperty(unscrambleString(""));
    /**
     * Evaluated once at class initialization: true only when the vendor property equals one of
     * three descrambled names and the OS property equals one of two.
     */
    final static boolean isIbmVendor = (((javaVendor.equals(unscrambleString(""))) || (javaVendor.equals(unscrambleString(""))) || (javaVendor.equals(unscrambleString("")))) && ((osName.equals(unscrambleString(""))) || (osName.equals(unscrambleString("")))));

    final static String literalH = "";
    final static String literalI = "";
    final static String literalJ = "";
    final static String literalK = "";
    final static String literalL = "";
    final static String literalM = "";
    final static String literalN = "";
    final static String literalO = "";
    final static String literalP = "";
    final static String literalQ = "";
    final static String literalR = "";
    final static String literalS = "";

    /**
     * No instances; every member is static.
     */
    private CipherProviders()
    {
    }

    /**
     * Order of checks: a cached provider wins outright. Otherwise JsseConfig.isIbmProvider forces
     * the configured provider. Otherwise a named provider is tried if Security has it registered,
     * else the configured one. Either way the winning provider name is cached by the helper that
     * succeeded.
     */
    static Cipher findCipher(String pTransformation) throws NoSuchAlgorithmException
    {
        Cipher result = null;
        Cipher alternateResult = null;
        Exception exception = null;
        // Cache hit: the stored provider is used with no fallback, even if it has since become
        // unusable.
        if (cipherProviders.containsKey(pTransformation))
        {
            try
            {
                result = Cipher.getInstance(pTransformation, (String)cipherProviders.get(pTransformation));
                if (log != null && DebugLog.isEnabled(unscrambleString("")))
                    System.out.println(unscrambleString("") + pTransformation + unscrambleString("") + result.getProvider().getName());
                return result;
            }
            catch (Exception e)
            {
                // Printed whether or not debug is on, and the cache entry stays, so every later
                // call for this transformation fails the same way. The original exception is not
                // attached as the cause.
                String message = unscrambleString("") + pTransformation + unscrambleString("");
                System.out.println(message);
                throw new NoSuchAlgorithmException(message);
            }
        }

        // The configured provider is taken directly; the named-provider probe in
        // getCipherFromProvider is skipped entirely.
        if (JsseConfig.isIbmProvider())
        {
            result = getDefaultCipher(pTransformation); 
        }
        else if (isIbmVendor)
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
            {
                result = getDefaultCipher(pTransformation); 
            }
            else
            {
                // getCipherFromProvider falls back to the default on any failure, so this branch
                // throws only when the configured provider also lacks the transformation.
                result = getCipherFromProvider(pTransformation, unscrambleString(""));
            }
        }
        else
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
            {
                result = getDefaultCipher(pTransformation); 
            }
            else
            {
                result = getCipherFromProvider(pTransformation, unscrambleString(""));
            }
        }

        return result;
    }
    
    /**
     * Shared last resort for the Cipher lookups. It caches the configured provider name so the
     * next findCipher call for this transformation takes the cache path.
     */
    private static Cipher getDefaultCipher(String pTransformation) throws NoSuchAlgorithmException
    {
        Cipher result = null;
        try
        {
            result = Cipher.getInstance(pTransformation, JsseConfig.getProviderName());
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pTransformation + unscrambleString("") + JsseConfig.getProviderName());
            cipherProviders.put(pTransformation, JsseConfig.getProviderName());
        }
        catch (Exception e)
        {
            String message = unscrambleString("") + pTransformation + unscrambleString("");
            // Only the message survives; the caught exception is not chained as the cause.
            throw new NoSuchAlgorithmException(message);
        }
        return result;
    }

    /**
     * Tries the named provider first. For two specific transformations it then proves the Cipher
     * works by encrypting once. The provider is cached only after getInstance and the probe both
     * succeed; any failure returns getDefaultCipher instead, which caches the configured provider.
     */
    private static Cipher getCipherFromProvider(String pTransformation, String pProviderName) throws NoSuchAlgorithmException
    {
        Cipher result = null;
        try
        {
            result = Cipher.getInstance(pTransformation, pProviderName);
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pTransformation + unscrambleString("") + pProviderName);

            // For these transformations, run the cipher once with a test key to make
            // sure the provider can really use it; otherwise fall back to the default provider.
            if (pTransformation.equals(unscrambleString("")) ||
                    pTransformation.equals(unscrambleString("")))
            {
                try
                {
                    // The IV is 8 bytes. The key is those same 8 bytes for the first
                    // transformation, and the 8 bytes repeated three times (24) for the other.
                    byte[] test_iv = { 0, 1, 2, 3, 4, 5, 6, 7 };
                    AlgorithmParameterSpec params = null;
                    // This can create and publish sharedRandom as a side effect, so the first
                    // cipher probe may fix the SecureRandom used by the rest of the program.
                    SecureRandom rng = findSecureRandom(unscrambleString(""));
                    SecretKey key;

                    if (pTransformation.equals(unscrambleString("")))
                    {
                        byte[] test_des = { 0, 1, 2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(test_des, unscrambleString(""));
                    }
                    else
                    {
                        byte[] test_3des = { 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7 };
                        key = new SecretKeySpec(test_3des, unscrambleString(""));
                    }
                    params = new IvParameterSpec(test_iv);
                    // The returned Cipher keeps this test key and IV. Callers must call init with
                    // their own key before use.
                    result.init(Cipher.ENCRYPT_MODE, key, params, rng);
                    // doFinal with no input runs the provider's whole encrypt path; the output is
                    // discarded. Any exception in init or doFinal lands in the catch below.
                    result.doFinal();
                }
                catch (Exception e)
                {
                    if (log != null && DebugLog.isEnabled(unscrambleString("")))
                        System.out.println(unscrambleString("") + pTransformation + unscrambleString("") + pProviderName);
                    // Example: the probe throws for the named provider. getDefaultCipher caches
                    // the configured provider, so the next findCipher call for this transformation
                    // hits the cache and never probes again.
                    return getDefaultCipher(pTransformation);
                }
            }

            cipherProviders.put(pTransformation, pProviderName);
        }
        catch (Exception e)
        {
            // Reached when getInstance itself fails for the named provider, for example because it
            // lacks the transformation.
            result = getDefaultCipher(pTransformation);
        }

        return result;
    }

    /**
     * Returns a Cipher from the provider that matches the type of the given private key.
     */
    static Cipher getCipher(String pTransformation, PrivateKey pKey) throws NoSuchAlgorithmException
    {
        Cipher result = null;
        // The key's algorithm picks between the RSA-style branch and the DSA-style branch; any
        // other algorithm goes to the DSA-style branch.
        String algorithm = pKey.getAlgorithm();
        String providerName = null;

        try
        {

        if (algorithm.equalsIgnoreCase(unscrambleString("")))
        {
            // PKCS#11 keys are tested before the broader RSAPrivateKey check, so a key matching
            // both goes to the named provider. Such keys are refused when JsseConfig.isIbmProvider
            // is true.
            if (pKey instanceof PKCS11RSAPrivateKey)
            {
                providerName = unscrambleString("");
                if (JsseConfig.isIbmProvider())
                {
                    String message = unscrambleString("");
                    // Thrown inside the try, so the catch below replaces it with the generic
                    // transformation message. This text appears only in debug output.
                    throw new NoSuchAlgorithmException(message);
                }
            }
            else if (pKey instanceof RSAPrivateKey)
            {
                if (isIbmVendor)
                {
                    // Under isIbmVendor, a key of one exact class name is routed to the named
                    // provider. Subclasses and other RSA keys use the configured provider.
                    if (pKey.getClass().getName().equals(unscrambleString("")))
                    {
                        providerName = unscrambleString("");
                        if (JsseConfig.isIbmProvider())
                        {
                            String message = unscrambleString("");
                            throw new NoSuchAlgorithmException(message);
                        }
                    }
                    else
                    {
                        providerName = JsseConfig.getProviderName();
                    }
                }
                else
                {
                    providerName = JsseConfig.getProviderName();
                }
            }
            else
            {
                // A key that reports the RSA-style algorithm but does not implement RSAPrivateKey
                // is rejected.
                String message = unscrambleString("") + pKey;
                throw new NoSuchAlgorithmException(message);
            }
            result = Cipher.getInstance(pTransformation, providerName);
        }
        else
        {
            if (pKey instanceof PKCS11DSAPrivateKey)
            {
                providerName= unscrambleString("");
                if (JsseConfig.isIbmProvider())
                {
                    String message = unscrambleString("");
                    throw new NoSuchAlgorithmException(message);
                }
            }
            else if (pKey instanceof DSAPrivateKey)
            {
                providerName = JsseConfig.getProviderName();
            }
            else 
            {
                // A key that is neither PKCS#11 DSA nor DSAPrivateKey is accepted only if its
                // class name matches exactly. Otherwise the lookup fails.
                if (pKey.getClass().getName().equals(unscrambleString("")))
                {
                    providerName = unscrambleString("");
                    if (JsseConfig.isIbmProvider())
                    {
                        String message = unscrambleString("");
                        throw new NoSuchAlgorithmException(message);
                    }
                }
                else
                {
                    String message = unscrambleString("") + pKey;
                    throw new NoSuchAlgorithmException(message);
                }
            }

            result = Cipher.getInstance(pTransformation, providerName);
        }
        
        if (log != null && DebugLog.isEnabled(unscrambleString("")))
            System.out.println(unscrambleString("") + algorithm + unscrambleString("") + providerName);
        }
        catch (Exception e)
        {
            // Every failure ends here, including the NoSuchAlgorithmExceptions thrown above and
            // getInstance errors, and is rethrown with one message built from the transformation.
            // The specific reason is printed only when debug is on.
            String message = unscrambleString("") + pTransformation + unscrambleString("");
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
            {
                if (e.getMessage() != null)
                    System.out.println(e.getMessage());
                System.out.println(message);
            }
            throw new NoSuchAlgorithmException(message);
        }
        return result;
    }
    
    // Returns a Signature from the default provider.
    static Signature findSignature(String pAlgorithm) throws NoSuchAlgorithmException
    {
	Signature result = null;

	// No caching and no fallback: the configured provider either supplies the algorithm or the
	// call fails, naming both the algorithm and the provider.
	try
	{
            result = Signature.getInstance(pAlgorithm, JsseConfig.getProviderName());
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName());
	}
	catch (Exception e)
	{
            String message = unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName();
            throw new NoSuchAlgorithmException(message);
	}
        return result;
    }
        
    /**
     * Routes by key class exactly as getCipher does, but needs a single getInstance after both
     * branches. Unlike getCipher, its failure message always names the configured provider, even
     * when providerName was the named one.
     */
    static Signature getSignature(PrivateKey pKey, String pAlgorithm) throws NoSuchAlgorithmException
    {
	Signature result = null;
	String algorithm = pKey.getAlgorithm();
        String providerName = null;

        try
        {

	if (algorithm.equalsIgnoreCase(unscrambleString("")))
	{
            if (pKey instanceof PKCS11RSAPrivateKey)
            {
                providerName = unscrambleString("");
                if (JsseConfig.isIbmProvider())
                {
                    String message = unscrambleString("");
                    throw new NoSuchAlgorithmException(message);
                }
            }
            else if (pKey instanceof RSAPrivateKey)
            {
                if (isIbmVendor)
                {
                    if (pKey.getClass().getName().equals(unscrambleString("")))
                    {
                        providerName = unscrambleString("");
                        if (JsseConfig.isIbmProvider())
                        {
                            String message = unscrambleString("");
                            throw new NoSuchAlgorithmException(message);
                        }
                    }
                    else
                    {
                        providerName = JsseConfig.getProviderName();
                    }
                }
                else
                {
                    providerName = JsseConfig.getProviderName();
                }
            }
            else
            {
                String message = unscrambleString("") + pKey;
                throw new NoSuchAlgorithmException(message);
            }
        }
	else
	{
            if (pKey instanceof PKCS11DSAPrivateKey)
            {
                providerName = unscrambleString("");
                if (JsseConfig.isIbmProvider())
                {
                    String message = unscrambleString("");
                    throw new NoSuchAlgorithmException(message);
                }
            }
            else if (pKey instanceof DSAPrivateKey)
            {
                providerName = JsseConfig.getProviderName();
            }
            else 
            {
                if (pKey.getClass().getName().equals(unscrambleString("")))
                {
                    providerName = unscrambleString("");
                    if (JsseConfig.isIbmProvider())
                    {
                        String message = unscrambleString("");
                        throw new NoSuchAlgorithmException(message);
                    }
                }
                else
                {
                    String message = unscrambleString("") + pKey;
                    throw new NoSuchAlgorithmException(message);
                }
            }
        }
        
        // providerName is non-null here, since every path that leaves it null throws before this
        // line.
        result = Signature.getInstance(pAlgorithm, providerName);
        if (log != null && DebugLog.isEnabled(unscrambleString("")))
            System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + providerName);
        }
        catch (Exception e)
        {
            // Built with JsseConfig.getProviderName(), not providerName, so the message can name a
            // provider that was never tried.
            String message = unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName();
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
            {
                if (e.getMessage() != null)
                    System.out.println(e.getMessage());
                System.out.println(message);
            }
            throw new NoSuchAlgorithmException(message);
        }

        return result;
    }

    static MessageDigest getMd5Digest()
    {
        String algorithm = unscrambleString("");
        // Always the configured provider; any failure surfaces as an unchecked RuntimeException
        // from createMessageDigest.
        return createMessageDigest(algorithm, JsseConfig.getProviderName());
    }
            
    /**
     * No caching; each call returns a new digest. Trace: with isIbmVendor false, the configured
     * provider is used. With it true and the named provider absent, the configured provider is
     * used too. With the named provider present and isIbmProvider true, the call throws. Otherwise
     * the named provider is used.
     */
    static MessageDigest getSha1Digest()
    {
        String algorithm = unscrambleString("");
        if (isIbmVendor)
        {
            if (Security.getProvider(unscrambleString("")) == null)
            {
                    return createMessageDigest(algorithm, JsseConfig.getProviderName());
            }
            else if (JsseConfig.isIbmProvider())
            {
                // The algorithm variable is reused to hold the exception message; nothing is
                // looked up on this path.
                algorithm = unscrambleString("");
                throw new RuntimeException(algorithm);
            }
            else
            {
                return createMessageDigest(algorithm, unscrambleString(""));
            }
        }
        else
        {
            return createMessageDigest(algorithm, JsseConfig.getProviderName());
        }
    }

    /**
     * Returns a digest of the JSSE provider's configured JCE provider, for
     * the handshake hash. The options are the vendor digest's; the JCE
     * digests need none, and can all be cloned.
     */
    static MessageDigest getDigest(String pAlgorithm, int pOptions)
        throws NoSuchAlgorithmException, NoSuchProviderException
    {
        // Unlike getMd5Digest and getSha1Digest, the checked exceptions reach the caller
        // unchanged.
        return MessageDigest.getInstance(pAlgorithm, JsseConfig.getProviderName());
    }

    /**
     * Turns the two checked lookup exceptions into RuntimeException with the original as cause,
     * which is why the digest helpers declare no checked exceptions. The message is printed only
     * when debug is on.
     */
    private static MessageDigest createMessageDigest(String pAlgorithm, String pProvider)
    {
        MessageDigest result = null;
        
        try
        {
            result = MessageDigest.getInstance(pAlgorithm, pProvider);
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + pProvider);
        }
        catch (NoSuchAlgorithmException nsae)
        {
            String message = unscrambleString("") + pAlgorithm + unscrambleString("") + pProvider;
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(message);
            throw new RuntimeException(unscrambleString("") + pAlgorithm + unscrambleString(""), nsae);
        }
        catch (NoSuchProviderException nspe)
        {
            String message = unscrambleString("") + pProvider;
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(message);
            throw new RuntimeException(unscrambleString("") + pProvider, nspe);
        }

        return result;
    }

    /**
     * The first call returns the very instance stored in keyPairGenerators. Each later call
     * returns a fresh generator from that instance's provider, which is found through the Provider
     * object rather than looked up by name again.
     */
    static KeyPairGenerator findKeyPairGenerator(String pAlgorithm) throws NoSuchAlgorithmException
    {
        KeyPairGenerator result = null;
        if (keyPairGenerators.containsKey(pAlgorithm))
        {
            // A new generator from the cached provider: concurrent handshakes initialize their own
            result = KeyPairGenerator.getInstance(pAlgorithm, ((KeyPairGenerator)keyPairGenerators.get(pAlgorithm)).getProvider());
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + result.getProvider().getName());
            return result;
        }
        
        // Same three-way provider choice as findCipher, but without a cipher-style test probe.
        if (JsseConfig.isIbmProvider())
        {
            result = createDefaultKeyPairGenerator(pAlgorithm);
        }
        else if (isIbmVendor)
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
                result = createDefaultKeyPairGenerator(pAlgorithm);
            else
                result = createKeyPairGenerator(pAlgorithm, unscrambleString(""));
        }
        else
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
                result = createDefaultKeyPairGenerator(pAlgorithm);
            else
                result = createKeyPairGenerator(pAlgorithm, unscrambleString(""));
       }

        return result;
    }

    /**
     * Caches the generator object itself; only its getProvider() is read later.
     */
    private static KeyPairGenerator createDefaultKeyPairGenerator(String pAlgorithm) throws NoSuchAlgorithmException
    {
        KeyPairGenerator result = null;
        try
        {
            result = KeyPairGenerator.getInstance(pAlgorithm, JsseConfig.getProviderName());
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName());
            keyPairGenerators.put(pAlgorithm, result);
        }
        catch (Exception e)
        {
            String message = unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName();
            // Raised with a fresh message and no cause. findKeyPairGenerator has no further
            // fallback after this.
            throw new NoSuchAlgorithmException(message);
        }
        return result;
    }

    /**
     * Any failure with the named provider, such as the provider or algorithm missing, retries with
     * the configured provider. In that case the default generator is what gets cached.
     */
    private static KeyPairGenerator createKeyPairGenerator(String pAlgorithm, String pProviderName) throws NoSuchAlgorithmException
    {
        KeyPairGenerator result = null;
        try
        {
            result = KeyPairGenerator.getInstance(pAlgorithm, pProviderName);
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + pProviderName);
            keyPairGenerators.put(pAlgorithm, result);
        }
        catch (Exception e)
        {
            result = createDefaultKeyPairGenerator(pAlgorithm);
        }

        return result;
    }

   /**
     * Returns the shared SecureRandom, creating it on first use.
     */
    static SecureRandom findSecureRandom(String algorithm) throws NoSuchAlgorithmException
    {
        // After the first success, the algorithm argument only appears in the debug line; it no
        // longer affects which generator is returned.
        SecureRandom result = null;
        if (sharedRandom != null)
        {
            result = sharedRandom;
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + algorithm + unscrambleString("") + result.getProvider().getName());
            return result;		
        }

        // Same provider choice as findCipher; whichever helper succeeds publishes its result into
        // sharedRandom.
        if (JsseConfig.isIbmProvider())
        {
            result = createDefaultSecureRandom(algorithm);
        }
        else if (isIbmVendor)
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
                result = createDefaultSecureRandom(algorithm);
            else
                result = createSecureRandom(algorithm, unscrambleString(""));
        }
        else
        {
            // Fall back to the default provider when the preferred one isn't installed.
            if (Security.getProvider(unscrambleString("")) == null)
                result = createDefaultSecureRandom(algorithm);
            else
                result = createSecureRandom(algorithm, unscrambleString(""));
        }

        return result;   
    }

    /**
     * Publishes to sharedRandom on success. Any exception drops to createDefaultSecureRandom,
     * which then sets sharedRandom instead.
     */
    private static SecureRandom createSecureRandom(String pAlgorithm, String pProvider) throws NoSuchAlgorithmException
    {
        SecureRandom result = null;
        try
        {
            result = SecureRandom.getInstance(pAlgorithm, pProvider);
            sharedRandom = result;
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + pProvider);
        }
        catch (Exception e)
        {
            result = createDefaultSecureRandom(pAlgorithm);
        }
        return result;
    }

    /**
     * The final fallback for SecureRandom: on failure it throws, and sharedRandom stays as it was,
     * so the next call repeats the whole selection.
     */
    private static SecureRandom createDefaultSecureRandom(String pAlgorithm) throws NoSuchAlgorithmException
    {   
        SecureRandom result = null;
        try
        {
            result = SecureRandom.getInstance(pAlgorithm, JsseConfig.getProviderName());
            sharedRandom = result;
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName());
        }
        catch (Exception e)
        {
            String message = unscrambleString("") + pAlgorithm + unscrambleString("") + JsseConfig.getProviderName();
            if (log != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(message);
            throw new NoSuchAlgorithmException(message);
        }
        return result;
    }
             
    /**
     * Output has the input's length. Example: the character at index 7 is XORed with 121, because
     * 7 % 5 is 2. XOR with the same mask undoes itself, so applying the method twice returns the
     * original string.
     */
    private static String unscrambleString(String toDescramble)
    {
        // XOR every character with a repeating five-value mask.
        int mask = 0;

        char val[] = toDescramble.toCharArray();

        int length = val.length;

        int index = 0;
        do
        {
            switch (index % 5)
            {
                case 0: mask = 115; break;
                case 1: mask = 33;  break;
                case 2: mask = 121; break;
                case 3: mask = 30;  break;
                case 4: mask = 73;  break;
            }
            val[index] = (char) (val[index] ^ mask);
            index++;
        }
        while (index < length);
        return new String(val);
    }
}
