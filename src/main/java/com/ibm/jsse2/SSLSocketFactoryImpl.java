/*
 * Creates client sockets tied to one ProtocolLayer, either the default from
 * ProtocolLayer.getDefault() or one passed to the package-private constructor. Each createSocket
 * form passes that layer together with its own arguments to the matching SSLSocketImpl
 * constructor. Cipher suite queries call CipherSuiteList.init() and then return the names from the
 * default or supported list.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SSLSocketFactoryImpl extends SSLSocketFactory
{

    private ProtocolLayer context;
    private static ProtocolLayer defaultConfig;

    public SSLSocketFactoryImpl()
    {
        super();
        // Sockets from this factory share the default layer.
        context = ProtocolLayer.getDefault();
    }

    SSLSocketFactoryImpl(ProtocolLayer context)
    {
        super();
        this.context = context;
    }

    public Socket createSocket()
    {
        // Creates an unconnected socket, which the caller connects later.
        return new SSLSocketImpl(context);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return new SSLSocketImpl(context, host, port);
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        // Layers the new socket over an existing connected socket s; autoClose is passed on to
        // SSLSocketImpl unchanged.
        return new SSLSocketImpl(context, s, host, port, autoClose);
    }

    public Socket createSocket(InetAddress address, int port)
        throws IOException
    {
        return new SSLSocketImpl(context, address, port);
    }

    public Socket createSocket(String host, int port, InetAddress clientAddress,
            int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(context, host, port, clientAddress, clientPort);
    }

    public Socket createSocket(InetAddress address, int port,
            InetAddress clientAddress, int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(context, address, port, clientAddress, clientPort);
    }
    
    public String[] getDefaultCipherSuites() {
   	 // init() is called on every query, so the lists can be read before any socket exists.
   	 CipherSuiteList.init();
    	 return CipherSuiteList.getDefaultSuites().getNames();
    }

	public String[] getSupportedCipherSuites() {
	 CipherSuiteList.init();
	 return CipherSuiteList.getSupportedSuites().getNames();
	}
}
