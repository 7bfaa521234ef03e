/*
 * read() calls nextChunk() whenever the current chunk is used up. It then reads no more than what
 * is left of that chunk, so one read never reaches the next size line. A zero-size chunk makes
 * nextChunk() parse the trailers into the shared response headers, set eof and release the
 * connection. Because eof stops any further nextChunk() call, the release happens once. close()
 * drains the body through read(), so the connection is released even when the caller stops early.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.MimeHeaders;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a response in the chunked transfer coding. It decodes the
 * chunks, adds the trailers to the response headers and releases the
 * connection after the last chunk; closing it reads the rest first.
 */
class ChunkedInputStream extends InputStream {

   private final InputStream in;
   private final HttpConnectionBase hc;
   private final MimeHeaders headers;
   /**
    * Zero means a size line must be read before the next data.
    */
   private long remaining = 0;     /* bytes left in the current chunk */
   private boolean eof = false;

   ChunkedInputStream(InputStream in, HttpConnectionBase hc, MimeHeaders headers) {
      this.in = in;
      this.hc = hc;
      this.headers = headers;
   }

   public int read() throws IOException {
      byte[] b = new byte[1];
      return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
   }

   public int read(byte[] b, int off, int len) throws IOException {
      if (remaining == 0 && !eof) {
         nextChunk();
      }
      if (eof) {
         return -1;
      }
      // Math.min with an int len fits in an int, so the cast cannot overflow.
      int n = in.read(b, off, (int) Math.min(len, remaining));
      if (n < 0) {
         throw new EOFException("chunked body ends inside a chunk");
      }
      remaining -= n;
      if (remaining == 0) {
         // Consumes the line break ending the chunk data, so the next nextChunk() starts on a size
         // line.
         MimeHeaders.readLine(in);      /* the CRLF after the chunk data */
      }
      return n;
   }

   /* Reads a chunk size line "hex[;extensions]"; after the last chunk (size 0), the trailers */
   private void nextChunk() throws IOException {
      String line = MimeHeaders.readLine(in);
      if (line == null) {
         throw new EOFException("chunked body ends before its last chunk");
      }
      try {
         // Extensions after ';' are ignored, so "1a;name=v" gives 26. Text that is not hex, or too
         // large for a long, becomes -1 and is rejected below, as is a negative size such as "-5".
         remaining = Long.parseLong(line.split(";", 2)[0].trim(), 16);
      } catch (NumberFormatException e) {
         remaining = -1;
      }
      if (remaining < 0) {
         throw new IOException("bad chunk size: " + line);
      }
      if (remaining == 0) {
         MimeHeaders trailers = new MimeHeaders();
         trailers.parseHeader(in);
         // Copies every trailer entry; getValue() returns null past the last index, which ends the
         // loop.
         for (int i = 0; trailers.getValue(i) != null; i++) {
            headers.add(trailers.getKey(i), trailers.getValue(i));
         }
         eof = true;
         hc.release();
      }
   }

   public void close() throws IOException {
      byte[] b = new byte[512];
      // Once eof is set, read() returns -1 at once, so closing a fully read stream does no I/O.
      while (read(b, 0, b.length) >= 0) {
      }
   }
}
