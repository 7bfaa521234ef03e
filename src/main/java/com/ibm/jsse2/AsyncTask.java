/*
 * Holds the result that a delegated handshake task leaves for the handshaker: a state set by the
 * thread that ran the task, and the IOException when it failed.
 */
package com.ibm.jsse2;

import java.io.IOException;

/**
 * Base of the handshake's delegated tasks: the engine hands them out through
 * getDelegatedTask and the handshaker checks their state before it goes on.
 */
abstract class AsyncTask {

    /** 0: not run yet, 1: done, 2: failed. */
    volatile int state;

    /** Why the task failed, when state is 2. */
    IOException exception;

    int getState() {
        return state;
    }

    IOException getException() {
        return exception;
    }
}
