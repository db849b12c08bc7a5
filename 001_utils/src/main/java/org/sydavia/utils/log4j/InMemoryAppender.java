/*
 * Keeps the most recent log events in a fixed-size ring buffer and lets any number of iterators
 * read them, optionally blocking until new events arrive. Write and read positions are
 * ever-growing counters mapped to slots modulo size, and an iterator that falls more than size
 * behind the writer skips ahead to the oldest retained event. All buffer state is guarded by the
 * appender's monitor, which append and close also use to wake blocked readers.
 */
package org.sydavia.utils.log4j;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

public class InMemoryAppender extends AppenderSkeleton {

    public static final int DEFAULT_SIZE = 1024;

    private final class EventsIterator implements Iterator<LoggingEvent> {

        private final boolean blocking;
        private int nextReadIdx;

        private EventsIterator(boolean blocking) {
            super();
            this.nextReadIdx = 0;
            this.blocking = blocking;
        }

        @Override
        public boolean hasNext() {
            synchronized (InMemoryAppender.this) {
                // Skips events that were overwritten or dropped by a resize: with size 4 and
                // nextWriteIdx 10, a reader still at 0 jumps to 6 and then reads slots 2, 3, 0, 1.
                nextReadIdx = Math.max(nextReadIdx, Math.max(firstIdx, nextWriteIdx - size));
                if (buffer == null) {
                    // closed
                    return false;
                }
                while (true) {
                    if (nextReadIdx < nextWriteIdx) {
                        return true;
                    }
                    if (!blocking) {
                        return false;
                    }
                    try {
                        // Releases the appender lock while waiting; append and close call
                        // notifyAll to end the wait, and an interrupt is rethrown unchecked.
                        InMemoryAppender.this.wait();
                    } catch (InterruptedException ex) {
                        throw new RuntimeException("Unexpected interruption", ex);
                    }
                    if (buffer == null) {
                        // closed
                        return false;
                    }
                }
            }
        }

        @Override
        public LoggingEvent next() {
            synchronized (InMemoryAppender.this) {
                // For a blocking iterator this waits for an event, so next throws only once the
                // appender is closed.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return buffer[(nextReadIdx++) % size];
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    private int size;
    private LoggingEvent[] buffer;
    private int nextWriteIdx;
    private int firstIdx;

    public InMemoryAppender() {
        this(DEFAULT_SIZE);
    }

    public InMemoryAppender(int size) {
        super();
        this.nextWriteIdx = 0;
        this.size = size;
        this.buffer = new LoggingEvent[size];
    }

    public synchronized void setSize(int newSize) {
        if (newSize == size)
            return;
        LoggingEvent[] newBuffer = new LoggingEvent[newSize];
        // a grown buffer holds no events below firstIdx, so readers start there
        firstIdx = Math.max(nextWriteIdx - Math.min(size, newSize), 0);
        // Copies at most the last min(size, newSize) events: growing from 4 to 8 with nextWriteIdx
        // 10 sets firstIdx to 6 and moves events 6 to 9 into new slots 6, 7, 0, 1.
        for (int i = firstIdx; i < nextWriteIdx; i++) {
            newBuffer[i % newSize] = buffer[i % size];
        }
        size = newSize;
        buffer = newBuffer;
    }

    public synchronized Iterator<LoggingEvent> iterator(boolean blocking) {
        return new EventsIterator(blocking);
    }

    @Override
    protected synchronized void append(LoggingEvent event) {
        buffer[(nextWriteIdx++) % size] = event;
        // wakeup all waiting readers
        notifyAll();
    }

    @Override
    public synchronized void close() {
        // closed is the field inherited from AppenderSkeleton; the null buffer is what iterators
        // test to stop.
        closed = true;
        buffer = null;
        // wakeup all waiting readers
        notifyAll();
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }



}
