/*
 * Holds one scheme's target host, port, realm and covered directory, and keeps two process-wide
 * caches of schemes, one for servers and one for proxies, each guarded by synchronizing on the
 * list itself. Lookups scan from the newest entry, match the host without regard to case and the
 * port exactly, and also match the realm and scheme, or the path prefix, when those are given.
 * addToCache replaces any entry with the same key, so a list holds at most one scheme per type,
 * scheme, host, port, realm and path. Subclasses supply the header name, the header value and the
 * challenge handling.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An authentication scheme with its credentials for one server or proxy,
 * and the cache of the schemes that succeeded: servers by host, port and
 * path, proxies by host and port.
 */
abstract class AuthScheme implements Cloneable {

   private static final List<AuthScheme> servers = new ArrayList<AuthScheme>();
   private static final List<AuthScheme> proxies = new ArrayList<AuthScheme>();

   char type;              /* 's' for a server, 'p' for a proxy */
   char scheme;            /* 'B' Basic, 'D' Digest, 'N' NTLM */
   String host;
   int port;
   String realm;
   String path;            /* directory the credentials cover (servers) */

   AuthScheme(char type, char scheme, URL url, String realm) {
      // A URL with no port gets its protocol's default; for example, an https URL without a port
      // gives 443.
      this(type, scheme, url.getHost(), portOf(url), realm);
      // Only this constructor sets path; the host-and-port one leaves it null.
      this.path = reducePath(url.getPath());
   }

   AuthScheme(char type, char scheme, String host, int port, String realm) {
      this.type = type;
      this.scheme = scheme;
      this.host = host;
      this.port = port;
      this.realm = realm;
   }

   private static int portOf(URL url) {
      return url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
   }

   /** The directory part of a path, up to and with its last '/'. */
   static String reducePath(String path) {
      // Keeps everything up to and including the last slash: "/a/b/c.html" gives "/a/b/", and a
      // path without a slash gives "".
      return path.substring(0, path.lastIndexOf('/') + 1);
   }

   /** A cached server scheme whose path holds the URL's, for sending before a challenge. */
   static AuthScheme getServerAuth(URL url) {
      // With no realm given, the scheme is ignored, and an entry matches when the URL's path
      // starts with its directory.
      return find(servers, url.getHost(), portOf(url), null, '\0', url.getPath());
   }

   static AuthScheme getServerAuth(URL url, String realm, char scheme) {
      return find(servers, url.getHost(), portOf(url), realm, scheme, null);
   }

   static AuthScheme getProxyAuth(String host, int port) {
      return find(proxies, host, port, null, '\0', null);
   }

   static AuthScheme getProxyAuth(String host, int port, String realm, char scheme) {
      return find(proxies, host, port, realm, scheme, null);
   }

   /* realm and path, when not null, must match too */
   private static AuthScheme find(List<AuthScheme> cache, String host, int port, String realm, char scheme, String path) {
      synchronized (cache) {
         // Scanning from the end makes the most recently cached match win.
         for (int i = cache.size() - 1; i >= 0; i--) {
            AuthScheme a = cache.get(i);
            if (a.host.equalsIgnoreCase(host) && a.port == port
                  && (realm == null || (realm.equals(a.realm) && scheme == a.scheme))
                  && (path == null || path.startsWith(a.path))) {
               return a;
            }
         }
      }
      return null;
   }

   private List<AuthScheme> cache() {
      return type == 's' ? servers : proxies;
   }

   private String key() {
      // A null realm or path prints as "null"; type 's', scheme 'B', host "Web", port 80, realm
      // "r" and path "/a/" give "sBweb:80 r /a/".
      return "" + type + scheme + host.toLowerCase() + ':' + port + ' ' + realm + ' ' + path;
   }

   /** Caches this scheme in place of one for the same realm, scheme and path. */
   void addToCache() {
      synchronized (cache()) {
         // Removal and addition happen under the same lock, so a lookup never sees both the old
         // and the new entry.
         removeFromCache();
         cache().add(this);
      }
   }

   void removeFromCache() {
      synchronized (cache()) {
         // Entries are compared by key, not by identity, so any scheme cached for the same target,
         // realm and path is dropped.
         cache().removeIf(a -> a.key().equals(key()));
      }
   }

   /** Ends a request for credentials; requests are not serialised, so there is nothing to end. */
   void endAuthRequest() {
   }

   protected Object clone() {
      try {
         // A shallow copy: the clone shares the strings and other referenced objects with the
         // original.
         return super.clone();
      } catch (CloneNotSupportedException e) {
         throw new InternalError(e);
      }
   }

   abstract boolean supportsPreemptiveAuthorization();

   /** Authorization or Proxy-Authorization. */
   abstract String getHeaderName();

   abstract String getAuthHeader(URL url, String method);

   /** Takes a new challenge for this scheme; true if the credentials are only stale and can be sent again. */
   abstract boolean isAuthorizationStale(String challenge);

   /** Puts the authorization header for the challenge on the connection's request; false if it cannot. */
   abstract boolean addAuthorization(SslHttpConnection conn, ChallengeParams cp, String challenge);

   /** Checks the server's Authentication-Info after a success. */
   abstract void verifyServerResponse(String authInfo, String method, URL uri) throws IOException;
}
