package org.taldaza.commons.async.future;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): a repeating timer on its own background thread that
 * calls a handler every interval until stopped (from outside, or by the handler through its TaskInterruptor),
 * written from the project's callers.
 */
public class Timed {

    /**
     * Given to the handler at each run: stop() ends the timer after the current run.
     */
    public static class TaskInterruptor {
        private final Timed _timed;
        private final ScheduledExecutorService _executor;

        private TaskInterruptor(final Timed timed, final ScheduledExecutorService executor) {
            _timed = timed;
            _executor = executor;
        }

        public void stop() {
            _timed.stopRun(_executor);
        }
    }

    /** functional type of start(...)'s argument (not named by the project: stand-in's choice) */
    public interface TimedHandler {
        void handle(TaskInterruptor interruptor);
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final TimeUnit _unit;
    private final long _delay;
    private final long _interval;
    private final long _timeout;
    private final int _max_runs;

    private ScheduledExecutorService _executor;
    private ScheduledFuture<?> _future;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r s
    // ------------------------------------------------------------------------

    /**
     * Runs every interval seconds, first run at once (e.g. the installer mailbox is read as soon as it is opened).
     */
    public Timed(final int interval) {
        this(TimeUnit.SECONDS, 0, interval, 0, 0);
    }

    /**
     * @param unit     unit of delay, interval and timeout
     * @param delay    wait before the first run
     * @param interval time between runs (0 or less: one run only)
     * @param timeout  the timer stops by itself this long after start (0 or less: never)
     * @param maxRuns  the timer stops by itself after this many runs (0 or less: no limit)
     */
    public Timed(final TimeUnit unit, final int delay, final int interval, final int timeout, final int maxRuns) {
        _unit = null != unit ? unit : TimeUnit.MILLISECONDS;
        _delay = Math.max(0, delay);
        _interval = interval;
        _timeout = timeout;
        _max_runs = maxRuns;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Starts calling the handler (a running timer is stopped first). What the handler throws is logged and the timer
     * goes on.
     */
    public synchronized void start(final TimedHandler handler) {
        stop(false);
        if (null == handler) {
            return;
        }
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
            final Thread thread = new Thread(r, "timed-" + getClass().getSimpleName());
            thread.setDaemon(true);
            return thread;
        });
        // once shut down, nothing pending runs any more
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        final TaskInterruptor interruptor = new TaskInterruptor(this, executor);
        final AtomicInteger runs = new AtomicInteger();
        final Runnable tick = () -> {
            try {
                handler.handle(interruptor);
            } catch (Throwable t) {
                error("run", t);
            }
            if (_max_runs > 0 && runs.incrementAndGet() >= _max_runs) {
                stopRun(executor);
            }
        };
        _executor = executor;
        _future = (_interval > 0)
                ? executor.scheduleAtFixedRate(tick, _delay, _interval, _unit)
                : executor.schedule(tick, _delay, _unit);
        if (_timeout > 0) {
            executor.schedule(() -> stopRun(executor), _timeout, _unit);
        }
    }

    /**
     * Stops the timer; with interrupt=true a run under way is interrupted.
     */
    public synchronized void stop(final boolean interrupt) {
        if (null != _future) {
            _future.cancel(interrupt);
            _future = null;
        }
        if (null != _executor) {
            stopExecutor(_executor, interrupt);
            _executor = null;
        }
    }

    // ------------------------------------------------------------------------
    //                      p r o t e c t e d
    // ------------------------------------------------------------------------

    protected void error(final String methodName, final Throwable t) {
        LoggingUtils.getLogger(this).error("[" + methodName + "] " + t, t);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    /**
     * Ends the timer that owns this executor, without interrupting the run under way.
     */
    private synchronized void stopRun(final ScheduledExecutorService executor) {
        if (executor == _executor) {
            stop(false);
        } else {
            stopExecutor(executor, false);
        }
    }

    private static void stopExecutor(final ScheduledExecutorService executor, final boolean interrupt) {
        // shutdown() drops the pending runs and lets a run under way finish; shutdownNow() also interrupts it
        if (interrupt) {
            executor.shutdownNow();
        } else {
            executor.shutdown();
        }
    }

}
