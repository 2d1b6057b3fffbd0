/*
 * Writes logging events to a rolling file, either synchronously when the flush interval is 0, or
 * by queueing them for one shared daemon IO thread that writes them through a 128 KiB buffer on a
 * fixed schedule. Callers of append only enqueue; when the queue exceeds its limit they submit a
 * drain task and wait until run signals that it has finished. run writes the queued events and
 * flushes the buffer, and it also flushes the file stream once an event at or above the threshold
 * level is seen. Started instances are registered so that a shutdown hook can drain every queue,
 * and default rolling and triggering policies are installed when none are set.
 */
package internal.net.sf.tinyjee.logging;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;
import ch.qos.logback.core.spi.ContextAware;

import internal.net.sf.tinyjee.concurrent.LockingMap;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class FastRollingFileAppender<E> extends RollingFileAppender<E> implements Runnable {

    static {
        // ensure all messages get flushed before dying
        Runtime rt = Runtime.getRuntime();
        // The IO thread is a daemon and would not finish on its own, so the hook drains every
        // registered appender at JVM exit.
        rt.addShutdownHook(new Thread() {
            @Override
            public void run() {
                FastRollingFileAppender.flushAll();
            }
        });
    }

    /**
     * Used as an identity set of started appenders, keyed by reference rather than equals; the
     * value is not read.
     */
    static final Map<FastRollingFileAppender, Object> instances
            = new LockingMap<FastRollingFileAppender, Object>(new ReentrantReadWriteLock(), new IdentityHashMap());

    /**
     * 8 * 16 * 1024 = 131072 bytes are collected in memory before the buffered stream writes
     * through.
     */
    private static final int STREAM_BUFFER_SIZE = 8 * 16 * 1024;

    /**
     * One thread serves every instance, so scheduled flushes and submitted drains of all appenders
     * run one after another.
     */
    static final ScheduledExecutorService executorService
            = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                ThreadFactory factory = Executors.defaultThreadFactory();

                @Override
                public Thread newThread(Runnable r) {
                    Thread t = factory.newThread(r);
                    t.setName("FastRollingFileAppender - IO Thread");
                    // A daemon thread never keeps the JVM alive; the shutdown hook does the final
                    // drain.
                    t.setDaemon(true);
                    return t;
                }
            });

    /**
     * Writes every queued event of each registered appender and flushes it through to the file.
     */
    public static void flushAll() {
        for (FastRollingFileAppender appender : instances.keySet()) {
            appender.run(true);
        }
    }

    /**
     * The monitor that blocked callers of append wait on and that run notifies after each drain.
     */
    private final Object queueFlushLock = new Object();
    /**
     * Lets only one blocked caller at a time submit a drain; other callers queue behind it on this
     * lock.
     */
    private final ReentrantLock queueFullLock = new ReentrantLock();

    protected int maxAllowedQueueSize = 5000;
    /**
     * Kept separately from the queue, which must be walked to be counted; it is raised before an
     * event is added and lowered after one is polled, so it can briefly exceed the real count.
     */
    protected final AtomicInteger queueSize = new AtomicInteger();

    protected ScheduledFuture handle;
    protected final Queue<E> queuedEvents = new ConcurrentLinkedQueue<E>();

    protected boolean recordThreadNames = true;
    protected boolean recordCallerData;

    protected long flushInterval = 500;
    protected TimeUnit flushIntervalUnit = TimeUnit.MILLISECONDS;
    /**
     * An event at or above this level makes the drain flush the file stream too, not just the
     * buffer.
     */
    protected Level fullFlushThresholdLevel = Level.INFO;

    public synchronized int getMaxAllowedQueueSize() {
        return maxAllowedQueueSize;
    }

    public synchronized void setMaxAllowedQueueSize(int maxAllowedQueueSize) {
        this.maxAllowedQueueSize = maxAllowedQueueSize;
    }

    public int getQueueSize() {
        return queueSize.get();
    }

    public synchronized Level getFullFlushThresholdLevel() {
        return fullFlushThresholdLevel;
    }

    public synchronized void setFullFlushThresholdLevel(Level fullFlushThresholdLevel) {
        this.fullFlushThresholdLevel = fullFlushThresholdLevel;
    }

    public synchronized long getFlushInterval() {
        return flushInterval;
    }

    /**
     * Negative values become 0; restarting a running appender drains the queue through stop and
     * reschedules the task at the new interval.
     */
    public synchronized void setFlushInterval(long flushInterval) {
        this.flushInterval = Math.max(0, flushInterval);
        if (isStarted()) {
            stop();
            start();
        }
    }

    protected boolean isImmediateFlush() {
        return flushInterval == 0;
    }

    public TimeUnit getFlushIntervalUnit() {
        return flushIntervalUnit;
    }

    public void setFlushIntervalUnit(TimeUnit flushIntervalUnit) {
        this.flushIntervalUnit = flushIntervalUnit;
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

    @Override
    public void setOutputStream(OutputStream outputStream) {
        // Prudent mode writes synchronously, and logback locks the file through the stream it gave.
        super.setOutputStream(isPrudent() ? outputStream : new FlushOnDemandOutputStream(outputStream));
    }

    @Override
    protected void append(E eventObject) {
        if (isImmediateFlush()) {
            super.append(eventObject);
        } else {
            // Blocking starts only once more than maxAllowedQueueSize events are queued; for
            // example, with 5000 a caller that sees 5001 waits.
            while (queueSize.get() > maxAllowedQueueSize) {
                try {
                    queueFullLock.lockInterruptibly();
                    try {
                        // Rechecked under the lock, since a drain started for an earlier waiter
                        // may already have emptied the queue.
                        if (queueSize.get() > maxAllowedQueueSize) {
                            synchronized (queueFlushLock) {
                                // Submitted while holding the monitor, so run() cannot signal
                                // before this caller waits.
                                executorService.submit(this);
                                queueFlushLock.wait();
                            }
                        }
                    } finally {
                        queueFullLock.unlock();
                    }
                } catch (InterruptedException e) {
                    // An interrupted caller stops waiting and queues its event.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // The IO thread writes the event later, so caller data and the thread name are
            // captured now; otherwise logback would compute them lazily on that thread.
            if (recordCallerData) {
                ILoggingEvent ev = (ILoggingEvent) eventObject;
                ev.getCallerData();
                ev.getThreadName();
            } else if (recordThreadNames) {
                ((ILoggingEvent) eventObject).getThreadName();
            }

            // Counting before adding means any event that run polls has already been counted.
            queueSize.incrementAndGet();
            queuedEvents.add(eventObject);
        }
    }

    /**
     * Runs on the schedule and as submitted drain tasks; it shares the instance monitor with
     * start, stop and the setters, so a drain never overlaps a restart.
     */
    @Override
    public synchronized void run() { // housekeeping routine execution by logging worker thread process
        run(false);
    }

    private synchronized void run(boolean needsFullFlush) {
        // A full flush (stop() and flushAll()) writes the whole queue before it returns.
        final boolean drainAll = needsFullFlush;
        try {
            int count = 0;
            // Batch size before a handover: with the default 5000, a partial drain writes 1001
            // events and then resubmits itself if more remain, whereas a full drain never hands
            // over.
            int reScheduleOffset = maxAllowedQueueSize / 5;
            for (E logEvent; (logEvent = queuedEvents.poll()) != null; ) {
                queueSize.decrementAndGet();
                // Goes through the encoder into FlushOnDemandOutputStream, whose flush does
                // nothing in buffered mode.
                super.append(logEvent);

                // Once set, the flag stays set for the rest of this drain; any event that is not
                // an ILoggingEvent counts as reaching the threshold.
                if (!needsFullFlush) {
                    needsFullFlush = !(logEvent instanceof ILoggingEvent)
                                     || ((ILoggingEvent) logEvent).getLevel().isGreaterOrEqual(fullFlushThresholdLevel);
                }
                // hand the remaining events over to a fresh task once enough have been written
                if (++count > reScheduleOffset && !drainAll && !queuedEvents.isEmpty()) {
                    executorService.submit(this);
                    break;
                }
            }
            try {
                // After a handover with no threshold event, the follow-up task does the flushing.
                // Requiring count > 0 also means the stream is cast only when events were queued,
                // which prudent mode, where the stream is not wrapped, never does. A plain flush
                // empties only the buffer, while a full flush also flushes the file stream.
                if (count > 0 && (needsFullFlush || count <= reScheduleOffset)) {
                    ((FlushOnDemandOutputStream) getOutputStream()).doFlush(!needsFullFlush);
                }
            } catch (IOException e) {
                addError("fsync failed on '" + getFile() + "'.", e);
            }
        } catch (Throwable t) {
            addError("An unexpected exception occurred on the attempt to flush queued log events.", t);
        } finally {
            // Always wakes callers blocked in append, even when writing failed.
            synchronized (queueFlushLock) {
                queueFlushLock.notifyAll();
            }
        }
    }

    /**
     * Built as two layers, an outer stream over a BufferedOutputStream over an inner stream on the
     * file, so that doFlush can flush either the buffer alone or both layers.
     */
    protected class FlushOnDemandOutputStream extends FilterOutputStream {

        /**
         * The inner layer; it is null on the inner stream itself, which ends the doFlush chain.
         */
        FlushOnDemandOutputStream parent;

        protected FlushOnDemandOutputStream(OutputStream out) {
            this(out, true);
        }

        private FlushOnDemandOutputStream(OutputStream out, boolean buffer) {
            super(out);
            if (buffer) {
                // The inner layer is created unbuffered, so the wrapping stops after one level.
                parent = new FlushOnDemandOutputStream(out, false);
                this.out = new BufferedOutputStream(parent, STREAM_BUFFER_SIZE);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Passed on as one block, where FilterOutputStream would otherwise write byte by byte.
            out.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            if (isImmediateFlush()) { // act as proxy if we're in directly writing mode
                out.flush();
            }
            // do nothing, if we're in buffered mode
            // flush is then called by the housekeeper thread
        }

        /**
         * The outer flush pushes buffered bytes into the inner stream, whose own flush is ignored
         * in buffered mode; only when flushBufferOnly is false is the file stream flushed through
         * the inner doFlush.
         */
        protected void doFlush(boolean flushBufferOnly) throws IOException {
            out.flush();
            if (parent != null && !flushBufferOnly) {
                parent.doFlush(flushBufferOnly);
            }
        }
    }

    @Override
    public synchronized void start() {

        // let's see if required policies have been setup
        // otherwise we install default ones automatically
        if (getRollingPolicy() == null) {
            // The rolling policy is installed first so that the default triggering policy can see
            // which kind is in use.
            installDefaultRollingPolicy();
        }
        if (getTriggeringPolicy() == null) {
            installDefaultTriggeringPolicy();
        }

        if (isPrudent()) { // no helper thread in prudent mode
            addInfo("Prudent mode is 'enabled', setting the flush interval to 0 for secure logging.");
            // Queueing is turned off in prudent mode, so every event is written synchronously.
            setFlushInterval(0);
        }

        long flushInterval = getFlushInterval();
        if (flushInterval == 0) {
            addInfo("The flush interval is set to '0', all log events will be dispatched in synchronous mode.");
        } else {
            addInfo("Flush interval is set to " + flushInterval + "ms, enabling buffered IO with a buffer size of '"
                    + STREAM_BUFFER_SIZE + "'.");
        }
        try {
            super.start();
        } finally {
            // Registered in finally, so flushAll and stop still reach an instance whose
            // super.start failed.
            instances.put(this, this);

            // schedule housekeeping routine by an executor task
            // which is responsible for flushing data, be sort of synchronizing the queue with the write stream
            if (handle != null) {
                // Cancels a schedule left over from an earlier start without interrupting a drain
                // in progress.
                handle.cancel(false);
            }
            if (flushInterval > 0) {
                // The first run comes after one interval and then once per interval, in
                // flushIntervalUnit.
                handle = executorService.scheduleAtFixedRate(this, flushInterval, flushInterval, flushIntervalUnit);
            }
        }
    }

    @Override
    public synchronized void stop() {
        try {
            // The queue is drained before super.stop closes the stream.
            run(true); // ensure remaining queued events are still written to the file
            super.stop();
        } finally {
            instances.remove(this);
            if (handle != null) {
                handle.cancel(false);
            }
            handle = null;
        }
    }

    private void installDefaultTriggeringPolicy() {
        String defaultMaxFileSize = "100mb";

        final TriggeringPolicy<E> policy;
        // With the default FixedWindowRollingPolicy from start, this takes the size-based branch;
        // a time-based policy instead gets a size-and-time trigger linked to it.
        if (getRollingPolicy() instanceof TimeBasedRollingPolicy) {
            SizeAndTimeBasedFNATP<E> sizeAndTimePolicy = new SizeAndTimeBasedFNATP<E>();
            sizeAndTimePolicy.setMaxFileSize(defaultMaxFileSize);
            sizeAndTimePolicy.setTimeBasedRollingPolicy((TimeBasedRollingPolicy) getRollingPolicy());
            policy = sizeAndTimePolicy;
        } else {
            SizeBasedTriggeringPolicy<E> sizeBasedPolicy = new SizeBasedTriggeringPolicy<E>();
            sizeBasedPolicy.setMaxFileSize(defaultMaxFileSize);
            policy = sizeBasedPolicy;
        }

        addWarn("Installing default TriggeringPolicy, using " + policy.getClass().getSimpleName()
                + ", max log size is: " + defaultMaxFileSize + ".");

        ((ContextAware) policy).setContext(context);
        // The context is set first so that the policy can report status while starting.
        policy.start();

        setTriggeringPolicy(policy);
    }

    private void installDefaultRollingPolicy() {

        FixedWindowRollingPolicy fixedWindowPolicy = new FixedWindowRollingPolicy();
        // For example, app.log rolls to app.log.1.zip, app.log.2.zip and so on, and the .zip
        // suffix makes logback compress the archives.
        fixedWindowPolicy.setFileNamePattern(fileName + ".%i.zip");

        addWarn("Installing default RollingPolicy, using " + fixedWindowPolicy.getClass().getSimpleName() + ".");

        // The policy takes the active file name from its parent appender.
        fixedWindowPolicy.setParent(this);
        fixedWindowPolicy.setContext(context);
        fixedWindowPolicy.start();

        setRollingPolicy(fixedWindowPolicy);
    }

}
