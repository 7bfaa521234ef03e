/*
 * Listens for TCP connections and turns each accepted one into a server-mode TLS socket of the
 * shared ProtocolLayer. The enabled suites and protocols, the client-authentication choice, the
 * client-mode flag and the session-creation flag are kept here and copied to every socket that
 * accept returns, so a change affects only sockets accepted after it. Suites start from
 * CipherSuiteList's defaults and protocols from the context's list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

/**
 * A TLS server socket: accept hands back a server-mode socket of the SSL
 * context with this socket's suites, protocols, client authentication and
 * session creation.
 */
final class SSLServerSocketImpl extends SSLServerSocket {

    private final ProtocolLayer context;
    private String[] enabledSuites = CipherSuiteList.getDefaultSuites().getNames();
    private String[] enabledProtocols;
    private boolean needClientAuth;
    private boolean wantClientAuth;
    private boolean useClientMode;
    private boolean enableSessionCreation = true;

    SSLServerSocketImpl(ProtocolLayer context) throws IOException {
        super();
        this.context = context;
        // Holds the context's array itself, but this class never writes into it: the getter hands
        // out clones and the setter replaces the reference.
        enabledProtocols = context.protocols;
    }

    SSLServerSocketImpl(int port, int backlog, ProtocolLayer context) throws IOException {
        super(port, backlog);
        this.context = context;
        enabledProtocols = context.protocols;
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress address, ProtocolLayer context)
            throws IOException {
        super(port, backlog, address);
        this.context = context;
        enabledProtocols = context.protocols;
    }

    public Socket accept() throws IOException {
        // The one-argument constructor makes a socket whose transport is itself, so implAccept can
        // connect that socket to the incoming connection.
        SSLSocketImpl socket = new SSLSocketImpl(context);
        implAccept(socket);
        // Now that implAccept has connected the socket, its engine is made again for the peer's
        // address and port, and the settings below go to that new engine.
        socket.setPeer(socket.getInetAddress().getHostAddress(), socket.getPort());
        socket.setUseClientMode(useClientMode);
        socket.setEnabledCipherSuites(enabledSuites);
        socket.setEnabledProtocols(enabledProtocols);
        // An SSLEngine keeps only one client-authentication setting, so a later
        // setWantClientAuth(false) would clear a required one; only one of the two calls is made.
        if (needClientAuth) {
            socket.setNeedClientAuth(true);
        } else {
            socket.setWantClientAuth(wantClientAuth);
        }
        socket.setEnableSessionCreation(enableSessionCreation);
        return socket;
    }

    public synchronized String[] getEnabledCipherSuites() {
        // A clone, so a caller changing the returned array cannot change what later accepted
        // sockets get.
        return enabledSuites.clone();
    }

    public synchronized void setEnabledCipherSuites(String[] suites) {
        enabledSuites = new CipherSuiteList(suites).getNames();
    }

    public String[] getSupportedCipherSuites() {
        return CipherSuiteList.getSupportedSuites().getNames();
    }

    public String[] getSupportedProtocols() {
        return ProtocolList.getDefaultValue().getProtocolNames();
    }

    public synchronized String[] getEnabledProtocols() {
        return enabledProtocols.clone();
    }

    public synchronized void setEnabledProtocols(String[] protocols) {
        enabledProtocols = new ProtocolList(protocols).getProtocolNames();
    }

    public synchronized void setNeedClientAuth(boolean need) {
        needClientAuth = need;
        // Need and want exclude each other: setting either one clears the other, which matches how
        // accept applies them.
        wantClientAuth = false;
    }

    public synchronized boolean getNeedClientAuth() {
        return needClientAuth;
    }

    public synchronized void setWantClientAuth(boolean want) {
        wantClientAuth = want;
        needClientAuth = false;
    }

    public synchronized boolean getWantClientAuth() {
        return wantClientAuth;
    }

    public synchronized void setUseClientMode(boolean mode) {
        useClientMode = mode;
    }

    public synchronized boolean getUseClientMode() {
        return useClientMode;
    }

    public synchronized void setEnableSessionCreation(boolean flag) {
        enableSessionCreation = flag;
    }

    public synchronized boolean getEnableSessionCreation() {
        return enableSessionCreation;
    }
}
