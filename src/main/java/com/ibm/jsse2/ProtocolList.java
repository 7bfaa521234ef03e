/*
 * Builds an ordered, duplicate-free list of enabled protocol versions from protocol names and
 * derives the lowest, highest and default versions from it. The constructor turns each name into a
 * ProtocolVersion, expanding two alias names into fixed versions, and throws
 * IllegalArgumentException for bad names or a forbidden version. getProtocolNames maps the stored
 * versions back to names. A single shared default list is built once, at class load, depending on
 * the provider configuration.
 */
package com.ibm.jsse2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

final class ProtocolList
{

  /**
   * The enabled protocol versions.
   */
  private final Collection protocols;

  final ProtocolVersion minVersion;

  final ProtocolVersion maxVersion;

  final ProtocolVersion defaultVersion;

  /**
   * The default list of enabled protocols.
   */
  private static ProtocolList defaultList;

  static {
    // The IBM provider enables only TLS_V1 by default; otherwise SSL_V3 and TLS_V1 are enabled, in
    // that order.
    if (JsseConfig.isIbmProvider()) {
      defaultList = new ProtocolList(new String[] { ProtocolVersion.TLS_V1.name });
    } else {
      defaultList = new ProtocolList(new String[] {
          ProtocolVersion.SSL_V3.name,
          ProtocolVersion.TLS_V1.name });
    }
  }

  /**
   * Constructs an enabled protocol list from strings.
   * 
   * @param nameList
   *          list of protocols to make accessible/enabled
   */
  ProtocolList(String[] nameList)
  {
    int i;

    if (nameList == null) {
      throw new IllegalArgumentException(decodeString(""));
    }

    // Every add below is guarded by contains, so each version appears at most once, in the order
    // it was first named; toString shows that order.
    protocols = new ArrayList(3);
    for (i = 0; i < nameList.length; i++) {
      ProtocolVersion protocol;
      String name = nameList[i];

      if (name == null)
        throw new IllegalArgumentException(decodeString(""));

      // names that expand to one or two fixed protocol versions
      if (name.equals(decodeString("")) || name.equals(decodeString("")))
      {
        // Under the IBM provider, both alias names are refused outright.
        if (JsseConfig.isIbmProvider())
          throw new IllegalArgumentException(decodeString(""));
        protocol = ProtocolVersion.forName(decodeString(""));
        if (!protocols.contains(protocol))
          protocols.add(protocol);
        // The first alias adds one version; the second adds that same version plus one more.
        if (name.equals(decodeString(""))) {
          protocol = ProtocolVersion.forName(decodeString(""));
          if (!protocols.contains(protocol))
            protocols.add(protocol);
        }
      } else {
        // Names that forName cannot map throw from there, before any further check.
        protocol = ProtocolVersion.forName(name);
        // Under the IBM provider, this one specific name is refused even though forName maps it.
        if (JsseConfig.isIbmProvider()
            && name.equals(decodeString("")))
          throw new IllegalArgumentException(decodeString(""));

        if (!protocols.contains(protocol))
          protocols.add(protocol);
      }
    }

    if (protocols.contains(ProtocolVersion.SSL_V2)) {
      throw new IllegalArgumentException(decodeString(""));
    }

    // With both versions enabled, the minimum is SSL_V3 and the maximum is TLS_V1. With only
    // TLS_V1, both are TLS_V1. An empty name array supports neither, giving a minimum of TLS_V1
    // and a maximum of SSL_V3.
    minVersion = (supports(ProtocolVersion.SSL_V3)
        ? ProtocolVersion.SSL_V3
        : ProtocolVersion.TLS_V1);

    maxVersion = (supports(ProtocolVersion.TLS_V1)
        ? ProtocolVersion.TLS_V1
        : ProtocolVersion.SSL_V3);

    defaultVersion = minVersion;
  }

  /**
   * Returns true if this protocol is to be used.
   */
  boolean supports(ProtocolVersion version) {
    // SSL_V2 is reported as unsupported regardless of the list's contents.
    if (version == ProtocolVersion.SSL_V2)
      return false;

    return protocols.contains(version);
  }

  /**
   * Returns the names of all protocols that may be used.
   */
  synchronized String[] getProtocolNames()
  {
    Vector vector = new Vector();
    Iterator iter = protocols.iterator();
    while (iter.hasNext()) {
      ProtocolVersion version = (ProtocolVersion) iter.next();

      // SSL_V3 yields one name and TLS_V1 yields two; any other version yields none.
      if (version == ProtocolVersion.SSL_V3) {
        vector.add(decodeString(""));
      } else if (version == ProtocolVersion.TLS_V1) {
        vector.add(decodeString(""));
        vector.add(decodeString(""));
      }
    }

    // Further names are appended only when certain names are already present, so the output can be
    // longer than the version list.
    if (vector.contains(decodeString("")))
      vector.add(decodeString(""));

    if (vector.contains(decodeString("")) && vector
        .contains(decodeString("")))
      vector.add(decodeString(""));

    return (String[]) vector.toArray(new String[0]);
  }

  public String toString() {
    return (protocols.toString());
  }

  /**
   * Both getters return the same shared instance.
   */
  static ProtocolList getDefault() {
    return defaultList;
  }

  /**
   * Returns the default protocol list.
   * 
   * @return defaultList
   */
  static ProtocolList getDefaultValue() {
    return defaultList;
  }

// Decodes an obfuscated string literal.
private static String decodeString(String s){char[] chars=s.toCharArray();int i=0;do{chars[i]^=i%5==0?64:i%5==1?73:i%5==2?32:i%5==3?57:120;i++;}while(i<chars.length);return new String(chars);}

}
