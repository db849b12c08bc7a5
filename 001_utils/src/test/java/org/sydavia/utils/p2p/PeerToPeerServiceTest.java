/*
 * Checks BasePeerToPeerService peers that export named services and import them from the other
 * side. Two peers on a loopback socket pair call each other. Calls fail with IllegalStateException
 * once the other peer shuts down. SubProcessPeerToPeerService starts a child JVM that serves
 * Calculator over its standard input and output. Each peer gets its streams before init and is
 * shut down in a finally block.
 */
package org.sydavia.utils.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class PeerToPeerServiceTest {

    /**
     * Connects two peers over one loopback socket and initialises both; the first is started on a
     * separate thread so that both inits run at the same time.
     */
    private static BasePeerToPeerService[] connectedPair() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Socket client = new Socket("127.0.0.1", server.getLocalPort());
        Socket accepted = server.accept();
        server.close();
        final BasePeerToPeerService a = new BasePeerToPeerService();
        BasePeerToPeerService b = new BasePeerToPeerService();
        a.setInputStream(client.getInputStream());
        a.setOutputStream(client.getOutputStream());
        b.setInputStream(accepted.getInputStream());
        b.setOutputStream(accepted.getOutputStream());
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Object> initA = executor.submit(new Callable<Object>() {
            public Object call() throws Exception {
                a.init();
                return null;
            }
        });
        b.init();
        // Waits for the first peer's init and rethrows any failure from it.
        initA.get();
        executor.shutdown();
        return new BasePeerToPeerService[] {a, b};
    }

    @Test
    public void peersOnASocketCallEachOther() throws Exception {
        BasePeerToPeerService[] peers = connectedPair();
        BasePeerToPeerService a = peers[0];
        BasePeerToPeerService b = peers[1];
        try {
            a.exportLocalService("calc", Calculator.class, new Calculator.Impl());
            b.exportLocalService("calc", Calculator.class, new Calculator.Impl());
            // Each peer both exports and imports, so calls work in either direction.
            assertEquals(5, b.importRemoteService("calc", Calculator.class).add(2, 3));
            Calculator calc = a.importRemoteService("calc", Calculator.class);
            assertEquals(7, calc.add(3, 4));
            // Importing the same name again gives an object with the same hashCode.
            assertEquals(calc.hashCode(), a.importRemoteService("calc", Calculator.class).hashCode());
            assertTrue(calc.toString().startsWith("RemoteServieEndpoint"));
            try {
                // The overflow raised by Math.addExact in the exporting peer is rethrown to the
                // caller with its message kept.
                calc.add(Integer.MAX_VALUE, 1);
                fail();
            } catch (ArithmeticException ex) {
                assertEquals("integer overflow", ex.getMessage());
            }
            // An unknown service name yields null, not an exception.
            assertNull(a.importRemoteService("none", Calculator.class));
            try {
                // Exporting a name a second time on the same peer is refused.
                a.exportLocalService("calc", Calculator.class, new Calculator.Impl());
                fail();
            } catch (IllegalArgumentException ex) {
                assertTrue(ex.getMessage().contains("already exported"));
            }
        } finally {
            a.shutdown();
            b.shutdown();
        }
        assertFalse(a.isConnected());
    }

    /**
     * The timeout fails the test if a call blocks instead of ending when the peer disconnects.
     */
    @Test(timeout = 10000)
    public void callsEndWhenThePeerIsGone() throws Exception {
        BasePeerToPeerService[] peers = connectedPair();
        BasePeerToPeerService a = peers[0];
        final BasePeerToPeerService b = peers[1];
        try {
            b.exportLocalService("calc", Calculator.class, new Calculator.Impl());
            // This service shuts b down from inside a call it is serving, so a's call ends with
            // IllegalStateException instead of a result.
            b.exportLocalService("stop", Runnable.class, new Runnable() {
                public void run() {
                    b.shutdown();
                }
            });
            Calculator calc = a.importRemoteService("calc", Calculator.class);
            try {
                a.importRemoteService("stop", Runnable.class).run();
                fail();
            } catch (IllegalStateException ex) {
                assertEquals("Remote service endpoint disconnected", ex.getMessage());
            }
            assertFalse(a.isConnected());
            try {
                // An object imported before the disconnect fails the same way on later calls.
                calc.add(1, 2);
                fail();
            } catch (IllegalStateException ex) {
                assertEquals("Remote service endpoint disconnected", ex.getMessage());
            }
        } finally {
            // b has already shut itself down; calling shutdown again must not throw.
            a.shutdown();
            b.shutdown();
        }
    }

    @Test
    public void subProcessServesThroughStdio() throws Exception {
        // Starts a child with the same java binary and classpath as the test, running
        // Calculator.Child.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        SubProcessPeerToPeerService service = new SubProcessPeerToPeerService(java + " -cp "
                + System.getProperty("java.class.path") + " " + Calculator.Child.class.getName());
        String child;
        try {
            Calculator calc = null;
            // importRemoteService returns null until the child has exported calc, so this polls
            // for up to 100 × 50 ms = 5 s.
            for (int i = 0; i < 100 && calc == null; i++) {
                Thread.sleep(50);
                calc = service.importRemoteService("calc", Calculator.class);
            }
            assertEquals(12, calc.add(5, 7));
            // The name comes from the child's RuntimeMXBean. The part before '@' is used below as
            // the child's process id.
            child = calc.processName();
            assertNotEquals(ManagementFactory.getRuntimeMXBean().getName(), child);
        } finally {
            service.shutdown();
        }
        File proc = new File("/proc/" + child.substring(0, child.indexOf('@')));
        // After shutdown the child must end, so this waits up to 5 s for its /proc entry (Linux
        // only) to disappear.
        for (int i = 0; i < 100 && proc.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(proc.exists());
    }
}
