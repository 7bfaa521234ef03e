/*
 * The one shared instance's discard() hands the entry to the shared ConnectionCache for removal.
 */
package com.ibm.net.ssl.www2.protocol.http;

/**
 * Drops the cache entries of responses that have no body to keep.
 */
class CacheStore {

   static final CacheStore instance = new CacheStore();

   void discard(CacheEntry entry) {
      ConnectionCache.cache.remove(entry);
   }
}
