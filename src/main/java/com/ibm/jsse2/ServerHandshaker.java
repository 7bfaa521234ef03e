/*
 * Runs the server side of an SSL/TLS handshake. processMessage takes each incoming client
 * handshake message, checks its order against handshakeStatus and hands it to a handler.
 * handleClientHello settles the protocol version, renegotiation rules, session resumption and the
 * cipher suite, then writes the server's flight to outputBuffer. tryCipherSuite fills
 * serverPrivateKey, serverCertChain and the ephemeral key fields, which later build
 * ServerKeyExchange and decrypt ClientKeyExchange. When delegateTasks is set, costly steps go into
 * pendingTasks or pendingVerifiers as inner Runnable tasks. performRead and performWrite then
 * resume by lastHandshakeType and return engine statuses asking the caller to run tasks, wrap or
 * unwrap.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Uses the handshake state inherited from AbstractHandshake (handshakeStatus, lastHandshakeType,
 * inputBuffer, outputBuffer, handshakeHash, sessionInfo, pendingTasks) and only adds the
 * server-specific decisions.
 */
final class ServerHandshaker extends AbstractHandshake
{
    // is the server going to require the client to authenticate?
    // 0: no, 1: requested, 2: required
    private byte clientAuth;

    /**
     * Set only by loadServerCredentials. It stays null for anonymous Diffie-Hellman suites, and
     * handleClientHello and performRead throw if its presence does not match the chosen key
     * exchange.
     */
    private X509Certificate[] serverCertChain;
    /**
     * Starts as the certificate's private key, which signs ServerKeyExchange. For RSA suites that
     * send an ephemeral key it is then replaced by ephemeralPrivateKey, so the ClientKeyExchange
     * in processMessage is decrypted with the ephemeral key.
     */
    private PrivateKey serverPrivateKey;

    /**
     * Set to true only in the lenient pass of tryCipherSuite for RSA suites. It decides whether an
     * RSA ServerKeyExchange carrying the ephemeral public key is written.
     */
    private boolean ephemeralKeyUsed = false;
    /**
     * Set after a client certificate chain is accepted and cleared by handleCertificateVerify.
     * processFinished fails with alert 40 while it is still set, so a client that sends a
     * certificate must also send CertificateVerify before Finished.
     */
    private boolean certVerifyPending = false;
    /**
     * Ephemeral RSA pair from generateEphemeralKey. The private half replaces serverPrivateKey
     * once ServerKeyExchange is built.
     */
    private PrivateKey		ephemeralPrivateKey;
	private PublicKey		ephemeralPublicKey;
	/**
	 * Diffie-Hellman agreement from createEphemeralKeys. It supplies the server's public value in
	 * ServerKeyExchange and later computes the premaster secret from the client's value.
	 */
	private DhKeyAgreement		ephemeralKeys;
    /**
     * The version offered in ClientHello. It is kept apart from the negotiated protocolVersion
     * because RsaClientKeyExchange receives both.
     */
    private ProtocolVersion		clientHelloVersion;
    /**
     * Verifications deferred because the master secret was not ready when the message arrived.
     * performRead and performWrite look them up by key, run them and remove them.
     */
    private HashMap pendingVerifiers = new HashMap();
	final boolean flagOn = true;
	final boolean flagOff = false;

	/**
	 * Fixed at construction. It selects the renegotiation branches in handleClientHello and the
	 * certificate-hash comparison in handleClientCertificate.
	 */
	private boolean isRenegotiation;

	// Strings are stored XOR-ed with a repeating five-value key.
	static private String unscrambleString(String input) {
		// Works on a char array so each position can be replaced in place before a new String is
		// built.
		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// The key for position i is chosen by i mod 5. For example, position 7 gives 7 mod 5 =
			// 2 and uses the third value, 18. Applying the same function twice restores the input
			// because XOR with the same key undoes itself.
			switch (i % 5) {
				case 0 : key = 116; break;
				case 1 : key = 24; break;
				case 2 : key = 18; break;
				case 3 : key = 37; break;
				default : key = 103; break;
			}
			// The XOR yields an int, so the cast back to char is required to store it.
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

	// Same scheme as unscrambleString, with the key used by PremasterSecretTask.
	static private String unscramblePremasterString(String input) {
		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// At position 0 the key is 25, at position 5 again 25, and so on every five
			// characters.
			switch (i % 5) {
				case 0 : key = 25; break;
				case 1 : key = 105; break;
				case 2 : key = 44; break;
				case 3 : key = 87; break;
				default : key = 8; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

	// Same scheme as unscrambleString, with the key used by ClientCertTrustTask.
	static private String unscrambleTrustString(String input) {
		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// At position 3 the key is 21, the fourth value in the cycle.
			switch (i % 5) {
				case 0 : key = 121; break;
				case 1 : key = 53; break;
				case 2 : key = 62; break;
				case 3 : key = 21; break;
				default : key = 10; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

	// Same scheme as unscrambleString, with the key used by IssuerListTask.
	static private String unscrambleIssuerString(String input) {
		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// At position 9 the key is 25, because 9 mod 5 = 4 selects the last value.
			switch (i % 5) {
				case 0 : key = 108; break;
				case 1 : key = 36; break;
				case 2 : key = 105; break;
				case 3 : key = 62; break;
				default : key = 25; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

	// Same scheme as unscrambleString, with the key used by HandshakeProcessTask.
	static private String unscrambleHelloString(String input) {
		char[] chars = input.toCharArray();
		int length = chars.length;
		int i = 0;
		do {
			int key;
			// At position 1 the key is 96, and it repeats at positions 6, 11 and so on.
			switch (i % 5) {
				case 0 : key = 74; break;
				case 1 : key = 96; break;
				case 2 : key = 24; break;
				case 3 : key = 15; break;
				default : key = 79; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return new String(chars);
	}

    ServerHandshaker(Connection c, ProtocolLayer protocolLayer,
		     ProtocolList enabledProtocols, byte clientAuth,
		     boolean isRenegotiation)
    {
    	// The superclass receives only whether any client authentication is in effect. The byte is
    	// kept here to tell requested (1) from required (2).
    	super(c, protocolLayer, enabledProtocols, clientAuth != 0, false);
        this.clientAuth = clientAuth;
        this.isRenegotiation = isRenegotiation;
    }

    /**
     * Set the clientAuth value
     */
    void setClientAuth(byte clientAuth) 
    {
        // Affects only messages handled afterwards. For example, processMessage checks clientAuth
        // when a Certificate message arrives, and handleWarningAlert checks it for alert 41.
        this.clientAuth = clientAuth;
    }

    /*
     * Obtain an ephemeral RSA key pair; returns false if none is available.
     */
    private boolean generateEphemeralKey(boolean usingExport)
    {
		// Asks the shared ephemeral key manager for a pair, with usingExport passed so it can
		// return an export-sized key. A null result makes the caller reject the suite.
		KeyPair keypair = protocolLayer.getEphemeralKeyManager().getKeyPair(usingExport,
				protocolLayer.getSecureRandom());
		if (keypair == null)
			return false;
		else {
			// The cast means a non-RSA public key from the key manager would throw
			// ClassCastException rather than return false.
			ephemeralPublicKey = (RSAPublicKey) keypair.getPublic();
			ephemeralPrivateKey = keypair.getPrivate();
			return true;
		}
    }
    
    private void createEphemeralKeys(boolean usingExport)
    {
		// The constructor flag is the inverse of usingExport, and the size follows it. An
		// exportable suite gets init(random, 512); any other suite gets 768.
		ephemeralKeys = new DhKeyAgreement(!usingExport);
		ephemeralKeys.init(protocolLayer.getSecureRandom(),
				usingExport ? 512 : 768);
    }

    /*
     * Dispatch an incoming handshake message by its type.
     */
    void processMessage(byte handshakeType, int msgLen) throws IOException
    {
        // A message is accepted only if its type is not below the highest type already seen.
        // CertificateVerify (15) is the one exception: it may follow ClientKeyExchange (16). For
        // example, with handshakeStatus 16 a Certificate (11) throws SSLProtocolException, while
        // CertificateVerify passes. A repeated type passes too, because the test is <=.
        if ((handshakeStatus <= handshakeType) ||
    		(handshakeStatus == 16 && handshakeType == 15)) {
            switch (handshakeType) {
	            case HandshakeMessage.TYPE_CLIENT_HELLO:
	                // get client hello message
	            	inputBuffer.mark(msgLen);
	            	HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(inputBuffer, msgLen);
	            	inputBuffer.reset();
	            	//skip this message packet already read
	            	inputBuffer.skip(msgLen);
	            	
	            	handleClientHello(clientHello);
	            	break;
	
	            case HandshakeMessage.TYPE_CERTIFICATE:
	                // A Certificate is unexpected when no client authentication was configured, so
	                // it draws alert 10.
	                if (clientAuth == 0) {
	                    connection.failWithAlert((byte) 10, unscrambleString(""));
	                }
	
	                handleClientCertificate(new HandshakeMessage.CertificateChain(inputBuffer));
	                break;
	
	            case HandshakeMessage.TYPE_CERTIFICATE_VERIFY:
	            	handleCertificateVerify(new HandshakeMessage.CertificateVerify(inputBuffer));
	                break;
	
	            case HandshakeMessage.TYPE_CLIENT_KEY_EXCHANGE:
	            	byte[] premasterSecret;
					// For RSA suites the premaster secret comes from the encrypted
					// ClientKeyExchange, decrypted with serverPrivateKey, which is the ephemeral
					// key if handleClientHello swapped it in. Every other suite derives it through
					// the Diffie-Hellman agreement.
					if (keyExchange == CipherSuites.RSA_KX ||
							keyExchange == CipherSuites.RSA_EXPORT_KX) {
						RsaClientKeyExchange rsaKeyExchange = new RsaClientKeyExchange(protocolVersion,
								clientHelloVersion, protocolLayer.getSecureRandom(),
								inputBuffer, msgLen, serverPrivateKey);
						premasterSecret = getRsaPremasterSecret(rsaKeyExchange);
					} else {
						premasterSecret = computeDhPremasterSecret(new DhClientKeyExchange(inputBuffer));
					}
					
					// When delegated, master-secret derivation is queued as PremasterSecretTask,
					// which zeroes the premaster afterwards. handleCertificateVerify and
					// processFinished look at that task's progress to decide whether to defer
					// their checks.
					if (delegateTasks) {
						PremasterSecretTask premasterSecretTask =
							new PremasterSecretTask(premasterSecret);
						pendingTasks.put(unscrambleString(""), premasterSecretTask);
						if (DebugLog.isEnabled(unscrambleString("")))
							DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
					} else {
						// The inline path derives the master secret first and only then zeroes the
						// premaster, since derivation needs the bytes.
						deriveMasterSecret(premasterSecret);
						
						// erase the pre-master secret itself
						Arrays.fill(premasterSecret, (byte) 0);
					}
	                break;
	
	            case HandshakeMessage.TYPE_FINISHED:
	            	processFinished(new HandshakeMessage.Finished(protocolVersion, inputBuffer));
	                break;
	
	            default:
	                throw new SSLProtocolException(
	                                unscrambleString("") +
	                                handshakeType);
            }
        } else {
        	throw new SSLProtocolException(
                            unscrambleString("") +
                            handshakeStatus + unscrambleString("") +
                            handshakeType);
        }

        // Status only moves forward, and CertificateVerify never raises it. For example, the
        // sequence 1, 11, 16, 15, 20 leaves status at 16 after CertificateVerify and at 20 after
        // Finished.
        if (handshakeStatus < handshakeType &&
        		handshakeType != 15) {
        	handshakeStatus = handshakeType;
        }
    }

    /*
     * Process the ClientHello message.
     */
    private void handleClientHello(HandshakeMessage.ClientHello mesg) throws IOException 
    {
		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
			mesg.print(System.out);
		inputBuffer.commit();

		HandshakeMessage.ServerHello serverHello = new HandshakeMessage.ServerHello();

        clientHelloVersion = mesg.version;

        // A client whose highest offered version is below the enabled minimum is rejected before
        // any reply is written.
        if (clientHelloVersion.code <
        		enabledProtocols.minVersion.code) {
        	throw new SSLHandshakeException(
						unscrambleString("") +
						clientHelloVersion +
						unscrambleString(""));
        }

		// respond with the highest protocol version both sides support
		ProtocolVersion highestVersion = clientHelloVersion.code <=
				enabledProtocols.maxVersion.code ?
						clientHelloVersion : enabledProtocols.maxVersion;
		// For example, a client offering a code above the enabled maximum gets the maximum. A
		// client offering a lower code gets its own version.
		setProtocolVersion(highestVersion);
				
		serverHello.version = protocolVersion;
		clientRandom = mesg.random;
		// A fresh server random is drawn for every ClientHello, including when a session is
		// resumed.
		serverRandom = new RandomValue(protocolLayer.getSecureRandom());
		serverHello.random = serverRandom;

		boolean secureRenegotiation;
		// On a first handshake, secure-renegotiation support is recorded on the connection.
		// Support is answered with an empty renegotiation extension. Lack of support is fatal
		// (alert 40) unless requireRenegotiationInfo is REQUIRE_AT_NEITHER or REQUIRE_AT_CLIENT.
		if (!isRenegotiation) {
			secureRenegotiation = checkRenegotiationInfo(mesg);
			connection.setSecureRenegotiation(secureRenegotiation);

			if (secureRenegotiation) {
				serverHello.extensions.addExtension(OpaqueBody.EMPTY);
			} else if (requireRenegotiationInfo != REQUIRE_AT_NEITHER && requireRenegotiationInfo != REQUIRE_AT_CLIENT) {
				if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
					System.out.println(unscrambleString(""));
				connection.failWithAlert((byte) 40, unscrambleString(""));
			} else if (debugLogger != null && DebugLog.isEnabled(unscrambleString(""))) {
				System.out.println(unscrambleString(""));
			}
		}
		else 
		{
            // With renegotiation disabled, TLS 1.0 and later first send alert 100 and then fail
            // with 40. Older versions fail with 40 only.
            if (renegotiationMode == RENEGOTIATE_DISABLED) {
            	if (protocolVersion.code >= 
            			ProtocolVersion.TLS_V1.code) {
	                connection.sendAlert((byte) 100);
	                connection.failWithAlert((byte) 40, unscrambleString(""));
            	}
            	else
	                connection.failWithAlert((byte) 40, unscrambleString(""));
            }
        	
			secureRenegotiation = connection.isSecureRenegotiation();
			// On a connection that negotiated secure renegotiation, the signalling suite is not
			// allowed in a renegotiating ClientHello. The reply extension echoes the client and
			// server verify data stored from the previous Finished messages.
			if (secureRenegotiation) {
				if (mesg.cipherSuites.contains(CipherSuite.EMPTY_SCSV)) {
					if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
						System.out.println(unscrambleString(""));
					connection.failWithAlert((byte) 40, unscrambleString(""));
				}
				
				verifyRenegotiationInfo(mesg);
				serverHello.extensions.addExtension(
					new OpaqueBody(
						connection.getClientVerifyData(),
						connection.getServerVerifyData()));
			}
			else if (renegotiationMode != RENEGOTIATE_SECURE_ONLY) {
				if (mesg.cipherSuites.contains(CipherSuite.EMPTY_SCSV)
						|| mesg.extensions.findExtension(TypeCode.CODE_FF01) != null)
				{
					connection.failWithAlert((byte) 40, unscrambleString(""));
				}

	            if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
	                System.out.println(unscrambleString(""));
			}
			else {
	            // RENEGOTIATE_SECURE_ONLY on a connection without secure renegotiation is rejected
	            // in the same way as a disabled mode.
	            if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
	            	System.out.println(unscrambleString(""));
            	if (protocolVersion.code >= 
            			ProtocolVersion.TLS_V1.code) {
	                connection.sendAlert((byte) 100);
                    connection.failWithAlert((byte) 40, unscrambleString(""));
            	}
            	else
                    connection.failWithAlert((byte) 40, unscrambleString(""));
			}
		}
		
		/*
		 * See if we can continue an old session or not.
		 */
		sessionInfo = null;
        // A non-empty session id asks for resumption, and the id is looked up in the server
        // session cache.
        if (mesg.sessionId.length() != 0) {
        	//check cache first
            SSLSessionImpl previousSession = ((SessionCache)protocolLayer
			 		.engineGetServerSessionContext())
			           .findSessionById(mesg.sessionId.copyBytes());
            
			if (previousSession == null)  {
				resumingSession = false;
				// A cache miss during insecure renegotiation means a full renegotiation, which is
				// allowed only if checkInsecureFullRenegotiation lets it pass.
				if (isRenegotiation && !secureRenegotiation) {
					if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
	                    System.out.println(unscrambleString(""));
		            checkInsecureFullRenegotiation();
				}
			}
			
			ByteArray thisSessionId = connection.getSessionId();
            // During insecure renegotiation, a session id that differs from this connection's
            // current session drops any cache hit and forces a full handshake.
            if (!mesg.sessionId.equals(thisSessionId)
					&& isRenegotiation
					&& !secureRenegotiation)
        	{
				// invalidate what we found from cache
				previousSession = null;
				resumingSession = false;

				if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
					System.out.println(unscrambleString(""));
                checkInsecureFullRenegotiation();
			}
			
			if (previousSession != null)
			{
			    // Only a session whose id is still valid can be resumed. The checks below can each
			    // turn resumption off again.
			    resumingSession = previousSession.isIdValid();
	
			    // The cached session's version is compared by reference with the negotiated
			    // protocolVersion. Any mismatch means a full handshake.
			    if (resumingSession
			    		&& previousSession.getProtocolVersion() != protocolVersion)
			    {
					if (isRenegotiation
							&& !secureRenegotiation
							&& debugLogger != null
							&& DebugLog.isEnabled(unscrambleString("")))
			            System.out.println(unscrambleString(""));
				    resumingSession = false;
			    }
	
			    // With client authentication on, a cached session that holds no peer certificates
			    // cannot be resumed. getPeerCertificates signals this by throwing
			    // SSLPeerUnverifiedException.
			    if (resumingSession && clientAuth != 0)
			    {
		            try
		            {
		                previousSession.getPeerCertificates();
		            }
		            catch(SSLPeerUnverifiedException e)
		            {
						if (isRenegotiation
								&& !secureRenegotiation
								&& debugLogger != null
								&& DebugLog.isEnabled(unscrambleString("")))
			                System.out.println(unscrambleString(""));
		                
		                resumingSession = false;
		            }
			    }
	
			    if (resumingSession)
			    {
			        // the session's cipher suite must still be enabled and
			        // offered by the client
			        CipherSuite cs = previousSession.getSuite();
			        if (isCipherSuiteSupported(cs)
						&& mesg.cipherSuites.contains(cs))
			        {
						// Resuming during insecure renegotiation is an abbreviated renegotiation,
						// and checkInsecureAbbreviatedRenegotiation decides whether it is allowed.
						if (isRenegotiation && !secureRenegotiation)
						{
	            			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
	            				System.out.println(unscrambleString(""));
							checkInsecureAbbreviatedRenegotiation();
						}
		            	// Re-selects the cached suite so that cipherSuite and the key exchange
		            	// match the resumed session.
		            	setCipherSuite(cs);
			        }
					else 
					{
						if (isRenegotiation
								&& !secureRenegotiation
								&& debugLogger != null
								&& DebugLog.isEnabled(unscrambleString("")))
			                System.out.println(unscrambleString(""));
			            resumingSession = false;
					}
			    }

			    if (resumingSession)
			    {
			        sessionInfo = previousSession;
					if (debugLogger != null && 
							(DebugLog.isEnabled(unscrambleString("")) ||
							 DebugLog.isEnabled(unscrambleString("")))) {
						System.out.println(unscrambleString("") + sessionInfo);
					}
			    }
				else if (isRenegotiation && !secureRenegotiation)
				{
					if (debugLogger != null
						&& DebugLog.isEnabled(unscrambleString("")))
                        System.out.println(unscrambleString(""));
                    checkInsecureFullRenegotiation();
				}
			}
		}
		else if (isRenegotiation && !secureRenegotiation)
		{
		    if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
		    {
		        System.out.println(unscrambleString(""));
		    }
	        checkInsecureFullRenegotiation();
		}
		
		/*
		 * If we can't continue an old session, we need to start
		 * a new one and negotiate a new cipher suite. 
		 */
		if (sessionInfo == null)
		{
			if (!sessionCreationEnabled) {
				throw new SSLException(unscrambleString(""));
			}
			
			// Cipher selection (which may load keys and generate ephemeral keys) and session
			// creation move to HandshakeProcessTask. lastHandshakeType 2 makes performRead write
			// the ServerHello once that task finishes. The return happens before anything is
			// written.
			if (delegateTasks) {
				HandshakeProcessTask procTask = new HandshakeProcessTask(mesg, serverHello, highestVersion);
				pendingTasks.put(unscrambleString(""), procTask);
				lastHandshakeType = 2;
				if (DebugLog.isEnabled(unscrambleString("")))
					DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
				return;
			}
		
			// selectCipherSuite leaves the chosen suite in cipherSuite, and the new session is
			// built with it and the negotiated version.
			selectCipherSuite(mesg, highestVersion);
			sessionInfo = new SSLSessionImpl(protocolVersion,
							cipherSuite, protocolLayer.getSecureRandom(), 
							connection.getHost(), connection.getPort());
		}	
	
		// ServerHello carries values from sessionInfo, so a resumed session repeats its cached id
		// and compression method.
		serverHello.cipherSuite = cipherSuite;
		serverHello.sessionId = sessionInfo.getSessionIdentifier();	
		serverHello.compressionMethod = sessionInfo.getCompressionMethod();
		
		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
		{
		    serverHello.print(System.out);
		    System.out.println(unscrambleString("") + sessionInfo.getSuite());
		}
		
		// write server hello
	    serverHello.write(outputBuffer);

	    /*
		 * A resumed session skips the rest of the full handshake.
		 */
		if (resumingSession)
		{
			// In a resumed handshake the server sends its Finished first. Delegated mode queues
			// the key block derivation as KeyBlockTask and lets performRead case 3 continue.
			// Otherwise the keys come from the cached master secret and ChangeCipherSpec and
			// Finished are sent at once.
			if (delegateTasks) {
				KeyBlockTask kbTask = new KeyBlockTask(sessionInfo.getMasterSecret());
				pendingTasks.put(unscrambleString(""), kbTask);
				lastHandshakeType = 3;
				if (DebugLog.isEnabled(unscrambleString("")))
					DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
				return;
			}
			deriveKeyBlock(sessionInfo.getMasterSecret());
			sendServerFinished(true);
			return;
		}
	
		/* else ... we need to do a full handshake */	
		if (keyExchange != CipherSuites.DH_ANON_KX) 
		{
			// set up certs; depends of ciphersuites
			if (serverCertChain == null) {
				throw new RuntimeException(unscrambleString(""));
			}
			
			HandshakeMessage.CertificateChain certificateMsg = new HandshakeMessage.CertificateChain(serverCertChain);
			
			sessionInfo.setLocalCertificates(serverCertChain);
			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
				certificateMsg.print(System.out);
			certificateMsg.write(outputBuffer);
		}
		else   
		{	
			if (serverCertChain != null) {
				throw new RuntimeException(unscrambleString(""));
			}
		}

		HandshakeMessage.ServerKeyExchange serverKeyExchange;
		if (keyExchange == CipherSuites.RSA_KX)
		{
			// Plain RSA sends ServerKeyExchange only when the lenient pass chose an ephemeral key.
			// It is signed with the certificate key, and the swap that follows makes
			// ClientKeyExchange decrypt with the ephemeral private key.
			if (!ephemeralKeyUsed)
			{
				serverKeyExchange = null;
			}
			else
			{
				try 
				{
					serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(
										ephemeralPublicKey, serverPrivateKey,
										clientRandom, serverRandom, protocolLayer.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;	// so we can decrypt in processMessage()
				} 
				catch (GeneralSecurityException e) 
				{
					throwSSLException(unscrambleString(""), e);
					// Assigning null keeps serverKeyExchange definitely assigned for Java,
					// whatever throwSSLException does.
					serverKeyExchange = null;
				}
			}
		}
		else if (keyExchange == CipherSuites.RSA_EXPORT_KX)
		{
			PublicKey key = serverCertChain[0].getPublicKey();

			// For export RSA, a certificate key of at most 512 bits is used directly. For example,
			// a 1024-bit certificate makes the strict pass generate an ephemeral key, and this
			// test then sends it in ServerKeyExchange even though ephemeralKeyUsed was not set.
			if (!ephemeralKeyUsed && ((RSAPublicKey)key).getModulus().bitLength() <= 512)
			{
				serverKeyExchange = null;
			}
			else 
			{
				try 
				{
					serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(
										ephemeralPublicKey, serverPrivateKey,
										clientRandom, serverRandom, protocolLayer.getSecureRandom());
					serverPrivateKey = ephemeralPrivateKey;
				} 
				catch (GeneralSecurityException e) 
				{
					throwSSLException(unscrambleString(""), e);
					serverKeyExchange = null;
				}
			}
		}
		else if (keyExchange == CipherSuites.DHE_DSS_KX || 
				keyExchange == CipherSuites.DHE_RSA_KX)
		{	
			try 
			{
				// Ephemeral Diffie-Hellman parameters are signed with the certificate's private
				// key over both randoms.
				serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(ephemeralKeys, serverPrivateKey,
										clientRandom.bytes, serverRandom.bytes,
										protocolLayer.getSecureRandom());
			} 
			catch (GeneralSecurityException e) 
			{
				throwSSLException(unscrambleString(""), e);
				serverKeyExchange = null;
			}
		}
		else if (keyExchange == CipherSuites.DH_ANON_KX)
		{
			// Anonymous Diffie-Hellman sends its parameters unsigned.
			serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(ephemeralKeys);
		}
		else 
		{
			throw new RuntimeException(unscrambleString("") + keyExchange);
		}

		if (serverKeyExchange != null) 
		{
			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
			{
				serverKeyExchange.print(System.out);
			}
			
			serverKeyExchange.write(outputBuffer);
		}

		// The certificate request lists the trust manager's accepted issuers. It is never sent for
		// anonymous suites, even when client authentication is configured.
		if (clientAuth != 0 && keyExchange != CipherSuites.DH_ANON_KX) {
			X509Certificate[] acceptedIssuers = protocolLayer.getX509TrustManager().getAcceptedIssuers();
			HandshakeMessage.CertificateRequest certificateRequest = new HandshakeMessage.CertificateRequest(acceptedIssuers, keyExchange);
			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
				certificateRequest.print(System.out);
			certificateRequest.write(outputBuffer);
		}
		
		// Send final message
		HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
			helloDone.print(System.out);
		helloDone.write(outputBuffer);
		// Flushing after ServerHelloDone pushes the whole server flight out at once.
		outputBuffer.flush();
	}

    private void selectCipherSuite(HandshakeMessage.ClientHello mesg,
											   ProtocolVersion clientVers)
			throws IOException
	{
		// The first pass is strict; the second pass only accepts suites
		// that can run with an ephemeral RSA key or anonymous DH.
    	boolean strict = true;
    	// Client preference order decides: the first suite in the ClientHello that passes wins. If
    	// no suite passes the strict pass, the list is walked again leniently. Required client
    	// authentication (2) excludes anonymous suites in both passes.
    	for (int pass = 0; pass <= 1; pass++)
		{
			Iterator cipherSuitesItr = mesg.cipherSuites.iterator();
			while (cipherSuitesItr.hasNext()) 
			{
	    	  	CipherSuite cs = (CipherSuite) cipherSuitesItr.next();
	    		if (canUseCipherSuite(cs, clientVers)
	    				&& (clientAuth != 2 || cs.keyExchange != CipherSuites.DH_ANON_KX)
	    				&& tryCipherSuite(cs, strict))
	    			return;
			}
			strict = false;
		}

		// no usable cipher suite was found
		connection.failWithAlert((byte) 40, unscrambleString(""));
	}

	// try negotiating a given cipher suite
	boolean tryCipherSuite(CipherSuite cs, boolean strict)
	{
		// A resumed session already carries its suite, so no keys are loaded.
		if (resumingSession)
			return true;
		
		CipherSuite.KeyExchange ke = cs.keyExchange;
		
		// Clearing these first stops a key or chain from an earlier failed attempt from leaking
		// into this suite's decision.
		serverPrivateKey = null;
		serverCertChain = null;
		ephemeralKeys = null;
		ephemeralPrivateKey = null;
		ephemeralPublicKey = null;
		
		if (strict)
		{
			// The strict pass uses the certificate key as it is. RSA, export RSA and DHE with RSA
			// ask the key manager for one key type, and DHE with DSS asks for another.
			if (ke == CipherSuites.RSA_KX || 
				ke == CipherSuites.RSA_EXPORT_KX ||
				ke == CipherSuites.DHE_RSA_KX)
			{
				if (!loadServerCredentials(unscrambleString("")))
					return false;
				
				if (ke == CipherSuites.RSA_EXPORT_KX) 
				{
    				PublicKey key = serverCertChain[0].getPublicKey();
    				if (!(key instanceof RSAPublicKey))
    					return false;
    					
    				// a key longer than 512 bits needs an ephemeral key
    				if (((RSAPublicKey)key).getModulus().bitLength() > 512) {
    					if (!generateEphemeralKey(cs.exportable))
    						return false;
    				}
				}
				else if (ke == CipherSuites.DHE_RSA_KX)
				{
					// DHE suites always need fresh Diffie-Hellman parameters, sized by whether the
					// suite is exportable.
					createEphemeralKeys(cs.exportable);
				}
			}
			else if (ke == CipherSuites.DHE_DSS_KX)   
			{	
    			if (!loadServerCredentials(unscrambleString("")))
    				return false;
    			
				createEphemeralKeys(cs.exportable);
			}
			else if (ke == CipherSuites.DH_ANON_KX)
			{
				createEphemeralKeys(cs.exportable);
    		}
			else
			{
				// A key exchange outside these four is unexpected in the strict pass and throws
				// instead of skipping the suite.
				throw new RuntimeException(unscrambleString("") + cs);
			}
		} 
		else
		{
			// The lenient pass accepts only RSA, export RSA and anonymous Diffie-Hellman. DHE
			// suites are declined here, so they can only be chosen strictly.
			if (ke == CipherSuites.RSA_KX ||
					ke == CipherSuites.RSA_EXPORT_KX ||
					ke == CipherSuites.DH_ANON_KX)
			{
				if (ke == CipherSuites.DH_ANON_KX)
  				{
					createEphemeralKeys(cs.exportable);
  				}
  				else
  				{
					if (!loadServerCredentials(unscrambleString("")))
						return false;
					
					// In the lenient pass an RSA suite always gets an ephemeral key, and that is
					// recorded in ephemeralKeyUsed for handleClientHello.
					if (!generateEphemeralKey(cs.exportable))
						return false;
					
					ephemeralKeyUsed = true;		
				}
			}
			else
			{
			    return false;
			}
		}

		// Records the choice that handleClientHello and performRead read back through cipherSuite
		// and keyExchange.
		setCipherSuite(cs);
		return true;
	}

	// loads the server's private key and certificate chain for the given
	// key algorithm; returns false if either is missing or does not match
	private boolean loadServerCredentials(String keyType)
	{
		X509KeyManager kcm = protocolLayer.getX509KeyManager();
		
		// Null issuers and socket let the key manager pick any alias that holds a key of the
		// requested type. No alias makes the suite unusable.
		String server_alias = kcm.chooseServerAlias(keyType,null,null);
		if (server_alias == null)
			return false;
		
		PrivateKey priv_key = kcm.getPrivateKey(server_alias);
		if (priv_key == null)
			return false;

		// there must be at least one certificate in the chain
		X509Certificate[] cert_chain =  kcm.getCertificateChain(server_alias);
		if (cert_chain == null || cert_chain.length == 0)
			return false;
		PublicKey pub_key = cert_chain[ 0 ].getPublicKey();

		// Both the private key and the leaf certificate's public key must report exactly keyType
		// as their algorithm. For example, an alias whose certificate key uses a different
		// algorithm is rejected.
		if (!priv_key.getAlgorithm().equals(keyType) ||
				!pub_key.getAlgorithm().equals(keyType))
			return false;

		// The fields are set only when every check passed, so a failure leaves the nulls that
		// tryCipherSuite put in place.
		serverPrivateKey = priv_key;
		serverCertChain = cert_chain;	        
		return true;
	}

	private byte[] computeDhPremasterSecret(DhClientKeyExchange clientKeyExchange)
								throws IOException
	{
		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
			clientKeyExchange.print(System.out);
		
		// Combines the client's public value with the ephemeral agreement created in
		// tryCipherSuite. This is reached only for Diffie-Hellman suites.
		return ephemeralKeys.computeSecret(clientKeyExchange.getPublicValue());
	}

	private void handleCertificateVerify(HandshakeMessage.CertificateVerify mesg)
									throws IOException
	{
		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
			mesg.print(System.out);
		
		try 
		{
			// Element 0 is the leaf certificate stored by handleClientCertificate, and its key
			// checks the signature.
			PublicKey publicKey = sessionInfo.getPeerCertificates()[0].getPublicKey();
			if (delegateTasks) {
				PremasterSecretTask pmsTask = 
					(PremasterSecretTask) pendingTasks.get(unscrambleString(""));
				// State 0 means the master secret is not derived yet. The check is deferred, with
				// a snapshot of the current handshake digests so that later messages cannot alter
				// them. performRead case 19 or performWrite case 14 runs it.
				if (pmsTask.getState() == 0) {
					CertificateVerifier task =
						new CertificateVerifier(mesg,
												handshakeHash,
												publicKey);
					pendingVerifiers.put(unscrambleString(""), task);
					if (DebugLog.isEnabled(unscrambleString("")))
						DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
				}
				else if (!mesg.verify(protocolVersion, handshakeHash, publicKey, sessionInfo.getMasterSecret())) {
					connection.failWithAlert((byte) 42,
							unscrambleString(""));
				}
			} else {
				if (!mesg.verify(protocolVersion, handshakeHash, publicKey, sessionInfo.getMasterSecret()))
					connection.failWithAlert((byte) 42,
						unscrambleString(""));
			}
		} 
		catch (GeneralSecurityException e) 
		{
			connection.failWithAlertAndCause((byte) 42,
					unscrambleString(""), e);
		}
		// Cleared whichever way verification went, so processFinished no longer blocks on it.
		certVerifyPending = false;
	}

    private void processFinished(HandshakeMessage.Finished mesg) throws IOException
    {
        if (debugLogger != null &&  DebugLog.isEnabled(unscrambleString("")))
            mesg.print(System.out);

        // Required authentication calls getPeerCertificates, which throws
        // SSLPeerUnverifiedException if no certificate was recorded.
        if (clientAuth == 2)
        {
            sessionInfo.getPeerCertificates();
        }

        if (certVerifyPending) 
        {
            connection.failWithAlert((byte) 40,
						unscrambleString(""));
        }

        // With the master secret available, the client Finished is verified against the handshake
        // hash. Its verify data is kept for the renegotiation extension of a later handshake.
        if (sessionInfo.getMasterSecret() != null) {
        	boolean verifyStatus = mesg.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT_SIDE, sessionInfo.getMasterSecret());
    		connection.setClientVerifyData(mesg.getVerifyData());

    		if (!verifyStatus) {
    			connection.failWithAlert((byte) 40,
						unscrambleString(""));
    		}
    		// Delegated mode stops here and lets performRead finish. A resumed session is already
    		// at 20 because the server Finished went out first; a full handshake still needs the
    		// server Finished (19).
    		if (delegateTasks) {
    			if (resumingSession) {
    				lastHandshakeType = 20;
    				sessionInfo.setLastAccessedTime(System.currentTimeMillis());
    			}
    			else
    				lastHandshakeType = 19;
    			return;
    		}
		} else {
			// The master secret is still pending, so verification of the client Finished is
			// deferred to FinishedVerifier. Without delegation this state fails the handshake.
			if (delegateTasks) {
				FinishedVerifier finishedTask =
					new FinishedVerifier(mesg);
				pendingVerifiers.put(unscrambleString(""), finishedTask);
				lastHandshakeType = 19;
				if (DebugLog.isEnabled(unscrambleString("")))
					DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
				return;
			}
			connection.failWithAlert((byte) 40,
					unscrambleString(""));
		}

		/*
		 * send ChangeCipherSpec and Finished message
		 */	
		if (!resumingSession) {
			inputBuffer.commit();
            sendServerFinished(false);
		}

		/* save session information */
	    sessionInfo.setLastAccessedTime(System.currentTimeMillis());
	    // Only newly created sessions with a valid id are cached. A resumed session just has its
	    // access time updated.
	    if (!resumingSession && sessionInfo.isIdValid())
	    {
		    ((SessionCache)protocolLayer.
						      engineGetServerSessionContext()).putSession(sessionInfo);
		    if (debugLogger != null && DebugLog.isEnabled(unscrambleString(""))) 
		    {
			    System.out.println(unscrambleString("") + sessionInfo);
		    }
	    }
	    else if (!resumingSession && debugLogger != null 
						    && DebugLog.isEnabled(unscrambleString("")))
	    {
		    System.out.println(unscrambleString("") + sessionInfo);
	    }
    }

    private void sendServerFinished(boolean resumed) throws IOException 
    {
        // Flushing first makes sure the handshake messages before ChangeCipherSpec are written out
        // before it.
        outputBuffer.flush();
		// The server Finished is computed over the current handshake hash, and its verify data is
		// stored for secure renegotiation.
		HandshakeMessage.Finished finished = new HandshakeMessage.Finished(protocolVersion, handshakeHash,
														HandshakeMessage.Finished.SERVER_SIDE, sessionInfo.getMasterSecret());
		connection.setServerVerifyData(finished.getVerifyData());

		sendChangeCipherSpec(finished);

		// The status stays as it is only when the first Finished of a resumed session is sent
		// (resumed and resumingSession both true), because the client's Finished is still
		// expected. Every other call marks the handshake at 20.
		if (!resumed || !resumingSession) {
			handshakeStatus = 20;
        }
    }

    HandshakeMessage createHandshakeMessage() 
    {
        // A server starts renegotiation by sending HelloRequest.
        return new HandshakeMessage.HelloRequest();
    }
    
    void handleWarningAlert(byte mt)
      throws SSLProtocolException, IOException {
      String s = AlertCodes.describe(mt);
      if (debugLogger != null && DebugLog.isEnabled(unscrambleString(""))) {
        System.out.println(unscrambleString("") + s);
      }
      // Warning alert 41 is tolerated only when client authentication is requested (1). When it is
      // required (2) it fails with alert 40. With no client authentication, and for every other
      // warning, SSLProtocolException is thrown.
      if (mt == 41) {
        if (clientAuth == 1)
          return; 
        if (clientAuth == 2)
          connection.failWithAlert((byte) 40, unscrambleString("")); 
      } 
      throw new SSLProtocolException(unscrambleString("") + s);
    }
    
    private byte[] getRsaPremasterSecret(RsaClientKeyExchange clientKeyExchange)
    		throws IOException
    {
    	if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
    		clientKeyExchange.print(System.out);
    	
    	// Decryption already happened in the RsaClientKeyExchange constructor. This only logs and
    	// returns the result.
    	return clientKeyExchange.premaster;	// return pre_master_secret
    }

    /*
     * Process the client's certificate chain and check that it is trusted.
     */
    private void handleClientCertificate(HandshakeMessage.CertificateChain mesg) throws IOException
    {
  		if (debugLogger != null &&  DebugLog.isEnabled(unscrambleString(""))) {
  			mesg.print(System.out);
  		}
  		
  		X509Certificate[] x509Certs = mesg.getCertificates();
  		// An empty chain is accepted only when authentication is requested. With peer-certificate
  		// checking on, a renegotiation fails if the first handshake recorded a certificate hash,
  		// and a first handshake records that there was none.
  		if (x509Certs.length == 0) {
  			if (clientAuth == 1) {
  				if (checkPeerCertOnRenegotiation) {
  					if (isRenegotiation) {
  						if (connection.getPeerCertHash() != null) {
  							connection.failWithAlert((byte) 40, unscrambleString(""));
  						}
  					} else {
  						connection.setPeerCertHash(null);
  					}
  				}
  				return;
  			}
  			// An empty chain under required authentication, or with no authentication configured,
  			// fails with alert 40.
  			connection.failWithAlert((byte) 40, unscrambleString(""));
  		}
  		
  		// The SHA-1 digest of the leaf certificate ties renegotiations to the first handshake's
  		// client identity. A renegotiation must present the same leaf, compared with
  		// MessageDigest.isEqual, and fails when no hash was stored.
  		if (checkPeerCertOnRenegotiation) {
  			MessageDigest hash =
  					CipherProviders.getSha1Digest();
  			byte[] certHash = null;
  			try {
  				certHash = hash.digest(x509Certs[0].getEncoded());
  			} catch (CertificateEncodingException ignore) {
  				connection.failWithAlert((byte) 40,
						unscrambleString(""));
  			}
  			
  			if (isRenegotiation) {
  				if (connection.getPeerCertHash() == null
  						|| !MessageDigest.isEqual(connection.getPeerCertHash(), certHash))
  					connection.failWithAlert((byte) 40,
							unscrambleString(""));
  			}
  			else
  			{
  				connection.setPeerCertHash(certHash);
  			}
  		}
  		
  		// Delegated mode queues the trust manager check as ClientCertTrustTask. The certificates
  		// are recorded below before that check completes.
  		if (delegateTasks) {
  			ClientCertTrustTask trustTask =
  				new ClientCertTrustTask(x509Certs);
  			pendingTasks.put(unscrambleString(""),
  							 trustTask);
  			if (DebugLog.isEnabled(unscrambleString("")))
  				DebugLog.printLineWith(DebugLog.delimiter, unscrambleString(""));
  		} else {
  			X509TrustManager tm = protocolLayer.getX509TrustManager();
  			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
  				System.out.println(unscrambleString("") + tm.getClass().getName());
  			
  			try {
                String authType;
  				// The auth type passed to the trust manager depends on whether the leaf key is
  				// RSA, DSA or neither.
  				PublicKey publicKey = x509Certs[0].getPublicKey();
  				if (publicKey instanceof RSAPublicKey)
                    authType = unscrambleString("");
  				else if (publicKey instanceof DSAPublicKey)
                    authType = unscrambleString("");
  				else
                    authType = unscrambleString("");
  				
                tm.checkClientTrusted(x509Certs, authType);
  			} catch (CertificateException e) {
  				// Substrings of the exception message choose the alert, tested in order: the first
  				// two match alert 45, the next 44, and everything else 46. A null message goes
  				// straight to 46.
  				String reason = e.getMessage();
				if (reason != null) {
  				  if ((reason.indexOf(unscrambleString("")) != -1) || (reason.indexOf(unscrambleString("")) != -1)) {
  					connection.failWithCause((byte) 45, e);
  				  }
  				  if (reason.indexOf(unscrambleString("")) != -1) {
  					connection.failWithCause((byte) 44, e);
  				  }
  				}
  				connection.failWithCause((byte) 46, e);
  			}
  		}
  		// Set here so that processFinished insists on a CertificateVerify for this chain.
  		certVerifyPending = true;
        sessionInfo.setPeerCertificates(x509Certs);
    }

    private void checkInsecureFullRenegotiation() throws IOException    
    {
    	// RENEGOTIATE_ALL allows a full insecure renegotiation with only a debug note. Any other
    	// mode sends alert 100 first on TLS 1.0 and later, then fails with 40.
    	if (renegotiationMode == RENEGOTIATE_ALL) 
    	{
            if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
                System.out.println(unscrambleString(""));
        } 
        else {
			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
    			System.out.println(unscrambleString(""));
    
			if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
				connection.sendAlert((byte) 100);
				connection.failWithAlert((byte) 40, unscrambleString(""));
			} else {
				connection.failWithAlert((byte) 40, unscrambleString(""));
			}
        }
    }

    private void checkInsecureAbbreviatedRenegotiation() throws IOException
    {
    	// An abbreviated insecure renegotiation is allowed under RENEGOTIATE_ALL or
    	// RENEGOTIATE_ABBREVIATED, and rejected otherwise the same way as a full one.
    	if (renegotiationMode != RENEGOTIATE_ALL
    			&& renegotiationMode != RENEGOTIATE_ABBREVIATED)
    	{
    		if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
    			System.out.println(unscrambleString(""));
    		
	   		if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
	   			connection.sendAlert((byte) 100);
	   			connection.failWithAlert((byte) 40, unscrambleString(""));
	   		}
	   		else
	   			connection.failWithAlert((byte) 40, unscrambleString(""));
    	}
    	else if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
    	{
            System.out.println(unscrambleString(""));
    	}
    }

	private boolean checkRenegotiationInfo(HandshakeMessage.ClientHello mesg)
								throws IOException {
		// Either the signalling suite or an empty renegotiation extension means support. For
		// example, a hello with neither returns false, while one with both returns true.
		boolean secureRenegotiation = false;

		if (mesg.cipherSuites.contains(CipherSuite.EMPTY_SCSV)) {
			secureRenegotiation = true;
		}
    
		OpaqueBody renegotiationInfo = (OpaqueBody)mesg.extensions.findExtension(
				TypeCode.CODE_FF01);
		if (renegotiationInfo == null) {
			return secureRenegotiation;
    	}
        
        // On a first handshake the extension must be empty. Any data in it fails with alert 40.
        if (renegotiationInfo.dataLength == 0)
			secureRenegotiation = true;
		else {	// a non-empty extension fails the handshake
			if (debugLogger != null && DebugLog.isEnabled(unscrambleString("")))
				System.out.println(unscrambleString(""));
			connection.failWithAlert((byte) 40,
					unscrambleString(""));
		}
		
		return secureRenegotiation;
	}

	ProtoSSLEngineResult.Status performRead() throws IOException {
		ProtoSSLEngineResult.Status status = null;
		// Produces the server output that was held back while delegated tasks ran, resuming at the
		// step stored in lastHandshakeType. It falls through successive cases so that one call can
		// write several messages.
		switch (lastHandshakeType) {
		case 2:	// server hello processing
			// Waits for HandshakeProcessTask. Once it is ready, the ServerHello built in
			// handleClientHello gets the negotiated suite, session id and compression method.
			if (!checkTaskState(unscrambleString(""))) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			HandshakeProcessTask procTask = (HandshakeProcessTask)pendingTasks.get(unscrambleString(""));
			HandshakeMessage.ServerHello serverHello = procTask.getServerHello();

			serverHello.cipherSuite = cipherSuite;
			serverHello.sessionId = sessionInfo.getSessionIdentifier();
			serverHello.compressionMethod = sessionInfo.getCompressionMethod();

			if (DebugLog.isEnabled(unscrambleString("")))
			{
				DebugLog.printWith(DebugLog.delimiter, unscrambleString(""));
				serverHello.print(System.out);
			}

			serverHello.write(outputBuffer);
			lastHandshakeType = 11;
			// fall through to the server certificate

		case 11: // server certificate and key exchange
			// Mirrors the certificate and ServerKeyExchange steps of handleClientHello, including
			// the swap of serverPrivateKey for RSA ephemeral keys.
			if (keyExchange != CipherSuites.DH_ANON_KX) {
				if (serverCertChain == null) {
					throw new RuntimeException(unscrambleString(""));
				}
				HandshakeMessage.CertificateChain certificateMsg = new HandshakeMessage.CertificateChain(serverCertChain);
				
				sessionInfo.setLocalCertificates(serverCertChain);
				if (DebugLog.isEnabled(unscrambleString(""))) {
					DebugLog.printWith(DebugLog.delimiter, unscrambleString(""));
					certificateMsg.print(System.out);
				}

				certificateMsg.write(outputBuffer);
			}
			else {
				if (serverCertChain != null) {
					throw new RuntimeException(unscrambleString(""));
				}
			}
			
			HandshakeMessage.ServerKeyExchange serverKeyExchange;
			if (keyExchange == CipherSuites.RSA_KX) {
				if (!ephemeralKeyUsed) {
					serverKeyExchange = null;
				} else {
					try {
						serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey, serverPrivateKey,
											clientRandom, serverRandom, protocolLayer.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;	// so we can decrypt in processMessage()
					} catch (GeneralSecurityException e) {
						throwSSLException(unscrambleString(""), e);
						serverKeyExchange = null;
					}
				}
			} else if (keyExchange == CipherSuites.RSA_EXPORT_KX) {
				PublicKey key = serverCertChain[0].getPublicKey();

				if (!ephemeralKeyUsed && ((RSAPublicKey)key).getModulus().bitLength() <= 512) {
					serverKeyExchange = null;
				} else {
					try {
						serverKeyExchange = new HandshakeMessage.RsaServerKeyExchange(ephemeralPublicKey, serverPrivateKey,
											clientRandom, serverRandom, protocolLayer.getSecureRandom());
						serverPrivateKey = ephemeralPrivateKey;
					} catch (GeneralSecurityException e) {
						throwSSLException(unscrambleString(""), e);
						serverKeyExchange = null;
					}
				}
			} else if (keyExchange == CipherSuites.DHE_DSS_KX || keyExchange == CipherSuites.DHE_RSA_KX) {
				try {
					serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(ephemeralKeys, serverPrivateKey,
											clientRandom.bytes, serverRandom.bytes,
											protocolLayer.getSecureRandom());
				} catch (GeneralSecurityException e) {
					throwSSLException(unscrambleString(""), e);
					serverKeyExchange = null;
				}
			} else if (keyExchange == CipherSuites.DH_ANON_KX) {
				serverKeyExchange = new HandshakeMessage.DhServerKeyExchange(ephemeralKeys);
			} else {
				throw new RuntimeException(unscrambleString("") + keyExchange);
			}

			if (serverKeyExchange != null) {
				if (DebugLog.isEnabled(unscrambleString(""))) {
					DebugLog.printWith(DebugLog.delimiter, unscrambleString(""));
					serverKeyExchange.print(System.out);
				}
				serverKeyExchange.write(outputBuffer);
			}
			lastHandshakeType = 12;
			// fall through to the certificate request

		case 12:
			// a certificate request is sent when client authentication is wanted
			if (clientAuth != 0 && keyExchange != CipherSuites.DH_ANON_KX) {
				AsyncTask trustIssuerTask = (AsyncTask)pendingTasks.get(unscrambleString(""));
				// IssuerListTask queued by HandshakeProcessTask must have reached state 1 before
				// the request can list issuers. Any other state returns HS_NEED_TASK.
				if (trustIssuerTask.getState() != 1)
					return ProtoSSLEngineResult.Status.HS_NEED_TASK;
				
				HandshakeMessage.CertificateRequest certificateRequest = new HandshakeMessage.CertificateRequest(((IssuerListTask)trustIssuerTask).getTrustedIssuers(), keyExchange);
				if (DebugLog.isEnabled(unscrambleString(""))) {
					DebugLog.printWith(DebugLog.delimiter, unscrambleString(""));
					certificateRequest.print(System.out);
				}
				certificateRequest.write(outputBuffer);
			}

			// Send final message server hello done now.
			HandshakeMessage.ServerHelloDone helloDone = new HandshakeMessage.ServerHelloDone();
			if (DebugLog.isEnabled(unscrambleString(""))) {
				DebugLog.printWith(DebugLog.delimiter, unscrambleString(""));
				helloDone.print(System.out);
			}
			helloDone.write(outputBuffer);
			outputBuffer.flush();

			// The full server flight is out, so the engine must now read the client's messages.
			lastHandshakeType = 14;
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;

		case 3:
			// Resumed handshake: ServerHello is flushed, then the state moves to 18, which waits
			// for the key block task before sending the server Finished.
			outputBuffer.flush();
			lastHandshakeType = 18;
			if (checkTaskState(unscrambleString(""))) {
				return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			}
			return ProtoSSLEngineResult.Status.HS_NEED_TASK;

		case 14:
			// At 14, a ready task means queued work came from client messages and processing
			// continues as at 18. With no ready task, more input is needed.
			if (getReadyTask() == null) {
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
			// fall through

		case 18:
			// A task in state 0 has not run yet, so the engine must run tasks before the Finished
			// can be sent.
			if (((AsyncTask)pendingTasks.get(unscrambleString(""))).getState() == 0) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}
			sendServerFinished(true);
			status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
			lastHandshakeType = 19;
			return status;

		case 19:
			// A resumed session has already sent its Finished and waits for the client's.
			if (resumingSession) {
				return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
			}
			if (getReadyTask() != null) {
				return ProtoSSLEngineResult.Status.HS_NEED_TASK;
			}

			// Deferred CertificateVerify and client Finished checks run here once the master
			// secret exists. Each is removed after it runs, so it runs once.
			Object certVerifyTask = pendingVerifiers.get(unscrambleString(""));
			if (certVerifyTask != null) {
				boolean success = ((CertificateVerifier)certVerifyTask).verifySignature();
				pendingVerifiers.remove(unscrambleString(""));
				if (!success)
					connection.failWithAlert((byte) 42,
							unscrambleString(""));
			}

			Object finVerifierTask = pendingVerifiers.get(unscrambleString(""));
			if (finVerifierTask != null) {
				boolean success = ((FinishedVerifier)finVerifierTask).verify();
				pendingVerifiers.remove(unscrambleString(""));
				if (!success)
					connection.failWithAlert((byte) 40,
							unscrambleString(""));
			}

			inputBuffer.commit();
			sendServerFinished(false);

			/* save session information */
			sessionInfo.setLastAccessedTime(System.currentTimeMillis());
			// Same caching rule as processFinished: only new sessions with a valid id are stored.
			if (!resumingSession && sessionInfo.isIdValid())	{
				((SessionCache)protocolLayer.
						engineGetServerSessionContext()).putSession(sessionInfo);
				if (DebugLog.isEnabled(unscrambleString(""))) {
					DebugLog.printLineWith(DebugLog.delimiter, unscrambleString("") + sessionInfo);
				}
			} else if (!resumingSession && DebugLog.isEnabled(unscrambleString(""))) {
				DebugLog.printLineWith(DebugLog.delimiter, unscrambleString("") + sessionInfo);
			}

			status = ProtoSSLEngineResult.Status.HS_FINISHED;
			lastHandshakeType = 20;
			return status;

		default:
			return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		}
    }

	ProtoSSLEngineResult.Status performWrite() throws IOException {
		ProtoSSLEngineResult.Status status;
		// Reports the next engine action from lastHandshakeType and pending work. An incomplete
		// input message always asks for more input first.
		if (isIncomplete()) {
			status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
		} else {
			switch (lastHandshakeType) {
			case -1:
				// At -1 nothing has been exchanged yet, so the engine must wrap.
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 2:
			case 11:
			case 12:
				status = (getReadyTask() != null)
							? ProtoSSLEngineResult.Status.HS_NEED_TASK
							: ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 3:
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 14:
				if (getReadyTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}
				// After the server flight, the last client message decides: after ClientHello,
				// Certificate or ClientKeyExchange more input follows. At 15 the deferred
				// CertificateVerify check is run first.
				switch (handshakeStatus) {
				case 1:
				case 11:
				case 16:
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				case 15:
					Object certVerifyTask = pendingVerifiers.get(unscrambleString(""));
					if (certVerifyTask != null) {
						boolean success = ((CertificateVerifier)certVerifyTask).verifySignature();
						pendingVerifiers.remove(unscrambleString(""));
						if (!success) {
							connection.failWithAlert((byte) 42,
									unscrambleString(""));
						}
					}
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;

				default:
					status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
					break;
				}
				break;

			case 18:
				status = (getReadyTask() != null)
							? ProtoSSLEngineResult.Status.HS_NEED_TASK
							: ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 19:
				if (getReadyTask() != null) {
					status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
					break;
				}

				if (resumingSession) {
					status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
					break;
				}

				// The deferred client Finished check runs before wrapping the server Finished. A
				// failure raises alert 40.
				Object finVerifierTask = pendingVerifiers.get(unscrambleString(""));
				if (finVerifierTask != null) {
					boolean success = ((FinishedVerifier)finVerifierTask).verify();
					pendingVerifiers.remove(unscrambleString(""));
					if (!success) {
						connection.failWithAlert((byte) 40,
								unscrambleString(""));
					}
				}
				status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
				break;

			case 20:
				status = ProtoSSLEngineResult.Status.HS_FINISHED;
				break;

			default:
				status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
				break;
			}
		}
		if (DebugLog.isEnabled(unscrambleString(""))) {
			DebugLog.printLineWith(DebugLog.delimiter, unscrambleString("") + status + unscrambleString("") + getHandshakeMessageName(lastHandshakeType));
		}
		return status;
    }

    static void selectCipherSuiteStatic(ServerHandshaker sh, HandshakeMessage.ClientHello mesg, ProtocolVersion clientVers)
									throws IOException {
		// Static bridge that lets HandshakeProcessTask run cipher selection on the outer
		// handshaker.
		sh.selectCipherSuite(mesg, clientVers);
    }

	static byte getClientAuth(ServerHandshaker handshaker) {
		// Static access to the private clientAuth level for the inner tasks.
		return handshaker.clientAuth;
    }

    /**
     * Holds a client Finished until the master secret exists. verify reads handshakeHash and the
     * master secret at call time, so it must run after PremasterSecretTask.
     */
    class FinishedVerifier {
    	private HandshakeMessage.Finished finishedMsg;

		FinishedVerifier(HandshakeMessage.Finished mesg) {
    		this.finishedMsg = mesg;
    	}
    	
    	boolean verify() {
			return finishedMsg.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT_SIDE, sessionInfo.getMasterSecret());
    	}
    }

    /**
     * Copies the MD5 and SHA-1 state at construction so that messages hashed later do not change
     * what the client's signature is checked against. verifySignature turns
     * GeneralSecurityException into false.
     */
    class CertificateVerifier {
		private HandshakeMessage.CertificateVerify certVerifyMsg;
		private MessageDigest md5Digest;
		private MessageDigest sha1Digest;
    	private PublicKey peerPublicKey;

		CertificateVerifier(HandshakeMessage.CertificateVerify mesg, HandshakeHash h, PublicKey key) {
    		this.certVerifyMsg = mesg;
    		this.peerPublicKey = key;
    		this.md5Digest = h.snapshotMd5();
    		this.sha1Digest = h.snapshotSha1();
    	}
    	
    	boolean verifySignature() {
    		try {
				return certVerifyMsg.verifyWithDigests(protocolVersion, md5Digest,
    								sha1Digest, peerPublicKey, sessionInfo.getMasterSecret());
    		} catch (GeneralSecurityException e) {
    			return false;
    		}
    	}
    }

    class PremasterSecretTask extends AsyncTask implements Runnable {
    	byte[] premasterSecret;
    	
    	public PremasterSecretTask(byte[] premasterSecret) {
    		this.premasterSecret = premasterSecret;
    	}
    	
    	/**
    	 * Synchronized, and runs only from state 0, so the master secret is derived once even if
    	 * run is called again. It zeroes the premaster after use and marks state 1.
    	 */
    	public synchronized void run() {
    		if (state != 0)
    			return;
    		ServerHandshaker.this.deriveMasterSecret(premasterSecret);
    		Arrays.fill(premasterSecret, (byte) 0);
    		state = 1;
    		if (DebugLog.isEnabled(unscramblePremasterString("")))
    			DebugLog.printLineWith(DebugLog.delimiter, unscramblePremasterString(""));
    	}
    }

    class ClientCertTrustTask extends AsyncTask implements Runnable {
    	private X509Certificate[] peerChain;
    	
    	public ClientCertTrustTask(X509Certificate[] peerChain) {
    		this.peerChain = peerChain;
    	}
    	
    	/**
    	 * Runs the trust manager check off the handshake thread. Success sets state 1.
    	 */
    	public synchronized void run() {
    		if (state != 0)
                return;

    		X509TrustManager tm = protocolLayer.getX509TrustManager();
			try {
                String authType;
      			PublicKey publicKey = peerChain[0].getPublicKey();
      			if (publicKey instanceof RSAPublicKey)
                      authType = unscrambleTrustString("");
      			else if (publicKey instanceof DSAPublicKey)
                      authType = unscrambleTrustString("");
      			else
                      authType = unscrambleTrustString("");

    			tm.checkClientTrusted(peerChain, authType);
    				
    			state = 1;
    			if (DebugLog.isEnabled(unscrambleTrustString("")))
    				DebugLog.printLineWith(DebugLog.delimiter, unscrambleTrustString(""));
    		} catch (CertificateException ex) {
    			if (DebugLog.isEnabled(unscrambleTrustString(""))) {
    				DebugLog.printLineWith(DebugLog.delimiter, unscrambleTrustString(""));
    				DebugLog.printLineWith(DebugLog.delimiter, ex.toString());
    			}
					
    			// Failure chooses the alert as handleClientCertificate does, but IOExceptions from
    			// sending the alert are swallowed. The task then records state 2 and wraps the
    			// CertificateException as the task's IOException.
    			try {
    				String reason = ex.getMessage();
    				if (reason != null) {
      					if ((reason.indexOf(unscrambleTrustString("")) != -1) || (reason.indexOf(unscrambleTrustString("")) != -1)) {
      						connection.failWithCause((byte) 45, ex);
      					}
      					if (reason.indexOf(unscrambleTrustString("")) != -1) {
      						connection.failWithCause((byte) 44, ex);
      					}
      				}
      				connection.failWithCause((byte) 46, ex);
    			} catch (IOException ignore) {}
    			
    			state = 2;
    			exception = (IOException)new IOException(ex.getMessage()).initCause(ex);
    		}
    	}
    }

    class IssuerListTask extends AsyncTask implements Runnable {
    	private X509Certificate[] trustedIssuers;
    	
    	/**
    	 * Fetches the trust manager's accepted issuers once and marks state 1. performRead case 12
    	 * reads them through getTrustedIssuers.
    	 */
    	public synchronized void run() {
    		if (state != 0)
    			return;
    		trustedIssuers =
    						protocolLayer.getX509TrustManager().getAcceptedIssuers();
    		state = 1;
    		if (DebugLog.isEnabled(unscrambleIssuerString(""))) {
    			DebugLog.printLineWith(DebugLog.delimiter, unscrambleIssuerString(""));
    			if (trustedIssuers != null) {
    				for (int i = 0; i < trustedIssuers.length; i++)
    					DebugLog.printLineWith(DebugLog.delimiter, unscrambleIssuerString("") + 
							trustedIssuers[i].getIssuerDN().toString() +
							unscrambleIssuerString("") +
							trustedIssuers[i].getSerialNumber() +
							unscrambleIssuerString("") + 
							trustedIssuers[i].getSubjectDN().toString());
    			}
    		}
    	}
    	
    	public X509Certificate[] getTrustedIssuers() {
    		return trustedIssuers;
    	}
    }

    class HandshakeProcessTask extends AsyncTask implements Runnable {
    	private HandshakeMessage.ClientHello clientHello;
    	private HandshakeMessage.ServerHello serverHello;
		private ProtocolVersion version;

		HandshakeProcessTask(HandshakeMessage.ClientHello clientHello, HandshakeMessage.ServerHello helloState, ProtocolVersion clientVers) {
    		this.clientHello = clientHello;
    		this.serverHello = helloState;
    		this.version = clientVers;
    	}
    	
    	/**
    	 * Runs cipher selection and session creation for a delegated new session. Success sets
    	 * state 1 and, if a CertificateRequest will be needed, queues IssuerListTask. An
    	 * IOException sets state 2 and keeps the exception.
    	 */
    	public synchronized void run() {
    		if (state != 0)
    			return;
    		
    		try {
    			selectCipherSuiteStatic(ServerHandshaker.this, clientHello, version);
    			sessionInfo = new SSLSessionImpl(protocolVersion,
							cipherSuite, protocolLayer.getSecureRandom(), 
							connection.getHost(),
							connection.getPort());
				state = 1;
				if (ServerHandshaker.getClientAuth(ServerHandshaker.this) != 0 &&
						keyExchange != CipherSuites.DH_ANON_KX) {
					IssuerListTask trustIssuerTask = 
							new IssuerListTask();
					pendingTasks.put(unscrambleHelloString(""),
							trustIssuerTask);
					if (DebugLog.isEnabled(unscrambleHelloString("")))
						DebugLog.printLineWith(DebugLog.delimiter, unscrambleHelloString(""));
				}
				if (DebugLog.isEnabled(unscrambleHelloString("")))
					DebugLog.printLineWith(DebugLog.delimiter, unscrambleHelloString("") + cipherSuite.toString());
    		} catch (IOException ex) {
				exception = ex;
				state = 2;
				if (DebugLog.isEnabled(unscrambleHelloString(""))) {
					DebugLog.printWith(DebugLog.delimiter, unscrambleHelloString(""));
					ex.printStackTrace();
				}
			}
		}

		/**
		 * Returns the ServerHello prepared in handleClientHello with version, random and any
		 * renegotiation extension. performRead fills in the remaining fields.
		 */
		public HandshakeMessage.ServerHello getServerHello() {
			return serverHello;
		}
    }
}
