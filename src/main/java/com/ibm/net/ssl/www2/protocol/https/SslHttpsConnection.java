/*
 * connectChecked() always makes a new HttpsClient, so no kept-alive connection is taken for https.
 * connectTo() then marks the connection as connected and opens a CONNECT tunnel when the client
 * went through a proxy. Only after that does it start TLS with preConnect(), so the handshake runs
 * inside the tunnel. The two-argument connectTo() connects without a proxy.
 */
package com.ibm.net.ssl.www2.protocol.https;

import com.ibm.net.ssl.www2.protocol.http.SslHttpConnection;
import java.io.IOException;
import java.net.URL;

/**
 * The URLConnection of an https: URL: an SslHttpConnection whose every
 * connection is an HttpsClient, tunnelled through the proxy if it went
 * through one, and then TLS.
 */
public class SslHttpsConnection extends SslHttpConnection {

   protected SslHttpsConnection(URL u, Handler handler) throws IOException {
      super(u, handler);
   }

   protected void openConnection() throws IOException {
      if (!connected) {
         connectTo(url);
         connected = true;
      }
   }

   protected void connectTo(URL u, boolean useCache) throws IOException {
      connectTo(u, null, -1, useCache);
   }

   protected void connectTo(URL u, String proxyHost, int proxyPort, boolean useCache) throws IOException {
      connectChecked(u, proxyHost, proxyPort, useCache);
      connected = true;
      if (httpConnection.isTunnelled())
         connectTunnel();
      httpConnection.preConnect();
   }

   protected void connectChecked(URL u, String proxyHost, int proxyPort, boolean useCache) throws IOException {
      httpConnection = new HttpsClient(u, proxyHost, proxyPort);
   }
}
