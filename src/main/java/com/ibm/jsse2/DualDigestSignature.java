/*
 * Wraps a Signature so data can be signed or verified either directly or, in dual-digest mode, by
 * hashing it with two MessageDigest objects and giving the Signature their 36-byte concatenation.
 * Each constructor gets the Signature from CipherProviders and turns dual-digest mode on only when
 * the algorithm name matches a decoded constant. In that mode the update methods feed only the
 * digests, and sign or verify call finishDigests, which completes both digests and passes the
 * result to the Signature. The digestsReset flag lets initSign skip resetting digests that hold no
 * data.
 */
package com.ibm.jsse2;

import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;

final class DualDigestSignature  {

    private Signature signature;




    /**
     * When true, updated data never reaches signature directly; it arrives only as the combined
     * digest at sign or verify time.
     */
    boolean useDigests = false;


    private MessageDigest md5Digest, sha1Digest;


    /**
     * True while both digests hold no data; each update clears it, and resetDigests and
     * finishDigests set it again.
     */
    private boolean digestsReset;

    DualDigestSignature(String str)
        throws NoSuchAlgorithmException
    {

        signature = CipherProviders.findSignature(str);
        // The name must match exactly, case included, while the key-based constructor below
        // compares the key's algorithm ignoring case.
        if (str.equals(decodeString(""))) {
            useDigests = true;
            md5Digest = CipherProviders.getMd5Digest();
            sha1Digest = CipherProviders.getSha1Digest();
            digestsReset = true;
        }
    }

    DualDigestSignature(PrivateKey pk, String str)
        throws NoSuchAlgorithmException
    {

        // Unlike the name-only constructor, the Signature is chosen with the private key as well
        // as the name.
        signature = CipherProviders.getSignature(pk, str);
        if (pk.getAlgorithm().equalsIgnoreCase(decodeString(""))) {
            useDigests = true;
            md5Digest = CipherProviders.getMd5Digest();
            sha1Digest = CipherProviders.getSha1Digest();
            digestsReset = true;
        }
    }

    /**
     * Leaves digestsReset unchanged, so if the flag is still true the next initSign keeps whatever
     * data the supplied digests already hold instead of resetting them.
     */
    void setDigests(MessageDigest md5, MessageDigest sha1) {
        this.md5Digest = md5;
        this.sha1Digest = sha1;
    }

    private void resetDigests() {
        if (!digestsReset) {
            md5Digest.reset();
            sha1Digest.reset();
            digestsReset = true;
        }
    }

    /**
     * Unlike initSign, the digests are not reset here, so data already fed to them becomes part of
     * the next verify.
     */
    void initVerify(PublicKey publickey)
        throws InvalidKeyException
    {
        signature.initVerify(publickey);
    }

    void initSign(PrivateKey privatekey)
        throws InvalidKeyException
    {
        if (useDigests) {
            resetDigests();
        }
        signature.initSign(privatekey);
    }

    void initSign(PrivateKey privatekey, SecureRandom securerandom)
        throws InvalidKeyException
    {
        if (useDigests) {
            resetDigests();
        }
        signature.initSign(privatekey, securerandom);
    }

    void update(byte b) throws SignatureException {
        if (useDigests) {
            // Cleared before hashing so a later initSign knows the digests must be reset.
            digestsReset = false;
            md5Digest.update(b);
            sha1Digest.update(b);
        } else {
            signature.update(b);
        }
    }

    void update(byte[] buf)
        throws SignatureException
    {
        // A null buf throws NullPointerException from buf.length before anything is hashed.
        update(buf, 0, buf.length);
    }

    void update(byte[] buf, int i, int j)
        throws SignatureException
    {
        if (useDigests) {
            digestsReset = false;
            md5Digest.update(buf, i, j);
            sha1Digest.update(buf, i, j);
        } else {
            signature.update(buf, i, j);
        }
    }

    /**
     * Bytes 0 to 15 take md5Digest's result and 16 to 35 sha1Digest's; MessageDigest.digest also
     * resets each digest, which is why the flag becomes true. A digest whose length does not fit
     * its slot makes digest throw DigestException.
     */
    private byte[] finishDigests()
        throws DigestException
    {
        if (useDigests) {
            byte digest[] = new byte[36];
            md5Digest.digest(digest, 0, 16);
            sha1Digest.digest(digest, 16, 20);
            digestsReset = true;
            return digest;
        }
        return null;
    }

    byte[] sign()
        throws SignatureException
    {
        if (useDigests) {
            try {
                // Any DigestException is wrapped as the cause of a SignatureException, so callers
                // see one exception type.
                byte digest[] = finishDigests();
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }
        return signature.sign();
    }

    boolean verify(byte[] sig)
        throws SignatureException
    {
        return verify(sig, 0, sig.length);
    }

    boolean verify(byte[] sig, int i, int j)
        throws SignatureException
    {
        if (useDigests) {
            try {
                byte digest[] = finishDigests();
                // The combined digest must reach signature before verify checks the j signature
                // bytes starting at offset i.
                signature.update(digest);
            } catch (GeneralSecurityException e) {
                throw (SignatureException)(new SignatureException()).initCause(e);
            }
        }
        return signature.verify(sig, i, j);
    }



    // Undoes the XOR masking of an obfuscated string literal.
    private static String decodeString(String s) {
        char[] value = s.toCharArray();
        int length = value.length;
        int index = 0;
        do {
            int mask;
            // The mask repeats every five characters; character 7, for example, uses the case for
            // 7 % 5 = 2.
            switch (index % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 86;
                    break;
                default:
                    mask = 77;
                    break;
            }
            // XOR with the same mask is its own inverse, so applying it twice gives back the input
            // character.
            value[index] = (char) (value[index] ^ mask);
            index++;
        } while (index < length);

        return new String(value);
    }

}
