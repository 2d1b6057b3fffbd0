import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;

import internal.net.sf.tinyjee.logging.FastAppenderAttachable;
import internal.net.sf.tinyjee.logging.FastCircularBufferAppender;

import org.slf4j.LoggerFactory;

/**
 * Logs each argument, prints the MEMORY buffer and fans one more event out to both appenders. It
 * returns without stopping logback, so the shutdown hook writes what FILE still has queued.
 */
public class Example {

    public static void main(String[] args) {
        Logger logger = (Logger) LoggerFactory.getLogger(Example.class);
        for (String arg : args) {
            logger.info(arg);
        }

        FastCircularBufferAppender<ILoggingEvent> memory = FastCircularBufferAppender.findInstance("MEMORY");
        for (String line : memory.getFormattedCopyOfBuffer()) {
            System.out.println(line);
        }

        Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        FastAppenderAttachable<ILoggingEvent> fanOut = new FastAppenderAttachable<ILoggingEvent>();
        fanOut.addAppender(root.getAppender("FILE"));
        fanOut.addAppender(memory);
        ILoggingEvent event = new LoggingEvent(Example.class.getName(), logger, Level.INFO, "fanned out", null, null);
        System.out.println("fan-out reached " + fanOut.appendLoopOnAppenders(event) + " appenders");
    }
}
