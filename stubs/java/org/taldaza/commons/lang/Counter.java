package org.taldaza.commons.lang;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's library class (not served anywhere): a thread-safe int counter that lambdas can
 * increment, written from the project's callers.
 */
public class Counter {

    private final AtomicInteger _value;

    public Counter() {
        this(0);
    }

    public Counter(final int initialValue) {
        _value = new AtomicInteger(initialValue);
    }

    public void inc() {
        _value.incrementAndGet();
    }

    public int valueAsInt() {
        return _value.get();
    }

    @Override
    public String toString() {
        return String.valueOf(_value.get());
    }

}
