package com.sunrain.toolkit.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the toolkit's ReflectUtils: reflect(className).method(name, args...).get() with
 * real reflection. A missing class or method, or a failure inside the method, throws
 * ReflectException. A method matches by name, argument count and argument types (boxed
 * primitives match their primitive parameters, null matches any object parameter); on a class
 * alone only static methods are called.
 */
public final class ReflectUtils {

    private final Class<?> type;
    private final Object object;

    private ReflectUtils(Class<?> type, Object object) {
        this.type = type;
        this.object = object;
    }

    public static ReflectUtils reflect(String className) throws ReflectException {
        try {
            return new ReflectUtils(Class.forName(className), null);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new ReflectException(e);
        }
    }

    public ReflectUtils method(String name, Object... args) throws ReflectException {
        if (args == null) {
            args = new Object[0];
        }
        Method method = findMethod(name, args);
        try {
            method.setAccessible(true);
            Object result = method.invoke(object, args);
            if (method.getReturnType() == void.class) {
                return this;
            }
            return new ReflectUtils(result != null ? result.getClass() : method.getReturnType(), result);
        } catch (InvocationTargetException e) {
            throw new ReflectException(e.getCause());
        } catch (Exception e) {
            throw new ReflectException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) object;
    }

    private Method findMethod(String name, Object[] args) throws ReflectException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || !matches(m.getParameterTypes(), args)) {
                    continue;
                }
                if (object == null && !Modifier.isStatic(m.getModifiers())) {
                    continue;
                }
                return m;
            }
        }
        throw new ReflectException("no method " + name + " with " + args.length + " matching arguments on "
                + type.getName() + (object == null ? " (static)" : ""));
    }

    private static boolean matches(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            if (args[i] == null) {
                if (params[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }

    public static class ReflectException extends RuntimeException {

        public ReflectException(String message) {
            super(message);
        }

        public ReflectException(Throwable cause) {
            super(cause);
        }
    }
}
