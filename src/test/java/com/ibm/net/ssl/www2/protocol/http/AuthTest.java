/*
 * Checks the HTTP authentication pieces: parsing of challenge parameters, the Basic header and the
 * cache of server authentication by path, and the NTLM exchange of Type 1, 2 and 3 messages, with
 * the jcifs library playing the server's part.
 */
package com.ibm.net.ssl.www2.protocol.http;

import static org.junit.Assert.*;

import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Base64;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import org.junit.Test;

public class AuthTest {

   @Test
   public void challengeParamsSkipTheSchemeAndUnquote() {
      // The quoted realm keeps its comma and loses the escaping backslashes; spaces around = are
      // allowed, names match in any case, and the leading scheme name is not a parameter.
      ChallengeParams p = new ChallengeParams("Digest realm=\"a, \\\"b\\\"\", NONCE = n1,qop=auth");
      assertEquals("a, \"b\"", p.getValue("realm"));
      assertEquals("n1", p.getValue("nonce"));
      assertEquals("auth", p.getValue("QOP"));
      assertNull(p.getValue("digest"));
      ChallengeParams keepAlive = new ChallengeParams("timeout=15, max=x");
      // findInt returns the parsed number, and returns the default both when the name is absent
      // and when its value, such as x, is not a number.
      assertEquals(15, keepAlive.findInt("timeout", 5));
      assertEquals(100, keepAlive.findInt("max", 100));
      assertEquals(5, keepAlive.findInt("absent", 5));
   }

   @Test
   public void basicHeaderValueAndPathCache() throws Exception {
      URL url = new URL("http://127.0.0.1/docs/a/page.html");
      BasicAuth basic = new BasicAuth(false, url, "realm",
            new PasswordAuthentication("Aladdin", "open sesame".toCharArray()));
      // The value is the Base64 of the user, a colon and the password.
      assertEquals("Basic QWxhZGRpbjpvcGVuIHNlc2FtZQ==", basic.getAuthHeader(url, "GET"));
      // The longest shared directory prefix, ending in a slash.
      assertEquals("/docs/", BasicAuth.commonPath("/docs/a/", "/docs/b/"));
      basic.addToCache();
      // An explicit port 80 finds the entry cached for the default port, and a path below the
      // cached one finds it, while /docs/other lies outside it.
      assertSame(basic, AuthScheme.getServerAuth(new URL("http://127.0.0.1:80/docs/a/b/other")));
      assertNull(AuthScheme.getServerAuth(new URL("http://127.0.0.1/docs/other")));
      basic.removeFromCache();
      assertNull(AuthScheme.getServerAuth(url));
   }

   @Test
   public void ntlmSendsType1ThenAnswersType2WithType3() throws Exception {
      NTLMAuthSequence seq = new NTLMAuthSequence("alice", "secret", "DOM");
      // Without a challenge, the header is a Base64 Type 1 message naming the supplied domain.
      Type1Message type1 = new Type1Message(Base64.getDecoder().decode(seq.getAuthHeader(null)));
      assertEquals("DOM", type1.getSuppliedDomain());
      // jcifs builds the server's Type 2 from the Type 1 with an 8-byte challenge; when it is
      // given back, the answer is a Type 3 for the same user and domain.
      Type2Message type2 = new Type2Message(type1, new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "DOM");
      String answer = seq.getAuthHeader(Base64.getEncoder().encodeToString(type2.toByteArray()));
      Type3Message type3 = new Type3Message(Base64.getDecoder().decode(answer));
      assertEquals("alice", type3.getUser());
      assertEquals("DOM", type3.getDomain());
   }

   @Test
   public void ntlmWithoutUserAnswersAnonymouslyAndANullDomainIsEmpty() throws Exception {
      Type2Message type2 = new Type2Message(new Type1Message(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, "DOM");
      String challenge = Base64.getEncoder().encodeToString(type2.toByteArray());
      // With no user, the answer is anonymous: an empty user name and an empty NT response.
      NTLMAuthSequence anonymous = new NTLMAuthSequence(null, null, null);
      // Only checks that the Type 1 parses.
      new Type1Message(Base64.getDecoder().decode(anonymous.getAuthHeader(null)));
      Type3Message type3 = new Type3Message(Base64.getDecoder().decode(anonymous.getAuthHeader(challenge)));
      assertEquals("", type3.getUser());
      assertEquals(0, type3.getNTResponse().length);
      // A null domain goes out as an empty one.
      type3 = new Type3Message(Base64.getDecoder().decode(new NTLMAuthSequence("alice", "secret", null).getAuthHeader(challenge)));
      assertEquals("alice", type3.getUser());
      assertEquals("", type3.getDomain());
   }
}
