/*
 * Connects two peers over a pair of byte streams, letting each export local objects as services
 * and call the other's services through dynamic proxies, using Java serialization. init exchanges
 * a protocol version and each side's own endpoint definition, then a daemon thread reads the
 * input, handing incoming calls to a shared pool and matching incoming results to waiting callers
 * by call id. Outgoing writes happen under this object's monitor, which also guards the peer
 * reference and the pending-call table; the exported-service tables are locked by the handler
 * list. shutdown closes both streams and fails every pending call.
 */
package org.sydavia.utils.p2p;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

public class BasePeerToPeerService implements PeerToPeerService, PeerToPeerEndpoint {

    /**
     * Object methods a proxy forwards to its handler; invoke answers them locally because they
     * have no remote method id.
     */
    private static final Method METHOD_HASHCODE;
    private static final Method METHOD_EQUALS;
    private static final Method METHOD_TO_STRING;

    static {
        try {
            METHOD_HASHCODE = Object.class.getDeclaredMethod("hashCode");
            METHOD_EQUALS = Object.class.getDeclaredMethod("equals", Object.class);
            METHOD_TO_STRING = Object.class.getDeclaredMethod("toString");
        } catch (Exception ex) {
            // getDeclaredMethod cannot fail for these methods of Object, so the checked exception
            // is only rewrapped.
            throw new RuntimeException("WTF?", ex);
        }
    }

    /**
     * Name under which each side exports itself as its PeerToPeerEndpoint; as init's first export
     * it gets service id 0.
     */
    private static final String OWN_SERVICE_NAME = "";

    /**
     * Written first by init and compared with the peer's value; any difference aborts the
     * connection.
     */
    private static final int PROTOCOL_VERSION = 0;

    /**
     * Shared by every instance; runs incoming calls so the receive thread is never held up by
     * service code.
     */
    private static final ExecutorService SHARED_REMOTE_CALL_EXECUTOR =
            Executors.newCachedThreadPool();

    private static BasePeerToPeerService STDIO_SERVICE = null;

    /**
     * Lazily creates and connects one process-wide service over System.in and System.out; the
     * class lock makes concurrent first calls create it once. Nothing else should write to
     * System.out after that, since those bytes would land inside the object stream.
     */
    public static synchronized PeerToPeerService getStdioService() throws Exception {
        if (STDIO_SERVICE == null) {
            STDIO_SERVICE = new BasePeerToPeerService("[stdio]");
            STDIO_SERVICE.setInputStream(System.in);
            STDIO_SERVICE.setOutputStream(System.out);
            STDIO_SERVICE.init();
        }
        return STDIO_SERVICE;
    }

    private final Logger LOGGER = Logger.getLogger(getClass());

    private String name;
    private InputStream inputStream;
    private ObjectInputStream objectInputStream;
    private OutputStream outputStream;
    private ObjectOutputStream objectOutputStream;
    /**
     * Indexed by service id: an id is the list size at export time, so list position and id
     * coincide.
     */
    private ArrayList<IncomingCallHandler> incomingCallHandlers;
    private Map<String, PeerToPeerServiceDefinition> exportedServices;
    private PeerToPeerEndpoint peer;
    /**
     * Calls sent and not yet answered, keyed by call id; guarded by this object's monitor like
     * peer and nextRemoteCallId.
     */
    private Map<Long, RemoteCallResult> pendingRemoteCalls;
    private long nextRemoteCallId;

    public BasePeerToPeerService() {
        this.name = getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(this));
    }

    protected BasePeerToPeerService(String name) {
        super();
        setName(name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setInputStream(InputStream in) {
        this.inputStream = in;
    }

    public void setOutputStream(OutputStream out) {
        this.outputStream = out;
    }

    /**
     * Must run once, after both streams are set and before any export or import, since it creates
     * the tables those use.
     */
    public synchronized void init() throws Exception {
        if (peer != null) {
            throw new IllegalStateException("Remote service endpoint is already connected");
        }
        if (inputStream == null) {
            throw new IllegalStateException("input stream is not set");
        }
        if (outputStream == null) {
            throw new IllegalStateException("output stream is not set");
        }

        LOGGER.debug(toString() + ": connecting to remote service endpoint");

        try {
            objectOutputStream = new ObjectOutputStream(outputStream);

            incomingCallHandlers = new ArrayList<IncomingCallHandler>();
            exportedServices = new HashMap<String, PeerToPeerServiceDefinition>();

            objectOutputStream.writeInt(PROTOCOL_VERSION);
            // Sends the definition of this object's own endpoint export so the peer can build a
            // proxy for getServiceDefinition.
            objectOutputStream.writeObject(
                    exportLocalService0(OWN_SERVICE_NAME, PeerToPeerEndpoint.class, this));
            objectOutputStream.flush();
            // The ObjectInputStream constructor blocks until the peer's stream header arrives, so
            // the own header and handshake must be flushed first; reversing the order would leave
            // both sides waiting for each other.
            objectInputStream = new ObjectInputStream(inputStream);

            int peerProtocolVersion = objectInputStream.readInt();
            if (peerProtocolVersion != PROTOCOL_VERSION) {
                throw new IllegalStateException(
                        "Unexpected peer protocol version (expected: " + PROTOCOL_VERSION
                        + ", but was:" + peerProtocolVersion);
            }
            peer = importService(PeerToPeerEndpoint.class, (PeerToPeerServiceDefinition) objectInputStream.readObject());
        } catch (Exception ex) {
            // On a failed handshake both streams are closed and the error is rethrown; peer stays
            // null, so isConnected reports false.
            safeClose(inputStream);
            safeClose(outputStream);
            throw ex;
        }

        // Created after peer is set, but init holds the monitor throughout, so sendCall and
        // shutdown, which lock it too, never see a connected peer without this table.
        pendingRemoteCalls = new HashMap<Long, RemoteCallResult>();
        nextRemoteCallId = 0;

        // Daemon, so it does not keep the JVM alive; after init it is the only reader of
        // objectInputStream.
        Thread receiveThread = new Thread("receiveThread") {
            @Override
            public void run() {
                receiveCycle(objectInputStream);
            }
        };
        receiveThread.setDaemon(true);
        receiveThread.start();

        LOGGER.info(toString() + ": connected to remote service endpoint");
    }

    /**
     * Returns at once when not connected, which matters because the receive thread also calls it
     * once the closed streams make its read fail.
     */
    public synchronized void shutdown() {
        if (peer == null) {
            return;
        }

        LOGGER.debug(toString() + ": disconnecting remote service endpoint");

        safeClose(inputStream);
        safeClose(outputStream);

        IllegalStateException re = new IllegalStateException("Remote service endpoint disconnected");
        re.fillInStackTrace();
        // Wakes every caller still waiting with the disconnect exception; later calls fail in
        // sendCall because peer is null.
        for (RemoteCallResult rc : pendingRemoteCalls.values()) {
            rc.complete(null, re);
        }

        peer = null;

        LOGGER.info(toString() + ": remote service endpoint disconnected");

    }

    public <S> void exportLocalService(String name, Class<S> serviceInterface, S service) {
        exportLocalService0(name, serviceInterface, service);
    }

    /**
     * Checks the connection under the monitor but does the remote lookup without it, because the
     * lookup waits for a result the receive thread can deliver only after taking the same monitor
     * in receiveResult. Returns null when the peer has no service of that name.
     */
    public <S> S importRemoteService(String name, Class<S> serviceInterface) {
        synchronized (this) {
            if (peer == null) {
                throw new IllegalStateException("Remote service endpoint disconnected");
            }
        }
        PeerToPeerServiceDefinition sd = peer.getServiceDefinition(name);
        return sd != null ? importService(serviceInterface, sd) : null;
    }

    @Override
    public PeerToPeerServiceDefinition getServiceDefinition(String name) {
        synchronized (incomingCallHandlers) {
            return exportedServices.get(name);
        }
    }

    public synchronized boolean isConnected() {
        return peer != null;
    }

    @Override
    public String toString() {
        return name;
    }

    @SuppressWarnings("unchecked")
    private <S> S importService(Class<S> serviceInterface, PeerToPeerServiceDefinition serviceData) {
        if (!serviceInterface.isAssignableFrom(serviceData.getServiceInterface())) {
            throw new ClassCastException("Expected remote service interface " + serviceInterface.getCanonicalName()
                    + ", but got " + serviceData.getServiceInterface().getCanonicalName());
        }
        return (S) Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[]{serviceData.getServiceInterface()}, new OutgoingCallHandler(serviceData));
    }

    /**
     * Each message starts with a boolean: true for a call from the peer, false for a result of one
     * of our calls. The loop ends only by exception; end of stream and any other failure both
     * disconnect.
     */
    private void receiveCycle(ObjectInputStream is) {
        try {
            while (true) {
                boolean isCall = is.readBoolean();
                if (isCall) {
                    receiveCall(is);
                } else {
                    receiveResult(is);
                }
            }
        } catch (EOFException ex) {
            LOGGER.debug(toString() + ": input stream closed, leaving receive cycle");
            shutdown();
        } catch (Exception ex) {
            LOGGER.error(toString() + ": unexpected exception in receive cycle", ex);
            shutdown();
        }
    }

    /**
     * Registers the call before writing it, so if the write fails shutdown finds it in the table
     * and completes it instead of leaving the caller waiting. When not connected, returns a result
     * that is already failed.
     */
    private synchronized RemoteCallResult sendCall(int serviceId, int methodId, Object[] args) {
        RemoteCallResult rc = new RemoteCallResult();
        if (peer == null) {
            rc.complete(null, new IllegalStateException("Remote service endpoint disconnected"));
            return rc;
        }

        try {
            long callId = nextRemoteCallId++;
            pendingRemoteCalls.put(callId, rc);
            // Call layout: true, call id, service id, method id, argument array.
            objectOutputStream.writeBoolean(true);
            objectOutputStream.writeLong(callId);
            objectOutputStream.writeInt(serviceId);
            objectOutputStream.writeInt(methodId);
            objectOutputStream.writeObject(args);
            objectOutputStream.flush();
        } catch (IOException ex) {
            LOGGER.error(toString() + ": unexpected exception sending call", ex);
            shutdown();
        }

        return rc;
    }

    private void receiveCall(ObjectInputStream is) throws IOException, ClassNotFoundException {
        final long callId = is.readLong();
        final int serviceId = is.readInt();
        final int methodId = is.readInt();
        final Object[] args = (Object[]) is.readObject();
        final IncomingCallHandler ich;
        synchronized (incomingCallHandlers) {
            assert serviceId >= 0 && serviceId < incomingCallHandlers.size();
            ich = incomingCallHandlers.get(serviceId);
        }
        // Runs the call on the shared pool so the receive thread keeps reading; a service method
        // that itself calls the peer needs that thread to receive its result.
        SHARED_REMOTE_CALL_EXECUTOR.submit(
                new Runnable() {
                    public void run() {
                        ich.makeCall(callId, methodId, args);
                    }
                });
    }

    /**
     * Synchronized with sendCall so that concurrent messages never interleave their bytes. Layout:
     * false, call id, exception flag, then either the exception or the result.
     */
    private synchronized void sendResult(long callId, Object result, Throwable exception) {
        try {
            objectOutputStream.writeBoolean(false);
            objectOutputStream.writeLong(callId);
            if (exception != null) {
                objectOutputStream.writeBoolean(true);
                objectOutputStream.writeObject(exception);
            } else {
                objectOutputStream.writeBoolean(false);
                objectOutputStream.writeObject(result);
            }
            objectOutputStream.flush();
        } catch (IOException ex) {
            LOGGER.error(toString() + ": unexpected error sending result", ex);
            shutdown();
        }
    }

    private void receiveResult(ObjectInputStream is) throws IOException, ClassNotFoundException {
        long callId = is.readLong();
        boolean isException = is.readBoolean();
        Object result = isException ? null : is.readObject();
        Throwable exception = (Throwable) (isException ? is.readObject() : null);

        RemoteCallResult rs;
        synchronized (this) {
            rs = pendingRemoteCalls.remove(callId);
        }
        // A result whose call id has no pending entry is logged and dropped, and the receive loop
        // continues.
        if (rs == null) {
            LOGGER.warn(toString() + ": unexpected remote call result for callId=" + callId);
            return;
        }

        rs.complete(result, exception);
    }

    /**
     * The service id is the list size before insertion, giving ids 0, 1, 2 in export order that
     * match list positions, which receiveCall relies on. A duplicate name throws before either
     * table changes.
     */
    private <S> PeerToPeerServiceDefinition exportLocalService0(String name, Class<S> serviceInterface, S service) {
        final PeerToPeerServiceDefinition sd;
        synchronized (incomingCallHandlers) {
            sd = new PeerToPeerServiceDefinition(incomingCallHandlers.size(), serviceInterface);

            IncomingCallHandler rch = new IncomingCallHandler(sd, service);
            if (exportedServices.get(name) != null) {
                throw new IllegalArgumentException("Service with name "
                        + name + " is already exported");
            }
            exportedServices.put(name, sd);
            incomingCallHandlers.add(rch);
        }
        return sd;
    }

    private void safeClose(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ex) {
            // ignore
        }
    }

    /**
     * Server side of one exported service: maps a received method id back to a Method and invokes
     * it on the local object.
     */
    private final class IncomingCallHandler {

        private final PeerToPeerServiceDefinition definition;
        private final Object service;

        public IncomingCallHandler(PeerToPeerServiceDefinition definition, Object service) {
            this.definition = definition;
            this.service = service;
        }

        public void makeCall(long callId, int methodId, Object[] args) {
            Object result = null;
            Throwable exception = null;
            try {
                assert methodId >= 0 && methodId < definition.getIdToMethod().length;
                Method m = definition.getIdToMethod()[methodId];
                result = m.invoke(service, args);
            } catch (InvocationTargetException ex) {
                // Unwraps the service's own exception so the caller gets what the method threw;
                // failures of the reflective call itself are sent unchanged.
                exception = ex.getCause();
            } catch (Throwable thr) {
                exception = thr;
            }
            sendResult(callId, result, exception);
        }

    }

    /**
     * Client side of one imported service: each proxy call becomes a remote call, and the calling
     * thread blocks until its result arrives or the connection ends.
     */
    private final class OutgoingCallHandler implements InvocationHandler {

        private final PeerToPeerServiceDefinition definition;

        public OutgoingCallHandler(PeerToPeerServiceDefinition definition) {
            this.definition = definition;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Integer methodId = definition.getMethodToId().get(method);
            // Only Object's hashCode, equals and toString lack a remote id here.
            if (methodId == null) {
                if (method.equals(METHOD_HASHCODE)) {
                    return hashCode();
                } else if (method.equals(METHOD_EQUALS)) {
                    // Two proxies are equal when their handlers are, that is when they target the
                    // same service id over the same connection.
                    return args[0] != null && Proxy.isProxyClass(args[0].getClass())
                            && equals(Proxy.getInvocationHandler(args[0]));
                } else if (method.equals(METHOD_TO_STRING)) {
                    return toString();
                } else {
                    throw new NoSuchMethodException(method.toGenericString());
                }
            }

            RemoteCallResult rc = sendCall(definition.getServiceId(), methodId, args);
            rc.waitForCompletion();
            if (rc.getException() != null) {
                // A remote exception is rethrown as is; a checked one the interface method does
                // not declare reaches the caller wrapped by the proxy mechanism.
                throw rc.getException();
            } else {
                return rc.getResult();
            }
        }

        @Override
        public int hashCode() {
            return getParent().hashCode() ^ definition.getServiceId();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof OutgoingCallHandler)) {
                return false;
            }
            OutgoingCallHandler other = (OutgoingCallHandler) obj;
            if (other.getParent() != getParent()) {
                return false;
            }
            return other.definition.getServiceId() == definition.getServiceId();
        }

        @Override
        public String toString() {
            return "RemoteServieEndpoint(" + definition.getServiceId() +
                    "," + definition.getServiceInterface().getCanonicalName() + ')';
        }

        private Object getParent() {
            return BasePeerToPeerService.this;
        }

    }

    /**
     * One-shot rendezvous between the calling thread and whoever completes the call: the receive
     * thread, sendCall or shutdown.
     */
    private static final class RemoteCallResult {

        private boolean completed;
        private Object result;
        private Throwable exception;

        public synchronized void complete(Object result, Throwable exception) {
            this.result = result;
            this.exception = exception;
            this.completed = true;
            notifyAll();
        }

        /**
         * Read without the lock, but only after waitForCompletion, whose monitor entry makes the
         * values set in complete visible.
         */
        public Object getResult() {
            return result;
        }

        public Throwable getException() {
            return exception;
        }

        public synchronized void waitForCompletion() throws InterruptedException {
            while (!completed) {
                wait();
            }
        }

    }

}
