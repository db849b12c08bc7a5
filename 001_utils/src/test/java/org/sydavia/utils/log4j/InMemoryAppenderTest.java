/*
 * Configures log4j so that logger memtest writes only to an InMemoryAppender holding at most three
 * events. Checks that the appender keeps the newest events within its size and that its blocking
 * iterator waits for new events until the appender is closed. Every test starts from the
 * configuration that configure() applies again before it.
 */
package org.sydavia.utils.log4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Before;
import org.junit.Test;

public class InMemoryAppenderTest {

    private Logger logger;
    private InMemoryAppender appender;

    @Before
    public void configure() {
        Properties p = new Properties();
        p.setProperty("log4j.logger.memtest", "DEBUG, mem");
        // Without this, memtest events would also reach the root logger's appenders.
        p.setProperty("log4j.additivity.memtest", "false");
        p.setProperty("log4j.appender.mem", InMemoryAppender.class.getName());
        p.setProperty("log4j.appender.mem.size", "3");
        p.setProperty("log4j.appender.mem.layout", "org.apache.log4j.PatternLayout");
        PropertyConfigurator.configure(p);
        logger = Logger.getLogger("memtest");
        // The appender instance that log4j built from these properties, with size 3 already
        // applied.
        appender = (InMemoryAppender) logger.getAppender("mem");
    }

    /**
     * Drains an iterator into a list of messages; used here only on non-blocking iterators, which
     * stop after the last stored event.
     */
    private static List<Object> messages(Iterator<LoggingEvent> it) {
        List<Object> r = new ArrayList<Object>();
        while (it.hasNext()) {
            r.add(it.next().getMessage());
        }
        return r;
    }

    @Test
    public void keepsTheNewestEvents() {
        for (int i = 1; i <= 5; i++) {
            logger.info("m" + i);
        }
        // Five events with size 3 keep the newest three, m3 to m5.
        assertEquals("[m3, m4, m5]", messages(appender.iterator(false)).toString());

        // Shrinking to 2 drops the oldest event. Growing to 4 does not bring m3 back, so after m6
        // the appender holds three events.
        appender.setSize(2);
        assertEquals("[m4, m5]", messages(appender.iterator(false)).toString());
        appender.setSize(4);
        logger.info("m6");
        assertEquals("[m4, m5, m6]", messages(appender.iterator(false)).toString());
    }

    @Test
    public void blockingIteratorWaitsForEventsUntilClosed() throws Exception {
        // On this blocking iterator, hasNext waits for a new event or for close instead of
        // returning false.
        final Iterator<LoggingEvent> it = appender.iterator(true);
        final List<Object> read = new Vector<Object>();
        Thread reader = new Thread() {
            @Override
            public void run() {
                while (it.hasNext()) {
                    read.add(it.next().getMessage());
                }
            }
        };
        reader.start();
        // The pause lets the reader block in hasNext before the event is logged. The loop below
        // then polls for up to 100 × 50 ms = 5 s.
        Thread.sleep(200);
        logger.info("later");
        for (int i = 0; i < 100 && read.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("[later]", read.toString());
        // Still alive means the reader is waiting in hasNext for more events.
        assertTrue(reader.isAlive());

        // Closing makes the waiting hasNext return false, so the reader's loop ends within the
        // join timeout.
        appender.close();
        reader.join(5000);
        assertFalse(reader.isAlive());
        // Logging to the closed appender must not throw, or the test would fail.
        logger.info("after close");
    }
}
