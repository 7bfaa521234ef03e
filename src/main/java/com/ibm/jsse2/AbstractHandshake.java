/*
 * Drives the part of an SSL/TLS handshake that client and server share. processInput gathers
 * incoming handshake records into complete messages and hands each to the subclass's
 * processMessage. sendHandshake and sendChangeCipherSpec write outgoing messages through the
 * DataWriter. Once a pre-master secret is known, deriveMasterSecret computes the 48-byte master
 * secret, and deriveKeyBlock splits the resulting key block into MAC secrets, write keys and IVs,
 * using either the SSLv3 MD5/SHA-1 construction or the TLS PRF; the cipher and MAC getters then
 * hand those keys to record-layer objects and clear them. Renegotiation policy comes from three
 * system properties read once at class load, and verifyRenegotiationInfo checks the
 * renegotiation_info extension against the verify data stored on the connection.
 */
package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLProtocolException;

/**
 * Subclasses supply the role-specific steps: building the first message, handling each incoming
 * message and warning alerts, and the engine read/write loop. Everything else here is used by both
 * roles.
 */
abstract class AbstractHandshake implements CipherSuites {

  /**
   * Most debug prints below test this logger for null before asking DebugLog.isEnabled whether
   * their category is on.
   */
  static final DebugLog debugLogger = DebugLog.create(decodeStringLiteral(
    ""));

  ProtocolVersion protocolVersion;
  ProtocolList enabledProtocols;
  final boolean isClient; // whether this side of the connection is the client
  Connection connection; // sends records and alerts for this handshake
  HandshakeHash handshakeHash;
  DataReader inputBuffer; // reads handshake messages from input records,
                          // including fragmented ones
  // writes handshake messages to output records
  DataWriter outputBuffer;
  /**
   * Type of the message written by sendHandshake, or -1 before it has run. sendHandshake and
   * hasHandshakeStarted test its sign, and isHandshakeComplete compares it with TYPE_FINISHED.
   */
  int handshakeStatus;
  /**
   * Starts at -1 and nothing in this class changes it. When delegateTasks is set,
   * isHandshakeComplete also needs it to equal TYPE_FINISHED.
   */
  int lastHandshakeType = -1;
  ProtocolLayer protocolLayer;
  RandomValue clientRandom, serverRandom; // random values of client and server
  SSLSessionImpl sessionInfo;
  
  /**
   * Chosen once by the static block from the first property; any value matching none of its
   * branches falls back to RENEGOTIATE_SECURE_ONLY.
   */
  static int renegotiationMode;
  static final int RENEGOTIATE_SECURE_ONLY = 0;
  static final int RENEGOTIATE_ALL = 1;
  static final int RENEGOTIATE_ABBREVIATED = 2;
  static final int RENEGOTIATE_DISABLED = 3;
  
  /**
   * Set from the second property, with unmatched values falling back to REQUIRE_AT_NEITHER. The
   * constants number neither, client, server and both as 0 to 3.
   */
  static int requireRenegotiationInfo;
  static final int REQUIRE_AT_NEITHER = 0;
  static final int REQUIRE_AT_CLIENT = 1;
  static final int REQUIRE_AT_SERVER = 2;
  static final int REQUIRE_AT_BOTH = 3;
  
  /**
   * When true, isHandshakeComplete also waits for lastHandshakeType to reach Finished.
   */
  boolean delegateTasks;
  
  static {
	  // The properties are read inside doPrivileged, so permission checks stop at this class's
	  // protection domain rather than the caller's. Each getProperty call supplies a default, so
	  // the returned entries are non-null for the equalsIgnoreCase tests below.
	  String props[] = (String[]) AccessController.doPrivileged(new PrivilegedAction() {
	  /*
	   * (non-Javadoc)
	   * @see java.security.PrivilegedAction#run()
	   */
	  public Object run() {
		String [] props = new String[3];
		props[0] = System.getProperty(decodeString(""), decodeString(""));
		props[1] = System.getProperty(decodeString(""), decodeString(""));
		props[2] = System.getProperty(decodeString(""), decodeString(""));
		return props;
	  }
	  
	  // XOR-decodes an obfuscated string literal
	  private String decodeString(String s) {
		    // Keys cycle with the index mod 5 (48, 80, 10, 98, 120), so the sixth char reuses 48.
		    // toCharArray gives a copy, so s is unchanged, and applying the method twice returns
		    // the input.
		    char[] encoded = s.toCharArray();
		    int i = 0;
		    do {
		      int key;
		      switch ((i % 5)) {
		      case 0: {
		        key = (48);
		        break;
		      }
		      case 1: {
		    	key = (80);
		        break;
		      }
		      case 2: {
		    	key = (10);
		        break;
		      }
		      case 3: {
		    	key = (98);
		        break;
		      }
		      default: {
		    	key = (120);
		      }
		      }
		      encoded[i] = (char) (encoded[i] ^ key);
		      i++;
		    } while (i < encoded.length);
		    return new String(encoded);
		  }
	  });
	  
	  
	  // Branches are tried in order and the first case-insensitive match wins. The final else both
	  // picks the secure-only default and logs the value it did not recognise.
	  if (props[0].equalsIgnoreCase(decodeStringLiteral(""))) {
		  renegotiationMode = RENEGOTIATE_ALL;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[0].equalsIgnoreCase(decodeStringLiteral(""))) {
		  renegotiationMode = RENEGOTIATE_ABBREVIATED;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[0].equalsIgnoreCase(decodeStringLiteral(""))) {
		  renegotiationMode = RENEGOTIATE_SECURE_ONLY;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[0].equalsIgnoreCase(decodeStringLiteral(""))) {
		  renegotiationMode = RENEGOTIATE_DISABLED;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else {
		  renegotiationMode = RENEGOTIATE_SECURE_ONLY;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral("") + props[0]); //$NON-NLS-1$
	  }
	  
	  // Same pattern for the second property; an unrecognised value yields REQUIRE_AT_NEITHER and
	  // is logged.
	  if (props[1].equalsIgnoreCase(decodeStringLiteral(""))) {
		  requireRenegotiationInfo = REQUIRE_AT_NEITHER;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[1].equalsIgnoreCase(decodeStringLiteral(""))) {
		  requireRenegotiationInfo = REQUIRE_AT_CLIENT;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[1].equalsIgnoreCase(decodeStringLiteral(""))) {
		  requireRenegotiationInfo = REQUIRE_AT_SERVER;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else if (props[1].equalsIgnoreCase(decodeStringLiteral(""))) {
		  requireRenegotiationInfo = REQUIRE_AT_BOTH;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else {
		  requireRenegotiationInfo = REQUIRE_AT_NEITHER;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral("") + props[1]);
	  }
	  
	  // Only one value enables the peer certificate check; any other value leaves it false.
	  if (props[2].equalsIgnoreCase(decodeStringLiteral(""))) {
		  checkPeerCertOnRenegotiation = true;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  } else {
		  checkPeerCertOnRenegotiation = false;
		  if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) //$NON-NLS-1$
			  System.out.println(decodeStringLiteral(""));
	  }
  }
  
  /**
   * Named AsyncTask objects kept in insertion order. getReadyTask scans them in that order, and
   * checkTaskState looks one up by name.
   */
  LinkedHashMap pendingTasks = new LinkedHashMap();
  /**
   * Each derivation step ends with digest(), which resets the object, so the next step starts with
   * an empty digest.
   */
  private MessageDigest md5Digest; // these two are used for deriving the master secret and key block
  private MessageDigest sha1Digest;
  CipherSuiteList enabledSuites;
  CipherSuite cipherSuite;
  CipherSuite.KeyExchange keyExchange;
  boolean resumingSession;
  boolean sessionCreationEnabled; 

  /**
   * Set by processInput when buffered bytes remain that do not yet form a whole message; read
   * through isIncomplete.
   */
  boolean incompleteRecord;
  /**
   * Filled by deriveKeyBlock and set to null by the cipher and MAC getters once handed over, so
   * each getter consumes its key material.
   */
  private byte[] clientWriteKey, serverWriteKey; // write keys for the record cipher
  private byte[] clientIv, serverIv;
  private byte[] clientMacSecret, serverMacSecret; // MAC secrets for record integrity

  /**
   * Order matters here. The null suite is set before any keys exist. handshakeHash is created
   * before initProtocols because the new DataWriter and DataReader both take it. The input record
   * is then pointed at the same hash object.
   */
  AbstractHandshake(Connection ctx, ProtocolLayer parent, ProtocolList protocols,
      boolean supportsRenegotiation, boolean isClient) {
    this.protocolLayer = parent;
    connection = ctx;
    this.isClient = isClient;
    sessionCreationEnabled = true;
    setCipherSuite(CipherSuite.NULL_SUITE);  // start with the null suite, we have no algorithms or key material yet.
    md5Digest = CipherProviders.getMd5Digest();
    sha1Digest = CipherProviders.getSha1Digest();
    handshakeHash = new HandshakeHash(supportsRenegotiation);
    initProtocols(protocols);  // create the handshake reader and writer instances
    connection.getInputReader().record.setHandshakeHash(handshakeHash);
    // -1 marks that nothing has been sent yet; sendHandshake acts only while this is negative.
    handshakeStatus = -1;
  }

  /**
   * Needs outputBuffer, so it is only valid after initProtocols. It updates the connection and the
   * writer's record writer together so both use the same version.
   */
  void setProtocolVersion(ProtocolVersion pv){ // set the protocol version to use to encode records
    protocolVersion = pv;
    connection.setProtocolVersion(pv);
    outputBuffer.recordWriter.setProtocolVersion(pv);
  }

  /**
   * Outgoing messages start at the highest enabled version, while the input record is set to the
   * list's default version. Calling this again builds new buffers, and the old ones are no longer
   * referenced here.
   */
  void initProtocols(ProtocolList protocols) { // creates the handshake reader and writer instances
    enabledProtocols = protocols;
    protocolVersion = enabledProtocols.maxVersion;
    ProtocolVersion minVersion = enabledProtocols.defaultVersion;
    outputBuffer = new DataWriter(protocolVersion, minVersion, handshakeHash, connection); // encodes handshake messages
    inputBuffer = new DataReader(handshakeHash); // decodes handshake messages
    connection.getInputReader().record.setVersion(minVersion);
  }

  void setCipherSuite(CipherSuite cs) { // set the cipher suite to use
    cipherSuite = cs;
    keyExchange = cs.keyExchange;
  }

  /**
   * A suite qualifies only if it is in the enabled list and reports itself usable;
   * canUseCipherSuite adds the per-version check on top.
   */
  boolean isCipherSuiteSupported(CipherSuite cs) {
    return enabledSuites.contains(cs) && cs.isUsable();
  }

  boolean canUseCipherSuite(CipherSuite cs,
      ProtocolVersion version) {
    return isCipherSuiteSupported(cs) && cs.isAvailableFor(version);
  }

  void setSessionCreationEnabled(boolean sessionCreationEnabled) {
    this.sessionCreationEnabled = sessionCreationEnabled;
  }

  PaddedCipher getReadCipher() throws NoSuchAlgorithmException { // get the symmetric cipher used for read operations, loaded with the keys derived by this class
    CipherSuite.CipherSuiteInfo csi = cipherSuite.cipherInfo;
    PaddedCipher result;
    // The used key and IV fields are nulled, so a second call before another deriveKeyBlock passes
    // null key material to createCipher.
    if(this.isClient) {
      result = csi.createCipher(protocolVersion, this.serverWriteKey, this.serverIv, false);
      this.serverWriteKey = null;
      this.serverIv = null;
    } else {
      result = csi.createCipher(protocolVersion, this.clientWriteKey, this.clientIv, false);
      this.clientWriteKey = null;
      this.clientIv = null;
    }
    return result; // remember, serverWriteKey is used by write operations. Hence if we're a client, we need to read with the server key.
  }

  /**
   * Mirror of getReadCipher: the client encrypts with the client key and IV, the server with its
   * own, and the true argument marks the write direction.
   */
  PaddedCipher getWriteCipher() throws NoSuchAlgorithmException {
    CipherSuite.CipherSuiteInfo csi = cipherSuite.cipherInfo;
    PaddedCipher result;
    if(this.isClient) {
      result = csi.createCipher(protocolVersion, this.clientWriteKey, this.clientIv, true);
      this.clientWriteKey = null;
      this.clientIv = null;
    } else {
      result = csi.createCipher(protocolVersion, this.serverWriteKey, this.serverIv, true);
      this.serverWriteKey = null;
      this.serverIv = null;
    }
    return result;
  }

  SslMac getReadMac() throws NoSuchAlgorithmException { // get the MAC object loaded with the keys derived by this class
    CipherSuite.MacParams params = cipherSuite.macParams;
    SslMac result; 
    // As with the ciphers, a client checks incoming data with the server MAC secret and a server
    // with the client's; the field is nulled after use.
    if (isClient) {
      result = params.createMac(this.protocolVersion, this.serverMacSecret);
      this.serverMacSecret = null;
    }
    else {
      result = params.createMac(this.protocolVersion, this.clientMacSecret);
      this.clientMacSecret = null;
    }
    return result;
  }

  /**
   * The client writes with clientMacSecret and the server with serverMacSecret; each is cleared
   * once its MAC exists.
   */
  SslMac getWriteMac() throws NoSuchAlgorithmException {
    CipherSuite.MacParams params = cipherSuite.macParams;
    SslMac result;
    if (isClient) {
      result = params.createMac(this.protocolVersion, this.clientMacSecret);
      this.clientMacSecret = null;
    }
    else {
      result = params.createMac(this.protocolVersion, this.serverMacSecret);
      this.serverMacSecret = null;
    }
    return result;
  }

  /**
   * Example: with delegateTasks false, having sent Finished is enough to return true; with
   * delegateTasks true, lastHandshakeType must also be TYPE_FINISHED.
   */
  boolean isHandshakeComplete() {
    boolean result;
    if(!delegateTasks) {
      result = this.handshakeStatus == HandshakeMessage.TYPE_FINISHED;
    } else {
      result = this.handshakeStatus == HandshakeMessage.TYPE_FINISHED && this.lastHandshakeType == HandshakeMessage.TYPE_FINISHED;
    }
    return result;
  }

  SSLSessionImpl getSslSession() {
    return sessionInfo;
  }

  void processInput(InputRecord rec) throws IOException {
    incompleteRecord = false;
    inputBuffer.append(rec);
    // Each handshake message has a 4-byte header, one type byte and a 3-byte length, so the loop
    // needs at least 4 bytes before it can read a header.
    while (inputBuffer.available() >= 4) {
      inputBuffer.commit(); // the messages before this one are in the hash before it is read
      // The mark lets reset return to the header start if the body has not all arrived.
      inputBuffer.mark(4);
      final byte handshakeType = (byte) inputBuffer.readUint8();
      final int messageLength = inputBuffer.readUint24();
      // Example: a header giving length 100 followed by only 60 bytes resets to the header and
      // returns with incompleteRecord true, and the message is retried once the next record is
      // appended.
      if (inputBuffer.available() < messageLength) { // not all of the message has arrived with this record (because we just received a fragment)
        inputBuffer.reset(); // turn back to our mark so we can resume reading the fragment
        incompleteRecord = true; 
        return;
      }
      // HelloRequest is handed over with the reader rewound to its header, and the header plus
      // body are then skipped explicitly, instead of using the mark/clearMark pair other messages
      // get.
      if(handshakeType == HandshakeMessage.TYPE_HELLO_REQUEST) {
    	inputBuffer.reset();
    	processMessage(handshakeType, messageLength);
    	inputBuffer.advance(4 + messageLength);
      } else {
          // The mark spans the body so processMessage reads within it; clearMark drops it once the
          // message is handled.
          inputBuffer.mark(messageLength);
    	processMessage(handshakeType, messageLength); 
          inputBuffer.clearMark();
      }
    }
    // Example: 2 leftover bytes are too few for a header, so the loop exits with the flag set.
    incompleteRecord = inputBuffer.available() > 0; // a header split over two records waits for the next
  }

  /**
   * Called with the body length from the header. The reader sits after the header, or at it for
   * HelloRequest.
   */
  abstract void processMessage(byte handshakeType, int handshakeLength) throws IOException;

  boolean hasHandshakeStarted() {
    return handshakeStatus >= 0;
  }

  /**
   * Runs once in practice: after the first message is written, handshakeStatus holds that
   * message's type, and later calls return at once as long as the type is not negative.
   */
  void sendHandshake() throws IOException {
    if (handshakeStatus >= 0) {
      return;
    }
    final HandshakeMessage msg = createHandshakeMessage();
    if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) { //$NON-NLS-1$
      msg.print(System.out);
    }
    // The message is written and flushed before handshakeStatus changes, so a failing write leaves
    // the status negative and a later call tries again.
    msg.write(outputBuffer);
    outputBuffer.flush();
    handshakeStatus = msg.getType();
  }

  abstract HandshakeMessage createHandshakeMessage() throws SSLException; // creates the handshake message for the role we play in this connection


  abstract void handleWarningAlert(byte handshakeType)
      throws SSLProtocolException, IOException;

  /**
   * Pending handshake bytes are flushed first so they leave under the old cipher. Holding the
   * connection lock keeps other writers that take the same lock from placing records between
   * ChangeCipherSpec and Finished.
   */
  void sendChangeCipherSpec(final HandshakeMessage.Finished finished)
      throws IOException {
    outputBuffer.flush();
    synchronized(connection.getLock()) {
      final RecordOutput record = new RecordOutput(RecordConstants.CONTENT_CHANGE_CIPHER_SPEC); // send a change cipher spec message
      record.setProtocolVersion(protocolVersion); // make sure this record carries the connection version 
      // ChangeCipherSpec carries one byte of value 1.
      record.write(1);
      connection.writeRecord(record);
      connection.flush();
      connection.setOutboundSpecs(); // Finished goes out under the new cipher
      if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) { //$NON-NLS-1$
        finished.print(System.out);
      }
      finished.write(outputBuffer);
      outputBuffer.flush();
    }
  }

  /**
   * Needs clientRandom, serverRandom, sessionInfo and the final cipherSuite set first. The master
   * secret is stored in the session before the key block is computed from it.
   */
  void deriveMasterSecret(byte[] preMasterSecret) { // create the master secret from the pre-master secret
    byte[] ms = generateMasterSecret(preMasterSecret);
    sessionInfo.setMasterSecret(ms);
    deriveKeyBlock(ms); // derive the key block
  }

  private byte[] generateMasterSecret(byte[] pms) { // the derivation used depends on the protocol version
    // Always 48 bytes: the SSLv3 branch writes three 16-byte MD5 outputs, and the PRF branch fills
    // the array.
    final byte[] result = new byte[48]; // computed result
    if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {
      try {
        HexDumpEncoder hde = new HexDumpEncoder();
        System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
        System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        hde.encodeBuffer(pms, baos);
        System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
      } catch (IOException ioex) {
      }
    }
    
    // The SSLv3 construction is used for versions below TLS 1.0 unless the suite's name equals one
    // of two fixed names; every other case uses the TLS PRF.
    if (protocolVersion.code < ProtocolVersion.TLS_V1.code &&
    		!cipherSuite.toString().equals(decodeStringLiteral("")) &&
    		!cipherSuite.toString().equals(decodeStringLiteral(""))) {
    	char[] chars = {'A', 'B', 'C'};
    	// Round rc hashes rc+1 copies of its letter ('A', then 'BB', then 'CCC') with the secret
    	// and both randoms in SHA-1, then MD5 over the secret and that SHA-1 result. Round 2 fills
    	// bytes 32 to 47.
    	for (int rc = 0; rc < 3; rc++) {
    		byte x = (byte) chars[rc]; // SSLv3 prefix

    		for (int i = 0; i <= rc; i++) {    		
    			sha1Digest.update(x);
    		}
    		sha1Digest.update(pms);
    		sha1Digest.update(clientRandom.bytes);
    		sha1Digest.update(serverRandom.bytes);

    		md5Digest.update(pms);
    		md5Digest.update(sha1Digest.digest());

    		System.arraycopy(md5Digest.digest(), 0, result, 16 * rc, 16);
    	}
    } else {
    	// For the master secret the seed is the client random followed by the server random.
    	computePrf(pms, TlsPrf.MASTER_SECRET_LABEL, result);
    }
    return result;
  }

  // TLS PRF seeded with the client random followed by the server random
  private void computePrf(byte[] secret, byte[] label, byte[] output) {
    // Used for the master secret and for export keys and IVs, which all take the client random
    // first.
    TlsPrf.tlsPrf(md5Digest, sha1Digest, secret, label, clientRandom.bytes,
        serverRandom.bytes, output);
  }

  // TLS PRF seeded with the server random followed by the client random
  private void computePrfSwapped(byte[] secret, byte[] label, byte[] output) {

    // Only the key block uses this order.
    TlsPrf.tlsPrf( md5Digest, sha1Digest, secret, label, serverRandom.bytes,
        clientRandom.bytes, output);
  }

  /**
   * kb is laid out as client MAC secret, server MAC secret, client key, server key, then the two
   * IVs. Exportable suites leave the IVs out because these are derived separately further down.
   */
  void deriveKeyBlock(byte[] secret) {
    final int mks = cipherSuite.macParams.macSize;
    final boolean ce = cipherSuite.exportable;
    final CipherSuite.CipherSuiteInfo csp = cipherSuite.cipherInfo;
    final int eks = csp.keyLength;
    final int ivl = csp.ivLength;
    // Example: a 20-byte MAC, 16-byte key and 16-byte IV give (20 + 16 + 16) * 2 = 104 bytes. An
    // exportable suite with a 16-byte MAC and 5-byte key needs (16 + 5) * 2 = 42.
    final int ksl = (mks + eks + (ce ? 0 : ivl)) * 2;
    byte[] kb = new byte[ksl];
    
    if (protocolVersion.code < ProtocolVersion.TLS_V1.code &&
    		!cipherSuite.toString().equals(decodeStringLiteral("")) &&
    		!cipherSuite.toString().equals(decodeStringLiteral(""))) {
    	// Each round adds 16 bytes and rp counts what is still missing. Example: 104 bytes take
    	// seven rounds, letters 'A' to 'G', and the last round copies only 8 bytes. Unlike the
    	// master secret, the server random is hashed before the client random here.
    	for (int rc = 0, rp = ksl; rp > 0; rc++, rp -= 16) {
    		byte x = (byte) (65 + rc); // SSLv3 prefix    	

    		for (int i = 0; i <= rc; i++) {
    			sha1Digest.update(x);

    		}
    		sha1Digest.update(secret);

    		sha1Digest.update(serverRandom.bytes);
    		sha1Digest.update(clientRandom.bytes);

    		md5Digest.update(secret);
    		md5Digest.update(sha1Digest.digest());
    		System.arraycopy(md5Digest.digest(), 0, kb, (rc * 16), (rp < 16 ? rp
    				: 16));
    	}
    } else {
	// One PRF call under the key block label fills all ksl bytes of kb.
	computePrfSwapped(secret, TlsPrf.KEY_BLOCK_LABEL, kb);
    }
      
    // Example with 20-byte MACs, 16-byte keys and 16-byte IVs: client MAC at 0-19, server MAC at
    // 20-39, client key at 40-55, server key at 56-71, client IV at 72-87, server IV at 88-103.
    clientMacSecret = new byte[mks];
    serverMacSecret = new byte[mks];
    System.arraycopy(kb, 0, clientMacSecret, 0, mks);
    System.arraycopy(kb, mks, serverMacSecret, 0, mks);

    // EKB
    clientWriteKey = new byte[eks];
    serverWriteKey = new byte[eks];
    System.arraycopy(kb, 2 * mks, this.clientWriteKey, 0, eks);
    System.arraycopy(kb, 2 * mks + eks, this.serverWriteKey, 0, eks);

    // IVB
    if (ivl != 0) {
      clientIv = new byte[ivl];
      serverIv = new byte[ivl];
      if (!ce) {
        System.arraycopy(kb, 2 * (mks + eks), clientIv, 0, ivl);
        System.arraycopy(kb, 2 * (mks + eks) + ivl, serverIv, 0,
            ivl);
      }
    } else {
      // With no IV the fields stay null, which also selects the no-IV line in the debug dump.
      clientIv = null;
      serverIv = null;
    }

    // Export keys are stretched from eks bytes to expandedKeyLength, mixing in both randoms.
    if (ce) {
      final int eks2 = csp.expandedKeyLength;

      if (protocolVersion.code < ProtocolVersion.TLS_V1.code &&
    		  !cipherSuite.toString().equals(decodeStringLiteral("")) &&
    		  !cipherSuite.toString().equals(decodeStringLiteral(""))) {
        // SSLv3 export: each final key is the first eks2 bytes of MD5 over the short key and the
        // randoms, client random first for the client key and server random first for the server
        // key.
        md5Digest.update(clientWriteKey);
        md5Digest.update(clientRandom.bytes);
        md5Digest.update(serverRandom.bytes);


        clientWriteKey = new byte[eks2];
        System.arraycopy(md5Digest.digest(), 0, clientWriteKey, 0, eks2);
        md5Digest.update(serverWriteKey);
        md5Digest.update(serverRandom.bytes);
        md5Digest.update(clientRandom.bytes);


        serverWriteKey = new byte[eks2];
        System.arraycopy(md5Digest.digest(), 0, serverWriteKey, 0, eks2);

        // The IVs come from MD5 over the randoms alone, in the same client-first and server-first
        // orders.
        if (ivl != 0) {
          md5Digest.update(clientRandom.bytes);
          md5Digest.update(serverRandom.bytes);


          System.arraycopy(md5Digest.digest(), 0, clientIv, 0, ivl);
          md5Digest.update(serverRandom.bytes);
          md5Digest.update(clientRandom.bytes);


          System.arraycopy(md5Digest.digest(), 0, this.serverIv, 0, ivl);
        }
      } else {
        // TLS export keys run the PRF with the short key as the secret, each under its own label,
        // with the client random first.
        byte[] t = new byte[eks2];
        computePrf(clientWriteKey, TlsPrf.CLIENT_KEY_LABEL, t);
        clientWriteKey = t;
        t = new byte[eks2];
        computePrf(serverWriteKey, TlsPrf.SERVER_KEY_LABEL, t);
        serverWriteKey = t;

        if (ivl != 0) {
          // One PRF call with a null secret yields 2 * ivl bytes; the first half becomes the
          // client IV and the second half the server IV.
          kb = new byte[2 * ivl];
          computePrf(null, TlsPrf.IV_BLOCK_LABEL, kb);
          System.arraycopy(kb, 0, clientIv, 0, ivl);
          System.arraycopy(kb, ivl, serverIv, 0, ivl);
        }
      }
    }

    // The dump runs only when debugging is on. An IOException from the charset name ends it early
    // and is ignored.
    if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {
      // Holding the System.out lock keeps this multi-line dump together against other code that
      // locks System.out.
      synchronized (System.out) {
        try {
          HexDumpEncoder hde = new HexDumpEncoder();
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(clientRandom.bytes, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(serverRandom.bytes, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(secret, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(clientMacSecret, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(serverMacSecret, baos);
          System.out.println(baos.toString(decodeStringLiteral("")));  //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(clientWriteKey, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          hde.encodeBuffer(serverWriteKey, baos);
          System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
          baos.reset();
          if (clientIv != null) {
            System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
            hde.encodeBuffer(clientIv, baos);
            System.out.println(baos.toString(decodeStringLiteral(""))); //$NON-NLS-1$
            baos.reset();
            System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
            hde.encodeBuffer(serverIv, baos);
            System.out.println(baos.toString(decodeStringLiteral("")));  //$NON-NLS-1$
            baos.reset();
          }
          else {
            System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
          }
        } catch (IOException ioex) {
        }
      }
    }
  }


  /**
   * Never returns normally. The cause is attached with initCause because the exception is built
   * from the message alone.
   */
  static void throwSSLException(String msg, Throwable cause)
      throws SSLException {
    final SSLException e = new SSLException(msg);
    e.initCause(cause);
    throw e;
  }

  /**
   * Tasks are scanned in insertion order and the first in state 0 is returned. The method returns
   * null when the map is empty or every task has left state 0.
   */
  Runnable getReadyTask() {
    if(!pendingTasks.isEmpty()) {
      for(AsyncTask task : (Collection<AsyncTask>) pendingTasks.values()) {
        if(task.getState() == 0) { // not yet run
          return (Runnable) task;
        }
      }
    }
    return null;
  }

  abstract ProtoSSLEngineResult.Status performRead() throws IOException;

  abstract ProtoSSLEngineResult.Status performWrite() throws IOException;

  boolean isIncomplete() {
    return incompleteRecord;
  }

  /**
   * Tells the caller whether to go ahead with the step called name. The result is true when no
   * task exists under that name or its state is 1, and false while it is still at state 0. For
   * state 2 it rethrows the task's exception, or a new IOException naming the task, and any other
   * state also yields true.
   */
  boolean checkTaskState(String name)
      throws IOException {
    boolean doit = true;
    final Object job = pendingTasks.get(name);
    if(job != null) {
      final AsyncTask task = (AsyncTask) job;
      switch(task.getState()) {
        case 0:
          doit = false;
          break;
        case 1:
          break;
        case 2:
          IOException ioe = task.getException();
          if(ioe == null) {
             ioe = new IOException(name + decodeStringLiteral(""));
          }
          throw ioe;
      }
    }
    return doit;
  }

  /**
   * Maps handshake type codes to display names; -1 is the status held before any message is sent,
   * and codes not listed keep the initial value.
   */
  String getHandshakeMessageName(int type) {
    String name = "";
    switch (type) { 
      case -1:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 2:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 3:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 11:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 12:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 14:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 15:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 16:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 18:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 19:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
      case 20:
        name = decodeStringLiteral(""); //$NON-NLS-1$
        break;
    }
    return name;
  }

	/**
	 * Checks renegotiation_info in a hello against the verify data stored on the connection. Each
	 * failure sends alert 40 through failWithAlert and then throws SSLProtocolException. Any
	 * message that is not a ClientHello is cast to ServerHello.
	 */
	void verifyRenegotiationInfo(HandshakeMessage hello)
			throws IOException {
		
		OpaqueBody info;
		
		if (hello instanceof HandshakeMessage.ClientHello) {
			info = (OpaqueBody) ((HandshakeMessage.ClientHello)hello).extensions.findExtension(TypeCode.CODE_FF01);	
		}
		else {
			info = (OpaqueBody) ((HandshakeMessage.ServerHello)hello).extensions.findExtension(TypeCode.CODE_FF01);
		}

		if (info == null) {
			// the extension is not found: fatal alert handshake_failure
			if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
				System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
			}
			connection.failWithAlert((byte) 40,
					decodeStringLiteral("")); //$NON-NLS-1$
			throw new SSLProtocolException("renegotiation_info extension missing"); //$NON-NLS-1$
		}

		// validate the value of the OpaqueBody info
		
		int infoDataLength = info.dataLength;
		// ClientHello carries the client verify data, ServerHello both client and server verify data
		int validLen = 0;
		
		// Verify data is 36 bytes under SSLv3 and 12 under TLS; a ServerHello carries both sides'
		// data, doubling this to 72 or 24.
		if (hello instanceof HandshakeMessage.ClientHello) {
			if (protocolVersion.code == ProtocolVersion.SSL_V3.code) {
				validLen = 36;
			} else {
				validLen = 12; // tls
			}
		} else {
			if (protocolVersion.code == ProtocolVersion.SSL_V3.code) {
				validLen = 72;
			} else {
				validLen = 24; // tls
			}
		}

		if (infoDataLength != validLen) {
			// data length is not valid: fatal alert handshake_failure
			if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
				System.out.println(
						decodeStringLiteral("") //$NON-NLS-1$
						+ infoDataLength 
						+ decodeStringLiteral("") //$NON-NLS-1$
						+ protocolVersion.name
						);
			}
			connection.failWithAlert(
					(byte) 40,
					decodeStringLiteral("") //$NON-NLS-1$
					+ infoDataLength 
					+ decodeStringLiteral("") //$NON-NLS-1$
					+ protocolVersion.name
					);
			throw new SSLProtocolException("renegotiation_info length invalid"); //$NON-NLS-1$
		}
		
		// Only the first infoDataLength bytes of info.data are copied out, so Arrays.equals
		// compares arrays of the checked length.
		if (hello instanceof HandshakeMessage.ClientHello) {
			byte[] info_data;
			info_data = new byte [infoDataLength];
			System.arraycopy(info.data,0,info_data,0,infoDataLength);

			if (!Arrays.equals(connection.getClientVerifyData(),info_data)) {
				if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
					System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
				}
				connection.failWithAlert((byte) 40,
						decodeStringLiteral("")); //$NON-NLS-1$
				throw new SSLProtocolException("renegotiation_info verification failed"); //$NON-NLS-1$
			}			
		} else {
			// Example under TLS: 24 bytes split into 0-11, compared with the client verify data,
			// and 12-23, compared with the server verify data.
			byte[] info_client_data;
			info_client_data = new byte [infoDataLength/2];
			System.arraycopy(info.data,0,info_client_data,0,infoDataLength/2);
			
			byte[] info_server_data;
			info_server_data =  new byte[infoDataLength/2];
			System.arraycopy(info.data,infoDataLength/2,info_server_data,0,infoDataLength/2);

			byte[] origClientVerifyData = connection.getClientVerifyData();
			byte[] origServerVerifyData = connection.getServerVerifyData();
			
			// check the client part first
			if (!Arrays.equals(origClientVerifyData,info_client_data)) {
				if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
					System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
				}
				connection.failWithAlert((byte) 40,
						decodeStringLiteral("")); //$NON-NLS-1$
				throw new SSLProtocolException("renegotiation_info verification failed"); //$NON-NLS-1$
			}

			if (!Arrays.equals(origServerVerifyData,info_server_data)) {
				if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
					System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
				}
				connection.failWithAlert((byte) 40,
						decodeStringLiteral("")); //$NON-NLS-1$
				throw new SSLProtocolException("renegotiation_info verification failed"); //$NON-NLS-1$
			}
		}
		
		if (debugLogger != null && DebugLog.isEnabled(decodeStringLiteral(""))) {  //$NON-NLS-1$
			System.out.println(decodeStringLiteral("")); //$NON-NLS-1$
		}
    }

  
  /**
   * Assigned by the static block above; it has no initializer, so that value is kept.
   */
  static boolean checkPeerCertOnRenegotiation;
  
  // XOR-decodes an obfuscated string literal
  private static String decodeStringLiteral(String s) {
	    // Keys cycle with the index mod 5 (84, 28, 46, 102, 107). The char array is a copy, so s
	    // is unchanged, and applying the method twice gives back the input.
	    char[] encoded = s.toCharArray();
	    int i = 0;
	    do {
	      int key;
	      switch ((i % 5)) {
	      case 0: {
	        key = (84);
	        break;
	      }
	      case 1: {
	    	key = (28);
	        break;
	      }
	      case 2: {
	    	key = (46);
	        break;
	      }
	      case 3: {
	    	key = (102);
	        break;
	      }
	      default: {
	    	key = (107);
	      }
	      }
	      encoded[i] = (char) (encoded[i] ^ key);
	      i++;
	    } while (i < encoded.length);
	    return new String(encoded);
	  }
  
 /**
  * Wraps deriveKeyBlock on the enclosing handshake as a Runnable, holding the master secret until
  * run is called.
  */
 class KeyBlockTask extends AsyncTask implements Runnable {

    private byte[] masterSecret;

    KeyBlockTask(final byte[] masterSecret) {
      this.masterSecret = masterSecret;
    }

    /**
     * Only state 0 proceeds, and state becomes 1 once deriveKeyBlock returns, so a completed task
     * does nothing on later runs and an exception leaves the state at 0.
     */
    public void run() {
      if (this.state != 0) {
        return;
      }
      AbstractHandshake.this.deriveKeyBlock(masterSecret);
      state = 1;
      // Unlike the outer class, this debug print checks DebugLog.isEnabled only, not debugLogger.
      if (DebugLog.isEnabled(decodeLabel(""))) {
        DebugLog.printLineWith(DebugLog.delimiter, decodeLabel(""));
      }
    }

    static final String label = "";

    // XOR-decodes an obfuscated string literal
    private static String decodeLabel(String s) {
    	// Same XOR scheme as the outer helpers, with keys 22, 85, 114, 5 and 45 chosen by the
    	// index mod 5.
    	char[] encoded = s.toCharArray();
	    int i = 0;
	    do {
	      int key;
	      switch ((i % 5)) {
	      case 0: {
	        key = (22);
	        break;
	      }
	      case 1: {
	    	key = (85);
	        break;
	      }
	      case 2: {
	    	key = (114);
	        break;
	      }
	      case 3: {
	    	key = (5);
	        break;
	      }
	      default: {
	    	key = (45);
	      }
	      }
	      encoded[i] = (char) (encoded[i] ^ key);
	      i++;
	    } while (i < encoded.length);
	    return new String(encoded);
    }
  }
}
