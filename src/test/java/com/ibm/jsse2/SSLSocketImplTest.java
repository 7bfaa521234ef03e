/*
 * Checks SSLSocketImpl over plain loopback sockets: a refused connect surfaces as
 * ConnectException, and a write made while a read is driving the first handshake waits for that
 * handshake to end. The second test joins a scripted engine to a real socket pair and plays the
 * server side by hand through the accepted socket.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSession;

import org.junit.Test;

public class SSLSocketImplTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    @Test
    public void aRefusedConnectionEndsInConnectException() throws Exception {
        // Binds a free port and closes it again, so a connect to that port finds no listener.
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, LOOPBACK)) {
            port = closed.getLocalPort();
        }
        assertThrows(ConnectException.class, () -> new SSLSocketImpl(null, "127.0.0.1", port));
        // Covers both constructors: one by host name, one by address with a local address and port
        // 0.
        assertThrows(ConnectException.class, () -> new SSLSocketImpl(null, LOOPBACK, port, LOOPBACK, 0));
    }

    /**
     * The timeout ends the test if the socket threads block each other for good.
     */
    @Test(timeout = 10000)
    public void aFirstWriteWaitsForTheHandshakeThatAFirstReadStarted() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, LOOPBACK);
                Socket plain = new Socket(LOOPBACK, listener.getLocalPort());
                Socket peer = listener.accept()) {
            SSLEngineWrapperTest.ScriptedEngine engine = new SSLEngineWrapperTest.ScriptedEngine();
            engine.session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
                new Class[] {SSLSession.class}, (proxy, method, args) -> 64); // the buffer sizes
            // In order: the hello wrap sends 5 bytes, unwrapping the peer's 5-byte reply finishes
            // the handshake, and then the write of one byte gives a 6-byte record.
            engine.results.add(new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_NEED_UNWRAP, 0, 5));
            engine.results.add(new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.HS_FINISHED, 5, 0));
            engine.results.add(new ProtoSSLEngineResult(ProtoSSLEngineResult.Status.OK, 1, 6));
            SSLSocketImpl socket = new SSLSocketImpl(null, new SSLEngineWrapper(engine, "localhost", 443),
                plain, true);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The read has no data, so it starts the handshake and holds it until the reply
            // arrives.
            new Thread(() -> {
                try {
                    in.read();
                } catch (IOException e) {
                    // the test closes the sockets
                }
            }).start();
            DataInputStream fromClient = new DataInputStream(peer.getInputStream());
            fromClient.readFully(new byte[5]); // the hello: the reader is in the handshake
            Thread writer = new Thread(() -> {
                try {
                    out.write('x');
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            writer.start();
            // The writer gets half a second; if it is still alive after that, it is waiting on the
            // handshake.
            writer.join(500);
            assertTrue("the write went on during the handshake", writer.isAlive());
            // Set before the reply, so the engine no longer reports a handshake once the reply has
            // finished it.
            engine.handshaking = false;
            peer.getOutputStream().write(new byte[5]); // the reply ends the handshake
            // These 6 bytes are the record for 'x' from the last scripted result; receiving them
            // shows the write went through after the handshake.
            fromClient.readFully(new byte[6]);
            writer.join();
        }
    }
}
