/*
 * Picks, once at construction, the first X509TrustManager among the context's trust managers and
 * forwards all three checks to it. If none is found, both trust checks throw CertificateException
 * and getAcceptedIssuers returns an empty array, so such a context trusts no peer.
 */
package com.ibm.jsse2;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Passes the checks of a connection to the first X.509 trust manager of the
 * SSL context. The chain is handed on as it is: for an anonymous suite the
 * client asks with no chain at all.
 */
class DelegatingTrustManager implements X509TrustManager {
	/**
	 * Null when no X509TrustManager was given; every method checks for that.
	 */
	X509TrustManager delegate;
	DelegatingTrustManager(TrustManager[] trustManagers) {
		// A null array is treated like an empty one, and managers that are not X.509 are passed
		// over.
		for (int i=0; trustManagers != null && i < trustManagers.length; i++) {
			if (trustManagers[i] instanceof X509TrustManager) {
				delegate = (X509TrustManager)trustManagers[i];
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (delegate != null) {
			delegate.checkClientTrusted(chain, authType);
		}
		else {
			throw new CertificateException("No X509TrustManager to check the client");
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		if (delegate != null) {
			delegate.checkServerTrusted(chain, authType);
		}
		else {
			throw new CertificateException("No X509TrustManager to check the server");
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public X509Certificate[] getAcceptedIssuers() {
		if (delegate != null) {
			return delegate.getAcceptedIssuers();
		}
		else {
			// A new empty array, never null.
			return new X509Certificate[0];
		}
	}
}
