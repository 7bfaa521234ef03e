/*
 * Holds the state of one negotiated SSL/TLS session (protocol version, cipher suite, session ID,
 * master secret, certificates, peer host and port) and exposes it through SSLSession. Identity
 * rests on the session ID: equals and hashCode use it, and isValid needs a nonempty ID that has
 * not been invalidated. A SessionCache attaches itself with setSessionContext, and invalidate asks
 * that cache to drop the session by ID. Application attributes sit in a Hashtable keyed by
 * ContextKey, with SSLSessionBindingListener callbacks fired as values are bound and unbound.
 */
package com.ibm.jsse2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLPermission;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;

final class SSLSessionImpl
    implements SSLSession
{
    /**
     * Built with the UNKNOWN protocol, NULL_SUITE, an ID from ByteArray(false, null) and no peer;
     * invalidate returns early for it, so it is never marked invalid.
     */
    static final SSLSessionImpl nullSession = new SSLSessionImpl();


    private final ProtocolVersion protocolVersion;


    private final ByteArray sessionId;


    /**
     * Stored by reference as passed; setMasterSecret keeps the first non-null array.
     */
    private byte masterSecret[];


    private X509Certificate peerCertificates[];



    private X509Certificate localCertificates[];


    private final CipherSuite cipherSuite;


    /**
     * Fixed at construction; SessionCache measures expiry from it and getLastAccessedTime falls
     * back to it.
     */
    private final long creationTime = System.currentTimeMillis();


    /**
     * Zero means no access time has been set yet.
     */
    private long lastAccessedTime = 0L;


    private final String peerHost;


    private final int peerPort;


    private byte compressionMethod;


    private boolean invalidated;


    private SessionCache sessionContext;


    private Hashtable attributes;


    /**
     * Labels the session in toString and debug output only.
     */
    private int sessionNumber;


    private boolean isServer;


    private static int sessionCounter = 0;


    private static final byte zero = 0;


    private static final DebugLog debug = DebugLog.create(decodeString(""));


    /**
     * Private and never reassigned in this class, so every generated ID is requested from
     * ByteArray with this flag true.
     */
    private static boolean useSecureRandom = true;


    /**
     * Used only to build nullSession.
     */
    private SSLSessionImpl()
    {
        this(
        	ProtocolVersion.UNKNOWN,
        	CipherSuite.NULL_SUITE,
        	new ByteArray(false, null),
        	null,
        	-1);
    }


    SSLSessionImpl(
    	ProtocolVersion protocolVersion,
    	CipherSuite cipherSuite,
    	SecureRandom secureRandom,
    	String peerHost,
    	int peerPort)
    {
        // ByteArray produces the new session ID from useSecureRandom and the given SecureRandom.
        this(
        	protocolVersion,
        	cipherSuite,
        	new ByteArray(useSecureRandom, secureRandom),
        	peerHost,
        	peerPort);
    }


    /**
     * Master secret and peer certificates start null; the setters fill them later, each keeping
     * only the first non-null value.
     */
    SSLSessionImpl(
    	ProtocolVersion protocolVersion,
		CipherSuite cipherSuite,
		ByteArray sessionId,
		String peerHost,
		int peerPort)
    {
        attributes = new Hashtable();

        this.protocolVersion = protocolVersion;
        this.sessionId = sessionId;
        peerCertificates = null;
        compressionMethod = zero;
        this.cipherSuite = cipherSuite;
        this.masterSecret = null;
        this.peerHost = peerHost;
        this.peerPort = peerPort;

        sessionNumber = ++sessionCounter;
        // debug is declared after nullSession, so it is still null while nullSession is built
        // during class initialization; the null check keeps that construction from failing.
        if (debug != null && DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + this);
        }
    }


    void setMasterSecret(byte masterSecret[])
    {
        // Once a non-null array is stored, later calls are ignored; passing null leaves the slot
        // open.
        if (this.masterSecret == null) {
           this.masterSecret = masterSecret;
        }
    }


    byte[] getMasterSecret()
    {
        return masterSecret;
    }

    void setPeerCertificates(X509Certificate peerCertificates[])
    {
        if (this.peerCertificates == null) {
            this.peerCertificates = peerCertificates;
        }
    }

    /**
     * Unlike the peer chain, the local chain may be replaced at any time.
     */
    void setLocalCertificates(X509Certificate localCertificates[])
    {
        this.localCertificates = localCertificates;
    }


    boolean isIdValid()
    {
        return sessionId != null && sessionId.length() != 0 && !invalidated;
    }


    public byte[] getId()
    {
        return sessionId.copyBytes();
    }


    boolean isServer()
    {
        return isServer;
    }

    void setServer(boolean isServer)
    {
        this.isServer = isServer;
    }

    public SSLSessionContext getSessionContext()
    {
        // With a SecurityManager installed, callers lacking the decoded SSLPermission get a
        // SecurityException instead of the cache.
        SecurityManager security = System.getSecurityManager();
        if (security != null) {
            security.checkPermission(new SSLPermission(decodeString("")));
        }

        return sessionContext;
    }

    ByteArray getSessionIdentifier()
    {
        return sessionId;
    }

    CipherSuite getSuite()
    {
        return cipherSuite;
    }

    public String getCipherSuite()
    {
        return getSuite().name;
    }


    ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    public String getProtocol()
    {
        return getProtocolVersion().name;
    }


    byte getCompressionMethod()
    {
        return compressionMethod;
    }

    public int hashCode()
    {
        return sessionId.hashCode();
    }

    /**
     * Consistent with hashCode: both rest on sessionId alone, so sessions with equal IDs act as
     * the same Hashtable key.
     */
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }

        if (obj instanceof SSLSessionImpl) {
            SSLSessionImpl s = (SSLSessionImpl) obj;
            return sessionId != null &&
                   sessionId.equals(s.getSessionIdentifier());
        }

        return false;
    }

    @Override
    public Certificate[] getPeerCertificates()
            throws SSLPeerUnverifiedException {
        // rethrow lets the Throwable leave unchanged, checked or not, without wrapping; the throw
        // in front of the call tells the compiler the method ends there.
        try {
            if (peerCertificates == null) {
                throw new SSLPeerUnverifiedException(decodeString(""));
            }
            // The array is cloned shallowly, so callers get a new array that shares the
            // certificate objects.
            return peerCertificates.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public Certificate[] getLocalCertificates() {
        try {
            return localCertificates == null ? null :
                            localCertificates.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public javax.security.cert.X509Certificate [] getPeerCertificateChain()
            throws SSLPeerUnverifiedException {

        if (peerCertificates == null) {
            throw new SSLPeerUnverifiedException(decodeString(""));
        }

        // Each certificate is rebuilt in the javax.security.cert form from its encoding; any
        // encoding or parsing failure is reported as SSLPeerUnverifiedException carrying the
        // original message.
        javax.security.cert.X509Certificate x509ChainImpl[] =
            new javax.security.cert.X509Certificate[peerCertificates.length];

        for (int i = 0; i < peerCertificates.length; i++) {
            try {
                x509ChainImpl[i] = javax.security.cert.X509Certificate
                    .getInstance( peerCertificates[i].getEncoded() );
            } catch (CertificateEncodingException e) {
                throw new SSLPeerUnverifiedException(e.getMessage());
            } catch (javax.security.cert.CertificateException e) {
                throw new SSLPeerUnverifiedException(e.getMessage());
            }
        }

        return x509ChainImpl;
    }


    public X509Certificate[] getPeerX509Certificates()
            throws SSLPeerUnverifiedException {
        try {
            if (peerCertificates != null) {
                return peerCertificates.clone();
            }
            throw new SSLPeerUnverifiedException(decodeString(""));
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public long getLastAccessedTime()
    {
        // Before setLastAccessedTime is called the field is 0, so a new session reports its
        // creation time; after setLastAccessedTime(5000) it reports 5000.
        return lastAccessedTime != 0L ? lastAccessedTime : creationTime;
    }


    void setLastAccessedTime(long time)
    {
        lastAccessedTime = time;
    }

    public InetAddress getPeerInetAddress()
    {
        try {
            // A host that cannot be resolved yields null instead of an exception.
            return InetAddress.getByName(peerHost);
        } catch (UnknownHostException e) {
        }
        return null;
    }


    public String getPeerHost()
    {
        return peerHost;
    }


    public int getPeerPort()
    {
        return peerPort;
    }

    public boolean isValid()
    {
        return isIdValid();
    }

    public java.security.Principal getPeerPrincipal()
            throws SSLPeerUnverifiedException
    {
        // Uses the subject of element 0 of the peer chain; with no peer certificates,
        // getPeerX509Certificates throws SSLPeerUnverifiedException first.
        return getPeerX509Certificates()[0].getSubjectX500Principal();
    }

    public java.security.Principal getLocalPrincipal()
    {
        // Null when no local chain is set or it is empty, otherwise the subject of element 0.
        return localCertificates == null || localCertificates.length == 0 ? null
            : localCertificates[0].getSubjectX500Principal();
    }

    public int getPacketBufferSize()
    {
        // Fixed values that ignore the negotiated suite and protocol; the packet size is 2048
        // bytes larger than the application size.
        return 18432;
    }

    public int getApplicationBufferSize()
    {
        return 16384;
    }


    void setSessionContext(SessionCache sessionContext)
    {
        // The first cache to attach keeps the session; invalidate clears the field, so only then
        // can another attach.
        if (this.sessionContext == null) {
            this.sessionContext = sessionContext;
        }
    }

    public synchronized void invalidate()
    {
        if (this == nullSession) {
            return;
        }
        // Setting the flag makes isIdValid and isValid return false from now on.
        invalidated = true;
        if (debug != null && DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + this);
        }
        // Clearing sessionContext after removal means a second invalidate call does not ask the
        // cache again.
        if (sessionContext != null) {
            sessionContext.removeSession(sessionId);
            sessionContext = null;
        }
    }

    public void putValue(String s, Object o)
    {
        // Null names and null values are both rejected, so a stored value is never null.
        if (s == null || o == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        ContextKey keyObj = new ContextKey(s);
        // A replaced listener gets valueUnbound before the new value gets valueBound; if the same
        // listener is stored again it receives both events.
        Object oldValue = attributes.put(keyObj, o);
        if (oldValue instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) oldValue).valueUnbound(e);
        }
        if (o instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) o).valueBound(e);
        }
    }

    public Object getValue(String s)
    {
        if (s == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        // The lookup builds a fresh ContextKey, so a match depends on ContextKey's equality rather
        // than on the string alone.
        ContextKey keyObj = new ContextKey(s);
        return attributes.get(keyObj);
    }

    public void removeValue(String s)
    {
        if (s == null) {
            throw new IllegalArgumentException(decodeString(""));
        }
        ContextKey keyObj = new ContextKey(s);
        Object obj = attributes.remove(keyObj);
        if (obj instanceof SSLSessionBindingListener) {
            SSLSessionBindingEvent e = new SSLSessionBindingEvent(this, s);
            ((SSLSessionBindingListener) obj).valueUnbound(e);
        }
    }

    public String[] getValueNames()
    {
        Vector v = new Vector();
        // Only names whose key carries a security context equal to the caller's current one are
        // listed.
        Object context = ContextKey.currentContext();
        Enumeration e = attributes.keys();
        while (e.hasMoreElements()) {
            ContextKey keyObj = (ContextKey) e.nextElement();
            if (context.equals(keyObj.getSecurityContext())) {
                v.addElement(keyObj.getKey());
            }
        }
        String names[] = new String[v.size()];
        v.copyInto(names);
        return names;
    }

    public String toString()
    {
        // Combines the session number with the cipher suite name between decoded labels.
        return decodeString("") + sessionNumber
               + decodeString("") + getCipherSuite()
               + "";
    }

    public void finalize()
    {
        // Names come from getValueNames, so only attributes stored under the finalizing thread's
        // security context are removed, each listener receiving valueUnbound.
        String names[];
        int i;
        names = getValueNames();
        for (i = 0; i < names.length; i++) {
            removeValue(names[i]);
        }
    }




    // Undoes the XOR masking of an obfuscated string literal.
    private static String decodeString(String s) {
        char[] value = s.toCharArray();
        int length = value.length;
        int index = 0;
        do {
            int mask;
            // The mask repeats every five characters, picked by the index modulo 5.
            switch (index % 5) {
                case 0:
                    mask = 75;
                    break;
                case 1:
                    mask = 59;
                    break;
                case 2:
                    mask = 18;
                    break;
                case 3:
                    mask = 52;
                    break;
                default:
                    mask = 30;
                    break;
            }
            value[index] = (char) (value[index] ^ mask);
            index++;
        } while (index < length);

        return new String(value);
    }

    /**
     * Declares T so the unchecked cast passes any Throwable to the caller while the
     * RuntimeException return type lets call sites write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t)
                          throws T {
        throw (T) t;
    }

}
