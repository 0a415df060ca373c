package org.taldaza.commons.async.future;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.taldaza.commons.async.Async;

/**
 * Stand-in for the maker's library class (not served anywhere): a one-shot future; its action runs on a background
 * thread and ends it with success(value) or fail(error), and get() waits for that end, written from the project's
 * callers.
 */
public class Task<T> {

    /** functional type of the constructor lambda (not named by the project: stand-in's choice) */
    public interface TaskAction<T> {
        void handle(Task<T> task) throws Exception;
    }

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final TaskAction<T> _action;
    private final CompletableFuture<T> _result = new CompletableFuture<>();
    private final AtomicBoolean _started = new AtomicBoolean(false);

    public Task(final TaskAction<T> action) {
        _action = action;
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Starts the action (once); an exception thrown by the action fails the task.
     */
    public void run() {
        if (_started.compareAndSet(false, true)) {
            Async.invoke(args -> {
                try {
                    if (null == _action) {
                        throw new IllegalStateException("Task without an action");
                    }
                    _action.handle(this);
                } catch (Throwable t) {
                    fail(t);
                }
            });
        }
    }

    /**
     * Starts the task if needed and waits until success or fail is called.
     *
     * @return the value given to success
     * @throws Exception the error given to fail
     */
    public T get() throws Exception {
        run();
        try {
            return _result.get();
        } catch (ExecutionException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        }
    }

    /**
     * Ends the task with a value (only the first end counts).
     */
    public void success(final T result) {
        _result.complete(result);
    }

    /**
     * Ends the task with an error (only the first end counts).
     */
    public void fail(final Throwable error) {
        _result.completeExceptionally(null != error ? error : new Exception("Task failed without an error"));
    }

}
