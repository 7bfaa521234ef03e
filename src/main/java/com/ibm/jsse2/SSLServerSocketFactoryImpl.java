/*
 * Creates server sockets that all share one ProtocolLayer, either the one
 * ProtocolLayer.getDefault() returns or one passed to the package-private constructor. Each create
 * method builds an SSLServerSocketImpl, and the port-only form fills in a backlog of 50. The
 * cipher suite queries call CipherSuiteList.init() before reading the default or supported list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{

    private ProtocolLayer context;
    private static final int defaultBacklog = 50;

    public SSLServerSocketFactoryImpl()
    {
        super();
        // The public no-argument constructor always uses the default layer.
        context = ProtocolLayer.getDefault();
    }

    SSLServerSocketFactoryImpl(ProtocolLayer context)
    {
        super();
        this.context = context;
    }

    public ServerSocket createServerSocket()
        throws IOException
    {
        // Creates an unbound server socket; binding is left to the caller.
        return new SSLServerSocketImpl(context);
    }

    public ServerSocket createServerSocket(int port)
        throws IOException
    {
        return new SSLServerSocketImpl(port, defaultBacklog, context);
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, context);
    }

    public ServerSocket createServerSocket(int port, int backlog, 
            InetAddress ifAddress)
        throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, ifAddress, context);
    }
    
    public String[] getDefaultCipherSuites() {
    	 // init() runs before the list is read, so the lists are ready even when no socket has
    	 // been created yet.
    	 CipherSuiteList.init();
    	 return CipherSuiteList.getDefaultSuites().getNames();
    }

    public String[] getSupportedCipherSuites()
    {
    	 CipherSuiteList.init();
    	 return CipherSuiteList.getSupportedSuites().getNames();
    }
}
