package org.taldaza.ext.db.memory;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.taldaza.ext.db.model.MapDocument;
import org.taldaza.ext.db.model.MapDocumentWrapper;

/**
 * Stand-in for the document database: the JSON value rules of the in-process store (deep copies, attribute paths,
 * equality and ordering of values), shared by the documents, the collections and the query evaluator.
 */
public final class Values {

    private Values() {
    }

    // ------------------------------------------------------------------------
    //                      c o p i e s
    // ------------------------------------------------------------------------

    /**
     * A deep copy made of MapDocument (objects), ArrayList (arrays), String, Number, Boolean and null.
     */
    public static Object normalize(final Object value) {
        if (null == value || JSONObject.NULL.equals(value)) {
            return null;
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character || value instanceof Enum) {
            return value.toString();
        }
        if (value instanceof MapDocumentWrapper) {
            return normalize(((MapDocumentWrapper) value).mapDocument());
        }
        if (value instanceof Map) {
            final MapDocument response = new MapDocument();
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                response.put(String.valueOf(entry.getKey()), normalize(entry.getValue()));
            }
            return response;
        }
        if (value instanceof JSONObject) {
            final JSONObject json = (JSONObject) value;
            final MapDocument response = new MapDocument();
            for (final String key : json.keySet()) {
                response.put(key, normalize(json.opt(key)));
            }
            return response;
        }
        if (value instanceof JSONArray) {
            final List<Object> response = new ArrayList<>();
            for (final Object item : (JSONArray) value) {
                response.add(normalize(item));
            }
            return response;
        }
        if (value instanceof Collection) {
            final List<Object> response = new ArrayList<>();
            for (final Object item : (Collection<?>) value) {
                response.add(normalize(item));
            }
            return response;
        }
        if (value.getClass().isArray()) {
            final List<Object> response = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                response.add(normalize(Array.get(value, i)));
            }
            return response;
        }
        final Object wrapped = JSONObject.wrap(value);
        if (wrapped instanceof JSONObject || wrapped instanceof JSONArray) {
            return normalize(wrapped);
        }
        return value.toString();
    }

    /**
     * The document form of an item: a JSON object text, a map, a JSONObject or a wrapper; null and blank text give
     * an empty document.
     */
    public static MapDocument toDocument(final Object item) {
        if (null == item) {
            return new MapDocument();
        }
        if (item instanceof String) {
            final String text = ((String) item).trim();
            return text.isEmpty() ? new MapDocument() : (MapDocument) normalize(new JSONObject(text));
        }
        final Object value = normalize(item);
        if (value instanceof MapDocument) {
            return (MapDocument) value;
        }
        if (value instanceof String) {
            return toDocument(value);
        }
        throw new IllegalArgumentException("not a document: " + item);
    }

    /**
     * The JSON text of a value (objects, arrays, strings, numbers, booleans, null).
     */
    public static String toJson(final Object value) {
        final Object normal = normalize(value);
        if (normal instanceof Map) {
            return new JSONObject((Map<?, ?>) normal).toString();
        }
        if (normal instanceof Collection) {
            return new JSONArray((Collection<?>) normal).toString();
        }
        return JSONObject.valueToString(normal);
    }

    // ------------------------------------------------------------------------
    //                      p a t h s
    // ------------------------------------------------------------------------

    /**
     * The value at a path of an equality map or a sort: "a.b.c"; "a[*].b" gives the array of b of every element of
     * a; "a[2]" an element.
     */
    static Object path(final Object document, final String path) {
        Object value = document;
        boolean expanded = false;
        for (final String step : steps(path)) {
            if ("[*]".equals(step)) {
                value = value instanceof List ? new ArrayList<>((List<?>) value) : new ArrayList<>();
                if (expanded) {
                    value = flatten((List<?>) value);
                }
                expanded = true;
            } else if (expanded) {
                final List<Object> response = new ArrayList<>();
                for (final Object item : (List<?>) value) {
                    response.add(step(item, step));
                }
                value = response;
            } else {
                value = step(value, step);
            }
        }
        return value;
    }

    /**
     * One attribute ("name") or index ("[3]", negative from the end) of a value; anything else gives null.
     */
    static Object step(final Object value, final String step) {
        if (step.startsWith("[") && step.endsWith("]")) {
            if (value instanceof List) {
                final List<?> list = (List<?>) value;
                int index = Integer.parseInt(step.substring(1, step.length() - 1).trim());
                index = index < 0 ? list.size() + index : index;
                return index >= 0 && index < list.size() ? list.get(index) : null;
            }
            return null;
        }
        return value instanceof Map ? ((Map<?, ?>) value).get(step) : null;
    }

    private static List<String> steps(final String path) {
        final List<String> response = new ArrayList<>();
        final StringBuilder name = new StringBuilder();
        for (int i = 0; i < path.length(); i++) {
            final char c = path.charAt(i);
            if (c == '.' || c == '[') {
                if (name.length() > 0) {
                    response.add(name.toString());
                    name.setLength(0);
                }
                if (c == '[') {
                    final int end = path.indexOf(']', i);
                    if (end < 0) {
                        throw new IllegalArgumentException("bad attribute path: " + path);
                    }
                    response.add(path.substring(i, end + 1).replace(" ", ""));
                    i = end;
                }
            } else {
                name.append(c);
            }
        }
        if (name.length() > 0) {
            response.add(name.toString());
        }
        return response;
    }

    private static List<Object> flatten(final List<?> list) {
        final List<Object> response = new ArrayList<>();
        for (final Object item : list) {
            if (item instanceof List) {
                response.addAll((List<?>) item);
            } else {
                response.add(item);
            }
        }
        return response;
    }

    /**
     * Equality map test: every path holds the value; a path with [*] holds it when any element does.
     */
    static boolean matches(final Map<String, Object> document, final Map<String, Object> equal) {
        if (null != equal) {
            for (final Map.Entry<String, Object> entry : equal.entrySet()) {
                final Object expected = normalize(entry.getValue());
                final Object actual = path(document, entry.getKey());
                if (entry.getKey().contains("[*]")) {
                    if (!(actual instanceof List) || !contains((List<?>) actual, expected)) {
                        return false;
                    }
                } else if (!same(actual, expected)) {
                    return false;
                }
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------
    //                      c o m p a r i s o n
    // ------------------------------------------------------------------------

    static boolean same(final Object a, final Object b) {
        return compare(a, b) == 0;
    }

    static boolean contains(final List<?> list, final Object value) {
        for (final Object item : list) {
            if (same(item, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Order of values: null < booleans < numbers < strings < arrays < objects; arrays element by element, objects
     * attribute by attribute.
     */
    static int compare(final Object a, final Object b) {
        final int ta = rank(a);
        final int tb = rank(b);
        if (ta != tb) {
            return Integer.compare(ta, tb);
        }
        switch (ta) {
            case 0:
                return 0;
            case 1:
                return Boolean.compare((Boolean) a, (Boolean) b);
            case 2:
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                // Strings order by Java's UTF-16 code units, so "B" sorts before "a". ArangoDB
                // orders strings by ICU collation, where "a" comes before "B".
                return a.toString().compareTo(b.toString());
            case 4: {
                final List<?> la = (List<?>) a;
                final List<?> lb = (List<?>) b;
                for (int i = 0; i < Math.max(la.size(), lb.size()); i++) {
                    final int c = compare(i < la.size() ? la.get(i) : null, i < lb.size() ? lb.get(i) : null);
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
            default: {
                final Map<?, ?> ma = (Map<?, ?>) a;
                final Map<?, ?> mb = (Map<?, ?>) b;
                // Each object's own sorted names are walked in step, so {a:1} sorts before {b:1}
                // because "a" < "b". ArangoDB instead walks the merged sorted names of both
                // objects and counts a missing attribute as null. There, 1 against null at "a"
                // makes {a:1} the greater.
                final Iterator<?> ia = ma.keySet().stream().map(String::valueOf).sorted().iterator();
                final Iterator<?> ib = mb.keySet().stream().map(String::valueOf).sorted().iterator();
                while (ia.hasNext() || ib.hasNext()) {
                    final Object ka = ia.hasNext() ? ia.next() : null;
                    final Object kb = ib.hasNext() ? ib.next() : null;
                    int c = compare(ka, kb);
                    if (c == 0) {
                        c = compare(ma.get(ka), mb.get(kb));
                    }
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        }
    }

    private static int rank(final Object value) {
        if (null == value) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof List) {
            return 4;
        }
        if (value instanceof Map) {
            return 5;
        }
        return 3;
    }

    /**
     * Truth of a FILTER value: null, false, 0 and "" are false; arrays and objects are true.
     */
    static boolean truth(final Object value) {
        if (null == value) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0D;
        }
        if (value instanceof String) {
            return !((String) value).isEmpty();
        }
        return true;
    }

}
