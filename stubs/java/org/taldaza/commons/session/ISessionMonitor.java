package org.taldaza.commons.session;

/**
 * Stand-in for the maker's library interface (not served anywhere): told when a session expires, written from the
 * project's callers.
 */
public interface ISessionMonitor {

    void notifySessionExpired(String sessionId);

}
