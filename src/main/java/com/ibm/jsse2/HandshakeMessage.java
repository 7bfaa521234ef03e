/*
 * Builds, parses, sizes and prints the messages of an SSL 3.0 / TLS handshake. Each nested
 * subclass is created either from local state for sending or from a DataReader for parsing. For
 * sending, write() puts out a one-byte type code, a three-byte body length and then the body, so
 * each subclass's getBodyLength() must equal the number of bytes its writeBody() emits.
 * CertificateVerify, Finished and the server key exchange classes hash the random values, key
 * parameters or handshake transcript into a DualDigestSignature or a TLS PRF, and they branch on
 * whether the version code is at least TLS_V1. The print methods write a one-line summary and add
 * field dumps only when the shared DEBUG log exists and the named category is enabled.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.DigestException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLProtocolException;
import javax.security.auth.x500.X500Principal;

/**
 * Implementing CipherSuites is what lets nested classes use key-exchange constants such as RSA_KX
 * and DHE_RSA_KX without qualification. Subclasses supply only the type code, the body length and
 * the body encoder; the common framing in write() is final, so no subclass can change the header
 * layout.
 */
abstract class HandshakeMessage implements CipherSuites
{
    /**
     * The message type codes below are the single byte that write() puts in front of every body,
     * and each subclass's getType() returns exactly one of them.
     */
    static final byte TYPE_HELLO_REQUEST = 0;

    static final byte TYPE_CLIENT_HELLO = 1;

    static final byte TYPE_SERVER_HELLO = 2;

    static final byte TYPE_CERTIFICATE = 11;

    static final byte TYPE_SERVER_KEY_EXCHANGE = 12;

    static final byte TYPE_CERTIFICATE_REQUEST = 13;

    static final byte TYPE_SERVER_HELLO_DONE = 14;

    static final byte TYPE_CERTIFICATE_VERIFY = 15;

    static final byte TYPE_CLIENT_KEY_EXCHANGE = 16;

    static final byte TYPE_FINISHED = 20;

    public final void write(DataWriter out) throws IOException
    {
        // see if body not too big
        int len = getBodyLength();
        // A message whose body is larger than 1 << 24 (16777216) bytes is refused before any byte
        // reaches the writer, so a failed call leaves the output stream untouched. The exception
        // text carries the type code and the offending length.
        if (len > (1 << 24))
        {
            throw new SSLException(decode("") + getType() + decode("") + len);
        }

        // write handshake header
        out.write(getType());
        // getBodyLength() is called a second time here and written as a three-byte unsigned value.
        // For a 70-byte body the header is the type byte followed by 0x00 0x00 0x46. If writeBody
        // then emits a different number of bytes, the peer misframes every message that follows.
        out.writeUint24(getBodyLength());
        writeBody(out);
    }

    /**
     * Must return one of the TYPE_ constants above; write() emits it as the first header byte.
     */
    abstract int getType();

    /**
     * Must equal the exact byte count writeBody produces, since write() sends it as the framing
     * length before the body.
     */
    abstract int getBodyLength();

    /**
     * Writes the body only; the type and length header is already written by write() by the time
     * this runs.
     */
    abstract void writeBody(DataWriter out) throws IOException;

    /**
     * Debug output only, with no effect on the wire encoding.
     */
    abstract void print(PrintStream str) throws IOException;

    /**
     * A message with an empty body, so both its length and its encoding are zero bytes long.
     */
    static final class HelloRequest extends HandshakeMessage
    {

        int getType()
        {
            return TYPE_HELLO_REQUEST;
        }

        HelloRequest()
        {
            // empty
        }

        /**
         * Consumes nothing from the reader because the body is empty; it exists so that parsing
         * can build every message type from a DataReader in the same way.
         */
        HelloRequest(DataReader in) throws IOException
        {
            // empty
        }

        int getBodyLength()
        {
            return 0;
        }

        void writeBody(DataWriter out) throws IOException
        {
            // empty
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Works on a char array taken from the argument. Each character is XORed with a key
            // chosen by its index modulo 5, and a new String is built from the modified array.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            // A string of two or more characters starts with pending set, so the first pass of the
            // outer loop only checks for the end. A one-character string goes straight to
            // processing its single character.
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                // The pending flag alternates between an end check and one pass of the inner loop.
                // Each inner pass changes exactly one character, so a string of n characters takes
                // n end checks after the first.
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    // The key repeats with period five. Indexes 0, 5, 10 use the first value,
                    // indexes 1, 6, 11 the second, and so on, so a six-character string uses the
                    // first key twice.
                    switch (index % 5)
                    {
                    case 0:
                        key = 63;
                        break;
                    case 1:
                        key = 79;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 81;
                        break;
                    default:
                        key = 5;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Carries the client's offered version, random value, session ID, cipher suites, compression
     * methods and extensions, and is built either for sending or from received bytes.
     */
    static final class ClientHello extends HandshakeMessage
    {

        int getType()
        {
            return TYPE_CLIENT_HELLO;
        }

        ProtocolVersion version;

        /**
         * getBodyLength counts 4 + 28 bytes for this value, so RandomValue.writeTo must emit
         * exactly 32 bytes for the framing to hold.
         */
        RandomValue random;

        ByteArray sessionId;

        CipherSuiteList cipherSuites;

        /**
         * By default this is the shared static NULL_COMPRESSION array, held by reference; changing
         * its contents through this field would alter it for every later ClientHello.
         */
        byte[] compressionMethods;

        /**
         * Created empty up front so that getBodyLength and writeBody still work when no extensions
         * are added. The parsing constructor replaces it only when extension bytes are detected.
         */
        ExtensionList extensions = new ExtensionList();

        /**
         * sessionId and cipherSuites are left null here, so the caller must assign both before
         * getBodyLength, writeBody or write is used, or those calls throw NullPointerException.
         */
        ClientHello(SecureRandom rng, ProtocolVersion clientVersion)
        {
            this.version = clientVersion;
            random = new RandomValue(rng);

            compressionMethods = NULL_COMPRESSION;
        }

        int getBodyLength()
        {
            // Sums the fixed and length-prefixed parts: 2 version bytes, 32 random bytes, a 1-byte
            // session ID length, 2 bytes per suite after a 2-byte length, and a 1-byte compression
            // list length. With a 32-byte session ID, 10 suites and one compression method this is
            // 2 + 32 + 33 + 22 + 2 = 91, plus the extensions' encoded length.
            return 2 + 4 + 28 + (1 + sessionId.length()) + (2 + cipherSuites.size() * 2)
                    + (1 + compressionMethods.length) + extensions.getEncodedLength();
        }

        ClientHello(DataReader in, int length) throws IOException
        {
            // Java evaluates arguments from left to right, so the first byte read becomes the
            // major version and the second the minor, which matches the order writeBody uses.
            version = ProtocolVersion.forVersion(in.readUint8(), in.readUint8());
            // random
            random = new RandomValue(in);
            sessionId = new ByteArray(in.readBytes8());
            cipherSuites = new CipherSuiteList(in);
            compressionMethods = in.readBytes8();

            // Extension presence is inferred by recomputing the body length with the default
            // extensions object and comparing it with the length from the message header. If they
            // differ, the remaining bytes are parsed as an extension list; if they match, no
            // extension bytes are read.
            if (getBodyLength() != length)
            {
                extensions = new ExtensionList(in);
            }
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.writeUint8(version.majorByte);
            out.writeUint8(version.minorByte);
            random.writeTo(out);
            // copyBytes is passed instead of the stored array; writeBytes8 writes the one-byte
            // length prefix that getBodyLength counts.
            out.writeBytes8(sessionId.copyBytes());
            cipherSuites.writeTo(out);
            out.writeBytes8(compressionMethods);
            extensions.writeTo(out);
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode("") + version);
            // The random value, session ID, suites, compression methods and extensions are dumped
            // only when DEBUG was created and its category is enabled; otherwise only the version
            // line is printed.
            if (DEBUG != null && DebugLog.isEnabled(decode("")))
            {
                str.print(decode(""));
                random.dump(str);
                str.print(decode(""));
                str.println(sessionId);

                str.println(decode("") + cipherSuites);
                DebugLog
                        .printBytes(str, decode(""), compressionMethods);
                extensions.printExtensions(str);
                str.println(decode(""));
            }
        }

        /**
         * A one-entry list holding compression method 0; ClientHello assigns it by reference
         * rather than copying it.
         */
        private final static byte[] NULL_COMPRESSION = { 0 };

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character walk as the other decode methods in this document, with this
            // class's own five XOR keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 91;
                        break;
                    case 1:
                        key = 126;
                        break;
                    case 2:
                        key = 3;
                        break;
                    case 3:
                        key = 53;
                        break;
                    default:
                        key = 49;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }

    }

    /**
     * Carries the server's chosen version, random value, session ID, one cipher suite, one
     * compression method and optional extensions.
     */
    static final class ServerHello extends HandshakeMessage
    {

        int getType()
        {
            return TYPE_SERVER_HELLO;
        }

        ProtocolVersion version;

        RandomValue random;

        ByteArray sessionId;

        CipherSuite cipherSuite;

        byte compressionMethod;

        ExtensionList extensions = new ExtensionList();;

        int legacyLength;

        /**
         * Leaves every field but extensions null or zero, so the caller must fill version, random,
         * sessionId and cipherSuite before the message is sized or written.
         */
        ServerHello()
        {
            // empty
        }

        ServerHello(DataReader in, int length) throws IOException
        {
            version = ProtocolVersion.forVersion(in.readUint8(), in.readUint8());
            // random
            random = new RandomValue(in);
            // session Id
            sessionId = new ByteArray(in.readBytes8());
            // accepted CipherSuite
            cipherSuite = CipherSuite.forCodes(in.readUint8(), in.readUint8());
            // compression method
            compressionMethod = (byte) in.readUint8();

            // As in ClientHello, extensions are read only when the header length is longer than
            // the body parsed so far plus the default extensions' encoded length.
            if (getBodyLength() != length)
            {
                extensions = new ExtensionList(in);
            }
        }

        int getBodyLength()
        {
            // Fixed parts are 2 version bytes, 32 random bytes, a 1-byte session ID length, a
            // 2-byte suite and a 1-byte compression method. With a 32-byte session ID this is 2 +
            // 32 + 33 + 2 + 1 = 70, plus the extensions' encoded length.
            return 2 + 4 + 28 + (1 + sessionId.length()) + 2 + 1 + extensions.getEncodedLength();
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.writeUint8(version.majorByte);
            out.writeUint8(version.minorByte);
            random.writeTo(out);
            // session Id
            out.writeBytes8(sessionId.copyBytes());
            // Splits the 16-bit suite code into a high byte and a low byte; for code 0x1234 the
            // bytes written are 0x12 and then 0x34.
            out.writeUint8(cipherSuite.code >> 8);
            out.writeUint8(cipherSuite.code & 0xff);
            out.writeUint8(compressionMethod);
            // extensions
            extensions.writeTo(out);
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode("") + version);
            // The detailed fields are printed only under the enabled debug category; without it
            // just the version line appears.
            if (DEBUG != null && DebugLog.isEnabled(decode("")))
            {
                str.print(decode(""));
                random.dump(str);
                str.print(decode(""));
                str.println(sessionId);
                str.println(decode("") + cipherSuite);
                str.println(decode("") + compressionMethod);
                extensions.printExtensions(str);
                str.println(decode(""));
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 2;
                        break;
                    case 2:
                        key = 58;
                        break;
                    case 3:
                        key = 23;
                        break;
                    default:
                        key = 96;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }

    }

    /**
     * Ends the server's part of the hello phase and has an empty body, so its encoded length is
     * zero.
     */
    static final class ServerHelloDone extends HandshakeMessage
    {

        int getType()
        {
            return TYPE_SERVER_HELLO_DONE;
        }

        ServerHelloDone()
        {
            // empty
        }

        /**
         * Reads nothing, since the body is empty; the reader is accepted only so that every
         * message type can be parsed in the same way.
         */
        ServerHelloDone(DataReader in)
        {
            // empty
        }

        int getBodyLength()
        {
            return 0;
        }

        void writeBody(DataWriter out) throws IOException
        {
            // empty
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 48;
                        break;
                    case 1:
                        key = 20;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 91;
                        break;
                    default:
                        key = 77;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }

    }

    /**
     * Holds the certificate list as DER-encoded certificates, each with a three-byte length,
     * inside an outer three-byte total length.
     */
    static final class CertificateChain extends HandshakeMessage
    {
        int getType()
        {
            return TYPE_CERTIFICATE;
        }

        /**
         * Ordered as received or as supplied by the caller; writeBody keeps this order on the
         * wire.
         */
        private X509Certificate[] certificates;

        /**
         * Stores the caller's array itself, so later changes to that array show up in what is
         * sized and written.
         */
        CertificateChain(X509Certificate[] certificates)
        {
            this.certificates = certificates;
        }

        CertificateChain(DataReader in) throws IOException
        {
            // The outer length counts every certificate plus its own three-byte length prefix, and
            // the loop below spends it down to zero.
            int totalBytes = in.readUint24();
            Vector v = new Vector(3);

            while (totalBytes > 0)
            {
                int length = in.readUint24();
                // Rejects an entry whose declared length would run past the outer total once its
                // own three length bytes are counted. With totalBytes 1000, a first entry of 600
                // leaves 397; a second entry of 394 then fits exactly, but one of 395 fails
                // because 395 > 394.
                if (length > totalBytes - 3)
                {
                    throw new SSLProtocolException(decode(""));
                }
                byte[] ber = new byte[length];
                int start = 0;

                // The remaining total is reduced before the bytes are read, so the loop condition
                // reflects what is left after this certificate.
                totalBytes -= 3 + length;

                // read may return fewer bytes than requested, so it is repeated until the buffer
                // is full. A negative result means the stream ended mid-certificate and is
                // reported as a protocol error.
                while (start != length)
                {
                    int read = in.read(ber, start, length - start);

                    if (read < 0)
                    {
                        throw new SSLProtocolException(decode(""));
                    }
                    start += read;
                }

                try
                {
                    // A factory is fetched for each certificate. A parsing failure is rethrown as
                    // SSLProtocolException with the original exception attached as its cause, so
                    // callers see a single exception type for malformed input.
                    CertificateFactory certfac = CertificateFactory.getInstance(decode(""));
                    v.addElement(certfac.generateCertificate(new ByteArrayInputStream(ber)));
                } catch (CertificateException e)
                {
                    throw (SSLProtocolException) new SSLProtocolException(e
                            .getMessage()).initCause(e);
                }
            }
            // Copies the parsed certificates into a typed array in arrival order; a zero outer
            // length gives an empty array.
            certificates = new X509Certificate[v.size()];
            for (int i = 0; i < certificates.length; i++)
            {
                certificates[i] = (X509Certificate) v.elementAt(i);
            }
        }

        int getBodyLength()
        {
            // Starts at 3 for the outer length field and then adds 3 plus the encoded size of each
            // certificate. Two certificates of 800 and 1200 bytes give 3 + 803 + 1203 = 2009.
            int len = 3;

            try
            {
                for (int i = certificates.length - 1; i >= 0; i--)
                {
                    len += 3 + certificates[i].getEncoded().length;
                }
            } catch (CertificateException e)
            {
                // NOP
            }

            return len;
        }

        void writeBody(DataWriter out) throws IOException
        {
            try
            {
                // Subtracting 3 removes the outer length field itself, leaving the byte count of
                // all entries; in the 2009 example the value written is 2006.
                out.writeUint24(getBodyLength() - 3);
                for (int i = 0; i < certificates.length; i++)
                {
                    out.writeBytes24(certificates[i].getEncoded());
                }
            } catch (CertificateException e)
            {
                throw (SSLProtocolException) new SSLProtocolException(e
                        .getMessage()).initCause(e);
            }
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));

            if (DEBUG != null && DebugLog.isEnabled(decode("")))
            {
                for (int i = 0; i < certificates.length; i++)
                {
                    str.println(decode("") + i + decode("")
                            + certificates[i]);
                }
                str.println(decode(""));
            }
        }

        /**
         * Returns the internal array itself, so callers share it with this message.
         */
        public X509Certificate[] getCertificates()
        {
            return certificates;
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 55;
                        break;
                    case 1:
                        key = 94;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 12;
                        break;
                    default:
                        key = 62;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Proves possession of the client's private key by signing hashes of the handshake transcript,
     * and can check such a signature against a public key.
     */
    static final class CertificateVerify extends HandshakeMessage
    {
        int getType()
        {
            return TYPE_CERTIFICATE_VERIFY;
        }

        private byte[] signature;

        /**
         * Picks a signer from the private key's algorithm name and the version, initializes it for
         * signing, feeds it the transcript hashes and keeps the resulting bytes. Any unsupported
         * algorithm or signing failure propagates as GeneralSecurityException.
         */
        CertificateVerify(ProtocolVersion version, HandshakeHash hash,
                PrivateKey privateKey, byte[] master, SecureRandom rng)
                throws GeneralSecurityException
        {
            String algorithm = privateKey.getAlgorithm();
            DualDigestSignature s = createSigner(version, algorithm,
                    privateKey);

            s.initSign(privateKey, rng);
            computeSignature(s, version, hash, algorithm, master);

            signature = s.sign();
        }

        /**
         * Reads the signature with its two-byte length prefix; checking happens later in verify or
         * verifyWithDigests.
         */
        CertificateVerify(DataReader in) throws IOException
        {
            signature = in.readBytes16();
        }

        /**
         * Recomputes the same hash input from the current handshake hash and the master secret,
         * then checks the stored signature against it. The result is false on mismatch rather than
         * an exception.
         */
        boolean verify(ProtocolVersion version, HandshakeHash hash,
                PublicKey publicKey, byte[] master)
                throws GeneralSecurityException
        {
            String algorithm = publicKey.getAlgorithm();
            DualDigestSignature s = createVerifier(version, algorithm);

            s.initVerify(publicKey);

            computeSignature(s, version, hash, algorithm, master);

            return s.verify(signature);
        }

        /**
         * Same check as verify, but the caller supplies the MD5 and SHA digests instead of taking
         * them from a HandshakeHash. These digest objects are updated and finalized during the
         * check.
         */
        boolean verifyWithDigests(ProtocolVersion version, MessageDigest md5,
                MessageDigest sha, PublicKey publicKey, byte[] master)
                throws GeneralSecurityException
        {
            String algorithm = publicKey.getAlgorithm();
            DualDigestSignature s = createVerifier(version, algorithm);

            s.initVerify(publicKey);

            computeSignatureFromDigests(s, version, md5, sha, algorithm, master);

            return s.verify(signature);
        }

        /**
         * The first recognized key algorithm name gets one signature algorithm at every version.
         * The second gets one of two, depending on whether the version code is at or above TLS_V1.
         * Any other name raises SignatureException with that name in its message.
         */
        private static DualDigestSignature createVerifier(ProtocolVersion version,
                String algorithm) throws GeneralSecurityException
        {
            if (algorithm.equals(decode("")))
            {
                return new DualDigestSignature(decode(""));
            } else if (algorithm.equals(decode("")))
            {
                if (version.code >= ProtocolVersion.TLS_V1.code)
                {
                    return new DualDigestSignature(decode(""));
                } else
                {
                    return new DualDigestSignature(decode(""));
                }

            } else
            {
                throw new SignatureException(decode("") + algorithm);
            }
        }

        /**
         * Mirrors createVerifier but also hands the private key to DualDigestSignature, so the two
         * methods must be kept in step or signatures made here will not verify there.
         */
        private static DualDigestSignature createSigner(ProtocolVersion version,
                String algorithm, PrivateKey privateKey)
                throws GeneralSecurityException
        {
            if (algorithm.equals(decode("")))
            {
                return new DualDigestSignature(privateKey, decode(""));
            } else if (algorithm.equals(decode("")))
            {
                if (version.code >= ProtocolVersion.TLS_V1.code)
                {
                    return new DualDigestSignature(privateKey, decode(""));
                } else
                {
                    return new DualDigestSignature(privateKey, decode(""));
                }

            } else
            {
                throw new SignatureException(decode("") + algorithm);
            }
        }

        private static void computeSignature(DualDigestSignature s,
                ProtocolVersion version, HandshakeHash hash, String algorithm,
                byte[] master) throws SignatureException
        {
            // Both digests are taken from the running handshake hash at this point, so
            // CertificateVerify must be built after the messages it covers have been added to the
            // hash.
            MessageDigest md5 = hash.snapshotMd5();
            MessageDigest sha = hash.snapshotSha1();

            boolean useTLS = (version.code >= ProtocolVersion.TLS_V1.code);

            // For the first algorithm name both digests go to the signer through setDigests.
            // Before SSL 3.0-style versions hand them over, each digest is wrapped in the two-pass
            // master-secret construction; at TLS_V1 or later they are passed on as they are.
            if (algorithm.equals(decode("")))
            {
                if (!useTLS)
                {
                    updateSsl3Hash(md5, SslMac.INNER_PAD_48, SslMac.OUTER_PAD_48, master);
                    updateSsl3Hash(sha, SslMac.INNER_PAD_40, SslMac.OUTER_PAD_40, master);
                }
                s.setDigests(md5, sha);

            } else
            {
                if (useTLS)
                {
                    // At TLS_V1 or later, only the finished SHA hash of the transcript is fed to
                    // the signer for the other key algorithm.
                    s.update(sha.digest());
                } else
                {
                    // Before TLS_V1 the inner pass of the SSL 3.0 construction is completed here,
                    // hashing transcript, master secret and inner pad. The signer then receives
                    // master secret, outer pad and inner hash, so its own digest performs the
                    // outer pass.
                    sha.update(master);
                    sha.update(SslMac.INNER_PAD_40);
                    byte[] tmp = sha.digest();
                    s.update(master);
                    s.update(SslMac.OUTER_PAD_40);
                    s.update(tmp);
                }
            }
        }

        private static void computeSignatureFromDigests(DualDigestSignature s,
                ProtocolVersion version, MessageDigest md5, MessageDigest sha,
                String algorithm, byte[] master) throws SignatureException
        {

            // Identical steps to computeSignature, but starting from the supplied digests; a
            // change to one hash scheme must be made in both methods.
            boolean useTLS = (version.code >= ProtocolVersion.TLS_V1.code);

            if (algorithm.equals(decode("")))
            {
                if (!useTLS)
                {
                    updateSsl3Hash(md5, SslMac.INNER_PAD_48, SslMac.OUTER_PAD_48, master);
                    updateSsl3Hash(sha, SslMac.INNER_PAD_40, SslMac.OUTER_PAD_40, master);
                }
                s.setDigests(md5, sha);

            } else
            {
                if (useTLS)
                {
                    s.update(sha.digest());
                } else
                {
                    sha.update(master);
                    sha.update(SslMac.INNER_PAD_40);
                    byte[] tmp = sha.digest();
                    s.update(master);
                    s.update(SslMac.OUTER_PAD_40);
                    s.update(tmp);
                }
            }
        }

        /**
         * Runs the inner pass, digest(transcript + master + innerPad). digest() resets md, and the
         * method then loads master, outerPad and the inner result without finalizing. The caller's
         * later digest() or signer produces the outer hash.
         */
        static void updateSsl3Hash(MessageDigest md, byte[] innerPad,
                byte[] outerPad, byte[] master)
        {
            md.update(master);
            md.update(innerPad);
            byte[] tmp = md.digest();
            md.update(master);
            md.update(outerPad);
            md.update(tmp);
        }

        /**
         * Two bytes for the signature length prefix plus the signature itself; a 256-byte
         * signature gives 258.
         */
        int getBodyLength()
        {
            return 2 + signature.length;
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.writeBytes16(signature);
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 93;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 12;
                        break;
                    case 3:
                        key = 125;
                        break;
                    default:
                        key = 42;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Carries the verify data that ties the handshake transcript to the master secret for one side
     * of the connection.
     */
    static final class Finished extends HandshakeMessage
    {
        /**
         * Selects the client's sender bytes and label in computeVerifyData; SERVER_SIDE selects
         * the server's. Any other value makes computeVerifyData throw.
         */
        final static int CLIENT_SIDE = 1;

        final static int SERVER_SIDE = 2;

        int getType()
        {
            return TYPE_FINISHED;
        }

        private byte[] verifyData;

        Finished(ProtocolVersion version, HandshakeHash handshakeHash, int side,
                byte[] master)
        {
            // The transcript hashes are taken when this is constructed, so it must be built after
            // every earlier handshake message has been added to the hash and before this message
            // is.
            verifyData = computeVerifyData(version, handshakeHash, side, master);
        }

        Finished(ProtocolVersion version, DataReader in) throws IOException
        {
            // The expected size depends on the version: 12 bytes at TLS_V1 or later, otherwise 36,
            // which is a 16-byte MD5 result followed by a 20-byte SHA result.
            verifyData = new byte[(version.code >= ProtocolVersion.TLS_V1.code) ? 12
                    : 36];
            in.read(verifyData);
        }

        boolean verify(ProtocolVersion version, HandshakeHash handshakeHash,
                int side, byte[] master)
        {
            // Recomputes the expected data from the local transcript and master secret for the
            // given side, which must be the peer's side when checking a received message.
            byte[] myVerifyData = computeVerifyData(version, handshakeHash,
                    side, master);
            // MessageDigest.isEqual returns true only when both arrays have the same length and
            // the same bytes, so a length mismatch fails as well.
            return MessageDigest.isEqual(myVerifyData, verifyData);
        }

        /**
         * Returns the internal array, not a copy.
         */
        byte[] getVerifyData()
        {
            return verifyData;
        }

        private final static byte[] SSL3_CLIENT_SENDER = {};

        private final static byte[] SSL3_SERVER_SENDER = {};

        private static byte[] computeVerifyData(ProtocolVersion version,
                HandshakeHash handshakeHash, int side, byte[] master)
        {
            byte[] sender;
            byte[] label;

            // Only CLIENT_SIDE and SERVER_SIDE are accepted; anything else raises RuntimeException
            // with the bad value in its message.
            if (side == CLIENT_SIDE)
            {
                sender = SSL3_CLIENT_SENDER;
                label = TlsPrf.CLIENT_FINISHED_LABEL;

            } else if (side == SERVER_SIDE)
            {
                sender = SSL3_SERVER_SENDER;
                label = TlsPrf.SERVER_FINISHED_LABEL;

            } else
            {
                throw new RuntimeException(decode("") + side);
            }

            MessageDigest md5 = handshakeHash.snapshotMd5();
            MessageDigest sha = handshakeHash.snapshotSha1();

            if (version.code >= ProtocolVersion.TLS_V1.code)
            {
                byte[] data = new byte[12];
                // The two digest() calls run before tlsPrf is entered. tlsPrf therefore receives
                // the transcript hashes as separate arrays, while the md5 and sha objects it is
                // given have already been reset. It fills all 12 bytes of data.
                TlsPrf.tlsPrf(md5, sha, master, label, md5.digest(),
                        sha.digest(), data);
                return data;
            } else
            {
                // add sender to the digests
                updateDigest(md5, sender, SslMac.INNER_PAD_48, SslMac.OUTER_PAD_48,
                        master);
                updateDigest(sha, sender, SslMac.INNER_PAD_40, SslMac.OUTER_PAD_40,
                        master);

                // Finalizes MD5 into bytes 0 to 15 and SHA into bytes 16 to 35, giving the 36-byte
                // layout that the parsing constructor expects.
                byte[] data = new byte[16 + 20];
                try
                {
                    md5.digest(data, 0, 16);
                    sha.digest(data, 16, 20);
                } catch (DigestException e)
                {
                    // DigestException here is wrapped unchecked, so computeVerifyData declares no
                    // checked exceptions.
                    throw new RuntimeException(decode(""), e);
                }
                return data;
            }

        }

        /**
         * Puts the sender bytes into the digest ahead of the master secret, then reuses
         * CertificateVerify's inner/outer pass, leaving the outer hash unfinalized for the caller.
         */
        private static void updateDigest(MessageDigest md, byte[] sender,
                byte[] pad1, byte[] pad2, byte[] master)
        {
            md.update(sender);
            CertificateVerify.updateSsl3Hash(md, pad1, pad2, master);
        }

        /**
         * No length prefix: the body is just the raw verify data, so the receiver must know its
         * size from the version.
         */
        int getBodyLength()
        {
            return verifyData.length;
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.write(verifyData);
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
            if ((DEBUG != null) && DebugLog.isEnabled(decode("")))
            {
                DebugLog.printBytes(str, decode(""), verifyData);
                str.println(decode(""));
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 3;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 85;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 101;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Sends a temporary RSA public key as modulus and exponent, signed by the server's long-term
     * key over both random values.
     */
    static final class RsaServerKeyExchange extends ServerKeyExchange
    {
        private byte[] modulus;

        private byte[] exponent;

        private byte[] signature;

        /**
         * One DualDigestSignature is used for signing when the message is built and for
         * verification when it is parsed, so updateSignature works on whichever mode was last
         * initialized.
         */
        private DualDigestSignature signer;

        /**
         * Feeds the signer the client random, the server random, and each key component with its
         * two-byte big-endian length, which is the same layout writeBody puts on the wire. A
         * 128-byte modulus is preceded by 0x00 0x80.
         */
        private void updateSignature(byte[] clnt, byte[] svr)
                throws SignatureException
        {
            signer.update(clnt);
            signer.update(svr);
            int tmp;
            tmp = modulus.length;
            signer.update((byte) (tmp >> 8));
            signer.update((byte) (tmp & 0xff));
            signer.update(modulus);
            tmp = exponent.length;
            signer.update((byte) (tmp >> 8));
            signer.update((byte) (tmp & 0xff));
            signer.update(exponent);
        }

        RsaServerKeyExchange(PublicKey ephemeralKey, PrivateKey privateKey,
                RandomValue clientRandom, RandomValue serverRandom,
                SecureRandom random) throws GeneralSecurityException
        {
            RSAPublicKey rsaKey = (RSAPublicKey) ephemeralKey;
            // toUnsignedBytes strips the sign byte BigInteger adds, so the encoded length is the
            // key's true byte length.
            modulus = toUnsignedBytes(rsaKey.getModulus());
            exponent = toUnsignedBytes(rsaKey.getPublicExponent());

            // The signer's algorithm depends on the private key's algorithm name, compared without
            // regard to case; any other name falls to the second branch.
            if (privateKey.getAlgorithm().equalsIgnoreCase(decode("")))
            {
                signer = new DualDigestSignature(privateKey, decode(""));
            } else
            {
                signer = new DualDigestSignature(privateKey, decode(""));
            }

            signer.initSign(privateKey, random);

            updateSignature(clientRandom.bytes, serverRandom.bytes);

            signature = signer.sign();
        }

        /**
         * The verifier algorithm is chosen by whether the server key is a DSA key. The signature
         * is only stored here and is checked later by verify(), unlike DhServerKeyExchange, which
         * checks while parsing.
         */
        RsaServerKeyExchange(DataReader in, PublicKey pubKey, int messageLength)
                throws IOException, NoSuchAlgorithmException
        {
            if (pubKey instanceof DSAPublicKey)
            {
                signer = new DualDigestSignature(decode(""));
            } else
            {
                signer = new DualDigestSignature(decode(""));
            }

            modulus = in.readBytes16();
            exponent = in.readBytes16();

            signature = in.readBytes16();
        }

        PublicKey getPublicKey()
        {
            try
            {
                // The modulus and exponent are read as positive numbers because of the signum
                // argument 1. Any lookup or key generation failure becomes an unchecked
                // RuntimeException.
                KeyFactory factory = KeyFactory
                        .getInstance(decode(""), JsseConfig.getProviderName());
                RSAPublicKeySpec spec = new RSAPublicKeySpec(new BigInteger(1,
                        modulus), new BigInteger(1, exponent));
                return factory.generatePublic(spec);
            } catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        /**
         * Re-initializes the shared signer for verification, feeds the same bytes as signing did,
         * and returns false on mismatch.
         */
        boolean verify(PublicKey key, RandomValue clientRandom,
                RandomValue serverRandom) throws GeneralSecurityException
        {
            signer.initVerify(key);
            updateSignature(clientRandom.bytes, serverRandom.bytes);
            return signer.verify(signature);
        }

        int getBodyLength()
        {
            // Three length-prefixed fields, each with 2 length bytes. A 128-byte modulus, 3-byte
            // exponent and 128-byte signature give 130 + 5 + 130 = 265.
            return 2 + modulus.length + 2 + exponent.length + 2 + signature.length;
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.writeBytes16(modulus);
            out.writeBytes16(exponent);
            out.writeBytes16(signature);
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
            // The dump covers modulus and exponent but not the signature bytes.
            if ((DEBUG != null) && DebugLog.isEnabled(decode("")))
            {
                DebugLog.printBytes(str, decode(""), modulus);
                DebugLog.printBytes(str, decode(""), exponent);
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 60;
                        break;
                    case 1:
                        key = 1;
                        break;
                    case 2:
                        key = 30;
                        break;
                    case 3:
                        key = 107;
                        break;
                    default:
                        key = 24;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Sends Diffie-Hellman prime, generator and server public value, signed when a private key is
     * supplied and unsigned otherwise.
     */
    static final class DhServerKeyExchange extends ServerKeyExchange
    {
        private byte[] prime;

        private byte[] generator;

        private byte[] publicValue;

        private byte[] signature;

        /**
         * Set only by the parsing constructors; messages built locally keep the default false.
         */
        private boolean exportable;

        /**
         * The getters read the stored bytes as unsigned, so a leading byte of 0x80 or more still
         * gives a positive value.
         */
        public BigInteger getPrime()
        {
            return new BigInteger(1, prime);
        }

        public BigInteger getGenerator()
        {
            return new BigInteger(1, generator);
        }

        public BigInteger getPublicValue()
        {
            return new BigInteger(1, publicValue);
        }

        public boolean isExportable()
        {
            return exportable;
        }

        /**
         * Hashes client nonce, server nonce, then prime, generator and public value, each preceded
         * by its two-byte big-endian length, matching the wire layout of writeBody. For a 128-byte
         * prime the prefix is 0x00 0x80.
         */
        private void updateSignature(DualDigestSignature s, byte[] clntNonce,
                byte[] svrNonce) throws SignatureException
        {
            s.update(clntNonce);
            s.update(svrNonce);
            int tmp;
            tmp = prime.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0xff));
            s.update(prime);
            tmp = generator.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0xff));
            s.update(generator);
            tmp = publicValue.length;
            s.update((byte) (tmp >> 8));
            s.update((byte) (tmp & 0xff));
            s.update(publicValue);
        }

        /**
         * Builds the unsigned form. The null signature makes getBodyLength, writeBody and print
         * leave the signature field out.
         */
        DhServerKeyExchange(DhKeyAgreement params)
        {
            loadParams(params);
            signature = null;
        }

        /**
         * Loads the parameters first, because updateSignature hashes the prime, generator and
         * public value fields and needs them set before signing.
         */
        DhServerKeyExchange(DhKeyAgreement params, PrivateKey privateKey,
                byte[] clntNonce, byte[] svrNonce, SecureRandom random)
                throws GeneralSecurityException
        {
            loadParams(params);
            DualDigestSignature s;
            if (privateKey.getAlgorithm().equalsIgnoreCase(decode("")))
            {
                s = new DualDigestSignature(privateKey, decode(""));
            } else
            {
                s = new DualDigestSignature(privateKey, decode(""));
            }

            s.initSign(privateKey, random);

            updateSignature(s, clntNonce, svrNonce);

            signature = s.sign();
        }

        private void loadParams(DhKeyAgreement params)
        {
            prime = toUnsignedBytes(params.getPrime());
            generator = toUnsignedBytes(params.getGenerator());
            publicValue = toUnsignedBytes(params.getPublicValue());
        }

        /**
         * Parses the unsigned form: no signature field is read and none is checked.
         */
        DhServerKeyExchange(DataReader in, boolean exportable)
                throws IOException
        {
            prime = in.readBytes16();
            generator = in.readBytes16();
            publicValue = in.readBytes16();
            signature = null;
            this.exportable = exportable;
        }

        /**
         * Reads all four fields, then verifies the signature straight away. A server key that is
         * neither DSA nor RSA, or a failed check, raises SSLKeyException, so a returned object has
         * passed verification.
         */
        DhServerKeyExchange(DataReader in, PublicKey serverKey,
                byte[] clntNonce, byte[] svrNonce, int messageLength,
                boolean exportable) throws IOException,
                GeneralSecurityException
        {
            prime = in.readBytes16();
            generator = in.readBytes16();
            publicValue = in.readBytes16();
            this.exportable = exportable;
            signature = in.readBytes16();
            DualDigestSignature s;

            if (serverKey instanceof DSAPublicKey)
            {
                s = new DualDigestSignature(decode(""));
            } else if (serverKey instanceof RSAPublicKey)
            {
                s = new DualDigestSignature(decode(""));
            } else
            {
                throw new SSLKeyException(decode(""));
            }

            s.initVerify(serverKey);
            updateSignature(s, clntNonce, svrNonce);
            if (!s.verify(signature))
            {
                throw new SSLKeyException(decode(""));
            }
        }

        int getBodyLength()
        {
            // Three two-byte length fields plus the three values; the signature and its two-byte
            // prefix are added only when present. With prime 128, generator 1 and public value 128
            // this is 263, and a 64-byte signature makes it 329.
            int ret = 2 + 2 + 2 + prime.length + generator.length + publicValue.length;

            if (signature != null)
            {
                ret += signature.length;
                ret += 2;
            }

            return ret;
        }

        void writeBody(DataWriter out) throws IOException
        {
            out.writeBytes16(prime);
            out.writeBytes16(generator);
            out.writeBytes16(publicValue);
            // Must match the null check in getBodyLength, or the header length and body would
            // disagree.
            if (signature != null)
            {
                out.writeBytes16(signature);
            }
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
            if ((DEBUG != null) && DebugLog.isEnabled(decode("")))
            {
                DebugLog.printBytes(str, decode(""), prime);
                DebugLog.printBytes(str, decode(""), generator);
                DebugLog.printBytes(str, decode(""), publicValue);
                if (signature == null)
                {
                    str.println(decode(""));
                } else
                {
                    str.println(decode(""));
                }
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 123;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 80;
                        break;
                    case 3:
                        key = 32;
                        break;
                    default:
                        key = 38;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }

    }

    /**
     * Shared base that fixes the type code for the RSA and DH key exchange variants; each subclass
     * supplies its own body.
     */
    abstract static class ServerKeyExchange extends HandshakeMessage
    {
        int getType()
        {
            return TYPE_SERVER_KEY_EXCHANGE;
        }
    }

    static final class CertificateRequest extends HandshakeMessage
    {
        int getType()
        {
            return TYPE_CERTIFICATE_REQUEST;
        }

        /**
         * Certificate type codes sent in the request's type list; print maps each to a label.
         */
        final static int TYPE_RSA_SIGN = 1;

        final static int TYPE_DSS_SIGN = 2;

        final static int TYPE_RSA_FIXED_DH = 3;

        final static int TYPE_DSS_FIXED_DH = 4;

        final static int TYPE_RSA_EPHEMERAL_DH = 5;

        final static int TYPE_DSS_EPHEMERAL_DH = 6;

        /**
         * Shared constant lists that the constructor assigns by reference; altering a request's
         * certificateTypes contents would change them for every later request.
         */
        private static final byte[] RSA_DSS_TYPES = { TYPE_RSA_SIGN, TYPE_DSS_SIGN };

        private static final byte[] DSS_TYPES = { TYPE_DSS_SIGN };

        private static final byte[] RSA_TYPES = { TYPE_RSA_SIGN };

        byte[] certificateTypes;

        DistinguishedName[] certificateAuthorities;

        /**
         * Each trusted certificate's subject becomes one acceptable authority name, in the order
         * given.
         */
        CertificateRequest(X509Certificate[] trustedCerts,
                CipherSuite.KeyExchange keyExchange) throws IOException
        {
            certificateAuthorities = new DistinguishedName[trustedCerts.length];
            for (int i = 0; i < trustedCerts.length; i++)
            {
                X500Principal subject = trustedCerts[i].getSubjectX500Principal();
                certificateAuthorities[i] = new DistinguishedName(subject);
            }

            // RSA_KX and DHE_RSA_KX ask for RSA or DSS signing certificates, DH_RSA_KX asks for
            // RSA only, and every other key exchange asks for DSS only.
            if ((keyExchange == RSA_KX) || (keyExchange == DHE_RSA_KX))
            {
                certificateTypes = RSA_DSS_TYPES;
            } else if (keyExchange == DH_RSA_KX)
            {
                certificateTypes = RSA_TYPES;
            } else
            {
                certificateTypes = DSS_TYPES;
            }
        }

        CertificateRequest(DataReader in) throws IOException
        {
            certificateTypes = in.readBytes8();

            // The authority list's byte total drives the loop; each name consumes its own length
            // plus two prefix bytes.
            int totalLength = in.readUint16();
            ArrayList altCertAuth = new ArrayList();

            // With a total of 100 and names of 60 and 36 bytes, the total drops 100 to 38 to 0.
            // One or two leftover bytes stop the loop with a nonzero remainder, and a name that
            // overruns drives it negative; both reach the error below.
            while (totalLength >= 3)
            {
                DistinguishedName in_prin = new DistinguishedName(in);
                altCertAuth.add(in_prin);
                totalLength -= in_prin.getLength();
            }
            if (totalLength != 0)
            {
                throw new SSLProtocolException(decode(""));
            }

            certificateAuthorities = (DistinguishedName[]) altCertAuth
                    .toArray(new DistinguishedName[altCertAuth.size()]);
        }

        X500Principal[] getAuthorityPrincipals() throws IOException
        {
            // Converts every stored name; one malformed encoding throws SSLProtocolException and
            // no array is returned.
            X500Principal[] ret = new X500Principal[certificateAuthorities.length];
            for (int i = 0; i < certificateAuthorities.length; i++)
            {
                ret[i] = certificateAuthorities[i].toPrincipal();
            }
            return ret;
        }

        int getBodyLength()
        {
            // One length byte plus the type list, two bytes for the authority list length, then
            // each name with its own two-byte prefix. Two types and one 60-byte name give 1 + 2 +
            // 2 + 62 = 67.
            int len = 1 + certificateTypes.length;
            len += 2;
            for (int i = 0; i < certificateAuthorities.length; i++)
            {
                len += certificateAuthorities[i].getLength();
            }
            return len;
        }

        void writeBody(DataWriter out) throws IOException
        {
            // The list length written below counts each name's prefix but not the two-byte field
            // itself, so it is getBodyLength minus the type list part and minus 2.
            int length = 0;
            for (int i = 0; i < certificateAuthorities.length; i++)
            {
                length += certificateAuthorities[i].getLength();
            }

            out.writeBytes8(certificateTypes);
            out.writeUint16(length);
            for (int i = 0; i < certificateAuthorities.length; i++)
            {
                certificateAuthorities[i].write(out);
            }
        }

        void print(PrintStream str) throws IOException
        {
            str.println(decode(""));
            if ((DEBUG != null) && DebugLog.isEnabled(decode("")))
            {
                str.print(decode(""));

                // Prints each type as a label, or the raw number for codes outside 1 to 6, with a
                // separator between entries but not after the last.
                for (int i = 0; i < certificateTypes.length; i++)
                {
                    switch (certificateTypes[i])
                    {
                    case TYPE_RSA_SIGN:
                        str.print(decode(""));
                        break;
                    case TYPE_DSS_SIGN:
                        str.print(decode(""));
                        break;
                    case TYPE_RSA_FIXED_DH:
                        str.print(decode(""));
                        break;
                    case TYPE_DSS_FIXED_DH:
                        str.print(decode(""));
                        break;
                    case TYPE_RSA_EPHEMERAL_DH:
                        str.print(decode(""));
                        break;
                    case TYPE_DSS_EPHEMERAL_DH:
                        str.print(decode(""));
                        break;
                    default:
                        str.print(decode("") + certificateTypes[i]);
                        break;
                    }
                    if (i != certificateTypes.length - 1)
                    {
                        str.print(decode(""));
                    }
                }
                str.println();
                str.println(decode(""));
                for (int i = 0; i < certificateAuthorities.length; i++)
                {
                    certificateAuthorities[i].print(str);
                }
            }
        }

        // XOR-decodes an obfuscated string literal
        private static String decode(String text)
        {
            // Same per-character XOR walk, using this class's five keys.
            char[] chars = text.toCharArray();
            int length = chars.length;
            int index = 0;
            int pending;
            if (length <= 1)
            {
                pending = 0;
            } else
            {
                pending = 1;
            }
            while (true)
            {
                if (pending != 0)
                {
                    if (index >= length)
                    {
                        return new String(chars);
                    }
                    pending = 0;
                    continue;
                }
                char[] target = chars;
                int position = index;
                while (true)
                {
                    char current = target[position];
                    int key;
                    switch (index % 5)
                    {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 110;
                        break;
                    case 2:
                        key = 79;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 26;
                        break;
                    }
                    target[position] = (char) (current ^ key);
                    index++;
                    if (length != 0)
                    {
                        pending = 1;
                        break;
                    }
                    target = chars;
                    position = length;
                }
            }
        }
    }

    /**
     * Wraps the encoded bytes of one authority name as they appear in a CertificateRequest.
     */
    static final class DistinguishedName
    {

        /**
         * Holds the DER bytes without the two-byte prefix; getLength adds it back.
         */
        byte[] encoded;

        DistinguishedName(DataReader in) throws IOException
        {
            encoded = in.readBytes16();
        }

        DistinguishedName(X500Principal p)
        {
            encoded = p.getEncoded();
        }

        /**
         * A malformed encoding is reported as SSLProtocolException with the original cause
         * attached, rather than as IllegalArgumentException.
         */
        X500Principal toPrincipal() throws IOException
        {
            try
            {
                return new X500Principal(encoded);
            } catch (IllegalArgumentException e)
            {
                throw (SSLProtocolException) new SSLProtocolException(e
                        .getMessage()).initCause(e);
            }
        }

        int getLength()
        {
            // Adds the two-byte length prefix that write emits, so a 60-byte name counts as 62.
            return encoded.length + 2;
        }

        void write(DataWriter out) throws IOException
        {
            out.writeBytes16(encoded);
        }

        void print(PrintStream str) throws IOException
        {
            // Unlike toPrincipal, this does not convert IllegalArgumentException, so malformed
            // bytes make print fail with that unchecked exception.
            X500Principal p = new X500Principal(encoded);
            str.println("" + p.toString() + "");
        }
    }

    /**
     * Used for RSA and DH parameters so their wire form has no extra sign byte.
     */
    static byte[] toUnsignedBytes(BigInteger values)
    {

        // toByteArray returns a two's-complement form, which carries a leading zero byte whenever
        // the top bit of the magnitude is set.
        byte[] bytes = values.toByteArray();

        // if the top bit is set, BigInteger added a sign byte
        if ((bytes.length > 1) && (bytes[0] == 0))
        {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            bytes = tmp;
        }

        return bytes;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String text)
    {
        // Same per-character XOR walk, using the outer class's five keys; it serves the header
        // error message and the DEBUG log name.
        char[] chars = text.toCharArray();
        int length = chars.length;
        int index = 0;
        int pending;
        if (length <= 1)
        {
            pending = 0;
        } else
        {
            pending = 1;
        }
        while (true)
        {
            if (pending != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                pending = 0;
                continue;
            }
            char[] target = chars;
            int position = index;
            while (true)
            {
                char current = target[position];
                int key;
                switch (index % 5)
                {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 125;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 4;
                    break;
                }
                target[position] = (char) (current ^ key);
                index++;
                if (length != 0)
                {
                    pending = 1;
                    break;
                }
                target = chars;
                position = length;
            }
        }
    }

    /**
     * Created once when the class loads. Every print method checks it for null and then asks it
     * whether its category is enabled before writing verbose output.
     */
    static final DebugLog DEBUG = DebugLog.create(decode(""));

}
