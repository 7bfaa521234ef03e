/*
 * Carries the rejected pattern as its message, so the error shows which pattern add() refused.
 */
package com.ibm.net.ssl.www2.protocol.https;

/**
 * Thrown when a host pattern given to HostPatternTable is not well formed.
 */
public class PatternException extends Exception {

   public PatternException(String pattern) {
      super(pattern);
   }
}
