/*
 * Drives the calling side of the same stream protocol. After the version handshake, sendCall()
 * gives each call a fresh id, stores its RemoteCallResult in a pending map and writes the call
 * frame. receiveCycle(), on its own thread, reads result frames and completes the matching entry.
 * The pending map, id counter and stream writes are guarded by the object's lock. On closing,
 * every still-pending result is completed with an IllegalStateException, so callers waiting on
 * them wake up.
 */
package org.sydavia.utils.rmi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class OutgoingConnection {

    /**
     * Both sides write this as one byte and compare it with the unsigned byte they read back.
     */
    static final int PROTOCOL_VERSION = 0;
    private static final Logger LOGGER = Logger.getLogger(OutgoingConnection.class);

    private final String id;
    private final ObjectOutputStream outputStream;
    private final ObjectInputStream inputStream;
    /**
     * Maps each call id to the result object a caller waits on; an entry leaves the map when its
     * result frame arrives.
     */
    private final Map<Long, RemoteCallResult> pendingRemoteCalls = new HashMap<Long, RemoteCallResult>();
    /**
     * Ids count up from zero per connection: the first call gets 0, the second 1.
     */
    private long nextRemoteCallId = 0;
    private Exception terminationException = null;
    private volatile boolean closed = false;

    public OutgoingConnection(String id, OutputStream outputStream, InputStream inputStream) throws IOException {
        this.id = id;
        this.outputStream = new ObjectOutputStream(outputStream);

        this.outputStream.writeByte(PROTOCOL_VERSION);
        this.outputStream.flush();
        // Same handshake order as IncomingConnection: this side's header is flushed first, because
        // building the ObjectInputStream blocks until the peer's header arrives.
        this.inputStream = new ObjectInputStream(inputStream);
        int otherProtocol = this.inputStream.readUnsignedByte();
        if (otherProtocol != PROTOCOL_VERSION) {
            throw new IOException("Supported protocol version is " + PROTOCOL_VERSION + ", but peer sent " + otherProtocol);
        }
        LOGGER.debug(toString() + ": created");
    }

    /**
     * Connection receive cycle.<br/>
     * Should be called in its own thread.
     * 
     * @return null if connection closed by local side or exception causing connection termination
     */
    public Exception receiveCycle() {
        LOGGER.debug(toString() + ": entered receive cycle");
        try {
            while (!closed) {
                // read result
                long callId = inputStream.readLong();
                // A true flag means the next object is the Throwable the remote method threw.
                if (inputStream.readBoolean()) {
                    // read exception
                    receiveResult(callId, null, (Throwable) inputStream.readObject());
                } else {
                    // read result
                    receiveResult(callId, inputStream.readObject(), null);
                }
            }
        } catch (Exception ex) {
            close(ex);
        }
        synchronized (this) {
            LOGGER.debug(toString() + ": leaved receive cycle");
            return terminationException;
        }
    }

    public synchronized RemoteCallResult sendCall(int methodId, Object[] arguments) {
        RemoteCallResult rc = new RemoteCallResult();
        if (closed) {
            // A closed connection still returns a result, already completed with the error, so
            // callers handle both cases the same way.
            rc.complete(null, new IllegalStateException("RMI connection closed"));
        } else {
            try {
                // put ID in map of pending calls
                long callId = nextRemoteCallId++;
                pendingRemoteCalls.put(callId, rc);

                // outgoing call packet
                outputStream.writeLong(callId);
                outputStream.writeInt(methodId);
                outputStream.writeObject(arguments);
                outputStream.flush();
            } catch (IOException ex) {
                // A write failure closes the connection, and close() completes this call's result
                // too, since it was registered just above.
                close(ex);
            }
        }
        return rc;
    }

    public void close() {
        close(null);
    }

    @Override
    public String toString() {
        return id;
    }

    private synchronized void close(Exception ex) {
        LOGGER.debug(toString() + ": closing");
        try {
            outputStream.close();
        } catch (IOException ex1) {
            LOGGER.debug(toString() + ": unexpected exception closing output stream", ex1);
        }
        try {
            inputStream.close();
        } catch (IOException ex1) {
            LOGGER.debug(toString() + ": unexpected exception closing input stream", ex1);
        }
        // One exception instance is shared by all pending results.
        IllegalStateException re = new IllegalStateException("RMI connection closed");
        re.fillInStackTrace();
        for (RemoteCallResult rc : pendingRemoteCalls.values()) {
            rc.complete(null, re);
        }

        if (!closed) {
            if (ex != null && !(ex instanceof EOFException)) {
                LOGGER.error(toString() + ": unexpected exception, terminating connection", ex);
            }
            terminationException = ex;
        }
        closed = true;
        LOGGER.debug(toString() + ": closed");
    }

    /**
     * The map lookup happens under the lock but completion happens outside it, so waiters are
     * woken without the connection's lock held. An id with no pending entry, for example a
     * repeated or unknown result, is logged and dropped.
     */
    private void receiveResult(Long callId, Object result, Throwable exception) {
        final RemoteCallResult rs;
        synchronized (this) {
            rs = pendingRemoteCalls.remove(callId);
        }
        if (rs == null) {
            LOGGER.warn(toString() + ": unexpected remote call result for callId=" + callId);
            return;
        }
        rs.complete(result, exception);
    }

}
