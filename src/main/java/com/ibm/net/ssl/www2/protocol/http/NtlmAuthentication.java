package com.ibm.net.ssl.www2.protocol.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;

class NtlmAuthentication extends AuthScheme 
{
  	/*
	 * Authentication scheme name.
	 */
	static char NTLM_SCHEME = 'N';
  
  	/**
  	 * Set true only when the OS name and version checks pass and a further system property
  	 * compares at or above a fixed string.
  	 */
  	static boolean ntlmAvailable;
	/**
	 * Cleared when a certain system property is set; then no library is loaded and defaultDomain
	 * stays null.
	 */
	static boolean nativeLibEnabled;
	
	/*
	 * Credentials, if any.
	 */
	PasswordAuthentication credentials;
  
	/*
	 * User's login name, domain and password.
	 */
	String username;
	String domain;
	String password;
	
	private String hostName; /* local computer hostname */
  	private static String defaultDomain;
  
  	static {
	  	ntlmAvailable = false;
		nativeLibEnabled = true;
		
		// Returns null as soon as any check fails, leaving defaultDomain null. Otherwise it loads
		// the library and uses a domain property, or a fixed fallback when that is absent.
		defaultDomain = (String)AccessController.doPrivileged (new PrivilegedAction() {
			public Object run() {
				String os = System.getProperty (decode (""));
		        String osVersion = System.getProperty (decode (""));
				if (os.toUpperCase ().startsWith (decode ("")))
					if (osVersion.equals (decode (""))
              		|| osVersion.equals (decode (""))
          			|| osVersion.equals (decode (""))) {
						ntlmAvailable = true;
          			}

				if (!ntlmAvailable) return null;
		
		    	// The true branch is an empty statement; compareTo is a lexicographic String
		    	// comparison.
		    	if (System.getProperty (decode (""))
                              .compareTo (decode (""))
                          >= 0);
		      			else ntlmAvailable = false;

		    	if (!ntlmAvailable) return null;
		
        		if (System.getProperty (decode ("")) == null);
        			else nativeLibEnabled = false;

		    	if (!nativeLibEnabled) return null;

        		System.loadLibrary (decode (""));
		
        		String domain = System.getProperty (decode (""));
				if (domain == null) return (decode (""));
				else return domain;
      		}

			// XORs each character with one of five values chosen by position j % 5.
			private String decode (String s)
			{
				char[] cs = s.toCharArray ();
				int length = cs.length;
				int j = 0;

				do {
					char d;
					
					switch (j % 5) {
						case 0:
							d = 68;
							break;
					
						case 1:
							d = 125;
							break;
					
						case 2:
							d = 100;
							break;
					
						case 3:
							d = 42;
							break;
					
						default:
							d = 42;
							break;
					}
					
					cs[j] = (char)(cs[j] ^ d);
					j++;
				} while (j < length);
				
				return new String (cs);
			}
		});
	}
	
	
  	/**
  	 * Upper-cases the local host name, using a fixed fallback on UnknownHostException, and keeps
  	 * only the text before the first dot, so "PC1.CORP.LOCAL" becomes "PC1".
  	 */
  	private void resolveHostName () 
  	{
    	hostName = (String)AccessController.doPrivileged (new PrivilegedAction() {
      		public Object run () {
      			String hName;
      			try {
        			hName = InetAddress.getLocalHost ().getHostName ().toUpperCase ();
      			} 
      			catch (UnknownHostException e) {
        			hName = decode ("");
      			}
	
				return hName;
	        }

			private String decode (String s)
			{
				char[] cs = s.toCharArray ();
				int length = cs.length;
				int j = 0;

				do {
					char d;
					
					switch (j % 5) {
						case 0:
							d = 64;
							break;
					
						case 1:
							d = 28;
							break;
					
						case 2:
							d = 1;
							break;
					
						case 3:
							d = 118;
							break;
					
						default:
							d = 5;
							break;
					}
					
					cs[j] = (char)(cs[j] ^ d);
					j++;
				} while (j < length);
				
				return new String (cs);
			}
		});

    	int dot = hostName.indexOf ('.');
    	if (dot != -1) hostName = hostName.substring (0, dot);
  	}
  
  
  	public NtlmAuthentication (boolean isProxy, URL url, PasswordAuthentication credentials) 
  	{
    	// NTLM uses an empty realm.
    	super (isProxy? 'p': 's', NTLM_SCHEME, url, "");
    	setCredentials (credentials);
  	}


	private void setCredentials (PasswordAuthentication credentials) 
	{
	    this.credentials = credentials;
	
	    if (credentials != null) {
	      	String qualifiedUser = credentials.getUserName ();
	      	int i = qualifiedUser.indexOf ('\\');
	      	
	      	if (i == -1) {
	        	this.username = qualifiedUser;
	        	this.domain = defaultDomain;
	      	} 
	      	else {
	        	this.domain = qualifiedUser.substring (0, i).toUpperCase ();
	        	this.username = qualifiedUser.substring (i + 1);
	      	}
	      
	      	this.password = new String (credentials.getPassword ());
	    } 
	    else {
	      	this.username = null;
	      	this.domain = null;
	      	this.password = null;
	    }
	
	    resolveHostName ();
	}

  
  	public NtlmAuthentication (boolean isProxy, String host, int port, PasswordAuthentication credentials) 
  	{
		super (isProxy? 'p': 's', NTLM_SCHEME, host, port, "");
		setCredentials (credentials);
  	}
 
 
	/**
	 * False because a header can be produced only inside the challenge exchange in
	 * addAuthorization.
	 */
	boolean supportsPreemptiveAuthorization () 
	{
		return false;
  	}
 
 
  	static boolean isNtlmAvailable () 
  	{
  		return ntlmAvailable;
  	}
  
  
  	static boolean isNativeLibEnabled () 
  	{
  		return nativeLibEnabled;
  	}
  
  
 	String getHeaderName () 
 	{
		return (type == 's')? decode (""): decode ("");
  	}


  	String getAuthHeader (URL url, String method) 
  	{
    	throw new RuntimeException (decode (""));
  	}

 
  	boolean isAuthorizationStale (String challenge) 
  	{
    	return false; 
  	}
  
  	
  	/**
  	 * The sequence object is stored on conn.authState and reused for later challenges on the same
  	 * connection. The challenge text after its first five characters is passed only when the
  	 * challenge is longer than six; otherwise null is passed. An IOException yields false.
  	 */
  	synchronized boolean addAuthorization (SslHttpConnection conn, ChallengeParams cp, String challenge) 
  	{
		try {
    		if (!ntlmAvailable) return false;
    	
    		NTLMAuthSequence authSeq = (NTLMAuthSequence)conn.authState;
    		if (authSeq == null) {
    			authSeq = new NTLMAuthSequence (username, password, domain);
    			conn.authState = authSeq;
    		}

    		String headerValue = new StringBuffer (decode ("")).append (authSeq.getAuthHeader ((challenge.length () > 6) ? (challenge.substring (5)): null)).toString ();
    		conn.setHeaderInternal (getHeaderName (), headerValue);
    		return true;
		} 
		catch (IOException e) {
			return false;
		}
  	}


  	public void verifyServerResponse (String authInfo, String method, URL uri) throws IOException 
  	{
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
					d = 33;
					break;
			
				case 1:
					d = 59;
					break;
			
				case 2:
					d = 60;
					break;
			
				case 3:
					d = 76;
					break;
			
				default:
					d = 48;
					break;
			}
			
			cs[j] = (char)(cs[j] ^ d);
			j++;
		} while (j < length);
		
		return new String (cs);
	  }
}
