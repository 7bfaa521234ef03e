/*
 * Acts like the http handler, but with default port 443 and an SslHttpsConnection for each URL.
 * The inherited no-argument constructor sets no proxy.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * The https: URL handler, found through
 * -Djava.protocol.handler.pkgs=com.ibm.net.ssl.www2.protocol.
 * It opens an SslHttpsConnection; a proxy comes from the system properties.
 */
public class Handler extends com.ibm.net.ssl.www2.protocol.http.Handler {

   protected int getDefaultPort() {
      return 443;
   }

   protected URLConnection openConnection(URL u) throws IOException {
      return new SslHttpsConnection(u, this);
   }
}
