/*
 * Checks that ByteBufferOutputStream spreads written bytes over ByteBuffers of the size given to
 * its constructor and refuses writes once closed.
 */
package org.sydavia.utils.nio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;

public class ByteBufferOutputStreamTest {

    @Test
    public void dataLongerThanOneBufferComesBackWhole() throws Exception {
        ByteBufferOutputStream out = new ByteBufferOutputStream(4);
        out.write(1);
        // Writes the 8 bytes 2 to 9 from offset 1. With the single byte before them that makes 9
        // bytes, which 4-byte buffers hold as 4 + 4 + 1 = 3 buffers.
        out.write(new byte[] {0, 2, 3, 4, 5, 6, 7, 8, 9, 0}, 1, 8);
        List<ByteBuffer> buffers = out.getBuffers();
        assertEquals(3, buffers.size());
        assertEquals(9, out.getBuffersSize());
        byte[] all = new byte[9];
        int off = 0;
        // remaining() gives each buffer's content, so the returned buffers are already positioned
        // for reading.
        for (ByteBuffer b : buffers) {
            int n = b.remaining();
            b.get(all, off, n);
            off += n;
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, all);
    }

    @Test(expected = IOException.class)
    public void writingAfterCloseFails() throws Exception {
        ByteBufferOutputStream out = new ByteBufferOutputStream(4);
        out.close();
        out.write(1);
    }
}
