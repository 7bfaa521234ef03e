/*
 * Defines the fixed protocol versions as shared instances, each holding a name and a 16-bit code
 * of major << 8 | minor, split into two bytes. forName maps a name to SSL_V3 or TLS_V1. forVersion
 * maps a major/minor pair back to a version. Only the two known codes return the shared constants,
 * so identity comparisons hold only for those two.
 */
package com.ibm.jsse2;

/**
 * Represents the SSL protocol versions supported by this
 * implementation, and maps between names and version numbers.
 */
final class ProtocolVersion
{
  // These are the standard numbers
  static final ProtocolVersion UNKNOWN = new ProtocolVersion(-1,
      decodeString(""));
  static final ProtocolVersion SSL_V2 = new ProtocolVersion(2,
      decodeString(""));
  /**
   * SSL_V3 has code 0x0300 (768); TLS_V1 has 0x0301 (769).
   */
  static final ProtocolVersion SSL_V3 = new ProtocolVersion((3 << 8)
      + 0, decodeString(""));
  static final ProtocolVersion TLS_V1 = new ProtocolVersion((3 << 8)
      + 1, decodeString(""));

  // The default maximum protocol version depends on the provider configuration
  static ProtocolVersion defaultMaxVersion;
  static {
    // The default maximum follows the provider: TLS_V1 under the IBM provider, SSL_V3 otherwise.
    if (JsseConfig.isIbmProvider())
      defaultMaxVersion = TLS_V1;
    else
      defaultMaxVersion = SSL_V3;
  }

  static final ProtocolVersion PREFERRED_MIN = SSL_V3;
  static final ProtocolVersion PREFERRED_MAX = TLS_V1;

  // Set the default minimum protocol version
  static final ProtocolVersion defaultMinVersion = SSL_V3;

  static final String[] FIRST_NAMES = new String[] { decodeString(""),
      decodeString("") };
  static final String[] SECOND_NAMES = new String[] {
      decodeString("") };
  static final String[] THIRD_NAMES = new String[] {
      decodeString("") };
  static final String[] FOURTH_NAMES = new String[] {
      decodeString("") };

  final String name;
  final int code;

  // Convenience: pre-encoded version numbers
  final byte majorByte;
  final byte minorByte;

  /**
   * For example, 769 splits into major 3 and minor 1. UNKNOWN's code, -1, gives 0xFF for both
   * bytes, that is (byte) -1.
   */
  private ProtocolVersion(int v, String s)
  {
    code = v;
    name = s;
    majorByte = (byte) (code >>> 8);
    minorByte = (byte) (code & 0x0ff);
  }

  private static ProtocolVersion forCode(int code_arg)
  {
    if (code_arg == SSL_V3.code)
      return SSL_V3;
    if (code_arg == TLS_V1.code)
      return TLS_V1;

    // Any other code gets a new instance whose name is built from a prefix plus the major and
    // minor numbers; for example, 0x0302 contributes 3 and 2.
    String name = decodeString("")
        + ((code_arg >>> 8) & 0x0ff) + "" + (code_arg & 0x0ff);
    return new ProtocolVersion(code_arg, name);
  }

  static ProtocolVersion forVersion(int major, int minor)
  {
    // Each part is masked to eight bits, so forVersion(3, 1) returns the TLS_V1 constant itself.
    return forCode(((major & 0x0ff) << 8) | (minor & 0x0ff));
  }

  static ProtocolVersion forName(String name)
  {
    if (name == null)
      throw new IllegalArgumentException(decodeString(""));
    // Accepts a constant's name or one alternative string each. Anything else throws with the name
    // as the message.
    if (!name.equals(SSL_V3.name)
        && !name.equals(decodeString("")))
      if (!name.equals(TLS_V1.name)
          && !name.equals(decodeString("")))
        throw new IllegalArgumentException(name);
      else
        return TLS_V1;
    else
      return SSL_V3;
  }

  public String toString()
  {
    return name;
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?7:i%5==1?11:i%5==2?120:i%5==3?98:33;i++;}while(i<chars.length);return new String(chars);}

}
