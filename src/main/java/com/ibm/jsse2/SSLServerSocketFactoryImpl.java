package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{

    private ProtocolLayer config;
    private static final int defaultBacklog = 50;

    public SSLServerSocketFactoryImpl()
    {
        super();
        config = ProtocolLayer.getDefault();
    }

    SSLServerSocketFactoryImpl(ProtocolLayer protocollayer)
    {
        super();
        config = protocollayer;
    }

    public ServerSocket createServerSocket()
        throws IOException
    {
        return new SSLServerSocketImpl(config);
    }

    public ServerSocket createServerSocket(int i)
        throws IOException
    {
        return new SSLServerSocketImpl(i, 50, config);
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, config);
    }

    public ServerSocket createServerSocket(int port, int backlog, 
            InetAddress ifAddress)
        throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, ifAddress, config);
    }
    
    public String[] getDefaultCipherSuites() {
    	 CipherSuiteList.init();
    	 return CipherSuiteList.getAllDefaultSuites().getNames();
    }

    public String[] getSupportedCipherSuites()
    {
    	 CipherSuiteList.init();
    	 return CipherSuiteList.getDefaultSuites().getNames();
    }
}
