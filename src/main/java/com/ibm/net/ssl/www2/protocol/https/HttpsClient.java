/*
 * Built like an HttpConnection; preConnect() then runs once the socket is connected, after any
 * CONNECT tunnel has been opened. preConnect() wraps the existing socket in an SSLSocket,
 * completes the handshake and checks the server certificate against the URL's host. It then
 * replaces serverSocket and serverOutput, so every later request is written over TLS.
 */
package com.ibm.net.ssl.www2.protocol.https;

import com.ibm.jsse2.SSLSocketFactoryImpl;
import com.ibm.jsse2.util.CertHostnameVerifier;
import com.ibm.net.ssl.www2.protocol.http.HttpConnection;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * A connection to an https server: a plain connection, or one tunnelled
 * through a proxy, with TLS layered over it by preConnect().
 */
public class HttpsClient extends HttpConnection {

   public HttpsClient(URL url, String proxy, int port) throws IOException {
      super(url, proxy, port);
   }

   protected int getDefaultPort() {
      return 443;
   }

   /* Through a proxy an https connection is always a CONNECT tunnel */
   public boolean isTunnelled() {
      return usingProxy;
   }

   /* Starts TLS over the connected socket and checks the server's certificate against the URL's host */
   public void preConnect() throws IOException {
      // The final true makes closing the TLS socket also close the plain socket under it.
      SSLSocket s = (SSLSocket) new SSLSocketFactoryImpl().createSocket(serverSocket, url.getHost(), port, true);
      s.startHandshake();
      try {
         // Only the first peer certificate, the server's own, is checked. For a bracketed IPv6
         // host such as "[::1]", the inherited hostAddress is checked instead of the bracketed
         // text.
         CertHostnameVerifier.forMode(CertHostnameVerifier.STRICT_MODE).verify(url.getHost().startsWith("[") ? hostAddress : url.getHost(),
               (X509Certificate) s.getSession().getPeerCertificates()[0]);
      } catch (CertificateException e) {
         // On a name mismatch the TLS socket, and through it the plain one, is closed before the
         // error is thrown, with the CertificateException kept as its cause.
         s.close();
         throw (IOException) new SSLPeerUnverifiedException(e.getMessage()).initCause(e);
      }
      serverSocket = s;
      serverOutput = new PrintStream(new BufferedOutputStream(s.getOutputStream()), false, encoding);
      usingProxy = false;      /* inside the tunnel, requests go as to a direct server */
   }

   /* Nothing takes an https connection off the keep-alive cache, so a released one is closed */
   protected void cacheConnection() {
      disconnect();
   }
}
