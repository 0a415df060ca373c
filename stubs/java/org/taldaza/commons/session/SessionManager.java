package org.taldaza.commons.session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.taldaza.commons.logging.util.LoggingUtils;

/**
 * Stand-in for the maker's library class (not served anywhere): the sessions by id; get(id) gives the session (new
 * if missing) and marks it used, and a background sweep removes the sessions idle longer than their timeout and
 * tells their monitors. Written from the project's callers.
 */
public class SessionManager {

    private static final long SWEEP_MS = 1000;

    // one daemon thread sweeps every manager
    private static final ScheduledExecutorService __sweeper = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "session-sweeper");
        thread.setDaemon(true);
        return thread;
    });

    // ------------------------------------------------------------------------
    //                      f i e l d s
    // ------------------------------------------------------------------------

    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();
    private volatile int _idle_timeout;

    public SessionManager() {
        _idle_timeout = 0;
        __sweeper.scheduleWithFixedDelay(this::sweep, SWEEP_MS, SWEEP_MS, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------------
    //                      p u b l i c
    // ------------------------------------------------------------------------

    /**
     * Idle time in milliseconds given to the sessions created from now on (0 or less: never expire).
     */
    public SessionManager idleTimeOut(final int value) {
        _idle_timeout = value;
        return this;
    }

    /**
     * The session of this id, created if missing; either way it is marked as used now.
     */
    public Session get(final String id) {
        final Session session = _sessions.computeIfAbsent(null != id ? id : "", key -> new Session(key, _idle_timeout));
        session.wakeUp();
        return session;
    }

    /**
     * A session kept nowhere, that never expires: for requests without a session id.
     */
    public Session getFake() {
        return new Session(UUID.randomUUID().toString(), 0);
    }

    /**
     * Drops every session (their monitors are not told).
     */
    public void clear() {
        _sessions.clear();
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private void sweep() {
        final long now = System.currentTimeMillis();
        final List<Session> expired = new ArrayList<>();
        for (final Session session : _sessions.values()) {
            // remove(key, value): a session replaced or used meanwhile is not expired twice
            if (session.isExpired(now) && _sessions.remove(session.id(), session)) {
                expired.add(session);
            }
        }
        for (final Session session : expired) {
            for (final ISessionMonitor monitor : session.monitors()) {
                try {
                    monitor.notifySessionExpired(session.id());
                } catch (Throwable t) {
                    LoggingUtils.getLogger(this).error("[sweep] session monitor failed: " + t, t);
                }
            }
        }
    }

}
