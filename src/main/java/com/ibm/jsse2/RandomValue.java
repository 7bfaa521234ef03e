package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * A 32-byte SSL/TLS "random value" whose first four bytes hold a
 * time stamp.
 */
final class RandomValue
{
  byte bytes[];

  /**
   * Constructs a "random value" used in SSL/TLS protocol handshaking,
   * using the specified source of random values.
   */
  RandomValue(SecureRandom r)
  {
    int time;
    long now;

    // The first four octets of the random value are a 32-bit big-endian
    // time stamp (seconds since the epoch), capped at Integer.MAX_VALUE.

    now = System.currentTimeMillis() / 1000;
    if (now < Integer.MAX_VALUE)
      time = (int) now;
    else
      time = Integer.MAX_VALUE;

    bytes = new byte[32];
    r.nextBytes(bytes);
    bytes[0] = (byte) (time >> 24);
    bytes[1] = (byte) (time >> 16);
    bytes[2] = (byte) (time >> 8);
    bytes[3] = (byte) time; 
  }


  /**
   * Reads a "random value" used in SSL/TLS protocol handshaking,
   * from the network stream.
   */
  RandomValue(DataReader in)
    throws IOException
  {
    bytes = new byte[32];
    in.read(bytes, 0, 32);
  }

  /**
   * Writes this "random value" to the network stream.
   */
  void writeTo(DataWriter out)
    throws IOException
  {
    out.write(bytes, 0, 32);
  }

  /*
   * For debugging, prints the time stamp and the remaining bytes.
   */
  void dump(PrintStream s)
  {
    int	time = (((bytes[0] & 0xff) << 24)
    		+ ((bytes[1] & 0xff) << 16)
    		+ ((bytes[2] & 0xff) << 8)
    		+ (bytes[3] & 0xff));

    s.print(decodeString("") + time + " ");
    s.print(decodeString(""));
    for (int i = 4; i < 32; i++) {
      if (i != 4)
	      s.print(decodeString(""));
      s.print(bytes[i] & 0xff);
    }
    s.println(decodeString(""));
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?115:i%5==1?32:i%5==2?10:i%5==3?6:100;i++;}while(i<chars.length);return new String(chars);}

}
