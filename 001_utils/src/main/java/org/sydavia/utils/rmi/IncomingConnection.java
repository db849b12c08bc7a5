/*
 * Serves the receiving side of a call protocol over a pair of byte streams. The constructor does a
 * protocol-version handshake. receiveCycle() then reads call frames (call id, method id, argument
 * array) and hands each to an IncomingCallHandler, which answers later through sendResult() with a
 * frame of call id, exception flag and payload. Reading runs on the receive-cycle thread, while
 * sendResult() and close() share the object's lock, so results from several threads are written
 * whole. The first close, local or caused by an error, decides what receiveCycle() returns.
 */
package org.sydavia.utils.rmi;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

public class IncomingConnection {

    private static final Logger LOGGER = Logger.getLogger(IncomingConnection.class);

    private final String id;
    private final IncomingCallHandler callHandler;
    private final ObjectOutputStream outputStream;
    private final ObjectInputStream inputStream;
    private Exception terminationException = null;
    private volatile boolean closed = false;

    public interface IncomingCallHandler {
        /**
         * Make actual call to service method.<br/>
         * The results should be sent using sendResult method later.
         * 
         * @param callId
         *            Alien callId. Should be sent back with result.
         * @param methodId
         *            Index of method to call in array returned by
         *            {@link ServiceDefinition#getIdToMethod()}
         * @param args
         *            Array with arguments to pass to service method
         */
        void makeCall(long callId, int methodId, Object[] args);
    }

    public IncomingConnection(String id, IncomingCallHandler callHandler, InputStream inputStream, OutputStream outputStream) throws IOException {
        this.id = id;
        this.callHandler = callHandler;
        // The ObjectOutputStream header and version byte are flushed before the ObjectInputStream
        // is built, because that constructor blocks until the peer's header arrives; if both sides
        // waited first, neither would ever send.
        this.outputStream = new ObjectOutputStream(outputStream);

        this.outputStream.writeByte(OutgoingConnection.PROTOCOL_VERSION);
        this.outputStream.flush();
        this.inputStream = new ObjectInputStream(inputStream);
        // Any version other than OutgoingConnection.PROTOCOL_VERSION fails construction with an
        // IOException.
        int otherProtocol = this.inputStream.readUnsignedByte();
        if (otherProtocol != OutgoingConnection.PROTOCOL_VERSION) {
            throw new IOException("Supported protocol version is " + OutgoingConnection.PROTOCOL_VERSION + ", but peer sent " + otherProtocol);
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
                // read method id and arguments
                long callId = inputStream.readLong();
                int methodId = inputStream.readInt();
                // Frame layout matches OutgoingConnection.sendCall: long call id, int method id,
                // then the argument array as one object.
                Object[] args = (Object[]) inputStream.readObject();

                // invoke service
                callHandler.makeCall(callId, methodId, args);
            }
        } catch (Exception ex) {
            // The loop ends on any read failure, including EOFException when the peer hangs up and
            // the stream error caused by a local close(); close(ex) keeps only the first recorded
            // cause.
            close(ex);
        }
        // Reads terminationException under the same lock that close() writes it with.
        synchronized (this) {
            LOGGER.debug(toString() + ": leaved receive cycle");
            return terminationException;
        }
    }

    public synchronized void sendResult(long callId, Object result, Throwable exception) {
        // Once closed, results are dropped without error.
        if (closed) {
            return;
        }
        try {
            outputStream.writeLong(callId);
            if (exception != null) {
                // The boolean tells the peer's receive cycle whether the following object is a
                // Throwable or the return value.
                outputStream.writeBoolean(true);
                outputStream.writeObject(exception);
            } else {
                outputStream.writeBoolean(false);
                outputStream.writeObject(result);
            }
            outputStream.flush();
        } catch (IOException ex) {
            close(ex);
        }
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

        // Only the first close records its cause, so a local close() followed by the read error it
        // triggers still makes receiveCycle() return null; EOFException, the peer's normal
        // hang-up, is recorded but not logged as an error.
        if (!closed) {
            if (ex != null && !(ex instanceof EOFException)) {
                LOGGER.error(toString() + ": unexpected exception, terminating connection", ex);
            }
            terminationException = ex;
        }
        closed = true;
        LOGGER.debug(toString() + ": closed");
    }

}
