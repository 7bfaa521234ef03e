/*
 * Keeps keys and values in two parallel lists that every mutator changes together, so index i
 * always names one entry. Key lookups ignore case and run from the end, so with duplicates the
 * last entry wins. parseHeader() fills the lists from a stream through readLine(), print() writes
 * them back as CRLF-ended lines, and getHeadersExcluding() gives a map view. Every public instance
 * method locks the object.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An ordered list of message header (key, value) pairs. A request or
 * status line is held as an entry with only a key (request) or only a
 * value (status line, as parsed).
 */
public class MimeHeaders {

   private final List<String> keys = new ArrayList<String>();
   private final List<String> values = new ArrayList<String>();

   public synchronized void reset() {
      keys.clear();
      values.clear();
   }

   public synchronized void prepend(String k, String v) {
      // Puts the entry first, before any existing one, as a request line needs to be.
      keys.add(0, k);
      values.add(0, v);
   }

   /**
    * Replaces entry i in place; an index out of range throws IndexOutOfBoundsException from
    * List.set.
    */
   public synchronized void setAt(int i, String k, String v) {
      keys.set(i, k);
      values.set(i, v);
   }

   public synchronized void add(String k, String v) {
      keys.add(k);
      values.add(v);
   }

   /**
    * Replaces the value of the last entry with this key, or adds one.
    */
   public synchronized void set(String k, String v) {
      int i = indexOf(k);
      if (i < 0) {
         add(k, v);
      } else {
         // Only the value changes; the key keeps the case in which it was first stored.
         values.set(i, v);
      }
   }

   public synchronized void setIfNotSet(String k, String v) {
      if (indexOf(k) < 0) {
         add(k, v);
      }
   }

   /**
    * Returns the value of the last entry with this key (any case), or null.
    */
   public synchronized String findValue(String k) {
      int i = indexOf(k);
      return i < 0 ? null : values.get(i);
   }

   private int indexOf(String k) {
      for (int i = keys.size() - 1; i >= 0; i--) {
         // A null key matches entries stored without one, so findValue(null) returns a parsed
         // status line such as "HTTP/1.1 200 OK".
         if (k == null ? keys.get(i) == null : k.equalsIgnoreCase(keys.get(i))) {
            return i;
         }
      }
      return -1;
   }

   public synchronized String getKey(int i) {
      // Returns null past either end instead of throwing, so callers can loop until null, as
      // ChunkedInputStream does over trailers.
      return i < 0 || i >= keys.size() ? null : keys.get(i);
   }

   public synchronized String getValue(int i) {
      return i < 0 || i >= values.size() ? null : values.get(i);
   }

   /**
    * Reads header lines up to a blank line or the end of the stream, and
    * holds them alone. A line that does not start with "name:" (the status line)
    * is added with a null key; a line starting with a space or tab
    * continues the value before it.
    */
   public synchronized void parseHeader(InputStream in) throws IOException {
      // Clears the old entries first, so the object ends up holding only this header block.
      reset();
      String line;
      while ((line = readLine(in)) != null && line.length() > 0) {
         int last = values.size() - 1;
         // A continuation is joined to the previous value with one space; a leading space on the
         // very first line has no previous entry and is parsed as an ordinary line.
         if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && last >= 0) {
            values.set(last, values.get(last) + " " + line.trim());
            continue;
         }
         int colon = line.indexOf(':');
         // "Content-Type: text/html" gives key "Content-Type" and value "text/html". A line with
         // no colon, a colon first, or a space before its colon, such as "HTTP/1.1 500 Error: x",
         // is stored whole with a null key.
         if (colon <= 0 || line.substring(0, colon).indexOf(' ') >= 0) {
            add(null, line);
         } else {
            add(line.substring(0, colon), line.substring(colon + 1).trim());
         }
      }
   }

   /**
    * Reads one line of ISO-8859-1 text ended by LF (a CR before it is
    * dropped), byte by byte so that nothing after it is taken from the
    * stream. Returns null at the end of the stream.
    */
   public static String readLine(InputStream in) throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      int c;
      // Reads single bytes so the stream is left exactly at the start of the next line or body.
      while ((c = in.read()) != '\n') {
         if (c < 0) {
            // A last line without LF is returned as read, with no CR dropped.
            return line.size() == 0 ? null : line.toString("ISO-8859-1");
         }
         line.write(c);
      }
      String s = line.toString("ISO-8859-1");
      // Only a CR directly before the LF is removed.
      return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
   }

   /**
    * Writes "key: value" lines, a key or value alone where the other is
    * null, and a blank line at the end.
    */
   public synchronized void print(PrintStream out) {
      for (int i = 0; i < keys.size(); i++) {
         String k = keys.get(i);
         String v = values.get(i);
         // Entries whose key and value are both null print nothing.
         if (k != null || v != null) {
            // Key "Host" with value "h" prints "Host: h"; a request line stored as a key alone
            // prints by itself.
            out.print((k == null ? v : v == null ? k : k + ": " + v) + "\r\n");
         }
      }
      // The blank line ends the header block.
      out.print("\r\n");
   }

   public Map<String, List<String>> getHeaders() {
      return getHeadersExcluding(new String[0]);
   }

   /**
    * Returns the headers as a map from key to values, leaving out the
    * given keys (any case) and entries without a value.
    */
   public synchronized Map<String, List<String>> getHeadersExcluding(String[] excluded) {
      Map<String, List<String>> map = new LinkedHashMap<String, List<String>>();
      next:
      for (int i = 0; i < keys.size(); i++) {
         String k = keys.get(i);
         for (int j = 0; j < excluded.length; j++) {
            // A null key never equals an excluded name, so a status line stays in the map under
            // the null key.
            if (excluded[j].equalsIgnoreCase(k)) {
               continue next;
            }
         }
         if (values.get(i) != null) {
            // Map keys keep their case and order of first appearance, so "Content-Type" and
            // "content-type" get separate lists.
            map.computeIfAbsent(k, key -> new ArrayList<String>()).add(values.get(i));
         }
      }
      return Collections.unmodifiableMap(map);
   }
}
