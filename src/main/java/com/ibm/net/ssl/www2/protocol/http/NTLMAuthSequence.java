/*
 * getAuthHeader() is called twice in one exchange: first with null for the type 1 message, then
 * with the server's base64 type 2 token for the type 3 message. Only the credentials are stored,
 * so each call builds its message anew from its argument. A null domain is kept as an empty
 * string.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.util.Base64;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * The NTLM exchange of one connection: the type 1 message first, then the
 * type 3 answer to the server's type 2 challenge, each in base64. The
 * messages are built by jcifs from the given credentials.
 */
class NTLMAuthSequence {

   private final String user;
   private final String password;
   private final String domain;

   NTLMAuthSequence(String user, String password, String domain) {
      this.user = user;
      this.password = password;
      this.domain = domain == null ? "" : domain;
   }

   /**
    * Returns the type 1 message when serverToken is null, else the type 3
    * answer to the type 2 message in serverToken: without a user, an
    * anonymous one, with an empty user name and no responses.
    */
   String getAuthHeader(String serverToken) throws IOException {
      byte[] message;
      if (serverToken == null) {
         // The workstation argument is null; only the default flags and the domain go into the
         // message.
         message = new Type1Message(Type1Message.getDefaultFlags(), domain, null).toByteArray();
      } else {
         // Whitespace around the token is trimmed before base64 decoding; text that is not base64
         // makes the decoder throw IllegalArgumentException.
         Type2Message type2 = new Type2Message(Base64.getDecoder().decode(serverToken.trim()));
         message = (user == null
               ? new Type3Message(Type3Message.getDefaultFlags(type2), null, null, domain, "", null)
               : new Type3Message(type2, password, domain, user, null, Type3Message.getDefaultFlags(type2))).toByteArray();
      }
      return Base64.getEncoder().encodeToString(message);
   }
}
