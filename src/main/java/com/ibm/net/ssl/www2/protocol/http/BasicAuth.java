/*
 * Builds a Basic authorization header value once, at construction, and returns that same value for
 * every request. The PasswordAuthentication constructors first join the name and password through
 * credential(), and all four constructors pass a "user:password" string to headerValue(). The
 * header name depends only on whether the scheme was built for a proxy. No challenge ever makes
 * the value stale, and no server response is checked.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Basic authentication: the "user:password" credential in base64.
 */
class BasicAuth extends AuthScheme {

   static final char BASIC_SCHEME = 'B';

   private final String auth;     /* the header value */

   BasicAuth(boolean isProxy, String host, int port, String realm, PasswordAuthentication pw) {
      this(isProxy, host, port, realm, credential(pw));
   }

   BasicAuth(boolean isProxy, String host, int port, String realm, String credential) {
      // The type is 'p' for a proxy and 's' for a server; getHeaderName() tests for 's' to choose
      // between Authorization and Proxy-Authorization.
      super(isProxy ? 'p' : 's', BASIC_SCHEME, host, port, realm);
      auth = headerValue(credential);
   }

   BasicAuth(boolean isProxy, URL url, String realm, PasswordAuthentication pw) {
      this(isProxy, url, realm, credential(pw));
   }

   BasicAuth(boolean isProxy, URL url, String realm, String credential) {
      super(isProxy ? 'p' : 's', BASIC_SCHEME, url, realm);
      auth = headerValue(credential);
   }

   private static String credential(PasswordAuthentication pw) {
      return pw.getUserName() + ":" + new String(pw.getPassword());
   }

   private static String headerValue(String credential) {
      // Each character becomes one ISO-8859-1 byte before base64, so "a:b" (bytes 0x61 0x3a 0x62)
      // gives "Basic YTpi".
      return "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.ISO_8859_1));
   }

   /** The longest directory that holds both paths. */
   static String commonPath(String a, String b) {
      // Counts how many leading characters the two paths share; for "/a/bc" and "/a/bd" that is 4,
      // so "/a/b" goes to reducePath.
      int i = 0;
      while (i < a.length() && i < b.length() && a.charAt(i) == b.charAt(i)) {
         i++;
      }
      return reducePath(a.substring(0, i));
   }

   boolean supportsPreemptiveAuthorization() {
      return true;
   }

   String getHeaderName() {
      return type == 's' ? "Authorization" : "Proxy-Authorization";
   }

   String getAuthHeader(URL url, String method) {
      return auth;
   }

   boolean isAuthorizationStale(String challenge) {
      return false;
   }

   boolean addAuthorization(SslHttpConnection conn, ChallengeParams cp, String challenge) {
      // The header is set whatever the challenge holds, so this method always reports success.
      conn.setHeaderInternal(getHeaderName(), auth);
      return true;
   }

   void verifyServerResponse(String authInfo, String method, URL uri) {
   }
}
