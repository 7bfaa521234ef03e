/*
 * Both methods take an entry and return without keeping it; cache is the single instance the other
 * classes call.
 */
package com.ibm.net.ssl.www2.protocol.http;

/**
 * The cache entries of the responses in progress. Nothing reads them, so
 * none is kept.
 */
class ConnectionCache {

   static final ConnectionCache cache = new ConnectionCache();

   void add(CacheEntry entry) {
   }

   void remove(CacheEntry entry) {
   }
}
