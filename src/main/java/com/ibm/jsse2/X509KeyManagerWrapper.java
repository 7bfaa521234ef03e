/*
 * Presents an array of KeyManagers as one X509KeyManager by forwarding each call to the first
 * element that is an X509KeyManager. When the array is null or holds no such element, the delegate
 * stays null and every method returns null instead of throwing.
 */
package com.ibm.jsse2;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.X509KeyManager;

class X509KeyManagerWrapper implements X509KeyManager {
	/**
	 * Set only by the constructor; null means no X509KeyManager was found.
	 */
	X509KeyManager delegate;
	X509KeyManagerWrapper(KeyManager[] keyManagers) {
		// The null check in the loop condition lets a null array leave delegate unset, and break
		// keeps the first match, so any later X509KeyManagers are ignored.
		for (int i=0; keyManagers != null && i < keyManagers.length; i++) {
			if (keyManagers[i] instanceof X509KeyManager) {
				delegate = (X509KeyManager)keyManagers[i];
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getClientAliases(String keyType, Principal[] issuers) {
		if (delegate != null) {
			return delegate.getClientAliases(keyType, issuers);
		} 
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseClientAlias(java.lang.String[], java.security.Principal[], java.net.Socket)
	 */
	public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
		if (delegate != null) {
			// The socket is handed through unchanged, so the delegate sees the same connection the
			// caller passed.
			return delegate.chooseClientAlias(keyType, issuers, socket);
		} 
		else {
			return null;
		}

	}
	
	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String, java.security.Principal[])
	 */
	public String[] getServerAliases(String keyType, Principal[] issuers) {
		if (delegate != null) {
			return delegate.getServerAliases(keyType, issuers);
		} 
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#chooseServerAlias(java.lang.String, java.security.Principal[], java.net.Socket)
	 */
	public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
		if (delegate != null) {
			return  delegate.chooseServerAlias(keyType, issuers, socket);
		} 
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
	 */
	public X509Certificate[] getCertificateChain(String alias) {
		if (delegate != null) {
			return delegate.getCertificateChain(alias);
		} 
		else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see javax.net.ssl.X509KeyManager#getPrivateKey(java.lang.String)
	 */
	public PrivateKey getPrivateKey(String alias) {
		// A null from this method looks the same whether there is no delegate or the delegate has
		// no key for the alias.
		if (delegate != null) {
			return delegate.getPrivateKey(alias);
		} 
		else {
			return null;
		}
	}

}
