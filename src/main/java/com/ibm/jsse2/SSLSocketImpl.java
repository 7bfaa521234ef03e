/*
 * Carries a TLS connection over a plain socket by driving an SSLEngine: written bytes are wrapped
 * into records and sent on the transport's stream, and received bytes are read into netIn and
 * unwrapped into appIn, from which the application stream reads. The transport is either this
 * socket, connected by its own connect, or an already connected socket it is layered over, and the
 * address, port and timeout methods defer to whichever it is. openTransport makes the raw streams
 * and buffers lazily, and the first read, write or getSession runs the handshake once. readLock,
 * writeLock and handshakeLock keep reads, writes and handshakes from interleaving in the shared
 * buffers and on the stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * A TLS socket: the SSL context's engine does the TLS work, and the socket
 * moves the engine's records over a plain socket, which is this socket
 * itself or the socket it is layered over.
 */
final class SSLSocketImpl extends SSLSocket {

    /**
     * Empty source for the wraps that only let the engine send its own handshake or close records.
     */
    private static final ByteBuffer NO_DATA = ByteBuffer.allocate(0);

    /** The engine takes at most one record of application data at a time. */
    private static final int MAX_RECORD_DATA = 16384;

    private final ProtocolLayer context;
    private SSLEngine engine;
    private final Socket transport;
    private final boolean autoClose;
    /**
     * Guarded by synchronizing on the list itself; it is copied before any listener is called.
     */
    private final List listeners = new ArrayList();
    private final Object readLock = new Object();
    private final Object writeLock = new Object();
    private final Object handshakeLock = new Object();

    /**
     * The raw streams and the three buffers are null until openTransport runs, which
     * startHandshake and both stream getters do before any record moves.
     */
    private InputStream rawIn;
    private OutputStream rawOut;
    /**
     * netIn and appIn are kept in read mode, so position to limit is data not yet consumed; netOut
     * is cleared, filled and flipped on each wrap.
     */
    private ByteBuffer netIn;
    private ByteBuffer netOut;
    private ByteBuffer appIn;
    /**
     * Volatile because getSession reads it without holding any lock.
     */
    private volatile boolean handshakeStarted;
    /**
     * Set once the engine reports CLOSED on an unwrap; from then on, reads return -1 without
     * touching the network.
     */
    private boolean inboundClosed;
    private boolean closed;
    private InputStream appInput;
    private OutputStream appOutput;

    /** An unconnected client socket; connect gives its engine the peer. */
    SSLSocketImpl(ProtocolLayer context) {
        super();
        this.context = context;
        // An engine with no peer (null, -1); setPeer replaces it once the socket connects and
        // carries its settings over.
        engine = context.engineCreateSSLEngine(null, -1);
        transport = this;
        autoClose = true;
    }

    SSLSocketImpl(ProtocolLayer context, String host, int port) throws IOException {
        this(context, new InetSocketAddress(host, port), null);
    }

    SSLSocketImpl(ProtocolLayer context, InetAddress address, int port) throws IOException {
        this(context, new InetSocketAddress(address, port), null);
    }

    SSLSocketImpl(ProtocolLayer context, String host, int port, InetAddress localAddress,
            int localPort) throws IOException {
        this(context, new InetSocketAddress(host, port), new InetSocketAddress(localAddress, localPort));
    }

    SSLSocketImpl(ProtocolLayer context, InetAddress address, int port,
            InetAddress localAddress, int localPort) throws IOException {
        this(context, new InetSocketAddress(address, port), new InetSocketAddress(localAddress, localPort));
    }

    /**
     * A client socket connected to the peer, bound first to the local
     * address when one is given; connect makes its engine.
     */
    private SSLSocketImpl(ProtocolLayer context, InetSocketAddress peer, InetSocketAddress local)
            throws IOException {
        super();
        this.context = context;
        transport = this;
        autoClose = true;
        if (local != null) {
            // Binding has to happen before connect, which a bound Socket needs.
            bind(local);
        }
        // Socket.connect(SocketAddress) goes through the overridden connect(SocketAddress, int),
        // so setPeer makes the first engine here; engine is still null, so no settings are copied.
        connect(peer);
    }

    /** A client socket layered over a connected socket. */
    SSLSocketImpl(ProtocolLayer context, Socket socket, String host, int port,
            boolean autoClose) throws IOException {
        this(context, context.engineCreateSSLEngine(host, port), socket, autoClose);
    }

    /** A socket of the given engine layered over a connected socket. */
    SSLSocketImpl(ProtocolLayer context, SSLEngine engine, Socket socket, boolean autoClose)
            throws IOException {
        super();
        if (!socket.isConnected()) {
            throw new SocketException("The underlying socket is not connected");
        }
        this.context = context;
        this.engine = engine;
        transport = socket;
        this.autoClose = autoClose;
    }

    private void openTransport() throws IOException {
        if (rawIn == null) {
            // When transport is this, super's streams are used: this class's own getInputStream
            // returns the TLS stream and calls openTransport, so calling it here would recurse
            // while rawIn is still null.
            rawIn = transport == this ? super.getInputStream() : transport.getInputStream();
            rawOut = transport == this ? super.getOutputStream() : transport.getOutputStream();
            // The session's packet buffer size holds one whole TLS record, so netIn can take a
            // full record and netOut a full wrap.
            int packetSize = engine.getSession().getPacketBufferSize();
            netIn = ByteBuffer.allocate(packetSize);
            // Flipping an empty buffer gives position 0 and limit 0, so the first unwrap sees no
            // data and fills from the stream.
            netIn.flip();
            netOut = ByteBuffer.allocate(packetSize);
            // Sized for one record's plaintext; unwrap doubles it if the engine still overflows.
            appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
            appIn.flip();
        }
    }

    public void startHandshake() throws IOException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }
        // A second caller waits here until the first handshake is done; an explicit call after the
        // first handshake makes the engine begin another one.
        synchronized (handshakeLock) {
            openTransport();
            // Set before the handshake runs, so a handshake that throws is not started again by
            // later reads or writes.
            handshakeStarted = true;
            engine.beginHandshake();
            handshake();
        }
    }

    /** Runs the handshake until the engine has no more to do for it. */
    private void handshake() throws IOException {
        while (true) {
            // Only NOT_HANDSHAKING reaches the default branch, since the engine reports FINISHED
            // only in the results of wrap and unwrap.
            switch (engine.getHandshakeStatus()) {
            case NEED_WRAP:
                wrap(NO_DATA);
                break;
            case NEED_UNWRAP:
                if (!unwrap()) {
                    throw new SSLHandshakeException("Remote host closed connection during handshake");
                }
                break;
            case NEED_TASK:
                // Delegated tasks run on the calling thread, one after another, until the engine
                // has none left.
                for (Runnable task; (task = engine.getDelegatedTask()) != null; ) {
                    task.run();
                }
                break;
            default:
                return;
            }
        }
    }

    /** Starts the first handshake once; other threads wait until it is done. */
    private void handshakeIfNeeded() throws IOException {
        // The lock is reentrant, so startHandshake takes it again on this thread without blocking.
        synchronized (handshakeLock) {
            if (!handshakeStarted) {
                startHandshake();
            }
        }
    }

    /** Wraps the data, or the engine's own records, and sends them. */
    private SSLEngineResult wrap(ByteBuffer src) throws IOException {
        // One writer at a time keeps netOut and the order of records on the stream intact for
        // concurrent writes and handshake messages.
        synchronized (writeLock) {
            netOut.clear();
            SSLEngineResult result = engine.wrap(src, netOut);
            netOut.flip();
            if (netOut.hasRemaining()) {
                // Writes from the backing array at arrayOffset plus zero, as netOut was flipped
                // from position 0.
                rawOut.write(netOut.array(), netOut.arrayOffset(), netOut.remaining());
                rawOut.flush();
            }
            // Listeners are told only after the finishing record has been sent.
            notifyIfFinished(result);
            return result;
        }
    }

    /**
     * Reads and unwraps the next record; application data goes to appIn.
     * @return false at the end of the stream or when the peer closed
     */
    private boolean unwrap() throws IOException {
        synchronized (readLock) {
            while (true) {
                // The stream is read only when netIn holds no bytes at all; leftover bytes of a
                // later record are unwrapped first.
                if (!netIn.hasRemaining() && !fill()) {
                    return false;
                }
                // Compacting moves the unread plaintext to the front, so new plaintext lands after
                // it; the finally block restores read mode even if unwrap throws.
                appIn.compact();
                SSLEngineResult result;
                try {
                    result = engine.unwrap(netIn, appIn);
                } finally {
                    appIn.flip();
                }
                switch (result.getStatus()) {
                // Only part of a record is in netIn; fill appends more after it, and the loop
                // tries again.
                case BUFFER_UNDERFLOW:
                    if (!fill()) {
                        return false;
                    }
                    break;
                case BUFFER_OVERFLOW:
                    // Doubles the buffer and copies over the unread plaintext; for example, a
                    // 100-byte buffer holding 30 unread bytes becomes a 200-byte buffer holding
                    // those 30.
                    ByteBuffer larger = ByteBuffer.allocate(appIn.capacity() * 2);
                    larger.put(appIn).flip();
                    appIn = larger;
                    break;
                case CLOSED:
                    inboundClosed = true;
                    return false;
                // One record was consumed; it may have been a handshake record that carried no
                // application data, so callers still check appIn.
                default:
                    notifyIfFinished(result);
                    return true;
                }
            }
        }
    }

    /** Reads more records into netIn; false at the end of the stream. */
    private boolean fill() throws IOException {
        // Compacting keeps the unread partial record at the front and reads into the free space
        // after it.
        netIn.compact();
        int n = rawIn.read(netIn.array(), netIn.arrayOffset() + netIn.position(), netIn.remaining());
        if (n > 0) {
            netIn.position(netIn.position() + n);
        }
        netIn.flip();
        // True for 0 bytes too; only -1, the end of the stream, gives false.
        return n >= 0;
    }

    private void notifyIfFinished(SSLEngineResult result) {
        // The engine reports FINISHED only in the result that completes a handshake, so listeners
        // hear about each handshake once.
        if (result.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.FINISHED) {
            return;
        }
        HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, engine.getSession());
        Object[] copy;
        synchronized (listeners) {
            // Calling the listeners on a copy, outside the lock, lets a listener add or remove
            // listeners without disturbing the loop; they run on the thread that did the wrap or
            // unwrap.
            copy = listeners.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            ((HandshakeCompletedListener) copy[i]).handshakeCompleted(event);
        }
    }

    private int read(byte[] b, int off, int len) throws IOException {
        handshakeIfNeeded();
        synchronized (readLock) {
            // Loops because a record may carry no application data; for example, one that belongs
            // to a handshake started by the peer, which handshake then completes here.
            while (!appIn.hasRemaining()) {
                if (inboundClosed || !unwrap()) {
                    return -1;
                }
                if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    handshake();
                }
            }
            // Returns what is already decrypted, up to len; with len 10 and 4 bytes in appIn, 4
            // comes back at once.
            int n = Math.min(len, appIn.remaining());
            appIn.get(b, off, n);
            return n;
        }
    }

    private void write(byte[] b, int off, int len) throws IOException {
        handshakeIfNeeded();
        while (len > 0) {
            // Each wrap gets at most one record's worth; 40000 bytes go out as 16384, 16384 and
            // 7232 when the engine takes each chunk whole.
            ByteBuffer src = ByteBuffer.wrap(b, off, Math.min(len, MAX_RECORD_DATA));
            SSLEngineResult result = wrap(src);
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                throw new SocketException("Socket is closed");
            }
            // Advances by what the engine actually took, so a chunk it only partly consumed is
            // offered again on the next pass.
            off += result.bytesConsumed();
            len -= result.bytesConsumed();
            // A handshake the engine needs partway through a write is completed before the rest of
            // the data is sent.
            if (engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                handshake();
            }
        }
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }
        openTransport();
        // Every call returns the same stream object; closing it closes the whole socket.
        if (appInput == null) {
            appInput = new InputStream() {
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Masking returns the byte as 0 to 255, so -1 only ever means the end of the
                    // stream.
                    return SSLSocketImpl.this.read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                public int read(byte[] b, int off, int len) throws IOException {
                    // A zero-length read returns 0 without starting a handshake or blocking, as
                    // the InputStream contract asks.
                    return len == 0 ? 0 : SSLSocketImpl.this.read(b, off, len);
                }

                public int available() {
                    synchronized (readLock) {
                        // Counts only plaintext already decrypted into appIn; it never reads from
                        // the network.
                        return appIn.remaining();
                    }
                }

                public void close() throws IOException {
                    SSLSocketImpl.this.close();
                }
            };
        }
        return appInput;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (closed) {
            throw new SocketException("Socket is closed");
        }
        openTransport();
        if (appOutput == null) {
            appOutput = new OutputStream() {
                public void write(int b) throws IOException {
                    SSLSocketImpl.this.write(new byte[] { (byte) b }, 0, 1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    SSLSocketImpl.this.write(b, off, len);
                }

                public void close() throws IOException {
                    SSLSocketImpl.this.close();
                }
            };
        }
        return appOutput;
    }

    /** Sends close_notify, when a handshake began, and closes the transport. */
    public synchronized void close() throws IOException {
        if (closed) {
            return;
        }
        // Set first, so a second close returns at once and the stream getters refuse a closed
        // socket.
        closed = true;
        try {
            engine.closeOutbound();
            if (handshakeStarted) {
                // After closeOutbound, wraps of no data send close_notify until the engine has
                // nothing more to send; without a handshake there are no buffers, so nothing is
                // sent.
                while (!engine.isOutboundDone()
                        && wrap(NO_DATA).getStatus() != SSLEngineResult.Status.CLOSED) {
                }
            }
        } finally {
            // The finally block still closes the transport if sending close_notify fails; a
            // layered transport is closed only when autoClose was asked for.
            if (transport != this && autoClose) {
                transport.close();
            }
            super.close();
        }
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        super.connect(endpoint, timeout);
        // getHostString gives the name or literal the caller used, without a reverse lookup, and
        // that name is what the new engine is made for.
        setPeer(((InetSocketAddress) endpoint).getHostString(), ((InetSocketAddress) endpoint).getPort());
    }

    /**
     * Makes the engine anew for the peer that this socket is now connected
     * to, so that the peer's session can be found again, with the settings
     * made so far.
     */
    void setPeer(String host, int port) {
        SSLEngine unconnected = engine;
        // SSLParameters carries the suites, protocols and client-authentication setting, so what
        // was set on the unconnected engine applies to the new one.
        engine = context.engineCreateSSLEngine(host, port);
        if (unconnected != null) {
            engine.setUseClientMode(unconnected.getUseClientMode());
            engine.setSSLParameters(unconnected.getSSLParameters());
            engine.setEnableSessionCreation(unconnected.getEnableSessionCreation());
        }
    }

    public InetAddress getInetAddress() {
        // When layered, this socket itself is never connected, so the address, port and timeout
        // methods ask the transport.
        return transport == this ? super.getInetAddress() : transport.getInetAddress();
    }

    public int getPort() {
        return transport == this ? super.getPort() : transport.getPort();
    }

    public InetAddress getLocalAddress() {
        return transport == this ? super.getLocalAddress() : transport.getLocalAddress();
    }

    public int getLocalPort() {
        return transport == this ? super.getLocalPort() : transport.getLocalPort();
    }

    public boolean isConnected() {
        return transport == this ? super.isConnected() : transport.isConnected();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        if (transport == this) {
            super.setSoTimeout(timeout);
        } else {
            transport.setSoTimeout(timeout);
        }
    }

    public int getSoTimeout() throws SocketException {
        return transport == this ? super.getSoTimeout() : transport.getSoTimeout();
    }

    /** Returns the session, after a handshake if none began yet. */
    public SSLSession getSession() {
        // Without an earlier handshake, this blocks until one finishes or fails.
        if (!handshakeStarted) {
            try {
                handshakeIfNeeded();
            } catch (IOException e) {
                // the session stays the null session
            }
        }
        return engine.getSession();
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        synchronized (listeners) {
            // The same listener may be added twice; it is then called twice, and each remove takes
            // away one copy.
            listeners.add(listener);
        }
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        synchronized (listeners) {
            if (!listeners.remove(listener)) {
                throw new IllegalArgumentException("listener not registered");
            }
        }
    }

    public String[] getSupportedCipherSuites() {
        // All settings go straight to the current engine; setPeer carries them over when connect
        // replaces it.
        return engine.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return engine.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        engine.setEnabledCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return engine.getSupportedProtocols();
    }

    public String[] getEnabledProtocols() {
        return engine.getEnabledProtocols();
    }

    public void setEnabledProtocols(String[] protocols) {
        engine.setEnabledProtocols(protocols);
    }

    public void setUseClientMode(boolean mode) {
        engine.setUseClientMode(mode);
    }

    public boolean getUseClientMode() {
        return engine.getUseClientMode();
    }

    public void setNeedClientAuth(boolean need) {
        engine.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return engine.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        engine.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return engine.getWantClientAuth();
    }

    public void setEnableSessionCreation(boolean flag) {
        engine.setEnableSessionCreation(flag);
    }

    public boolean getEnableSessionCreation() {
        return engine.getEnableSessionCreation();
    }
}
