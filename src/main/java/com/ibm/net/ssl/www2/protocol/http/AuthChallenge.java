/*
 * Holds the value of one challenge header, which is null when that header is absent, and gives its
 * scheme name or hands the whole value to ChallengeParams.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.MimeHeaders;

/**
 * The challenge of a 401 or 407 response: the value of its
 * WWW-Authenticate or Proxy-Authenticate header.
 */
class AuthChallenge {

   private final String raw;

   AuthChallenge(String headerName, MimeHeaders headers) {
      raw = headers.findValue(headerName);
   }

   boolean isPresent() {
      return raw != null;
   }

   /** The scheme name, the first word of the challenge. */
   String getScheme() {
      // Splits at the first space or tab after trimming, so `Digest realm="x"` gives Digest; only
      // call this when isPresent is true.
      return raw.trim().split("[ \t]", 2)[0];
   }

   String getRaw() {
      return raw;
   }

   ChallengeParams getParams() {
      return new ChallengeParams(raw);
   }
}
