/*
 * Caches SSLSessionImpl objects by session ID and by a lowercased host-and-port key, acting as the
 * SSLSessionContext those sessions report. putSession stores a session under both keys, first
 * evicting to stay within the size limit, and attaches itself so the session's invalidate can call
 * back into removeSession. Lookups go through getIfValid, which invalidates sessions older than
 * the timeout, counted from creation time, and returns null for them. A cache size or timeout of
 * zero turns that limit off.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

final class SessionCache
        implements SSLSessionContext    {

    /**
     * Maps ByteArray session IDs to sessions; getIds, eviction and the size limit all work on this
     * table.
     */
    private Hashtable sessionsById;

    /**
     * Maps hostKey strings to the session most recently stored for that host and port.
     */
    private Hashtable sessionsByHost;

    /**
     * Zero means no limit on the number of cached sessions.
     */
    private int sessionCacheSize;

    private long timeoutMillis;

    private static final DebugLog debug = DebugLog.create(decodeString(""));


    SessionCache() {
        sessionsById = new Hashtable();
        sessionsByHost = new Hashtable();
        sessionCacheSize = readDefaultCacheSize();
        // 86400000 ms is 86400 seconds, or 24 hours.
        timeoutMillis = 86400000L;
    }

    public SSLSession getSession(byte sessionId[]) {
        // Wrapping the bytes lets the Hashtable match by ByteArray equality rather than by array
        // identity.
        ByteArray id = new ByteArray(sessionId);
        return getIfValid(
                (SSLSession) sessionsById.get(id));
    }

    public Enumeration getIds() {
        Vector v = new Vector(sessionsById.size());
        for (Enumeration e = sessionsById.keys(); e.hasMoreElements();) {
            ByteArray key = (ByteArray) e.nextElement();
            SSLSession currentSession = (SSLSession) sessionsById.get(key);
            // Expired sessions are left out of the result but are not invalidated here.
            if (!isExpired(currentSession)) {

                v.addElement(key.copyBytes());
            }
        }
        return v.elements();
    }

    public void setSessionTimeout(int seconds) throws
            IllegalArgumentException {
        if (seconds < 0) {
            throw new IllegalArgumentException();
        }
        // Multiplying by a long keeps large values from overflowing int; 3,000,000 seconds would
        // exceed the int range once multiplied by 1000.
        timeoutMillis = seconds * 1000L;
        if (debug != null && DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + seconds + decodeString(""));
        }
    }

    public int getSessionTimeout() {
        return (int) (timeoutMillis / 1000);
    }

    public void setSessionCacheSize(int newCacheSize) throws
            IllegalArgumentException {
        if (newCacheSize < 0) {
            throw new IllegalArgumentException();
        }
        sessionCacheSize = newCacheSize;
        if (debug != null && DebugLog.isEnabled(decodeString(""))) {
            System.out.println(decodeString("") + sessionCacheSize);
        }

        // Shrinking below the current count evicts sessions at once; a limit of zero evicts
        // nothing.
        if (sessionCacheSize != 0 && sessionsById.size() > sessionCacheSize) {
            evictSessions(sessionCacheSize);
        }
    }

    public int getSessionCacheSize() {
        return (sessionCacheSize);
    }

    SSLSessionImpl findSessionById(byte sessionId[]) {
        return ((SSLSessionImpl) getSession(sessionId));
    }

    SSLSessionImpl findSessionByHost(String host, int port) {
        // Goes through getIfValid, so an expired entry is invalidated and null is returned.
        return ((SSLSessionImpl) getIfValid(
                (SSLSessionImpl) sessionsByHost.get(hostKey(host, port))));
    }


    private String hostKey(String host, int port) {
        // Lowercasing makes host matching ignore case.
        return (host + "" + String.valueOf(port)).toLowerCase();
    }

    void putSession(SSLSessionImpl session) {
        // With a limit of 100 and 100 stored sessions, eviction brings the table to 99 so the new
        // session makes 100 again.
        if (sessionCacheSize != 0 && sessionsById.size() >= sessionCacheSize) {

            evictSessions(sessionCacheSize - 1);
        }
        sessionsById.put(session.getSessionIdentifier(), session);
        // A later session for the same host and port replaces the earlier one in this table only.
        sessionsByHost.put(hostKey(session.getPeerHost(), session.
                getPeerPort()), session);
        // Lets the session's invalidate reach removeSession on this cache.
        session.setSessionContext(this);
    }

    private synchronized void evictSessions(int maxSize) {
        SSLSessionImpl leastRecent;
        Enumeration e;
        SSLSessionImpl currentSession;
        int size = sessionsById.size();
        if (maxSize < 0) {
            return;
        }
        // Each pass of the outer loop invalidates at most one session and then rescans.
        while (size > maxSize) {
            leastRecent = null;
            currentSession = null;
            if (debug != null && DebugLog.isEnabled(decodeString(""))) {
                System.out.println(decodeString("") + sessionCacheSize);
            }

            // size is recounted as the scan goes.
            for (e = sessionsById.elements(), size = 0; e.hasMoreElements();
                    size++) {
                try {

                    currentSession = (SSLSessionImpl) e.nextElement();
                } catch (NoSuchElementException exc) {
                    // Ends the scan if the enumeration runs out of elements.
                    break;
                }
                if (isExpired(currentSession)) {
                    // An expired session is taken at once instead of searching further for the
                    // least recently accessed one.
                    leastRecent = currentSession;
                    break;
                } else if (leastRecent == null
                        || currentSession.getLastAccessedTime() <
                        leastRecent.getLastAccessedTime()) {
                    leastRecent = currentSession;
                }
            }
            if (leastRecent != null && size > maxSize) {
                if (debug != null && DebugLog.isEnabled(decodeString(""))) {
                    System.out.println(decodeString("") + leastRecent);
                }
                // invalidate calls back into removeSession, shrinking both tables, and the
                // decrement keeps size in step with them.
                leastRecent.invalidate();
                size--;
            }
        }
    }


    void removeSession(ByteArray id) {
        // The session's own host and port give the host-table key, so both entries go.
        SSLSessionImpl s = (SSLSessionImpl) sessionsById.get(id);
        sessionsById.remove(id);
        sessionsByHost.remove(hostKey(s.getPeerHost(), s.getPeerPort()));
    }

    private int readDefaultCacheSize() {
        int size = 0;
        try {
            // The property is read with this class's privileges, so callers without property
            // permission do not make the read fail.
            String value = (String) AccessController.doPrivileged(new PrivilegedAction() {

                public Object run() {
                    // This decodeString is the anonymous class's own method with its own masks,
                    // not the outer static one.
                    return System.getProperty(decodeString(""));
                }

                // Undoes the XOR masking of an obfuscated string literal.
                private String decodeString(String s) {
                    char[] value = s.toCharArray();
                    int length = value.length;
                    int index = 0;
                    do {
                        int mask;
                        switch (index % 5) {
                            case 0:
                                mask = 73;
                                break;
                            case 1:
                                mask = 88;
                                break;
                            case 2:
                                mask = 55;
                                break;
                            case 3:
                                mask = 82;
                                break;
                            default:
                                mask = 98;
                                break;
                        }
                        value[index] = (char) (value[index] ^ mask);
                        index++;
                    } while (index < length);

                    return new String(value);
                }
            }
            );
            // An unset property gives 100; a value that is not an integer throws
            // NumberFormatException and leaves size at 0.
            size = value != null ? Integer.valueOf(value).intValue() : 100;
        } catch (Exception e) {
            // an unreadable property leaves the size at zero
        }
        // Negative values clamp to 0, so "-5" also means no limit.
        return size > 0 ? size : 0;
    }

    SSLSession getIfValid(SSLSession s) {
        if (isExpired(s)) {
            // invalidate also removes the session from this cache when it is attached here.
            s.invalidate();
            s = null;
        }
        return s;
    }

    boolean isExpired(SSLSession s) {
        // A zero timeout means sessions never expire.
        if (timeoutMillis == 0) {
            return false;
        }
        // A null session counts as not expired. With a one-hour timeout, a session created at time
        // T expires at T + 3,600,000 ms or later.
        if (s == null
                || s.getCreationTime() + timeoutMillis > System.
                currentTimeMillis()) {
            return false;
        } else {
            return true;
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
                    mask = 104;
                    break;
                case 1:
                    mask = 123;
                    break;
                case 2:
                    mask = 39;
                    break;
                case 3:
                    mask = 74;
                    break;
                default:
                    mask = 18;
                    break;
            }
            value[index] = (char) (value[index] ^ mask);
            index++;
        } while (index < length);

        return new String(value);
    }

}
