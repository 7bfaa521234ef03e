/*
 * Holds one incoming SSL/TLS record in the inherited ByteArrayInputStream buffer, with the record
 * header at the front and pos/count marking the unread body. readRecord reads the header and then
 * the body, and it can resume after a partial read because bytesRead survives between calls. The
 * first record decides whether the bytes are TLS or an SSLv2 ClientHello, and an SSLv2 ClientHello
 * is rewritten in place into a TLS handshake record. After a record is read, decrypt and checkMac
 * trim count down to the plaintext. Consumed handshake bytes go to the HandshakeHash lazily
 * through hashedPos, and append joins the unread rest of another record onto this one.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

final class InputRecord extends ByteArrayInputStream
    implements RecordConstants
{

    void setVersion(ProtocolVersion protocolversion)
    {
        version = protocolversion;
    }

    ProtocolVersion getVersion()
    {
        return version;
    }

    void clearInitialized()
    {
        initialized = false;
    }

    void setInitialized()
    {
        initialized = true;
    }

    boolean isCcsPending()
    {
        return ccsPending;
    }

    void setCcsPending(boolean flag)
    {
        ccsPending = flag;
    }

    byte getContentType()
    {
        return super.buf[0];
    }

    void setHandshakeHash(HandshakeHash handshakehash)
    {
        handshakeHash = handshakehash;
    }

    HandshakeHash getHandshakeHash()
    {
        return handshakeHash;
    }

    /**
     * The MAC sits at the end of the record. With count 37 and a 20-byte MAC, j is 17, the MAC is
     * computed over the body from the header up to 17 and compared with buf[17..37), and on a
     * match count drops to 17 so the MAC is never read as data. A MAC size of 0 accepts the record
     * as it is.
     */
    boolean checkMac(SslMac sslmac)
    {
        int i = sslmac.getMacSize();
        if(i == 0)
            return true;
        int j = super.count - i;
        if(j < HEADER_SIZE)
            return false;
        byte abyte0[] = sslmac.computeMac(getContentType(), super.buf, HEADER_SIZE, j - HEADER_SIZE);
        // A length that differs from getMacSize is an inconsistency in SslMac, not a bad record,
        // so it throws instead of returning false.
        if(i != abyte0.length)
            throw new RuntimeException(decodeString(""));
        for(int k = 0; k < i; k++)
            if(super.buf[j + k] != abyte0[k])
                return false;

        super.count -= i;
        return true;
    }

    /**
     * Decrypts the body in place; count becomes the header plus the plaintext length the cipher
     * returns, so a later checkMac finds the MAC at the new end.
     */
    void decrypt(PaddedCipher paddedcipher)
        throws BadPaddingException
    {
        int i = super.count - HEADER_SIZE;
        super.count = HEADER_SIZE + paddedcipher.decrypt(super.buf, HEADER_SIZE, i);
    }

    /**
     * Consumes bytes without hashing them, because hashedPos moves along with pos; a zero or
     * negative count does nothing.
     */
    void advance(int i)
    {
        if(i > 0)
        {
            super.pos += i;
            hashedPos = super.pos;
        }
    }

    /**
     * Hashes only the bytes consumed since the last hash, so each byte goes into the hash at most
     * once.
     */
    void hashPending()
    {
        int i = super.pos - hashedPos;
        if(i > 0)
        {
            updateHash(super.buf, hashedPos, i);
            hashedPos = super.pos;
        }
    }

    /**
     * handshakeHash must be set through setHandshakeHash first, because it is dereferenced without
     * a check. An IOException from the debug hex dump is swallowed, so debug output never stops
     * the hash update.
     */
    private void updateHash(byte abyte0[], int i, int j)
    {
        if(debug != null && DebugLog.isEnabled(decodeString("")))
            try
            {
                HexDumpEncoder hexdumpencoder = new HexDumpEncoder();
                System.out.println(decodeString("") + j);
                ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
                hexdumpencoder.encodeBuffer(new ByteArrayInputStream(abyte0, i, j), bytearrayoutputstream);
                System.out.println(bytearrayoutputstream.toString(decodeString("")));
            }
            catch(IOException _ex) { }
        handshakeHash.updateBytes(abyte0, i, j);
    }

    public void append(InputRecord inputrecord)
        throws IOException
    {
        // Hashes pending bytes before compaction, because moving the tail down would lose track of
        // them.
        hashPending();
        // Moves the unread tail to just after the header; everything before pos has been hashed,
        // so hashedPos restarts at pos.
        if(super.pos > HEADER_SIZE)
        {
            int i = super.count - super.pos;
            if(i != 0)
                System.arraycopy(super.buf, super.pos, super.buf, HEADER_SIZE, i);
            super.pos = HEADER_SIZE;
            hashedPos = super.pos;
            super.count = HEADER_SIZE + i;
        }
        int j = inputrecord.available();
        j += super.count;
        if(super.buf.length < j)
        {
            byte abyte0[] = new byte[j];
            System.arraycopy(super.buf, 0, abyte0, 0, super.count);
            super.buf = abyte0;
        }
        // Copies all of the other record's unread bytes (j - count equals its available()), grows
        // the buffer first if needed, and then marks the other record as fully consumed.
        System.arraycopy(inputrecord.buf, inputrecord.pos, super.buf, super.count, j - super.count);
        super.count = j;
        // k is how many of the other record's unread bytes it had already hashed; hashedPos moves
        // forward by that amount.
        int k = inputrecord.hashedPos - inputrecord.pos;
        if(super.pos == HEADER_SIZE)
        {
            hashedPos += k;
            inputrecord.pos = inputrecord.count;
            return;
        } else
        {
            // Reached only when pos was below HEADER_SIZE on entry, because the compaction step
            // otherwise leaves pos at HEADER_SIZE.
            throw new SSLProtocolException(decodeString(""));
        }
    }

    /**
     * Empties the record, and closed turns every later readRecord into a no-op.
     */
    public void close()
    {
        ccsPending = false;
        closed = true;
        super.mark = 0;
        super.pos = 0;
        super.count = 0;
    }

    /**
     * Loops until j bytes arrive. Any negative read result is returned unchanged, so callers can
     * tell -1 from -2. bytesRead grows with each chunk, so progress is kept even when a later call
     * throws.
     */
    private int readFully(InputStream inputstream, byte abyte0[], int i, int j)
        throws IOException
    {
        int k;
        int l;
        for(k = 0; k < j; k += l)
        {
            l = inputstream.read(abyte0, i + k, j - k);
            if(l < 0)
                return l;
            bytesRead += l;
        }

        return k;
    }

    public void readRecord(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        // bytesRead at or above HEADER_SIZE means the header already arrived on an earlier call,
        // so only the body is still missing.
        if(closed)
            return;
        if(bytesRead < HEADER_SIZE)
        {
            int i = readFully(inputstream, super.buf, bytesRead, HEADER_SIZE - bytesRead);
            if(i == -1)
                throw new EOFException(decodeString(""));
            if(i == -2)
            {
                // Resets the progress counter before reporting the underflow, so the next call
                // starts reading the header again.
                bytesRead = 0;
                throw (SSLException)(new SSLException("")).initCause(new BufferUnderflowException());
            }
            if(bytesRead != HEADER_SIZE)
                throw new SSLProtocolException(decodeString("") + i);
            super.pos = HEADER_SIZE;
            super.count = HEADER_SIZE;
            hashedPos = super.pos;
        }
        if(!initialized)
        {
            // Set before parsing, so only the first record is ever checked for the SSLv2 layout,
            // even if that parse throws.
            initialized = true;
            if(super.buf[0] >= CONTENT_CHANGE_CIPHER_SPEC && super.buf[0] <= CONTENT_APPLICATION_DATA)
                readTlsRecord(inputstream, outputstream);
            else
                readSslv2Record(inputstream, outputstream);
        } else
        {
            readTlsRecord(inputstream, outputstream);
        }
    }

    private void readTlsRecord(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        // Rejects versions whose code is below PREFERRED_MIN or whose major byte is above
        // PREFERRED_MAX.
        ProtocolVersion protocolversion = ProtocolVersion.forVersion(super.buf[1], super.buf[2]);
        if(protocolversion.code < ProtocolVersion.PREFERRED_MIN.code || protocolversion.majorByte > ProtocolVersion.PREFERRED_MAX.majorByte)
            throw new SSLException(decodeString("") + protocolversion);
        // Big-endian body length from header bytes 3 and 4; for example, 0x01 0x00 gives 256. Both
        // bytes are masked, so only the upper bound of 32767 can fail.
        int i = ((super.buf[3] & 0xff) << 8) + (super.buf[4] & 0xff);
        if(i < 0 || i > 32767)
            throw new SSLProtocolException(decodeString("") + i + decodeString("") + super.buf.length);
        // Grows the buffer when the body does not fit, keeping the header bytes already read.
        if(i > super.buf.length - HEADER_SIZE)
        {
            byte abyte0[] = new byte[i + HEADER_SIZE];
            System.arraycopy(super.buf, 0, abyte0, 0, HEADER_SIZE);
            super.buf = abyte0;
        }
        if(bytesRead < i + HEADER_SIZE)
        {
            if(readFully(inputstream, super.buf, bytesRead, (i + HEADER_SIZE) - bytesRead) == -1)
                throw new EOFException(decodeString(""));
            if(bytesRead - HEADER_SIZE != i)
            {
                SSLException sslexception = new SSLException(decodeString(""));
                if(bytesRead - HEADER_SIZE < i)
                {
                    // A short body resets bytesRead before throwing the underflow.
                    bytesRead = 0;
                    throw (SSLException)sslexception.initCause(new BufferUnderflowException());
                }
                throw sslexception;
            }
        }
        // Once the whole record is in, count marks its end and bytesRead returns to 0 for the next
        // record.
        if(bytesRead >= i + HEADER_SIZE)
        {
            super.count = i + HEADER_SIZE;
            bytesRead = 0;
        }
        if(debug != null && DebugLog.isEnabled(decodeString("")))
        {
            if(super.count < 0 || super.count > 16660)
                System.out.println(Thread.currentThread().getName() + decodeString("") + decodeString("") + super.count);
            System.out.println(Thread.currentThread().getName() + decodeString("") + protocolversion + " " + contentTypeName(getContentType()) + decodeString("") + available());
        }
    }

    private void readSslv2Record(InputStream inputstream, OutputStream outputstream)
        throws IOException
    {
        // A set high bit in byte 0 means a two-byte SSLv2 length header, and byte 2 is the message
        // type; type 1 goes down the ClientHello path.
        if((super.buf[0] & 0x80) != 0 && super.buf[2] == 1)
        {
            // A hello whose version bytes say SSL_V2 is refused. Failures writing emptyRecord are
            // ignored, so the SSLException is always thrown.
            if(ProtocolVersion.forVersion(super.buf[3], super.buf[4]) == ProtocolVersion.SSL_V2)
            {
                try
                {
                    outputstream.write(emptyRecord);
                    outputstream.flush();
                }
                catch(Exception _ex) { }
                throw new SSLException(decodeString(""));
            }
            // The 15-bit SSLv2 length counts the type and the two version bytes already read, so 3
            // is subtracted; for example, 0x80 0x2E gives 46 - 3 = 43 body bytes.
            int i = ((super.buf[0] & 0x7f) << 8) + (super.buf[1] & 0xff) - 3;
            if(i < 0)
                throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + i);
            byte abyte0[] = new byte[i];
            int j;
            if(bytesRead < i + HEADER_SIZE)
            {
                j = readFully(inputstream, abyte0, bytesRead - HEADER_SIZE, (i + HEADER_SIZE) - bytesRead);
                if(j == -1)
                    throw new EOFException(decodeString(""));
                if(j == -2)
                {
                    bytesRead = 0;
                    initialized = false;
                    throw (SSLException)(new SSLException("")).initCause(new BufferUnderflowException());
                }
                if(bytesRead - HEADER_SIZE != i)
                    throw new SSLProtocolException(decodeString(""));
                bytesRead = 0;
            }
            // Hashes the original SSLv2 bytes (type, version and body, without the length header)
            // before they are rewritten.
            updateHash(super.buf, 2, 3);
            updateHash(abyte0, 0, i);
            convertV2Hello(abyte0);
            j = super.count;
            // The converted record is marked as already hashed, so its rewritten bytes never reach
            // the hash.
            hashedPos = j;
            if(debug != null && DebugLog.isEnabled(decodeString("")))
                System.out.println(Thread.currentThread().getName() + decodeString("") + contentTypeName(getContentType()) + decodeString("") + available());
            return;
        } else
        if((super.buf[0] & 0x80) != 0 && super.buf[2] == 4)
            throw new SSLException(decodeString(""));
        // Every path below ends in an SSLException; the comparison only picks the message.
        boolean flag = false;
        for(int k = 0; k < emptyRecord.length; k++)
            if(super.buf[k] != emptyRecord[k])
            {
                flag = true;
                break;
            }

        if(flag)
            throw new SSLException(decodeString(""));
        else
            throw new SSLException(decodeString(""));
    }

    // Rewrites the SSLv2 ClientHello body in place as a TLS ClientHello record
    private void convertV2Hello(byte abyte0[])
        throws SSLException
    {
        // The body starts with three 16-bit lengths (cipher specs, session id, challenge),
        // followed by those fields in that order; specs are 3 bytes each.
        if(abyte0.length < 6)
            throw new SSLProtocolException("Invalid SSLv2 ClientHello length: " + abyte0.length);
        int cipherSpecsLength = ((abyte0[0] & 0xff) << 8) + (abyte0[1] & 0xff);
        int sessionIdLength = ((abyte0[2] & 0xff) << 8) + (abyte0[3] & 0xff);
        int challengeLength = ((abyte0[4] & 0xff) << 8) + (abyte0[5] & 0xff);
        if(cipherSpecsLength % 3 != 0 || sessionIdLength > 255 || 6 + cipherSpecsLength + sessionIdLength + challengeLength > abyte0.length)
            throw new SSLProtocolException("Invalid SSLv2 ClientHello");
        // Room for the record and handshake headers plus the version (11 bytes), a 32-byte random,
        // the session id with its length byte, and a 2-byte suite list length. It also covers 2
        // bytes per spec as an upper bound, since specs are filtered later, and 2 bytes of
        // compression data. For 9 spec bytes, no session id and any challenge, m = 11 + 32 + 1 + 2
        // + 6 + 2 = 54.
        int m = 11 + 32 + 1 + sessionIdLength + 2 + (cipherSpecsLength / 3) * 2 + 2;
        if(m > super.buf.length)
        {
            byte abyte1[] = new byte[m];
            System.arraycopy(super.buf, 0, abyte1, 0, HEADER_SIZE);
            super.buf = abyte1;
        }
        super.buf[0] = CONTENT_HANDSHAKE;
        // The version is copied out of bytes 3 and 4 before those bytes are overwritten with the
        // record length below.
        super.buf[1] = super.buf[3];
        super.buf[2] = super.buf[4];
        super.buf[5] = 1;
        super.buf[9] = super.buf[1];
        super.buf[10] = super.buf[2];
        super.count = 11;
        int challengeOffset = 6 + cipherSpecsLength + sessionIdLength;
        // The random is always 32 bytes. A 16-byte challenge gets 16 zero bytes in front of it,
        // and a longer challenge keeps only its last 32 bytes.
        if(challengeLength < 32)
        {
            for(int k1 = 0; k1 < 32 - challengeLength; k1++)
                super.buf[super.count++] = 0;

            System.arraycopy(abyte0, challengeOffset, super.buf, super.count, challengeLength);
            super.count += challengeLength;
        } else
        {
            System.arraycopy(abyte0, (challengeOffset - 32) + challengeLength, super.buf, super.count, 32);
            super.count += 32;
        }
        int sessionIdOffset = challengeOffset - sessionIdLength;
        super.buf[super.count++] = (byte)sessionIdLength;
        System.arraycopy(abyte0, sessionIdOffset, super.buf, super.count, sessionIdLength);
        super.count += sessionIdLength;
        int cipherSpecsOffset = sessionIdOffset - cipherSpecsLength;
        int l1 = super.count + 2;
        // Only specs whose first byte is 0 are kept, as their last two bytes; the list is written
        // first and its length filled in afterwards.
        for(int i2 = 0; i2 < cipherSpecsLength; i2 += 3)
            if(abyte0[cipherSpecsOffset + i2] == 0)
            {
                super.buf[l1++] = abyte0[(cipherSpecsOffset + i2) + 1];
                super.buf[l1++] = abyte0[(cipherSpecsOffset + i2) + 2];
            }

        int j2 = l1 - (super.count + 2);
        super.buf[super.count++] = (byte)(j2 >>> 8);
        super.buf[super.count++] = (byte)j2;
        super.count += j2;
        // One compression method, value 0.
        super.buf[super.count++] = 1;
        super.buf[super.count++] = 0;
        // The record length excludes the header, and the handshake length also excludes the 4-byte
        // handshake header; buf[6] is the top byte of that 24-bit length, which stays 0 because m
        // is far below 65536.
        super.buf[3] = (byte)((super.count - HEADER_SIZE) >>> 8);
        super.buf[4] = (byte)(super.count - HEADER_SIZE);
        super.buf[6] = 0;
        super.buf[7] = (byte)(((super.count - HEADER_SIZE) - 4) >>> 8);
        super.buf[8] = (byte)((super.count - HEADER_SIZE) - 4);
        // The handshake parser starts reading at the handshake header.
        super.pos = HEADER_SIZE;
    }

    static String contentTypeName(int i)
    {
        switch(i)
        {
        case CONTENT_CHANGE_CIPHER_SPEC:
            return decodeString("");

        case CONTENT_ALERT:
            return decodeString("");

        case CONTENT_HANDSHAKE:
            return decodeString("");

        case CONTENT_APPLICATION_DATA:
            return decodeString("");
        }
        // Types outside the four known ones get a prefix plus the numeric value.
        return decodeString("") + i;
    }

    /**
     * j is the payload size without the header and MAC. The result is true only when j exceeds i
     * and i is below MAX_RECORD_LENGTH; for example, with a 20-byte MAC and count HEADER_SIZE +
     * 120, j is 100, and a limit of 64 gives true.
     */
    boolean checkRecordSize(int i, SslMac sslmac)
    {
        int j = super.count - HEADER_SIZE - sslmac.getMacSize();
        if(j > i)
        {
            if(i >= MAX_RECORD_LENGTH)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }

    /**
     * Starts as an empty record, with pos and count just past the header and nothing waiting to be
     * hashed.
     */
    InputRecord()
    {
        super(new byte[MAX_PAYLOAD_LENGTH]);
        setVersion(ProtocolVersion.defaultMinVersion);
        super.pos = HEADER_SIZE;
        super.count = HEADER_SIZE;
        hashedPos = super.count;
        bytesRead = 0;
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
            // Same XOR pattern as the provider's helpers, but with this class's own five keys.
            switch(j % 5)
            {
            case 0:
                c ^= 91;
                break;

            case 1:
                c ^= 72;
                break;

            case 2:
                c ^= 113;
                break;

            case 3:
                c ^= 18;
                break;

            default:
                c ^= 75;
                break;
            }
            ac[j] = c;
            j++;
        } while(j < i);
        return new String(ac);
    }

    private static final DebugLog debug = DebugLog.create(decodeString(""));
    /**
     * Only stored and read through its accessors; close clears it.
     */
    private boolean ccsPending;
    private boolean closed;
    private boolean initialized;
    private ProtocolVersion version;
    private HandshakeHash handshakeHash;
    /**
     * Index up to which bytes have been fed to the hash; bytes from here to pos are consumed but
     * not yet hashed.
     */
    private int hashedPos;
    /**
     * Bytes of the current record, header included, read from the stream so far; it survives
     * between readRecord calls so a partial read can resume.
     */
    private int bytesRead;
    private static final byte emptyRecord[] = new byte[0];

}
