package com.sytevik.server.bot.tasks;

import java.util.concurrent.TimeUnit;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.async.future.Timed;

/**
 * Repeating timer that runs its callback once per period; taskMode() tells the callback which
 * schedule fired.
 */
public abstract class AbstractTask extends Timed implements ITaskConstants {

    private final Delegates.Callback<AbstractTask> _callback;
    private final int _task_mode;
    private boolean _working;

    // ------------------------------------------------------------------------
    //                      c o n s t r u c t o r
    // ------------------------------------------------------------------------

    public AbstractTask(
            final TimeUnit time_unit,
            final int duration,
            final int task_mode,
            final Delegates.Callback<AbstractTask> callback) {
        // Only duration is passed through to Timed; the other timing arguments are zero.
        super(time_unit, 0, duration, 0, 0);
        _callback = callback;
        _task_mode = task_mode;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c      m e t h o d s
    // ------------------------------------------------------------------------

    public int taskMode() {
        return _task_mode;
    }

    public void open() {
        super.start(this::handle);
    }

    public void close() {
        super.stop(true);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e   h a n d l e d
    // ------------------------------------------------------------------------

    private void handle(TaskInterruptor interruptor) {
        // A tick that arrives while the previous callback is still running is dropped, not queued.
        if (_working) return;
        _working = true;
        try {
            if (null != _callback) {
                _callback.handle(this);
            }
        } catch (Throwable t) {
            // Callback errors are logged here and never reach Timed.
            super.error("handle", t);
        } finally {
            // Cleared in finally so a throwing callback cannot leave later ticks skipped.
            _working = false;
        }
    }

}
