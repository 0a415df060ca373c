/*
 * Parses a keyword key against a strict pattern once, in the constructor. A key that does not fit
 * leaves all three parts empty and isValid false, which is how KeywordsSolver tells custom keys
 * apart from word expressions.
 */
package com.sytevik.server.bot.engine.ai.semantic.elements.custom;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A keyword key that queries the bot's database instead of matching words:
 * "{collection.field}" or "{collection.field op}" with op one of == != &lt; &lt;= &gt; &gt;= (default
 * ==). For example "{products.name}" matches a text when a word of it equals the "name" of a
 * document of the bot collection "products".
 */
public class CustomExpression {

    private static final String DEFAULT_OPERATOR = "==";
    /**
     * Spaces are allowed after '{', around the operator and before '}', but not around the dot: "{
     * products.price >= }" gives products, price and >=, while "{products. price}" is not a custom
     * expression.
     */
    private static final Pattern PATTERN = Pattern.compile(
            "^\\{\\s*([A-Za-z_][A-Za-z0-9_]*)\\.([A-Za-z_][A-Za-z0-9_]*)\\s*(==|!=|<=|>=|<|>)?\\s*}$");

    private final String _collection;
    private final String _field;
    private final String _operator;

    public CustomExpression(final String text) {
        final Matcher matcher = PATTERN.matcher(null != text ? text.trim() : "");
        if (matcher.matches()) {
            _collection = matcher.group(1);
            _field = matcher.group(2);
            _operator = null != matcher.group(3) ? matcher.group(3) : DEFAULT_OPERATOR;
        } else {
            _collection = "";
            _field = "";
            _operator = "";
        }
    }

    /**
     * true when the text was a custom expression
     */
    public boolean isValid() {
        return !_collection.isEmpty() && !_field.isEmpty();
    }

    public String collection() {
        return _collection;
    }

    public String field() {
        return _field;
    }

    public String operator() {
        return _operator;
    }

}
