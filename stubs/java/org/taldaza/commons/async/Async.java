package org.taldaza.commons.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): runs an action on a background thread, now or after
 * a delay in milliseconds, with the extra arguments handed to it, written from the project's callers.
 */
public class Async {

    /** functional type of the lambdas passed to invoke/delay (not named by the project: stand-in's choice) */
    public interface AsyncAction {
        void handle(Object... args);
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private static final ExecutorService __pool = Executors.newCachedThreadPool(daemons("async"));
    private static final ScheduledExecutorService __timer = Executors.newSingleThreadScheduledExecutor(daemons("async-delay"));

    private Async() {
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Runs the action on a pool thread; what it throws is logged.
     */
    public static void invoke(final AsyncAction action, final Object... args) {
        if (null != action) {
            __pool.execute(() -> run(action, args));
        }
    }

    /**
     * Runs the action on a pool thread after delayMs milliseconds.
     */
    public static void delay(final AsyncAction action, final int delayMs, final Object... args) {
        if (null != action) {
            __timer.schedule(() -> invoke(action, args), Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        }
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static void run(final AsyncAction action, final Object[] args) {
        try {
            action.handle(null != args ? args : new Object[0]);
        } catch (Throwable t) {
            LoggingUtils.getLogger(Async.class).error("[invoke] " + t, t);
        }
    }

    private static ThreadFactory daemons(final String prefix) {
        final AtomicInteger count = new AtomicInteger();
        return r -> {
            final Thread thread = new Thread(r, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

}
