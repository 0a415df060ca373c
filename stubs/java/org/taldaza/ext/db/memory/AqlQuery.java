/*
 * Runs the query text in memory against table snapshots, turning each expression into a function
 * of the row. The grammar is narrower than the server's AQL: it has no LET, COLLECT, DISTINCT or
 * arithmetic, and LENGTH is its only function. Anything outside it fails with an
 * IllegalArgumentException and is not run.
 */
package org.taldaza.ext.db.memory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.taldaza.ext.db.model.MapDocument;

/**
 * Stand-in for the document database server: parses and runs the query grammar the project sends
 * ("FOR v IN coll|WITHIN(coll, lat, lon, radius[, distanceName])", then FILTER, SORT e [ASC|DESC], ...,
 * LIMIT [offset,] count in any order, then RETURN e; == != < <= > >= IN NOT IN, && || ! AND OR NOT, LENGTH(),
 * @bind parameters, strings, numbers, true/false/null, [lists] and paths v.a.b, v.a[*].b, v.a[0]).
 * Anything else fails with an error naming the query.
 */
final class AqlQuery {

    private static final double EARTH_RADIUS_MT = 6371000D;

    private final String _text;
    private final Map<String, Object> _bind;
    private final List<Token> _tokens;
    private int _pos;
    private String _var;

    private AqlQuery(final String text, final Map<String, Object> bind) {
        _text = text;
        _bind = bind;
        _tokens = tokenize(text);
    }

    /**
     * Runs the query on the database; gives the values RETURN yields, in order.
     */
    static List<Object> run(final MemoryDatabase db, final String text, final Map<String, Object> bind) {
        if (null == text || text.trim().isEmpty()) {
            throw new IllegalArgumentException("empty query");
        }
        return new AqlQuery(text, bind).execute(db);
    }

    // ------------------------------------------------------------------------
    //                      e x e c u t i o n
    // ------------------------------------------------------------------------

    private List<Object> execute(final MemoryDatabase db) {
        this.keyword("FOR");
        _var = this.name();
        this.keyword("IN");
        List<Object> rows;
        if (this.isKeyword("WITHIN") && this.peek(1).is("(")) {
            _pos++;
            rows = this.within(db);
        } else {
            rows = new ArrayList<>(db.table(this.collectionName()).snapshot());
        }
        while (true) {
            if (this.acceptKeyword("FILTER")) {
                final Function<Object, Object> filter = this.expression();
                final List<Object> kept = new ArrayList<>();
                for (final Object row : rows) {
                    if (Values.truth(filter.apply(row))) {
                        kept.add(row);
                    }
                }
                rows = kept;
            } else if (this.acceptKeyword("SORT")) {
                Comparator<Object> order = null;
                do {
                    final Function<Object, Object> key = this.expression();
                    final boolean desc = this.acceptKeyword("DESC");
                    if (!desc) {
                        this.acceptKeyword("ASC");
                    }
                    final Comparator<Object> item = (a, b) -> Values.compare(key.apply(a), key.apply(b));
                    final Comparator<Object> directed = desc ? item.reversed() : item;
                    order = null == order ? directed : order.thenComparing(directed);
                } while (this.accept(","));
                rows.sort(order);
            } else if (this.acceptKeyword("LIMIT")) {
                int offset = 0;
                int count = this.integer(this.expression().apply(null));
                if (this.accept(",")) {
                    offset = count;
                    count = this.integer(this.expression().apply(null));
                }
                rows = new ArrayList<>(rows.subList(Math.min(offset, rows.size()), Math.min(offset + count, rows.size())));
            } else if (this.acceptKeyword("RETURN")) {
                final Function<Object, Object> value = this.expression();
                if (_pos < _tokens.size()) {
                    throw this.error("unexpected '" + this.peek(0).text + "' after RETURN");
                }
                final List<Object> response = new ArrayList<>();
                for (final Object row : rows) {
                    response.add(value.apply(row));
                }
                return response;
            } else {
                // The server also accepts clauses such as LET, COLLECT, UPDATE or REMOVE, but here
                // they end with this error. RETURN DISTINCT fails too, because DISTINCT is read as
                // an unknown name.
                throw this.error(_pos < _tokens.size() ? "unsupported '" + this.peek(0).text + "'" : "RETURN missing");
            }
        }
    }

    /**
     * The documents of a geo-indexed collection within radius metres of (lat, lon), nearest first, each a copy
     * with its distance in the named attribute (when one is given).
     */
    private List<Object> within(final MemoryDatabase db) {
        this.expect("(");
        final String collection = this.collectionName();
        final List<Object> args = new ArrayList<>();
        while (this.accept(",")) {
            args.add(this.expression().apply(null));
        }
        this.expect(")");
        if (args.size() < 3 || args.size() > 4 || !(args.get(0) instanceof Number)
                || !(args.get(1) instanceof Number) || !(args.get(2) instanceof Number)) {
            throw this.error("WITHIN takes (collection, lat, lon, radius[, distanceName]) with numbers");
        }
        final double lat = ((Number) args.get(0)).doubleValue();
        final double lon = ((Number) args.get(1)).doubleValue();
        final double radius = ((Number) args.get(2)).doubleValue();
        final Object distanceName = args.size() > 3 ? args.get(3) : null;
        final Table table = db.table(collection);
        final Table.Index index = table.geoIndex();
        final List<Object[]> found = new ArrayList<>();
        for (final MapDocument document : table.snapshot()) {
            final double[] location = index.location(document);
            if (null != location) {
                final double distance = distance(lat, lon, location[0], location[1]);
                if (distance <= radius) {
                    found.add(new Object[]{distance, document});
                }
            }
        }
        found.sort(Comparator.comparingDouble(item -> (Double) item[0]));
        final List<Object> response = new ArrayList<>();
        for (final Object[] item : found) {
            if (distanceName instanceof String && !((String) distanceName).isEmpty()) {
                final MapDocument copy = Values.toDocument(item[1]);
                copy.put((String) distanceName, item[0]);
                response.add(copy);
            } else {
                response.add(item[1]);
            }
        }
        return response;
    }

    private static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dlat = Math.toRadians(lat2 - lat1);
        final double dlon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dlat / 2) * Math.sin(dlat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dlon / 2) * Math.sin(dlon / 2);
        return 2 * EARTH_RADIUS_MT * Math.asin(Math.min(1D, Math.sqrt(a)));
    }

    // ------------------------------------------------------------------------
    //                      e x p r e s s i o n s
    // ------------------------------------------------------------------------

    private Function<Object, Object> expression() {
        Function<Object, Object> left = this.and();
        while (this.accept("||") || this.acceptKeyword("OR")) {
            final Function<Object, Object> a = left;
            final Function<Object, Object> b = this.and();
            left = row -> Values.truth(a.apply(row)) || Values.truth(b.apply(row));
        }
        return left;
    }

    private Function<Object, Object> and() {
        Function<Object, Object> left = this.not();
        while (this.accept("&&") || this.acceptKeyword("AND")) {
            final Function<Object, Object> a = left;
            final Function<Object, Object> b = this.not();
            left = row -> Values.truth(a.apply(row)) && Values.truth(b.apply(row));
        }
        return left;
    }

    private Function<Object, Object> not() {
        // In the server's AQL, unary NOT binds tighter than a comparison. Here NOT wraps the whole
        // comparison that follows, so NOT a == b reads as NOT (a == b).
        if (this.accept("!") || (this.isKeyword("NOT") && !this.peek(1).isKeyword("IN") && this.acceptKeyword("NOT"))) {
            final Function<Object, Object> a = this.not();
            return row -> !Values.truth(a.apply(row));
        }
        return this.comparison();
    }

    private Function<Object, Object> comparison() {
        final Function<Object, Object> a = this.primary();
        final Token token = this.peek(0);
        final String op;
        if (token.isAny("==", "!=", "<", "<=", ">", ">=")) {
            op = token.text;
            _pos++;
        } else if (token.isKeyword("IN")) {
            op = "IN";
            _pos++;
        } else if (token.isKeyword("NOT") && this.peek(1).isKeyword("IN")) {
            op = "NOT IN";
            _pos += 2;
        } else {
            return a;
        }
        final Function<Object, Object> b = this.primary();
        switch (op) {
            case "==":
                return row -> Values.same(a.apply(row), b.apply(row));
            case "!=":
                return row -> !Values.same(a.apply(row), b.apply(row));
            case "<":
                return row -> Values.compare(a.apply(row), b.apply(row)) < 0;
            case "<=":
                return row -> Values.compare(a.apply(row), b.apply(row)) <= 0;
            case ">":
                return row -> Values.compare(a.apply(row), b.apply(row)) > 0;
            case ">=":
                return row -> Values.compare(a.apply(row), b.apply(row)) >= 0;
            case "IN":
                return row -> in(a.apply(row), b.apply(row));
            default:
                return row -> !in(a.apply(row), b.apply(row));
        }
    }

    private static boolean in(final Object value, final Object list) {
        return list instanceof List && Values.contains((List<?>) list, value);
    }

    private Function<Object, Object> primary() {
        final Token token = this.next();
        if (token.is("(")) {
            final Function<Object, Object> inner = this.expression();
            this.expect(")");
            return inner;
        }
        // The server accepts unary minus before any operand. Here it is read only before a number
        // literal, so -@x or -t1.a fails with unexpected '-'.
        if (token.is("-") && this.peek(0).type == Type.NUMBER) {
            final Number number = (Number) this.next().value;
            final Object negative = number instanceof Long ? (Object) (-number.longValue()) : (Object) (-number.doubleValue());
            return row -> negative;
        }
        if (token.is("[")) {
            final List<Function<Object, Object>> items = new ArrayList<>();
            if (!this.accept("]")) {
                do {
                    items.add(this.expression());
                } while (this.accept(","));
                this.expect("]");
            }
            return row -> {
                final List<Object> response = new ArrayList<>();
                for (final Function<Object, Object> item : items) {
                    response.add(item.apply(row));
                }
                return response;
            };
        }
        if (token.type == Type.BIND) {
            final Object value = this.bind(token.text);
            return row -> value;
        }
        if (token.type == Type.STRING || token.type == Type.NUMBER) {
            return row -> token.value;
        }
        if (token.type == Type.NAME) {
            final String upper = token.text.toUpperCase(Locale.ROOT);
            if (upper.equals("TRUE") || upper.equals("FALSE")) {
                final Boolean value = upper.equals("TRUE");
                return row -> value;
            }
            if (upper.equals("NULL")) {
                return row -> null;
            }
            if (this.peek(0).is("(")) {
                // Only LENGTH is supported here. Every other function the server offers, such as
                // CONCAT or DISTANCE, fails with this error.
                if (!upper.equals("LENGTH")) {
                    throw this.error("unsupported function " + token.text);
                }
                _pos++;
                final Function<Object, Object> arg = this.expression();
                this.expect(")");
                return row -> length(arg.apply(row));
            }
            if (token.text.equals(_var)) {
                return this.path();
            }
            throw this.error("unknown name '" + token.text + "'");
        }
        throw this.error("unexpected '" + token.text + "'");
    }

    /**
     * The steps after the loop variable: .name, [*] (the rest applies to every element), [index].
     */
    private Function<Object, Object> path() {
        final List<Object> steps = new ArrayList<>();
        while (true) {
            if (this.accept(".")) {
                steps.add(this.next().text);
            } else if (this.peek(0).is("[") && this.peek(1).is("*") && this.peek(2).is("]")) {
                _pos += 3;
                steps.add(Boolean.TRUE);
            } else if (this.accept("[")) {
                steps.add(this.expression());
                this.expect("]");
            } else {
                break;
            }
        }
        return row -> {
            Object value = row;
            boolean expanded = false;
            for (final Object step : steps) {
                if (Boolean.TRUE.equals(step)) {
                    value = value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
                    expanded = true;
                } else if (expanded) {
                    final List<Object> response = new ArrayList<>();
                    for (final Object item : (List<?>) value) {
                        response.add(step(item, step, row));
                    }
                    value = response;
                } else {
                    value = step(value, step, row);
                }
            }
            return value;
        };
    }

    @SuppressWarnings("unchecked")
    private static Object step(final Object value, final Object step, final Object row) {
        if (step instanceof String) {
            return Values.step(value, (String) step);
        }
        final Object index = ((Function<Object, Object>) step).apply(row);
        if (index instanceof Number) {
            return Values.step(value, "[" + ((Number) index).intValue() + "]");
        }
        return null != index ? Values.step(value, index.toString()) : null;
    }

    private static Object length(final Object value) {
        if (value instanceof Collection) {
            return (long) ((Collection<?>) value).size();
        }
        if (value instanceof Map) {
            return (long) ((Map<?, ?>) value).size();
        }
        if (value instanceof String) {
            return (long) ((String) value).length();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof Number) {
            return (long) Values.toJson(value).length();
        }
        return 0L;
    }

    // ------------------------------------------------------------------------
    //                      p a r s e r
    // ------------------------------------------------------------------------

    private Object bind(final String name) {
        // A missing parameter fails here as it does on the server. A parameter that is passed but
        // never used is ignored here, whereas the server refuses the query.
        if (null == _bind || !_bind.containsKey(name)) {
            throw this.error("bind parameter '" + name + "' missing");
        }
        return Values.normalize(_bind.get(name));
    }

    private String collectionName() {
        final Token token = this.next();
        if (token.type == Type.NAME) {
            return token.text;
        }
        if (token.type == Type.BIND && token.text.startsWith("@")) {
            // A @@coll collection parameter is looked up under the key coll, without the @. The
            // server looks it up under @coll.
            return String.valueOf(this.bind(token.text.substring(1)));
        }
        throw this.error("collection name expected, found '" + token.text + "'");
    }

    private int integer(final Object value) {
        if (!(value instanceof Number)) {
            throw this.error("LIMIT takes numbers");
        }
        return Math.max(0, ((Number) value).intValue());
    }

    private String name() {
        final Token token = this.next();
        if (token.type != Type.NAME) {
            throw this.error("name expected, found '" + token.text + "'");
        }
        return token.text;
    }

    private Token peek(final int ahead) {
        return _pos + ahead < _tokens.size() ? _tokens.get(_pos + ahead) : Token.END;
    }

    private Token next() {
        final Token token = this.peek(0);
        if (token == Token.END) {
            throw this.error("unexpected end");
        }
        _pos++;
        return token;
    }

    private boolean accept(final String symbol) {
        if (this.peek(0).is(symbol)) {
            _pos++;
            return true;
        }
        return false;
    }

    private void expect(final String symbol) {
        if (!this.accept(symbol)) {
            throw this.error("'" + symbol + "' expected");
        }
    }

    private boolean isKeyword(final String keyword) {
        return this.peek(0).isKeyword(keyword);
    }

    private boolean acceptKeyword(final String keyword) {
        if (this.isKeyword(keyword)) {
            _pos++;
            return true;
        }
        return false;
    }

    private void keyword(final String keyword) {
        if (!this.acceptKeyword(keyword)) {
            throw this.error(keyword + " expected");
        }
    }

    private IllegalArgumentException error(final String message) {
        return new IllegalArgumentException("query not supported (" + message + ", token " + _pos + "): " + _text);
    }

    // ------------------------------------------------------------------------
    //                      t o k e n s
    // ------------------------------------------------------------------------

    private enum Type {NAME, BIND, STRING, NUMBER, SYMBOL}

    private static final class Token {

        static final Token END = new Token(Type.SYMBOL, "", null);

        final Type type;
        final String text;
        final Object value;

        Token(final Type type, final String text, final Object value) {
            this.type = type;
            this.text = text;
            this.value = value;
        }

        boolean is(final String symbol) {
            return type == Type.SYMBOL && text.equals(symbol);
        }

        boolean isAny(final String... symbols) {
            for (final String symbol : symbols) {
                if (this.is(symbol)) {
                    return true;
                }
            }
            return false;
        }

        boolean isKeyword(final String keyword) {
            return type == Type.NAME && text.equalsIgnoreCase(keyword);
        }
    }

    private List<Token> tokenize(final String text) {
        final List<Token> response = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            final char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '@') {
                int end = i + 1;
                if (end < text.length() && text.charAt(end) == '@') {
                    end++;
                }
                final int start = end;
                while (end < text.length() && isNamePart(text.charAt(end))) {
                    end++;
                }
                if (end == start) {
                    throw new IllegalArgumentException("query not supported (bad bind parameter at " + i + "): " + text);
                }
                response.add(new Token(Type.BIND, text.substring(i + 1, end), null));
                i = end;
            } else if (c == '\'' || c == '"') {
                final StringBuilder value = new StringBuilder();
                int end = i + 1;
                while (end < text.length() && text.charAt(end) != c) {
                    char v = text.charAt(end);
                    if (v == '\\' && end + 1 < text.length()) {
                        v = text.charAt(++end);
                        v = v == 'n' ? '\n' : v == 't' ? '\t' : v == 'r' ? '\r' : v;
                    }
                    value.append(v);
                    end++;
                }
                if (end >= text.length()) {
                    throw new IllegalArgumentException("query not supported (unclosed string at " + i + "): " + text);
                }
                response.add(new Token(Type.STRING, value.toString(), value.toString()));
                i = end + 1;
            } else if (Character.isDigit(c)) {
                int end = i;
                while (end < text.length() && Character.isDigit(text.charAt(end))) {
                    end++;
                }
                boolean decimal = false;
                if (end + 1 < text.length() && text.charAt(end) == '.' && Character.isDigit(text.charAt(end + 1))) {
                    decimal = true;
                    end++;
                    while (end < text.length() && Character.isDigit(text.charAt(end))) {
                        end++;
                    }
                }
                final String number = text.substring(i, end);
                response.add(new Token(Type.NUMBER, number, decimal ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number)));
                i = end;
            } else if (c == '`') {
                final int end = text.indexOf('`', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("query not supported (unclosed name at " + i + "): " + text);
                }
                response.add(new Token(Type.NAME, text.substring(i + 1, end), null));
                i = end + 1;
            } else if (isNamePart(c)) {
                int end = i;
                while (end < text.length() && isNamePart(text.charAt(end))) {
                    end++;
                }
                response.add(new Token(Type.NAME, text.substring(i, end), null));
                i = end;
            } else {
                final String two = i + 1 < text.length() ? text.substring(i, i + 2) : "";
                if (two.equals("==") || two.equals("!=") || two.equals("<=") || two.equals(">=")
                        || two.equals("&&") || two.equals("||")) {
                    response.add(new Token(Type.SYMBOL, two, null));
                    i += 2;
                } else if ("<>!()[],.*-".indexOf(c) >= 0) {
                    response.add(new Token(Type.SYMBOL, String.valueOf(c), null));
                    i++;
                } else {
                    throw new IllegalArgumentException("query not supported (unexpected '" + c + "' at " + i + "): " + text);
                }
            }
        }
        return response;
    }

    private static boolean isNamePart(final char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$';
    }
}
