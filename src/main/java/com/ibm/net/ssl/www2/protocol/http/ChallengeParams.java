/*
 * Parses the whole string once, in the constructor, into a map from lower-cased names to values,
 * which getValue() and findInt() then look up. A null string yields an empty map.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.util.HashMap;
import java.util.Map;

/**
 * The parameters of a challenge or of a Keep-Alive or Authentication-Info
 * header: a list of name=value or name="quoted value", separated by
 * commas. Words without a value, such as the leading scheme name, are
 * skipped. Names are matched in any case.
 */
class ChallengeParams {

   private final Map<String, String> params = new HashMap<String, String>();

   ChallengeParams(String s) {
      int i = 0;
      int n = s == null ? 0 : s.length();
      while (i < n) {
         // Skips the spaces, tabs and commas between parameters.
         while (i < n && " \t,".indexOf(s.charAt(i)) >= 0) {
            i++;
         }
         int start = i;
         // A name runs up to whitespace, a comma or '='.
         while (i < n && " \t,=".indexOf(s.charAt(i)) < 0) {
            i++;
         }
         String name = s.substring(start, i);
         while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            i++;
         }
         // A word not followed by '=' is dropped and parsing moves on. In 'Digest realm="x"',
         // "Digest" is skipped and "realm" is read next.
         if (i == n || s.charAt(i) != '=') {
            continue;
         }
         i++;
         while (i < n && (s.charAt(i) == ' ' || s.charAt(i) == '\t')) {
            i++;
         }
         StringBuilder value = new StringBuilder();
         if (i < n && s.charAt(i) == '"') {
            // In a quoted value a backslash makes the next character literal. The i++ after the
            // loop steps over the closing quote; without a closing quote the value runs to the
            // end.
            for (i++; i < n && s.charAt(i) != '"'; i++) {
               if (s.charAt(i) == '\\' && i + 1 < n) {
                  i++;
               }
               value.append(s.charAt(i));
            }
            i++;
         } else {
            // An unquoted value runs to the next comma and is trimmed, so "timeout=5, max=100"
            // gives "5" and "100".
            for (; i < n && s.charAt(i) != ','; i++) {
               value.append(s.charAt(i));
            }
         }
         // When a name repeats, the later value replaces the earlier one.
         params.put(name.toLowerCase(), value.toString().trim());
      }
   }

   String getValue(String name) {
      return params.get(name.toLowerCase());
   }

   int findInt(String name, int defaultValue) {
      try {
         // A missing name passes null to parseInt, which throws NumberFormatException, so the
         // default is returned as for a non-numeric value.
         return Integer.parseInt(getValue(name));
      } catch (NumberFormatException e) {
         return defaultValue;
      }
   }
}
