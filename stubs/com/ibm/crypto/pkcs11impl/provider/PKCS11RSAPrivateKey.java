/*
 * Plain stand-in for an RSA private key held on a PKCS#11 hardware token
 * (the token's provider is not part of this project). Nothing implements it,
 * so the callers take their software-key branch.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.PrivateKey;

public interface PKCS11RSAPrivateKey extends PrivateKey {
}
