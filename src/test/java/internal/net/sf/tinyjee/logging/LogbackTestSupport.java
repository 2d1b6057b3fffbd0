/*
 * Parses logback XML text into a new LoggerContext, separate from the one LoggerFactory uses, so
 * each test's appenders can be configured and stopped on their own.
 */
package internal.net.sf.tinyjee.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Configures a fresh LoggerContext from logback.xml text, as logback does from a file.
 */
final class LogbackTestSupport {

    private LogbackTestSupport() {
    }

    static LoggerContext configure(String xml) throws Exception {
        LoggerContext context = new LoggerContext();
        JoranConfigurator configurator = new JoranConfigurator();
        // The configurator needs the context before doConfigure, since that is where the
        // configured loggers and appenders are created.
        configurator.setContext(context);
        configurator.doConfigure(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return context;
    }
}
