/*
 * Checks that PacketBuffer queues bytes as records, each ended by flush, and that drainTo hands
 * out exactly one whole record per call. A drained record is left in the destination as a window
 * from its first byte to its limit, ready to be read. A record that cannot fit throws and stays
 * queued.
 */
package com.ibm.jsse2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class PacketBufferTest {

    /**
     * Queues a 3-byte record {1,2,3} and then a 2-byte record {4,5}, written once as an array and
     * once byte by byte.
     */
    private static PacketBuffer twoRecords() {
        PacketBuffer packets = new PacketBuffer(16);
        packets.write(new byte[] {1, 2, 3}, 0, 3);
        packets.flush();
        packets.write(4);
        packets.write(5);
        packets.flush();
        return packets;
    }

    @Test
    public void handsOutOneWholeRecordPerDrain() throws IOException {
        PacketBuffer packets = twoRecords();
        ByteBuffer dst = ByteBuffer.allocate(32);
        // Starting at 4, the 3-byte record lands in 4..6, so the buffer is left with position 4
        // and limit 7 rather than advanced past it.
        dst.position(4);
        assertEquals(3, packets.drainTo(dst));
        assertEquals(4, dst.position());
        assertEquals(7, dst.limit());
        assertEquals(1, dst.get(4));
        assertFalse(packets.isEmpty());
        assertEquals(2, packets.drainTo(ByteBuffer.allocate(32)));
        assertTrue(packets.isEmpty());
        // An empty queue drains 0 bytes.
        assertEquals(0, packets.drainTo(ByteBuffer.allocate(32)));
    }

    @Test
    public void spreadsARecordOverSeveralBuffers() throws IOException {
        PacketBuffer packets = twoRecords();
        ByteBuffer first = ByteBuffer.allocate(2);
        ByteBuffer second = ByteBuffer.allocate(8);
        // The first buffer takes bytes 1 and 2 (limit 2); the third byte, 3, goes to the second at
        // index 0, whose limit becomes 1.
        assertEquals(3, packets.drainTo(new ByteBuffer[] {first, second}));
        assertEquals(2, first.limit());
        assertEquals(0, second.position());
        assertEquals(1, second.limit());
        assertEquals(3, second.get(0));
    }

    @Test
    public void recordThatDoesNotFitOverflowsAndStaysQueued() throws IOException {
        PacketBuffer packets = twoRecords();
        ByteBuffer small = ByteBuffer.allocate(2);
        try {
            // There are only 2 bytes of room for a 3-byte record: the IOException carries a
            // BufferOverflowException, the buffer keeps its position and limit, and the same
            // record drains next.
            packets.drainTo(small);
            fail("drained into a buffer too small");
        } catch (IOException e) {
            assertTrue(e.getCause() instanceof BufferOverflowException);
        }
        assertEquals(0, small.position());
        assertEquals(2, small.limit());
        assertEquals(3, packets.drainTo(ByteBuffer.allocate(3)));
    }
}
