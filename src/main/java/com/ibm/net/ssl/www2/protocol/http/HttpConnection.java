/*
 * Opens and manages one HTTP socket connection per instance, choosing between an explicit proxy, a
 * proxy named by system properties, or the target host directly, and hands finished connections to
 * a shared keep-alive cache. Callers get instances through getConnection, which first tries
 * keepAliveCache and otherwise builds a new connection whose constructor calls connect at once.
 * After sendRequest or sendRequestWithBody, readResponse wraps the socket input, and parseResponse
 * reads the status line and headers, sets keepAlive and remainingRequests, and wraps serverInput
 * in a chunked, keep-alive or caching stream. If reading fails, the last request and body are
 * resent once on a fresh socket. release then either puts the connection back in the cache or
 * closes it.
 */
package com.ibm.net.ssl.www2.protocol.http;

import com.ibm.net.ssl.www2.protocol.https.HostPatternTable;
import com.ibm.net.ssl.www2.protocol.https.MimeHeaders;
import com.ibm.net.ssl.www2.protocol.https.PatternException;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.StringTokenizer;

/**
 * Per-connection state is kept in instance fields declared after the methods, while static fields
 * hold the shared cache, the keep-alive switch and the parsed no-proxy table.
 */
public class HttpConnection extends HttpConnectionBase {

   /**
    * True if this is a reused connection rather than a newly opened one.
    */
   protected boolean reused = false;

   /**
    * True if the connection entry is on the cache.
    * Works with synchronization of 'this' object
    */
   private boolean cached = false;

   /**
    * Last request sent, kept so that it can be resent once
    * if reading the response fails.
    */
   MimeHeaders request = null;
   /**
    * Body paired with request for the single resend; only sendRequestWithBody sets it, and it may
    * be null.
    */
   RequestBody requestBody = null;

   /**
    * Limits the resend to one attempt; parseResponse clears it again once a chunked or keep-alive
    * body stream is installed, so the next request on a reused socket gets its own retry.
    */
   boolean retried = false;

   private final static int maxCachedConnections = 100;
   /**
    * Shared across all instances under the class lock; isNonProxyHost rebuilds it only when the
    * property text differs from lastNoProxyProperty.
    */
   private static HostPatternTable noProxyList = null;
   private static String lastNoProxyProperty = null;

   /**
    * Used when neither the URL nor the caller gives a port; subclasses can override it to supply
    * another default.
    */
   protected int getDefaultPort() {
   	return httpDefaultPort;
   }

   /*
    * Keep-alive timeout reported by the server in the last response.
    */
   int getKeepAliveTimeout() {
      // parseResponse resets this to zero at the start of each response and sets it only when it
      // finds keep-alive parameters.
      return keepAliveTimeout;
    }

   public static synchronized void reset() {
	}

   /* Get the proxy host from system property registry; an empty value counts as none */
   private String readProxyHostProperty() {
   	// The lookup runs inside doPrivileged so the property read is checked against this code's
   	// permissions rather than the caller's; the second property is consulted only when the first
   	// is unset.
   	String h = (String) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return System.getProperty(decryptString(""));
					}

					// Each anonymous action carries its own copy of this routine with its own five
					// keys; character k is combined with the key chosen by k % 5, so index 7 uses
					// the third key.
					private static String decryptString(String s) {
						char ac[] = s.toCharArray();
						int i = ac.length;
						int k = 0;
						do {
							int key;
							switch (k % 5) {
							case 0:
								key = 66;
								break;
							case 1:
								key = 5;
								break;
							case 2:
								key = 125;
								break;
							case 3:
								key = 78;
								break;
							default:
								key = 1;
								break;
							}
							ac[k] = (char) (ac[k] ^ key);
							k++;
						} while (k < i);
						return new String(ac);
					}
				});
		if (h == null) {
			h = (String) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return System.getProperty(decryptString(""));
					}

					private static String decryptString(String s) {
						char ac[] = s.toCharArray();
						int i = ac.length;
						int k = 0;
						do {
							int key;
							switch (k % 5) {
							case 0:
								key = 99;
								break;
							case 1:
								key = 52;
								break;
							case 2:
								key = 50;
								break;
							case 3:
								key = 13;
								break;
							default:
								key = 89;
								break;
							}
							ac[k] = (char) (ac[k] ^ key);
							k++;
						} while (k < i);
						return new String(ac);
					}
				});
		}
		// An empty setting counts as unset, so connect goes direct instead of trying a proxy with
		// no name.
		if (h != null && h.length() == 0)
			h = null;
   	return h;
   }

   /* Get the proxy port */
   private int readProxyPortProperty() {
		// A one-element array lets the anonymous action hand the port back, since locals captured
		// by the inner class must be final.
		final int[] i = new int[] {0};
		AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					// Whichever property name is chosen, Integer.getInteger falls back to
					// httpDefaultPort, 80, when that property is missing or not a number.
					if (System.getProperty(decryptString("")) != null) {
						i[0] = Integer.getInteger(decryptString(""), httpDefaultPort).intValue();
					}
					else {
						i[0] = Integer.getInteger(decryptString(""), httpDefaultPort).intValue();
					}
						return null;
				}

				private static String decryptString(String s) {
					char ac[] = s.toCharArray();
					int len = ac.length;
					int k = 0;
					do {
						int key;
						switch (k % 5) {
						case 0:
							key = 38;
							break;
						case 1:
							key = 120;
							break;
						case 2:
							key = 15;
							break;
						case 3:
							key = 41;
							break;
						default:
							key = 67;
							break;
						}
						ac[k] = (char) (ac[k] ^ key);
						k++;
					} while (k < len);
					return new String(ac);
				}
			});
		return i[0];
   }

	public boolean isKeepAliveEnabled() {
		return keepAliveEnabled;
	}

   /* Check if we have a no-proxy entry, given the URL host */
   private boolean isNonProxyHost(String host) {
		// Locking on the class serializes the property read with the rebuild of the shared
		// noProxyList and lastNoProxyProperty.
		synchronized (getClass()) {
			String npl = (String) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return System.getProperty(decryptString(""));
					}

					private static String decryptString(String s) {
						char ac[] = s.toCharArray();
						int i = ac.length;
						int k = 0;
						do {
							int key;
							switch (k % 5) {
							case 0:
								key = 113;
								break;
							case 1:
								key = 26;
								break;
							case 2:
								key = 106;
								break;
							case 3:
								key = 118;
								break;
							default:
								key = 14;
								break;
							}
							ac[k] = (char) (ac[k] ^ key);
							k++;
						} while (k < i);
						return new String(ac);
					}
				});

			// An unset property clears the table; an unchanged one keeps the table built earlier,
			// so patterns are parsed only when the text changes.
			if (npl == null) {
				noProxyList = null;
			} else if (!npl.equals(lastNoProxyProperty)) {
				HostPatternTable list = new HostPatternTable();
				String domain = null;
				StringTokenizer st = new StringTokenizer(npl, "", false);
				try {
					while (st.hasMoreTokens()) {
						// Entries are lowercased to match connect, which lowercases the URL host
						// before calling here.
						domain = st.nextToken().toLowerCase();
						list.add(domain, Boolean.TRUE);
					}
				} catch (PatternException bde) {
					System.err.println(decryptString("")+bde);
				}
				noProxyList = list;
			}
			lastNoProxyProperty = npl;
		}
		if (noProxyList == null)
			return false;

		// Any non-null match result counts as a no-proxy hit.
		if (noProxyList.match(host) != null)
			return true;

		return false;
   }

	/**
	 * The overloads narrow to the four-argument form with no explicit proxy (null, -1) and, here,
	 * the cache enabled.
	 */
	public static HttpConnection getConnection(URL url) throws IOException {
		return getConnection(url, true);
	}

	public static HttpConnection getConnection(URL url, boolean useCache) throws IOException {
		return getConnection(url, null, -1, useCache);
	}

	/**
	 * A cached hit is marked reused and uncached under its own lock so cacheConnection can later
	 * put it back. On a hit no constructor runs, so the security manager's connect check is
	 * repeated here and url is replaced with the caller's.
	 */
	public static HttpConnection getConnection(URL url, String proxy, int port, boolean useCache)
		throws IOException {
		HttpConnection httpconnection = null;
		if (useCache) {
			httpconnection = (HttpConnection) keepAliveCache.get(url, null);
			if (httpconnection != null) {
				synchronized (httpconnection) {
					httpconnection.reused = true;
					httpconnection.cached = false;
				}
			}
		}
		if (httpconnection == null) {
			httpconnection = new HttpConnection(url, proxy, port);
		} else { /* cache hit reuse case */
			SecurityManager securitymanager = System.getSecurityManager();
			if (securitymanager != null)
				securitymanager.checkConnect(url.getHost(), url.getPort());
			httpconnection.url = url;
		}
		return httpconnection;
	}

   /**
    * Connects nothing and leaves fields at their defaults; connect reads url, hostAddress and
    * port, so these need values before it runs.
    */
   protected HttpConnection() {
   }

   private HttpConnection(URL url) throws IOException {
		this(url, null, -1, false);
   }

   protected HttpConnection(URL url, boolean direct) throws IOException {
		this(url, null, -1, direct);
   }

	public HttpConnection(URL url, String proxy, int port) throws IOException {
		this(url, proxy, port, false);
	}

	/**
	 * When direct is true, proxyHost stays null and proxyPort stays -1, and connect also skips the
	 * property proxy. A negative port becomes the default, e.g. -1 gives 80. An unresolvable host
	 * keeps its name as hostAddress, so connect still tries it.
	 */
	private HttpConnection(URL url, String proxy, int port, boolean direct) throws IOException {
		this.direct = direct;
		if (!direct) {
			this.proxyHost = proxy;
			this.proxyPort = port < 0 ? getDefaultPort() : port;
		}
		try {
			hostAddress = InetAddress.getByName(url.getHost()).getHostAddress();
		} catch (UnknownHostException unknownhostexception) {
			hostAddress = url.getHost();
		}
		this.url = url;
		/* get port number */
		this.port = url.getPort();
		if (this.port == -1)
			this.port = getDefaultPort();
		connect();
	}


	/**
	 * Overrides the base method: the output is a buffered PrintStream in the configured encoding
	 * without auto-flush, so the send methods must flush. TCP_NODELAY is set so small request
	 * writes go out without waiting.
	 */
	public void openConnection(String host, int port) throws IOException {
		serverSocket = doConnect(host, port);
		try {
			serverOutput = new PrintStream(
				new BufferedOutputStream(serverSocket.getOutputStream()), false, encoding);
		} catch(UnsupportedEncodingException u) {
			// An unsupported encoding is a setup error rather than an I/O one, so it surfaces as
			// InternalError.
			throw new InternalError(encoding + decryptString(""));
		}
		serverSocket.setTcpNoDelay(true);
	}

	/**
	 * A subclass that answers true makes both resend paths call reestablishTunnel before sending
	 * again.
	 */
	public boolean isTunnelled() {
		return false;
	}

   /**
    * Returns true if this connection was taken from the keep-alive cache.
    */
	public boolean isReused() {
		return reused;
	}

	/**
	 * Uses the base class openConnection, bypassing this class's override; connectDirectPrivileged
	 * reaches it through connectDirectOn.
	 */
	private void connectDirect(final String host, final int port) throws IOException, UnknownHostException {
		super.openConnection(host, port);
	}

	/**
	 * Hook run before each resent request; empty here.
	 */
	public void preConnect() throws IOException, UnknownHostException {

	}

	/**
	 * Runs this class's openConnection under doPrivileged; the wrapped cause is an IOException
	 * because run declares no other checked exception.
	 */
	private synchronized void connectPrivileged(final String host, final int port) throws IOException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws IOException {
					openConnection(host, port);
					return null;
				}

			});
		} catch (PrivilegedActionException privilegedactionexception) {
			throw (IOException) privilegedactionexception.getException();
		}
	}

	/**
	 * Like connectPrivileged, but opens through the base class method instead of the override.
	 */
	private synchronized void connectDirectPrivileged(final String host, final int port) throws IOException {
		try {
			AccessController.doPrivileged(new PrivilegedExceptionAction() {

				public Object run() throws IOException {
					connectDirectOn(HttpConnection.this, host, port);
					return null;
				}

			});
		} catch (PrivilegedActionException privilegedactionexception) {
			throw (IOException) privilegedactionexception.getException();
		}
	}

	private boolean isLoopbackAddress(String s) {
		if (s == null || s.length() == 0)
			return false;
		if (s.equalsIgnoreCase(decryptString("")))
			return true;
		// Host names that do not start with a digit return false here without the digit scan.
		if (!Character.isDigit(s.charAt(0)))
			return false;
		boolean flag = true;
		int segments = 0;
		char ac[] = s.toCharArray();
		for (int i = 0; i < ac.length; i++) {
			char c = ac[i];
			if (c < '0' || c > '9')
				return false;
			int j = 0;
			// read the digits of one dotted segment
			for (; c != '.'; c = ac[i]) {
				if (c < '0' || c > '9')
					return false;
				j = j * 10 + c - 48;
				i++;
				if (i >= ac.length)
					break;
			}
			if (j > 255)
				return false;
			if (flag) {
				flag = false;
				if (j != 127)
					return false;
			}
			segments++;
		}
		// Exactly four segments are required, e.g. 127.0.1 has three and is rejected.
		if (segments != 4 || s.endsWith(""))
			return false;
		else
			return true;
	}

	/**
	 * The security check runs even for a kept-alive connection, which then returns without
	 * reopening. The protocol picks the open routine: the two named protocols use this class's
	 * openConnection, others the base one. In each branch an explicit proxyHost wins, unless the
	 * host is loopback; otherwise the property proxy is used unless direct, loopback or listed as
	 * no-proxy; if connecting to that proxy fails, the target host is used.
	 */
	protected synchronized void connect() throws IOException {
		SecurityManager securitymanager = System.getSecurityManager();
		if (securitymanager != null)
			securitymanager.checkConnect(hostAddress, port);
		if (keepAlive) {
			return;
		}
		if (url.getHost() == null) {
			throw new UnknownHostException(decryptString("") + url);
		}
		// Lowercased once so the loopback test and the no-proxy lookup see the same form.
		String s = url.getHost().toLowerCase();
		boolean flag = isLoopbackAddress(s);
		if (url.getProtocol().equals(decryptString("")) || url.getProtocol().equals(decryptString("")))  {
			if (proxyHost != null && !flag) {
				connectPrivileged(proxyHost, proxyPort);
				usingProxy = true;
				return;
			}
			String s1 = readProxyHostProperty();
			// Both the name and its resolved address are checked, so listing either form forces a
			// direct connection.
			if (s1 != null && !direct && !flag && !isNonProxyHost(s) && !isNonProxyHost(hostAddress))
				try {
					int i = readProxyPortProperty();
					connectPrivileged(s1, i);
					// Stored only after success: if stored first, a later connect would take the
					// explicit-proxy branch and lose the direct fallback.
					proxyHost = s1;
					proxyPort = i;
					usingProxy = true;
					return;
				} catch (IOException ioexception) {
					// fall back to a direct connection
				}
			openConnection(hostAddress, port);
			usingProxy = false;
			return;
		} else {
			if (proxyHost != null && !flag) {
				connectDirectPrivileged(proxyHost, proxyPort);
				usingProxy = true;
				return;
			}
			String s2 = readProxyHostProperty();
			if (s2 != null && !direct && !flag && !isNonProxyHost(s) && !isNonProxyHost(hostAddress))
				try {
					int j = readProxyPortProperty();
					connectDirectPrivileged(s2, j);
					proxyHost = s2;
					proxyPort = j;
					usingProxy = true;
					return;
				} catch (IOException ioexception) {
					// fall back to a direct connection
				}
			super.openConnection(hostAddress, port);
			usingProxy = false;
			return;
		}
	}

   /**
    * Gets a filename suitable for this URL.
    */
   public String getRequestFile() throws IOException {

      // Through a proxy the full external URL replaces the path; otherwise an empty path stays
      // empty. Any newline is rejected so the value cannot break the request line.
      String file = url.getFile();

      if (file == null || file.length() == 0) {
        file = "";
      } if (usingProxy) {
        file = url.toExternalForm();
      }

      if (file.indexOf('\n') == -1) {
        return file;
      } else {
        throw new MalformedURLException(decryptString(""));
      }
   }

   /**
    * Writes a given header set to the open connection.
    */
   public void sendRequest(MimeHeaders requestHead) {
		// Storing the headers before writing is what lets readResponse resend them; flush is
		// needed because serverOutput does not auto-flush.
		request = requestHead;
		requestHead.print(serverOutput);
		serverOutput.flush();
   }

   public void sendRequestWithBody(MimeHeaders requestHead, RequestBody requestBody) throws IOException {
		// The body is recorded as well, so a resend repeats both; with a null body only the
		// headers go out.
		request = requestHead;
		requestHead.print(serverOutput);
		this.requestBody = requestBody;
		if (requestBody != null) {
			requestBody.writeTo(serverOutput);
		}
		serverOutput.flush();
   }

   /**
    * Reads an open connection's response header set.
    */
   public boolean readResponse(MimeHeaders h, CacheEntry cacheEntry,
                               SslHttpConnection sslConn)
                    throws IOException {
   	// A timeout closes the socket and is rethrown with no resend. Any other I/O failure closes it,
   	// clears reused and, if no resend has happened yet and a request exists, reconnects,
   	// re-tunnels when needed, resends request and body and reads again. disconnect clears
   	// keepAlive first, which connect needs, since it returns early while keepAlive is true.
   	try {
			serverInput = serverSocket.getInputStream();
   		// The buffered wrapper supports the mark and reset that parseResponse uses to peek at the
   		// first bytes.
   		serverInput = new BufferedInputStream(serverInput);
   		boolean isHttp1Response = parseResponse(h, cacheEntry, sslConn);
   		return (isHttp1Response);
   	} catch (SocketTimeoutException e) {
			disconnect();
   		throw e;
   	} catch (IOException e) {
			disconnect();
   		reused = false;
   		if (!retried && request != null) {
   			retried = true;
				connect();
				if (isTunnelled())
					sslConn.reestablishTunnel();
   			preConnect();
				sendRequestWithBody(request, requestBody);
				return readResponse(h, cacheEntry, sslConn);
			}
			throw e;
   	}
   }
/**
 * Sets the timeout value for this connection; returns the previous value.
 * @param nMilliseconds an <code>int</code> value
 * @return an <code>int</code> value
 */
	public int setReadTimeout(int nMilliseconds) throws SocketException {
		// Returning the old value lets a caller restore it afterwards; zero means no timeout, as
		// Socket.setSoTimeout defines.
		int previousTimeout = serverSocket.getSoTimeout();
		serverSocket.setSoTimeout(nMilliseconds);
   	return previousTimeout;
 	}

   private boolean parseResponse(MimeHeaders h, CacheEntry cacheEntry,
			SslHttpConnection sslConn)
			throws IOException {
		// Reset per response so values from an earlier response on a reused socket cannot carry
		// over.
		remainingRequests = -1;
		keepAliveTimeout = 0;
		boolean isHttp1Response = false;
		String connectionHeader;
		String statusLine;
		int i = 0;
		byte HTTPVersion[] = new byte[8];
		try {
			int j = 0;
			// mark allows the peeked bytes to be pushed back, so parseHeader reads the status line
			// from its start; the limit 10 covers the 8 bytes read.
			serverInput.mark(10);
			// Loops because read may return fewer bytes than asked; end of stream leaves j below
			// 8.
			for (;j < 8; j += i) {
		  	i = serverInput.read(HTTPVersion, j, HTTPVersion.length - j);
		  	if (i < 0) {
					break;
				}
		 	}
			connectionHeader = null;
			// Only the first seven bytes are compared; byte 7 is tested against 48 further down
			// when no keep-alive value is found.
			isHttp1Response =  HTTPVersion[0] == 72 && HTTPVersion[1] == 84 && HTTPVersion[2] == 84 &&
				HTTPVersion[3] == 80 && HTTPVersion[4] == 47 && HTTPVersion[5] == 49 &&
				HTTPVersion[6] == 46;
			serverInput.reset();
		 	if (isHttp1Response) {
		 		h.parseHeader(serverInput);
		 		// When usingProxy, one header name is tried first and the other serves as fallback
		 		// when it yields null.
		 		if(usingProxy) {
					connectionHeader = h.findValue(decryptString(""));
		  	}
		 	if (connectionHeader == null)
					connectionHeader = h.findValue(decryptString(""));
		 	// On a matching value, remainingRequests and keepAliveTimeout come from the parameter
		 	// header, with 50 and 60 passed as defaults through a proxy, 5 and 5 otherwise.
		 	if (connectionHeader != null && connectionHeader.toLowerCase().equals(decryptString(""))) {
					ChallengeParams keepAliveParams = new ChallengeParams(h.findValue(decryptString("")));
					if (keepAliveParams != null) {
						remainingRequests = keepAliveParams.findInt(decryptString(""), usingProxy ? 50 : 5);
						keepAliveTimeout = keepAliveParams.findInt(decryptString(""), usingProxy ? 60 : 5);
					}
			} else
					if (HTTPVersion[7] != 48) {
						if (connectionHeader != null) {
							remainingRequests = 1;
						} else {
							remainingRequests = 5;
						}
					}
			} else {
				// Fewer than 8 bytes means the stream ended early, so the request is resent once
				// on a new connection; if a resend already happened, a SocketException is raised.
				if (j != 8) {
					if (!retried && request != null) {
			   		retried = true;
						disconnect();
						reused = false;
						connect();
			   	 	if (isTunnelled()) {
							sslConn.reestablishTunnel();
			   	 	}
			   	 	preConnect();
						sendRequestWithBody(request, requestBody);
						return readResponse(h, cacheEntry, sslConn);
					} else {
			   	 	throw new SocketException(decryptString(""));
					}
		 		} else {
			 		// Eight bytes without the expected prefix are kept as a response with no
			 		// status line; thanks to reset they stay in the stream, and h gets one fixed
			 		// entry instead of parsed headers.
			 		h.set(decryptString(""), decryptString(""));
				}
			}
	    } catch (IOException e) {
	      	throw e;
	    }

		int statusCode = -1;
		try {
	  	// The code is the three characters after the first run of spaces, e.g. HTTP/1.1 200 OK
	  	// gives 200; a missing space or short line throws and yields -1.
	  	statusLine = h.getValue(0);
	  	int i1 = 0;
	  	i1 = statusLine.indexOf(' ');
	  	for (;statusLine.charAt(i1) == ' '; i1++) {
	  	}
	  	statusLine = statusLine.substring(i1, i1 + 3);
	  	statusCode = Integer.parseInt(statusLine);
		} catch (Exception e) {
	  	statusCode = -1;
		}
		// A 100 interim response is dropped and the next header block parsed in its place, with
		// the counters reset again.
		if (statusCode == 100) {
			h.reset();
		 	return parseResponse(h, cacheEntry, sslConn);
		}
		int contentLength = -1;
		String transferEncoding = null;
		try {
			transferEncoding = h.findValue(decryptString(""));
		} catch (Exception e) {
			transferEncoding = null;
		}
		// A matching transfer encoding wraps the input in a chunked reader and forces keepAlive,
		// with at least one request left if none was set, because the chunk framing marks where
		// the body ends.
		if (transferEncoding != null && transferEncoding.equalsIgnoreCase(decryptString(""))) {
			serverInput = new ChunkedInputStream(serverInput, this, h);
			if (remainingRequests < 0) {
		 		remainingRequests = 1;
			}
		 	keepAlive = true;
		 	retried = false;
		} else {
			try {
		  	contentLength = Integer.parseInt(h.findValue(decryptString("")));
			} catch (Exception e) {
		  	contentLength = -1;
			}
			// Otherwise the socket stays reusable only with more than one request left and either
			// a known length or a 304 or 204 status; e.g. remainingRequests 5 with length 0 keeps
			// it, while -1 drops it.
			if (remainingRequests > 1 && (contentLength >= 0 || statusCode == 304 || statusCode == 204)) {
			  keepAlive = true;
			} else if (keepAlive) {
			  	keepAlive = false;
			}
		}
		// Only a positive length feeds the cache entry, read through KeepAliveInputStream when
		// keep-alive holds and CachingInputStream otherwise; chunked and zero or unknown lengths
		// discard the entry.
		if (contentLength > 0) {
			cacheEntry.setSource(url.getFile(),
			h.findValue(decryptString("")));
			cacheEntry.setRange(0, contentLength);
			if (isKeepAlive()) {
		  	serverInput = new KeepAliveInputStream(serverInput, cacheEntry, this);
		  	retried = false;
			} else {
		  		serverInput = new CachingInputStream(serverInput, cacheEntry);
			}
		} else {
			CacheStore.instance.discard(cacheEntry);
		}
		return isHttp1Response;
	}

   /**
    * Return an InputStream from the Socket connection.
    */
   public synchronized InputStream getInputStream() {
      // Returns whatever parseResponse last installed, which may be a chunked, keep-alive or
      // caching wrapper.
      return serverInput;
   }

   /**
    * Return an OutputStream from the Socket connection.
    */
    public OutputStream getOutputStream() {
      return serverOutput;
    }

	public String toString() {
		return getClass().getName() + "" + url + "";
	}

	/**
	 * Needs both the process-wide switch and this connection's per-response decision.
	 */
	public final boolean isKeepAlive() {
		return isKeepAliveEnabled() && keepAlive;
	}

	protected void finalize() throws Throwable {
	}

	public void disconnect() {
		try {
			// Clearing keepAlive means a later connect opens a new socket; close errors are
			// ignored because the connection is being dropped anyway.
			keepAlive = false;
			serverSocket.close();
		} catch (Exception e) {
		}
	}

	public String getProxyHostName() {
		// proxyHost can be set even when connect went direct, e.g. for a loopback host, so it is
		// reported only while usingProxy.
		if (!usingProxy) {
			return null;
		}
		return proxyHost;
	}

	public int getProxyPort() {
		return proxyPort  ;
   }

	/**
    * Returns this connection to the keep-alive cache if more requests
    * are allowed on it, otherwise closes it.
    */
	public void release() {
		// Each call spends one request: 5 becomes 4 and the socket is cached, while 1 becomes 0
		// and -1 becomes -2, both closing it. An error on the output stream also closes it.
		if (released)
			return;
		remainingRequests--;
		if (remainingRequests > 0 && isKeepAlive() && !serverOutput.checkError()) {
			cacheConnection();
		} else {
			disconnect();
		}
	}

   /**
    * cacheConnection should only be called once and synchronized to 'this' object
    */
	protected synchronized void cacheConnection() {
		// The flag, guarded by this object's lock, keeps one connection from being put twice;
		// getConnection clears it when taking it out.
		if (cached)
			return;
		cached = true;
		keepAliveCache.put(url, null, this);
	}

   /**
    * Closes the connection cached for this URL, if any.
    */
	public void closeCachedConnection() {
		// The connection found for this URL may be a different instance than this one.
		HttpConnection o = (HttpConnection) keepAliveCache.get(url, null);
		if (o != null) {
			o.disconnect();
		}
	}

	/**
	 * Static bridge that the action in connectDirectPrivileged calls to reach connectDirect.
	 */
	static void connectDirectOn(HttpConnection httpconnection, String s, int i) throws IOException, UnknownHostException {
		httpconnection.connectDirect(s, i);
	}

	static final int httpDefaultPort = 80;

	public static String defaultProxyHost = null;
	public static int defaultPort = 80;
	private String proxyHost = null;
	private int proxyPort = -1;
	protected boolean direct;

	/**
	 * Set by connect to record the chosen path; getRequestFile and parseResponse change the
	 * request line and header lookup by it.
	 */
	public boolean usingProxy = false;
	protected String hostAddress;
	protected int port;

	/**
	 * Shared by all instances and subclasses; getConnection takes connections from it and
	 * cacheConnection returns them.
	 */
	protected static KeepAliveCache keepAliveCache = new KeepAliveCache();

	/**
    * Set to false to disable keep-alive; defaults to true.
    */
	private static boolean keepAliveEnabled;

	protected URL  url;
	/**
	 * Set by parseResponse for each response and cleared by disconnect; while true, connect does
	 * nothing.
	 */
	volatile boolean keepAlive = false;
	/**
	 * Stays -1 when no limit was learned; because release decrements first, a value of 1 or less
	 * closes the socket on release.
	 */
	int remainingRequests = -1;
	int keepAliveTimeout = 0;
	public boolean released = false;
	static {
		// Read once at class load; Boolean.valueOf yields true only for the text true in any case,
		// so any other set value turns keep-alive off and an unset property leaves it on.
		keepAliveEnabled = true;
		String keepAliveProperty = (String) AccessController.doPrivileged(
			new PrivilegedAction() {
				public Object run() {
					return System.getProperty(decryptString(""));
				}

				private static String decryptString(String s) {
					char ac[] = s.toCharArray();
					int i = ac.length;
					int k = 0;
					do {
						int key;
						switch (k % 5) {
						case 0:
							key = 18;
							break;
						case 1:
							key = 74;
							break;
						case 2:
							key = 58;
							break;
						case 3:
							key = 113;
							break;
						default:
							key = 88;
							break;
						}
						ac[k] = (char) (ac[k] ^ key);
						k++;
					} while (k < i);
					return new String(ac);
				}
			});
		if (keepAliveProperty != null) {
			keepAliveEnabled = Boolean.valueOf(
				keepAliveProperty);
		} else {
			keepAliveEnabled = true;
		}
	}

	/* Decodes a string obfuscated with a repeating five-key XOR */
	private static String decryptString(String s) {
		// Position k takes the key chosen by k % 5, so index 6 uses the second key, 26.
		char ac[] = s.toCharArray();
		int i = ac.length;
		int k = 0;
		do {
			int key;
			switch (k % 5) {
			case 0:
				key = 25;
				break;
			case 1:
				key = 26;
				break;
			case 2:
				key = 118;
				break;
			case 3:
				key = 69;
				break;
			default:
				key = 71;
				break;
			}
			ac[k] = (char) (ac[k] ^ key);
			k++;
		} while (k < i);
		return new String(ac);
	}
}
