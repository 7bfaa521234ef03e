/*
 * Buffers engine output in two stages. Bytes written go into a pending stream, and flush turns
 * that stream into one byte array at the end of a FIFO list. drainTo hands out the oldest array
 * and flushes first, so any pending bytes become a record of their own before the drain.
 */
package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Queues the outbound records of an engine until the caller gives it a
 * buffer. Bytes written make up a record until flush ends it; records are
 * only handed out whole.
 */
final class PacketBuffer extends OutputStream {

    private final ByteArrayOutputStream pending;
    /**
     * A raw list of byte[] records, in the order flush ended them.
     */
    private final LinkedList records = new LinkedList();

    PacketBuffer(int capacity) {
        pending = new ByteArrayOutputStream(capacity);
    }

    public void write(int b) {
        pending.write(b);
    }

    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    /** Ends the record written so far. */
    public void flush() {
        // An empty pending stream makes no record, so two flushes in a row add one record, not an
        // empty second one.
        if (pending.size() > 0) {
            records.add(pending.toByteArray());
            pending.reset();
        }
    }

    boolean isEmpty() {
        // True only when no record is queued and no byte is pending.
        return records.isEmpty() && pending.size() == 0;
    }

    int drainTo(ByteBuffer dst) throws IOException {
        return drainTo(new ByteBuffer[] { dst });
    }

    /**
     * Copies the next record into the buffers, filling them in order; the
     * engine learns from what is left that more records wait. Each buffer
     * is left with its position where it was and its limit at the end of
     * what was copied into it.
     *
     * @return the number of bytes copied
     * @throws IOException caused by a BufferOverflowException when the
     *         record does not fit
     */
    int drainTo(ByteBuffer[] dsts) throws IOException {
        flush();
        // room is the total free space of all buffers. For example, buffers with 10 and 6 bytes
        // free hold a 16-byte record but not a 17-byte one.
        int room = 0;
        int[] starts = new int[dsts.length];
        for (int i = 0; i < dsts.length; i++) {
            starts[i] = dsts[i].position();
            room += dsts[i].remaining();
        }
        // The check runs before anything is copied or removed. An overflow therefore leaves the
        // record queued and the buffers untouched, ready for a retry with more room.
        if (!records.isEmpty() && ((byte[]) records.getFirst()).length > room) {
            throw (IOException) new IOException().initCause(new BufferOverflowException());
        }
        int copied = 0;
        if (!records.isEmpty()) {
            byte[] record = (byte[]) records.removeFirst();
            // The room check means the record runs out before the buffers do, so i stays in range.
            // A buffer with no space left takes 0 bytes and the copy moves on to the next one.
            for (int i = 0; copied < record.length; i++) {
                int n = Math.min(dsts[i].remaining(), record.length - copied);
                dsts[i].put(record, copied, n);
                copied += n;
            }
        }
        // For example, a buffer at position 4 that got 6 bytes ends with position 4 and limit 10.
        // With an empty queue, each limit drops to its position.
        for (int i = 0; i < dsts.length; i++) {
            dsts[i].limit(dsts[i].position());
            dsts[i].position(starts[i]);
        }
        return copied;
    }
}
