/*
 * Encrypts and decrypts record data in place, padding it for block ciphers. A static factory turns
 * a cipher-suite descriptor into either a shared pass-through instance or a JCE-backed cipher that
 * is set up once for one direction. For block ciphers, encrypt writes padding after the data and
 * then runs the cipher. Decrypt runs the cipher and then checks and strips the padding, using
 * rules chosen by the protocol version. paddedLength uses the same rounding as padBlock, so
 * callers can reserve room before encrypting, and a shared debug log can hex-dump each buffer to
 * standard output.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class PaddedCipher implements CipherSuites {
    /**
     * Returns the length the data will have after encrypt adds its padding, so callers can size
     * the buffer first.
     */
    abstract int paddedLength(int len);

    /**
     * Works in place from off and returns the number of bytes that now hold ciphertext, which can
     * exceed len by the padding; b must have room for paddedLength(len) bytes from off.
     */
    abstract int encrypt(byte[] b, int off, int len);

    /**
     * Works in place and returns the plaintext length after padding is removed; throws
     * BadPaddingException when the padding fails its checks.
     */
    abstract int decrypt(byte[] b, int off, int len) throws BadPaddingException;

    // Identity Cipher.
    static final PaddedCipher identity = NullCipher.getInstance();

    /**
     * Rejects unavailable suites, then picks the implementation by comparing references against
     * the shared suite constants; every block or stream suite goes through JceCipher.create with
     * its own transformation string, so setup failures arrive as NoSuchAlgorithmException.
     */
    static PaddedCipher create(ProtocolVersion ver, CipherSuite.CipherSuiteInfo s, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException{
        if (!s.available) {
            throw new NoSuchAlgorithmException(decodeString("")+s);
        }
        if (s == CipherSuites.NULL_CIPHER) {
            return NullCipher.getInstance();
        }
        else if (s == CipherSuites.RC4_40_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.RC2_40_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.DES40_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.RC4_128_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.DES_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.TRIPLE_DES_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else if (s == CipherSuites.AES128_CIPHER || s == CipherSuites.AES256_CIPHER) {
            return JceCipher.create(ver, s.name, decodeString(""), key, iv, encrypt);
        }
        else {
            // Any suite that matches none of the constants is rejected the same way as an
            // unavailable one.
            throw new NoSuchAlgorithmException(decodeString("")+s);
        }

    }

    /**
     * Only decrypt reads this, through unpadBlock, to choose between the TLS and SSL 3.0 padding
     * checks.
     */
    final ProtocolVersion protocolVersion;

    PaddedCipher(ProtocolVersion ver) {
        protocolVersion = ver;
    }


    // Null Cipher.
    static final class NullCipher extends PaddedCipher {
        private NullCipher() {
            // The version is never read by the pass-through methods, so the default maximum is
            // enough.
            super(ProtocolVersion.defaultMaxVersion);
        }

        /**
         * Leaves the bytes untouched and reports the same length, so output equals input.
         */
        int encrypt(byte[] b, int off, int len) {
            return len;
        }

        int decrypt(byte[] b, int off, int len) {
            return len;
        }

        int paddedLength(int len) {
            return len;
        }

        /**
         * One instance serves every caller; it holds no mutable state.
         */
        private static NullCipher instance = new NullCipher();

        static PaddedCipher getInstance() {
            return instance;
        }

        public String toString() {
            return decodeString2("");
        }
    }


    // Cipher backed by a JCE transformation.
    static class JceCipher extends PaddedCipher {
        /**
         * Initialised once in init; every record goes through update and never doFinal, so
         * chaining state carries from one record to the next.
         */
        private Cipher cipher;
        private int blockSize; // 0 for no padding
        private String algorithmName; // for toString
        private String transformation; // for init

        JceCipher(ProtocolVersion ver, String name, String tx) throws NoSuchAlgorithmException {
            super(ver);
            cipher = CipherProviders.findCipher(tx);
            // A reported block size of 1 marks a stream cipher, and it is stored as 0 so that
            // encrypt, decrypt and paddedLength skip padding.
            blockSize = cipher.getBlockSize();
            // blockSize == 1 means no padding.
            if (blockSize == 1) {
                blockSize = 0;
            }
            transformation = tx;
            this.algorithmName = name; // for toString
        }

        /**
         * Any failure while building or initialising, including an ExceptionInInitializerError
         * from a provider, is rethrown as NoSuchAlgorithmException that keeps the original cause.
         */
        static PaddedCipher create(ProtocolVersion ver, String name, String tx, byte[] key, byte[] iv, boolean encrypt) throws NoSuchAlgorithmException {
            try {
                JceCipher c = new JceCipher(ver, name, tx);
                c.init(key, iv, encrypt);
                return c;
            } catch (ExceptionInInitializerError e2) {
                NoSuchAlgorithmException x = new NoSuchAlgorithmException(decodeString3("")+name);
                x.initCause(e2);
                throw x;
            } catch (Exception e2) {
                NoSuchAlgorithmException x = new NoSuchAlgorithmException(decodeString3("")+name);
                x.initCause(e2);
                throw x;
            }
        }

        public String toString() {return decodeString3("")+algorithmName;}

        /**
         * Fetches a SecureRandom from CipherProviders, and any failure there becomes a
         * RuntimeException; it then builds the key and optional parameters and fixes the cipher's
         * direction.
         */
        void init(byte[] key, byte[] iv, boolean encrypt) throws InvalidKeyException, InvalidAlgorithmParameterException {
            SecureRandom random;
            try {
                random = CipherProviders.findSecureRandom(decodeString3(""));
            } catch (Exception e) {
                throw new RuntimeException(decodeString3("")+e);
            }
            // The key algorithm is the part of the transformation before the first '/', so
            // "AES/CBC/NoPadding" gives "AES"; a transformation with no slash is used whole.
            int index = transformation.indexOf('/');
            if (index == -1) {
                index = transformation.length();
            }
            String name = transformation.substring(0,index);
            SecretKeySpec skey = new SecretKeySpec(key, name);
            AlgorithmParameterSpec aps = null;
            // With a null iv no parameter spec is passed; the algorithm that matches the
            // comparison string gets an RC2ParameterSpec whose effective bits are key.length*8 (a
            // 5-byte key gives 40).
            if (iv != null) {
                if (name.equalsIgnoreCase(decodeString3(""))) {
                    aps = new RC2ParameterSpec(key.length*8, iv);
                } else {
                    aps = new IvParameterSpec(iv);
                }
            }
            int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            cipher.init(opmode, skey, aps, random);
        }

        // - add padding if necessary,
        // - update cipher.
        int encrypt(byte[] b, int off, int len) {
            try {
                int updateLen = len;
                int output;


                // padBlock writes the padding just after the data and returns the total length to
                // encrypt.
                if (blockSize != 0) {
                    updateLen = padBlock(b, off, len, blockSize);
                }

                // The dump shows the plaintext with its padding, before it is overwritten by
                // ciphertext.
                if (debug != null && DebugLog.isEnabled(decodeString3(""))) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(decodeString3("")+updateLen);
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        hd.encodeBuffer(
                                        new ByteArrayInputStream(b, off, updateLen),
                                        bo);
                        System.out.println(bo.toString(decodeString3("")));


                    } catch (IOException e) { }
                }

                // Input and output share the same array and offset; because padded input fills
                // whole blocks, a provider that returns fewer bytes than it was given is treated
                // as an error naming that provider, and a ShortBufferException is rethrown as
                // ArrayIndexOutOfBoundsException.
                if ((output=cipher.update(b, off, updateLen, b, off)) != updateLen) {
                    throw new RuntimeException(decodeString3("")+cipher.getProvider().getName());
                }
                return output;

            } catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }

        // - update cipher.
        // - remove padding if necessary.
        int decrypt(byte[] b, int off, int len) throws BadPaddingException {
            try {
                int updateLen;
                // For block ciphers len must be a whole number of blocks so that update returns
                // exactly len bytes; any other count raises a RuntimeException.
                if ((updateLen=cipher.update(b, off, len, b, off)) != len) {
                    throw new RuntimeException(decodeString3("")+cipher.getProvider().getName());
                }

                if (debug != null && DebugLog.isEnabled(decodeString3(""))) {
                    try {
                        HexDumpEncoder hd = new HexDumpEncoder();
                        System.out.println(decodeString3("")+updateLen);
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        hd.encodeBuffer(
                                        new ByteArrayInputStream(b, off, updateLen),
                                        bo);
                        System.out.println(bo.toString(decodeString3("")));

                    } catch (IOException e) { }
                }

                // Stream ciphers carry no padding, so the decrypted length is final.
                if (blockSize == 0) {
                    return updateLen;
                } else {
                    return unpadBlock(b, off, updateLen, blockSize, protocolVersion);
                }
            } catch (ShortBufferException e) {
                throw new ArrayIndexOutOfBoundsException(e.toString());
            }
        }

        /**
         * Always adds at least one byte, then rounds up to a multiple of the block size: for data
         * length 20 and block size 8, 21 becomes 28 and then 24, so padValue is 4 and bytes
         * offset+20 to offset+23 are each set to 3; for length 16 a full block of eight bytes with
         * value 7 is added.
         */
        static int padBlock(byte[] b, int offset, int cipherLen, int blockSize) {
            int dataLen = cipherLen;
            cipherLen++;
            if (cipherLen % blockSize != 0) {
                cipherLen += blockSize - 1;
                cipherLen -= cipherLen % blockSize;
            }
            byte padValue = (byte) (cipherLen - dataLen);
            // Checked before any byte is written, so a short array stays unchanged.
            if (b.length < offset + cipherLen) {
                throw new IllegalArgumentException(decodeString3(""));
            }
            for (int i = 0, j = offset + cipherLen - 1; i < padValue; i++) {
                b[j--] = (byte) (padValue - 1);
            }
            return cipherLen;
        }

        /**
         * Same rounding as padBlock (with block size 16, length 16 gives 32 and 5 gives 16);
         * stream ciphers return len unchanged.
         */
        int paddedLength(int len) {
            if (blockSize != 0) {
                len++;
                if (len % blockSize != 0) {
                    len += blockSize - 1;
                    len -= len % blockSize;
                }
            }
            return len;
        }

        static int unpadBlock(byte[] b, int offset, int len, int blockSize, ProtocolVersion ver) throws BadPaddingException {
            // The last byte holds the count of padding bytes before it, so i+1 bytes are stripped:
            // for length 24 ending in 3 the result is 20.
            int j = offset + len - 1;
            int i = b[j] & 0xff;

            int retLen = len - (i + 1);
            // A count longer than the record itself cannot be valid padding.
            if (retLen < 0) {
                throw new BadPaddingException(decodeString3("")+i);
            }

            // From TLS 1.0 on, each of the i bytes before the length byte must equal i; for SSL
            // 3.0 their contents are not checked, and only i is limited to at most the block size.
            if (ver.code >= ProtocolVersion.TLS_V1.code) {
                // TLS: every padding byte must equal the padding length
                for (int k = 1; k <= i; k++) {
                    int val = b[j - k] & 0xff;
                    if (val != i) {
                        throw new BadPaddingException(decodeString3("")+val);
                    }
                }
            } else {
                // SSL 3.0: the padding length must not exceed the block size
                if (i > blockSize) {
                    throw new BadPaddingException(decodeString3("")+i);
                }
            }
            return retLen;

        }
    }

    /**
     * Shared by every instance; a null log turns the hex dumps off.
     */
    static final DebugLog debug = DebugLog.create(decodeString(""));



    /**
     * XORs each character with one of five constants chosen by index modulo 5 and returns a new
     * string; for a one-character input the loop stops after the first character. The other two
     * helpers differ only in their constants.
     */
    private static String decodeString(String x) {
        char ch[] = x.toCharArray();
        int len = ch.length;
        boolean loop = len>1;
        for (int i=0; loop?i<len:true;i++) {
            switch (i % 5) {
            case 0: ch[i] ^= 4; break;
            case 1: ch[i] ^= 13; break;
            case 2: ch[i] ^= 79; break;
            case 3: ch[i] ^= 28; break;
            default: ch[i] ^= 37; break;
        }
            if (len==1) break;

        }
        return new String(ch);
    }

    /**
     * Same loop as decodeString with its own five constants; it supplies the messages and names
     * used by JceCipher.
     */
    private static String decodeString3(String x) {
        char ch[] = x.toCharArray();
        int len = ch.length;
        boolean loop = len>1;
        for (int i=0; loop?i<len:true;i++) {
            switch (i % 5) {
            case 0: ch[i] ^= 84; break;
            case 1: ch[i] ^= 3; break;
            case 2: ch[i] ^= 126; break;
            case 3: ch[i] ^= 34; break;
            default: ch[i] ^= 31; break;
        }
            if (len==1) break;

        }
        return new String(ch);
    }

    /**
     * Same loop again with another set of constants, used only by NullCipher.toString.
     */
    private static String decodeString2(String x) {
        char ch[] = x.toCharArray();
        int len = ch.length;
        boolean loop = len>1;
        for (int i=0; loop?i<len:true;i++) {
            switch (i % 5) {
            case 0: ch[i] ^= 22; break;
            case 1: ch[i] ^= 55; break;
            case 2: ch[i] ^= 70; break;
            case 3: ch[i] ^= 30; break;
            default: ch[i] ^= 119; break;
        }
            if (len==1) break;

        }
        return new String(ch);
    }


}
