/*
 * Exercises FastRollingFileAppender against real files in a temporary folder. Events are queued
 * and written later, by the flush interval, by flushAll or by stopping the context, unless the
 * interval is zero or prudent mode is on, in which case lines are on disk when the log call
 * returns. Other tests check the default rolling policies, that a rollover into the default zip
 * loses no line, and that a bounded queue makes callers drain it themselves. Each test builds its
 * own LoggerContext through configure, and stopLogback stops it afterwards.
 */
package internal.net.sf.tinyjee.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FastRollingFileAppenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoggerContext context;
    private Logger logger;
    private File file;

    /**
     * The settings fragment is placed inside the appender element, so each test supplies only its
     * own properties; the %msg%n pattern gives one line per event, which assertAllLines compares
     * with "line i".
     */
    private FastRollingFileAppender<ILoggingEvent> configure(String settings) throws Exception {
        file = new File(folder.getRoot(), "app.log");
        context = LogbackTestSupport.configure("<configuration>"
                + "<appender name='FILE' class='internal.net.sf.tinyjee.logging.FastRollingFileAppender'>"
                + "<file>" + file + "</file>" + settings + "<encoder><pattern>%msg%n</pattern></encoder></appender>"
                + "<root level='INFO'><appender-ref ref='FILE'/></root></configuration>");
        logger = context.getLogger(Logger.ROOT_LOGGER_NAME);
        return (FastRollingFileAppender<ILoggingEvent>) logger.getAppender("FILE");
    }

    @After
    public void stopLogback() {
        if (context != null) {
            context.stop();
        }
    }

    private void log(int from, int to) {
        for (int i = from; i < to; i++) {
            logger.info("line " + i);
        }
    }

    private static List<String> lines(File file) throws Exception {
        // A missing file counts as empty, since the appender may not have created it yet when
        // nothing has been flushed.
        return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : Collections.<String>emptyList();
    }

    /**
     * Polls the file until it holds at least count lines or 20 seconds have passed.
     */
    private static List<String> awaitLines(File file, int count) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        List<String> lines = lines(file);
        // At the deadline the lines read so far are returned without failing, so the caller's
        // assertion reports the actual count.
        while (lines.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            lines = lines(file);
        }
        return lines;
    }

    private static void assertAllLines(int count, List<String> lines) {
        assertEquals(count, lines.size());
        for (int i = 0; i < count; i++) {
            assertEquals("line " + i, lines.get(i));
        }
    }

    @Test
    public void writesQueuedLinesAfterTheFlushInterval() throws Exception {
        configure("<flushInterval>1000</flushInterval>");
        log(0, 1);
        // Right after the call nothing is on disk yet, because the event waits in the queue for
        // the flush interval.
        assertTrue(lines(file).isEmpty());
        assertAllLines(1, awaitLines(file, 1));
    }

    @Test
    public void stopAndFlushAllWriteEveryQueuedLine() throws Exception {
        configure("<flushInterval>60</flushInterval><flushIntervalUnit>SECONDS</flushIntervalUnit>");
        // With a 60 second interval, only flushAll can have written these 3000 lines, and only
        // context.stop the next 3000.
        log(0, 3000);
        FastRollingFileAppender.flushAll();
        assertAllLines(3000, lines(file));

        log(3000, 6000);
        context.stop();
        assertAllLines(6000, lines(file));
    }

    @Test
    public void writesAtOnceWithFlushIntervalZero() throws Exception {
        FastRollingFileAppender<ILoggingEvent> appender = configure("<flushInterval>60000</flushInterval>");
        log(0, 1);
        appender.setFlushInterval(0);
        assertTrue(appender.isStarted());
        log(1, 2);
        assertAllLines(2, lines(file));
    }

    @Test
    public void writesOnTheCallersThreadInPrudentMode() throws Exception {
        configure("<prudent>true</prudent>"
                + "<rollingPolicy class='ch.qos.logback.core.rolling.TimeBasedRollingPolicy'>"
                + "<fileNamePattern>" + folder.getRoot() + "/prudent.%d.log</fileNamePattern></rollingPolicy>");
        // No flush is awaited: the folder must hold exactly one file, and it already holds all
        // five lines.
        log(0, 5);
        File[] written = folder.getRoot().listFiles();
        assertEquals(1, written.length);
        assertAllLines(5, lines(written[0]));
    }

    @Test
    public void installsDefaultPolicies() throws Exception {
        FastRollingFileAppender<ILoggingEvent> appender = configure("");
        // With no policies configured, a FixedWindowRollingPolicy writing file.N.zip and a
        // size-based trigger are installed.
        assertEquals(file + ".%i.zip", ((FixedWindowRollingPolicy) appender.getRollingPolicy()).getFileNamePattern());
        assertTrue(appender.getTriggeringPolicy() instanceof SizeBasedTriggeringPolicy);
    }

    @Test
    public void rollsOverIntoTheDefaultZipWithoutLosingLines() throws Exception {
        configure("<flushInterval>100</flushInterval>"
                + "<triggeringPolicy class='ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy'>"
                + "<maxFileSize>1KB</maxFileSize></triggeringPolicy>");
        // 20 lines of 60 bytes pass 1KB once flushed. Every 16th line or so checks the size.
        String padding = String.format("%50s", "");
        for (int i = 0; i < 40; i++) {
            logger.info("line " + i + padding);
            if (i == 19) {
                awaitLines(file, 20);
            }
        }
        context.stop();

        List<String> lines = new ArrayList<String>();
        File zip = new File(file + ".1.zip");
        assertTrue(zip.exists());
        ZipFile zipFile = new ZipFile(zip);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    zipFile.getInputStream(zipFile.entries().nextElement()), StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                lines.add(line.trim());
            }
        } finally {
            zipFile.close();
        }
        assertFalse(lines.isEmpty());
        for (String line : lines(file)) {
            lines.add(line.trim());
        }
        assertAllLines(40, lines);
    }

    @Test(timeout = 30000)
    public void blocksCallersWhenTheQueueIsFullAndDrainsIt() throws Exception {
        FastRollingFileAppender<ILoggingEvent> appender
                = configure("<maxAllowedQueueSize>10</maxAllowedQueueSize><flushInterval>60000</flushInterval>");
        log(0, 500);
        // Nothing is scheduled to drain before 60 s, so only the blocked callers' drains kept it small.
        assertTrue(appender.getQueueSize() <= 11);
        context.stop();
        // Stopping writes what the queue still holds, so none of the 500 lines may be missing.
        assertAllLines(500, lines(file));
    }
}
