/*
 * Launches a command as a child process and runs the peer-to-peer service over its pipes. The
 * child's standard output becomes the input stream and its standard input becomes the output
 * stream handed to the base class. A separate daemon thread copies the child's standard error to
 * this process's standard error. Both streams are set before init() is called, and shutdown()
 * releases the child.
 */
package org.sydavia.utils.p2p;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Expose RMI services running in sub-process by pipes: stdin, stdout and stderr
 */
public class SubProcessPeerToPeerService extends BasePeerToPeerService {

    private static final Logger LOGGER = Logger.getLogger(SubProcessPeerToPeerService.class);

    private Process child;

    public SubProcessPeerToPeerService(String command) throws Exception {
        super("[" + command + ']');
        LOGGER.debug(toString() + ": starting");
        child = Runtime.getRuntime().exec(command);
        setInputStream(child.getInputStream());
        setOutputStream(child.getOutputStream());

        // Standard error is drained on its own thread so the child cannot stall on a full error
        // pipe; the thread is a daemon, so it does not keep the JVM running.
        Thread errStreamPump = new Thread(toString() + "-error-stream") {
            @Override
            public void run() {
                pumpErrorStream(child.getErrorStream());
            }
        };
        errStreamPump.setDaemon(true);
        errStreamPump.start();

        // Runs only after both streams have been handed to the base class.
        init();
        LOGGER.info(toString() + ": started");
    }

    @Override
    public synchronized void shutdown() {
        super.shutdown();
        if (child != null) {
            try {
                // exitValue() throws IllegalThreadStateException while the child is still running,
                // so the catch branch is the still-alive case and destroys the child.
                int exitValue = child.exitValue();
                LOGGER.info(toString() + ": child process exited with code " + exitValue);
            } catch (IllegalThreadStateException iex) {
                child.destroy();
                LOGGER.info(toString() + ": terminated child process");
            }
            // Clearing the reference makes a repeated shutdown() skip the child handling.
            child = null;
        }
    }

    protected void pumpErrorStream(InputStream err) {
        try {
            BufferedReader r = new BufferedReader(new InputStreamReader(err));
            String s;
            // Copies line by line until end of stream, which comes once the child closes standard
            // error or exits.
            while ((s = r.readLine()) != null) {
                System.err.println(s);
            }
        } catch (Exception ex) {
            LOGGER.debug(toString() + ": unexpected exception reading child error stream, closing", ex);
        } finally {
            try {
                err.close();
            } catch (IOException ex) {
                LOGGER.debug(toString() + ": unexpected exception closing child error stream", ex);
            }
        }
        LOGGER.debug(toString() + ": child error stream pump thread finished");
    }

}
