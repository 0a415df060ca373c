/*
 * Declares the field names of a keyword node and the Callback that KeywordsSolver calls for custom
 * keys, but only after no plain key of any node has matched.
 */
package com.sytevik.server.bot.engine.ai.semantic.elements;

import com.sytevik.server.bot.engine.ai.semantic.elements.custom.CustomExpression;

import org.json.JSONObject;

/**
 * Shape of the keyword files (ontologies/keywords/&lt;lang&gt;.json, written by BuilderBotPublisher):
 * a JSON array of nodes {"keys": ["expression", ...], "value": "block id"}.
 * An expression is a list of words that must all be in the text (a word ending with '*' matches
 * any word it starts); a key written as a CustomExpression ("{collection.field}") matches the
 * words of the text against a collection of the bot's database through the Callback.
 */
public interface IKeywordConstants {

    /**
     * KeywordsSolver reads these with optJSONArray and optString, so a node without keys is
     * skipped and a node without a value yields "".
     */
    String FLD_KEYS = "keys";
    String FLD_VALUE = "value";

    /**
     * Resolves a custom expression of a keyword node.
     */
    @FunctionalInterface
    interface Callback {
        /**
         * @param expression the custom expression found in the node's keys
         * @param keys       the words of the text
         * @param node       the keyword node ({"keys": [...], "value": "..."})
         * @return the response, or null when the expression finds nothing
         */
        Object handle(CustomExpression expression, String[] keys, JSONObject node);
    }

}
