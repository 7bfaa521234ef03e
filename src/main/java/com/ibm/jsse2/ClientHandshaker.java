/*
 * Drives the client side of an SSLv3/TLS handshake. createHandshakeMessage builds the ClientHello.
 * processMessage then sends each server message to a handler that checks it and updates shared
 * fields such as serverPublicKey, serverDhValue, dhKeyAgreement and sessionInfo, and
 * ServerHelloDone sets off the client's Certificate, ClientKeyExchange, CertificateVerify and
 * Finished. When delegateTasks is set, the costly steps are queued as AsyncTask objects in
 * pendingTasks instead of run inline: certificate trust checks, DH key generation, client
 * certificate choice and master secret derivation. performRead and performWrite then step a state
 * machine keyed by lastHandshakeType and tell the caller whether to run tasks, wrap or unwrap.
 * Renegotiation is tied to earlier handshakes through the verify data stored on the connection and
 * an optional SHA-1 hash of the peer's leaf certificate.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class ClientHandshaker extends AbstractHandshake {

    /**
     * Key from the server's leaf certificate. For RSA_EXPORT it is replaced by the signed
     * temporary key from ServerKeyExchange, and RSA key exchange encrypts the premaster secret to
     * whichever key is current at that point.
     */
    private PublicKey serverPublicKey;

    /**
     * Server's DH public value from ServerKeyExchange; computeSecret combines it with the client's
     * dhKeyAgreement to give the premaster secret.
     */
    private BigInteger serverDhValue;

    /**
     * Client's DH key pair, built inline by initDhKeyPair or later by DhKeyGenTask; it must exist
     * before a DHE or anonymous DH ClientKeyExchange is written.
     */
    private DhKeyAgreement dhKeyAgreement;

    /**
     * Non-null only after the server sent CertificateRequest; it decides whether the client
     * answers with a Certificate message at all.
     */
    private HandshakeMessage.CertificateRequest certificateRequest;

    /**
     * Cleared on each ServerHello and set when ServerKeyExchange arrives; for RSA_EXPORT it
     * chooses which authType the trust manager is asked about.
     */
    private boolean serverKxReceived;

    /**
     * Chooses between first-handshake rules (store the peer hash, check renegotiation_info
     * support) and renegotiation rules (compare hash and verify data).
     */
    private boolean isRenegotiation;

    ClientHandshaker(Connection connection, ProtocolLayer protocolLayer, ProtocolList enabledProtocols, boolean isRenegotiation) {
        super(connection, protocolLayer, enabledProtocols, true, true);
        this.isRenegotiation = isRenegotiation;
    }

    void processMessage(byte type, int messageLength) throws IOException {
        // Messages must arrive in ascending type order: once handshakeStatus has passed a type,
        // that type is refused, except HelloRequest (type 0) or while the status is 1. For
        // example, after ServerKeyExchange (12) a late Certificate (11) gives 12 > 11 and throws;
        // after a resumed ServerHello sets the status to 19, only Finished (20) can still follow.
        if (handshakeStatus > type && type != 0 && handshakeStatus != 1) {
            throw new SSLProtocolException(xorString("") + type);
        }
        switch (type) {
        case HandshakeMessage.TYPE_HELLO_REQUEST:
            handleHelloRequest(new HandshakeMessage.HelloRequest(inputBuffer));
            break;
        case HandshakeMessage.TYPE_SERVER_HELLO:
            handleServerHello(new HandshakeMessage.ServerHello(inputBuffer, messageLength));
            break;
        case HandshakeMessage.TYPE_CERTIFICATE:
            // Anonymous DH suites carry no server certificate, so a Certificate message here is
            // answered with alert 10 (unexpected_message).
            if (this.keyExchange == CipherSuites.DH_ANON_KX) {
                this.connection.failWithAlert((byte) 10, xorString(""));
            }
            // With delegated tasks only parsing and the renegotiation hash check happen now; the
            // trust check is queued as a ServerCertVerifier, whose authType is chosen when it
            // runs.
            if (delegateTasks) {
                HandshakeMessage.CertificateChain chain = new HandshakeMessage.CertificateChain(inputBuffer);
                X509Certificate[] certs = chain.getCertificates();
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    chain.print(System.out);
                }
                // An empty chain gets alert 42 (bad_certificate); certs[0] below needs at least
                // one entry.
                if (certs.length == 0) {
                    this.connection.failWithAlert((byte) 42, xorString(""));
                }
                ServerCertVerifier sc = new ServerCertVerifier(certs);
                pendingTasks.put(xorString(""), sc);
                // The SHA-1 digest of the leaf certificate's encoding is recorded on the first
                // handshake and must match byte for byte on renegotiation, so the peer cannot
                // switch certificates. A renegotiation with no stored hash also fails with alert
                // 40 (handshake_failure).
                if (checkPeerCertOnRenegotiation) {
                    MessageDigest md = CipherProviders.getSha1Digest();
                    byte[] thumbHash = null;
                    try {
                        thumbHash = md.digest(certs[0].getEncoded());
                    } catch (CertificateEncodingException e) {
                        this.connection.failWithAlert((byte) 40, xorString(""));
                    }
                    if (isRenegotiation) {
                        if (this.connection.getPeerCertHash() == null || !MessageDigest.isEqual(this.connection.getPeerCertHash(), thumbHash)) {
                            this.connection.failWithAlert((byte) 40, xorString(""));
                        }
                    } else {
                        this.connection.setPeerCertHash(thumbHash);
                    }
                }
                // Peer certificates and key are stored before the queued verifier has run; the
                // verifier's outcome is only seen through its task state.
                sessionInfo.setPeerCertificates(certs);
                serverPublicKey = certs[0].getPublicKey();
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                }
            } else {
                // Inline path: verifyServerCertificate checks the chain and stores it on
                // sessionInfo, and the leaf key is read back from there.
                verifyServerCertificate(new HandshakeMessage.CertificateChain(inputBuffer));
                serverPublicKey = sessionInfo.getPeerCertificates()[0].getPublicKey();
            }
            break;
        case HandshakeMessage.TYPE_SERVER_KEY_EXCHANGE:
            // Set before parsing so that a ServerCertVerifier that runs later sees that the export
            // key exchange message has arrived.
            serverKxReceived = true;
            // RSA_EXPORT carries a signed temporary RSA key, anonymous DH carries unsigned
            // parameters, and DHE_DSS/DHE_RSA parameters are checked against the certificate key
            // and both randoms. Any other key exchange expects no ServerKeyExchange and is
            // rejected.
            if (keyExchange == CipherSuites.RSA_EXPORT_KX) {
                try {
                    handleRsaServerKeyExchange(new HandshakeMessage.RsaServerKeyExchange(inputBuffer, serverPublicKey, messageLength));
                } catch (GeneralSecurityException e) {
                    throwSSLException(xorString(""), e);
                }
            } else if (keyExchange == CipherSuites.DH_ANON_KX) {
                handleDhParams(new HandshakeMessage.DhServerKeyExchange(inputBuffer, cipherSuite.exportable));
            } else if ((keyExchange == CipherSuites.DHE_DSS_KX) || (keyExchange == CipherSuites.DHE_RSA_KX)) {
                try {
                    handleDhParams(new HandshakeMessage.DhServerKeyExchange(inputBuffer, serverPublicKey, clientRandom.bytes, serverRandom.bytes, messageLength, cipherSuite.exportable));
                } catch (GeneralSecurityException e) {
                    throwSSLException(xorString(""), e);
                }
            } else {
                throw new SSLProtocolException(xorString("") + keyExchange);
            }
            break;
        case HandshakeMessage.TYPE_CERTIFICATE_REQUEST:
            // The server has no authenticated identity under anonymous suites, so it may not ask
            // for a client certificate either.
            if (keyExchange == CipherSuites.DH_ANON_KX) {
                throw new SSLHandshakeException(xorString(""));
            }
            // Only stored here; the request is acted on when ServerHelloDone arrives.
            certificateRequest = new HandshakeMessage.CertificateRequest(inputBuffer);
            if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                certificateRequest.print(System.out);
            }
            break;
        case HandshakeMessage.TYPE_SERVER_HELLO_DONE:
            handleServerHelloDone(new HandshakeMessage.ServerHelloDone(inputBuffer));
            break;
        case HandshakeMessage.TYPE_FINISHED:
            handleFinished(new HandshakeMessage.Finished(protocolVersion, inputBuffer));
            break;
        default:
            throw new SSLProtocolException(xorString("") + type);
        }
        // The status only moves forward, so a HelloRequest (type 0) processed mid-handshake never
        // lowers it.
        if (handshakeStatus < type) {
            handshakeStatus = type;
        }
    }

    private void handleHelloRequest(HandshakeMessage.HelloRequest helloRequest) throws IOException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            helloRequest.print(System.out);
        }
        // A HelloRequest starts a new handshake only when handshakeStatus is below 1; otherwise it
        // is printed and ignored.
        if (handshakeStatus < 1) {
            sendHandshake();
        }
    }

    private void handleServerHello(HandshakeMessage.ServerHello message) throws IOException {
        // Cleared per handshake, so a ServerKeyExchange seen in an earlier handshake cannot affect
        // authType selection in this one.
        serverKxReceived = false;
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        // Anonymous suites skip certificate checks, so the configured trust manager has to accept
        // them explicitly. A wrapped CertTrustManager is refused outright. Any other delegate gets
        // checkServerTrusted with a null chain, and either exception means rejection.
        if (message.cipherSuite.keyExchange == CipherSuites.DH_ANON_KX) {
            X509TrustManager tm = protocolLayer.getX509TrustManager();
            X509TrustManager dtm = ((DelegatingTrustManager) tm).delegate;
            if (dtm instanceof CertTrustManager) {
                throw new SSLHandshakeException(xorString("") + message.cipherSuite);
            }
            String authType = message.cipherSuite.keyExchange.name;
            if (!delegateTasks) {
                try {
                    tm.checkServerTrusted(null, authType);
                } catch (IllegalArgumentException e) {
                    throw new SSLHandshakeException(xorString("") + dtm.getClass().getName() + xorString("") + message.cipherSuite);
                } catch (CertificateException e) {
                    throw new SSLHandshakeException(xorString("") + dtm.getClass().getName() + xorString("") + message.cipherSuite);
                }
            } else {
                // Delegated form: a verifier with no certificates and a preset authType, so its
                // run() also passes null to the trust manager.
                ServerCertVerifier scv = new ServerCertVerifier(null);
                scv.setAuthType(authType);
                pendingTasks.put(xorString(""), scv);
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                }
            }
            // On the first handshake a null hash records an anonymous peer. A renegotiation that
            // turns anonymous after a certificate-authenticated handshake fails with alert 40.
            if (checkPeerCertOnRenegotiation) {
                if (isRenegotiation) {
                    if (this.connection.getPeerCertHash() != null) {
                        this.connection.failWithAlert((byte) 40, xorString(""));
                    }
                } else {
                    this.connection.setPeerCertHash(null);
                }
            }
        }
        ProtocolVersion sh_protocolVersion = message.version;
        // The server's version must be one of the enabled ones; it then becomes the version used
        // by the rest of this handshake.
        if (!enabledProtocols.supports(sh_protocolVersion)) {
            throw new SSLHandshakeException(xorString("") + sh_protocolVersion);
        }
        setProtocolVersion(sh_protocolVersion);
        serverRandom = message.random;
        // Alert 47 (illegal_parameter) follows if the server picked a suite the client does not
        // support, or any compression method other than 0 (none).
        if (!isCipherSuiteSupported(message.cipherSuite)) {
            connection.failWithAlert((byte) 47, xorString("") + cipherSuite);
        }
        setCipherSuite(message.cipherSuite);
        if (message.compressionMethod != 0) {
            connection.failWithAlert((byte) 47, xorString("") + message.compressionMethod);
        }
        // Renegotiation follows the renegotiation_info extension (type 0xFF01). A connection that
        // negotiated it must see the right verify data. Legacy renegotiation is allowed only in
        // RENEGOTIATE_ALL mode, and even then fails if the server suddenly sends the extension. In
        // any other mode it is refused.
        if (isRenegotiation) {
            if (connection.isSecureRenegotiation()) {
                verifyRenegotiationInfo(message);
            } else if (renegotiationMode == RENEGOTIATE_ALL) {
                if (message.extensions.findExtension(TypeCode.CODE_FF01) != null) {
                    this.connection.failWithAlert((byte) 40, xorString(""));
                }
                if (debugLogger != null && DebugLog.isEnabled(xorString(""))) {
                    System.out.println(xorString(""));
                }
            } else {
                if (debugLogger != null && DebugLog.isEnabled(xorString(""))) {
                    System.out.println(xorString(""));
                }
                // TLS defines warning alert 100 (no_renegotiation), so it is sent before the fatal
                // handshake_failure; SSLv3 has no such alert and fails directly.
                if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                    connection.sendAlert((byte) 100);
                    connection.failWithAlert((byte) 40, xorString(""));
                } else {
                    connection.failWithAlert((byte) 40, xorString(""));
                }
            }
        } else {
            // Initial handshake: records whether the server supports secure renegotiation. Without
            // that support the handshake continues only if the client is not configured to require
            // the extension.
            boolean secureRenegotiation = checkRenegotiationInfo(message);
            connection.setSecureRenegotiation(secureRenegotiation);
            if (!secureRenegotiation) {
                if (requireRenegotiationInfo == REQUIRE_AT_CLIENT || requireRenegotiationInfo == REQUIRE_AT_BOTH) {
                    connection.failWithAlert((byte) 40, xorString(""));
                } else {
                    if (debugLogger != null && DebugLog.isEnabled(xorString(""))) {
                        System.out.println(xorString(""));
                    }
                }
            }
        }
        // sessionInfo still holds the cached session offered in ClientHello. The server resumes it
        // by echoing its ID, and then the suite and version must equal the saved ones.
        if (sessionInfo != null) {
            if (sessionInfo.getSessionIdentifier().equals(message.sessionId)) {
                CipherSuite savedCipherSuite = sessionInfo.getSuite();
                if (cipherSuite != savedCipherSuite) {
                    throw new SSLProtocolException(xorString(""));
                }
                ProtocolVersion savedProtocolVersion = sessionInfo.getProtocolVersion();
                if (protocolVersion != savedProtocolVersion) {
                    throw new SSLProtocolException(xorString(""));
                }
                // Resumption skips certificates and key exchange. The status jumps to 19, so only
                // Finished is accepted next, and keys come from the stored master secret, either
                // inline or through a KeyBlockTask.
                resumingSession = true;
                handshakeStatus = 19;
                if (delegateTasks) {
                    KeyBlockTask task = new KeyBlockTask(sessionInfo.getMasterSecret());
                    pendingTasks.put(xorString(""), task);
                    lastHandshakeType = 19;
                    if (DebugLog.isEnabled(xorString(""))) {
                        DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                    }
                } else {
                    deriveKeyBlock(sessionInfo.getMasterSecret());
                }
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString("") + sessionInfo);
                }
                // Returns before the extension check and before a new session object is built.
                return;
            }
            // The server declined resumption, so the cached session is dropped; if new sessions
            // are not allowed, the handshake cannot proceed.
            sessionInfo = null;
            if (!sessionCreationEnabled) {
                throw new SSLException(xorString(""));
            }
        }
        @SuppressWarnings("unchecked")
        List<MessageBody> extensionList = message.extensions.getExtensions();
        // The client offers only renegotiation_info, so any other extension type in ServerHello
        // gets alert 110 (unsupported_extension).
        for (Iterator<MessageBody> i = extensionList.iterator(); i.hasNext();) {
            TypeCode extensionType = i.next().type;
            if (extensionType != TypeCode.CODE_FF01) {
                connection.failWithAlert((byte) 110, xorString("") + extensionType);
            }
        }
        // A fresh session takes the server-assigned ID plus the connection's host and port, which
        // createHandshakeMessage later uses to find it in the cache.
        sessionInfo = new SSLSessionImpl(protocolVersion, cipherSuite, message.sessionId, connection.getHost(), connection.getPort());
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            System.out.println(xorString("") + cipherSuite);
        }
    }

    private void handleRsaServerKeyExchange(HandshakeMessage.RsaServerKeyExchange message) throws IOException, GeneralSecurityException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        // The signature is checked with the certificate key; only after that check is the key
        // replaced below.
        if (!message.verify(serverPublicKey, clientRandom, serverRandom)) {
            connection.failWithAlert((byte) 40, xorString(""));
        }
        // From here on serverPublicKey is the temporary RSA key, which RsaClientKeyExchange
        // encrypts the premaster secret to.
        serverPublicKey = message.getPublicKey();
    }

    private void initDhKeyPair(BigInteger modulus, BigInteger base, boolean restrictExport) {
        dhKeyAgreement = new DhKeyAgreement(modulus, base);
        // 512 bits for export-restricted suites, 1024 otherwise; DhKeyGenTask applies the same
        // rule.
        int keyBits = restrictExport ? 512 : 1024;
        dhKeyAgreement.init(protocolLayer.getSecureRandom(), keyBits);
    }

    private void handleDhParams(HandshakeMessage.DhServerKeyExchange message) throws IOException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        // Either way the agreement ends up in dhKeyAgreement. On the delegated path it is only
        // filled once the task has run, so key exchange has to wait for that task.
        if (delegateTasks) {
            DhKeyGenTask task = new DhKeyGenTask(message.getPrime(), message.getGenerator(), message.isExportable());
            pendingTasks.put(xorString(""), task);
            if (DebugLog.isEnabled(xorString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
            }
        } else {
            initDhKeyPair(message.getPrime(), message.getGenerator(), message.isExportable());
        }
        // Stored at once on both paths; computeSecret later combines it with the client's private
        // value.
        serverDhValue = message.getPublicValue();
    }

    private void handleServerHelloDone(HandshakeMessage.ServerHelloDone message) throws IOException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        inputBuffer.commit();
        PrivateKey clientKey = null;
        if (certificateRequest != null) {
            X509KeyManager kmgr = protocolLayer.getX509KeyManager();
            if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                System.out.println(xorString("") + kmgr.getClass().getName());
            }
            String alias = null;
            HandshakeMessage.CertificateChain clientCerts = null;
            X509Certificate[] localCerts = null;
            // Certificate types are mapped to key type names, with duplicates dropped and unknown
            // codes ignored. For RSA_SIGN, RSA_SIGN, DSS_SIGN the list holds two names.
            ArrayList<String> alTypes = new ArrayList<String>(4);
            for (int k = 0; k < certificateRequest.certificateTypes.length; k++) {
                String type = null;
                switch (certificateRequest.certificateTypes[k]) {
                case HandshakeMessage.CertificateRequest.TYPE_RSA_SIGN:
                    type = xorString("");
                    break;
                case HandshakeMessage.CertificateRequest.TYPE_DSS_SIGN:
                    type = xorString("");
                    break;
                case HandshakeMessage.CertificateRequest.TYPE_RSA_FIXED_DH:
                    type = xorString("");
                    break;
                case HandshakeMessage.CertificateRequest.TYPE_DSS_FIXED_DH:
                    type = xorString("");
                    break;
                }
                if ((type != null) && !alTypes.contains(type)) {
                    alTypes.add(type);
                }
            }
            int count = alTypes.size();
            // With no recognised type no alias is chosen. Inline, that leads to an empty
            // Certificate message under TLS or alert 41 under SSLv3.
            if (count != 0) {
                String[] keyTypes = alTypes.toArray(new String[count]);
                if (delegateTasks) {
                    ClientCertSelector ccs = null;
                    try {
                        // getAuthorityPrincipals may throw IOException; in that case no selector
                        // is queued and the failure is only logged.
                        ccs = new ClientCertSelector(keyTypes, certificateRequest.getAuthorityPrincipals());
                    } catch (IOException e) {
                        if (DebugLog.isEnabled(xorString(""))) {
                            DebugLog.printWith(DebugLog.delimiter, e.toString());
                            e.printStackTrace();
                        }
                    }
                    if (ccs != null) {
                        pendingTasks.put(xorString(""), ccs);
                        if (DebugLog.isEnabled(xorString(""))) {
                            DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                        }
                    }
                } else {
                    // The key manager picks an alias from the acceptable key types and issuer
                    // names; null means the client has no suitable certificate.
                    alias = kmgr.chooseClientAlias(keyTypes, certificateRequest.getAuthorityPrincipals(), null);
                }
            }
            if (!delegateTasks) {
                if (alias != null) {
                    localCerts = kmgr.getCertificateChain(alias);
                    clientCerts = new HandshakeMessage.CertificateChain(localCerts);
                    clientKey = kmgr.getPrivateKey(alias);
                    sessionInfo.setServer(true);
                } else {
                    // TLS answers a missing client certificate with an empty Certificate message;
                    // SSLv3 sends alert 41 (no_certificate) instead.
                    if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                        clientCerts = new HandshakeMessage.CertificateChain(new X509Certificate[0]);
                    } else {
                        connection.sendAlert((byte) 41);
                    }
                }
                if (clientCerts != null) {
                    sessionInfo.setLocalCertificates(localCerts);
                    if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                        clientCerts.print(System.out);
                    }
                    // Written without finishing the record, so the Certificate message and the
                    // following ClientKeyExchange share one record.
                    clientCerts.write(outputBuffer);
                }
            }
        }
        // The delegated path stops here: a KeyExchangeTask is queued, and lastHandshakeType 14
        // tells performRead to send the client's flight once the tasks finish.
        if (delegateTasks) {
            KeyExchangeTask task = new KeyExchangeTask();
            pendingTasks.put(xorString(""), task);
            lastHandshakeType = 14;
            if (DebugLog.isEnabled(xorString(""))) {
                DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
            }
            return;
        }
        HandshakeMessage clientKeyExchange;
        // RSA suites encrypt a fresh premaster secret under serverPublicKey. DH_RSA and DH_DSS
        // send an exchange without a public value. DHE and anonymous DH send the client's public
        // value from dhKeyAgreement.
        if ((keyExchange == CipherSuites.RSA_KX) || (keyExchange == CipherSuites.RSA_EXPORT_KX)) {
            clientKeyExchange = new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion, protocolLayer.getSecureRandom(), serverPublicKey);
        } else if ((keyExchange == CipherSuites.DH_RSA_KX) || (keyExchange == CipherSuites.DH_DSS_KX)) {
            clientKeyExchange = new DhClientKeyExchange();
        } else if ((keyExchange == CipherSuites.DHE_RSA_KX) || (keyExchange == CipherSuites.DHE_DSS_KX) || (keyExchange == CipherSuites.DH_ANON_KX)) {
            clientKeyExchange = new DhClientKeyExchange(dhKeyAgreement.getPublicValue());
        } else {
            throw new RuntimeException(xorString("") + keyExchange);
        }
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            clientKeyExchange.print(System.out);
        }
        clientKeyExchange.write(outputBuffer);
        outputBuffer.finishRecord();
        outputBuffer.flush();
        byte[] preMasterSecret;
        // The premaster secret is either the RSA value or the DH shared secret with the server's
        // public value. It is zeroed right after the master secret is derived from it.
        if ((keyExchange == CipherSuites.RSA_KX) || (keyExchange == CipherSuites.RSA_EXPORT_KX)) {
            preMasterSecret = ((RsaClientKeyExchange) clientKeyExchange).premaster;
        } else {
            preMasterSecret = dhKeyAgreement.computeSecret(serverDhValue);
        }
        deriveMasterSecret(preMasterSecret);
        Arrays.fill(preMasterSecret, (byte) 0);
        // CertificateVerify is sent only when a client private key was chosen. It signs the
        // running handshake hash, so it must come after Certificate and ClientKeyExchange have
        // been written.
        if (clientKey != null) {
            HandshakeMessage.CertificateVerify certificateVerify = null;
            try {
                certificateVerify = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash, clientKey, sessionInfo.getMasterSecret(), protocolLayer.getSecureRandom());
            } catch (GeneralSecurityException e) {
                this.connection.failWithAlertAndCause((byte) 40, xorString(""), e);
            }
            if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                certificateVerify.print(System.out);
            }
            certificateVerify.write(outputBuffer);
            outputBuffer.finishRecord();
        }
        // Sends ChangeCipherSpec and Finished, after which the server's Finished is awaited.
        sendFinished();
    }

    private void handleFinished(HandshakeMessage.Finished message) throws IOException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        // The server's Finished is checked against the handshake hash and master secret. Its
        // verify data is stored before the result is acted on, for later renegotiation_info
        // checks.
        boolean verified = message.verify(protocolVersion, handshakeHash, HandshakeMessage.Finished.SERVER_SIDE, sessionInfo.getMasterSecret());
        connection.setServerVerifyData(message.getVerifyData());
        if (!verified) {
            connection.failWithAlert((byte) 47, xorString(""));
        }
        // In an abbreviated handshake the server sends Finished first, so the client replies with
        // its own here and marks the handshake complete with 20.
        if (resumingSession) {
            inputBuffer.commit();
            sendFinished();
            lastHandshakeType = 20;
        }
        sessionInfo.setLastAccessedTime(System.currentTimeMillis());
        // Only a full handshake with a valid session ID is added to the client session cache; a
        // resumed session was itself found in that cache.
        if ((!resumingSession)) {
            if (sessionInfo.isIdValid()) {
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString(""));
                }
                SessionCache cache = (SessionCache) protocolLayer.engineGetClientSessionContext();
                cache.putSession(sessionInfo);
            } else {
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString("") + sessionInfo);
                }
            }
        }
    }

    private void sendFinished() throws IOException {
        // The client verify data is kept on the connection because a later renegotiation's
        // ClientHello must carry it.
        HandshakeMessage.Finished finished = new HandshakeMessage.Finished(protocolVersion, handshakeHash, HandshakeMessage.Finished.CLIENT_SIDE, sessionInfo.getMasterSecret());
        connection.setClientVerifyData(finished.getVerifyData());
        sendChangeCipherSpec(finished);
        // Setting 19 leaves Finished as the only message type processMessage still accepts.
        handshakeStatus = 19;
    }

    HandshakeMessage createHandshakeMessage() throws SSLException {
        // The random is kept in clientRandom because server signatures and key derivation need it.
        HandshakeMessage.ClientHello clientHello = new HandshakeMessage.ClientHello(protocolLayer.getSecureRandom(), protocolVersion);
        clientRandom = clientHello.random;
        SessionCache cache = (SessionCache) protocolLayer.engineGetClientSessionContext();
        // A cached session for the same host and port is offered for resumption only if its suite
        // is still supported and its version still enabled; otherwise it is discarded.
        sessionInfo = cache.findSessionByHost(this.connection.getHost(), this.connection.getPort());
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            if (sessionInfo != null) {
                System.out.println(xorString("") + sessionInfo + (sessionInfo.isIdValid() ? "" : xorString("")));
            } else {
                System.out.println(xorString(""));
            }
        }
        if (sessionInfo != null) {
            CipherSuite savedCipherSuite = sessionInfo.getSuite();
            ProtocolVersion savedVersion = sessionInfo.getProtocolVersion();
            if (!isCipherSuiteSupported(savedCipherSuite)) {
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString(""));
                }
                sessionInfo = null;
            }
            if (sessionInfo != null && !enabledProtocols.supports(savedVersion)) {
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString(""));
                }
                sessionInfo = null;
            }
            if (sessionInfo != null) {
                if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")) || DebugLog.isEnabled(xorString("")))) {
                    System.out.println(xorString("") + sessionInfo);
                }
                clientHello.sessionId = sessionInfo.getSessionIdentifier();
                // Offering a saved session also fixes the proposed version to that session's
                // version.
                clientHello.version = savedVersion;
                setProtocolVersion(savedVersion);
            }
            // With session creation disabled the handshake must resume: having no usable session
            // throws, and only the saved suite is offered.
            if (!sessionCreationEnabled) {
                if (sessionInfo == null) {
                    throw new SSLException(xorString(""));
                }
                clientHello.cipherSuites = new CipherSuiteList(savedCipherSuite);
                // Renegotiation sends renegotiation_info with the previous client verify data. An
                // initial handshake sends an empty one unless EMPTY_SCSV in the suite list already
                // signals support.
                if (isRenegotiation) {
                    clientHello.extensions.addExtension(new OpaqueBody(this.connection.getClientVerifyData()));
                } else {
                    if (!clientHello.cipherSuites.contains(CipherSuite.EMPTY_SCSV)) {
                        clientHello.extensions.addExtension(OpaqueBody.EMPTY);
                    }
                }
                return clientHello;
            }
        }
        if (sessionInfo == null) {
            if (!sessionCreationEnabled) {
                throw new SSLException(xorString(""));
            }
            // With no cached session, nullSession's identifier is sent in the session ID field.
            clientHello.sessionId = SSLSessionImpl.nullSession.getSessionIdentifier();
        }
        clientHello.cipherSuites = enabledSuites;
        if (isRenegotiation) {
            clientHello.extensions.addExtension(new OpaqueBody(this.connection.getClientVerifyData()));
        } else {
            if (!clientHello.cipherSuites.contains(CipherSuite.EMPTY_SCSV)) {
                clientHello.extensions.addExtension(OpaqueBody.EMPTY);
            }
        }
        return clientHello;
    }

    void handleWarningAlert(byte description) throws SSLProtocolException {
        // Every warning alert the client receives here aborts the handshake with an
        // SSLProtocolException.
        String alertString = AlertCodes.describe(description);
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            System.out.println(xorString("") + alertString);
        }
        throw new SSLProtocolException(xorString("") + alertString);
    }

    private void verifyServerCertificate(HandshakeMessage.CertificateChain message) throws IOException {
        if ((debugLogger != null) && (DebugLog.isEnabled(xorString("")))) {
            message.print(System.out);
        }
        X509Certificate[] certs = message.getCertificates();
        // Alert 42 (bad_certificate) for an empty chain; certs[0] is read further down.
        if (certs.length == 0) {
            this.connection.failWithAlert((byte) 42, xorString(""));
        }
        X509TrustManager trustManager = protocolLayer.getX509TrustManager();
        try {
            String authType;
            // For RSA_EXPORT the trust manager is asked about plain RSA until ServerKeyExchange
            // has been seen. Since Certificate normally precedes ServerKeyExchange, this branch
            // applies inline.
            if ((keyExchange == CipherSuites.RSA_EXPORT_KX) && (!serverKxReceived)) {
                authType = CipherSuites.RSA_KX.name;
            } else {
                authType = keyExchange.name;
            }
            trustManager.checkServerTrusted(certs, authType);
        } catch (CertificateException e) {
            // The exception text picks the alert: two substrings map to 45 (certificate_expired),
            // a third to 44 (certificate_revoked), and anything else reaches 46
            // (certificate_unknown).
            String exceptionMessage = e.getMessage();
            if (exceptionMessage != null) {
                if ((exceptionMessage.indexOf(xorString("")) != -1) || (exceptionMessage.indexOf(xorString("")) != -1)) {
                    this.connection.failWithCause((byte) 45, e);
                }
                if (exceptionMessage.indexOf(xorString("")) != -1) {
                    this.connection.failWithCause((byte) 44, e);
                }
            }
            this.connection.failWithCause((byte) 46, e);
        }
        // Same leaf-certificate hash rule as the delegated Certificate path in processMessage.
        if (checkPeerCertOnRenegotiation) {
            MessageDigest md = CipherProviders.getSha1Digest();
            byte[] thumbHash = null;
            try {
                thumbHash = md.digest(certs[0].getEncoded());
            } catch (CertificateEncodingException e) {
                this.connection.failWithAlert((byte) 40, xorString(""));
            }
            if (isRenegotiation) {
                if (this.connection.getPeerCertHash() == null || !MessageDigest.isEqual(this.connection.getPeerCertHash(), thumbHash)) {
                    this.connection.failWithAlert((byte) 40, xorString(""));
                }
            } else {
                this.connection.setPeerCertHash(thumbHash);
            }
        }
        // The chain is stored only after the trust and hash checks above.
        sessionInfo.setPeerCertificates(certs);
    }

    private boolean checkRenegotiationInfo(HandshakeMessage.ServerHello message) throws IOException {
        // Returns true only for an empty renegotiation_info extension, which an initial handshake
        // expects. A missing extension gives false, and non-empty data is a fatal
        // handshake_failure.
        boolean secureRenegotiation = false;
        OpaqueBody extensionData = (OpaqueBody) message.extensions.findExtension(TypeCode.CODE_FF01);
        if (extensionData == null) {
            return secureRenegotiation;
        } else {
            if (extensionData.dataLength == 0) {
                secureRenegotiation = true;
            } else {
                if (debugLogger != null && DebugLog.isEnabled(xorString(""))) {
                    System.out.println(xorString(""));
                }
                connection.failWithAlert((byte) 40, xorString(""));
            }
            return secureRenegotiation;
        }
    }

    ProtoSSLEngineResult.Status performRead() throws IOException {
        // Advances the delegated handshake after the server's flight and reports what the engine
        // must do next. lastHandshakeType moves from 14 to 16, then 15, then 20, and each step
        // writes one part of the client's flight.
        switch (lastHandshakeType) {
        case 14:
            // All four tasks must be done before anything is written; otherwise the caller is
            // asked to run tasks.
            boolean passed = checkTaskState(xorString("")) && checkTaskState(xorString("")) && checkTaskState(xorString("")) && checkTaskState(xorString(""));
            if (passed) {
                HandshakeMessage.CertificateChain chain = null;
                // Mirrors the inline path: the selector's chain, an empty chain under TLS, or
                // alert 41 under SSLv3.
                if (certificateRequest != null) {
                    ClientCertSelector client = (ClientCertSelector) pendingTasks.get(xorString(""));
                    X509Certificate[] certs = client.getClientCertificates();
                    if (certs != null) {
                        chain = new HandshakeMessage.CertificateChain(certs);
                        sessionInfo.setLocalCertificates(certs);
                    } else {
                        if (protocolVersion.code >= ProtocolVersion.TLS_V1.code) {
                            chain = new HandshakeMessage.CertificateChain(new X509Certificate[0]);
                        } else {
                            connection.sendAlert((byte) 41);
                        }
                    }
                }

                HandshakeMessage clientKeyExchange;
                DhKeyGenTask dkgt = null;
                // The RSA exchange was built in the KeyExchangeTask constructor; DH exchanges use
                // dhKeyAgreement as filled by DhKeyGenTask.
                if ((keyExchange == CipherSuites.RSA_KX) || (keyExchange == CipherSuites.RSA_EXPORT_KX)) {
                    KeyExchangeTask ket = (KeyExchangeTask) pendingTasks.get(xorString(""));
                    clientKeyExchange = ket.getClientKeyExchange();
                } else if ((keyExchange == CipherSuites.DH_RSA_KX) || (keyExchange == CipherSuites.DH_DSS_KX)) {
                    clientKeyExchange = new DhClientKeyExchange();
                } else if ((keyExchange == CipherSuites.DHE_RSA_KX) || (keyExchange == CipherSuites.DHE_DSS_KX) || (keyExchange == CipherSuites.DH_ANON_KX)) {
                    dkgt = (DhKeyGenTask) pendingTasks.get(xorString(""));
                    clientKeyExchange = new DhClientKeyExchange(dhKeyAgreement.getPublicValue());
                } else {
                    throw new RuntimeException(xorString("") + keyExchange);
                }

                // Certificate and ClientKeyExchange go out in one finished and flushed record, and
                // lastHandshakeType 16 then asks for a wrap.
                if (chain != null) {
                    if (DebugLog.isEnabled(xorString(""))) {
                        DebugLog.printWith(DebugLog.delimiter, xorString(""));
                        chain.print(System.out);
                    }
                    chain.write(outputBuffer);
                }
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printWith(DebugLog.delimiter, xorString(""));
                    clientKeyExchange.print(System.out);
                }
                clientKeyExchange.write(outputBuffer);
                outputBuffer.finishRecord();
                outputBuffer.flush();

                lastHandshakeType = 16;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            } else {
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            }
        case 16:
            // CertificateVerify needs the master secret and a hash covering the messages just
            // written; it is sent only when the selector produced a private key.
            ClientCertSelector ccs = (ClientCertSelector) pendingTasks.get(xorString(""));
            if (ccs != null) {
                PrivateKey key = ccs.getClientKey();
                if (key != null) {
                    HandshakeMessage.CertificateVerify message = null;
                    try {
                        message = new HandshakeMessage.CertificateVerify(protocolVersion, handshakeHash, key, sessionInfo.getMasterSecret(), protocolLayer.getSecureRandom());
                    } catch (GeneralSecurityException e) {
                        if (DebugLog.isEnabled(xorString(""))) {
                            DebugLog.printWith(DebugLog.delimiter, e.toString());
                            e.printStackTrace();
                        }
                        this.connection.failWithAlertAndCause((byte) 40, xorString(""), e);
                    }
                    if (DebugLog.isEnabled(xorString(""))) {
                        DebugLog.printWith(DebugLog.delimiter, xorString(""));
                        message.print(System.out);
                    }
                    message.write(outputBuffer);
                    outputBuffer.finishRecord();
                    outputBuffer.flush();

                    lastHandshakeType = 15;
                    return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                }
            }
            // No client key: CertificateVerify is skipped and control falls through to the
            // Finished step.
            lastHandshakeType = 15;
        case 15:
            KeyExchangeTask ket = (KeyExchangeTask) pendingTasks.get(xorString(""));
            // KeyExchangeTask state: 0 means still pending, 1 means the master secret is ready so
            // Finished is sent and the state becomes 20, and 2 means it failed.
            switch (ket.getState()) {
            case 0:
                return ProtoSSLEngineResult.Status.HS_NEED_TASK;
            case 1:
                sendFinished();
                lastHandshakeType = 20;
                return ProtoSSLEngineResult.Status.HS_NEED_WRAP;
            case 2:
                throw new SSLException(xorString(""));
            default:
                break;
            }
            break;
        // Case 19, and a break out of state 15, reach the check below: a still-pending task means
        // run tasks, otherwise read more input.
        case 19:
            break;
        case 20:
            return ProtoSSLEngineResult.Status.OK;
        default:
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }

        AsyncTask rt = (AsyncTask) pendingTasks.get(xorString(""));
        if (rt != null && rt.getState() == 0) {
            return ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            return ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        }
    }

    ProtoSSLEngineResult.Status performWrite() {
        ProtoSSLEngineResult.Status status = null;
        // Order of precedence: an incomplete input buffer first needs more data, then any ready
        // task needs running, and only then does lastHandshakeType decide. -1 and 14 to 16 need a
        // wrap, and 20 reports the handshake finished.
        if (isIncomplete()) {
            status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
        } else if (getReadyTask() != null) {
            status = ProtoSSLEngineResult.Status.HS_NEED_TASK;
        } else {
            switch (lastHandshakeType) {
            case -1:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 14:
            case 15:
            case 16:
                status = ProtoSSLEngineResult.Status.HS_NEED_WRAP;
                break;
            case 19:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            case 20:
                status = ProtoSSLEngineResult.Status.HS_FINISHED;
                break;
            default:
                status = ProtoSSLEngineResult.Status.HS_NEED_UNWRAP;
                break;
            }
        }
        if (DebugLog.isEnabled(xorString(""))) {
            DebugLog.printLineWith(DebugLog.delimiter, xorString("") + status + xorString("") + getHandshakeMessageName(lastHandshakeType));
        }
        return status;
    }

    /**
     * Delegated server trust check. certificates is null for anonymous suites, where
     * handleServerHello presets authType.
     */
    class ServerCertVerifier extends AsyncTask implements Runnable {

        static final String emptyString1 = "";

        static final String emptyString2 = "";

        /**
         * Chain to check, or null for an anonymous suite.
         */
        private X509Certificate[] certificates;

        /**
         * Set ahead of time only for anonymous suites; otherwise run() chooses it.
         */
        private String authType;

        ServerCertVerifier(X509Certificate[] certs) { // for client
            certificates = certs;
        }

        void setAuthType(String authType) {
            this.authType = authType;
        }

        public synchronized void run() {
            // The state guard makes the check run once; later calls do nothing.
            if (state == 0) {
                X509TrustManager tm = protocolLayer.getX509TrustManager();
                // With no preset authType, it is chosen at run time, so for RSA_EXPORT the result
                // depends on whether ServerKeyExchange had been processed by then.
                if (authType == null) {
                    if ((keyExchange == CipherSuites.RSA_EXPORT_KX) && (!serverKxReceived)) {
                        authType = CipherSuites.RSA_KX.name;
                    } else {
                        authType = keyExchange.name;
                    }
                }
                try {
                    tm.checkServerTrusted(certificates, authType);
                } catch (CertificateException e) {
                    if (DebugLog.isEnabled(xorString(""))) {
                        DebugLog.printWith(DebugLog.delimiter, xorString("") + e.toString());
                        e.printStackTrace();
                    }
                    // Alerts follow the same text-based choice as verifyServerCertificate, but
                    // run() cannot throw IOException, so a failure while sending one is only
                    // logged.
                    try {
                        String msg = e.getMessage();
                        if (msg != null) {
                            if ((msg.indexOf(xorString("")) != -1) || (msg.indexOf(xorString("")) != -1)) {
                                connection.failWithCause((byte) 45, e);
                            }
                            if (msg.indexOf(xorString("")) != -1) {
                                connection.failWithCause((byte) 44, e);
                            }
                        }
                        connection.failWithCause((byte) 46, e);
                    } catch (IOException x) {
                        if (DebugLog.isEnabled(xorString(""))) {
                            DebugLog.printWith(DebugLog.delimiter, xorString("") + x.toString());
                            x.printStackTrace();
                        }
                    }
                    // The failure is kept as an IOException with the CertificateException as
                    // cause, and state 2 marks the task as failed for whoever checks it.
                    exception = (IOException) new IOException(e.getMessage()).initCause(e);
                    state = 2;
                    return;
                }
                state = 1;
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                }
            }
        }

        // Decodes a string by XOR with a repeating five-value key.
        private static String xorString(String str) {
            char [] array = str.toCharArray();
            int maxElem = array.length;
            // The condition flag makes the loop alternate between a bounds test and one XOR step,
            // so each index i is XORed with the key entry chosen by i % 5, and the array is
            // returned once i reaches the length.
            boolean condition = (maxElem > 1);
            int i = 0;
            while (true) {
                if (condition) {
                    if (i >= maxElem) {
                        return new String(array);
                    }
                    condition = false;
                } else {
                    char potentialOne = array[i];
                    array[i] = (char) (potentialOne ^ (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 1 : 88) : 44) : 94) : 59));
                    i++;
                    condition = (maxElem != 0);
                }
            }
        }
    }

    /**
     * Generates the client's DH key pair as a task, using the same key size rule as initDhKeyPair,
     * and writes the result into the outer dhKeyAgreement.
     */
    class DhKeyGenTask extends AsyncTask implements Runnable {

        static final String emptyString = "";

        BigInteger dhP;

        BigInteger dhG;

        /**
         * Carries the suite's exportable flag, which selects 512-bit rather than 1024-bit keys.
         */
        boolean useSmallKey;

        DhKeyGenTask(BigInteger p, BigInteger g, boolean useSmallKey) {
            dhP = p;
            dhG = g;
            this.useSmallKey = useSmallKey;
        }

        public synchronized void run() {
            if (state == 0) {
                // Writes the outer field, so performRead and KeyExchangeTask read this agreement
                // once state is 1.
                dhKeyAgreement = new DhKeyAgreement(dhP, dhG);
                int keyBits = useSmallKey ? 512 : 1024;
                dhKeyAgreement.init(protocolLayer.getSecureRandom(), keyBits);
                state = 1;
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                }
            }
        }

        // Decodes a string by XOR with a repeating five-value key.
        private static String xorString(String str) {
            char [] array = str.toCharArray();
            int maxElem = array.length;
            // Same alternating loop as the outer helper, with this class's own key entries.
            boolean condition = (maxElem > 1);
            int i = 0;
            while (true) {
                if (condition) {
                    if (i >= maxElem) {
                        return new String(array);
                    }
                    condition = false;
                } else {
                    char potentialOne = array[i];
                    array[i] = (char) (potentialOne ^ (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 41 : 37) : 64) : 42) : 48));
                    i++;
                    condition = (maxElem != 0);
                }
            }
        }
    }

    /**
     * Derives the master secret on the delegated path. The RSA ClientKeyExchange, including its
     * premaster secret, is built eagerly in the constructor because performRead sends it; DH
     * suites leave it null.
     */
    class KeyExchangeTask extends AsyncTask implements Runnable {

        static final String emptyString = "";

        HandshakeMessage clientKeyExchange;

        KeyExchangeTask() throws IOException {
            if ((ClientHandshaker.this.keyExchange == CipherSuites.RSA_KX) || (ClientHandshaker.this.keyExchange == CipherSuites.RSA_EXPORT_KX)) {
                // Encrypts to serverPublicKey as it stands when ServerHelloDone is handled, which
                // is the temporary key for RSA_EXPORT.
                clientKeyExchange = new RsaClientKeyExchange(protocolVersion, enabledProtocols.maxVersion, protocolLayer.getSecureRandom(), serverPublicKey);
            }
        }

        HandshakeMessage getClientKeyExchange() {
            return clientKeyExchange;
        }

        public synchronized void run() {
            if (state == 0) {
                byte[] preMasterSecret = null;
                // Null means a DH suite: the shared secret needs dhKeyAgreement from DhKeyGenTask,
                // so that task must already have run.
                if (clientKeyExchange != null) {
                    preMasterSecret = ((RsaClientKeyExchange) clientKeyExchange).premaster;
                } else {
                    preMasterSecret = dhKeyAgreement.computeSecret(serverDhValue);
                }
                deriveMasterSecret(preMasterSecret);
                // The premaster secret is zeroed once the master secret exists, and state 1 lets
                // performRead send Finished.
                Arrays.fill(preMasterSecret, (byte) 0);
                state = 1;
                if (DebugLog.isEnabled(xorString(""))) {
                    DebugLog.printLineWith(DebugLog.delimiter, xorString(""));
                }
            }
        }

        // Decodes a string by XOR with a repeating five-value key.
        private static String xorString(String str) {
            char [] array = str.toCharArray();
            int maxElem = array.length;
            // Same alternating loop as the outer helper, with this class's own key entries.
            boolean condition = (maxElem > 1);
            int i = 0;
            while (true) {
                if (condition) {
                    if (i >= maxElem) {
                        return new String(array);
                    }
                    condition = false;
                } else {
                    char potentialOne = array[i];
                    array[i] = (char) (potentialOne ^ (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 114 : 59) : 107) : 22) : 25));
                    i++;
                    condition = (maxElem != 0);
                }
            }
        }
    }

    /**
     * Chooses the client certificate alias through the key manager as a task. Both results stay
     * null when no alias fits, which makes performRead send an empty chain or alert 41 and skip
     * CertificateVerify.
     */
    class ClientCertSelector extends AsyncTask implements Runnable {

        static final String emptyString = "";

        private X509Certificate[] clientCertificates;

        private PrivateKey clientKey;

        private String[] keyTypes;

        private X500Principal[] issuers;

        ClientCertSelector(String[] keyTypes, X500Principal[] issuers) {
            this.keyTypes = keyTypes;
            this.issuers = issuers;
        }

        public synchronized void run() {
            if (state == 0) {
                X509KeyManager kmgr = protocolLayer.getX509KeyManager();
                String alias = null;
                // Same alias choice as the inline path in handleServerHelloDone, using the key
                // types and issuers captured at construction.
                alias = kmgr.chooseClientAlias(keyTypes, issuers, null);
                if (alias != null) {
                    clientCertificates = kmgr.getCertificateChain(alias);
                    clientKey = kmgr.getPrivateKey(alias);
                    sessionInfo.setServer(true);
                    if (DebugLog.isEnabled(xorString(""))) {
                        DebugLog.printLineWith(DebugLog.delimiter, xorString("") + alias);
                        for (int i = 0; i < clientCertificates.length; i++) {
                            DebugLog.printLineWith(DebugLog.delimiter, clientCertificates[i].toString());
                        }
                    }
                }
                // Marked done whether or not an alias was found, so a missing certificate never
                // blocks the handshake.
                state = 1;
            }
        }

        public PrivateKey getClientKey() {
            return clientKey;
        }

        public X509Certificate[] getClientCertificates() {
            return clientCertificates;
        }

        // Decodes a string by XOR with a repeating five-value key.
        private static String xorString(String str) {
            char [] array = str.toCharArray();
            int maxElem = array.length;
            // Same alternating loop as the outer helper, with this class's own key entries.
            boolean condition = (maxElem > 1);
            int i = 0;
            while (true) {
                if (condition) {
                    if (i >= maxElem) {
                        return new String(array);
                    }
                    condition = false;
                } else {
                    char potentialOne = array[i];
                    array[i] = (char) (potentialOne ^ (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 63 : 24) : 127) : 64) : 62));
                    i++;
                    condition = (maxElem != 0);
                }
            }
        }
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String xorString(String str) {
        char [] array = str.toCharArray();
        int maxElem = array.length;
        // The loop alternates between a bounds test and one XOR step; index i uses the key entry
        // picked by i % 5, and the decoded array is returned when i reaches its length.
        boolean condition = (maxElem > 1);
        int i = 0;
        while (true) {
            if (condition) {
                if (i >= maxElem) {
                    return new String(array);
                }
                condition = false;
            } else {
                char potentialOne = array[i];
                array[i] = (char) (potentialOne ^ (char) ((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 96 : 104) : 22) : 124) : 104));
                i++;
                condition = (maxElem != 0);
            }
        }
    }

    // Static accessors for the handshaker's private state.
    static PublicKey getServerPublicKey(ClientHandshaker tmp) {
        return tmp.serverPublicKey;
    }

    static BigInteger getServerDhValue(ClientHandshaker tmp) {
        return tmp.serverDhValue;
    }

    static DhKeyAgreement getDhKeyAgreement(ClientHandshaker tmp) {
        return tmp.dhKeyAgreement;
    }

    /**
     * Stores the new agreement on the given handshaker and returns the same value, so the call can
     * be used inside an expression.
     */
    static DhKeyAgreement setDhKeyAgreement(ClientHandshaker tmp, DhKeyAgreement newValue) {
        tmp.dhKeyAgreement = newValue;
        return newValue;
    }

    /**
     * Reports whether ServerKeyExchange was seen in the current handshake; the flag is cleared
     * again by the next ServerHello.
     */
    static boolean isServerKxReceived(ClientHandshaker tmp) {
        return tmp.serverKxReceived;
    }
}
