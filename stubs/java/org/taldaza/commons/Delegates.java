package org.taldaza.commons;

/**
 * Stand-in for the maker's library class (not served anywhere): the callback types the project passes around and
 * null-safe invokers for them, written from the project's callers.
 */
public class Delegates {

    // ------------------------------------------------------------------------
    //                      t y p e s
    // ------------------------------------------------------------------------

    public interface Callback<T> {
        void handle(T data);
    }

    public interface CallbackEntry<K, V> {
        void handle(K key, V value);
    }

    public interface FunctionArg<T, R> {
        R call(T arg);
    }

    public interface SingleResultCallback<T> {
        void handle(Throwable error, T result);
    }

    private Delegates() {
    }

    // ------------------------------------------------------------------------
    //                      i n v o k e r s
    // ------------------------------------------------------------------------

    /**
     * Calls the callback when there is one; what it throws reaches the caller.
     */
    public static <T> void invoke(final Callback<T> callback, final T data) {
        if (null != callback) {
            callback.handle(data);
        }
    }

    public static <K, V> void invoke(final CallbackEntry<K, V> callback, final K key, final V value) {
        if (null != callback) {
            callback.handle(key, value);
        }
    }

    public static <T> void invoke(final SingleResultCallback<T> callback, final Throwable error, final T result) {
        if (null != callback) {
            callback.handle(error, result);
        }
    }

}
