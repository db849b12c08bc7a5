/*
 * Tests the rmi layer end to end over a loopback socket pair. An OutgoingConnection sends calls
 * identified by ServiceDefinition method ids. An IncomingConnection passes them to a handler that
 * invokes Calculator.Impl by reflection and sends back the result or the exception. Each
 * connection's receiveCycle runs on an executor thread and keeps running until the connection is
 * closed. The answer flag lets a test suppress replies so that a call stays pending.
 */
package org.sydavia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sydavia.utils.p2p.Calculator;
import org.sydavia.utils.rmi.IncomingConnection;
import org.sydavia.utils.rmi.OutgoingConnection;
import org.sydavia.utils.rmi.RemoteCallResult;
import org.sydavia.utils.rmi.ServiceDefinition;

public class RmiConnectionTest {

    /**
     * Both ends share this definition, so an id the sender takes from getMethodToId indexes the
     * same method in getIdToMethod on the receiving side.
     */
    private final ServiceDefinition definition = new ServiceDefinition(Calculator.class);
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private OutgoingConnection outgoing;
    private IncomingConnection incoming;
    /**
     * Written by the test thread and read by the handler on a receive thread, hence volatile.
     */
    private volatile boolean answer = true;

    @Before
    public void connect() throws Exception {
        // Port 0 picks a free port. Only one connection is accepted, and then the listening socket
        // is closed.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Socket client = new Socket("127.0.0.1", server.getLocalPort());
        final Socket accepted = server.accept();
        server.close();
        final Calculator service = new Calculator.Impl();
        final IncomingConnection.IncomingCallHandler handler = new IncomingConnection.IncomingCallHandler() {
            public void makeCall(long callId, int methodId, Object[] args) {
                Object result = null;
                Throwable exception = null;
                try {
                    // InvocationTargetException is unwrapped so that the caller gets the service's
                    // own exception, such as the ArithmeticException from Math.addExact.
                    result = definition.getIdToMethod()[methodId].invoke(service, args);
                } catch (InvocationTargetException ex) {
                    exception = ex.getCause();
                } catch (Exception ex) {
                    exception = ex;
                }
                if (answer) {
                    incoming.sendResult(callId, result, exception);
                }
            }
        };
        // The incoming end is built on a pool thread while the outgoing end is built on this one,
        // so both constructions can proceed at the same time. in.get() then waits for the incoming
        // end and rethrows any failure.
        Future<IncomingConnection> in = executor.submit(new Callable<IncomingConnection>() {
            public IncomingConnection call() throws Exception {
                return new IncomingConnection("in", handler, accepted.getInputStream(), accepted.getOutputStream());
            }
        });
        outgoing = new OutgoingConnection("out", client.getOutputStream(), client.getInputStream());
        incoming = in.get();
        // The receive loops start only after incoming is assigned, because the handler
        // dereferences that field when it replies.
        executor.submit(new Callable<Exception>() {
            public Exception call() {
                return incoming.receiveCycle();
            }
        });
        executor.submit(new Callable<Exception>() {
            public Exception call() {
                return outgoing.receiveCycle();
            }
        });
    }

    @After
    public void close() {
        outgoing.close();
        incoming.close();
        executor.shutdownNow();
    }

    /**
     * sendCall returns a RemoteCallResult that is filled later by the receive loop, so callers
     * must wait for completion before reading it.
     */
    private RemoteCallResult add(int a, int b) throws Exception {
        int id = definition.getMethodToId().get(Calculator.class.getMethod("add", int.class, int.class));
        return outgoing.sendCall(id, new Object[] {a, b});
    }

    @Test
    public void callReturnsResultOrException() throws Exception {
        RemoteCallResult rc = add(2, 3);
        rc.waitForCompletion();
        assertEquals(5, rc.getResult());
        assertNull(rc.getException());

        // Integer.MAX_VALUE + 1 overflows in Math.addExact, and that ArithmeticException travels
        // back as the call's exception.
        rc = add(Integer.MAX_VALUE, 1);
        rc.waitForCompletion();
        assertEquals(ArithmeticException.class, rc.getException().getClass());
    }

    @Test
    public void closingCompletesPendingAndLaterCalls() throws Exception {
        // With replies suppressed, pending can only complete through close. Close completes it
        // with IllegalStateException, and a call made after close also completes that way instead
        // of blocking.
        answer = false;
        RemoteCallResult pending = add(1, 1);
        outgoing.close();
        pending.waitForCompletion();
        assertEquals(IllegalStateException.class, pending.getException().getClass());
        RemoteCallResult later = add(1, 1);
        later.waitForCompletion();
        assertEquals(IllegalStateException.class, later.getException().getClass());
    }

    @Test
    public void summaryChecksTheInterface() throws Exception {
        // A summary written from the Calculator definition is accepted by another Calculator
        // definition. readExternal rejects it with an IOException for a different interface.
        ByteArrayOutputStream summary = new ByteArrayOutputStream();
        definition.writeSummary(new DataOutputStream(summary));
        new ServiceDefinition(Calculator.class).readExternal(
                new DataInputStream(new ByteArrayInputStream(summary.toByteArray())));
        try {
            new ServiceDefinition(Runnable.class).readExternal(
                    new DataInputStream(new ByteArrayInputStream(summary.toByteArray())));
            throw new AssertionError("another interface accepted");
        } catch (IOException ex) {
            assertTrue(ex.getMessage().startsWith("Service interface mismatch"));
        }
    }
}
