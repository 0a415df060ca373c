package org.taldaza.commons.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the maker's library class (not served anywhere): null-safe lookups and walks over arrays,
 * collections and JSON arrays, written from the project's callers.
 */
public class CollectionUtils {

    // ------------------------------------------------------------------------
    //                      t y p e s
    // ------------------------------------------------------------------------

    public interface IterationCallback<T> {
        /**
         * @param item  the element
         * @param index its position
         * @param key   its key (for arrays and collections: the position again)
         */
        void handle(T item, int index, Object key);
    }

    public interface IterationResponseCallback<T> {
        T handle(T item, int index, Object key);
    }

    /**
     * 1-arg callback of forEach(JSONArray, ...). A sub-interface of IterationCallback, so that a method reference
     * such as {@code response::put} is not ambiguous between the two forEach overloads.
     */
    public interface ItemCallback<T> extends IterationCallback<T> {
        void handle(T item);

        default void handle(T item, int index, Object key) {
            handle(item);
        }
    }

    private CollectionUtils() {
    }

    // ------------------------------------------------------------------------
    //                      c o n t a i n s
    // ------------------------------------------------------------------------

    public static boolean contains(final String[] array, final String value) {
        return indexOf(array, value) > -1;
    }

    public static boolean contains(final Collection<String> collection, final String value) {
        return null != collection && collection.contains(value);
    }

    /**
     * True when an element of array equals value (elements compared by their text form).
     */
    public static boolean contains(final JSONArray array, final String value) {
        if (null != array) {
            for (int i = 0; i < array.length(); i++) {
                final Object item = array.opt(i);
                if (null != item && !JSONObject.NULL.equals(item) && item.toString().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------
    //                      f o r E a c h
    // ------------------------------------------------------------------------

    public static void forEach(final JSONArray array, final ItemCallback<Object> callback) {
        forEach(array, (IterationCallback<Object>) callback);
    }

    /**
     * Calls callback for every element (JSONObject.NULL given as null), over a snapshot of the array: the callback
     * may change the array.
     */
    public static void forEach(final JSONArray array, final IterationCallback<Object> callback) {
        if (null == array || null == callback) {
            return;
        }
        final List<Object> snapshot = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            snapshot.add(array.opt(i));
        }
        for (int i = 0; i < snapshot.size(); i++) {
            final Object item = snapshot.get(i);
            callback.handle(JSONObject.NULL.equals(item) ? null : item, i, i);
        }
    }

    /**
     * Calls callback for every element, over a snapshot of the collection.
     */
    public static <T> void forEach(final Collection<T> collection, final IterationCallback<T> callback) {
        if (null == collection || null == callback) {
            return;
        }
        final List<T> snapshot = new ArrayList<>(collection);
        for (int i = 0; i < snapshot.size(); i++) {
            callback.handle(snapshot.get(i), i, i);
        }
    }

    // ------------------------------------------------------------------------
    //                      g e t / i n d e x O f
    // ------------------------------------------------------------------------

    /**
     * The element at index; null when array is null or index out of range.
     */
    public static <T> T get(final T[] array, final int index) {
        return get(array, index, null);
    }

    public static <T> T get(final T[] array, final int index, final T defaultValue) {
        if (null != array && index >= 0 && index < array.length && null != array[index]) {
            return array[index];
        }
        return defaultValue;
    }

    /**
     * The element at index; null when missing (or JSON null).
     */
    public static Object get(final JSONArray array, final int index) {
        if (null == array) {
            return null;
        }
        final Object item = array.opt(index);
        return JSONObject.NULL.equals(item) ? null : item;
    }

    /**
     * The first element whose field fieldName has the text fieldValue; null when none.
     */
    public static <T> T get(final Collection<T> collection, final String fieldName, final String fieldValue) {
        if (null != collection) {
            for (final T item : collection) {
                if (fieldEquals(item, fieldName, fieldValue)) {
                    return item;
                }
            }
        }
        return null;
    }

    public static int indexOf(final String[] array, final String value) {
        if (null != array) {
            for (int i = 0; i < array.length; i++) {
                if (Objects.equals(array[i], value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Position of the first element whose field fieldName has the text fieldValue; -1 when none.
     */
    public static <T> int indexOf(final Collection<T> collection, final String fieldName, final String fieldValue) {
        if (null != collection) {
            int i = 0;
            for (final T item : collection) {
                if (fieldEquals(item, fieldName, fieldValue)) {
                    return i;
                }
                i++;
            }
        }
        return -1;
    }

    // ------------------------------------------------------------------------
    //                      o t h e r s
    // ------------------------------------------------------------------------

    public static boolean isEmpty(final Collection<?> collection) {
        return null == collection || collection.isEmpty();
    }

    /**
     * A new list with what callback returns for each element.
     */
    public static <T> Collection<T> map(final Collection<T> collection, final IterationResponseCallback<T> callback) {
        final List<T> result = new ArrayList<>();
        if (null != collection && null != callback) {
            int i = 0;
            for (final T item : new ArrayList<>(collection)) {
                result.add(callback.handle(item, i, i));
                i++;
            }
        }
        return result;
    }

    public static int size(final JSONArray array) {
        return null != array ? array.length() : 0;
    }

    /**
     * A sorted copy of array with every element lower-cased (nulls dropped); empty for null.
     */
    public static String[] sortStringArrayCopyToLowerCase(final String[] array) {
        if (null == array) {
            return new String[0];
        }
        return Arrays.stream(array).filter(Objects::nonNull).map(String::toLowerCase).sorted().toArray(String[]::new);
    }

    /**
     * count elements of array from start (fewer when the array ends first).
     */
    public static String[] subArray(final String[] array, final int start, final int count) {
        if (null == array || start >= array.length || count <= 0) {
            return new String[0];
        }
        final int from = Math.max(0, start);
        final int to = Math.min(array.length, from + count);
        return Arrays.copyOfRange(array, from, to);
    }

    /**
     * The elements joined with ","; "" for null.
     */
    public static String toCommaDelimitedString(final String[] array) {
        return null != array ? String.join(",", Arrays.stream(array).map(String::valueOf).toArray(String[]::new)) : "";
    }

    // ------------------------------------------------------------------------
    //                      p r i v a t e
    // ------------------------------------------------------------------------

    private static boolean fieldEquals(final Object item, final String fieldName, final String fieldValue) {
        if (null == item) {
            return false;
        }
        Object value;
        if (item instanceof JsonItem) {
            value = ((JsonItem) item).get(fieldName);
        } else if (item instanceof JSONObject) {
            value = ((JSONObject) item).opt(fieldName);
        } else if (item instanceof Map) {
            value = ((Map<?, ?>) item).get(fieldName);
        } else {
            try {
                value = BeanUtils.getValue(item, fieldName);
            } catch (Exception ignored) {
                value = null;
            }
        }
        return null != value ? value.toString().equals(fieldValue) : null == fieldValue;
    }
}
