/*
 * Plain stand-in for the key-generation parameters of a PKCS#11 hardware
 * token's RSA key pair generator (the token's provider is not part of this
 * project). Only that token's generator would read them.
 */
package com.ibm.crypto.pkcs11impl.provider;

import java.security.spec.AlgorithmParameterSpec;

public class PKCS11RSAKeyPairParameterSpec implements AlgorithmParameterSpec {

    public PKCS11RSAKeyPairParameterSpec(int keySize, String label, String id,
            String subject, Boolean token, Boolean sensitive, Boolean sign,
            Boolean decrypt, Boolean extractable, Object publicExponent) {
    }
}
