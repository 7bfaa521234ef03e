/*
 * Holds the socket and request stream shared by subclasses and response streams. openConnection()
 * gets a socket from doConnect(), which subclasses may override, and wraps the socket's output in
 * a buffered PrintStream that writes text in the encoding field (ISO-8859-1 unless changed).
 * Autoflush is off, so printed requests reach the server only when the stream is flushed.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The socket and streams of a connection to an http server or proxy, and
 * what the response streams and the keep-alive cache ask of it.
 */
public abstract class HttpConnectionBase {

   protected Socket serverSocket = null;
   protected InputStream serverInput;
   protected PrintStream serverOutput;
   protected String encoding = "ISO-8859-1";

   protected Socket doConnect(String host, int port) throws IOException {
      Socket s = new Socket();
      // Connecting without a timeout argument blocks until the connection succeeds or fails.
      s.connect(new InetSocketAddress(host, port));
      return s;
   }

   public void openConnection(String host, int port) throws IOException {
      serverSocket = doConnect(host, port);
      serverOutput = new PrintStream(new BufferedOutputStream(serverSocket.getOutputStream()), false, encoding);
   }

   /** Returns the connection to the keep-alive cache, or closes it. */
   public abstract void release();

   public abstract void disconnect();

   /** Idle seconds the server keeps the connection open; 0 if it did not say. */
   abstract int getKeepAliveTimeout();
}
