/*
 * Abstract TLS engine that SSLEngineWrapper drives. wrap and unwrap take arrays of buffers and
 * return a ProtoSSLEngineResult with one combined status. The other methods mirror the SSLEngine
 * settings, which the wrapper forwards unchanged. The wrapper calls isHandshaking to hold back
 * application data during the first handshake, and isHandshakeInProgress to tell whether a
 * handshake is still going on.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * The TLS engine as the SSL context hands it out: records in and out of
 * byte buffers, with one status for the engine and the handshake. The
 * buffers that receive data are left with their position at the start of
 * the data and their limit at its end.
 */
abstract class ProtoSSLEngine {

    abstract ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

    abstract ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) throws SSLException;

    /**
     * Returns null when no task is waiting. The wrapper relies on that to turn a stored NEED_TASK
     * into NEED_WRAP.
     */
    abstract Runnable getDelegatedTask();

    abstract void beginHandshake();

    /** Whether the first handshake is still going on. */
    abstract boolean isHandshaking();

    /** Whether a handshake, the first or a later one, is going on. */
    abstract boolean isHandshakeInProgress();

    abstract void closeInbound();

    abstract boolean isInboundDone();

    abstract void closeOutbound();

    abstract boolean isOutboundDone();

    abstract SSLSession getSession();

    abstract String[] getSupportedCipherSuites();

    abstract String[] getEnabledCipherSuites();

    abstract void setEnabledCipherSuites(String[] suites);

    abstract String[] getSupportedProtocols();

    abstract String[] getEnabledProtocols();

    abstract void setEnabledProtocols(String[] protocols);

    abstract void setUseClientMode(boolean mode);

    abstract boolean getUseClientMode();

    abstract void setNeedClientAuth(boolean need);

    abstract boolean getNeedClientAuth();

    abstract void setWantClientAuth(boolean want);

    abstract boolean getWantClientAuth();

    abstract void setEnableSessionCreation(boolean flag);

    abstract boolean getEnableSessionCreation();
}
