/*
 * Provides prefix-tagged debug output to System.out, switched on by one system property. The
 * property is read once, with privilege, when the class loads and is lowercased; one special value
 * prints a fixed banner and ends the JVM. Callers get an instance from create or createWithPrefix,
 * which return null unless isEnabled accepts the given name, so any use needs a null check. Static
 * helpers print byte arrays in decimal or hex and read strict boolean properties.
 */
package com.ibm.jsse2;

import java.io.PrintStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class DebugLog {

    /**
     * Ends the JVM with status 0 after printing; the static initializer calls it, so this can
     * happen on the first use of the class.
     */
    public static void showBannerAndExit() {
        System.out.println();
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println();
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println();
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println();
        System.out.println(DebugLog.
                decode(""));
        System.out.println(DebugLog.
                decode(""));
        System.out.println();
        System.exit(0);
    }

    /**
     * Set only by createWithPrefix; instances made any other way would print "null" as the prefix.
     */
    private String prefix;
    /**
     * Read inside doPrivileged so that the lookup uses this class's permissions and not the
     * caller's; it is null when the property is unset.
     */
    private static String property = (String) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    return System.getProperty(decodeName(""));
                }

                // XOR-decodes the property name with its own five-value key.
                private String decodeName(String cipherString) {
                    char[] ch = cipherString.toCharArray();
                    int size = ch.length;
                    boolean isTrue = true;
                    for (int i = 0; i < size || isTrue; i++) {
                        isTrue = false;
                        char c = ch[i];
                        switch (i % 5) {
                            case 0:
                                c ^= 56;
                                break;
                            case 1:
                                c ^= 120;
                                break;
                            case 2:
                                c ^= 60;
                                break;
                            case 3:
                                c ^= 62;
                                break;
                            default:
                                c ^= 26;
                                break;
                        }
                        ch[i] = c;
                    }
                    return String.valueOf(ch);
                }
            });

    static String delimiter = DebugLog.decode("");

    static {
        if (property != null) {
            // Lowercased once here, and isEnabled lowercases the name it checks, so the substring
            // match ignores case.
            property = property.toLowerCase();
            if (property.equals(DebugLog.decode(""))) {
                showBannerAndExit();
            }
        }
    }

    /**
     * Uses the same string as the property key and the output prefix.
     */
    public static DebugLog create(String prefix) {
        return createWithPrefix(prefix, prefix);
    }

    /**
     * Returns null when output is not enabled for this key.
     */
    public static DebugLog createWithPrefix(String property, String prefix) {
        DebugLog log = null;
        if (isEnabled(property)) {
            log = new DebugLog();
            log.prefix = prefix;
        }
        return log;
    }

    /**
     * Returns true if either of the first two tokens appears in the property; otherwise returns
     * true if the third token appears, the fourth does not appear at or after it, and the name is
     * not one of two excluded names; otherwise returns true only if the lowercased name is a
     * substring of the property.
     */
    public static boolean isEnabled(String property) {
        if (DebugLog.property == null) {
            return false;
        }
        if ((DebugLog.property.indexOf(DebugLog.
                decode("")) == -1) && (DebugLog.property.indexOf(DebugLog.
                        decode(
                        "")) == -1)) {
            int indexOf = DebugLog.property.indexOf(DebugLog.
                    decode(""));
            if ((indexOf != -1) && (DebugLog.property.indexOf(DebugLog.
                    decode(
                    ""),
                    indexOf) == -1) && (!property.equals(DebugLog.
                            decode(
                            ""))) &&
                    (!property.equals(DebugLog.decode("")))) {
                return true;
            }
            return DebugLog.property.indexOf(property.toLowerCase()) != -1;
        }
        return true;
    }

    /**
     * Prefix, separator and text followed by a newline; printText below prints the same without
     * the newline.
     */
    public void printLine(String paramString) {
        System.out.println(this.prefix + DebugLog.
                decode("") + paramString);
    }

    public void printText(String paramString) {
        System.out.print(this.prefix + DebugLog.
                decode("") + paramString);
    }

    public void printPrefixLine() {

        System.out.println(this.prefix + "");
    }

    public void printPrefix() {

        System.out.print(this.prefix + "");
    }

    /**
     * These static forms take the prefix as an argument, so they work without an instance.
     */
    public static void printLineWith(String paramString1, String paramString2) {

        System.out.println(paramString1 + DebugLog.
                decode("") + paramString2);
    }

    public static void printWith(String paramString1, String paramString2) {

        System.out.print(paramString1 + DebugLog.
                decode("") + paramString2);
    }

    /**
     * Prints each byte as an unsigned decimal, where & 0xFF turns -1 into 255, with a separator
     * between bytes and not before the first; a null array prints a fixed marker.
     */
    static void printBytes(PrintStream paramPrintStream, String paramParams,
            byte[] paramArrayOfByte) {
        paramPrintStream.print(paramParams + DebugLog.
                decode(""));
        if (paramArrayOfByte == null) {
            paramPrintStream.print(DebugLog.
                    decode(""));
        } else {
            for (int i = 0; i < paramArrayOfByte.length; i++) {
                if (i != 0) {
                    paramPrintStream.print(DebugLog.
                            decode(""));
                }
                paramPrintStream.print(paramArrayOfByte[i] & 0xFF);
            }
        }
        paramPrintStream.println(DebugLog.
                decode(""));
    }

    /**
     * An unset property returns defaultValue; a set value must match one of two fixed words,
     * ignoring case, or a RuntimeException naming the property is thrown.
     */
    static boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = null;
        PrivilegedAction privilegedAction = new PrivilegedAction() {
            private final String propertyName;

            {
                // The anonymous class copies the captured parameter name into its own field when
                // it is created.
                this.propertyName = name;
            }

            public Object run() {
                return System.getProperty(this.propertyName);
            }
        };

        value = (String) AccessController.doPrivileged(privilegedAction);
        if (value == null) {
            return defaultValue;
        }

        if (value.equalsIgnoreCase(DebugLog.decode("")))
            return false;
        if (value.equalsIgnoreCase(DebugLog.decode("")))
            return true;
        throw new
                RuntimeException(DebugLog.decode("") + name +
                DebugLog.decode(""));
    }

    /**
     * Each byte becomes two table characters, taken from its high and low nibbles, with ':'
     * between bytes; for example 0x0A gives hexDigits[0] and hexDigits[10], and 0xFF gives
     * hexDigits[15] twice.
     */
    static String toHex(byte[] paramArrayOfByte) {
        if (paramArrayOfByte == null) {
            return DebugLog.decode("");
        }
        // Three characters per byte covers the two digits plus one separator.
        StringBuffer localStringBuffer = new StringBuffer(paramArrayOfByte.length * 3);

        for (int i = 0; i < paramArrayOfByte.length; i++) {
            int j = 0xFF & paramArrayOfByte[i];
            if (i != 0) {
                localStringBuffer.append(':');
            }
            localStringBuffer.append(hexDigits[(j >>> 4)]);
            localStringBuffer.append(hexDigits[(j & 0xF)]);
        }

        return localStringBuffer.toString();
    }
    /**
     * Indexes reach 15, so this table needs at least 16 characters.
     */
    private static final char[] hexDigits = DebugLog.
            decode("").toCharArray();

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String cipherString) {
        char[] ch = cipherString.toCharArray();
        int size = ch.length;
        boolean isTrue = true;
        for (int i = 0; i < size || isTrue; i++) {
            isTrue = false;
            char c = ch[i];
            // Uses a different five-value key from CipherSuiteList.decode and decodeName.
            switch (i % 5) {
                case 0:
                    c ^= '8';
                    break;
                case 1:
                    c ^= 0xF;
                    break;
                case 2:
                    c ^= '^';
                    break;
                case 3:
                    c ^= 'S';
                    break;
                default:
                    c ^= '9';
                    break;
            }
            ch[i] = c;
        }
        return String.valueOf(ch);
    }
}
