/*
 * Decides once, at class load, which security provider name the package uses. The static block
 * reads a system property under doPrivileged and sets ibmProvider when the value matches a decoded
 * string, ignoring case. It then sets providerName to one of two decoded names, and the getters
 * only return these values. When a decoded debug category is enabled, the block also prints the
 * installed providers.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public class JsseConfig {

  /**
   * Static fields and blocks run in textual order, so this field is set before the static block
   * below reads it. The block still checks it for null.
   */
  static final DebugLog debugLog = DebugLog.create(decodeString(""));
  /**
   * Stays false when the property is absent or does not match.
   */
  static boolean ibmProvider;
  static String providerName;

  public static boolean isIbmProvider()
  {
      return ibmProvider;
  }

  public static String getProviderName()
  {
      return providerName;
  }

  // Decodes an obfuscated literal by XOR with a repeating five-value key
  private static String decodeString(String string)
  {
      // Uses the same position-keyed XOR as the other decoders, with a key specific to this class.
      char[] c = string.toCharArray();
      int length = c.length;
      boolean bool = !(length <= 1);
      int i = 0;
      do
      {
          while(bool)
          {
              if(i >= length)
                  return new String(c);
              bool = false;
          }
          char[] chars = c;
          int pos = i;
          do
          {
              final char ch = chars[pos];
              char mask = 0;
              switch(i % 5)
              {
              case 0: // '\0'
                  mask = '\001';
                  break;

              case 1: // '\001'
                  mask = 'Z';
                  break;

              case 2: // '\002'
                  mask = '=';
                  break;

              case 3: // '\003'
                  mask = 'A';
                  break;

              default:
                  mask = '|';
                  break;
              }
              chars[pos] = (char)(ch ^ mask);
              i++;
              if(length != 0)
              {
                  bool = true;
                  break;
              }
              chars = c;
              pos = length;
          } while(true);
      } while(true);
  }

  static 
  {
        int i=0;
    // doPrivileged lets the property read run with this class's own permissions rather than those
    // of its callers.
    final String jvmVendor = (String)AccessController.doPrivileged(new PrivilegedAction() {
        // The anonymous action has its own decoder with a different five-character key, so its
        // property name is decoded independently of the outer class.
        private static String decodeString(String string) {
            char[] c = string.toCharArray();
            int length = c.length;
            boolean bool = !(length <= 1);
            int i = 0;
            do {
                while (bool) {
                    if (i >= length)
                        return new String(c);
                    bool = false;
                }
                char[] chars = c;
                int pos = i;
                do {
                    final char ch = chars[pos];
                    char mask = 0;
                    switch (i % 5) {
                    case 0:
                        mask = 'k';
                        break;
                    case 1:
                        mask = 'Y';
                        break;
                    case 2:
                        mask = '\f';
                        break;
                    case 3:
                        mask = '`';
                        break;
                    default:
                        mask = '\"';
                        break;
                    }
                    chars[pos] = (char) (ch ^ mask);
                    i++;
                    if (length != 0) {
                        bool = true;
                        break;
                    }
                    chars = c;
                    pos = length;
                } while (true);
            } while (true);
        }

      public Object run()
      {
          return System.getProperty(decodeString(""));
      }
	
  });
      // A null property leaves ibmProvider false, which leads to the else branch below.
      if(jvmVendor != null)
          ibmProvider = jvmVendor.equalsIgnoreCase(decodeString(""));
      
    // Exactly one of two decoded names becomes providerName. DhKeyAgreement and HandshakeHash
    // later use it in provider lookups and in error text.
    if (ibmProvider)
    {
      if(debugLog != null && DebugLog.isEnabled(decodeString("")))
          System.out.println(decodeString(""));
      providerName = decodeString("");
    } else
    {
      providerName = decodeString("");
    }
      
    if(debugLog != null && DebugLog.isEnabled(decodeString("")))
    {
        System.out.println(decodeString(""));
        // Security.getProviders returns providers in preference order, so the printed list shows
        // the order in which lookups try them.
        Provider providers[] = Security.getProviders();
        for(i = 0; i < providers.length; i++)
            System.out.println((new StringBuffer()).append("").append(providers[i].getName()).toString());

    }  
  }  
}
