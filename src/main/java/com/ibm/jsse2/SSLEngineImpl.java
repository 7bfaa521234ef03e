/*
 * Implements a non-blocking TLS engine: callers pass network bytes to unwrap and application bytes
 * to wrap, and the int field state decides whether each call drives the handshake, moves
 * application data or drains closing traffic. unwrapInternal reads one record at a time, decrypts
 * it and checks its MAC with the inbound specs, then hands it to the handshaker, readAlert or the
 * caller's buffers. wrapInternal and writeRecord build, MAC and encrypt outbound records under
 * lock; handshake output and alerts collect in packetBuffer until a wrap call drains them. A
 * handshaker exists only while a handshake or renegotiation runs and is dropped once it reports
 * completion, when its session becomes current. Fatal errors go through failWithAlertAndCause,
 * which keeps the first error and closes the engine down.
 */
package com.ibm.jsse2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.AccessController;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

import com.ibm.compat.ByteBufferInputStream;
import com.ibm.compat.MultiBufferInputStream;

/**
 * The engine passes itself as the Connection to the handshakers, InputReader and OutputWriter it
 * creates, so the Connection methods here (writeRecord, failWithAlert, setOutboundSpecs, the
 * verify-data and session-id accessors) are its callback surface toward those objects.
 */
final class SSLEngineImpl extends ProtoSSLEngine implements Connection {
    /**
     * Some checks depend on the numeric order of these states: sendAlertRecord treats any value at
     * or above STATE_CLOSED as closed, and unwrapInternal picks a handshake exception for end of
     * input when state is at or below STATE_HANDSHAKE. STATE_CLOSED_PENDING is entered when a side
     * closes during the first handshake, and STATE_OUTBOUND_CLOSED when it closes later.
     */
    private static final int STATE_HANDSHAKE = 1;
    private static final int STATE_APP_DATA = 2;
    private static final int STATE_RENEGOTIATE = 3;
    private static final int STATE_APP_WRITE_PENDING = 4;
    private static final int STATE_PENDING_CLOSE = 5;
    private static final int STATE_OUTBOUND_CLOSED = 6;
    private static final int STATE_CLOSED_PENDING = 7;
    private static final int STATE_CLOSED = 8;
    /**
     * Returned by getApplicationBufferSize; PACKET_BUFFER_SIZE sizes packetBuffer and is returned
     * by getPacketBufferSize, leaving 18432 - 16384 = 2048 bytes of room above a full application
     * buffer.
     */
    private static final int APP_BUFFER_SIZE = 16384;
    private static final int PACKET_BUFFER_SIZE = 18432;
    /**
     * Set only by the three-argument constructor; the one-argument constructor leaves them null
     * and 0.
     */
    private String peerHost;
    private int peerPort;
    /**
     * Alert records are two bytes, a level (ALERT_LEVEL_WARNING or ALERT_LEVEL_FATAL) followed by
     * a description such as ALERT_CLOSE_NOTIFY; sendAlertRecord writes them in that order and
     * readAlert reads them back the same way.
     */
    static final byte ALERT_CLOSE_NOTIFY = 0;
    static final byte ALERT_LEVEL_WARNING = 1;
    static final byte ALERT_LEVEL_FATAL = 2;
    /**
     * Current state, one of the STATE_ constants; init starts it at STATE_HANDSHAKE.
     */
    private int state;
    /**
     * Set only after an alert record has been written; the close methods check it, so close_notify
     * goes out only if no alert was sent before.
     */
    private boolean alertSent;
    /**
     * Set when a ChangeCipherSpec record is accepted and cleared by the next handshake record;
     * while it is set, an application-data record is rejected.
     */
    private boolean receivedChangeCipherSpec;
    /**
     * One-way latches set by closeInboundInternal and closeOutboundInternal, so each side's close
     * logic runs once; isOutboundDone also sets outboundDone when the state is STATE_CLOSED.
     */
    private boolean inboundDone;
    private boolean outboundDone;
    /**
     * First fatal error. Once it is set, isOpen throws it wrapped, and any later call to
     * failWithAlertAndCause force-closes and rethrows it without sending another alert.
     */
    private SSLException handshakeError;
    /**
     * 0 when no client certificate is asked for, 1 when one is wanted and 2 when one is required;
     * both auth setters write this single field.
     */
    private byte clientAuthMode;
    /**
     * The caller's suite list; createHandshaker and setEnabledCipherSuites add or strip the empty
     * signalling suite when passing it to the handshaker.
     */
    private CipherSuiteList enabledSuites;
    private boolean enableSessionCreation = true;
    /**
     * Defaults to false, so a new engine acts as a client until setUseClientMode(false) is called.
     */
    private boolean serverMode;
    /**
     * A monitor separate from this; writeRecord and wrapInternal hold it while a record is MACed,
     * encrypted and written so that outbound record writes do not interleave.
     */
    private Object lock;
    /**
     * Both directions start as the identity cipher and null MAC; the inbound pair is replaced when
     * a ChangeCipherSpec record arrives and the outbound pair when setOutboundSpecs is called.
     */
    private SslMac inboundMac;
    private SslMac outboundMac;
    private PaddedCipher inboundCipher;
    private PaddedCipher outboundCipher;
    /**
     * Supplies the default protocol list in init and is passed to every handshaker.
     */
    private ProtocolLayer context;
    /**
     * Set when the handshaker has reported completion but the engine has not switched over yet,
     * because output is still queued in packetBuffer or the peer still has to answer; the wrap
     * that empties the buffer with this set installs the session. createHandshaker clears it.
     */
    private boolean finishedPending;
    /**
     * The null session until a handshake finishes; failWithAlertAndCause invalidates whatever
     * session is current.
     */
    private SSLSessionImpl session;
    /**
     * Non-null from createHandshaker until completion is reported, so isHandshakeInProgress and
     * getDelegatedTask depend on it.
     */
    private AbstractHandshake handshaker;
    /**
     * Renegotiation data reached through the Connection getters and setters; both close methods
     * clear it.
     */
    private ByteArray sessionId;
    private boolean secureRenegotiation;
    private byte[] clientVerifyData;
    private byte[] serverVerifyData;
    private byte[] peerCertHash;
    /**
     * Encoded records waiting for a wrap call to copy them into the caller's destination buffers.
     */
    private PacketBuffer packetBuffer;
    /**
     * inputReader.record is the InputRecord that unwrap reads into, and outputWriter.record is the
     * RecordOutput that wrapInternal fills with application data.
     */
    private InputReader inputReader;
    private OutputWriter outputWriter;
    private ProtocolList enabledProtocols;
    /**
     * Version stamped on alert records and on outgoing application records; it starts at the
     * default maximum and changes through setProtocolVersion.
     */
    private ProtocolVersion protocolVersion;
    /**
     * Fixed once at class load: true when the system property is absent, otherwise false only when
     * its value equals a fixed text, ignoring case. When true, a client's first handshake offers
     * the empty signalling suite.
     */
    static boolean useScsv;
    static {
        // The property read runs inside doPrivileged, so a security manager checks only this
        // code's permissions and not its callers'.
        String s1 = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return java.lang.System.getProperty(decodeString(""));
            }

			// This copy of the decoding routine belongs to the anonymous action and uses a
			// different key from the outer decodeString; it only transforms the text it is given.
			private static String decodeString(String encoded) {
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int i = 0;

				// XOR each character with a repeating five-value key
				do {
					// The key cycles with i % 5, so characters 0, 5, 10 and so on use the first
					// value and characters 4, 9 and so on use the default value.
					int key = switch (i % 5) {
						case 0 -> 119;

						case 1 -> 23;

						case 2 -> 51;

						case 3 -> 75;

						default -> 124;
					};
					// XOR is its own inverse, so running the routine twice with the same key
					// returns the original characters.
					chars[i] = (char) (chars[i] ^ key);
					i++;
				} while (i < length);
				return new String(chars);
			}
        });
        // A missing property leaves the signalling suite enabled.
        if (s1 != null) {
            useScsv = !s1.equalsIgnoreCase(decodeString(""));
        } else {
            useScsv = true;
        }
        if (DebugLog.isEnabled(decodeString(""))) {
            if (useScsv) {
                DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
            } else {
                DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
            }
        }
    }

    /**
     * The peer host and port stay unset, so getPeerHost returns null and getPeerPort returns 0.
     */
    SSLEngineImpl(ProtocolLayer context) {
    	this.protocolVersion = ProtocolVersion.defaultMaxVersion;
        init(context);
    }

    /**
     * The host and port are returned by getPeerHost, getPeerPort and their getHost and getPort
     * aliases.
     */
    SSLEngineImpl(ProtocolLayer context, String peerHost, int peerPort) {
    	this.protocolVersion = ProtocolVersion.defaultMaxVersion;
        this.peerHost = peerHost;
        this.peerPort = peerPort;
        init(context);
    }

    /**
     * Mode can change only in STATE_HANDSHAKE before the handshaker has started; a real change
     * replaces the handshaker, because client and server use different handshaker classes, and
     * asking for the current mode does nothing. In any other state the state value is logged and
     * IllegalArgumentException is thrown.
     */
    public synchronized void setUseClientMode(boolean useClientMode) {
        switch (state) {
        case STATE_HANDSHAKE: {
            if (!handshaker.hasHandshakeStarted()) {
                if (this.serverMode != !useClientMode) {
                    this.serverMode = !useClientMode;
                    createHandshaker();
                }
                return;
            } else {
                throw new IllegalArgumentException(decodeString(""));
            }
        }
        default: {
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter,
                        new StringBuffer().append(decodeString("")).append(state).toString());
            }
            throw new IllegalArgumentException(decodeString(""));
        }
        }
    }

    /**
     * True only during the first handshake; during a renegotiation (STATE_RENEGOTIATE) this
     * returns false, while isHandshakeInProgress returns true because a handshaker exists.
     */
    public boolean isHandshaking() {
        if (state == STATE_HANDSHAKE) {
            return true;
        }
        return false;
    }

    public boolean isHandshakeInProgress() {
        return handshaker != null;
    }

    /**
     * Sets default suites and protocols copied from the context, the null session, and the
     * identity cipher and null MAC in both directions, so records written before any
     * ChangeCipherSpec go through unchanged specs. The buffers, reader and writer are built before
     * createHandshaker picks a client or server handshaker from serverMode.
     */
    private void init(ProtocolLayer context) {
        this.context = context;
        enabledSuites = CipherSuiteList.getDefaultSuites();
        enabledProtocols = new ProtocolList(context.protocols);
        session = SSLSessionImpl.nullSession;
        state = STATE_HANDSHAKE;
        inboundCipher = PaddedCipher.identity;
        inboundMac = SslMac.NULL_MAC;
        outboundCipher = PaddedCipher.identity;
        outboundMac = SslMac.NULL_MAC;
        lock = new Object();
        packetBuffer = new PacketBuffer(getPacketBufferSize());
        inputReader = new InputReader(this);
        outputWriter = new OutputWriter(this);
        createHandshaker();
    }

    /**
     * Synchronized, so a reader here sees the state last written by the synchronized methods.
     */
    private synchronized int getState() {
        return state;
    }

    /**
     * isOpen returns false only in STATE_HANDSHAKE, STATE_RENEGOTIATE and STATE_APP_WRITE_PENDING,
     * so this returns normally only in those states; elsewhere it throws either here or from
     * isOpen when handshakeError is set.
     */
    public void ensureCloseable() throws IOException {
        if (isOpen() || getState() == STATE_CLOSED) {
            throw new IOException(decodeString(""));
        }
    }

    /**
     * Empty: inbound records are handled directly in unwrapInternal.
     */
    public void onInboundRecord(InputRecord inputRecord) throws IOException {
    }

    public Object getLock() {
        return lock;
    }

    /**
     * Forwards to packetBuffer; the bytes still reach the caller only when wrap drains the buffer.
     */
    public void flush() {
        packetBuffer.flush();
    }

    private synchronized void setState(int stateValue) {
        state = stateValue;
    }

    /**
     * Under lock, a non-empty record gets its MAC with the current outbound MAC, is encrypted with
     * the current outbound cipher and is appended to packetBuffer; the MAC comes before
     * encryption, the reverse of unwrapInternal, which decrypts before checking the MAC. An empty
     * record is skipped.
     */
    public void writeRecord(RecordOutput recordOutput) throws IOException {
        synchronized (lock) {
            if (!recordOutput.isEmpty()) {
                recordOutput.writeRecord(outboundMac);
                recordOutput.encryptPayload(outboundCipher);
                recordOutput.flushRecordTo(packetBuffer);
                packetBuffer.flush();
            }
        }
    }

    /**
     * Returns false while a handshake or renegotiation runs and in STATE_APP_WRITE_PENDING; in
     * every other state it throws a wrapped handshakeError if one was recorded, and otherwise
     * returns true.
     */
    public boolean isOpen() throws IOException {
        switch (getState()) {
        case STATE_HANDSHAKE:
        case STATE_RENEGOTIATE:
        case STATE_APP_WRITE_PENDING: {
            return false;
        }
        }
        if (handshakeError == null) {
            return true;
        } else {
            // The message includes the stored error's text, and initCause keeps the error itself
            // as the cause.
            IOException ioex = new SSLException(
                    new StringBuffer().append(decodeString("")).append(handshakeError).toString());
            ioex.initCause(handshakeError);
            throw ioex;
        }
    }

    /**
     * Reads a single record from src, rejects it when its data would not fit in dst, decrypts it
     * and checks its MAC with the inbound specs, then acts on its content type. Incomplete input
     * rewinds src and returns BUFFER_UNDERFLOW; lack of room in dst rewinds src and throws an
     * IOException whose cause is BufferOverflowException, which the public unwrap methods turn
     * into BUFFER_OVERFLOW. Other failures go through failWithAlert or failWithCause, which throw.
     */
    private ProtoSSLEngineResult unwrapInternal(InputRecord in, ByteBuffer[] src, ByteBuffer[] dst)
            throws IOException {
        InputStream bufferInputStream = null;
        ProtoSSLEngineResult.Status handshakeStatus = null;
        int consumed = 0;
        int produced = 0;
        int[] positions = null;
        int capacity = 0;
        // Total free space over all destinations; two buffers with 100 and 50 bytes remaining give
        // 150.
        for (int loop = 0; loop < dst.length; loop++) {
            capacity += dst[loop].remaining();
        }
        // Source positions are saved so a rejected record can be rewound, leaving the caller's
        // bytes in place to offer again.
        if (src.length == 1) {
            bufferInputStream = new ByteBufferInputStream(src[0]);
            positions = new int[] { src[0].position() };
        } else {
            bufferInputStream = new MultiBufferInputStream(src);
            positions = new int[src.length];
            for (int loop = 0; loop < src.length; loop++) {
                positions[loop] = src[loop].position();
            }
        }
        // A closed engine reads nothing, so the result reports zero bytes consumed and produced.
        if (getState() == STATE_CLOSED) {
        } else {
            try {
                // The pending flag that an application-data record sets on the previous call is
                // cleared before the next record is read.
                in.setCcsPending(false);
                in.readRecord(bufferInputStream, packetBuffer);
            } catch (SSLHandshakeException handshakeException) {
                // While output is still queued, the inbound side closes without close_notify and
                // the exception goes straight to the caller, so wrap can still drain the buffer;
                // with nothing queued it becomes a fatal failure with alert code 10.
                if (!packetBuffer.isEmpty()) {
                    closeInboundInternal(false);
                    throw handshakeException;
                } else {
                    failWithCause((byte) 10, handshakeException);
                }
            } catch (SSLException e) {
                // A BufferUnderflowException cause means the record is not complete in src, so the
                // sources are rewound and the caller is told to supply more network data; any
                // other SSLException is fatal.
                Throwable cause = e.getCause();
                if (cause != null) {
                    if (cause instanceof BufferUnderflowException) {
                        for (int i = 0; i < src.length; i++) {
                            src[i].position(positions[i]);
                        }
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW,
                                0, 0);
                    }
                }
                failWithCause((byte) 10, e);

            } catch (EOFException eofe) {
                // End of input during the first handshake (state 1 or lower) becomes a handshake
                // exception, and later a protocol exception; neither goes through failWithAlert,
                // so no alert is sent.
                SSLException sslException;
                if (getState() <= STATE_HANDSHAKE) {
                    sslException = new SSLHandshakeException(decodeString(""));
                } else {
                    sslException = new SSLProtocolException(decodeString(""));
                }
                throw sslException;
            }
            // A true result means the record's data would not fit in capacity; rewinding before
            // the throw lets the caller retry with larger buffers.
            if (in.checkRecordSize(capacity, inboundMac)) {
                for (int i = 0; i < src.length; i++) {
                    src[i].position(positions[i]);
                }
                IOException iex = new IOException();
                iex.initCause(new BufferOverflowException());
                throw iex;
            }
            // Decryption comes before the MAC check; a padding failure is fatal with alert code
            // 20.
            try {
                in.decrypt(inboundCipher);
            } catch (BadPaddingException bpe) {
                failWithAlertAndCause((byte) 20, decodeString(""), bpe);
            }
            // A bad MAC is fatal: alert code 40 for a handshake record, 20 for any other type.
            if (!in.checkMac(inboundMac)) {
                if (in.getContentType() == RecordConstants.CONTENT_HANDSHAKE) {
                    failWithAlert((byte) 40, decodeString(""));
                } else {
                    failWithAlert((byte) 20, decodeString(""));
                }
            }
            // Dispatch runs under this, the same monitor as the synchronized setters, so state and
            // handshaker change together.
            synchronized (this) {
                switch (in.getContentType()) {
                case RecordConstants.CONTENT_CHANGE_CIPHER_SPEC:
                    // ChangeCipherSpec is accepted only during a handshake or renegotiation and
                    // only as exactly one byte of value 1; the || short-circuits, so read runs
                    // only when exactly one byte is available.
                    if ((state != STATE_HANDSHAKE && state != STATE_RENEGOTIATE) || in.available() != 1
                            || in.read() != 1) {
                        failWithAlert((byte) 10,
                                new StringBuffer().append(decodeString("")).append(state).toString());
                    }
                    // Inbound specs switch at once, so the next record is decrypted with the new
                    // keys; the status asks for another unwrap because the peer's next handshake
                    // record follows.
                    setInboundSpecs();
                    receivedChangeCipherSpec = true;
                    handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                    break;
                case RecordConstants.CONTENT_ALERT:
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
                    }
                    handshakeStatus = readAlert(in);
                    break;
                case RecordConstants.CONTENT_HANDSHAKE:
                    // A handshake record while application data flows starts a renegotiation with
                    // a fresh handshaker before the record is processed.
                    if (state == STATE_APP_WRITE_PENDING || state == STATE_APP_DATA) {
                        state = STATE_RENEGOTIATE;
                        createHandshaker();
                    }
                    receivedChangeCipherSpec = false;
                    try {
                        handshaker.processInput(in);
                    } catch (IOException ex) {
                        throw ex;
                    }
                    // After the input is processed, performWrite gives the handshaker a chance to
                    // produce its reply. Completion while output is still queued is deferred:
                    // finishedPending is set and the caller is told to wrap, and the wrap that
                    // empties the buffer installs the session.
                    handshakeStatus = handshaker.performWrite();
                    if (handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED && !packetBuffer.isEmpty()) {
                        finishedPending = true;
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    }
                    // Completion with nothing left to send installs the handshaker's session and
                    // its id, drops the handshaker and enters STATE_APP_DATA.
                    if (handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                        session = handshaker.getSslSession();
                        sessionId = session.getSessionIdentifier();
                        handshaker = null;
                        state = STATE_APP_DATA;
                    }
                    break;
                case RecordConstants.CONTENT_APPLICATION_DATA:
                    // Application data moves STATE_APP_DATA to STATE_APP_WRITE_PENDING. It is also
                    // accepted during a renegotiation and in the two half-closed states, but not
                    // in STATE_HANDSHAKE or STATE_CLOSED.
                    if (state == STATE_APP_DATA) {
                        state = STATE_APP_WRITE_PENDING;
                    } else if (state == STATE_APP_WRITE_PENDING || state == STATE_RENEGOTIATE
							|| state == STATE_OUTBOUND_CLOSED || state == STATE_CLOSED_PENDING) {
                    } else {
						throw new SSLProtocolException(new StringBuffer().append(decodeString(""))
								.append(state).toString());
                    }
                    // Data that comes right after a ChangeCipherSpec, with no handshake record
                    // between them, is rejected.
                    if (receivedChangeCipherSpec) {
                        throw new SSLProtocolException(decodeString(""));
                    }
                    in.setCcsPending(true);
                    // len is the number of bytes the record still has to hand out; it must fit in
                    // the destinations in full, or the record is refused.
                    int len = in.available();
                    // With one destination, a heap buffer is filled straight into its backing
                    // array and a direct buffer through a temporary array. Either way the buffer
                    // then shows exactly the new bytes: position 10 and len 5 leave position 10
                    // and limit 15.
                    if (dst.length == 1) {
                        if (dst[0].remaining() >= len) {
                            int currPosition = dst[0].position();
                            if (!dst[0].isDirect()) {
                                in.read(dst[0].array(), currPosition + dst[0].arrayOffset(), len);
                            } else {
                                byte[] byteArray = new byte[in.available()];
                                in.read(byteArray, 0, byteArray.length);
                                dst[0].put(byteArray, 0, byteArray.length);
                            }
                            dst[0].limit(currPosition + len);
                            dst[0].position(currPosition);
                            handshakeStatus = ProtoSSLEngineResult.Status.OK;
                            produced = len;
                            break;
                        } else {
                            // Not enough room: the single source is rewound and overflow is
                            // signalled.
                            src[0].position(positions[0]);
                            IOException iex = new IOException();
                            iex.initCause(new BufferOverflowException());
                            throw iex;
                        }
                    }
                    int dstRemaining = 0;
                    boolean directBuf = false;
                    for (int i = 0; i < dst.length; i++) {
                        dstRemaining += dst[i].remaining();
                    }
                    // The data is spread across all destinations; if any of them is direct, every
                    // destination is filled through one temporary array.
                    if (dstRemaining >= len) {
                        for (int i = 0; i < dst.length; i++) {
                            directBuf = dst[i].isDirect();
                            if (directBuf) {
                                break;
                            }
                        }
                        int[] currPosition = new int[dst.length];
                        for (int i = 0; i < dst.length; i++) {
                            currPosition[i] = dst[i].position();
                        }
                        int bytesRead = len;
                        if (!directBuf) {
                            // Each heap buffer takes the smaller of its free space and the bytes
                            // still to place. With len 150 and two buffers of 100 free each, the
                            // first shows 100 bytes and the second 50; buffers after the data runs
                            // out get limit equal to position, so they show nothing.
                            for (int i = 0; i < dst.length; i++) {
                                currPosition[i] = dst[i].position();
                                int bytesToRead = dst[i].remaining();
                                if (bytesToRead > bytesRead) {
                                    bytesToRead = bytesRead;
                                }
                                if (bytesRead > 0) {
                                    in.read(dst[i].array(), currPosition[i] + dst[i].arrayOffset(),
                                            bytesToRead);
                                    dst[i].limit(currPosition[i] + bytesToRead);
                                    dst[i].position(currPosition[i]);
                                    bytesRead -= bytesToRead;
                                } else {
                                    dst[i].limit(dst[i].position());
                                }
                            }
                        } else {
                            // The whole record is read into one array and copied out in slices,
                            // each buffer left with its position at the start of its slice and its
                            // limit at the end, the same shape as the heap path.
                            byte[] byteArray = new byte[in.available()];
                            in.read(byteArray, 0, byteArray.length);
                            int byteOffset = 0;
                            for (int i = 0; i < dst.length; i++) {
                                int dstIndexRemaining = dst[i].remaining();
                                currPosition[i] = dst[i].position();
                                if ((byteArray.length - byteOffset) < dstIndexRemaining) {
                                    dstIndexRemaining = byteArray.length - byteOffset;
                                }
                                dst[i].put(byteArray, byteOffset, dstIndexRemaining);
                                byteOffset += dstIndexRemaining;
                                dst[i].limit(dst[i].position());
                                dst[i].position(currPosition[i]);
                            }
                        }
                        handshakeStatus = ProtoSSLEngineResult.Status.OK;
                        produced = len;
                    } else {
                        // Not enough total room: every source is rewound before overflow is
                        // signalled.
                        for (int i = 0; i < src.length; i++) {
                            src[i].position(positions[i]);
                        }
                        IOException iex = new IOException();
                        iex.initCause(new BufferOverflowException());
                        throw iex;
                    }
                    break;
                }
            }
        }
        // consumed is the total advance of the source positions, so it covers every byte
        // readRecord took, header included; a source moved from 0 to 37 adds 37.
        for (int i = 0; i < src.length; i++) {
            consumed += src[i].position() - positions[i];
        }
        return new ProtoSSLEngineResult(handshakeStatus, consumed, produced);
    }

    public InputReader getInputReader() {
        return inputReader;
    }

    /**
     * Builds a server or client handshaker from serverMode and flags it as a renegotiation in
     * STATE_RENEGOTIATE. Its slow tasks are handed to the caller through getDelegatedTask. A
     * client's first handshake gets the suites plus the empty signalling suite when useScsv is
     * true, and a renegotiation gets them with that suite stripped; a renegotiation's record
     * writer uses the version already negotiated. finishedPending is cleared for the new
     * handshake.
     */
    private void createHandshaker() {
        boolean isRenegotiate = false;
        if (state == STATE_RENEGOTIATE) {
            isRenegotiate = true;
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter, new StringBuffer().append(currentThreadName())
                        .append(decodeString("")).toString());
            }
        }
        if (this.serverMode) {
            handshaker = new ServerHandshaker(this, context, enabledProtocols, clientAuthMode, isRenegotiate);
        } else {
            handshaker = new ClientHandshaker(this, context, enabledProtocols, isRenegotiate);
        }
        handshaker.delegateTasks = true;
        if (!serverMode && useScsv && !isRenegotiate) {
            handshaker.enabledSuites = enabledSuites.withScsv();
        } else if (isRenegotiate && enabledSuites.contains(CipherSuite.EMPTY_SCSV)) {
            handshaker.enabledSuites = enabledSuites.withoutScsv();
        } else {
            handshaker.enabledSuites = enabledSuites;
        }
        handshaker.setSessionCreationEnabled(enableSessionCreation);
        if (state == STATE_RENEGOTIATE)
            handshaker.outputBuffer.recordWriter.setProtocolVersion(protocolVersion);
        finishedPending = false;
    }

    /**
     * STATE_APP_WRITE_PENDING gets a fresh handshaker, STATE_RENEGOTIATE returns at once, and any
     * state other than STATE_HANDSHAKE throws. An unstarted client handshaker sends its first
     * message; a server in the first handshake waits for the client, and a renegotiating server
     * sends and flushes.
     */
    private synchronized void startHandshakeIfNeeded() throws IOException {
        switch (state) {
        case STATE_HANDSHAKE: {
            break;
        }
        case STATE_RENEGOTIATE: {
            return;
        }
        case STATE_APP_WRITE_PENDING: {
            createHandshaker();
            break;
        }
        default: {
            throw new SocketException(decodeString(""));
        }
        }
        if (!handshaker.hasHandshakeStarted()) {
            if (handshaker instanceof ClientHandshaker) {
                handshaker.sendHandshake();
            } else {
                if (state == STATE_HANDSHAKE) {
                } else {
                    handshaker.sendHandshake();
                    handshaker.outputBuffer.flush();
                }
            }
        }
    }

    /**
     * Sends at warning level; fatal alerts go through failWithAlertAndCause instead.
     */
    public void sendAlert(byte alert) throws IOException {
        sendAlertRecord(ALERT_LEVEL_WARNING, alert);
    }

    public synchronized void failWithAlert(byte alert, String reason) throws SSLException {
        failWithAlertAndCause(alert, reason, null);
    }

    public synchronized void failWithCause(byte alert, Throwable cause) throws SSLException {
        failWithAlertAndCause(alert, null, cause);
    }

    /**
     * Always ends by throwing handshakeError. On the first failure it invalidates the session,
     * closes the inbound side without close_notify, tries to send a fatal alert and stores the
     * error: the cause itself when it is an SSLException, otherwise one built from the alert code,
     * cause and reason. On any later call it only force-closes and rethrows the stored error.
     */
    public synchronized void failWithAlertAndCause(byte alert, String reason, Throwable cause)
            throws SSLException {
        session.invalidate();
        if (handshakeError == null) {
            closeInboundInternal(false);
            try {
                sendAlertRecord(ALERT_LEVEL_FATAL, alert);
            } catch (IOException ex) {
                // If the alert could not be written and nothing is queued, there is nothing for
                // wrap to drain, so the engine closes fully; with output queued it stays
                // half-closed so wrap can still drain it.
                if (packetBuffer.isEmpty()) {
                    forceClose();
                }
            }
            if (cause instanceof SSLException) {
                handshakeError = (SSLException) cause;
            } else {
                handshakeError = AlertCodes.createException(alert, cause, reason);
            }
        } else {
            forceClose();
        }
        throw handshakeError;
    }

    /**
     * Closes both sides without close_notify and enters STATE_CLOSED; the close methods are
     * latched, so calling this again only sets the state.
     */
    void forceClose() {
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
        }
        closeInboundInternal(false);
        closeOutboundInternal(false);
        state = STATE_CLOSED;
    }

    /**
     * Does nothing once closed. The record carries protocolVersion and goes through writeRecord,
     * so it is protected by the current outbound specs; alertSent is set only after the write
     * succeeds, and a write failure is logged and rethrown.
     */
    private void sendAlertRecord(byte level, byte alert) throws IOException {
        if (state >= STATE_CLOSED) {
            return;
        }
        RecordOutput outAlert = new RecordOutput(RecordConstants.CONTENT_ALERT);
        outAlert.setProtocolVersion(protocolVersion);
        boolean writeDebug = DebugLog.isEnabled(decodeString(""));
        if (writeDebug) {
            DebugLog.printLineWith(DebugLog.delimiter, new StringBuffer().append(currentThreadName())
                    .append(decodeString("")).append(protocolVersion).append(decodeString(""))
                    .toString());
            if (level == ALERT_LEVEL_FATAL) {
                DebugLog.printWith(DebugLog.delimiter, decodeString(""));
            } else if (level == ALERT_LEVEL_WARNING) {
                DebugLog.printWith(DebugLog.delimiter, decodeString(""));
            } else {
                // An unknown level is logged as its unsigned value, so a byte of -1 prints as 255.
                DebugLog.printWith(DebugLog.delimiter, new StringBuffer().append(decodeString(""))
                        .append((0xff & (level))).append(decodeString("")).toString());
            }
            DebugLog.printLineWith(DebugLog.delimiter,
                    new StringBuffer().append(decodeString("")).append(AlertCodes.describe(alert)).toString());
        }
        outAlert.write(level);
        outAlert.write(alert);
        try {
            writeRecord(outAlert);
        } catch (IOException e) {
            if (writeDebug) {
                DebugLog.printLineWith(DebugLog.delimiter,
                        new StringBuffer().append(decodeString("")).append(e).toString());
            }
            throw e;
        }
        alertSent = true;
    }

    /**
     * Allowed only during a handshake or renegotiation; takes the read cipher and MAC from the
     * handshaker, and a missing algorithm becomes an SSLException with that cause.
     */
    private void setInboundSpecs() throws SSLException {
        if (state != STATE_HANDSHAKE && state != STATE_RENEGOTIATE) {
            throw new SSLProtocolException(decodeString(""));
        }
        try {
            inboundCipher = handshaker.getReadCipher();
            inboundMac = handshaker.getReadMac();
        } catch (NoSuchAlgorithmException nsae) {
            throw (SSLException) new SSLException(decodeString("")).initCause(nsae);
        }
    }

    /**
     * Write-side counterpart of setInboundSpecs: records written after this call, through
     * writeRecord or wrapInternal, use the handshaker's write cipher and MAC.
     */
    public void setOutboundSpecs() throws SSLException {
        if (state != STATE_HANDSHAKE && state != STATE_RENEGOTIATE) {
            throw new SSLProtocolException(decodeString(""));
        }
        try {
            outboundCipher = handshaker.getWriteCipher();
            outboundMac = handshaker.getWriteMac();
        } catch (NoSuchAlgorithmException nsae) {
            throw (SSLException) new SSLException(decodeString("")).initCause(nsae);
        }
    }

    /**
     * Updates both the version stamped on alerts and the one on the application-data record
     * writer.
     */
    public synchronized void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
        outputWriter.record.setProtocolVersion(protocolVersion);
    }

    public SSLSession getSession() {
        synchronized (this) {
            return session;
        }
    }

    /**
     * Writes 2 or 0 into the shared field, so setNeedClientAuth(false) also clears a wanted
     * request. A server handshaker that has not started picks up the change at once; otherwise it
     * applies to the next handshaker.
     */
    public synchronized void setNeedClientAuth(boolean flag) {
        clientAuthMode = flag ? (byte) 2 : (byte) 0;
        if (handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.hasHandshakeStarted()) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    public synchronized boolean getNeedClientAuth() {
        return clientAuthMode == 2;
    }

    /**
     * Writes 1 or 0 into the same field as setNeedClientAuth, so either setter replaces the
     * other's choice.
     */
    public synchronized void setWantClientAuth(boolean flag) {
        clientAuthMode = flag ? (byte) 1 : (byte) 0;
        if (handshaker != null && handshaker instanceof ServerHandshaker && !handshaker.hasHandshakeStarted()) {
            ((ServerHandshaker) handshaker).setClientAuth(clientAuthMode);
        }
    }

    public synchronized boolean getWantClientAuth() {
        return clientAuthMode == 1;
    }

    /**
     * Client mode is simply the inverse of serverMode.
     */
    public synchronized boolean getUseClientMode() {
        return serverMode == false;
    }

    /**
     * init runs before the supported list is read.
     */
    public String[] getSupportedCipherSuites() {
        CipherSuiteList.init();
        return CipherSuiteList.getSupportedSuites().getNames();
    }

    /**
     * Replaces the list and, if the handshaker has not started, hands it over, adding the empty
     * signalling suite for a client's first handshake, as createHandshaker does.
     */
    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledSuites = new CipherSuiteList(suites);
        if (handshaker != null && !handshaker.hasHandshakeStarted()) {
            if (!serverMode && useScsv && state != STATE_RENEGOTIATE) {
                handshaker.enabledSuites = enabledSuites.withScsv();
            } else {
                handshaker.enabledSuites = enabledSuites;
            }
        }
    }

    /**
     * The signalling suite is stripped, so callers never see it even if they passed it in.
     */
    public synchronized String[] getEnabledCipherSuites() {
        return enabledSuites.withoutScsv().getNames();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultValue().getProtocolNames();
    }

    /**
     * Replaces the list and reinitialises the protocols of a handshaker that has not started; a
     * started handshake keeps its own.
     */
    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols);
        if (handshaker != null && !handshaker.hasHandshakeStarted()) {
            handshaker.initProtocols(enabledProtocols);
        }
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.getProtocolNames();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }

    /**
     * During application data this starts a renegotiation with a fresh handshaker; closed and
     * half-closed states throw IllegalStateException; in STATE_HANDSHAKE or STATE_RENEGOTIATE
     * nothing changes, and the handshake moves forward on the next wrap.
     */
    public void beginHandshake() {
        switch (state) {
        case STATE_RENEGOTIATE:
            break;
        case STATE_CLOSED_PENDING:
        case STATE_OUTBOUND_CLOSED:
        case STATE_CLOSED: {
            throw new IllegalStateException(decodeString(""));
        }
        case STATE_APP_DATA:
        case STATE_APP_WRITE_PENDING: {
            state = STATE_RENEGOTIATE;
            createHandshaker();
            break;
        }
        default: {
            break;
        }
        }
    }

    /**
     * Non-empty source data moves STATE_APP_DATA to STATE_APP_WRITE_PENDING and is refused with an
     * exception in STATE_HANDSHAKE; these checks come before the null and read-only checks on dst.
     * The state then picks between wrapping data, driving the handshake, draining close traffic or
     * reporting CLOSED.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer src, ByteBuffer dst) throws SSLException, ReadOnlyBufferException {
        if (src != null && src.remaining() != 0) {
            if (state == STATE_APP_DATA) {
                state = STATE_APP_WRITE_PENDING;
            } else if (state == STATE_HANDSHAKE) {
                throw new SSLProtocolException(decodeString(""));
            }
        }
        if (dst == null) {
            throw new NullPointerException();
        }
        if (dst.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        ProtoSSLEngineResult result = null;
        int length = 0;
        ProtoSSLEngineResult.Status handshakeStatus = null;
        switch (state) {
        // STATE_HANDSHAKE with data has already thrown, so data reaching here belongs to a
        // renegotiation and is wrapped as a normal record.
        case STATE_HANDSHAKE:
        case STATE_RENEGOTIATE: {
            if (src != null && src.remaining() != 0) {
                try {
                    result = wrapInternal(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException buffException) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(buffException.toString())
                                        .toString());
                        buffException.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            // With queued output, as much as fits is drained. If output remains the caller must
            // wrap again. If the buffer emptied with finishedPending set, the handshake completes
            // here. Otherwise the handshaker is asked for more output, and completion there is
            // deferred as HS_NEED_UNWRAP with finishedPending set.
            if (handshaker != null && handshaker.hasHandshakeStarted()) {
                if (!packetBuffer.isEmpty()) {
                    try {
                        length = packetBuffer.drainTo(dst);
                    } catch (IOException ex) {
                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printWith(DebugLog.delimiter,
                                    new StringBuffer().append(decodeString("")).append(ex.toString())
                                            .toString());
                            ex.printStackTrace();
                        }
                        if (ex.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ex);
                    }
                    if (!packetBuffer.isEmpty()) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else if (finishedPending) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                        session = handshaker.getSslSession();
                        sessionId = session.getSessionIdentifier();
                        handshaker = null;
                        state = STATE_APP_DATA;
                    } else {
                        try {
                            handshakeStatus = handshaker.performWrite();
                            if (handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                finishedPending = true;
                                handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            }
                        } catch (IOException ex) {
                            if (DebugLog.isEnabled(decodeString(""))) {
                                DebugLog.printWith(DebugLog.delimiter,
                                        new StringBuffer().append(decodeString("")).append(ex.toString())
                                                .toString());
                                ex.printStackTrace();
                            }
                            handleException(ex);
                        }
                    }
                    result = new ProtoSSLEngineResult(handshakeStatus, 0, length);
                    break;
                }
                // Nothing queued: the handshaker's read step runs and anything it produced is
                // drained; completion with output still queued becomes HS_NEED_WRAP with
                // finishedPending set.
                try {
                    handshakeStatus = handshaker.performRead();
                    length = packetBuffer.drainTo(dst);
                    if ((handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED) && !packetBuffer.isEmpty()) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                } catch (IOException ex) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(ex.toString())
                                        .toString());
                        ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    handleException(ex);
                }
                result = new ProtoSSLEngineResult(handshakeStatus, 0, length);
                break;
            }
            // No handshaker, or one that has not started: restartHandshake creates one and sends
            // its opening message when it has one, and the caller is told to unwrap the peer's
            // reply. A server in the first handshake sends nothing, so length stays 0.
            try {
                restartHandshake();
                length = packetBuffer.drainTo(dst);
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, length);
            } catch (IOException ex) {
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printWith(DebugLog.delimiter,
                            new StringBuffer().append(decodeString("")).append(ex.toString())
                                    .toString());
                    ex.printStackTrace();
                }
                if (ex.getCause() instanceof BufferOverflowException) {
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                } else {
                    handleException(ex);
                }
            }
            break;
        }
        // With nothing to send, the result is OK with zero bytes both ways.
        case STATE_APP_DATA:
        case STATE_APP_WRITE_PENDING: {
            if (src != null && src.remaining() != 0) {
                try {
                    result = wrapInternal(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException buffException) {
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
            } else {
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
            }
            break;
        }
        // Data is still wrapped when outboundDone is false, which is the case when this state came
        // from closeInboundInternal; otherwise control falls through to drain queued output.
        case STATE_OUTBOUND_CLOSED: {
            if (!outboundDone && src != null && src.remaining() != 0) {
                try {
                    result = wrapInternal(new ByteBuffer[] { src }, new ByteBuffer[] { dst });
                } catch (BufferOverflowException buffException) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(buffException.toString())
                                        .toString());
                        buffException.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
        }
        // falls through
        case STATE_CLOSED_PENDING: {
            // Drains queued output such as close_notify: output left means wrap again, and an
            // emptied buffer closes the engine fully. A drain failure other than overflow
            // force-closes and throws.
            if (!packetBuffer.isEmpty()) {
                try {
                    length = packetBuffer.drainTo(dst);
                } catch (IOException ex) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(ex.toString())
                                        .toString());
                        ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    forceClose();
                    throw (SSLException) (new SSLException(ex.toString())).initCause(ex);
                }
                ProtoSSLEngineResult.Status status;
                if (!packetBuffer.isEmpty()) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else {
                    forceClose();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(status, 0, length);
            } else {
                forceClose();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        }
        case STATE_CLOSED: {
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
        }
        }
        // Logs bytes consumed, bytes produced and the status for every outcome.
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter,
                    new StringBuffer().append(decodeString("")).append(result.inBytesConsumed())
                            .append(decodeString("")).append(result.outBytesProduced())
                            .append(decodeString("")).append(result.getStatus()).toString());
        }
        return result;
    }

    /**
     * Same flow as the single-buffer wrap, but null sources are removed once any source has data,
     * and dsts must be non-empty with no null or read-only entries.
     */
    public ProtoSSLEngineResult wrap(ByteBuffer[] srcs, ByteBuffer[] dsts)
            throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult result = null;
        int length = 0;
        boolean appData = false;
        ByteBuffer[] src = srcs;
        if (srcs != null && srcs.length > 0) {
            for (int i = 0; i < srcs.length; i++) {
                if (srcs[i] != null && srcs[i].hasRemaining()) {
                    appData = true;
                    break;
                }
            }
        }
        if (appData) {
            int appBufCount = 0;
            for (int i = 0; i < srcs.length; i++) {
                if (srcs[i] != null) {
                    appBufCount++;
                }
            }
            if (appBufCount < srcs.length) {
                src = new ByteBuffer[appBufCount];
                // j-- undoes the shared increment for a null entry, so [a, null, b] becomes [a,
                // b].
                for (int i = 0, j = 0; i < srcs.length; i++, j++) {
                    if (srcs[i] != null) {
                        src[j] = srcs[i];
                    } else {
                        j--;
                    }
                }
            }
            if (state == STATE_APP_DATA) {
                state = STATE_APP_WRITE_PENDING;
            } else if (state == STATE_HANDSHAKE) {
                throw new SSLProtocolException(decodeString(""));
            }
        }
        if (dsts != null && dsts.length != 0) {
            for (int i = 0; i < dsts.length; i++) {
                if (dsts[i] == null) {
                    throw new NullPointerException();
                }
                if (dsts[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        } else {
            throw new NullPointerException();
        }
        ProtoSSLEngineResult.Status handshakeStatus = null;
        // Handles each state the same way as the single-buffer wrap, with packetBuffer drained
        // across all of dsts.
        switch (state) {
        case STATE_HANDSHAKE:
        case STATE_RENEGOTIATE: {
            if (appData) {
                try {
                    result = wrapInternal(src, dsts);
                } catch (BufferOverflowException buffException) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(buffException.toString())
                                        .toString());
                        buffException.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
            if (handshaker != null && handshaker.hasHandshakeStarted()) {
                if (!packetBuffer.isEmpty()) {
                    try {
                        length = packetBuffer.drainTo(dsts);
                    } catch (IOException ex) {
                        if (DebugLog.isEnabled(decodeString(""))) {
                            DebugLog.printWith(DebugLog.delimiter,
                                    new StringBuffer().append(decodeString("")).append(ex.toString())
                                            .toString());
                            ex.printStackTrace();
                        }
                        if (ex.getCause() instanceof BufferOverflowException) {
                            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                        }
                        handleException(ex);
                    }
                    if (!packetBuffer.isEmpty()) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                    } else if (finishedPending) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_FINISHED;
                        session = handshaker.getSslSession();
                        sessionId = session.getSessionIdentifier();
                        handshaker = null;
                        state = STATE_APP_DATA;
                    } else {
                        try {
                            handshakeStatus = handshaker.performWrite();
                            if (handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED) {
                                finishedPending = true;
                                handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                            }
                        } catch (IOException ex) {
                            if (DebugLog.isEnabled(decodeString(""))) {
                                DebugLog.printWith(DebugLog.delimiter,
                                        new StringBuffer().append(decodeString("")).append(ex.toString())
                                                .toString());
                                ex.printStackTrace();
                            }
                            handleException(ex);
                        }
                    }
                    result = new ProtoSSLEngineResult(handshakeStatus, 0, length);
                    break;
                }
                try {
                    handshakeStatus = handshaker.performRead();
                    length = packetBuffer.drainTo(dsts);
                    if ((handshakeStatus == ProtoSSLEngineResult.Status.HS_FINISHED) && !packetBuffer.isEmpty()) {
                        handshakeStatus = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                        finishedPending = true;
                    }
                } catch (IOException ex) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(ex.toString())
                                        .toString());
                        ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    handleException(ex);
                }
                result = new ProtoSSLEngineResult(handshakeStatus, 0, length);
                break;
            }
            try {
                restartHandshake();
                length = packetBuffer.drainTo(dsts);
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, length);
            } catch (IOException ex) {
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printWith(DebugLog.delimiter,
                            new StringBuffer().append(decodeString("")).append(ex.toString())
                                    .toString());
                    ex.printStackTrace();
                }
                if (ex.getCause() instanceof BufferOverflowException) {
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                } else {
                    handleException(ex);
                }
            }
            break;
        }
        case STATE_APP_DATA:
        case STATE_APP_WRITE_PENDING: {
            if (appData) {
                try {
                    result = wrapInternal(src, dsts);
                } catch (BufferOverflowException buffException) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(buffException.toString())
                                        .toString());
                        buffException.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
            } else {
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 0, 0);
            }
            break;
        }
        case STATE_OUTBOUND_CLOSED: {
            if (!outboundDone && appData) {
                try {
                    result = wrapInternal(src, dsts);
                } catch (BufferOverflowException buffException) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(buffException.toString())
                                        .toString());
                        buffException.printStackTrace();
                    }
                    result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                }
                break;
            }
        }
        // falls through
        case STATE_CLOSED_PENDING: {
            if (!packetBuffer.isEmpty()) {
                try {
                    length = packetBuffer.drainTo(dsts);
                } catch (IOException ex) {
                    if (DebugLog.isEnabled(decodeString(""))) {
                        DebugLog.printWith(DebugLog.delimiter,
                                new StringBuffer().append(decodeString("")).append(ex.toString())
                                        .toString());
                        ex.printStackTrace();
                    }
                    if (ex.getCause() instanceof BufferOverflowException) {
                        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
                    }
                    forceClose();
                    throw (SSLException) (new SSLException(ex.toString())).initCause(ex);
                }
                ProtoSSLEngineResult.Status status;
                if (!packetBuffer.isEmpty()) {
                    status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                } else {
                    forceClose();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
                result = new ProtoSSLEngineResult(status, 0, length);
            } else {
                forceClose();
                result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        }
        case STATE_CLOSED: {
            result = new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            break;
        }
        }
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter,
                    new StringBuffer().append(decodeString("")).append(result.inBytesConsumed())
                            .append(decodeString("")).append(result.outBytesProduced())
                            .append(decodeString("")).append(result.getStatus()).toString());
        }
        return result;
    }

    /**
     * In the half-closed states, finished inbound or empty src gives HS_NEED_WRAP while output is
     * queued and closes fully otherwise. With empty src elsewhere: outside STATE_HANDSHAKE, or
     * once finished with nothing queued, the result is BUFFER_UNDERFLOW; queued output gives
     * HS_NEED_WRAP; else the handshaker's next write status is returned. Only then is a record
     * read.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer src, ByteBuffer dst) throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult result = null;
        switch (state) {
        case STATE_OUTBOUND_CLOSED:
        case STATE_CLOSED_PENDING: {
            if (inboundDone || src == null || src.remaining() == 0) {
                if (!packetBuffer.isEmpty()) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
                forceClose();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        }
        case STATE_CLOSED: {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        }
        if (src == null || src.remaining() == 0) {
            if (state != STATE_HANDSHAKE || (finishedPending && packetBuffer.isEmpty())) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
            if (!packetBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.performWrite(), 0, 0);
            } catch (IOException ex) {
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printWith(DebugLog.delimiter,
                            new StringBuffer().append(decodeString("")).append(ex.toString()).toString());
                    ex.printStackTrace();
                }
                handleException(ex);
            }
        }
        if (dst != null && dst.isReadOnly()) {
            throw new ReadOnlyBufferException();
        }
        try {
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
            }
            // Records are read into the reader's shared InputRecord; an overflow cause becomes
            // BUFFER_OVERFLOW and any other failure goes to handleException, which throws.
            result = unwrapInternal(inputReader.record, new ByteBuffer[] { src }, new ByteBuffer[] { dst });
        } catch (IOException ex) {
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printWith(DebugLog.delimiter,
                        new StringBuffer().append(decodeString("")).append(ex.toString()).toString());
                ex.printStackTrace();
            }
            Throwable cause = ex.getCause();
            if (cause != null && cause instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            } else {
                handleException(ex);
            }
        }
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter,
                    new StringBuffer().append(decodeString("")).append(result.inBytesConsumed())
                            .append(decodeString("")).append(result.outBytesProduced())
                            .append(decodeString("")).append(result.getStatus()).toString());
        }
        return result;
    }

    /**
     * Same flow as the single-buffer unwrap, taking sources and destinations as arrays.
     */
    public ProtoSSLEngineResult unwrap(ByteBuffer[] srcs, ByteBuffer[] dsts) throws SSLException, ReadOnlyBufferException {
        ProtoSSLEngineResult result = null;
        ByteBuffer[] src = srcs;
        boolean noNetData = false;
        if (srcs == null || srcs.length == 0) {
            noNetData = true;
        } else {
            // noNetData ends true only when every entry is null or empty; [empty, data] breaks at
            // the second entry with it false. Nulls are then removed as in the array wrap.
            for (int i = 0; i < srcs.length; i++) {
                if (srcs[i] != null && srcs[i].remaining() != 0) {
                    noNetData = false;
                    break;
                }
                noNetData = true;
            }
            if (!noNetData) {
                int netBufCount = 0;
                for (int i = 0; i < srcs.length; i++) {
                    if (srcs[i] != null) {
                        netBufCount++;
                    }
                }
                if (netBufCount < srcs.length) {
                    src = new ByteBuffer[netBufCount];
                    for (int i = 0, j = 0; i < srcs.length; i++, j++) {
                        if (srcs[i] != null) {
                            src[j] = srcs[i];
                        } else {
                            j--;
                        }
                    }
                }
            }
        }
        switch (state) {
        case STATE_OUTBOUND_CLOSED:
        case STATE_CLOSED_PENDING: {
            if (inboundDone || noNetData) {
                if (!packetBuffer.isEmpty()) {
                    return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
                }
                forceClose();
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
            }
            break;
        }
        case STATE_CLOSED: {
            return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        }
        }
        if (noNetData) {
            if (state != STATE_HANDSHAKE || (finishedPending && packetBuffer.isEmpty())) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
            }
            if (!packetBuffer.isEmpty()) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_WRAP, 0, 0);
            }
            try {
                return new ProtoSSLEngineResult(handshaker.performWrite(), 0, 0);
            } catch (IOException ex) {
                if (DebugLog.isEnabled(decodeString(""))) {
                    DebugLog.printWith(DebugLog.delimiter,
                            new StringBuffer().append(decodeString("")).append(ex.toString()).toString());
                    ex.printStackTrace();
                }
                handleException(ex);
            }
        }
        if (dsts != null) {
            for (int i = 0; i < dsts.length; i++) {
                if (dsts[i].isReadOnly()) {
                    throw new ReadOnlyBufferException();
                }
            }
        }
        try {
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter, decodeString(""));
            }
            result = unwrapInternal(inputReader.record, src, dsts);
        } catch (IOException ex) {
            if (DebugLog.isEnabled(decodeString(""))) {
                DebugLog.printWith(DebugLog.delimiter,
                        new StringBuffer().append(decodeString("")).append(ex.toString()).toString());
                ex.printStackTrace();
            }
            if (ex.getCause() instanceof BufferOverflowException) {
				return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            } else {
                handleException(ex);
            }
        }
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter,
                    new StringBuffer().append(decodeString("")).append(result.inBytesConsumed())
                            .append(decodeString("")).append(result.outBytesProduced())
                            .append(decodeString("")).append(result.getStatus()).toString());
        }
        return result;
    }

    /**
     * Returns null once the handshaker is dropped, and otherwise whatever task the handshaker has
     * ready.
     */
    public Runnable getDelegatedTask() {
        if (handshaker != null) {
            return handshaker.getReadyTask();
        }
        return null;
    }

    /**
     * A client handshaker always sends its opening message; a server sends one only during a
     * renegotiation and waits for the client in the first handshake.
     */
    private void restartHandshake() throws IOException {
        createHandshaker();
        if (handshaker instanceof ClientHandshaker) {
            handshaker.sendHandshake();
        } else {
            if (state == STATE_HANDSHAKE) {
            } else {
                handshaker.sendHandshake();
                handshaker.outputBuffer.flush();
                handshaker.handshakeHash.reset(); // a HelloRequest stays out of the handshake hash
            }
        }
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    public boolean isInboundDone() {
        return inboundDone;
    }

    /**
     * Reports true only after a full close to STATE_CLOSED, not right after closeOutbound, and
     * latches outboundDone on the way.
     */
    public boolean isOutboundDone() {
        if (state == STATE_CLOSED) {
            outboundDone = true;
            return true;
        }
        return false;
    }

    public void closeOutbound() {
        closeOutboundInternal(true);
    }

    /**
     * Runs only once. It enters STATE_CLOSED_PENDING during the first handshake and
     * STATE_OUTBOUND_CLOSED otherwise, clears renegotiation data, and sends close_notify when
     * asked and no alert has gone out yet; a failure to send is ignored so the close still takes
     * effect. The & on booleans gives the same result as &&.
     */
    private void closeOutboundInternal(boolean sendCloseNotify) {
        if (outboundDone == false) {
            if (state == STATE_HANDSHAKE) {
                state = STATE_CLOSED_PENDING;
            } else {
                state = STATE_OUTBOUND_CLOSED;
            }
            sessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertHash = null;
            outboundDone = true;
            if (sendCloseNotify & alertSent == false) {
                try {
                    sendAlertRecord(ALERT_LEVEL_WARNING, ALERT_CLOSE_NOTIFY);
                } catch (IOException ex) {
                }
            }
        }
    }

    public void closeInbound() {
        closeInboundInternal(true);
    }

    /**
     * Same steps as closeOutboundInternal, latched by inboundDone, and it moves to the same two
     * states.
     */
    private void closeInboundInternal(boolean sendCloseNotify) {
        if (inboundDone == false) {
            if (state == STATE_HANDSHAKE) {
                state = STATE_CLOSED_PENDING;
            } else {
                state = STATE_OUTBOUND_CLOSED;
            }
            sessionId = null;
            secureRenegotiation = false;
            clientVerifyData = null;
            serverVerifyData = null;
            peerCertHash = null;
            inboundDone = true;
            if (sendCloseNotify & alertSent == false) {
                try {
                    sendAlertRecord(ALERT_LEVEL_WARNING, ALERT_CLOSE_NOTIFY);
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Applied to a handshaker that has not started; later handshakers get it from
     * createHandshaker.
     */
    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
        if (handshaker != null && !handshaker.hasHandshakeStarted()) {
            handshaker.setSessionCreationEnabled(enableSessionCreation);
        }
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }

    public int getPacketBufferSize() {
        return PACKET_BUFFER_SIZE;
    }

    public int getApplicationBufferSize() {
        return APP_BUFFER_SIZE;
    }

    /**
     * Reads the level byte then the description byte. A description byte of -1 fails with code 47.
     * A warning close_notify is fatal during the first handshake and otherwise closes the engine;
     * other warnings go to the handshaker and ask for another unwrap. Any other level stores a
     * peer exception as handshakeError when none exists, so the following failWithAlert sees an
     * error already recorded, force-closes and throws it without sending an alert back.
     */
    private ProtoSSLEngineResult.Status readAlert(InputRecord inputRecord) throws IOException {
        ProtoSSLEngineResult.Status status = null;
        byte level = (byte) inputRecord.read();
        byte alert = (byte) inputRecord.read();
        if (alert == -1) {
            failWithAlert((byte) 47, decodeString(""));
        }
        if (DebugLog.isEnabled(decodeString(""))) {
            DebugLog.printWith(DebugLog.delimiter, currentThreadName());
            DebugLog.printWith(DebugLog.delimiter, new StringBuffer().append(decodeString(""))
                    .append(protocolVersion).append(decodeString("")).toString());
            if (level == ALERT_LEVEL_FATAL) {
                DebugLog.printWith(DebugLog.delimiter, decodeString(""));
            } else if (level == ALERT_LEVEL_WARNING) {
                DebugLog.printWith(DebugLog.delimiter, decodeString(""));
            } else {
                DebugLog.printWith(DebugLog.delimiter, new StringBuffer().append(decodeString(""))
                        .append((0xff & (level))).append(decodeString("")).toString());
            }
            DebugLog.printLineWith(DebugLog.delimiter, AlertCodes.describe(alert));
        }
        if (level == ALERT_LEVEL_WARNING) {
            if (alert == ALERT_CLOSE_NOTIFY) {
                if (state == STATE_HANDSHAKE) {
                    failWithAlert((byte) 10,
                            decodeString(""));
                } else {
                    forceClose();
                    status = ProtoSSLEngineResult.Status.CLOSED;
                }
            } else {
                if (handshaker != null) {
                    handshaker.handleWarningAlert(alert);
                }
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
            }
        } else {
            String reason = new StringBuffer().append(decodeString(""))
                    .append(AlertCodes.describe(alert)).toString();
            if (handshakeError == null) {
                handshakeError = AlertCodes.createPeerException(alert, reason);
            }
            failWithAlert((byte) 10, reason);
        }
        return status;
    }

    /**
     * Empty: the engine never blocks waiting for input.
     */
    public void awaitInbound(boolean wait) throws IOException {
    }

    public String getHost() {
        return getPeerHost();
    }

    public int getPort() {
        return getPeerPort();
    }

    /**
     * The engine has no socket, so there is no local port.
     */
    public int getLocalPort() {
        return -1;
    }

    /**
     * Closes at once, without close_notify.
     */
    public void close() {
        forceClose();
    }

    /**
     * Resolves the peer host name to an address text, which may need a name lookup; an unknown
     * host gives null.
     */
    public String getPeerAddress() {
        try {
            return InetAddress.getByName(getHost()).getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    /**
     * In closed or half-closed states the error is only wrapped, with no alert. Otherwise an
     * IOException that is not an SSLException goes through failWithCause with code 10; the
     * SSLException that throws is caught and rethrown wrapped. The last line is reached only for
     * SSLExceptions (code 10) and non-IO exceptions (code 80), and it throws too.
     */
    public void handleException(Exception e) throws SSLException {
        if (state == STATE_OUTBOUND_CLOSED || state == STATE_CLOSED_PENDING || state == STATE_CLOSED) {
            throw (SSLException) (new SSLException(e.toString())).initCause(e);
        }
        boolean sslException = (e instanceof SSLException);
        if (!sslException && e instanceof IOException) {
            try {
                failWithCause((byte) 10, e);
            } catch (IOException ioe) {
                throw (SSLException) (new SSLException(e.toString())).initCause(ioe);
            }
        }

        failWithCause((sslException ? (byte) 10 : (byte) 80), e);
    }

    /**
     * Builds one record per call: source bytes are copied into the writer's record up to
     * MAX_RECORD_LENGTH, checked against the space in dst, then MACed, encrypted and written out
     * under lock. With a limit of 16384 and two sources of 10000 bytes, the first is taken whole
     * and the second gives 6384, so consumed is 16384 and the rest waits for the next call.
     */
    private ProtoSSLEngineResult wrapInternal(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException {
        int consumed = 0, produced = 0;
        int[] positions = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            positions[i] = src[i].position();
        }
        int capacity = 0;
        for (int i = 0; i < dst.length; i++) {
            capacity += dst[i].remaining();
        }
        try {
             synchronized (lock) {
                for (int i = 0; i < src.length; i++) {
                    consumed += src[i].remaining();
                    if (consumed > RecordConstants.MAX_RECORD_LENGTH) {
                        consumed -= src[i].remaining();
                        byte[] buffByte = new byte[RecordConstants.MAX_RECORD_LENGTH - consumed]; // what fits in the record
                        src[i].get(buffByte, 0, buffByte.length);
                        outputWriter.record.write(buffByte);
                        consumed += buffByte.length;
                        break;
                    } else {
                        if (src[i].hasArray()) {
                            // Heap buffers are copied from their backing array, so the position is
                            // advanced by hand to mark the bytes as consumed.
                            outputWriter.record.write(src[i].array(), src[i].position() + src[i].arrayOffset(), src[i].remaining());
                            src[i].position(src[i].position() + src[i].remaining());
                        } else {
                            byte[] buffByte = new byte[src[i].remaining()];
                            src[i].get(buffByte, 0, buffByte.length);
                            outputWriter.record.write(buffByte);
                        }
                    }
                }
                // When the finished record would not fit, it is reset so no partial data is kept;
                // the BufferOverflowException thrown here is caught by the RuntimeException branch
                // below, which rewinds the sources and returns BUFFER_OVERFLOW.
                if (outputWriter.record.wouldOverflow(capacity, outboundMac, outboundCipher)) {
                    outputWriter.record.reset();
                    throw new BufferOverflowException();
                }
                outputWriter.record.writeRecord(outboundMac);
                outputWriter.record.encryptPayload(outboundCipher);
                produced = outputWriter.record.writeToBuffers(dst);
            }
        } catch (IOException ex) {
            // Sources are rewound so a failed write consumes nothing, and handleException then
            // throws.
            for (int i = 0; i < src.length; i++) {
                src[i].position(positions[i]);
            }
            handleException(ex);
        } catch (RuntimeException re) {
            for (int i = 0; i < src.length; i++) {
                src[i].position(positions[i]);
            }
            if (re instanceof BufferOverflowException) {
                return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.BUFFER_OVERFLOW, 0, 0);
            } else {
                handleException(re);
            }
        }
        return new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, consumed, produced);
    }

    public ByteArray getSessionId() {
        return sessionId;
    }

    public boolean isSecureRenegotiation() {
        return secureRenegotiation;
    }

    public void setSecureRenegotiation(boolean secureRenegotiation) {
        this.secureRenegotiation = secureRenegotiation;
    }

    /**
     * Return the stored arrays themselves; the setters below copy their input.
     */
    public byte[] getClientVerifyData() {
        return clientVerifyData;
    }

    public byte[] getServerVerifyData() {
        return serverVerifyData;
    }

    public void setClientVerifyData(byte[] clientVerifyData) {
        this.clientVerifyData = new byte[clientVerifyData.length];
        System.arraycopy(clientVerifyData, 0, this.clientVerifyData, 0, clientVerifyData.length);
    }

    public void setServerVerifyData(byte[] serverVerifyData) {
        this.serverVerifyData = new byte[serverVerifyData.length];
        System.arraycopy(serverVerifyData, 0, this.serverVerifyData, 0, serverVerifyData.length);
    }

    public byte[] getPeerCertHash() {
        return peerCertHash;
    }

    /**
     * A null hash is kept as null; otherwise a clone is stored.
     */
    public void setPeerCertHash(byte[] peerCertHash) {
        this.peerCertHash = peerCertHash == null ? null : peerCertHash.clone();
    }

	/**
	 * Same routine as the copy in the static initialiser's action, with a different key; every
	 * other method in the class uses this one.
	 */
	private static String decodeString(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;
		int i = 0;

		// XOR each character with a repeating five-value key
		do {
			int key = switch (i % 5) {
				case 0 -> 22;

				case 1 -> 104;

				case 2 -> 96;

				case 3 -> 62;

				default -> 115;
			};
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}
}
