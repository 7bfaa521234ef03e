/*
 * The SSLContextSpi that holds what all engines, sockets and factories of one context share.
 * engineInit must run before the factories or engines are used, since it fills in the key manager,
 * trust manager and randomness that the getters hand out. The session caches and the ephemeral RSA
 * key cache exist from construction. Each engine is an SSLEngineImpl inside an SSLEngineWrapper,
 * which provides the SSLEngine API and its handshake status.
 */
package com.ibm.jsse2;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The provider's SSL context: the key and trust managers, the source of
 * randomness, the client and server session caches and the ephemeral RSA
 * keys that its engines and sockets share.
 */
public final class ProtocolLayer extends SSLContextSpi {

    /**
     * Built lazily under the class lock by getDefault, then shared by all callers.
     */
    private static ProtocolLayer defaultContext;

    /** The protocols that the engines and sockets enable at first. */
    final String[] protocols = ProtocolList.getDefault().getProtocolNames();

    /**
     * Separate caches for the client and server sides, handed out by the two session context
     * getters.
     */
    private final SessionCache clientSessions = new SessionCache();
    private final SessionCache serverSessions = new SessionCache();
    private final RsaKeyPairCache ephemeralKeyManager = new RsaKeyPairCache();

    private X509KeyManagerWrapper keyManager;
    private DelegatingTrustManager trustManager;
    private SecureRandom secureRandom;

    public ProtocolLayer() {
    }

    /**
     * Returns the context that the factories' public constructors use,
     * with the default key and trust managers.
     */
    static synchronized ProtocolLayer getDefault() {
        if (defaultContext == null) {
            // The context is stored only after its init succeeds. A failed init leaves
            // defaultContext null, so the next call tries again.
            ProtocolLayer context = new ProtocolLayer();
            try {
                context.engineInit(null, null, null);
            } catch (KeyManagementException e) {
                // Rethrown unchecked, with the original as cause, because getDefault declares no
                // checked exception.
                throw new IllegalStateException("Default SSL context init failed: " + e, e);
            }
            defaultContext = context;
        }
        return defaultContext;
    }

    /**
     * Sets the managers and randomness; those that are null are made from
     * the one default store, for keys and trust alike, and a new SecureRandom.
     */
    protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr)
            throws KeyManagementException {
        try {
            // Only null brings in the defaults. An empty trust manager array is kept as given, and
            // then trusts no peer.
            if (km == null) {
                KeyStoreKeyManagerFactory factory = new KeyStoreKeyManagerFactory();
                factory.engineInit(null, null);
                km = factory.engineGetKeyManagers();
            }
            if (tm == null) {
                CertTrustManagerFactory factory = new CertTrustManagerFactory();
                factory.engineInit((KeyStore) null);
                tm = factory.engineGetTrustManagers();
            }
        } catch (GeneralSecurityException e) {
            throw (KeyManagementException) new KeyManagementException(e.toString()).initCause(e);
        }
        // Assigned only after both factories have succeeded, so a failed init leaves the earlier
        // managers in place.
        keyManager = new X509KeyManagerWrapper(km);
        trustManager = new DelegatingTrustManager(tm);
        secureRandom = sr != null ? sr : new SecureRandom();
    }

    protected SSLSocketFactory engineGetSocketFactory() {
        // Each call makes a new factory bound to this context.
        return new SSLSocketFactoryImpl(this);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        return new SSLServerSocketFactoryImpl(this);
    }

    protected SSLEngine engineCreateSSLEngine() {
        // No peer host and port -1, as SSLEngine uses for an unknown peer.
        return new SSLEngineWrapper(new SSLEngineImpl(this), null, -1);
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        return new SSLEngineWrapper(new SSLEngineImpl(this, host, port), host, port);
    }

    protected SSLSessionContext engineGetServerSessionContext() {
        return serverSessions;
    }

    protected SSLSessionContext engineGetClientSessionContext() {
        return clientSessions;
    }

    SecureRandom getSecureRandom() {
        return secureRandom;
    }

    X509KeyManagerWrapper getX509KeyManager() {
        return keyManager;
    }

    DelegatingTrustManager getX509TrustManager() {
        return trustManager;
    }

    RsaKeyPairCache getEphemeralKeyManager() {
        return ephemeralKeyManager;
    }
}
