/*
 * Finds which expressions of a bot's semantic domains occur in a text. The text is split into
 * blank-separated chunks and then into words by KeywordsSolver, remembering the chunk each word
 * came from. Each expression's keys are searched for as runs of consecutive words, and the best
 * matching key wins for that expression. The chunks after that key can become a parameter of the
 * answered uri. All matches are collected into a DomainMatchList and sorted. Apart from the lazily
 * created singleton, nothing is stored between calls.
 */
package com.sytevik.server.bot.engine.ai.semantic.controllers.domain;

import com.sytevik.server.bot.engine.ai.semantic.elements.KeywordsSolver;
import com.sytevik.server.bot.engine.workspace.bot.BotUri;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches a text against the semantic domains of a bot (ontologies/domains/&lt;lang&gt;/&lt;name&gt;.json).
 * A domain is a JSON array of expressions (the shape of ModelAiOntology.Expression):
 * <pre>
 * [{"keys": ["book a table for", "reserve a table for"], "params": "people", "value": "book_table"}]
 * </pre>
 * An expression matches when the words of one of its keys are in the text, in that order and
 * next to each other. "value" is the uri answered; when "params" is set, the words of the text
 * after the key become that parameter ("book a table for 4" gives "book_table?people=4"). A
 * "db" parameter ("collection.column", with a dot) is passed under the column name.
 */
public class AiDomainMatcher {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String FLD_KEYS = "keys";
    private static final String FLD_PARAMS = "params";
    private static final String FLD_VALUE = "value";

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private static AiDomainMatcher __instance;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    private AiDomainMatcher() {
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    /**
     * every expression of the domains matching the text, best first (one match per expression)
     */
    public DomainMatchList match(final String text, final Collection<JSONArray> domains) {
        // A null text or null collection gives an empty list, not null.
        final DomainMatchList result = new DomainMatchList();
        if (null == text || null == domains) {
            return result;
        }
        // words of the text, each with the index of the blank-separated chunk it comes from
        final String[] chunks = text.trim().split("\\s+");
        // words and positions are parallel lists: positions.get(n) is the chunk index of
        // words.get(n). A chunk can give several words or none.
        final List<String> words = new ArrayList<>();
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < chunks.length; i++) {
            for (final String word : KeywordsSolver.words(chunks[i])) {
                words.add(word);
                positions.add(i);
            }
        }
        // A text that yields no words cannot match any key.
        if (words.isEmpty()) {
            return result;
        }
        for (final JSONArray domain : domains) {
            // Null domains, and entries that are not JSON objects, are skipped.
            if (null == domain) {
                continue;
            }
            for (int i = 0; i < domain.length(); i++) {
                final JSONObject expression = domain.optJSONObject(i);
                if (null != expression) {
                    final DomainMatch match = match(expression, words, positions, chunks);
                    if (null != match) {
                        result.add(match);
                    }
                }
            }
        }
        // Ordering is left to DomainMatchList.
        result.sort();
        return result;
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private DomainMatch match(final JSONObject expression,
                              final List<String> words,
                              final List<Integer> positions,
                              final String[] chunks) {
        final String value = expression.optString(FLD_VALUE, "").trim();
        final JSONArray keys = expression.optJSONArray(FLD_KEYS);
        // An expression without a value or without a keys array never matches.
        if (value.isEmpty() || null == keys) {
            return null;
        }
        // "restaurant.people" gives "people", "people" stays "people", and "" means the expression
        // takes no parameter.
        final String param_name = paramName(expression.optString(FLD_PARAMS, ""));
        DomainMatch best = null;
        for (int k = 0; k < keys.length(); k++) {
            final String[] key_words = KeywordsSolver.words(keys.optString(k, ""));
            // Only the first occurrence of each key in the text is considered.
            final int end = find(words, key_words);
            if (end < 0) {
                continue;
            }
            final Map<String, Object> params = new LinkedHashMap<>();
            if (!param_name.isEmpty()) {
                // positions maps the key's last word back to its chunk, and the parameter starts
                // at the next chunk. For "book a table for 4", the key "book a table for" ends in
                // chunk 3, so rest is "4". Any text after the key's last word inside that same
                // chunk is not included.
                final String rest = rest(chunks, positions.get(end));
                // Nothing after the key means no parameter, and the uri is built without it.
                if (!rest.isEmpty()) {
                    params.put(param_name, rest);
                }
            }
            final BotUri uri = new BotUri(value);
            uri.params().putAll(params);
            // The key's word count is passed with the uri and params.
            final DomainMatch match = new DomainMatch(uri.toString(), params, key_words.length);
            // The highest score() wins. On equal scores a match with parameters replaces one
            // without, and otherwise the earlier key is kept.
            if (null == best || match.score() > best.score()
                    || (match.score() == best.score() && match.hasMatchParams() && !best.hasMatchParams())) {
                best = match;
            }
        }
        return best;
    }

    /**
     * index in words of the last word of the first place where key_words are found in a row, -1 when
     * they are not
     */
    private static int find(final List<String> words, final String[] key_words) {
        // A blank key gives no words and never matches, nor does a key longer than the text.
        if (key_words.length == 0 || key_words.length > words.size()) {
            return -1;
        }
        // start stops where the key still fits: with 5 words and 2 key words, start runs from 0 to
        // 3.
        for (int start = 0; start + key_words.length <= words.size(); start++) {
            boolean found = true;
            for (int j = 0; j < key_words.length && found; j++) {
                found = words.get(start + j).equals(key_words[j]);
            }
            if (found) {
                // For words [book, a, table, for, 4] and key [a, table], the run starts at 1 and 2
                // is returned.
                return start + key_words.length - 1;
            }
        }
        return -1;
    }

    /**
     * the chunks of the text after the given one, without leading and trailing punctuation
     */
    private static String rest(final String[] chunks, final int last_chunk) {
        final StringBuilder sb = new StringBuilder();
        for (int i = last_chunk + 1; i < chunks.length; i++) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(chunks[i]);
        }
        // Strips leading and trailing characters that are neither letters nor digits, keeping
        // inner punctuation: "4!" gives "4", and "(Rome)." gives "Rome".
        return sb.toString().replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
    }

    private static String paramName(final String params) {
        final String name = params.trim();
        final int dot = name.lastIndexOf('.');
        // lastIndexOf keeps only the part after the last dot: "a.b.c" gives "c".
        return dot > -1 ? name.substring(dot + 1) : name;
    }

    // -------------------------------------------------------------------------
    // s t a t i c
    // -------------------------------------------------------------------------

    public static AiDomainMatcher instance() {
        // Created on the first call; the matcher keeps no per-call state, so one instance serves
        // all callers.
        if (null == __instance) {
            __instance = new AiDomainMatcher();
        }
        return __instance;
    }

}
