/*
 * Builds a fixed registry of TLS/SSL cipher suites when the class loads and answers lookups by
 * name or by two-byte wire code. Each register call builds a suite from a key exchange, a bulk
 * cipher and a MAC chosen from the name's suffix, then files it in BY_CODE, and in BY_NAME only if
 * it came out enabled. forName therefore finds only enabled suites, while forCodes finds every
 * registered code and makes a disabled placeholder for any other. NULL_SUITE and EMPTY_SCSV are
 * read through forCodes, so they must be assigned after all registrations. Suites sort by
 * descending priority through compareTo.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

final class CipherSuite implements Comparable, CipherSuites {
    /**
     * Read once at class load; it decides whether the last register argument takes part in
     * enabling a suite.
     */
    private final static boolean ibmProvider = JsseConfig.isIbmProvider();

    final static int FLAG_ONE = 0x01;

    final static int MAX_PRIORITY = 300;

    final static boolean ALWAYS_FALSE = false;

    /**
     * Key in BY_NAME and the string toString returns; the main constructor also picks the MAC from
     * its suffix.
     */
    final String name;

    /**
     * Sixteen-bit wire code, high byte shifted left 8 and OR'd with the low byte (see forCodes).
     */
    final int code;

    /**
     * Fixed at construction; placeholders are always false.
     */
    final boolean enabled;

    /**
     * Larger values sort earlier under compareTo; placeholders get 0.
     */
    final int priority;

    final KeyExchange keyExchange;

    final CipherSuiteInfo cipherInfo;

    final MacParams macParams;

    final boolean exportable;

    /**
     * Holds every registered suite, enabled or not, including the registerUnknown entries, keyed
     * by boxed code.
     */
    private static final Map BY_CODE = new HashMap();

    /**
     * Holds only enabled suites, which limits both forName and allSuites to them.
     */
    private static final Map BY_NAME = new HashMap();

    static final CipherSuite NULL_SUITE;

    static final CipherSuite EMPTY_SCSV;
    static {

        // The first two entries pass allowed=false, so they are never enabled and never reach
        // BY_NAME, but forCodes still finds them by code.
        register(decodeString(""), 0x0000, 1, NULL_KX, NULL_CIPHER,
            false, false);

        register(decodeString(""), 0x00FF, 2, NULL_KX, NULL_CIPHER,
            false, false);

        // The last two arguments are allowed and en; en counts only under the IBM provider, so
        // 0x0004 (en false) is disabled there but enabled elsewhere if RSA_KX and RC4_128_CIPHER
        // allow it.
        register(decodeString(""), 0x0004, 950, RSA_KX,
            RC4_128_CIPHER, true, false);

        register(decodeString(""), 0x0005, 940, RSA_KX, RC4_128_CIPHER, true, false);

        register(decodeString(""), 0x002F, 930, RSA_KX, AES128_CIPHER, true, true);

        register(decodeString(""), 0x0035, 920, RSA_KX, AES256_CIPHER, true, true);

        register(decodeString(""), 0x0009, 850, RSA_KX, DES_CIPHER, true, false);

        register(decodeString(""), 0xFEFE, 840, RSA_KX, DES_CIPHER, true, false);

        register(decodeString(""), 0x000A, 830, RSA_KX, TRIPLE_DES_CIPHER, true, true);

        register(decodeString(""), 0xFEFF, 820, RSA_KX, TRIPLE_DES_CIPHER, true, true);

        register(decodeString(""), 0x0033, 790, DHE_RSA_KX, AES128_CIPHER, true, true);
        register(decodeString(""), 0x0039, 780, DHE_RSA_KX, AES256_CIPHER, true, true);
        register(decodeString(""), 0x0015, 760, DHE_RSA_KX, DES_CIPHER, true, false);
        register(decodeString(""), 0x0016, 750, DHE_RSA_KX, TRIPLE_DES_CIPHER, true, true);

        register(decodeString(""), 0x0032, 740, DHE_DSS_KX, AES128_CIPHER, true, true);
        register(decodeString(""), 0x0038, 730, DHE_DSS_KX, AES256_CIPHER, true, true);

        register(decodeString(""), 0x0066, 720, DHE_DSS_KX, RC4_128_CIPHER, true, false);
        register(decodeString(""), 0x0012, 710, DHE_DSS_KX, DES_CIPHER, true, false);
        register(decodeString(""), 0x0013, 700, DHE_DSS_KX, TRIPLE_DES_CIPHER, true, true);

        register(decodeString(""), 0x0003, 690, RSA_EXPORT_KX, RC4_40_CIPHER, true,
            false);
        register(decodeString(""), 0x0008, 680, RSA_EXPORT_KX, DES40_CIPHER, true,
            false);
        register(decodeString(""), 0x0006, 670, RSA_EXPORT_KX, RC2_40_CIPHER, true,
            false);
        register(decodeString(""), 0x0014, 660, DHE_RSA_KX, DES40_CIPHER, true, false);
        register(decodeString(""), 0x0011, 650, DHE_DSS_KX, DES40_CIPHER, true, false);

        register(decodeString(""), 0x0001, 640, RSA_KX, NULL_CIPHER, true, false);
        register(decodeString(""), 0x0002, 630, RSA_KX, NULL_CIPHER, true, false);

        register(decodeString(""), 0x0034, 620, DH_ANON_KX, AES128_CIPHER, true, true);
        register(decodeString(""), 0x003A, 610, DH_ANON_KX, AES256_CIPHER, true, true);
        register(decodeString(""), 0x0018, 600, DH_ANON_KX, RC4_128_CIPHER, true, false);
        register(decodeString(""), 0x001B, 590, DH_ANON_KX, TRIPLE_DES_CIPHER, true, true);
        register(decodeString(""), 0x001A, 580, DH_ANON_KX, DES_CIPHER, true,
            false);
        register(decodeString(""), 0x0017, 570, DH_ANON_KX, RC4_40_CIPHER, true,
            false);
        register(decodeString(""), 0x0019, 560, DH_ANON_KX, DES40_CIPHER, true,
            false);

        // These entries only reserve a code and a name for forCodes; they are never enabled and
        // never appear in BY_NAME.
        registerUnknown(decodeString(""), 0x0007);
        registerUnknown(decodeString(""), 0x000B);
        registerUnknown(decodeString(""), 0x000C);
        registerUnknown(decodeString(""), 0x000D);
        registerUnknown(decodeString(""), 0x000E);
        registerUnknown(decodeString(""), 0x000F);
        registerUnknown(decodeString(""), 0x0010);

        registerUnknown(decodeString(""), 0x001C);
        registerUnknown(decodeString(""), 0x001D);

        registerUnknown(decodeString(""), 0x0062);
        registerUnknown(decodeString(""), 0x0063);
        registerUnknown(decodeString(""), 0x0064);
        registerUnknown(decodeString(""), 0x0065);

        registerUnknown(decodeString(""), 0x001E);

        registerUnknown(decodeString(""), 0x001F);
        registerUnknown(decodeString(""), 0x0020);
        registerUnknown(decodeString(""), 0x0021);
        registerUnknown(decodeString(""), 0x0022);

        registerUnknown(decodeString(""), 0x0023);

        registerUnknown(decodeString(""), 0x0024);
        registerUnknown(decodeString(""), 0x0025);
        registerUnknown(decodeString(""), 0x0026);
        registerUnknown(decodeString(""), 0x0027);

        registerUnknown(decodeString(""), 0x0028);
        registerUnknown(decodeString(""), 0x0029);
        registerUnknown(decodeString(""), 0x002A);

        registerUnknown(decodeString(""), 0x002B);

        registerUnknown(decodeString(""), 0xFFE0);
        registerUnknown(decodeString(""), 0xFFE1);

        // Must come after every registration: forCodes reads BY_CODE, and an earlier call would
        // return a fresh placeholder instead of the registered suite.
        NULL_SUITE = forCodes(0x00, 0x00);

        EMPTY_SCSV = forCodes(0x00, 0xff);
    }

    /**
     * The MAC is derived from the name rather than passed in; a name with no recognised suffix
     * throws, which would abort class initialisation.
     */
    private CipherSuite(String nm, int cd, int pr, KeyExchange kx, CipherSuiteInfo csi, boolean allowed, boolean en) {
        name = nm;
        code = cd;
        priority = pr;
        keyExchange = kx;
        cipherInfo = csi;
        exportable = csi.exportable;

        if (nm.endsWith(decodeString(""))) {
            macParams = MAC_MD5;
        } else if (nm.endsWith(decodeString(""))) {
            macParams = MAC_SHA;
        } else if (nm.endsWith(decodeString(""))) {
            macParams = MAC_NULL;
        } else if (nm.endsWith(decodeString(""))) {
            macParams = MAC_NULL;
        } else {
            throw new IllegalArgumentException(decodeString("") + nm);
        }
        // Non-short-circuit AND; all three must be true, for example allowed=true,
        // RSA_KX.supported=true and DES_CIPHER.available=true give true before the provider check.
        boolean finalEnable = allowed & kx.supported & csi.available;
        if (ibmProvider) {
            finalEnable &= en;
        }
        enabled = finalEnable;
    }

    /**
     * Placeholder for codes with no full definition; the null fields are safe in isUsable because
     * enabled=false short-circuits before cipherInfo is touched.
     */
    private CipherSuite(String nm, int cd) {
        name = nm;
        code = cd;
        enabled = false;
        priority = 0;
        keyExchange = null;
        cipherInfo = null;
        macParams = null;
        exportable = false;
    }

    /**
     * Static flags settle enabled; isSupported adds a runtime probe for AES-256.
     */
    boolean isUsable() {
        return (enabled && cipherInfo.isSupported());
    }

    /**
     * AES suites need TLS 1.0 or later; all other suites pass for any version, and placeholders
     * (null cipherInfo) always pass.
     */
    boolean isAvailableFor(ProtocolVersion v) {
        return (v.code >= ProtocolVersion.TLS_V1.code
                || (cipherInfo != AES128_CIPHER && cipherInfo != AES256_CIPHER));
    }

    /**
     * Subtracts this priority from the other's, giving descending order: comparing the 950 suite
     * with the 930 suite gives 930-950 = -20, so 950 comes first.
     */
    public int compareTo(Object o) {
        return ((CipherSuite)o).priority - priority;
    }

    public String toString() {
        return name;
    }

    /**
     * A null name throws rather than returning nothing.
     */
    static CipherSuite forName(String nm) {
        if (nm == null) throw new IllegalArgumentException(decodeString(""));

        // Replaces a fixed prefix with another and keeps everything after the third character.
        if (nm.startsWith(decodeString(""))) {
            nm = decodeString("") + nm.substring(3);
        }

        CipherSuite suite = (CipherSuite)BY_NAME.get(nm);
        // A suite that is registered but disabled is treated the same as an unknown name.
        if ((suite != null) && suite.enabled) return suite;

        String message = "";
        // Calls JsseConfig again rather than using the cached ibmProvider field.
        if (JsseConfig.isIbmProvider()) {
            message = decodeString("");
        }
        throw new IllegalArgumentException(decodeString("") + nm + message);
    }

    /**
     * Masks each argument to 0..255 first, so v1=0x00, v2=0x2F gives code 0x002F whatever higher
     * bits the ints carry.
     */
    static CipherSuite forCodes(int v1, int v2) {

        int high = v1 & 0xFF;
        int low = v2 & 0xFF;
        int cd = low | (high << 8);

        CipherSuite suite = (CipherSuite)BY_CODE.get(new Integer(cd));
        // Unregistered codes get a new, uncached placeholder on each call, named from unpadded
        // hex, so 0x0A becomes "a".
        if (suite == null) {
            String s1 = Integer.toString(high, 16);
            String s2 = Integer.toString(low, 16);
            String nm = decodeString("") + s1 + decodeString("") + s2;
            suite = new CipherSuite(nm, cd);
        }
        return suite;
    }

    /**
     * HashMap values view, unordered and backed by BY_NAME, so callers needing priority order must
     * sort it.
     */
    static Collection allSuites() {
        return BY_NAME.values();
    }

    /**
     * A duplicate code, or a duplicate name among enabled suites, throws and fails class loading;
     * disabled suites are checked only for code clashes.
     */
    private static void register(String nm, int cd, int priority, KeyExchange kex, CipherSuiteInfo ciph, boolean allowed, boolean en) {
        CipherSuite suite = new CipherSuite(nm, cd, priority, kex, ciph, allowed, en);
        if (BY_CODE.put(new Integer(cd), suite) != null)
            throw new RuntimeException(decodeString("") + cd + decodeString("") + nm);
        if (suite.enabled) {
            if (BY_NAME.put(nm, suite) != null) {
                throw new RuntimeException(decodeString("") + cd + decodeString("") + nm);
            }
        }
    }

    private static void registerUnknown(String nm, int cd) {
        CipherSuite suite = new CipherSuite(nm, cd);
        if (BY_CODE.put(new Integer(cd), suite) != null)
            throw new RuntimeException(decodeString("") + cd + decodeString("") + nm);
    }

    // Reverses the XOR obfuscation of string literals using a five-character key cycle.
    private static String decodeString(String asString) {
        char[] atChar = asString.toCharArray();
        int size = atChar.length;
        int index = 0;
        // For one character checkEnd starts false, so that character is transformed before the
        // first end check.
        boolean checkEnd = size > 1;
        while (true) {
            if (checkEnd) {
                if (index >= size) {
                    return new String(atChar);
                }
                checkEnd = false;
                continue;
            }
            char[] chArr = atChar;
            int pos = index;
            while (true) {
                char myChar = chArr[pos];
                int key;
                // The key cycles by position, so positions 0 and 5 share the same key.
                switch (index % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 62;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 16;
                        break;
                    default:
                        key = 97;
                        break;
                }
                // Transforms in place on the char array toString returned, then builds the result
                // from it.
                chArr[pos] = (char) (myChar ^ key);
                index++;
                // Any non-empty input breaks out after exactly one character, so the outer loop
                // alternates between one transform and one end check.
                if (size != 0) {
                    checkEnd = true;
                    break;
                }
                chArr = atChar;
                pos = size;
            }
        }
    }

    /**
     * Bulk cipher parameters: the five-argument constructor marks the cipher exportable with a
     * separate expanded key length (RC4_40: key 5, expanded 16, IV 0); the four-argument one sets
     * expanded length equal to key length and exportable false.
     */
    static final class CipherSuiteInfo
    {
        final String name;

        final int keyLength;

        final int expandedKeyLength;

        final int ivLength;

        final boolean exportable;

        final boolean available;

        CipherSuiteInfo(String nm, int ki, int mi, int ii, boolean av)
        {
            name = nm;
            keyLength = ki;
            ivLength = ii;
            this.available = av;
            expandedKeyLength = mi;

            exportable = true;
        }

        CipherSuiteInfo(String nm, int ki, int ii, boolean av)
        {
            name = nm;
            keyLength = ki;
            ivLength = ii;
            available = av;
            expandedKeyLength = ki;

            exportable = false;
        }

        PaddedCipher createCipher(ProtocolVersion v, byte[] key, byte[] iv, boolean encrypt)
            throws NoSuchAlgorithmException
        {
            return PaddedCipher.create(v, this, key, iv, encrypt);
        }

        /**
         * Only AES256_CIPHER gets a runtime probe; others rely on the available flag alone.
         */
        boolean isSupported() {
            if (!available) return false;

            if (this == AES256_CIPHER) {
                return checkSupported(this);
            }
            return true;
        }

        synchronized static void clearCache() {
        }

        /**
         * Remembers probe results per instance; CipherSuiteInfo does not override equals, so
         * lookups match by identity.
         */
        private final static Map cache = new HashMap(8);

        /**
         * Builds a cipher with key and IV arrays of the expanded and IV lengths;
         * NoSuchAlgorithmException records false, while other exceptions propagate and leave
         * nothing cached.
         */
        private synchronized static boolean checkSupported(CipherSuiteInfo cipherInfo) {
            Boolean retval = (Boolean)cache.get(cipherInfo);
            if (retval != null)
                return retval.booleanValue();
            try {

                byte[] key = new byte[cipherInfo.expandedKeyLength];
                byte[] iv = new byte[cipherInfo.ivLength];
                cipherInfo.createCipher(ProtocolVersion.defaultMaxVersion, key, iv, true);
                retval = Boolean.TRUE;
            } catch (NoSuchAlgorithmException e) {
                retval = Boolean.FALSE;
            }
            cache.put(cipherInfo, retval);
            return retval.booleanValue();
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * MAC algorithm name with its output size in bytes.
     */
    static final class MacParams
    {
        final String name;
        final int macSize;

        MacParams(String nm, int ms)
        {
            name = nm;
            macSize = ms;
        }

        SslMac createMac(ProtocolVersion v, byte[] key) throws NoSuchAlgorithmException
        {
            return new SslMac(this, v, key);
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * The supported flag is the only part checked when a suite is enabled.
     */
    static final class KeyExchange
    {
        final String name;

        final boolean supported;

        KeyExchange(String nm, boolean supported)
        {
            name = nm;
            this.supported = supported;
        }

        public String toString()
        {
            return name;
        }
    }
}
