package com.ibm.jsse2;

import java.security.SecureRandom;

/**
 * Represents an array of bytes, which is internally immutable.
 *
 * <p> Note that the constructor doesn't clone the bytes; clients may
 * need to do so.
 *
 */
final class ByteArray
{
  private byte[] bytes;

  /**
   * Constructs an array from a random value, or as an empty array.
   */
  ByteArray(boolean random, SecureRandom r)
  {
    if (random)
      bytes = new RandomValue(r).bytes;
    else
      bytes = new byte[0];
  }

  /**
   * Constructs a ByteArray from the bytes in an array.
   */
  ByteArray(byte[] bytes)
  {
    this.bytes = bytes;
  }

  /**
   * Returns the length of the array to which this refers
   */
  int length()
  { return bytes.length; }

  /**
   * Returns a copy of the bytes starting at offset zero in the
   * array to which this refers.
   */
  byte[] copyBytes()
  {
    return bytes.clone();
  }

  //Object hooks

  /**
   * Returns "{b0, b1, ..., b(n-1)}" for array contents b0 through
   * b(n-1) of this array.
   */
  public String toString()
  {
    int n = bytes.length;
    StringBuffer buf = new StringBuffer(10 + 2 * n);

    buf.append("{");
    for (int i = 0; i < n; i++) {
      buf.append(0xff & bytes[i]);
      if (i != n - 1) buf.append(decodeString(""));
    }
    buf.append("}");
    return buf.toString();
  }

  /**
   * Returns a trivial hashcode ... no more than the sum of the bytes.
   */
  public int hashCode()
  {
    int retval = 0;

    for (int i = 0; i < bytes.length; i++)
      retval += bytes[i];
    return retval;
  }

  /**
   * Exhaustively compares the contents of two arrays, to tell whether
   * they're the same or not.
   */
  public boolean equals(Object other)
  {
    // If it's not a ByteArray, NO!
    if (!(other instanceof ByteArray))
      return false;

    byte[] tmp = ((ByteArray) other).copyBytes();
    if (tmp.length != bytes.length)
      return false;
    for (int i = 0; i < bytes.length; i++)
      if (tmp[i] != bytes[i])
	return false;
    return true;
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?33:i%5==1?83:i%5==2?51:i%5==3?119:107;i++;}while(i<chars.length);return new String(chars);}

}
