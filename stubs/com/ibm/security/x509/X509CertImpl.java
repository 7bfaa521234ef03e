/*
 * Stand-in for the vendor JDK's internal certificate class, which cannot be
 * had here. Nothing creates one; the callers only test for it.
 */
package com.ibm.security.x509;

import java.security.cert.X509Certificate;

import com.ibm.security.util.ObjectIdentifier;

/**
 * Abstract here, unlike the JDK's concrete certificate class.
 */
public abstract class X509CertImpl extends X509Certificate {

    /** Returns the decoded extension of that identifier, or null. */
    public abstract Object getExtension(ObjectIdentifier oid);
}
