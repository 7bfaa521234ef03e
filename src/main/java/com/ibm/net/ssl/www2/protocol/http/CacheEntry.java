/*
 * Holds the file, value and byte range it is given. The length starts at -1 until setRange() is
 * called, and KeepAliveInputStream takes its count of body bytes from length.
 */
package com.ibm.net.ssl.www2.protocol.http;

/**
 * The record of one response body: the file it is for, a header value of
 * the response, and its byte range.
 */
class CacheEntry {

   String file;
   Object value;
   int from;
   int length = -1;

   CacheEntry(String file, Object value) {
      this.file = file;
      this.value = value;
   }

   void setSource(String file, String value) {
      this.file = file;
      this.value = value;
   }

   void setRange(int from, int length) {
      this.from = from;
      this.length = length;
   }
}
