package org.taldaza.commons.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): reads a (dotted) property path from maps, JSON
 * values and beans, and tells plain value types, written from the project's callers.
 */
public class BeanUtils {

    public static class PrimitiveClasses {

        private static final Set<Class<?>> CLASSES = Set.of(
                String.class, Boolean.class, Character.class, Byte.class, Short.class, Integer.class, Long.class,
                Float.class, Double.class, java.math.BigDecimal.class, java.math.BigInteger.class);

        private PrimitiveClasses() {
        }

        /**
         * True for the primitive types, their wrappers, String and the big numbers.
         */
        public static boolean isPrimitive(final Class<?> aclass) {
            return null != aclass && (aclass.isPrimitive() || CLASSES.contains(aclass));
        }
    }

    private BeanUtils() {
    }

    /**
     * The value at path ("a.b.0.c"): map entries, JSON keys, list/array positions, then getters (getX/isX/x) and
     * public fields of beans. Throws when a step does not exist.
     */
    public static Object getValue(final Object bean, final String path) throws Exception {
        if (null == path) {
            throw new IllegalArgumentException("null path");
        }
        Object current = bean;
        for (final String name : path.split("\\.")) {
            current = step(current, name, path);
        }
        return current;
    }

    /**
     * True when value is of a plain value type (see PrimitiveClasses) or a Date.
     */
    public static boolean isPrimitiveClass(final Object value) {
        return null != value && (PrimitiveClasses.isPrimitive(value.getClass()) || value instanceof Date);
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static Object step(final Object current, final String name, final String path) throws Exception {
        if (null == current) {
            throw new NoSuchFieldException("'" + name + "' of null in path '" + path + "'");
        }
        if (current instanceof Map) {
            final Map<?, ?> map = (Map<?, ?>) current;
            if (map.containsKey(name)) {
                return map.get(name);
            }
            throw new NoSuchFieldException("missing key '" + name + "' in path '" + path + "'");
        }
        if (current instanceof JsonItem) {
            return step(((JsonItem) current).json(), name, path);
        }
        if (current instanceof JSONObject) {
            final JSONObject json = (JSONObject) current;
            if (json.has(name)) {
                final Object value = json.opt(name);
                return JSONObject.NULL.equals(value) ? null : value;
            }
            throw new NoSuchFieldException("missing key '" + name + "' in path '" + path + "'");
        }
        if (RegExpUtils.isValidIntNumber(name)) {
            final int index = Integer.parseInt(name);
            if (current instanceof JSONArray && index >= 0 && index < ((JSONArray) current).length()) {
                final Object value = ((JSONArray) current).opt(index);
                return JSONObject.NULL.equals(value) ? null : value;
            }
            if (current instanceof List && index >= 0 && index < ((List<?>) current).size()) {
                return ((List<?>) current).get(index);
            }
            if (current.getClass().isArray() && index >= 0 && index < Array.getLength(current)) {
                return Array.get(current, index);
            }
        }
        final Class<?> aclass = current.getClass();
        final String cap = name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (final String method_name : new String[]{"get" + cap, "is" + cap, name}) {
            try {
                final Method method = aclass.getMethod(method_name);
                if (method.getReturnType() != void.class) {
                    return method.invoke(current);
                }
            } catch (NoSuchMethodException ignored) {
                // next form
            }
        }
        try {
            final Field field = aclass.getField(name);
            return field.get(current);
        } catch (NoSuchFieldException ignored) {
            throw new NoSuchFieldException("no property '" + name + "' on " + aclass.getName() + " in path '" + path + "'");
        }
    }
}
