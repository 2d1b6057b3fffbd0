/*
 * Keeps the most recent events in memory up to a configurable count, dropping the oldest once
 * full, so they can be read back as copies or as formatted strings. Started instances are
 * registered in a static name map that findInstance and getNames read under its lock, and stop
 * removes them again. Events are stored either as they are or, when formatted data is recorded, as
 * the strings produced by the layout taken from a layout-wrapping encoder at start.
 */
package internal.net.sf.tinyjee.logging;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Layout;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import internal.net.sf.tinyjee.streams.NullOutputStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FastCircularBufferAppender<E> extends OutputStreamAppender<E> {

    /**
     * Keyed by appender name, and every access synchronizes on the map itself.
     */
    private static final Map<String, FastCircularBufferAppender> NAMED_INSTANCES
            = new HashMap<String, FastCircularBufferAppender>();

    @SuppressWarnings("unchecked")
    public static <E> FastCircularBufferAppender<E> findInstance(String name) {
        synchronized (NAMED_INSTANCES) {
            return (FastCircularBufferAppender<E>) NAMED_INSTANCES.get(name);
        }
    }

    public static Set<String> getNames() {
        // A copy, so callers can iterate it while appenders start and stop.
        synchronized (NAMED_INSTANCES) {
            return new HashSet<String>(NAMED_INSTANCES.keySet());
        }
    }

    /**
     * Maximum number of events kept; setBufferSize clamps negative values to 0.
     */
    protected int bufferSize = 100;
    /**
     * Count of held events as append sees it, which saves walking the queue on every event;
     * shrinkBufferToFitSize resets it to the real size.
     */
    protected int actualBufferSize;

    protected final Queue<E> buffer = new ConcurrentLinkedQueue<E>();

    protected boolean recordThreadNames = true;
    protected boolean recordCallerData;
    protected boolean recordFormattedData;

    protected Layout layout;

    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * Shrinking below the current fill drops the oldest events; for example, with 100 held and the
     * size set to 40, 60 are removed.
     */
    public void setBufferSize(int bufferSize) {
        this.bufferSize = Math.max(0, bufferSize);
        shrinkBufferToFitSize();
    }

    public boolean isRecordThreadNames() {
        return recordThreadNames;
    }

    public void setRecordThreadNames(boolean recordThreadNames) {
        this.recordThreadNames = recordThreadNames;
    }

    public boolean isRecordCallerData() {
        return recordCallerData;
    }

    public void setRecordCallerData(boolean recordCallerData) {
        this.recordCallerData = recordCallerData;
    }

    public boolean isRecordFormattedData() {
        return recordFormattedData;
    }

    public void setRecordFormattedData(boolean recordFormattedData) {
        this.recordFormattedData = recordFormattedData;
    }

    public List<E> getCopyOfBuffer() {
        return new ArrayList<E>(buffer);
    }

    public List<String> getFormattedCopyOfBuffer() {
        ArrayList<String> formattedCopy = new ArrayList<String>(bufferSize);
        for (E e : buffer) {
            formattedCopy.add(formatEvent(e));
        }
        return formattedCopy;
    }

    /**
     * When formatted data is recorded, the stored events are already layout strings, so toString
     * returns them; otherwise the layout formats them, falling back to toString when there is no
     * layout.
     */
    public String formatEvent(E event) {
        return !recordFormattedData && layout != null ? layout.doLayout(event) : event.toString();
    }

    public void clearBuffer() {
        buffer.clear();
        actualBufferSize = 0;
    }

    @Override
    public void start() {
        // Events are kept by append rather than written, so the superclass only needs some stream
        // in order to start.
        setOutputStream(new NullOutputStream());
        try {
            super.start();
        } finally {
            // Registration happens even when super.start throws.
            synchronized (NAMED_INSTANCES) {
                NAMED_INSTANCES.put(getName(), this);
            }
        }

        // A layout is known only when the encoder wraps one; otherwise formatEvent uses toString.
        if (encoder instanceof LayoutWrappingEncoder) {
            layout = ((LayoutWrappingEncoder) encoder).getLayout();
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
        } finally {
            synchronized (NAMED_INSTANCES) {
                // Removes the mapping whose value is this instance, so it works even if the name
                // changed after start.
                NAMED_INSTANCES.values().remove(this);
            }
        }
    }

    /**
     * Drops the oldest events until at most bufferSize remain, then sets actualBufferSize to the
     * real count.
     */
    protected void shrinkBufferToFitSize() {
        int actualBufferSize = buffer.size();
        for (; actualBufferSize > bufferSize; actualBufferSize--) {
            buffer.poll();
        }
        this.actualBufferSize = actualBufferSize;
    }

    @Override
    protected void append(E eventObject) {
        // Reading caller data and the thread name now makes logback compute them on the logging
        // thread, before the event is read later from another thread.
        if (recordCallerData) {
            ILoggingEvent ev = (ILoggingEvent) eventObject;
            ev.getCallerData();
            ev.getThreadName();
        } else if (recordThreadNames) {
            ((ILoggingEvent) eventObject).getThreadName();
        }
        // The stored element is then the formatted String, cast to E.
        if (recordFormattedData && layout != null) {
            eventObject = (E) layout.doLayout(eventObject);
        }

        // With bufferSize 100, events are added while fewer than 100 are counted; the 100th add
        // triggers a shrink that recounts the queue, and after that each new event polls one off
        // before adding itself.
        int actualBufferSize = this.actualBufferSize;
        if (actualBufferSize < bufferSize) {
            this.actualBufferSize++;
            buffer.add(eventObject);

            if (actualBufferSize + 1 == bufferSize) {
                shrinkBufferToFitSize();
            }
        } else {
            // When full, the oldest event is dropped so the buffer stays at bufferSize. A size of 0
            // keeps nothing.
            buffer.poll();
            if (bufferSize > 0) {
                buffer.add(eventObject);
            }
        }
    }
}
