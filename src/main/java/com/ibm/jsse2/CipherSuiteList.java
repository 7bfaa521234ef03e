/*
 * Holds an ordered collection of cipher suites and moves it between three forms: suite names
 * supplied by callers, the two-bytes-per-suite form read from and written to a handshake stream,
 * and CipherSuite objects used inside the provider. Name input is checked for usability, and byte
 * input is checked for even length. Two static, lazily built caches hold suites filtered by
 * enabled flag, priority and usability, in sorted order. A per-instance name array is also built
 * lazily. withScsv and withoutScsv return modified copies, so an existing list is not changed
 * after construction.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

import javax.net.ssl.SSLException;

final class CipherSuiteList {

    /**
     * Insertion order for lists built from names, bytes or a single suite; TreeSet order for lists
     * built by filterSuites.
     */
    private final Collection elements;
    /**
     * Filled on the first getNames call and kept afterwards; this is valid because no method here
     * changes elements after construction.
     */
    private String[] names;

    /**
     * Wraps the given collection as is, without copying; every caller here passes a collection it
     * has just built.
     */
    private CipherSuiteList(Collection collection) {
        this.elements = collection;
        return;
    }

    CipherSuiteList(CipherSuite paramCipherSuite) {
        this.elements = new ArrayList(1);
        this.elements.add(paramCipherSuite);
        return;
    }

    /**
     * Resolves each name with CipherSuite.forName and keeps the input order; an empty array gives
     * an empty list.
     */
    CipherSuiteList(String[] suiteNames) {
        boolean init = false;
        if (suiteNames == null) {
            throw new IllegalArgumentException(CipherSuiteList.
                    decode(""));
        }
        this.elements = new ArrayList(suiteNames.length);
        int i = 0;
        while (i < suiteNames.length) {
            String ciphersuitename = suiteNames[i];
            CipherSuite ciphersuite = CipherSuite.forName(ciphersuitename);
            // On the first unusable suite, init runs once for the whole array, and then the same
            // suite is checked again, so a suite that init makes usable is accepted.
            if (!ciphersuite.isUsable()) {
                if (init == false) {
                    init();
                    init = true;
                }
                if (!ciphersuite.isUsable()) {
                    String ibmstring = "";
                    // The extra message text is added only when JsseConfig reports the IBM
                    // provider.
                    if (JsseConfig.isIbmProvider()) {
                        ibmstring = CipherSuiteList.
                                decode("");
                    }
                    throw new
                            IllegalArgumentException(CipherSuiteList.decode("")
                            + ciphersuitename +
                            CipherSuiteList.decode("")
                            + ibmstring);
                }
            }
            this.elements.add(ciphersuite);
            i += 1;
        }
        return;
    }

    /**
     * Reads a 16-bit length-prefixed vector where each suite takes two bytes; for example, bytes
     * 00 2F 00 35 give forCodes(0x00,0x2F) and then forCodes(0x00,0x35).
     */
    CipherSuiteList(DataReader dataReader) throws IOException {
        byte[] abyte0 = dataReader.readBytes16();
        // An odd byte count cannot split into whole suites, so it is rejected as an SSLException
        // rather than being read with a missing byte.
        if ((abyte0.length & 1) != 0) {
            throw new SSLException(CipherSuiteList.
                    decode(""));
        }
        this.elements = new ArrayList(abyte0.length >> 1);
        int i = 0;
        while (i < abyte0.length) {
            this.elements.add(CipherSuite.forCodes(abyte0[i], abyte0[(i + 1)]));
            i += 2;
        }
    }

    boolean contains(CipherSuite ciphersuite) {
        return this.elements.contains(ciphersuite);
    }

    Iterator iterator() {
        return this.elements.iterator();
    }

    int size() {

        return this.elements.size();
    }

    /**
     * Synchronized so that concurrent first calls do not build the cache at the same time.
     */
    synchronized String[] getNames() {
        if (this.names == null) {
            String[] arrayOfString = new String[this.elements.size()];
            Iterator localIterator = this.elements.iterator();
            for (int i = 0; i < arrayOfString.length; i++) {
                CipherSuite localCipherSuite = (CipherSuite) localIterator.next();
                arrayOfString[i] = localCipherSuite.name;
            }
            this.names = arrayOfString;
        }
        // Returns a clone so that callers cannot change the cached array.
        return this.names.clone();
    }

    public String toString() {

        return this.elements.toString();
    }

    /**
     * Mirrors the DataReader constructor: each code becomes a high byte then a low byte, so code
     * 0x002F writes 0x00 then 0x2F; bits above 16 are dropped by the byte casts.
     */
    void writeTo(DataWriter dataWriter) throws IOException {
        byte[] arrayOfByte = new byte[this.elements.size() * 2];
        int i = 0;
        Iterator localIterator = this.elements.iterator();
        while (localIterator.hasNext()) {
            CipherSuite localCipherSuite = (CipherSuite) localIterator.next();
            arrayOfByte[i] = (byte) (localCipherSuite.code >> 8);
            arrayOfByte[(i + 1)] = (byte) localCipherSuite.code;
            i += 2;
        }
        dataWriter.writeBytes16(arrayOfByte);
    }

    static synchronized void init() {
    }

    /**
     * Keeps only suites that are enabled, have a priority at or above minPriority and are usable;
     * the TreeSet sorts them and removes duplicates using CipherSuite's natural ordering.
     */
    private static CipherSuiteList filterSuites(int minPriority) {
        TreeSet localTreeSet = new TreeSet();
        Iterator localIterator = CipherSuite.allSuites().iterator();
        while (localIterator.hasNext()) {
            CipherSuite localCipherSuite = (CipherSuite) localIterator.next();
            if ((localCipherSuite.enabled) && (localCipherSuite.priority >= minPriority) &&
                    (localCipherSuite.isUsable())) {
                localTreeSet.add(localCipherSuite);
            }
        }
        return new CipherSuiteList(localTreeSet);
    }

    /**
     * Both caches are built on first request and then shared by all callers.
     */
    private static CipherSuiteList cachedSupported;
    private static CipherSuiteList cachedDefaults;

    static synchronized CipherSuiteList getSupportedSuites() {

        if (cachedSupported == null) {
            cachedSupported = filterSuites(1);
        }
        return cachedSupported;
    }

    /**
     * Uses the same threshold as getSupportedSuites, so both caches hold the same suites but as
     * separate objects.
     */
    static synchronized CipherSuiteList getDefaultSuites() {

        if (cachedDefaults == null) {
            cachedDefaults = filterSuites(1);
        }
        return cachedDefaults;
    }

    /**
     * Adds EMPTY_SCSV at the end only if it is absent, so calling this twice does not add it
     * twice.
     */
    CipherSuiteList withScsv() {
        Collection copy = new ArrayList(this.elements);
        if (!copy.contains(CipherSuite.EMPTY_SCSV)) {
            copy.add(CipherSuite.EMPTY_SCSV);
        }
        return new CipherSuiteList(copy);
    }

    CipherSuiteList withoutScsv() {
        Collection copy = new ArrayList(this.elements);
        // ArrayList.remove removes only the first match, so a list that held EMPTY_SCSV more than
        // once keeps the later copies.
        copy.remove(CipherSuite.EMPTY_SCSV);
        return new CipherSuiteList(copy);
    }

    // XOR-decodes an obfuscated string literal with a repeating five-value key.
    private static String decode(String cipherString) {
        char[] ch = cipherString.toCharArray();
        int size = ch.length;
        boolean isTrue = true;
        for (int i = 0; i < size || isTrue; i++) {
            isTrue = false;
            char c = ch[i];
            // The key is chosen by the index modulo 5; because XOR undoes itself, the same routine
            // both encodes and decodes.
            switch (i % 5) {
                case 0:
                    c ^= 0x06;
                    break;
                case 1:
                    c ^= 0x17;
                    break;
                case 2:
                    c ^= 'S';
                    break;
                case 3:
                    c ^= 0x1D;
                    break;
                default:
                    c ^= '5';
                    break;
            }
            ch[i] = c;
        }
        return String.valueOf(ch);
    }
}
