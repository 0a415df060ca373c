/*
 * Holds one domain match, built only inside this package, whose score and parameter flag set the
 * order used by DomainMatchList.
 */
package com.sytevik.server.bot.engine.ai.semantic.controllers.domain;

import java.util.Map;

/**
 * A domain expression that matched a text: the uri to evaluate (the expression's value, with the
 * parameter taken from the text, e.g. "book_table?people=4") and how many words matched.
 */
public class DomainMatch {

    private final String _uri;
    /**
     * Must not be null, since hasMatchParams calls isEmpty on it. An empty map means the uri
     * carries no value taken from the text.
     */
    private final Map<String, Object> _match_params;
    private final int _score;

    DomainMatch(final String uri, final Map<String, Object> match_params, final int score) {
        _uri = uri;
        _match_params = match_params;
        _score = score;
    }

    /**
     * the uri of the block to answer with
     */
    public String uri() {
        return _uri;
    }

    /**
     * true when a parameter was taken from the text
     */
    public boolean hasMatchParams() {
        return !_match_params.isEmpty();
    }

    int score() {
        return _score;
    }

}
