/*
 * Builds and checks HTTP Digest authorization values for one connection target. A DigestState,
 * which may be shared, holds the session values: server nonce, opaque, algorithm, qop flag, a
 * client nonce with a use counter, and a cached HA1. addAuthorization copies challenge parameters
 * into that state. computeResponse then draws the next cnonce and count, hashes them through
 * computeDigest and hexDigest, and the result is set as a header on the connection; getAuthHeader
 * reuses that path for preemptive requests. verifyServerResponse recomputes the digest with
 * isRequest false, compares it with the server's value, and takes up any new nonce offered.
 */
package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Random;
import java.util.StringTokenizer;

class DigestAuthentication extends AuthScheme 
{
    /*
     * Authentication scheme name.
     */
    static final char DIGEST_SCHEME = 'D';


    /*
     * Scheme name that starts the authorization header value.
     */
	private String schemeName;
   
	/*
     * Credentials, if any.
     */
	PasswordAuthentication credentials;
   
	/*
     * Cached digest information
     */
	DigestState session;

	/**
	 * Indexed by nybble value 0 to 15 in hexDigest, so each digest byte becomes two lowercase
	 * characters.
	 */
	private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
	/**
	 * Indexed by the length of a hex count string (0 to 7) to get the prefix placed before it;
	 * index 7 holds an empty string.
	 */
	private static final String[] HEX_PADDING = {
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			decode(""),
			""};

	
	/**
	 * Mutable digest session values kept between requests; most accessors lock the instance so
	 * nonce counting and HA1 caching stay consistent across threads.
	 */
	static class DigestState 
	{
		private boolean  qopAuth = false;

		/**
		 * Uses of the current cnonce handed out by nextCnonce; regenerateCnonce resets it to 0.
		 */
		private int nonceCount;
		private String cnonce;
		private String opaque = null;
		private String algorithm = null;
		private String cachedHA1 = null;
		private String serverNonce = null;
		/**
		 * True whenever cachedHA1 may be out of date. A new cnonce or a new server nonce sets it,
		 * and only setCachedHA1 clears it, so getCachedHA1 returns null until a fresh HA1 is
		 * stored.
		 */
		private boolean cachedHA1Invalid = true;
		
		/*
		* Defaults, overridable using system properties.
		*/
		private static int DEFAULT_NONCE_COUNT = 5;		/* high water mark */

		/**
		 * Upper bound on uses of one cnonce, read once from an Integer system property in a
		 * privileged block. Integer.getInteger yields null when the property is absent or not an
		 * integer, and then DEFAULT_NONCE_COUNT (5) is used; that field is declared earlier, so it
		 * is already set here.
		 */
		private static int MAX_NONCE_COUNT = (Integer)AccessController.doPrivileged (new PrivilegedAction() {
			public Object run() {
				Integer integer = Integer.getInteger (decode (""));
				if (integer == null)
					return new Integer (DigestState.getDefaultNonceCount ());
				else
					return integer;
			}
			
			// XORs each character with one of five values chosen by position j % 5; applying it
			// twice gives back the input.
			private String decode (String s)
			{
				char[] cs = s.toCharArray ();
				int length = cs.length;
				int j = 0;

				do {
					char d;
					
					switch (j % 5) {
						case 0:
							d = 72;
							break;
					
						case 1:
							d = 87;
							break;
					
						case 2:
							d = 94;
							break;
					
						case 3:
							d = 38;
							break;
					
						default:
							d = 23;
							break;
					}
					
					cs[j] = (char)(cs[j] ^ d);
					j++;
				} while (j < length);
				
				return new String (cs); 
			}
		});

		
		/**
		 * Length in characters; each random byte yields two letters, so regenerateCnonce draws 20
		 * bytes.
		 */
		private static final int CNONCE_LENGTH = 40;
		private static Random random = new SecureRandom ();


		/**
		 * Makes a first cnonce at once, so cnonce is non-null from construction on.
		 */
		DigestState () 
		{
			regenerateCnonce ();
			qopAuth = false;
			opaque = algorithm = cachedHA1 = serverNonce = null;
		} 
	 
	 	
		boolean isQopAuth () 
		{
			return qopAuth; 
		}
	
	
		synchronized int getNonceCount () 
		{
			return nonceCount;
		}


		/**
		 * Returns the current cnonce and counts one use. Once MAX_NONCE_COUNT uses are reached, a
		 * new cnonce is made first. With the default 5, calls see counts 1 to 5, then the sixth
		 * call gets a new cnonce with count 1.
		 */
		synchronized String nextCnonce () 
		{
			if (nonceCount >= MAX_NONCE_COUNT)
				regenerateCnonce ();
			
			nonceCount++;
			return cnonce;
		} 


		synchronized void regenerateCnonce () 
		{
			byte raw[] = new byte[CNONCE_LENGTH / 2];
			char nybbles[] = new char[CNONCE_LENGTH];  
	
			random.nextBytes (raw);
			for (int i = 0; i < raw.length; i++) {
				// Shifts the signed byte into 0..255, then maps the high and low nybbles to
				// 'A'..'P'; for example byte -1 gives 127, which becomes 'H' (7) and 'P' (15).
				int value = raw[i] + 128;
				nybbles[(2 * i) + 0] = (char) ('A' + (value / 16));
				nybbles[(2 * i) + 1] = (char) ('A' + (value % 16));
			}
	
			cnonce = new String (nybbles, 0, nybbles.length);
			// A new cnonce restarts counting and invalidates HA1, because the session-variant HA1
			// in computeDigest includes the cnonce.
			nonceCount = 0;
			cachedHA1Invalid = true;
		}


		/**
		 * Splits on spaces only and sets qopAuth as soon as one token matches case-insensitively;
		 * a null value or no match leaves it false.
		 */
		synchronized void parseQop (String qop) 
		{
			if (qop != null) {
				StringTokenizer st = new StringTokenizer (qop, " ");
				while (st.hasMoreTokens ()) {
					String s = st.nextToken ();
					if (s.equalsIgnoreCase (decode (""))) {
						qopAuth = true;
						return;
					}
				}
			}

			qopAuth = false;
		}


		synchronized String getOpaque() 
		{
			return opaque;
		}


		synchronized void setOpaque(String opaque) 
		{
			this.opaque = opaque;
		}


		synchronized String getServerNonce() 
		{
			return serverNonce;
		}


		synchronized void setServerNonce(String serverNonce) 
		{
			this.serverNonce = serverNonce;
			cachedHA1Invalid = true;
		}


		synchronized String getCachedHA1() 
		{
			if (cachedHA1Invalid)
				return null;
			else return cachedHA1;
		}


		synchronized void setCachedHA1(String cachedHA1) 
		{
			this.cachedHA1 = cachedHA1;
			cachedHA1Invalid = false;
		}


		synchronized String getAlgorithm() 
		{
			return algorithm;
		}


		synchronized void setAlgorithm(String algorithm) 
		{
			this.algorithm = algorithm;
		}
	
	
		static int getDefaultNonceCount () 
		{
			return DEFAULT_NONCE_COUNT;
		}


		/**
		 * Reads the field directly without taking the instance lock.
		 */
		static String serverNonceOf (DigestState digestState) 
		{
			return digestState.serverNonce;
		}


		static String cnonceOf (DigestState digestState) 
		{
			return digestState.cnonce;
		}


		private static String decode (String s)
		{
			char[] cs = s.toCharArray ();
			int length = cs.length;
			int j = 0;

			do {
				char d;
				
				switch (j % 5) {
					case 0:
						d = 31;
						break;
				
					case 1:
						d = 42;
						break;
				
					case 2:
						d = 34;
						break;
				
					case 3:
						d = 40;
						break;
				
					default:
						d = 26;
						break;
				}
				
				cs[j] = (char)(cs[j] ^ d);
				j++;
			} while (j < length);
			
			return new String (cs); 
		}
	}


	/**
	 * 'p' marks a proxy and 's' a server; type later selects the header name.
	 */
	public DigestAuthentication (boolean isProxy, URL url, String realm, String schemeName, PasswordAuthentication credentials, DigestState digestState) 
	{
		super (isProxy? 'p': 's', DIGEST_SCHEME, url, realm);
	
		this.schemeName = schemeName;
		this.credentials = credentials;
		this.session = digestState;
	} 


	public DigestAuthentication (boolean isProxy, String host, int port, String realm, String schemeName, PasswordAuthentication credentials, DigestState digestState) 
	{
		super (isProxy? 'p': 's', DIGEST_SCHEME, host, port, realm);
	
		this.schemeName = schemeName;
		this.credentials = credentials;
		this.session = digestState;
	} 


	/**
	 * True lets the caller send getAuthHeader before any challenge arrives, using the values
	 * already in the session.
	 */
	boolean supportsPreemptiveAuthorization () 
	{
		return true;
	}


	String getHeaderName () 
	{
		return (type == 's')? decode (""): decode ("");
	}


	/**
	 * Uses the URL's path plus query as the digest uri, and advances the cnonce count like any
	 * other response.
	 */
	String getAuthHeader (URL url, String method) 
	{
		return computeResponse (url.getFile(), method);
	}


	/**
	 * Returns true only when the first parameter equals the expected token exactly and a nonempty
	 * server nonce is present. That nonce replaces the session's nonce and invalidates the cached
	 * HA1, so the next computeResponse uses it.
	 */
	boolean isAuthorizationStale (String challenge) 
	{
		ChallengeParams cp = new ChallengeParams (challenge);
	
		String stale = cp.getValue (decode (""));
		if (stale == null || !stale.equals (decode (""))) return false;
	
		String serverNonce = cp.getValue (decode (""));
		if (serverNonce == null || "".equals (serverNonce)) return false;
	
		session.setServerNonce (serverNonce);
		return true;
	}


	boolean addAuthorization (SslHttpConnection conn, ChallengeParams cp, String challenge) 
	{
		// The session is updated before the checks below, so a challenge that is rejected still
		// changes the shared state.
		session.setServerNonce (cp.getValue (decode (""))); 
		session.setOpaque (cp.getValue (decode ("")));
		session.parseQop (cp.getValue (decode (""))); 
	
		String uri = conn.getURL ().getFile ();
	
		// Missing nonce, scheme name, credentials or realm means no header is set and false is
		// returned.
		if (DigestState.serverNonceOf (session) == null || schemeName == null || credentials == null || realm == null) return false;
	
		// Title-case the scheme name.
		if (schemeName.length () >= 1)
			schemeName = new StringBuffer (""+Character.toUpperCase (schemeName.charAt (0))).append (schemeName.substring (1).toLowerCase ()).toString ();
	
       	String algorithm = cp.getValue (decode (""));
       	// An absent or empty algorithm parameter falls back to a fixed default name.
       	if (algorithm == null || "".equals (algorithm)) algorithm = decode ("");
       	session.setAlgorithm (algorithm);
	
       	// With qop in effect, each new challenge starts a fresh cnonce, so the count sent restarts
       	// at 1.
       	if (session.isQopAuth ()) session.regenerateCnonce ();
       	
       	// Compute the response value after the side effects above. 
       	String value = computeResponse (uri, conn.getMethod ());
       	// A null value means MessageDigest did not know the algorithm; the header is left unset.
       	if (value != null) {
       		conn.setHeaderInternal (getHeaderName (), value);
       		return true;
       	}
       	
       	return false;
	}


	/**
	 * nextCnonce is called before getNonceCount, so the count read already includes this request.
	 */
	private String computeResponse (String uri, String method) 
	{
		char[] password = credentials.getPassword ();
		boolean qopAuth = session.isQopAuth ();
		String opaque = session.getOpaque ();
		String cnonce = session.nextCnonce ();
		String serverNonce = session.getServerNonce ();
		String algorithm = session.getAlgorithm ();
		int nonceCount = session.getNonceCount ();
		String nonceCountHex = null;
	
		// The count is written as lowercase hex and prefixed from HEX_PADDING by its length; for
		// example count 3 gives "3" of length 1, so HEX_PADDING[1] is placed before it.
		if (nonceCount != -1) {
			nonceCountHex = Integer.toHexString (nonceCount).toLowerCase ();
	
			int length = nonceCountHex.length ();
			if (length < 8) nonceCountHex = new StringBuffer (HEX_PADDING[length]).append (nonceCountHex).toString ();
		}
	
		String response;
		try {
	    	response = computeDigest (true, credentials.getUserName(), password, realm, method, uri, serverNonce, cnonce, nonceCountHex);
	    } 
	    catch (NoSuchAlgorithmException e) {
	    	return null;
	    }
	
	    // Fields are added in a fixed order: scheme, user, realm, server nonce, uri, response,
	    // algorithm. Opaque is added only when non-null, the count and cnonce only when a cnonce
	    // exists, and the qop part only when qopAuth is set.
	    String value = new StringBuffer ().append (schemeName).append (decode ("")).append (credentials.getUserName()).append (decode ("")).append (realm).append (decode ("")).append (serverNonce).append (decode ("")).append (uri).append (decode ("")).append (response).append (decode ("")).append (algorithm).toString ();
	     
	    if (opaque != null) value = new StringBuffer (value).append (decode ("")).append (opaque).toString ();
	
	    if (cnonce != null) {
	    	value = new StringBuffer (value).append (decode ("")).append (nonceCountHex).append (decode ("")).append (cnonce).toString ();
	    }
	
	    if (qopAuth) value = new StringBuffer (value).append (decode ("")).toString ();
	
	    return new StringBuffer (value).append ("").toString ();
	}


	/**
	 * Reads the cnonce through cnonceOf rather than nextCnonce, so checking does not advance the
	 * count. Throws ProtocolException for a null authInfo, a missing or unequal response value, or
	 * an unknown algorithm; a nonempty next nonce replaces the session's nonce.
	 */
	public void verifyServerResponse (String authInfo, String method, URL uri) throws IOException 
	{
		String uriPath = uri.getFile ();
		char[] password = credentials.getPassword ();
		String username = credentials.getUserName ();
		String cnonce = DigestState.cnonceOf (session);
		String serverNonce = session.getServerNonce ();
		int nonceCount = session.getNonceCount ();
		String nonceCountHex = null;
	
		if (authInfo == null) throw new ProtocolException (decode (""));
		
		if (nonceCount != -1) {
			nonceCountHex = Integer.toHexString (nonceCount).toUpperCase ();
			
			int length = nonceCountHex.length ();
			if (length < 8) nonceCountHex = new StringBuffer (HEX_PADDING[length]).append (nonceCountHex).toString ();
		}
		
	 	try {
	      	String expected = computeDigest (false, username, password, realm, method, uriPath, serverNonce, cnonce, nonceCountHex);
		
	     	ChallengeParams cp = new ChallengeParams (authInfo);
		
	    	String response = cp.getValue (decode (""));
		
	     	if (response == null) throw new ProtocolException (decode (""));
			if (!response.equals (expected)) throw new ProtocolException (decode (""));
		
			String nextNonce = cp.getValue (decode (""));
			if (nextNonce != null && !"".equals (nextNonce)) session.setServerNonce (nextNonce);
	    }
	    catch (NoSuchAlgorithmException e) {
			throw new ProtocolException (decode (""));
		}
	}


	/**
	 * Expects the session algorithm to be set already, as addAuthorization does. A
	 * case-insensitive match on the session-variant name picks a different digest algorithm and
	 * caches HA1 until the cnonce or server nonce changes.
	 */
	private String computeDigest (boolean isRequest, String username, char[] password, String realm, String method, String uriPath, String serverNonce, String cnonce, String nonceCountHex) throws NoSuchAlgorithmException 
	{
		String algorithm = session.getAlgorithm ();
	
		boolean md5sess = algorithm.equalsIgnoreCase (decode (""));
		MessageDigest md = MessageDigest.getInstance (md5sess ? decode (""): algorithm);
	
		String ha1 = null;
	
		if (md5sess) {
	    	// HA1 over the hash of username, realm and password, plus server nonce and cnonce; cached in the session
			ha1 = session.getCachedHA1 ();
	    	// The inner hash covers user, realm and password; the outer hash adds server nonce and
	    	// cnonce.
	    	if (ha1 == null) {
	    		String a1 = new StringBuffer ().append (username).append ("").append (realm).append ("").toString ();
	    		String hash = hexDigest (a1, password, md);
	    		a1 = new StringBuffer (hash).append ("").append (serverNonce).append ("").append (cnonce).toString ();
	    		ha1 = hexDigest (a1, null, md);
	    		session.setCachedHA1 (ha1);
	    	}
		} 
		else {
	    	// HA1 over username, realm and password
	    	String a1 = new StringBuffer ().append (username).append ("").append (realm).append ("").toString ();
	    	ha1 = hexDigest (a1, password, md);
		}
	
		String a2 = null;
	
		// Request digests include the method; response checking (isRequest false) hashes without
		// it.
		if (isRequest) {
	    	// HA2 over method and URI
	    	a2 = new StringBuffer ().append (method).append ("").append (uriPath).toString ();
		} 
		else {
			// HA2 over the URI alone
			a2 = new StringBuffer ("").append (uriPath).toString ();
		}
	
		String ha2 = hexDigest (a2, null, md);
		   
	    // With qop, the final hash also covers the hex count and cnonce; without it, only HA1,
	    // server nonce and HA2.
	    if (session.isQopAuth ()) {
	       	String value = new StringBuffer (ha1).append ("").append (serverNonce).append ("").append (nonceCountHex).append ("").append (cnonce).append (decode ("")).append (ha2).toString ();
	        return hexDigest (value, null, md);
	    }
	    else {
	    	String value = new StringBuffer (ha1).append ("").append (serverNonce).append ("").append (ha2).toString ();
	        return hexDigest (value, null, md);
	    }
	}


	/**
	 * Encodes the text in a named charset and falls back to the platform default on any exception.
	 * Password chars are cut to their low 8 bits and the temporary bytes are zeroed. digest()
	 * resets the MessageDigest, so one instance serves successive calls; for example byte 0x3C
	 * gives "3c".
	 */
	private String hexDigest (String string, char[] password, MessageDigest messageDigest) 
	{
		try {
			messageDigest.update (string.getBytes (decode ("")));
		} 
		catch (Exception e) {
			messageDigest.update (string.getBytes ());
		}
	
		if (password != null) {
			byte[] bytes = new byte[password.length];
			for (int i = 0; i < password.length; i++) bytes[i] = (byte) password[i];
			messageDigest.update (bytes);
			Arrays.fill (bytes, (byte) 0);
		}
		
		byte[] bytes = messageDigest.digest ();
   
		StringBuffer sb = new StringBuffer (bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append (HEX_DIGITS[(bytes[i] >>> 4) & 0x0F]);
		    sb.append (HEX_DIGITS[bytes[i] & 0x0F]);
		}
		
		return sb.toString ();
	}

	
	/**
	 * Same XOR scheme as the nested helpers, with this class's five key values cycling by j % 5.
	 */
	private static String decode (String s)
	{
		char[] cs = s.toCharArray ();
		int length = cs.length;
		int j = 0;

		do {
			char d;
			
			switch (j % 5) {
				case 0:
					d = 31;
					break;
			
				case 1:
					d = 17;
					break;
			
				case 2:
					d = 123;
					break;
			
				case 3:
					d = 13;
					break;
			
				default:
					d = 62;
					break;
			}
			
			cs[j] = (char)(cs[j] ^ d);
			j++;
		} while (j < length);
		
		return new String (cs); 
	}
}
