/*
 * Wraps a session manager, set to an idle timeout of 60000, and gates session lookups on an open
 * flag. The controller starts closed, so get returns null until open() runs.
 */
package com.sytevik.server.bot.engine.workspace.sessions;

import com.sytevik.server.bot.logging.BotPlatformLogger;

import org.taldaza.commons.session.Session;
import org.taldaza.commons.session.SessionManager;

public class SessionController extends BotPlatformLogger {
    // region fields
    private final SessionManager _sessions;
    private boolean _closed;
    // endregion

    // region ctor
    public SessionController() {
        _sessions = new SessionManager().idleTimeOut(60000);
        _closed = true;
    }
    // endregion

    // region public
    public SessionController open() {
        try {

            _closed = false;

        } catch (Throwable t) {
            super.error("open", t);
        }
        return this;
    }

    public SessionController close() {
        try {

            // Sessions are cleared before the flag flips, so reopening starts from an empty
            // manager.
            _sessions.clear();

            _closed = true;
        } catch (Throwable t) {
            super.error("close", t);
        }
        return this;
    }

    public Session get(final String id) {
        // A closed controller returns null without asking the manager.
        if (!_closed) {
            return _sessions.get(id);
        } else {
            return null;
        }
    }

    public Session getFake() {
        // Not gated by _closed, so this works before open() and after close().
        return _sessions.getFake();
    }
    // endregion

}
