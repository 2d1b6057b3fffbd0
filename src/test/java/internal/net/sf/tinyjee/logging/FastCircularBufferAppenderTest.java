/*
 * Drives FastCircularBufferAppender through a logback configuration with a buffer of three events
 * and a '%level - %msg' pattern. The first test checks that only the newest events are kept, that
 * the appender can be found by name while its context runs and not after it stops, and that the
 * formatted output is the same whether events are stored raw or already formatted. The second test
 * checks resizing and clearing.
 */
package internal.net.sf.tinyjee.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.spi.ILoggingEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FastCircularBufferAppenderTest {

    private static final String CONFIG = "<configuration>"
            + "<appender name='MEM' class='internal.net.sf.tinyjee.logging.FastCircularBufferAppender'>"
            + "<bufferSize>3</bufferSize><encoder><pattern>%level - %msg</pattern></encoder></appender>"
            + "<root level='INFO'><appender-ref ref='MEM'/></root></configuration>";

    private static void log(Logger logger, String... messages) {
        for (String message : messages) {
            logger.info(message);
        }
    }

    @Test
    public void keepsTheLastEventsFoundByNameAndFormatsThem() throws Exception {
        LoggerContext context = LogbackTestSupport.configure(CONFIG);
        Logger logger = context.getLogger("test");
        // Five messages into a buffer of three: alpha and beta are dropped, leaving gamma, delta
        // and epsilon, oldest first.
        log(logger, "alpha", "beta", "gamma", "delta", "epsilon");

        FastCircularBufferAppender<ILoggingEvent> mem = FastCircularBufferAppender.findInstance("MEM");
        assertTrue(FastCircularBufferAppender.getNames().contains("MEM"));
        List<ILoggingEvent> events = mem.getCopyOfBuffer();
        assertEquals(3, events.size());
        assertEquals("gamma", events.get(0).getMessage());
        assertEquals("epsilon", events.get(2).getMessage());
        assertEquals(Arrays.asList("INFO - gamma", "INFO - delta", "INFO - epsilon"), mem.getFormattedCopyOfBuffer());

        // Stored already formatted from now on, and returned as it is.
        mem.setRecordFormattedData(true);
        logger.warn("zeta");
        logger.warn("eta");
        logger.warn("theta");
        assertEquals(Arrays.asList("WARN - zeta", "WARN - eta", "WARN - theta"), mem.getFormattedCopyOfBuffer());

        // Stopping the context stops the appender, and that must remove it from the by-name lookup
        // and from getNames.
        context.stop();
        assertNull(FastCircularBufferAppender.findInstance("MEM"));
        assertFalse(FastCircularBufferAppender.getNames().contains("MEM"));
    }

    @Test
    public void shrinksAndClearsTheBuffer() throws Exception {
        LoggerContext context = LogbackTestSupport.configure(CONFIG);
        Logger logger = context.getLogger("test");
        FastCircularBufferAppender<ILoggingEvent> mem = FastCircularBufferAppender.findInstance("MEM");
        log(logger, "alpha", "beta", "gamma");

        // Shrinking to 2 drops the oldest entry, alpha, and keeps beta and gamma; a negative size
        // is stored as 0 and empties the buffer.
        mem.setBufferSize(2);
        assertEquals(Arrays.asList("INFO - beta", "INFO - gamma"), mem.getFormattedCopyOfBuffer());
        mem.setBufferSize(-1);
        assertEquals(0, mem.getBufferSize());
        assertTrue(mem.getCopyOfBuffer().isEmpty());

        // The size is raised again so that delta is really stored before clearBuffer, otherwise
        // the emptiness check below would prove nothing.
        mem.setBufferSize(3);
        log(logger, "delta");
        mem.clearBuffer();
        assertTrue(mem.getCopyOfBuffer().isEmpty());
        context.stop();
    }
}
