/*
 * Adapts ProtoSSLEngine to SSLEngine. wrap and unwrap pass the caller's slice of buffers to the
 * engine after saving each buffer's position and limit. The engine leaves its output between the
 * buffer's start and its limit, so afterwards the limits are restored and the positions moved past
 * the produced bytes. result splits the combined status and updates handshakeStatus, which
 * getHandshakeStatus, beginHandshake and the close methods also set. These methods are
 * synchronized on the wrapper, so each status change stays in step with the engine call that
 * caused it.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * The javax.net.ssl.SSLEngine of the SSL context: it drives the TLS engine,
 * tells its one status apart into the engine and handshake statuses, keeps
 * the handshake status between calls, and moves the destination buffers'
 * positions past what was produced, as callers of an SSLEngine expect.
 */
final class SSLEngineWrapper extends SSLEngine {

    /**
     * A shared empty source, handed over while the first handshake runs.
     */
    private static final ByteBuffer[] NO_DATA = new ByteBuffer[0];

    private final ProtoSSLEngine engine;

    /**
     * The last handshake status, kept because the engine reports the next step only in a result.
     * It stays NOT_HANDSHAKING until beginHandshake or a result changes it.
     */
    private HandshakeStatus handshakeStatus = HandshakeStatus.NOT_HANDSHAKING;

    SSLEngineWrapper(ProtoSSLEngine engine, String peerHost, int peerPort) {
        super(peerHost, peerPort);
        this.engine = engine;
    }

    public synchronized SSLEngineResult wrap(ByteBuffer[] srcs, int offset, int length,
            ByteBuffer dst) throws SSLException {
        // Only the slice from offset to offset + length reaches the engine. For example, offset 1
        // and length 2 of four buffers pass buffers 1 and 2; the copy holds the same buffer
        // objects.
        ByteBuffer[] src = Arrays.copyOfRange(srcs, offset, offset + length);
        if (engine.isHandshaking()) {
            // application data waits until the first handshake is done
            src = NO_DATA;
        }
        // The engine moves the limit and resets the position, so both are saved: the caller gets
        // back their own limit, with the position just past the produced bytes.
        int position = dst.position();
        int limit = dst.limit();
        ProtoSSLEngineResult r = engine.wrap(src, new ByteBuffer[] { dst });
        dst.limit(limit);
        // For example, a dst at position 5 that receives 30 bytes ends at position 35, with its
        // limit unchanged.
        dst.position(position + r.outBytesProduced());
        return result(r);
    }

    public synchronized SSLEngineResult unwrap(ByteBuffer src, ByteBuffer[] dsts, int offset,
            int length) throws SSLException {
        ByteBuffer[] dst = Arrays.copyOfRange(dsts, offset, offset + length);
        int[] positions = new int[dst.length];
        int[] limits = new int[dst.length];
        for (int i = 0; i < dst.length; i++) {
            positions[i] = dst[i].position();
            limits[i] = dst[i].limit();
        }
        ProtoSSLEngineResult r = engine.unwrap(new ByteBuffer[] { src }, dst);
        // The produced count is spread over the buffers in order, each taking at most the room it
        // had. For example, 100 bytes into buffers with 64 and 128 free move the first by 64 and
        // the second by 36.
        int left = r.outBytesProduced();
        for (int i = 0; i < dst.length; i++) {
            int n = Math.min(left, limits[i] - positions[i]);
            dst[i].limit(limits[i]);
            dst[i].position(positions[i] + n);
            left -= n;
        }
        return result(r);
    }

    private SSLEngineResult result(ProtoSSLEngineResult r) {
        // OK and the HS_ statuses leave the engine status OK; only CLOSED and the two buffer cases
        // change it.
        SSLEngineResult.Status status = SSLEngineResult.Status.OK;
        HandshakeStatus reported;
        switch (r.getStatus()) {
        case HS_NEED_WRAP:
            handshakeStatus = HandshakeStatus.NEED_WRAP;
            break;
        case HS_NEED_UNWRAP:
            // a warning alert after the handshake leaves no handshake going on
            handshakeStatus = engine.isHandshakeInProgress() ? HandshakeStatus.NEED_UNWRAP
                : HandshakeStatus.NOT_HANDSHAKING;
            break;
        case HS_NEED_TASK:
            handshakeStatus = HandshakeStatus.NEED_TASK;
            break;
        // FINISHED is reported in this result only. The stored status goes back to NOT_HANDSHAKING
        // for later calls.
        case HS_FINISHED:
            handshakeStatus = HandshakeStatus.NOT_HANDSHAKING;
            return new SSLEngineResult(status, HandshakeStatus.FINISHED,
                r.inBytesConsumed(), r.outBytesProduced());
        case CLOSED:
            status = SSLEngineResult.Status.CLOSED;
            handshakeStatus = HandshakeStatus.NOT_HANDSHAKING;
            break;
        // A buffer problem leaves handshakeStatus as it was, so the caller retries the same step.
        case BUFFER_OVERFLOW:
            status = SSLEngineResult.Status.BUFFER_OVERFLOW;
            break;
        case BUFFER_UNDERFLOW:
            status = SSLEngineResult.Status.BUFFER_UNDERFLOW;
            break;
        default:
            break;
        }
        // Goes through getHandshakeStatus, so here too a NEED_TASK with no task left shows as
        // NEED_WRAP.
        return new SSLEngineResult(status, getHandshakeStatus(),
            r.inBytesConsumed(), r.outBytesProduced());
    }

    public synchronized HandshakeStatus getHandshakeStatus() {
        if (handshakeStatus == HandshakeStatus.NEED_TASK && engine.getDelegatedTask() == null) {
            // the tasks are done: a wrap lets the handshake tell what comes next
            handshakeStatus = HandshakeStatus.NEED_WRAP;
        }
        return handshakeStatus;
    }

    /**
     * Not synchronized, so a task can be fetched while another thread is inside wrap or unwrap.
     */
    public Runnable getDelegatedTask() {
        return engine.getDelegatedTask();
    }

    public synchronized void beginHandshake() throws SSLException {
        // Taken before beginHandshake runs: true while the first handshake is not done yet, so
        // false means a renegotiation.
        boolean first = engine.isHandshaking();
        engine.beginHandshake();
        // a client starts with its hello, a server with the client's, or
        // with a hello request when it renegotiates
        handshakeStatus = engine.getUseClientMode() || !first ? HandshakeStatus.NEED_WRAP
            : HandshakeStatus.NEED_UNWRAP;
    }

    public synchronized void closeInbound() throws SSLException {
        engine.closeInbound();
        // After closing either side, the caller is sent to wrap next.
        handshakeStatus = HandshakeStatus.NEED_WRAP;
    }

    public boolean isInboundDone() {
        return engine.isInboundDone();
    }

    public synchronized void closeOutbound() {
        engine.closeOutbound();
        handshakeStatus = HandshakeStatus.NEED_WRAP;
    }

    public boolean isOutboundDone() {
        return engine.isOutboundDone();
    }

    public SSLSession getSession() {
        return engine.getSession();
    }

    /**
     * This and the settings below go to the engine unchanged, without the wrapper's lock.
     */
    public String[] getSupportedCipherSuites() {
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

