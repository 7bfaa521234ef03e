/*
 * Checks MimeHeaders parsing and printing and HostPatternTable matching. Parsing keeps the status
 * line as an entry with a null key at index 0, joins folded lines, and leaves the stream at the
 * first body byte. Printing writes CRLF-ended lines and a closing blank line. Host patterns take
 * one * only, at the start or the end.
 */
package com.ibm.net.ssl.www2.protocol.https;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import org.junit.Test;

public class MimeHeadersTest {

   @Test
   public void parsesStatusLineAndFoldedHeadersAndStopsAtTheBody() throws Exception {
      InputStream in = new ByteArrayInputStream(
            "HTTP/1.1 200 OK\r\nContent-Length: 4\r\nX-Long: one\r\n\ttwo\r\n\r\nbody".getBytes("ISO-8859-1"));
      MimeHeaders h = new MimeHeaders();
      h.parseHeader(in);
      assertNull(h.getKey(0));
      assertEquals("HTTP/1.1 200 OK", h.getValue(0));
      assertEquals("4", h.findValue("content-length"));
      // The folded line, starting with a tab, is joined to its header with one space; lookups
      // ignore case.
      assertEquals("one two", h.findValue("X-Long"));
      // Parsing stopped right after the blank line.
      assertEquals('b', in.read());
   }

   @Test
   public void parsingAResponseReplacesTheHeadersOfTheOneBefore() throws Exception {
      MimeHeaders h = new MimeHeaders();
      h.parseHeader(new ByteArrayInputStream("HTTP/1.1 401 No\r\nWWW-Authenticate: Basic\r\n\r\n".getBytes("ISO-8859-1")));
      h.parseHeader(new ByteArrayInputStream("HTTP/1.1 200 OK\r\n\r\n".getBytes("ISO-8859-1")));
      assertEquals("HTTP/1.1 200 OK", h.getValue(0));
      // No header from the 401 response is left.
      assertNull(h.findValue("WWW-Authenticate"));
   }

   @Test
   public void printsRequestLineHeadersAndBlankLine() throws Exception {
      MimeHeaders h = new MimeHeaders();
      h.add("Host", "a");
      // Host already exists in another case, so this adds nothing.
      h.setIfNotSet("host", "b");
      // A key with a null value prints alone on its line; the pair of nulls added next prints
      // nothing.
      h.prepend("CONNECT a:443 HTTP/1.1", null);
      h.add(null, null);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      h.print(new PrintStream(out, true, "ISO-8859-1"));
      assertEquals("CONNECT a:443 HTTP/1.1\r\nHost: a\r\n\r\n", out.toString("ISO-8859-1"));
   }

   @Test
   public void hostPatternsMatchWildcardsAtEitherEnd() throws Exception {
      HostPatternTable t = new HostPatternTable();
      t.add("*.example.com", "suffix");
      t.add("192.168.*", "prefix");
      t.add("localhost", "exact");
      // A leading *. matches any host ending in the rest, in any case; a trailing * matches by
      // prefix; a plain name matches only as a whole.
      assertEquals("suffix", t.match("WWW.Example.com"));
      assertEquals("prefix", t.match("192.168.1.2"));
      assertEquals("exact", t.match("localhost"));
      assertNull(t.match("example.org"));
      // The host contains 192.168. but does not start with it.
      assertNull(t.match("10.192.168.1"));
      assertNull(t.match("localhost.net"));
   }

   @Test(expected = PatternException.class)
   public void wildcardInsideAPatternIsRejected() throws Exception {
      new HostPatternTable().add("www.*.com", Boolean.TRUE);
   }
}
