/*
 * Keeps a bot's most recent incoming messages, newest first, in two lists. One holds every
 * request, and the other holds only requests that are broadcast or allow a response. Each add
 * trims both lists back to LIMIT entries. request() prefers the newest interactive message and
 * falls back to the newest message overall.
 */
package com.sytevik.server.bot.engine.workspace.bot.controllers;

import com.sytevik.server.bot.engine.messaging.elements.in.BotInMessage;
import com.sytevik.server.bot.engine.workspace.bot.Bot;

import java.util.LinkedList;
import java.util.List;

public class BotRequestHistory extends AbstractBotController {

    /**
     * Maximum number of entries kept in each list.
     */
    private static final int LIMIT = 10;

    private final List<BotInMessage> _interactive_requests;
    private final List<BotInMessage> _all_requests;

    // --------------------------------------------------------------------------------
    //region CONSTRUCTOR
    // --------------------------------------------------------------------------------

    public BotRequestHistory(Bot bot) {
        super(bot);
        _interactive_requests = new LinkedList<>();
        _all_requests = new LinkedList<>();
    }

    // endregion


    // --------------------------------------------------------------------------------
    //region PUBLIC
    // --------------------------------------------------------------------------------

    public void clear() {
        _all_requests.clear();
        _interactive_requests.clear();
    }

    public void add(BotInMessage request) {
        if (null != request) {
            // Inserting at index 0 keeps the newest first, so get(0) is the latest and the oldest
            // sits at the end.
            _all_requests.add(0, request);
            // pone el request en el histórico de requests interactivos
            if (isInteractive(request)) {
                _interactive_requests.add(0, request);
            }
            // Each add grows each list by at most one, so removing the single entry at index LIMIT
            // restores the cap. For example, the 11th add drops the oldest entry, at index 10.
            shrink();
        }
    }

    public BotInMessage request() {
        if (!isEmpty()) {
            if (_interactive_requests.size() > 0) {
                // Returns the newest interactive request even if newer non-interactive ones
                // arrived after it.
                return getLastInteractive();
            } else {
                return getLast();
            }
        }
        return null;
    }

    /**
     * ¿Request es interactivo? Broadcast o allowResponse.
     */
    public boolean isInteractive(BotInMessage request) {
        return (null != request) && (request.isBroadcast() || request.allowResponse());
    }

    /**
     * ¿Request permite respuesta directa al sender?
     */
    public boolean allowResponse(BotInMessage request) {
        return (null != request) && request.allowResponse();
    }

    public boolean isEmpty() {
        // Every interactive request is also added to the full list, so this is true exactly when
        // nothing has been added since construction or the last clear.
        return (countAll() == 0) && (countInteractive() == 0);
    }

    public int countInteractive() {
        return _interactive_requests.size();
    }

    public int countAll() {
        return _all_requests.size();
    }

    public BotInMessage getLastInteractive() {
        return (countInteractive() > 0) ? _interactive_requests.get(0) : null;
    }

    public BotInMessage getLast() {
        return (countAll() > 0) ? _all_requests.get(0) : null;
    }

    // endregion


    // --------------------------------------------------------------------------------
    //region PRIVATE
    // --------------------------------------------------------------------------------

    private void shrink() {
        try {
            if (_all_requests.size() > LIMIT) _all_requests.remove(LIMIT);
            if (_interactive_requests.size() > LIMIT) _interactive_requests.remove(LIMIT);
        } catch (Throwable t) {
            super.error("shrink", t);
        }
    }

    // endregion

}
