/*
 * Turns texts into normalized word sets and scores expressions by how many of their words the text
 * contains, with every word required. The first matchKeywords answers yes or no for a list of
 * expressions; the second picks the best keyword node of a JSON array and falls back to a Callback
 * for custom keys. words feeds both wordSet for texts and score for expressions, and contains
 * handles trailing-'*' prefixes. Besides its lazily created instance, the class keeps no state.
 */
package com.sytevik.server.bot.engine.ai.semantic.elements;

import com.sytevik.server.bot.engine.ai.semantic.elements.custom.CustomExpression;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Matches texts against keyword expressions (see IKeywordConstants for the formats).
 * Words are compared lower-cased and without accents, punctuation being a separator:
 * "¿Dónde está el ascensor?" has the words donde, esta, el, ascensor.
 */
public class KeywordsSolver implements IKeywordConstants {

    // -------------------------------------------------------------------------
    // c o n s t a n t s
    // -------------------------------------------------------------------------

    private static final String WILDCARD = "*";
    /**
     * Everything except letters, digits and '*' separates words, so "book*" stays one word while
     * "it's" gives "it" and "s".
     */
    private static final Pattern NOT_WORD = Pattern.compile("[^\\p{L}\\p{N}*]+");
    /**
     * NFD decomposition turns accents into separate combining marks, which this pattern removes,
     * so "está" becomes "esta".
     */
    private static final Pattern DIACRITICS = Pattern.compile("\\p{M}+");

    // -------------------------------------------------------------------------
    // f i e l d s
    // -------------------------------------------------------------------------

    private static KeywordsSolver __instance;

    // -------------------------------------------------------------------------
    // c o n s t r u c t o r
    // -------------------------------------------------------------------------

    private KeywordsSolver() {
    }

    // -------------------------------------------------------------------------
    // p u b l i c
    // -------------------------------------------------------------------------

    /**
     * true when at least one expression matches the text
     */
    public boolean matchKeywords(final String text, final String[] expressions) {
        // A null or empty list, or a text with no words, returns false without scoring anything.
        if (null != expressions && expressions.length > 0) {
            final Set<String> words = wordSet(text);
            if (!words.isEmpty()) {
                for (final String expression : expressions) {
                    // An expression scores 0 when it has no words or when the text lacks one of
                    // them.
                    if (score(words, expression) > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Looks for the node whose keys best match the text (the matching expression with most words;
     * on a tie the first node) and returns its value. When no key matches, the custom expressions
     * of the nodes are handed, in order, to the callback with the words of the text: the first
     * non-null answer is returned. Returns null when nothing matches.
     */
    public Object matchKeywords(final String text, final JSONArray keywords, final Callback callback) {
        if (null == keywords || null == text) {
            return null;
        }
        // The word set is built once and reused for every key of every node.
        final Set<String> words = wordSet(text);
        JSONObject best = null;
        int best_score = 0;
        final List<Object[]> customs = new ArrayList<>();
        for (int i = 0; i < keywords.length(); i++) {
            final JSONObject node = keywords.optJSONObject(i);
            final JSONArray keys = null != node ? node.optJSONArray(FLD_KEYS) : null;
            if (null == keys) {
                continue;
            }
            for (int k = 0; k < keys.length(); k++) {
                final String key = keys.optString(k, "");
                // A key that parses as a custom expression is never scored; it is only kept with
                // its node, in array order, for the callback step.
                final CustomExpression expression = new CustomExpression(key);
                if (expression.isValid()) {
                    customs.add(new Object[]{expression, node});
                } else {
                    final int score = score(words, key);
                    // The strict comparison keeps the earlier node on a tie: if "menu" scores 1 in
                    // the first node and 1 in a later node, the first wins, while a later "wine
                    // menu" scoring 2 replaces it.
                    if (score > best_score) {
                        best_score = score;
                        best = node;
                    }
                }
            }
        }
        if (null != best) {
            // A matched node with no value returns "", not null, so the callback step is still
            // skipped.
            return getValue(best);
        }
        if (null != callback && !customs.isEmpty()) {
            // The callback gets the raw text split on whitespace, with case, accents and
            // punctuation kept; a blank text gives one empty word.
            final String[] text_words = text.trim().split("\\s+");
            for (final Object[] custom : customs) {
                final Object response = callback.handle((CustomExpression) custom[0], text_words, (JSONObject) custom[1]);
                if (null != response) {
                    return response;
                }
            }
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // s t a t i c
    // -------------------------------------------------------------------------

    public static KeywordsSolver instance() {
        // Creates the shared instance on the first call; the solver has no fields, so every caller
        // gets the same stateless object.
        if (null == __instance) {
            __instance = new KeywordsSolver();
        }
        return __instance;
    }

    /**
     * the "value" of a keyword node ("" when missing)
     */
    public static String getValue(final JSONObject node) {
        return null != node ? node.optString(FLD_VALUE, "") : "";
    }

    /**
     * The words of a text, lower-cased and without accents, in order ('*' is kept for
     * expressions).
     */
    public static String[] words(final String text) {
        if (null == text) {
            return new String[0];
        }
        // For example, "¿Dónde está el ascensor?" is decomposed, stripped of marks, lower-cased
        // and split into donde, esta, el, ascensor; a lone "*" token is dropped, so "* menu"
        // yields only menu.
        final String plain = DIACRITICS.matcher(Normalizer.normalize(text, Normalizer.Form.NFD)).replaceAll("");
        final List<String> result = new ArrayList<>();
        for (final String word : NOT_WORD.split(plain.toLowerCase(Locale.ROOT))) {
            if (!word.isEmpty() && !word.equals(WILDCARD)) {
                result.add(word);
            }
        }
        return result.toArray(new String[0]);
    }

    // -------------------------------------------------------------------------
    // p r i v a t e
    // -------------------------------------------------------------------------

    private static Set<String> wordSet(final String text) {
        final Set<String> result = new HashSet<>();
        for (final String word : words(text)) {
            // Any '*' typed in the text is removed, so text words are plain and only expression
            // words keep the wildcard.
            result.add(word.replace(WILDCARD, ""));
        }
        return result;
    }

    /**
     * number of words of the expression when all are in the text, 0 otherwise
     */
    private static int score(final Set<String> text_words, final String expression) {
        final String[] expression_words = words(expression);
        // An expression made only of separators or "*" has no words and never matches.
        if (expression_words.length == 0) {
            return 0;
        }
        for (final String word : expression_words) {
            if (!contains(text_words, word)) {
                return 0;
            }
        }
        // The score counts the expression's words, so "open* hours" against "opening hours" scores
        // 2.
        return expression_words.length;
    }

    private static boolean contains(final Set<String> text_words, final String word) {
        // A word ending with '*' matches any text word it starts, so "reserv*" matches
        // "reservation".
        if (word.endsWith(WILDCARD)) {
            final String prefix = word.replace(WILDCARD, "");
            // A word such as "**" leaves an empty prefix and matches any text that has at least
            // one word.
            if (prefix.isEmpty()) {
                return !text_words.isEmpty();
            }
            for (final String text_word : text_words) {
                if (text_word.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }
        // A '*' inside a word is dropped before the exact lookup, so "a*b" must equal "ab".
        return text_words.contains(word.replace(WILDCARD, ""));
    }

}
