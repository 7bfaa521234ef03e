/*
 * The no-argument constructor, which the JVM uses when it finds the handler by package name, sets
 * no proxy host and port -1. The proxy host and port are kept in protected fields.
 * openConnection() passes this handler to each new SslHttpConnection.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The http: URL handler, found through
 * -Djava.protocol.handler.pkgs=com.ibm.net.ssl.www2.protocol.
 * It opens an SslHttpConnection, through the given proxy if any.
 */
public class Handler extends URLStreamHandler {

   protected String proxyHost;
   protected int proxyPort;

   public Handler() {
      this(null, -1);
   }

   public Handler(String proxyHost, int proxyPort) {
      this.proxyHost = proxyHost;
      this.proxyPort = proxyPort;
   }

   protected int getDefaultPort() {
      return HttpConnection.httpDefaultPort;
   }

   protected URLConnection openConnection(URL u) throws IOException {
      return new SslHttpConnection(u, this);
   }
}
