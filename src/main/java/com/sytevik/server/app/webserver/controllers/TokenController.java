/*
 * Checks API tokens against a fixed set of accepted literals and memoises each answer, positive or
 * negative, in a map shared by all callers of the singleton. The callback overload reports the
 * same result through Delegates, and clear empties the memo so later checks are computed again.
 */
package com.sytevik.server.app.webserver.controllers;

import java.util.HashMap;
import java.util.Map;

import org.taldaza.commons.Delegates;
import org.taldaza.commons.logging.AbstractLogEmitter;

public class TokenController extends AbstractLogEmitter {

    private final Map<String, Boolean> _token_responses;

    // === static ===

    /**
     * The static instance of this singleton class.
     */
    private static TokenController __instance;

    /**
     * The private constructor of this singleton class.
     */
    private TokenController() {
        _token_responses = new HashMap<>();
    }

    public void clear() {
        synchronized (_token_responses) {
            _token_responses.clear();
        }
    }

    public boolean auth(final String token) {
        try {
            // Cache hit: a token seen before returns its stored result without comparing again.
            if (_token_responses.containsKey(token)) {
                return _token_responses.get(token);
            }
            // A null token throws here; the catch logs it and the method returns false.
            boolean exists = token.equals("<DEFAULT_TOKEN>") ||
                    token.equals("<BOTBUILDER_TOKEN>") ||
                    token.equals("<BOTBUILDER_EXT_TOKEN>") ||
                    token.equals("<BOTBUILDER_SYSTEM_TOKEN>") ||
                    token.equals("<BOTBUILDER_DASHBOARD_TOKEN>");
            synchronized (_token_responses) {
                _token_responses.put(token, exists);
            }
            return exists;
        } catch (Throwable t) {
            super.error("auth", t);
        }
        return false;
    }

    public void auth(final String token, final Delegates.SingleResultCallback<Boolean> callback) {
        try {
            Delegates.invoke(callback, null, auth(token));
        } catch (Throwable t) {
            super.error("auth", t);
            // auth(token) handles its own exceptions, so this path is entered only when the first
            // Delegates.invoke throws.
            Delegates.invoke(callback, t, false);
        }
    }

    // === static ===

    /**
     * Gets the static singleton instance of this class.
     *
     * @return The static singleton instance of this class.
     */
    public static TokenController instance() {
        if (null == __instance) {
            __instance = new TokenController();
        }
        return __instance;
    }

}
