/*
 * Drives SSLEngineWrapper over a ScriptedEngine whose wrap and unwrap return queued
 * ProtoSSLEngineResult values, and checks how the wrapper turns them into JDK SSLEngineResult
 * values and buffer positions. The scripted engine leaves each destination as a window from the
 * start of its output to the end of it. The tests expect the wrapper to hand buffers back as
 * SSLEngine does, with the position past the output and the old limit restored. They also cover
 * the handshake status mapping: delegated tasks, FINISHED reported once, the first step in client
 * or server mode, and statuses seen outside a handshake.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.LinkedList;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLSession;

import org.junit.Test;

public class SSLEngineWrapperTest {

    /** An engine that gives back the results it was told to and writes as the TLS engine does. */
    static class ScriptedEngine extends ProtoSSLEngine {
        /**
         * Consumed first in, first out, one per wrap or unwrap; a test that scripts fewer results
         * than calls ends in NoSuchElementException from removeFirst.
         */
        final LinkedList results = new LinkedList();
        /**
         * Answers both isHandshaking and isHandshakeInProgress.
         */
        boolean handshaking = true;
        boolean client = true;
        /**
         * Stays -1 until a wrap records how many source buffers it got, so a test can see whether
         * application data was passed.
         */
        int sourceBuffersSeen = -1;
        /**
         * Returned by getDelegatedTask; null means no task is left.
         */
        Runnable task;
        SSLSession session;

        /**
         * Fills the destinations in order with zero bytes, n = min(bytes left, room) in each, then
         * sets each limit to its new position and moves the position back to where it started. For
         * 6 bytes over buffers of 4 and 8, the first ends as 0..4 and the second as 0..2.
         */
        private ProtoSSLEngineResult next(ByteBuffer[] dst) {
            ProtoSSLEngineResult r = (ProtoSSLEngineResult) results.removeFirst();
            int left = r.outBytesProduced();
            for (int i = 0; i < dst.length; i++) {
                int start = dst[i].position();
                int n = Math.min(left, dst[i].remaining());
                dst[i].put(new byte[n]);
                dst[i].limit(dst[i].position()).position(start);
                left -= n;
            }
            return r;
        }

        ProtoSSLEngineResult wrap(ByteBuffer[] src, ByteBuffer[] dst) {
            sourceBuffersSeen = src.length;
            return next(dst);
        }

        ProtoSSLEngineResult unwrap(ByteBuffer[] src, ByteBuffer[] dst) {
            ProtoSSLEngineResult r = next(dst);
            // Moves only the first source buffer on, by the scripted consumed count, after the
            // output is written.
            src[0].position(src[0].position() + r.inBytesConsumed());
            return r;
        }

        Runnable getDelegatedTask() { return task; }
        void beginHandshake() { }
        boolean isHandshaking() { return handshaking; }
        boolean isHandshakeInProgress() { return handshaking; }
        void closeInbound() { }
        boolean isInboundDone() { return false; }
        void closeOutbound() { }
        boolean isOutboundDone() { return false; }
        SSLSession getSession() { return session; }
        String[] getSupportedCipherSuites() { return null; }
        String[] getEnabledCipherSuites() { return null; }
        void setEnabledCipherSuites(String[] suites) { }
        String[] getSupportedProtocols() { return null; }
        String[] getEnabledProtocols() { return null; }
        void setEnabledProtocols(String[] protocols) { }
        void setUseClientMode(boolean mode) { client = mode; }
        boolean getUseClientMode() { return client; }
        void setNeedClientAuth(boolean need) { }
        boolean getNeedClientAuth() { return false; }
        void setWantClientAuth(boolean want) { }
        boolean getWantClientAuth() { return false; }
        void setEnableSessionCreation(boolean flag) { }
        boolean getEnableSessionCreation() { return true; }
    }

    /**
     * JUnit makes a new instance for each test, so every test starts with a fresh engine, an empty
     * script and a fresh wrapper.
     */
    private final ScriptedEngine engine = new ScriptedEngine();
    private final SSLEngineWrapper wrapper = new SSLEngineWrapper(engine, "localhost", 443);

    private void script(ProtoSSLEngineResult.Status status, int consumed, int produced) {
        engine.results.add(new ProtoSSLEngineResult(status, consumed, produced));
    }

    @Test
    public void wrapMovesThePositionPastTheRecordAndKeepsTheLimit() throws Exception {
        // The engine writes 5 bytes at 10..15 and narrows the limit to 15; the wrapper must leave
        // the position at 15 and put the limit back to 64.
        script(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, 5);
        ByteBuffer net = ByteBuffer.allocate(64);
        net.position(10);
        SSLEngineResult r = wrapper.wrap(ByteBuffer.wrap(new byte[3]), net);
        assertEquals(15, net.position());
        assertEquals(64, net.limit());
        assertEquals(HandshakeStatus.NEED_UNWRAP, r.getHandshakeStatus());
        assertEquals(0, engine.sourceBuffersSeen); // data waits for the first handshake
    }

    @Test
    public void unwrapSpreadsTheDataOverTheBuffersInOrder() throws Exception {
        // With the engine out of its handshake, an OK result maps to NOT_HANDSHAKING.
        engine.handshaking = false;
        script(ProtoSSLEngineResult.Status.OK, 20, 6);
        ByteBuffer a = ByteBuffer.allocate(4);
        ByteBuffer b = ByteBuffer.allocate(8);
        // The 6 bytes fill a (4) and then 2 bytes of b; both must come back with the position
        // after the data, and b's limit of 8 restored.
        SSLEngineResult r = wrapper.unwrap(ByteBuffer.allocate(20), new ByteBuffer[] {a, b});
        assertEquals(4, a.position());
        assertEquals(2, b.position());
        assertEquals(8, b.limit());
        assertEquals(SSLEngineResult.Status.OK, r.getStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, r.getHandshakeStatus());
    }

    @Test
    public void afterTheTasksTheHandshakeGoesOnWithAWrap() throws Exception {
        // The task clears itself, so getDelegatedTask gives null once it has run.
        engine.task = new Runnable() {
            public void run() {
                engine.task = null;
            }
        };
        script(ProtoSSLEngineResult.Status.HS_NEED_TASK, 40, 0);
        SSLEngineResult r = wrapper.unwrap(ByteBuffer.allocate(40), ByteBuffer.allocate(16));
        assertEquals(HandshakeStatus.NEED_TASK, r.getHandshakeStatus());
        // Once the delegated work is done, the handshake goes on with a wrap, although the last
        // result asked for a task, not a wrap.
        wrapper.getDelegatedTask().run();
        assertEquals(HandshakeStatus.NEED_WRAP, wrapper.getHandshakeStatus());
    }

    @Test
    public void finishedIsReportedOnceThenNoHandshake() throws Exception {
        script(ProtoSSLEngineResult.Status.HS_FINISHED, 0, 30);
        // FINISHED shows only in this result; the status asked for afterwards is NOT_HANDSHAKING,
        // although the scripted engine still says it is handshaking.
        SSLEngineResult r = wrapper.wrap(ByteBuffer.allocate(0), ByteBuffer.allocate(64));
        assertEquals(HandshakeStatus.FINISHED, r.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, wrapper.getHandshakeStatus());
    }

    @Test
    public void aServerWaitsForTheHelloAndAClientSendsIt() throws Exception {
        // Before any wrap or unwrap, a server must first wait for data and a client must write
        // first.
        engine.client = false;
        wrapper.beginHandshake();
        assertEquals(HandshakeStatus.NEED_UNWRAP, wrapper.getHandshakeStatus());
        engine.client = true;
        wrapper.beginHandshake();
        assertEquals(HandshakeStatus.NEED_WRAP, wrapper.getHandshakeStatus());
    }

    @Test
    public void aWarningAlertAfterTheHandshakeLeavesNoHandshakeGoingOn() throws Exception {
        engine.handshaking = false;
        script(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 7, 0); // as the engine answers user_canceled
        // Outside a handshake, a need-unwrap status from the engine must not become a handshake
        // status, either in the result or in the state kept afterwards.
        SSLEngineResult r = wrapper.unwrap(ByteBuffer.allocate(7), ByteBuffer.allocate(16));
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, r.getHandshakeStatus());
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, wrapper.getHandshakeStatus());
    }

    @Test
    public void closedAndBufferStatusesAreTheEngineStatus() throws Exception {
        // Both results are queued up front and used in order by the two unwraps below.
        script(ProtoSSLEngineResult.Status.BUFFER_UNDERFLOW, 0, 0);
        script(ProtoSSLEngineResult.Status.CLOSED, 0, 0);
        assertEquals(SSLEngineResult.Status.BUFFER_UNDERFLOW,
            wrapper.unwrap(ByteBuffer.allocate(3), ByteBuffer.allocate(8)).getStatus());
        SSLEngineResult closed = wrapper.unwrap(ByteBuffer.allocate(3), ByteBuffer.allocate(8));
        assertEquals(SSLEngineResult.Status.CLOSED, closed.getStatus());
        // A closed result reports no handshake, even though engine.handshaking is still true.
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, closed.getHandshakeStatus());
    }
}
