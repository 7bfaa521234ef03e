/*
 * Checks the body streams of an HTTP response over a connection that only counts its calls.
 * ChunkedInputStream decodes a chunked body and adds its trailers to the headers, while
 * KeepAliveInputStream stops at the content length. Both give the connection back once, at the end
 * of the body. The last test covers how KeepAliveCache keys and hands out idle connections.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.*;

import com.ibm.net.ssl.www2.protocol.https.MimeHeaders;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import org.junit.Test;

public class BodyStreamsTest {

   /* A connection that only counts what the streams and the cache do with it */
   static class Connection extends HttpConnectionBase {
      /**
       * Counts of release and disconnect calls, and the keep-alive timeout the code under test may
       * ask for.
       */
      int releases, disconnects, timeout;

      public void release() {
         releases++;
      }

      public void disconnect() {
         disconnects++;
      }

      int getKeepAliveTimeout() {
         return timeout;
      }
   }

   /**
    * ISO-8859-1, so each character is one byte.
    */
   private static InputStream bytes(String s) throws IOException {
      return new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
   }

   private static String readAll(InputStream in) throws IOException {
      return new String(in.readAllBytes(), "ISO-8859-1");
   }

   @Test
   public void chunkedBodyIsDecodedWithItsTrailersAndReleasedOnce() throws Exception {
      Connection c = new Connection();
      MimeHeaders h = new MimeHeaders();
      h.parseHeader(bytes("HTTP/1.1 200 OK\r\n\r\n"));
      // Chunks of 5 and 6 bytes, the second with an extension that is ignored, then the 0 chunk,
      // one trailer, the blank line, and the start of the next response.
      InputStream in = bytes("5\r\nhello\r\n6;name=v\r\n world\r\n0\r\nX-Sum: 42\r\n\r\nnext");
      InputStream body = new ChunkedInputStream(in, c, h);
      assertEquals("hello world", readAll(body));
      // Closing after the end must not release a second time.
      body.close();
      assertEquals("42", h.findValue("x-sum"));
      // The trailer is added after the status line, which stays at index 0.
      assertEquals("HTTP/1.1 200 OK", h.getValue(0));
      assertEquals(1, c.releases);
      // The stream has read no further than the blank line after the trailers.
      assertEquals("next", readAll(in));
   }

   @Test(expected = IOException.class)
   public void malformedChunkSizeFails() throws Exception {
      // zz is not hex, so the chunk size cannot be read.
      readAll(new ChunkedInputStream(bytes("5\r\nhello\r\nzz\r\n"), new Connection(), new MimeHeaders()));
   }

   @Test
   public void keepAliveBodyEndsAndReleasesAtTheContentLength() throws Exception {
      Connection c = new Connection();
      CacheEntry entry = new CacheEntry("/", null);
      // The range 0 to 6 is the 6-byte body abcdef.
      entry.setRange(0, 6);
      InputStream in = bytes("abcdefNEXT");
      InputStream body = new KeepAliveInputStream(in, entry, c);
      byte[] b = new byte[16];
      // A read asking for 16 bytes gets only the 6 body bytes and releases the connection as the
      // body ends.
      assertEquals(6, body.read(b));
      assertEquals(1, c.releases);
      assertEquals(-1, body.read());
      body.close();
      assertEquals(1, c.releases);
      // The four bytes after the body are still in the stream for the next response.
      assertEquals("NEXT", readAll(in));
   }

   @Test
   public void keepAliveCacheGetTakesTheConnectionOff() throws Exception {
      KeepAliveCache cache = new KeepAliveCache();
      Connection c = new Connection();
      cache.put(new URL("http://127.0.0.1/a"), null, c);
      // Entries are keyed by host and port, not path: port 8080 misses, an explicit :80 with
      // another path hits, and get takes the connection off the cache.
      assertNull(cache.get(new URL("http://127.0.0.1:8080/a"), null));
      assertSame(c, cache.get(new URL("http://127.0.0.1:80/b"), null));
      assertNull(cache.get(new URL("http://127.0.0.1/a"), null));
   }
}
