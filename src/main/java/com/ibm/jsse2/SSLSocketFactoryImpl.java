package com.ibm.jsse2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocketFactory;

public final class SSLSocketFactoryImpl extends SSLSocketFactory
{

    private ProtocolLayer config;
    private static ProtocolLayer defaultConfig;

    public SSLSocketFactoryImpl()
    {
        super();
        config = ProtocolLayer.getDefault();
    }

    SSLSocketFactoryImpl(ProtocolLayer protocollayer)
    {
        super();
        config = protocollayer;
    }

    public Socket createSocket()
    {
        return new SSLSocketImpl(config);
    }

    public Socket createSocket(String host, int port) throws IOException, UnknownHostException
    {
        return new SSLSocketImpl(config, host, port);
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
    {
        return new SSLSocketImpl(config, s, host, port, autoClose);
    }

    public Socket createSocket(InetAddress address, int port)
        throws IOException
    {
        return new SSLSocketImpl(config, address, port);
    }

    public Socket createSocket(String host, int port, InetAddress clientAddress,
            int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(config, host, port, clientAddress, clientPort);
    }

    public Socket createSocket(InetAddress address, int port,
            InetAddress clientAddress, int clientPort)
        throws IOException
    {
        return new SSLSocketImpl(config, address, port, clientAddress, clientPort);
    }
    
    public String[] getDefaultCipherSuites() {
   	 CipherSuiteList.init();
    	 return CipherSuiteList.getAllDefaultSuites().getNames();
    }

	public String[] getSupportedCipherSuites() {
	 CipherSuiteList.init();
	 return CipherSuiteList.getDefaultSuites().getNames();
	}
}
