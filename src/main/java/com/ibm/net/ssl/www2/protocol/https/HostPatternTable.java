/*
 * add() checks a pattern, then stores it lower-cased in one list and its value in a parallel list,
 * so index i of each belongs together. match() lower-cases the host and scans in the order
 * patterns were added, so an earlier match wins over a later one.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of host patterns, each with a value. A pattern is a host name or
 * address, or one with a single '*' at its start ("*.example.com") or at
 * its end ("192.168.*") standing for any run of characters.
 */
public class HostPatternTable {

   private final List<String> patterns = new ArrayList<String>();
   private final List<Object> values = new ArrayList<Object>();

   public synchronized void add(String pattern, Object value) throws PatternException {
      int star = pattern.indexOf('*');
      // Rejects an empty pattern, more than one '*', or a '*' with characters on both sides; "a*b"
      // has star 1 and length-1 of 2, so it throws.
      if (pattern.length() == 0 || star != pattern.lastIndexOf('*')
            || (star > 0 && star < pattern.length() - 1)) {
         throw new PatternException(pattern);
      }
      patterns.add(pattern.toLowerCase());
      values.add(value);
   }

   /**
    * Returns the value of the first pattern that matches the host, or null.
    */
   public synchronized Object match(String host) {
      host = host.toLowerCase();
      for (int i = 0; i < patterns.size(); i++) {
         String p = patterns.get(i);
         if (p.startsWith("*") ? host.endsWith(p.substring(1))
               : p.endsWith("*") ? host.startsWith(p.substring(0, p.length() - 1))
               : host.equals(p)) {
            return values.get(i);
         }
      }
      return null;
   }
}
