/*
 * An immutable result value, which SSLEngineWrapper splits back into an SSLEngineResult status and
 * a handshake status.
 */
package com.ibm.jsse2;

/**
 * The outcome of one wrap or unwrap call of the TLS engine: a status that
 * folds together the engine status and the handshake status, and the number
 * of bytes consumed from the source and produced into the destination.
 */
final class ProtoSSLEngineResult {

    /** Engine and handshake status in one. */
    enum Status {
        OK,
        CLOSED,
        BUFFER_OVERFLOW,
        BUFFER_UNDERFLOW,
        /**
         * Each HS_ value stands for an OK engine status with the handshake needing the named step,
         * and the wrapper maps it that way.
         */
        HS_NEED_WRAP,
        HS_NEED_UNWRAP,
        HS_NEED_TASK,
        HS_FINISHED
    }

    private final Status status;
    /**
     * Counts are in bytes. The wrapper spreads produced over the destination buffers in order.
     */
    private final int consumed;
    private final int produced;

    ProtoSSLEngineResult(Status status, int consumed, int produced) {
        this.status = status;
        this.consumed = consumed;
        this.produced = produced;
    }

    Status getStatus() {
        return status;
    }

    int inBytesConsumed() {
        return consumed;
    }

    int outBytesProduced() {
        return produced;
    }
}
