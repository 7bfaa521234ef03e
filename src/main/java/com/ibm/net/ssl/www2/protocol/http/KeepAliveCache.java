/*
 * put() files a released connection under a protocol, lower-cased host and port key, together with
 * an expiry time taken from its keep-alive timeout. get() takes entries for the URL's key from the
 * newest down, closing expired ones until a live one turns up. Both methods lock the cache, so
 * concurrent callers never get the same connection.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Idle connections kept open for reuse, by protocol, host and port. An
 * entry is dropped and closed once idle longer than the keep-alive
 * timeout its server gave.
 */
class KeepAliveCache {

   private final Map<String, List<Object[]>> idle = new HashMap<String, List<Object[]>>();

   private static String key(URL url) {
      int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
      return url.getProtocol() + "://" + url.getHost().toLowerCase() + ":" + port;
   }

   /**
    * Takes the connection put last for the URL's server off the cache and
    * returns it, or returns null.
    */
   synchronized Object get(URL url, Object obj) {
      List<Object[]> list = idle.get(key(url));
      long now = System.currentTimeMillis();
      while (list != null && !list.isEmpty()) {
         Object[] entry = list.remove(list.size() - 1);
         // entry[1] is the expiry time; an expired connection is closed and the next older one is
         // tried.
         if (now < (Long) entry[1]) {
            return entry[0];
         }
         ((HttpConnectionBase) entry[0]).disconnect();
      }
      return null;
   }

   synchronized void put(URL url, Object obj, HttpConnectionBase hc) {
      int timeout = hc.getKeepAliveTimeout();
      // With a timeout of 5 at time T, the entry expires at T+5000 ms; with no timeout given, it
      // never expires.
      long expires = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
      idle.computeIfAbsent(key(url), k -> new ArrayList<Object[]>()).add(new Object[] {hc, expires});
   }
}
