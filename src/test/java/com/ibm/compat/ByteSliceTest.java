/*
 * Checks ByteSlice's static views and reads over ByteBuffer contents through its public bytes,
 * offset and length fields. It also checks its two cipher update calls on empty input.
 */
package com.ibm.compat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ByteSliceTest {

    @Test
    public void viewOfDirectBufferCopiesRemainingWithoutMovingIt() {
        ByteBuffer buf = ByteBuffer.allocateDirect(6);
        // The buffer holds 1 to 6 with position 2 and limit 5, so the remaining bytes are 3, 4 and
        // 5. viewOf() must copy them out of the direct buffer yet leave the position at 2.
        buf.put(new byte[] {1, 2, 3, 4, 5, 6}).position(2).limit(5);
        ByteSlice slice = ByteSlice.viewOf(buf);
        assertEquals(2, buf.position());
        assertArrayEquals(new byte[] {3, 4, 5},
            Arrays.copyOfRange(slice.bytes, slice.offset, slice.offset + slice.length));
    }

    @Test
    public void viewOfHeapBufferSharesItsArrayAtTheRightOffset() {
        // wrap(…, 1, 3).slice() yields a buffer whose index 0 is array index 1. Position 1 then
        // starts at array index 2 (value 7) with limit 3, leaving 2 bytes: hence offset 2 and
        // length 2.
        ByteBuffer buf = ByteBuffer.wrap(new byte[] {9, 8, 7, 6}, 1, 3).slice();
        buf.position(1);
        ByteSlice slice = ByteSlice.viewOf(buf);
        assertEquals(2, slice.offset);
        assertEquals(2, slice.length);
        assertEquals(7, slice.bytes[slice.offset]);
    }

    @Test
    public void readIntoStopsAtWhatTheBufferHolds() {
        byte[] storage = new byte[8];
        // Five bytes are asked for at storage offset 3, but the source holds only 2. The length is
        // therefore 2, and the second byte lands at storage[4].
        ByteSlice slice = ByteSlice.readInto(ByteBuffer.wrap(new byte[] {1, 2}), storage, 3, 5);
        assertEquals(2, slice.length);
        assertEquals(2, storage[4]);
    }

    @Test
    public void readAllFillsAtMostTheArrayThenTellsTheEnd() {
        ByteBuffer buf = ByteBuffer.wrap(new byte[] {1, 2, 3});
        byte[] small = new byte[2];
        // Three bytes through a two-byte array take two calls: 2, then 1, with 3 landing at
        // small[0]. The third call on the empty buffer returns NONE. With a zero-length array, 0
        // is returned even though the buffer is also empty.
        assertEquals(2, ByteSlice.readAll(buf, small).length);
        assertEquals(1, ByteSlice.readAll(buf, small).length);
        assertEquals(3, small[0]);
        assertEquals(ByteSlice.NONE, ByteSlice.readAll(buf, small).length);
        assertEquals(0, ByteSlice.readAll(buf, new byte[0]).length);
    }

    @Test
    public void cipherUpdateWithNoOutputPutsNothing() throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        ByteBuffer out = ByteBuffer.allocate(16);
        ByteSlice slice = ByteSlice.viewOf(ByteBuffer.allocate(0));
        // Empty input to a block cipher produces no output, so both calls must leave out at
        // position 0, and the counting call returns 0.
        slice.updateCipher(cipher, ByteBuffer.allocate(0), out);
        assertEquals(0, slice.updateCipherCount(cipher, ByteBuffer.allocate(0), out));
        assertEquals(0, out.position());
    }
}
