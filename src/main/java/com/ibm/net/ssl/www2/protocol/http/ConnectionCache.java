package com.ibm.net.ssl.www2.protocol.http;

import java.util.HashSet;
import java.util.Set;

/**
 * The cache entries of the responses in progress.
 */
class ConnectionCache {

   static final ConnectionCache cache = new ConnectionCache();

   private final Set<CacheEntry> entries = new HashSet<CacheEntry>();

   synchronized void add(CacheEntry entry) {
      entries.add(entry);
   }

   synchronized void remove(CacheEntry entry) {
      entries.remove(entry);
   }
}
