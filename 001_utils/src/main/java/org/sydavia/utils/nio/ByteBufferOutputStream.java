package org.sydavia.utils.nio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * {@link OutputStream} that writes data to a series of {@link ByteBuffer}.
 * This can be used with NIO apis that deal with byte buffers.
 *
 */
public class ByteBufferOutputStream extends OutputStream {

    private final int bufferSize;
    private final List<ByteBuffer> buffers = new LinkedList<ByteBuffer>();
    private ByteBuffer currentBuffer = null;
    private boolean closed = false;

    /**
     * 
     * @param bufferSize size of the byte buffers
     */
    public ByteBufferOutputStream(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    @Override
    public void write(int b) throws IOException {
        // TODO optimize
        ensureSpace();
        currentBuffer.put((byte) (b & 0xFF));
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            ensureSpace();
            int s = currentBuffer.remaining();
            if (s > len) {
                s = len;
            }
            currentBuffer.put(b, off, s);
            off += s;
            len -= s;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        for (ByteBuffer b : buffers) {
            b.flip();
        }
    }

    /**
     * @return the list of byte buffers
     * Note that all buffers in the list are flipped
     * and {@link ByteBufferOutputStream} should not be written to after calling this method.
     */
    public List<ByteBuffer> getBuffers() {
        if (!closed) {
            close();
        }
        return buffers;
    }

    public int getBuffersSize() {
        int r = 0;
        for (ByteBuffer b : getBuffers()) {
            r += b.remaining();
        }
        return r;
    }

    private void ensureSpace() throws IOException {
        if (closed) {
            throw new IOException("ByteBufferOutputStream is already closed");
        }
        if (currentBuffer == null || !currentBuffer.hasRemaining()) {
            currentBuffer = ByteBuffer.allocate(bufferSize);
            buffers.add(currentBuffer);
        }
    }

}
