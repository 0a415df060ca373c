/*
 * Keyword matching entry point shared through a singleton. It passes the text and keyword list to
 * KeywordsSolver and skips the solver entirely when the list is null or empty. The two-argument
 * variant matches without a callback and turns any non-string result into an empty string.
 */
package com.sytevik.server.bot.engine.ai.semantic.controllers;

import com.sytevik.server.bot.engine.ai.semantic.elements.IKeywordConstants;
import com.sytevik.server.bot.engine.ai.semantic.elements.KeywordsSolver;

import org.json.JSONArray;

public class AiKeywordsMatcher {
    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private static AiKeywordsMatcher __instance;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    private AiKeywordsMatcher() {
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    public String match(final String text, final JSONArray keywords) {
        // Runs without a callback. A null or non-String result, for example when there are no
        // keywords, becomes "".
        Object result = this.match(text, keywords, null);
        if (result instanceof String)
            return (String) result;
        else
            return "";
    }

    public Object match(final String text, final JSONArray keywords, IKeywordConstants.Callback callback) {
        // Returns null for a null or empty keyword list instead of calling the solver.
        if (null != keywords && keywords.length() > 0)
            return KeywordsSolver.instance()
                    .matchKeywords(
                            text,
                            keywords,
                            callback
                    );
        // default
        return null;
    }

    // -------------------------------------------------------------------------
    // s t a t i c
    // -------------------------------------------------------------------------

    public static AiKeywordsMatcher instance() {
        // Built on first call and reused by every later call.
        if (null == __instance) {
            __instance = new AiKeywordsMatcher();
        }
        return __instance;
    }

}
