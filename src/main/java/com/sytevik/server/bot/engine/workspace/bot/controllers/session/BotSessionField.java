/*
 * Reads and writes one named entry, the id, in the bot's current session. The session is fetched
 * from the bot on every call rather than held, and each member quietly does nothing or returns
 * null when there is no session. A read that supplies a non-null default also writes that default
 * into the session when the key is missing, so later reads see it.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers.session;

import com.sytevik.server.bot.engine.workspace.bot.Bot;
import com.sytevik.server.bot.engine.workspace.bot.controllers.BotSession;

import org.taldaza.commons.util.ConversionUtils;

/**
 * Rappresentazione di una informazione sulla sessione corrente
 */
public class BotSessionField {

    // -------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------

    private final Bot _bot;
    private final String _id;

    // -------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------

    public BotSessionField(Bot bot, String id) {
        _bot = bot;
        _id = id;
    }

    // -------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------

    @Override
    public String toString() {
        // Prints the whole session, not just this entry, and uses Object's default text when there
        // is no session.
        BotSession session = session();
        if (null != session) {
            return session.toString();
        }
        return super.toString();
    }


    public Bot bot() {
        return _bot;
    }

    public void wakeUp() {
        BotSession session = session();
        if (null != session) {
            session.wakeUp();
        }
    }

    public boolean exists() {
        Object value = this.get(null);
        // Any non-null value counts as present except Boolean false. For example, Boolean.FALSE
        // gives false and the number 0 gives true. Passing null to get means the check never
        // writes a default.
        return null != value && (!(value instanceof Boolean) || (Boolean) value);
    }

    public Object get() {
        return get(null);
    }

    public Object get(Object defVal) {
        return getSessionItem(defVal);
    }

    public void set(Object value) {
        BotSession session = session();
        if (null != session) {
            session.put(_id, value);
        }
    }

    public int getInteger() {
        return getInteger(-1);
    }

    /**
     * The boxed default is never null, so on a missing key it is stored first. For example,
     * getInteger() stores -1 under the id and then converts that stored value.
     */
    public int getInteger(int defVal) {
        return ConversionUtils.toInteger(this.get(defVal));
    }

    // -------------------------------------------------------------------
    // p r o t e c t e d
    // -------------------------------------------------------------------

    protected BotSession session() {
        return _bot.session();
    }

    // -------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------

    private Object getSessionItem(Object defVal) {
        BotSession session = session();
        if (null != session) {
            // The default is stored only when it is non-null and the session has no entry for the
            // id. An existing entry is never overwritten here.
            if (null != defVal && !session.has(_id)) {
                session.put(_id, defVal);
            }
            return session.get(_id);
        }
        // With no session the default is not returned either; the caller gets null.
        return null;
    }


}
