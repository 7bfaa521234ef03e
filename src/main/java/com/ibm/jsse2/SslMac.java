package com.ibm.jsse2;

import java.security.MessageDigest;

/**
 * Computes record MACs, either with the SSLv3 MAC construction or,
 * for TLS 1.0 and later, with HMAC.
 */
final class SslMac
{
  /**
   * A MAC implementation which just returns an empty MAC.
   */
  static final SslMac NULL_MAC = new SslMac(CipherSuites.MAC_NULL, null,
      null);

  private CipherSuite.MacParams macParams;
  private ProtocolVersion protocol;

  private int macSize;

  private boolean hmacMode;

  private long sequenceNumber;

  private MessageDigest digest;
  private byte[] secret;
  private byte[] innerPad;
  private byte[] outerPad;

  private static final byte INNER_PAD_BYTE = 0x36;
  private static final byte OUTER_PAD_BYTE = 0x5c;

  static final byte[] INNER_PAD_48 = fillPad(INNER_PAD_BYTE, 48);
  static final byte[] OUTER_PAD_48 = fillPad(OUTER_PAD_BYTE, 48);

  static final byte[] INNER_PAD_40 = fillPad(INNER_PAD_BYTE, 40);
  static final byte[] OUTER_PAD_40 = fillPad(OUTER_PAD_BYTE, 40);

  static final byte[] INNER_PAD_64 = fillPad(INNER_PAD_BYTE, 64);
  static final byte[] OUTER_PAD_64 = fillPad(OUTER_PAD_BYTE, 64);

  /**
   * Constructs a MAC for the given MAC algorithm, protocol version and
   * MAC secret.
   */
  SslMac(CipherSuite.MacParams macParams, ProtocolVersion protocol,
                    byte[] secret)
  {
    this.macParams = macParams;
    this.protocol = protocol;

    macSize = macParams.macSize;

    if (macParams == CipherSuites.MAC_NULL) {
      this.digest = null;
    } else if (macParams == CipherSuites.MAC_SHA) {
      this.digest = CipherProviders.getSha1Digest();
      if (protocol.code >= ProtocolVersion.TLS_V1.code) {
        hmacMode = true;
        innerPad = INNER_PAD_64.clone();
        outerPad = OUTER_PAD_64.clone();
      } else {
        hmacMode = false;
        innerPad = INNER_PAD_40;
        outerPad = OUTER_PAD_40;
      }
    } else if (macParams == CipherSuites.MAC_MD5) {
      this.digest = CipherProviders.getMd5Digest();
      if (protocol.code >= ProtocolVersion.TLS_V1.code) {
        hmacMode = true;
        innerPad = INNER_PAD_64.clone();
        outerPad = OUTER_PAD_64.clone();
      } else {
        hmacMode = false;
        innerPad = INNER_PAD_48;
        outerPad = OUTER_PAD_48;
      }
    } else {
      throw new RuntimeException(decodeString("")
                                     + macParams);
    }

    if (hmacMode) { 

      // fold in the MAC secret, using ^ for XOR.

      for (int i = 0; i < secret.length; i++) {
        innerPad[i] ^= secret[i];
        outerPad[i] ^= secret[i];
      }
    }

    this.secret = secret;
    this.sequenceNumber = 0;
  }

  /**
   * Returns the number of bytes in the MACs generated using this
   * cipher.
   */
  int getMacSize() {
    return macSize;
  }

  private static final byte[] EMPTY = new byte[0];

  /**
   * Returns the MAC of the given record fragment, or an empty array
   * if this MAC has size zero.  Each call advances the sequence number.
   */
  final byte[] computeMac(byte contentType,
                    byte[] buf, int offset, int length)
  {
    if (macSize == 0) {
      return EMPTY;
    } else {
      if (hmacMode) {
        return computeHmac(contentType, buf, offset, length);
      } else {
        return computeSsl3Mac(contentType, buf, offset, length);
      }
    }
  }

  private final byte[] computeSsl3Mac(byte contentType,
                                       byte buf[], int offset, int length)
  {
    byte[] tmp;

    // "The MAC is generated as:
    //	    hash(MAC_write_secret + pad_2 +
    //          	hash(MAC_write_secret + pad_1 + seq_num +
    //	    	    SSLCompressed.type + SSLCompressed.length +
    //	    	    SSLCompressed.fragment));
    //  where "+" denotes concatenation."

    digest.update(secret);
    digest.update(innerPad);

    // seq_num

    digest.update((byte)(sequenceNumber >> 56));
    digest.update((byte)(sequenceNumber >> 48));
    digest.update((byte)(sequenceNumber >> 40));
    digest.update((byte)(sequenceNumber >> 32));
    digest.update((byte)(sequenceNumber >> 24));
    digest.update((byte)(sequenceNumber >> 16));
    digest.update((byte)(sequenceNumber >> 8));
    digest.update((byte)(sequenceNumber >> 0));
    sequenceNumber++;

    // SSLCompressed.type

    digest.update(contentType);

    // SSLCompressed.length

    digest.update((byte)(length >> 8));
    digest.update((byte)(length >> 0));

    // SSLCompressed.fragment

    digest.update(buf, offset, length);
    tmp = digest.digest();

    digest.update(secret);
    digest.update(outerPad);
    digest.update(tmp);

    return digest.digest();
  }

  private final byte[] computeHmac(byte contentType,
                                           byte buf[], int offset, int length)
  {
    byte[] tmp;

    // "HMAC_hash(secret, seq_num + TLSCompressed.type +
    //                    TLSCompressed.version +
    //                    TLSCompressed.length + TLSCompressed.fragment ) "

    // secret == padded MAC ...

    digest.update(innerPad);

    // seq_num

    digest.update((byte)(sequenceNumber >> 56));
    digest.update((byte)(sequenceNumber >> 48));
    digest.update((byte)(sequenceNumber >> 40));
    digest.update((byte)(sequenceNumber >> 32));
    digest.update((byte)(sequenceNumber >> 24));
    digest.update((byte)(sequenceNumber >> 16));
    digest.update((byte)(sequenceNumber >> 8));
    digest.update((byte)(sequenceNumber >> 0));
    sequenceNumber++;

    // TLSCompressed.type

    digest.update(contentType);

    // TLSCompressed.version

    digest.update(protocol.majorByte);
    digest.update(protocol.minorByte);

    // TLSCompressed.length

    digest.update((byte)(length >> 8));
    digest.update((byte)(length >> 0));

    // TLSCompressed.fragment

    digest.update(buf, offset, length);
    tmp = digest.digest();

    digest.update(outerPad);
    digest.update(tmp);
    return digest.digest();
  }

  private static byte[] fillPad(byte padByte, int padSize)
  {
    byte pad[] = new byte[padSize];

    while (padSize-- > 0)
      pad[padSize] = padByte;

    return pad;
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?116:i%5==1?78:i%5==2?124:i%5==3?68:30;i++;}while(i<chars.length);return new String(chars);}

}
