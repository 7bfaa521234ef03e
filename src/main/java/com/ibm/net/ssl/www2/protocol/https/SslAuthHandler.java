/*
 * Implementations report through supportsScheme() which scheme names they handle. For those
 * schemes, getPassword() returns the credential for a URL, scheme and realm.
 */
package com.ibm.net.ssl.www2.protocol.https;

import java.net.URL;

/**
 * Supplies the credentials for an authentication scheme that the
 * Authenticator could not serve. The result is the "user:password"
 * credential that Basic authentication sends.
 */
public interface SslAuthHandler {

   boolean supportsScheme(String scheme);

   String getPassword(URL url, String scheme, String realm);
}
