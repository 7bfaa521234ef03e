/*
 * Registers a java.security Provider whose name, version 1.42 and description are fixed when the
 * class loads. Constructing an instance fills the provider's property table inside a privileged
 * action, and then prints a debug line if that option is on. install() builds one instance and
 * adds it to the Security provider list only when no provider with the same name is already there.
 * Two private string helpers XOR each character with a key picked by its index, and each helper
 * has its own key set.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;
import java.security.Security;

public final class IBMJSSEProvider2 extends Provider
{

    // JSSE Provider debugging support
    static final DebugLog debug = DebugLog.create(decodeString(""));

    /**
     * Static, so it is set before any constructor runs and can be passed to the Provider super
     * constructor.
     */
    private static String info = decodeString("");

    /**
     * Synchronized on the class, so between two callers of install the check and the add act as
     * one step and cannot both add the provider.
     */
    public static synchronized void install()
    {
        // The instance is built only to learn its name, and it is dropped if that name is already
        // registered.
        IBMJSSEProvider2 provider = new IBMJSSEProvider2();
        if (Security.getProvider(provider.getName()) == null)
            Security.addProvider(provider);
    }

    public IBMJSSEProvider2()
    {
        super(decodeString(""), 1.42, info);
        // Provider.put checks a security permission when a SecurityManager is present;
        // doPrivileged limits that check to this code's own protection domain.
        AccessController.doPrivileged(new PrivilegedAction() {
            // Decodes an obfuscated string constant
            private static String decodeString(String s)
            {
                char ac[] = s.toCharArray();
                int i = ac.length;
                int j = 0;
                do
                {
                    char c = ac[j];
                    // Keys repeat every five characters; XOR with the same key twice gives back
                    // the input, so one routine both encodes and decodes. This key set differs
                    // from the outer helper's, so strings passed here must use it.
                    switch(j % 5)
                    {
                    case 0:
                        c ^= 88;
                        break;

                    case 1:
                        c ^= 20;
                        break;

                    case 2:
                        c ^= 107;
                        break;

                    case 3:
                        c ^= 46;
                        break;

                    default:
                        c ^= 114;
                        break;
                    }
                    ac[j] = c;
                    j++;
                } while(j < i);
                return new String(ac);
            }

            public Object run()
            {
                // Each of the eight puts adds one key/value entry to this provider's table.
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                IBMJSSEProvider2.this.put(decodeString(""), decodeString(""));
                return null;
            }

        });
        // The message is printed only when the debug log exists and the named option is enabled.
        if(debug != null && DebugLog.isEnabled(decodeString("")))
            System.out.println(decodeString(""));
    }

    // Decodes an obfuscated string constant
    private static String decodeString(String s)
    {
        char ac[] = s.toCharArray();
        int i = ac.length;
        int j = 0;
        do
        {
            char c = ac[j];
            // Same scheme as the inner helper but with its own five keys.
            switch(j % 5)
            {
            case 0:
                c ^= 103;
                break;

            case 1:
                c ^= 23;
                break;

            case 2:
                c ^= 47;
                break;

            case 3:
                c ^= 109;
                break;

            default:
                c ^= 57;
                break;
            }
            ac[j] = c;
            j++;
        } while(j < i);
        return new String(ac);
    }

    /**
     * Provider is Serializable through Properties, so the class pins its stream identifier.
     */
    static final long serialVersionUID = -7704267969561265640L;

}
