package com.ibm.jsse2;

import java.security.DigestException;
import java.security.MessageDigest;

/**
 * TLS PRF. This connects the various primitive
 * operations used to generate keys etc.
 */
class TlsPrf
{
  static final byte MASTER_SECRET_LABEL[] = {};
  static final byte KEY_BLOCK_LABEL[] = {};
  static final byte CLIENT_KEY_LABEL[] = {};
  static final byte SERVER_KEY_LABEL[] = {};
  static final byte IV_BLOCK_LABEL[] = {};
  static final byte CLIENT_FINISHED_LABEL[] = {};
  static final byte SERVER_FINISHED_LABEL[] = {};

  /**
   * Implements the pseudo-random function (PRF) for TLS.
   */
  static final void tlsPrf(MessageDigest md5, MessageDigest sha,
                                  byte[] secret, byte label[], byte seed1[], byte seed2[],
                                  byte out[])
  {
    int len, sublen;

    /*
     * S1 and S2 are the two halves of the secret.  The
     * two values overlap by one byte for odd length secrets.
     */
    len = sublen = (secret == null) ? 0 : (secret.length / 2);
    if ((secret != null) && ((secret.length % 2) != 0))
      len++;

    byte tmp1[] = pHash(md5, 16, out.length, secret, 0, len, label, seed1, seed2);
    byte tmp2[] = pHash(sha, 20, out.length, secret, sublen, len, label, seed1, seed2);

    for (int i = 0; i < out.length; i++)
      tmp1[i] ^= tmp2[i];
    System.arraycopy(tmp1, 0, out, 0, out.length);
  }

  /**
   * Implements the P_hash algorithm ...
   */
  private static final byte[] pHash(MessageDigest md,
                                   int hashSize,
                                   int wantLength,
                                   byte[] secret,
                                   int secOff,
                                   int secLen,
                                   byte[] label,
                                   byte[] seed1,
                                   byte[] seed2)
  {
    // The 64 byte pad arrays are reused for the HMAC key; a longer key is hashed first.

    final byte[] innerPad = SslMac.INNER_PAD_64.clone();
    final byte[] outerPad = SslMac.OUTER_PAD_64.clone();
    int off = 0;

    if (secLen > innerPad.length) {
      md.update(secret, secOff, secLen);
      secret = md.digest();
      secOff = 0;
      secLen = secret.length;
    }

    for (int i = 0; i < secLen; i++) {
      innerPad[i] ^= secret[i + secOff];
      outerPad[i] ^= secret[i + secOff];
    }

    // The output is rounded up to a whole number of digest blocks.

    int count = wantLength / hashSize;
    if (wantLength % hashSize != 0)
      count++;
    wantLength = count * hashSize;

    byte[] result = new byte[wantLength];
    byte[] digestOut = null;

    for (int i = 0; i < count; i++) {

      // inputData =
      //	HMAC_hash(secret, A(i) + seed)

      // where A(0) = seed,
      //	  A(i) = HMAC_hash(secret, A(i-1))
      // and  + is concatenation

      // innerPad...
      md.update(innerPad);

      if (i == 0) {
        // A(1)

        md.update(label);
        md.update(seed1);
        md.update(seed2);
        digestOut = md.digest();

      } else {
        // A(2..N) = HMAC_hash(secret, A(i-1))

        digestOut = md.digest(digestOut);
      }

      // outerPad...
      md.update(outerPad);
      digestOut = md.digest(digestOut);

      // Get HMAC outer content

      md.update(innerPad);
      md.update(digestOut);
      md.update(label);
      md.update(seed1);
      md.update(seed2);
      byte[] innerHash = md.digest();

      md.update(outerPad);
      md.update(innerHash);

      try { 
        md.digest(result, off, result.length - off);
        off += hashSize;
      } catch (DigestException e) {
        throw new IllegalArgumentException(decodeString(""));
      }
    }
    return result;
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?61:i%5==1?62:i%5==2?112:i%5==3?92:12;i++;}while(i<chars.length);return new String(chars);}

}
