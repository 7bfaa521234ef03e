/*
 * Implements an HTTP URL connection that sends requests over an HttpConnection, handles proxy and
 * server authentication challenges, follows redirects and can open a proxy tunnel. getInputStream
 * drives the main exchange in a bounded loop: each pass connects or reuses a connection,
 * sendRequest builds and writes the request, the response is read, and a 407, a 401 or a redirect
 * leads to another pass. The createProxyScheme and createServerScheme methods turn a challenge
 * into an AuthScheme and update the shared auth cache. drainResponse and reuseCachedConnection
 * keep one socket across handshake legs. Instance state carries the retry flags, pending exception
 * and cached connection between these steps, so the methods must run in the order getInputStream
 * uses.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.jsse2.DebugLog;
import com.ibm.net.ssl.www2.protocol.https.MimeHeaders;
import com.ibm.net.ssl.www2.protocol.https.SslAuthHandler;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class SslHttpConnection extends HttpURLConnection {
    static final String version;
    public static final String userAgent;
    static final int DEFAULT_MAX_ATTEMPTS = 20;
    /**
     * Upper bound on request attempts in both getInputStream and connectTunnel; read once at class
     * load from an integer system property, defaulting to DEFAULT_MAX_ATTEMPTS.
     */
    static final int maxAttempts;
    static final boolean proxyAuthInfoEnabled;
    static final boolean serverAuthInfoEnabled;
    /**
     * May be null; every use below checks for null before logging.
     */
    static final DebugLog log = DebugLog.create(decode(""));
    static final String EMPTY_TEXT = "";
    static final String EMPTY_VALUE = "";
    /**
     * Header names that getRequestProperty and getRequestProperties hide from callers, compared
     * without regard to case.
     */
    private static final String[] excludedHeaders;
    /**
     * The live transport. It is null before connecting and after resetConnection, disconnect or a
     * no-body response, and ResponseStream.close also sets it to null.
     */
    protected HttpConnection httpConnection;
    protected Handler handler;
    protected PrintStream printStream = null;
    /**
     * Static, so one handler is shared by every instance; it is the last fallback source of a
     * password when no scheme or cached credentials are found.
     */
    private static SslAuthHandler sslAuthHandler;
    /**
     * The headers that are actually sent; after sendRequest or writeConnectRequest, entry 0 holds
     * the request line, which handleRedirect rewrites in place.
     */
    private MimeHeaders reqHeaders;
    /**
     * Domain list taken from the last server challenge; after a successful Digest exchange, each
     * entry is registered as its own cache entry.
     */
    String domainList;
    DigestAuthentication.DigestState digestState;
    AuthScheme proxyAuth = null;
    AuthScheme serverAuth = null;
    /**
     * True until proxyAuth and serverAuth have both been checked against the response's auth-info
     * headers, or until a non-200 response clears it.
     */
    boolean pendingAuthInfo = true;
    /**
     * Set when an NTLM scheme is created for the server, so that the next 401 continues the same
     * handshake instead of starting over.
     */
    private boolean serverAuthRetried = false;
    private boolean proxyAuthRetried = false;
    /**
     * True until the first NTLM scheme is built; that first attempt is made without prompting for
     * credentials, and later ones prompt.
     */
    private boolean serverNTLMNoHash = true;
    private boolean proxyNTLMNoHash = true;
    Object authState;
    /**
     * Registered in ConnectionCache at the start of each attempt and removed on reset, disconnect
     * or a response without a body.
     */
    protected CacheEntry cacheEntry;
    private MimeHeaders resHeaders;
    /**
     * Non-null once a response has been read; getInputStream then returns it directly and
     * getOutputStream refuses to run.
     */
    private InputStream resInput = null;
    private RequestBody requestBody = null;
    /**
     * Guards the one-time header setup in sendRequest; handleRedirect clears it when it starts a
     * fresh request.
     */
    private boolean requestSent = false;
    /**
     * Allows exactly one reconnect after a failed write; it also forces openConnection to create a
     * new connection instead of a pooled one.
     */
    private boolean connectRetried = false;
    /**
     * First failure from getInputStream; later calls throw it again rather than repeating the
     * exchange.
     */
    private Exception pendingException = null;
    /**
     * Connection kept by drainResponse so that the next attempt reuses the same socket.
     */
    private HttpConnection cachedConObj = null;
    /**
     * Scratch buffer used only to discard response bytes in drainResponse.
     */
    byte[] readBytes = new byte[128];

    static {
        // Privileged so the property can be read even when the caller lacks property permissions;
        // a missing or non-integer value gives the default.
        maxAttempts = ((Integer) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                Integer i = Integer.getInteger(decode(""));
                if (i == null) {
                    return new Integer(DEFAULT_MAX_ATTEMPTS);
                }
                return i;
            }

            // Same position-keyed XOR as the class-level decode, with its own five keys.
            private String decode(String str) {
                char[] chars = str.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 30;
                            break;
                        case 1:
                            key = 71;
                            break;
                        case 2:
                            key = 35;
                            break;
                        case 3:
                            key = 104;
                            break;
                        default:
                            key = 67;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                return new String(chars);
            }
        })).intValue();
        // Version string from a system property; it becomes the last part of userAgent.
        version = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decode(""));
            }

            private String decode(String str) {
                char[] chars = str.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 25;
                            break;
                        case 1:
                            key = 77;
                            break;
                        case 2:
                            key = 81;
                            break;
                        case 3:
                            key = 53;
                            break;
                        default:
                            key = 118;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                return new String(chars);
            }
        });
        // Optional prefix for the user agent; when it is null, only the decoded separator and
        // version are used.
        String bvers = (String) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return System.getProperty(decode(""));
            }

            private String decode(String str) {
                char[] chars = str.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 117;
                            break;
                        case 1:
                            key = 102;
                            break;
                        case 2:
                            key = 115;
                            break;
                        case 3:
                            key = 48;
                            break;
                        default:
                            key = 54;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                return new String(chars);
            }
        });
        String agent;
        if (bvers == null) {
            agent = decode("") + version;
        } else {
            agent = bvers + decode("") + version;
        }
        userAgent = agent;
        // Boolean.getBoolean is true only when the property exists and equals "true" ignoring
        // case, so verification of proxy auth-info is off by default.
        proxyAuthInfoEnabled = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new Boolean(Boolean.getBoolean(decode("")));
            }

            private String decode(String str) {
                char[] chars = str.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 65;
                            break;
                        case 1:
                            key = 27;
                            break;
                        case 2:
                            key = 99;
                            break;
                        case 3:
                            key = 66;
                            break;
                        default:
                            key = 87;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                return new String(chars);
            }
        })).booleanValue();
        // Same rule for the server side; processAuthInfo checks both flags before it verifies any
        // auth-info header.
        serverAuthInfoEnabled = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return new Boolean(Boolean.getBoolean(decode("")));
            }

            private String decode(String str) {
                char[] chars = str.toCharArray();
                int length = chars.length;
                int index = 0;
                do {
                    int key;
                    switch (index % 5) {
                        case 0:
                            key = 89;
                            break;
                        case 1:
                            key = 32;
                            break;
                        case 2:
                            key = 11;
                            break;
                        case 3:
                            key = 125;
                            break;
                        default:
                            key = 125;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ key);
                    index++;
                } while (index < length);
                return new String(chars);
            }
        })).booleanValue();
        excludedHeaders = new String[]{decode(""), decode("")};
    }

    /**
     * Runs the Authenticator prompt inside doPrivileged so the caller does not need the permission
     * itself; the result is null when no credentials are supplied.
     */
    private static PasswordAuthentication requestAuthentication(final String host, final InetAddress addr, final int port, final String protocol, final String prompt, final String scheme) {
        return (PasswordAuthentication) AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                return Authenticator.requestPasswordAuthentication(host, addr, port, protocol, prompt, scheme);
            }
        });
    }

    // Rejects header names with line breaks and values with unfolded line breaks
    private void checkHeader(String key, String value) {
        if (key.indexOf(10) != -1) {
            throw new IllegalArgumentException(decode("") + key);
        } else if (value != null) {
            // Each line feed must be followed by a space or tab, which makes it a folded
            // continuation; for example "a\n b" passes, while "a\nb" and a value ending in "\n"
            // are rejected.
            for (int newPos = value.indexOf(10); newPos != -1; newPos = value.indexOf(10, newPos + 1)) {
                int newPos2 = newPos + 1;
                if (newPos2 >= value.length()) {
                    throw new IllegalArgumentException(decode("") + value);
                }
                char c = value.charAt(newPos2);
                if (!(c == ' ' || c == '\t')) {
                    throw new IllegalArgumentException(decode("") + value);
                }
            }
        }
    }

    /**
     * Writes the request over httpConnection, building the standard headers once per request, and
     * on a detected write error reconnects and sends again exactly one more time.
     */
    private void sendRequest() throws IOException {
        // Copied on every send, so a timeout changed between attempts takes effect on the next
        // one.
        this.httpConnection.setReadTimeout(getReadTimeout());
        if (this.httpConnection.usingProxy) {
            // Added before the requestSent guard, so each resend picks up any proxy credentials
            // cached since the previous attempt.
            addProxyAuthorization(this.reqHeaders);
        }
        if (!this.requestSent) {
            // On the retry pass reqHeaders already holds the request line from the first pass, so
            // prepending again would duplicate it.
            if (!this.connectRetried) {
                this.reqHeaders.prepend(this.method + " " + this.httpConnection.getRequestFile() + " " + decode(""), null);
            }
            if (!getUseCaches()) {
                this.reqHeaders.setIfNotSet(decode(""), decode(""));
                this.reqHeaders.setIfNotSet(decode(""), decode(""));
            }
            // setIfNotSet throughout means headers the caller set explicitly take precedence over
            // these defaults.
            this.reqHeaders.setIfNotSet(decode(""), userAgent);
            int remPort = this.url.getPort();
            String remHost = this.url.getHost();
            // The port is appended only when it is explicit and differs from the default; for
            // example 8443 on a default of 443 gives the host plus the separator plus "8443",
            // while -1 or 443 gives the bare host.
            if (!(remPort == -1 || remPort == this.url.getDefaultPort())) {
                remHost = remHost + "" + String.valueOf(remPort);
            }
            this.reqHeaders.setIfNotSet(decode(""), remHost);
            this.reqHeaders.setIfNotSet(decode(""), decode(""));
            // After a reconnect, or when keep-alive is off, the first header value is used;
            // otherwise the choice depends on whether a proxy carries the request.
            if (this.connectRetried || !this.httpConnection.isKeepAliveEnabled()) {
                this.reqHeaders.setIfNotSet(decode(""), decode(""));
            } else if (this.httpConnection.usingProxy) {
                this.reqHeaders.setIfNotSet(decode(""), decode(""));
            } else {
                this.reqHeaders.setIfNotSet(decode(""), decode(""));
            }
            long ifModifiedSinceDate = getIfModifiedSince();
            // Zero means no conditional request. Otherwise the time is formatted with a US locale,
            // so day and month names do not depend on the default locale.
            if (ifModifiedSinceDate != 0) {
                Date date = new Date(ifModifiedSinceDate);
                SimpleDateFormat dformat = new SimpleDateFormat(decode(""), Locale.US);
                dformat.setTimeZone(TimeZone.getTimeZone(decode("")));
                this.reqHeaders.setIfNotSet(decode(""), dformat.format(date));
            }
            // Sends cached server credentials ahead of any challenge, and records the scheme in
            // serverAuth so processAuthInfo can later verify it.
            AuthScheme aObj = AuthScheme.getServerAuth(this.url);
            if (aObj != null && aObj.supportsPreemptiveAuthorization()) {
                this.reqHeaders.setIfNotSet(aObj.getHeaderName(), aObj.getAuthHeader(this.url, this.method));
                this.serverAuth = aObj;
            }
            if (this.requestBody != null) {
                // The body is closed first so that its size is final before that size is written
                // as the length header.
                synchronized (this.requestBody) {
                    this.requestBody.close();
                    if (!this.method.equals(decode(""))) {
                        String contentType = decode("");
                        this.reqHeaders.setIfNotSet(decode(""), contentType);
                    }
                    // set rather than setIfNotSet, so the length always matches the buffered body
                    // even if the caller supplied a different one.
                    this.reqHeaders.set(decode(""), String.valueOf(this.requestBody.size()));
                }
            }
            this.requestSent = true;
        }
        this.httpConnection.sendRequestWithBody(this.reqHeaders, this.requestBody);
        // Write errors do not throw from the PrintStream; checkError is the only sign that the
        // send failed.
        if (this.printStream.checkError()) {
            // Proxy host and port are read before resetConnection sets httpConnection to null.
            String host = this.httpConnection.getProxyHostName();
            int port = this.httpConnection.getProxyPort();
            resetConnection();
            // A second write failure ends the exchange instead of retrying forever.
            if (this.connectRetried) {
                throw new IOException(decode(""));
            }
            this.connectRetried = true;
            if (host != null) {
                connectTo(this.url, host, port);
            } else {
                connectTo(this.url);
            }
            this.printStream = (PrintStream) this.httpConnection.getOutputStream();
            this.connected = true;
            this.resHeaders = new MimeHeaders();
            // requestSent is cleared so the recursive call refreshes the headers, while
            // connectRetried stops the request line from being prepended a second time.
            this.requestSent = false;
            sendRequest();
        }
    }

    protected void connectTo(URL u) throws IOException {
        connectTo(u, false);
    }

    /**
     * useCache is passed on to HttpConnection.getConnection; the one-argument form passes false.
     */
    protected void connectTo(URL u, boolean useCache) throws IOException {
        this.httpConnection = HttpConnection.getConnection(u, useCache);
    }

    protected void connectTo(URL u, String proxyHost, int proxyPort) throws IOException {
        connectTo(u, proxyHost, proxyPort, false);
    }

    protected void connectTo(URL u, String proxyHost, int proxyPort, boolean useCache) throws IOException {
        connectChecked(u, proxyHost, proxyPort, useCache);
    }

    /**
     * Checks permission to connect to the proxy host and port before the connection is made.
     */
    protected void connectChecked(URL u, String proxyHost, int proxyPort, boolean useCache) throws IOException {
        SecurityManager s = System.getSecurityManager();
        if (s != null) {
            s.checkConnect(proxyHost, proxyPort);
        }
        this.httpConnection = HttpConnection.getConnection(u, proxyHost, proxyPort, useCache);
    }

    /**
     * Header sets start empty; the handler supplies the proxy used by openConnection.
     */
    protected SslHttpConnection(URL u, Handler handler2) throws IOException {
        super(u);
        this.reqHeaders = new MimeHeaders();
        this.resHeaders = new MimeHeaders();
        this.handler = handler2;
    }

    public SslHttpConnection(URL u, String proxyHost, int proxyPort) throws IOException {
        this(u, new Handler(proxyHost, proxyPort));
    }

    public static void setSslAuthHandler(SslAuthHandler authHandler) {
        sslAuthHandler = authHandler;
    }

    /**
     * Reads conn and follows redirects by hand. A redirect is followed only to the same protocol,
     * port and host, and at most five times: the sixth redirect, seen with attempts equal to 5,
     * throws SecurityException.
     */
    public static InputStream followRedirects(URLConnection conn) throws IOException {
        boolean noException;
        int attempts = 0;
        InputStream is;
        do {
            if (conn instanceof SslHttpConnection) {
                ((SslHttpConnection) conn).setInstanceFollowRedirects(false);
            }
            is = conn.getInputStream();
            noException = true;
            if (conn instanceof SslHttpConnection) {
                SslHttpConnection httpConn = (SslHttpConnection) conn;
                int response = httpConn.getResponseCode();
                // Status codes 300 to 307 except 304 and 306 count as redirects here, which
                // matches the test in handleRedirect.
                if (response >= 300 && response <= 307 && response != 306 && response != 304) {
                    URL u = httpConn.getURL();
                    String loc = httpConn.getHeaderField(decode(""));
                    URL lu = null;
                    if (loc != null) {
                        // A relative location is resolved against the current URL.
                        lu = new URL(u, loc);
                    }
                    httpConn.disconnect();
                    if (lu == null || !u.getProtocol().equals(lu.getProtocol()) || u.getPort() != lu.getPort() || !sameHost(u, lu) || attempts >= 5) {
                        throw new SecurityException(decode(""));
                    }
                    noException = false;
                    // The new connection is not necessarily an SslHttpConnection; if it is not,
                    // the loop ends after its stream is read.
                    conn = lu.openConnection();
                    attempts++;
                }
            }
        } while (!noException);
        return is;
    }

    /**
     * Hosts match when both are null, when the names are equal ignoring case, or when both resolve
     * to equal addresses; a lookup failure counts as a mismatch.
     */
    private static boolean sameHost(URL u, URL l) {
        final String uh = u.getHost();
        final String lh = l.getHost();
        if (uh == null) {
            return lh == null;
        }
        if (lh == null) {
            return false;
        }
        if (uh.equalsIgnoreCase(lh)) {
            return true;
        }
        final boolean[] result = {false};
        // Resolution runs privileged, and its result is passed out through a one-element array
        // because the anonymous class can only capture final locals.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    InetAddress a0 = InetAddress.getByName(uh);
                    InetAddress a1 = InetAddress.getByName(lh);
                    result[0] = a0.equals(a1);
                } catch (UnknownHostException | SecurityException e) {
                }
                return null;
            }
        });
        return result[0];
    }

    @Override
    public void connect() throws IOException {
        openConnection();
    }

    /**
     * Returns true when a connection is ready to use, either because one is already connected or
     * because drainResponse kept the previous one in cachedConObj; false tells the caller to
     * connect().
     */
    private boolean reuseCachedConnection() {
        if (this.connected) {
            return true;
        }
        if (this.cachedConObj != null) {
            this.httpConnection = this.cachedConObj;
            // Cleared so the pool does not treat the reclaimed connection as free while this
            // request uses it.
            this.httpConnection.released = false;
            this.cachedConObj = null;
            this.connected = true;
            return true;
        }
        return false;
    }

    /**
     * Does nothing when already connected. A URL whose protocol differs from the decoded constant,
     * or a reconnect after a failed write, gets a new HttpConnection through the handler's proxy,
     * and any other URL goes through HttpConnection.getConnection.
     */
    protected void openConnection() throws IOException {
        if (!this.connected) {
            try {
                if (!decode("").equals(this.url.getProtocol()) || this.connectRetried) {
                    this.httpConnection = new HttpConnection(this.url, this.handler.proxyHost, this.handler.proxyPort);
                } else {
                    this.httpConnection = HttpConnection.getConnection(this.url);
                }
                this.printStream = (PrintStream) this.httpConnection.getOutputStream();
            } catch (IOException ex) {
                throw ex;
            }
            this.connected = true;
        }
    }

    /**
     * Returns a RequestBody that collects the body; sendRequest writes it later and uses its size
     * for the length header.
     */
    public synchronized OutputStream getOutputStream() throws IOException {
        try {
            if (!this.doOutput) {
                throw new ProtocolException(decode(""));
            } else if (this.method.equals(decode(""))) {
                this.method = decode("");
            }
            // Methods other than the two constants are refused, but only when the URL protocol
            // matches the decoded constant.
            if (!decode("").equals(this.method)) {
                if (!decode("").equals(this.method)) {
                    if (decode("").equals(this.url.getProtocol())) {
                        throw new ProtocolException(decode("") + this.method + decode(""));
                    }
                }
            }
            // Once the response has been read, it is too late to add a body.
            if (this.resInput != null) {
                throw new ProtocolException(decode(""));
            }
            if (!reuseCachedConnection()) {
                connect();
            }
            this.printStream = (PrintStream) this.httpConnection.getOutputStream();
            if (this.requestBody == null) {
                this.requestBody = new RequestBody();
            }
            return this.requestBody;
        } catch (RuntimeException ex) {
            resetConnection();
            throw ex;
        } catch (IOException ex2) {
            resetConnection();
            throw ex2;
        }
    }

    /**
     * Runs the whole request-response exchange and returns the body stream, handling
     * authentication and redirects through extra passes of the loop.
     */
    public synchronized InputStream getInputStream() throws IOException {
        if (!this.doInput) {
            throw new ProtocolException(decode(""));
        }
        // A failure is replayed on every later call: a RuntimeException is wrapped in a new
        // RuntimeException, and other exceptions in an IOException with the original as its cause.
        if (this.pendingException != null) {
            if (this.pendingException instanceof RuntimeException) {
                throw new RuntimeException(this.pendingException);
            }
            IOException wrapped;
            try {
                wrapped = new IOException();
                wrapped.initCause(this.pendingException);
            } catch (Exception ex) {
                wrapped = (IOException) this.pendingException;
            }
            throw wrapped;
        }
        if (this.resInput != null) {
            return this.resInput;
        }
        int attempts = 0;
        int r = 0;
        AuthScheme as = null;
        AuthScheme proxyScheme = null;
        AuthChallenge authChallenge = null;
        try {
            do {
                // A fresh cache entry is registered on each pass; resetConnection and the no-body
                // path remove it again.
                this.cacheEntry = new CacheEntry(this.url.getFile(), null);
                ConnectionCache.cache.add(this.cacheEntry);
                if (!reuseCachedConnection()) {
                    connect();
                }
                this.printStream = (PrintStream) this.httpConnection.getOutputStream();
                sendRequest();
                this.httpConnection.readResponse(this.resHeaders, this.cacheEntry, this);
                // Wrapping in ResponseStream makes closing the body run processAuthInfo(true).
                this.resInput = new ResponseStream(this, this.httpConnection.getInputStream());
                r = getResponseCode();
                // A 407 means the proxy wants authentication.
                if (r == 407) {
                    AuthChallenge proxyChallenge = new AuthChallenge(decode(""), this.resHeaders);
                    // Set for NTLM: instead of building a new scheme, the next leg of the same
                    // handshake is sent over the same connection, which drainResponse keeps.
                    if (this.proxyAuthRetried) {
                        String proxyChallengeValue = this.resHeaders.findValue(decode(""));
                        drainResponse();
                        if (!proxyScheme.addAuthorization(this, proxyChallenge.getParams(), proxyChallengeValue)) {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        // The server scheme, if any, is also given this challenge value so that
                        // both handshakes advance together.
                        if (as != null && authChallenge != null && !as.addAuthorization(this, authChallenge.getParams(), proxyChallengeValue)) {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        this.authState = null;
                        this.proxyAuthRetried = false;
                        continue;
                    }
                    // Either refreshes a stale scheme or builds a new one. A null result falls
                    // through with r still 407 and ends in the error branch below.
                    proxyScheme = selectProxyAuth(proxyScheme, proxyChallenge);
                    if (proxyScheme != null) {
                        attempts++;
                        resetConnection();
                        continue;
                    }
                }
                // Reaching this point with a scheme means the proxy accepted it, so the
                // credentials are stored for later requests.
                if (proxyScheme != null) {
                    proxyScheme.addToCache();
                }
                // A 401 means the server wants authentication; the same handshake-continuation
                // logic as for the proxy applies.
                if (r == 401) {
                    authChallenge = new AuthChallenge(decode(""), this.resHeaders);
                    String raw = authChallenge.getRaw();
                    if (this.serverAuthRetried) {
                        drainResponse();
                        if (!as.addAuthorization(this, null, raw)) {
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        this.serverAuthRetried = false;
                        this.authState = null;
                        continue;
                    }
                    // An earlier non-NTLM scheme that was only stale is refreshed and retried
                    // without prompting; one that was simply rejected is dropped from the cache
                    // before a new one is made.
                    if (as != null && !(as instanceof NtlmAuthentication)) {
                        if (as.isAuthorizationStale(raw)) {
                            resetConnection();
                            attempts++;
                            this.reqHeaders.set(as.getHeaderName(), as.getAuthHeader(this.url, this.method));
                            this.serverAuth = as;
                            continue;
                        }
                        as.removeFromCache();
                    }
                    as = createServerScheme(authChallenge);
                    this.serverAuth = as;
                    if (as != null) {
                        resetConnection();
                        attempts++;
                        continue;
                    }
                }
                // The server accepted the scheme, so its credentials are stored under the path or
                // domain they apply to.
                if (as != null) {
                    if (as instanceof DigestAuthentication && this.domainList != null) {
                        DigestAuthentication digest = (DigestAuthentication) as;
                        StringTokenizer tok = new StringTokenizer(this.domainList, " ");
                        String realm = digest.realm;
                        PasswordAuthentication pw = digest.credentials;
                        this.digestState = digest.session;
                        // Register the digest credentials for every URL of the challenge's domain list
                        while (tok.hasMoreTokens()) {
                            String path = tok.nextToken();
                            try {
                                // Each domain entry is resolved against the request URL; entries
                                // that fail to parse or build are skipped.
                                URL u = new URL(this.url, path);
                                new DigestAuthentication(false, u, realm, decode(""), pw, this.digestState).addToCache();
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        if (as instanceof BasicAuth) {
                            String npath = AuthScheme.reducePath(this.url.getPath());
                            String opath = as.path;
                            // A new path is kept only when it is a strict prefix of the cached
                            // one; for example a cached path of "/docs/private/" and a new one of
                            // "/docs/" keep "/docs/". Otherwise BasicAuth.commonPath merges the
                            // two.
                            if (!opath.startsWith(npath) || npath.length() >= opath.length()) {
                                npath = BasicAuth.commonPath(opath, npath);
                            }
                            // The old entry is removed before the clone with the new path is
                            // added, so only one cache entry exists for these credentials.
                            BasicAuth basic = (BasicAuth) as.clone();
                            as.removeFromCache();
                            basic.path = npath;
                            as = basic;
                        }
                        as.addToCache();
                    }
                }
                // Only a 200 response is checked for auth-info headers; any other status stops
                // that check for this request.
                if (r == 200) {
                    processAuthInfo(false);
                } else {
                    this.pendingAuthInfo = false;
                }
                // A followed redirect counts as an attempt and starts another pass with the
                // updated URL and headers.
                if (!handleRedirect()) {
                    int cl = -1;
                    try {
                        // A missing or unparsable length leaves -1, which means the length is
                        // unknown rather than zero.
                        cl = Integer.parseInt(this.resHeaders.findValue(decode("")));
                    } catch (Exception e) {
                    }
                    // Responses with no body, because of the method, a zero length, 304 or 204,
                    // release the connection at once and return an empty stream.
                    if (this.method.equals(decode("")) || this.method.equals(decode("")) || cl == 0 || r == 304 || r == 204) {
                        if (this.cacheEntry != null) {
                            ConnectionCache.cache.remove(this.cacheEntry);
                        }
                        this.httpConnection.release();
                        this.httpConnection = null;
                        this.resInput = new EmptyInputStream();
                        // Below 400 the request is finished. For an error status the code falls
                        // through to throw, with resInput left as the empty stream.
                        if (r < 400) {
                            this.connected = false;
                            return this.resInput;
                        }
                    }
                    if (r >= 400) {
                        // 404 and 410 become FileNotFoundException; every other code of 400 or
                        // more becomes a generic IOException with the code and URL.
                        if (r != 404 && r != 410) {
                            throw new IOException(decode("") + r + decode("") + this.url.toString());
                        }
                        throw new FileNotFoundException(this.url.toString());
                    }
                    return this.resInput;
                }
                attempts++;
            } while (attempts < maxAttempts);
            // Reached only when every attempt was used on authentication retries or redirects.
            throw new ProtocolException(decode("") + attempts + "");
        } catch (RuntimeException ex) {
            // Only runtime failures reset here; IO failure paths have already reset where needed,
            // or the caller can still read the error stream.
            resetConnection();
            this.pendingException = ex;
            throw ex;
        } catch (IOException ex2) {
            this.pendingException = ex2;
            throw ex2;
        } finally {
            // Ends whichever authentication request was still in progress when the method returned
            // or threw, judged by the last status code.
            if (r == 407 && proxyScheme != null) {
                proxyScheme.endAuthRequest();
            } else if (r == 401 && as != null) {
                as.endAuthRequest();
            }
        }
    }

    /**
     * Returns the response stream only for an error status of 400 or more; otherwise it returns
     * null.
     */
    public InputStream getErrorStream() {
        if (this.connected && this.responseCode >= 400 && this.resInput != null) {
            return this.resInput;
        }
        return null;
    }

    /**
     * For a non-NTLM scheme whose credentials are only stale, the header is rewritten and the same
     * scheme is returned. Otherwise the old scheme is removed from the cache and a new one is
     * built from the challenge, which may be null.
     */
    private AuthScheme selectProxyAuth(AuthScheme authScheme, AuthChallenge authChallenge) {
        if (authScheme != null && !(authScheme instanceof NtlmAuthentication)) {
            if (authScheme.isAuthorizationStale(authChallenge.getRaw())) {
                this.reqHeaders.set(authScheme.getHeaderName(), authScheme.getAuthHeader(this.url, this.method));
                this.proxyAuth = authScheme;
                return authScheme;
            }
            authScheme.removeFromCache();
        }
        AuthScheme proxyScheme = createProxyScheme(authChallenge);
        this.proxyAuth = proxyScheme;
        return proxyScheme;
    }

    /**
     * Opens a tunnel through the proxy by sending the tunnel request, answering 407 challenges up
     * to maxAttempts, and succeeding only on a 200 status.
     */
    public synchronized void connectTunnel() throws IOException {
        int attempt = 0;
        int status = 0;
        AuthScheme proxyScheme = null;
        String pHost = null;
        int pPort = -1;
        // The tunnel request is sent with its own header set, which carries over one header from
        // the caller's headers; the original set is restored after success.
        MimeHeaders oldHeaders = this.reqHeaders;
        this.reqHeaders = new MimeHeaders();
        String aHead = oldHeaders.findValue(decode(""));
        if (aHead != null) {
            this.reqHeaders.add(decode(""), aHead);
        }
        try {
            while (true) {
                if (!reuseCachedConnection()) {
                    // The first pass uses no explicit proxy. After a 407, pHost and pPort hold the
                    // proxy that answered, so the retry goes back to it.
                    connectChecked(this.url, pHost, pPort, false);
                }
                writeConnectRequest();
                this.resHeaders.reset();
                this.httpConnection.readResponse(this.resHeaders, new CacheEntry(this.url.getFile(), null), this);
                String initialLine = this.resHeaders.getValue(0);
                // The status is the second token of the first response line; for example a line of
                // "HTTP/1.1 407 Proxy Authentication Required" gives 407.
                StringTokenizer st2 = new StringTokenizer(initialLine);
                st2.nextToken();
                status = Integer.parseInt(st2.nextToken().trim());
                boolean retrying = false;
                if (status == 407) {
                    AuthChallenge authChallenge = new AuthChallenge(decode(""), this.resHeaders);
                    // This follows getInputStream: start or refresh a scheme, or, for NTLM,
                    // continue the handshake over the drained connection.
                    if (!this.proxyAuthRetried) {
                        proxyScheme = selectProxyAuth(proxyScheme, authChallenge);
                        if (proxyScheme != null) {
                            pHost = this.httpConnection.getProxyHostName();
                            pPort = this.httpConnection.getProxyPort();
                            resetConnection();
                            attempt++;
                            retrying = true;
                        }
                    } else {
                        String proxyChallengeValue = this.resHeaders.findValue(decode(""));
                        drainResponse();
                        if (!proxyScheme.addAuthorization(this, authChallenge.getParams(), proxyChallengeValue)) {
                            pHost = this.httpConnection.getProxyHostName();
                            pPort = this.httpConnection.getProxyPort();
                            resetConnection();
                            throw new IOException(decode(""));
                        }
                        this.authState = null;
                        this.proxyAuthRetried = false;
                        retrying = true;
                    }
                }
                // A retry continues only while attempts remain; once the limit is reached, control
                // falls through to the throw.
                if (retrying) {
                    if (attempt < maxAttempts) {
                        continue;
                    }
                } else {
                    // Any status other than 407 ends the challenge sequence, so a scheme that got
                    // this far is cached.
                    if (proxyScheme != null) {
                        proxyScheme.addToCache();
                    }
                    if (status != 200) {
                        resetConnection();
                    }
                }
                // Success requires both a 200 status and an attempt count under the limit;
                // anything else throws with the proxy's status line.
                if (attempt < maxAttempts && status == 200) {
                    break;
                }
                throw new IOException(decode("") + initialLine + "");
            }
        } finally {
            if (status == 407 && proxyScheme != null) {
                proxyScheme.endAuthRequest();
            }
        }
        this.reqHeaders = oldHeaders;
        // Clears the tunnel response so it is not reported as the response to the real request.
        this.resHeaders.reset();
    }

    /**
     * Writes the tunnel request for this URL's host and port. The port always appears in the
     * request line because -1 is replaced with the default port.
     */
    private void writeConnectRequest() throws IOException {
        int remPort = this.url.getPort();
        if (remPort == -1) {
            remPort = this.url.getDefaultPort();
        }
        this.reqHeaders.prepend(decode("") + this.url.getHost() + "" + remPort + " " + decode(""), null);
        this.reqHeaders.setIfNotSet(decode(""), userAgent);
        String host = this.url.getHost();
        // After the default is substituted above, remPort is never -1 here, so the port is added
        // to the host header only when it is not the default.
        if (!(remPort == -1 || remPort == this.url.getDefaultPort())) {
            host = host + "" + String.valueOf(remPort);
        }
        this.reqHeaders.setIfNotSet(decode(""), host);
        this.reqHeaders.setIfNotSet(decode(""), decode(""));
        // Adds cached proxy credentials ahead of any challenge, the same as in sendRequest.
        addProxyAuthorization(this.reqHeaders);
        this.httpConnection.sendRequestWithBody(this.reqHeaders, null);
        // Blanks entry 0, the tunnel request line prepended above, once it has been sent.
        this.reqHeaders.setAt(0, null, null);
    }

    // Sends CONNECT again over the reconnected httpConnection, keeping the request it is to resend
    void reestablishTunnel() throws IOException {
        // The pending request and body of httpConnection are saved because the send in
        // writeConnectRequest may replace them, and they are restored after the reply is read.
        MimeHeaders request = this.httpConnection.request;
        RequestBody body = this.httpConnection.requestBody;
        MimeHeaders oldHeaders = this.reqHeaders;
        MimeHeaders connectResponse = new MimeHeaders();
        this.reqHeaders = new MimeHeaders();
        writeConnectRequest();
        this.httpConnection.readResponse(connectResponse, new CacheEntry(this.url.getFile(), null), this);
        this.reqHeaders = oldHeaders;
        this.httpConnection.request = request;
        this.httpConnection.requestBody = body;
        String statusLine = connectResponse.getValue(0);
        StringTokenizer st = new StringTokenizer(statusLine);
        st.nextToken();
        // Any status other than 200 ends the tunnel attempt.
        if (Integer.parseInt(st.nextToken().trim()) != 200) {
            throw new IOException("Unable to tunnel through proxy: " + statusLine);
        }
    }

    /**
     * Uses cached credentials for the current proxy only when the scheme supports preemptive use;
     * setIfNotSet lets an explicit header from the caller win.
     */
    private void addProxyAuthorization(MimeHeaders headers) {
        AuthScheme aObj = AuthScheme.getProxyAuth(this.httpConnection.getProxyHostName(), this.httpConnection.getProxyPort());
        if (aObj != null && aObj.supportsPreemptiveAuthorization()) {
            headers.setIfNotSet(aObj.getHeaderName(), aObj.getAuthHeader(this.url, this.method));
            this.proxyAuth = aObj;
        }
    }

    /**
     * Builds a proxy scheme from a 407 challenge. It looks in the cache first, then prompts
     * through Authenticator, then asks sslAuthHandler, and finally keeps the result only if
     * addAuthorization accepts it.
     */
    private AuthScheme createProxyScheme(AuthChallenge authCh) {
        AuthScheme aObj = null;
        String challenge = authCh.getRaw();
        final String proxyHost = this.httpConnection.getProxyHostName();
        int proxyPort = this.httpConnection.getProxyPort();
        // Without a known proxy host, or when the challenge is absent, the result is null.
        if (proxyHost != null && authCh.isPresent()) {
            ChallengeParams params = authCh.getParams();
            String realm = params.getValue(decode(""));
            String authName = authCh.getScheme();
            char scheme;
            if (decode("").equalsIgnoreCase(authName)) {
                scheme = BasicAuth.BASIC_SCHEME;
            } else if (decode("").equalsIgnoreCase(authName)) {
                scheme = DigestAuthentication.DIGEST_SCHEME;
            } else if (decode("").equalsIgnoreCase(authName) && NtlmAuthentication.isNtlmAvailable()) {
                if (NtlmAuthentication.isNativeLibEnabled()) {
                    scheme = NtlmAuthentication.NTLM_SCHEME;
                    // Marks the handshake as multi-step, so the next 407 continues it through
                    // drainResponse.
                    this.proxyAuthRetried = true;
                } else {
                    if (log != null) {
                        log.printLine(decode(""));
                    }
                    scheme = '\0';
                }
            } else {
                scheme = '\0';
            }
            // A challenge without a realm is treated as an empty realm for cache lookup and
            // prompting.
            if (realm == null) {
                realm = "";
            }
            aObj = AuthScheme.getProxyAuth(proxyHost, proxyPort, realm, scheme);
            if (aObj == null) {
                if (scheme == BasicAuth.BASIC_SCHEME) {
                    InetAddress inetAddress = null;
                    try {
                        // Resolving the proxy address is best effort; on failure the prompt gets a
                        // null address.
                        inetAddress = (InetAddress) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                            public Object run() throws UnknownHostException {
                                return InetAddress.getByName(proxyHost);
                            }
                        });
                    } catch (PrivilegedActionException e) {
                    }
                    PasswordAuthentication auth = requestAuthentication(proxyHost, inetAddress, proxyPort, decode(""), realm, authName);
                    if (auth != null) {
                        aObj = new BasicAuth(true, proxyHost, proxyPort, realm, auth);
                    }
                } else if (scheme == DigestAuthentication.DIGEST_SCHEME) {
                    PasswordAuthentication auth = requestAuthentication(proxyHost, null, proxyPort, this.url.getProtocol(), realm, authName);
                    if (auth != null) {
                        DigestAuthentication.DigestState state = new DigestAuthentication.DigestState();
                        aObj = new DigestAuthentication(true, proxyHost, proxyPort, realm, authName, auth, state);
                    }
                } else if (scheme == NtlmAuthentication.NTLM_SCHEME) {
                    PasswordAuthentication auth = null;
                    // The first NTLM attempt uses null credentials; later attempts prompt, and the
                    // flag is cleared after the first pass.
                    if (!this.proxyNTLMNoHash) {
                        auth = requestAuthentication(proxyHost, null, proxyPort, this.url.getProtocol(), "", authName);
                    }
                    this.proxyNTLMNoHash = false;
                    aObj = new NtlmAuthentication(true, proxyHost, proxyPort, auth);
                }
            }
            // The handler's password is always wrapped in BasicAuth, whatever scheme the proxy
            // named.
            if (aObj == null && sslAuthHandler != null && sslAuthHandler.supportsScheme(authName)) {
                try {
                    URL proxyURL = new URL(decode(""), proxyHost, proxyPort, "");
                    String passwd = sslAuthHandler.getPassword(proxyURL, authName, realm);
                    if (passwd != null) {
                        aObj = new BasicAuth(true, proxyHost, proxyPort, realm, passwd);
                    }
                } catch (MalformedURLException e2) {
                }
            }
            // A scheme that cannot process the challenge parameters is discarded, and null is
            // returned.
            if (aObj != null && !aObj.addAuthorization(this, params, challenge)) {
                aObj = null;
            }
        }
        return aObj;
    }

    /**
     * Builds a server scheme from a 401 challenge, in the same order as createProxyScheme but
     * keyed on the request URL instead of the proxy.
     */
    private AuthScheme createServerScheme(AuthChallenge authCh) {
        AuthScheme aObj = null;
        String challenge = authCh.getRaw();
        if (authCh.isPresent()) {
            ChallengeParams params = authCh.getParams();
            String realm = params.getValue(decode(""));
            String authName = authCh.getScheme();
            char scheme;
            if (decode("").equalsIgnoreCase(authName)) {
                scheme = BasicAuth.BASIC_SCHEME;
            } else if (decode("").equalsIgnoreCase(authName)) {
                scheme = DigestAuthentication.DIGEST_SCHEME;
            } else if (decode("").equalsIgnoreCase(authName) && NtlmAuthentication.isNtlmAvailable()) {
                if (NtlmAuthentication.isNativeLibEnabled()) {
                    scheme = NtlmAuthentication.NTLM_SCHEME;
                    this.serverAuthRetried = true;
                } else {
                    if (log != null) {
                        log.printLine(decode(""));
                    }
                    scheme = '\0';
                }
            } else {
                scheme = '\0';
            }
            // The domain list is recorded on every challenge, even one that produces no scheme;
            // getInputStream uses it after a successful Digest exchange.
            this.domainList = params.getValue(decode(""));
            if (realm == null) {
                realm = "";
            }
            aObj = AuthScheme.getServerAuth(this.url, realm, scheme);
            InetAddress serverInetAddr = null;
            // The server address is resolved only on a cache miss, because it is needed only for
            // prompting; a failed lookup leaves it null.
            if (aObj == null) {
                try {
                    serverInetAddr = InetAddress.getByName(this.url.getHost());
                } catch (UnknownHostException ex) {
                }
            }
            // The default port is substituted so the prompt always names a concrete port.
            int serverPort = this.url.getPort();
            if (serverPort == -1) {
                serverPort = this.url.getDefaultPort();
            }
            if (aObj == null) {
                if (scheme == BasicAuth.BASIC_SCHEME) {
                    PasswordAuthentication auth = requestAuthentication(this.url.getHost(), serverInetAddr, serverPort, this.url.getProtocol(), realm, authName);
                    if (auth != null) {
                        aObj = new BasicAuth(false, this.url, realm, auth);
                    }
                }
                if (scheme == DigestAuthentication.DIGEST_SCHEME) {
                    PasswordAuthentication auth2 = requestAuthentication(this.url.getHost(), serverInetAddr, serverPort, this.url.getProtocol(), realm, authName);
                    if (auth2 != null) {
                        this.digestState = new DigestAuthentication.DigestState();
                        aObj = new DigestAuthentication(false, this.url, realm, authName, auth2, this.digestState);
                    }
                }
                if (scheme == NtlmAuthentication.NTLM_SCHEME) {
                    URL ntlmUrl;
                    try {
                        // A URL derived from the request URL is used as the NTLM key, falling back
                        // to the request URL itself if it cannot be built.
                        ntlmUrl = new URL(this.url, "");
                    } catch (Exception e) {
                        ntlmUrl = this.url;
                    }
                    PasswordAuthentication auth3 = null;
                    if (!this.serverNTLMNoHash) {
                        auth3 = requestAuthentication(this.url.getHost(), serverInetAddr, serverPort, this.url.getProtocol(), "", authName);
                    }
                    this.serverNTLMNoHash = false;
                    aObj = new NtlmAuthentication(false, ntlmUrl, auth3);
                }
            }
            // The handler is consulted only when neither the cache nor the prompts produced a
            // scheme.
            if (aObj == null && sslAuthHandler != null && sslAuthHandler.supportsScheme(authName)) {
                String passwd = sslAuthHandler.getPassword(this.url, authName, realm);
                if (passwd != null) {
                    aObj = new BasicAuth(false, this.url, realm, passwd);
                }
            }
            if (aObj != null && !aObj.addAuthorization(this, params, challenge)) {
                aObj = null;
            }
        }
        return aObj;
    }

    /**
     * Checks auth-info headers against the schemes in proxyAuth and serverAuth. Without force, a
     * side is checked only when its header is present; force, from ResponseStream.close, checks it
     * anyway.
     */
    private void processAuthInfo(boolean force) throws IOException {
        try {
            if (this.pendingAuthInfo) {
                if (proxyAuthInfoEnabled && this.proxyAuth != null) {
                    String h = this.resHeaders.findValue(decode(""));
                    if (force || h != null) {
                        this.proxyAuth.verifyServerResponse(h, this.method, this.url);
                        // Cleared after verification so the same scheme is not checked twice.
                        this.proxyAuth = null;
                    }
                }
                if (serverAuthInfoEnabled && this.serverAuth != null) {
                    String h2 = this.resHeaders.findValue(decode(""));
                    if (force || h2 != null) {
                        this.serverAuth.verifyServerResponse(h2, this.method, this.url);
                        this.serverAuth = null;
                    }
                }
                if (this.serverAuth == null && this.proxyAuth == null) {
                    this.pendingAuthInfo = false;
                }
            }
        } catch (IOException e) {
            // A failed verification drops the connection and rethrows, so the response is not
            // trusted.
            resetConnection();
            this.connected = false;
            throw e;
        }
    }

    /**
     * Returns true after preparing the next request for a redirect, or false when the response
     * should be returned as it is.
     */
    private boolean handleRedirect() throws IOException {
        if (!getInstanceFollowRedirects()) {
            return false;
        }
        int response = getResponseCode();
        if (response < 300 || response > 307 || response == 306 || response == 304) {
            return false;
        }
        String location = getHeaderField(decode(""));
        if (location == null) {
            return false;
        }
        URL target;
        try {
            // An absolute location with a different protocol is not followed. A relative location
            // throws MalformedURLException and is resolved against the current URL instead.
            target = new URL(location);
            if (!this.url.getProtocol().equalsIgnoreCase(target.getProtocol())) {
                return false;
            }
        } catch (MalformedURLException e) {
            target = new URL(this.url, location);
        }
        resetConnection();
        this.resHeaders = new MimeHeaders();
        // A 305 status keeps the URL but connects through the given host and port as a proxy, with
        // the request line rewritten for that connection.
        if (response == 305) {
            connectTo(this.url, target.getHost(), target.getPort());
            this.reqHeaders.setAt(0, this.method + " " + this.httpConnection.getRequestFile() + " " + decode(""), null);
            this.connected = true;
        } else {
            this.url = target;
            // The method and body are kept when the method differs from the constant, when the
            // boolean property is set, or on 307; otherwise the request is rebuilt from scratch
            // with the method changed and no body.
            if (!this.method.equals(decode("")) || Boolean.getBoolean(decode("")) || response == 307) {
                if (!reuseCachedConnection()) {
                    connect();
                }
                this.reqHeaders.setAt(0, this.method + " " + this.httpConnection.getRequestFile() + " " + decode(""), null);
                int remPort = this.url.getPort();
                String remotehost = this.url.getHost();
                if (!(remPort == -1 || remPort == this.url.getDefaultPort())) {
                    remotehost = remotehost + "" + String.valueOf(remPort);
                }
                this.reqHeaders.set(decode(""), remotehost);
            } else {
                this.reqHeaders = new MimeHeaders();
                // Clearing requestSent makes sendRequest rebuild the request line and default
                // headers for the new URL.
                this.requestSent = false;
                setRequestMethod(decode(""));
                this.requestBody = null;
                if (!reuseCachedConnection()) {
                    connect();
                }
            }
        }
        return true;
    }

    // Reads the rest of the response so the connection can be reused for the next attempt
    private void drainResponse() throws IOException {
        this.httpConnection.released = true;
        this.cachedConObj = this.httpConnection;
        InputStream is = this.httpConnection.getInputStream();
        try {
            // A plain stream is read only up to the length header, because it would not reach end
            // of stream on a kept-alive socket. A missing length reads nothing, and for example a
            // length of 300 takes three reads of up to 128 bytes each. Chunked and caching streams
            // are read to their end.
            if (!(is instanceof ChunkedInputStream) && !(is instanceof CachingInputStream)) {
                int clen = 0;
                try {
                    clen = Integer.parseInt(this.resHeaders.findValue(decode("")));
                } catch (Exception e) {
                }
                int count;
                for (int read = 0; read < clen && (count = is.read(this.readBytes)) != -1; read += count) {
                }
            } else {
                while (is.read(this.readBytes) > 0) {
                }
            }
        } catch (IOException e2) {
            // If draining fails, the connection is not reused: the keep is undone and the
            // connection reset, and the caller's next pass connects afresh.
            this.httpConnection.released = false;
            this.cachedConObj = null;
            resetConnection();
            return;
        }
        try {
            if (is instanceof CachingInputStream) {
                is.close();
            }
        } catch (IOException e3) {
        }
        // Setting the code to -1 makes getResponseCode parse the next response, and connected set
        // to false sends the next pass through reuseCachedConnection.
        this.responseCode = -1;
        this.resHeaders = new MimeHeaders();
        this.connected = false;
    }

    /**
     * Drops the current connection without reading or closing the response stream. Later use
     * reconnects, and resInput is left unchanged.
     */
    private void resetConnection() {
        this.responseCode = -1;
        if (this.cacheEntry != null) {
            ConnectionCache.cache.remove(this.cacheEntry);
        }
        if (this.httpConnection != null) {
            this.httpConnection.disconnect();
            this.httpConnection = null;
            this.connected = false;
        }
    }

    /**
     * Unlike resetConnection, this closes the response stream when there is one, which runs
     * processAuthInfo(true) through ResponseStream, and then closes the cached keep-alive
     * connection.
     */
    @Override
    public void disconnect() {
        this.responseCode = -1;
        if (this.cacheEntry != null) {
            ConnectionCache.cache.remove(this.cacheEntry);
        }
        if (this.httpConnection != null) {
            if (this.resInput != null) {
                HttpConnection httpconn = this.httpConnection;
                // Keep-alive state is read before the stream is closed.
                boolean isKeepAlive = httpconn.isKeepAlive();
                try {
                    this.resInput.close();
                } catch (IOException e) {
                }
                if (isKeepAlive) {
                    httpconn.closeCachedConnection();
                }
            } else {
                this.httpConnection.disconnect();
            }
            this.httpConnection = null;
            this.connected = false;
        }
    }

    /**
     * Reports on the current connection only, so it is false before connecting and after a reset.
     */
    public boolean usingProxy() {
        if (this.httpConnection != null) {
            return this.httpConnection.getProxyHostName() != null;
        }
        return false;
    }

    @Override
    public String getHeaderField(String name) {
        try {
            // Each header accessor first forces the exchange. IOExceptions are ignored, so after a
            // failure these methods return whatever headers were read, possibly none.
            getInputStream();
        } catch (IOException e) {
        }
        return this.resHeaders.findValue(name);
    }

    @Override
    public Map getHeaderFields() {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return this.resHeaders.getHeaders();
    }

    @Override
    public String getHeaderField(int n) {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return this.resHeaders.getValue(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        try {
            getInputStream();
        } catch (IOException e) {
        }
        return this.resHeaders.getKey(n);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        // The superclass call comes first and applies its own checks. The copy stored in
        // reqHeaders is the one actually sent.
        super.setRequestProperty(field, newValue);
        checkHeader(field, newValue);
        this.reqHeaders.set(field, newValue);
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        super.addRequestProperty(field, newValue);
        checkHeader(field, newValue);
        // add keeps existing values for the field, whereas set replaces them.
        this.reqHeaders.add(field, newValue);
    }

    /**
     * Sets a header without the superclass call, but still applies the line-break check.
     */
    void setHeaderInternal(String field, String newValue) {
        checkHeader(field, newValue);
        this.reqHeaders.set(field, newValue);
    }

    @Override
    public String getRequestProperty(String field) {
        // Excluded headers read as null even if they are set; a null field is passed straight to
        // findValue.
        if (field != null) {
            for (int i = 0; i < excludedHeaders.length; i++) {
                if (field.equalsIgnoreCase(excludedHeaders[i])) {
                    return null;
                }
            }
        }
        return this.reqHeaders.findValue(field);
    }

    @Override
    public Map getRequestProperties() {
        // The full map is available only before connecting; afterwards this throws
        // IllegalStateException.
        if (this.connected) {
            throw new IllegalStateException(decode(""));
        }
        return this.reqHeaders.getHeadersExcluding(excludedHeaders);
    }

    @Override
    public void finalize() {
    }

    String getMethod() {
        return this.method;
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 19;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }

    /**
     * Response body stream that tells its connection when the body has been closed.
     */
    static class ResponseStream extends FilterInputStream {
        private final SslHttpConnection owner;

        public ResponseStream(SslHttpConnection owner2, InputStream is) {
            super(is);
            this.owner = owner2;
        }

        public void close() throws IOException {
            try {
                super.close();
            } finally {
                this.owner.httpConnection = null;
                this.owner.processAuthInfo(true);
            }
        }
    }
}
