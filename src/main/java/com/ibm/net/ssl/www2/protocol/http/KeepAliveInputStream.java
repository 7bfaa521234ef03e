/*
 * Counts down from the entry's length as bytes arrive and returns -1 once the count reaches zero,
 * never reading past the body. This keeps the next response on the connection intact. The released
 * flag makes hc.release() run once, whether the count runs out, the stream ends early or close()
 * drains the rest.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response with a Content-Length on a kept-alive connection.
 * It ends at that length and then releases the connection; closing it
 * reads the rest of the body first.
 */
class KeepAliveInputStream extends InputStream {

   private final InputStream in;
   private final HttpConnectionBase hc;
   private long remaining;
   private boolean released = false;

   KeepAliveInputStream(InputStream in, CacheEntry entry, HttpConnectionBase hc) {
      this.in = in;
      this.hc = hc;
      this.remaining = entry.length;
   }

   public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      // With nothing left, including a length of -1, no read is made and -1 goes back, which also
      // triggers the release below.
      int n = remaining > 0 ? in.read(b, off, (int) Math.min(len, remaining)) : -1;
      if (n > 0) {
         remaining -= n;
      }
      if (n < 0 || remaining == 0) {
         release();
      }
      return n;
   }

   public void close() throws IOException {
      byte[] b = new byte[512];
      // Stops draining as soon as the connection has been released.
      while (!released && read(b, 0, b.length) >= 0) {
      }
   }

   private void release() {
      if (!released) {
         released = true;
         hc.release();
      }
   }
}
