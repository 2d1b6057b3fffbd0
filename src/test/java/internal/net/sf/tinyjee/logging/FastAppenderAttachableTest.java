/*
 * Checks that FastAppenderAttachable sends an event to each distinct attached appender, rejects
 * null, finds and detaches appenders by name or by instance, and stops every appender on
 * detachAndStopAllAppenders. A single attachable is carried through adding, appending, lookup and
 * detaching in order, so each step depends on the state the one before left behind.
 */
package internal.net.sf.tinyjee.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.qos.logback.core.read.ListAppender;

import java.util.Arrays;

import org.junit.Test;

public class FastAppenderAttachableTest {

    /**
     * ListAppender records events only once started, so the helper starts it; the name set here is
     * what getAppender and detachAppender(String) look up.
     */
    private static ListAppender<String> startedAppender(String name) {
        ListAppender<String> appender = new ListAppender<String>();
        appender.setName(name);
        appender.start();
        return appender;
    }

    @Test
    public void fansEventsOutAndDetaches() {
        FastAppenderAttachable<String> attachable = new FastAppenderAttachable<String>();
        ListAppender<String> a = startedAppender("a");
        ListAppender<String> b = startedAppender("b");
        attachable.addAppender(a);
        attachable.addAppender(b);
        // Adding a twice must not attach it twice: the count of 2 below and the single entry in
        // a.list both depend on the duplicate being ignored.
        attachable.addAppender(a);
        try {
            attachable.addAppender(null);
            fail("null was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals("newAppender must not be null", expected.getMessage());
        }

        assertEquals(2, attachable.appendLoopOnAppenders("event"));
        assertEquals(Arrays.asList("event"), a.list);
        assertEquals(Arrays.asList("event"), b.list);

        assertSame(b, attachable.getAppender("b"));
        assertNull(attachable.getAppender("c"));
        assertTrue(attachable.isAttached(a));
        assertFalse(attachable.detachAppender("c"));
        assertTrue(attachable.detachAppender("a"));
        assertFalse(attachable.isAttached(a));
        assertTrue(attachable.detachAppender(b));
        assertFalse(attachable.hasAppenders());

        attachable.addAppender(a);
        attachable.addAppender(b);
        attachable.detachAndStopAllAppenders();
        assertFalse(a.isStarted());
        assertFalse(b.isStarted());
        assertFalse(attachable.hasAppenders());
    }
}
