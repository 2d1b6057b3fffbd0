/*
 * Keeps a set of logback appenders that events are fanned out to, and lets them be added, looked
 * up by name or by identity, detached, and stopped. The set is copy-on-write, so appending
 * iterates a snapshot without locking while other threads attach or detach appenders.
 */
package internal.net.sf.tinyjee.logging;

import ch.qos.logback.core.Appender;
import ch.qos.logback.core.spi.AppenderAttachable;

import internal.net.sf.tinyjee.util.Assert;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FastAppenderAttachable<E> implements AppenderAttachable<E>, Serializable {

    private static final long serialVersionUID = -7558810330479793851L;

    /**
     * Adding an appender that is already present (by equals) leaves the set unchanged.
     */
    private final Set<Appender<E>> appenders = new CopyOnWriteArraySet<Appender<E>>();

    @Override
    public void addAppender(Appender<E> newAppender) {
        Assert.assertNotNull("newAppender", newAppender);
        appenders.add(newAppender);
    }

    /**
     * Calls each appender in turn and returns how many were called, so with no appenders it
     * returns 0.
     */
    public int appendLoopOnAppenders(E event) {
        int size = 0;
        for (Appender<E> appender : appenders) {
            appender.doAppend(event);
            size++;
        }
        return size;
    }

    public boolean hasAppenders() {
        return !appenders.isEmpty();
    }

    @Override
    public Iterator<Appender<E>> iteratorForAppenders() {
        return appenders.iterator();
    }

    /**
     * Returns the first appender whose name equals the argument, or null for a null or unknown
     * name.
     */
    @Override
    public Appender<E> getAppender(String name) {
        if (name != null) {
            for (Appender<E> appender : appenders) {
                if (name.equals(appender.getName())) {
                    return appender;
                }
            }
        }
        return null;
    }

    /**
     * Matches by reference, not by equals, so an equal but distinct appender is not reported as
     * attached.
     */
    @Override
    public boolean isAttached(Appender<E> appender) {
        if (appender != null) {
            for (Appender<E> candidate : appenders) {
                if (candidate == appender) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void detachAndStopAllAppenders() {
        for (Appender<E> appender : appenders) {
            appender.stop();
        }
        appenders.clear();
    }

    @Override
    public boolean detachAppender(Appender<E> appender) {
        return appender != null && appenders.remove(appender);
    }

    /**
     * An unknown name makes getAppender return null, so this returns false and detaches nothing.
     */
    @Override
    public boolean detachAppender(String name) {
        return detachAppender(getAppender(name));
    }
}
