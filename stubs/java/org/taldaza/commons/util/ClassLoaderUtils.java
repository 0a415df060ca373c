package org.taldaza.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the maker's library class (not served anywhere): reads class-path resources next to a class and
 * builds objects through the constructor that fits the given arguments, written from the project's callers.
 */
public class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * The UTF-8 text of resource resourceName, resolved like Class.getResource: relative to contextClass's package,
     * or from the class-path root when it starts with "/". classLoader (when not null) is asked first, then the
     * class's own loader. Null when the resource is missing or unreadable.
     */
    public static String getResourceAsString(final ClassLoader classLoader, final Class<?> contextClass,
                                             final String resourceName) {
        if (null == resourceName || null == contextClass) {
            return null;
        }
        final String absolute = resourceName.startsWith("/")
                ? resourceName.substring(1)
                : PathUtils.concat(PathUtils.getPackagePath(contextClass), resourceName);
        try {
            InputStream in = null != classLoader ? classLoader.getResourceAsStream(absolute) : null;
            if (null == in) {
                in = contextClass.getResourceAsStream("/" + absolute);
            }
            if (null == in) {
                return null;
            }
            try (InputStream stream = in) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A new instance of aclass built with the first constructor whose parameters accept args (by assignability;
     * null fits any object parameter, boxed values fit primitives). Non-public constructors are used too.
     *
     * @throws NoSuchMethodException when no constructor fits; what the constructor throws reaches the caller
     */
    public static <T> T newInstance(final Class<T> aclass, final Object... args) throws Exception {
        final Object[] values = null != args ? args : new Object[0];
        for (final Constructor<?> ctor : aclass.getDeclaredConstructors()) {
            if (fits(ctor.getParameterTypes(), values)) {
                ctor.setAccessible(true);
                try {
                    return aclass.cast(ctor.newInstance(values));
                } catch (java.lang.reflect.InvocationTargetException e) {
                    final Throwable cause = e.getCause();
                    if (cause instanceof Exception) {
                        throw (Exception) cause;
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException("No constructor of " + aclass.getName() + " fits "
                + values.length + " argument(s)");
    }

    private static boolean fits(final Class<?>[] types, final Object[] values) {
        if (types.length != values.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            final Object value = values[i];
            final Class<?> type = types[i].isPrimitive() ? box(types[i]) : types[i];
            if (null == value) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!type.isInstance(value)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(final Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        return type;
    }
}
