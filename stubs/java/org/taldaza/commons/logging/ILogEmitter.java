package org.taldaza.commons.logging;

/**
 * Stand-in for the maker's library interface (not served anywhere): something that logs errors by method name,
 * written from the project's callers.
 */
public interface ILogEmitter {

    void error(String methodName, Throwable t);

}
