/*
 * Reflection helpers that resolve classes, methods, constructors and fields by name and call them
 * with loosely typed Object arguments. Method lookup collects every method whose parameter count
 * and types accept the given arguments, searching the class, its superclasses short of Object, and
 * all their interfaces, then keeps the most specific one; constructor lookup applies the same
 * rules to the class's own constructors. Field lookup walks the same superclass chain. Exceptions
 * thrown by an invoked member are unwrapped from InvocationTargetException, and the try variants
 * return null on any failure.
 */
package com.cyretix.bili.ads.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Reflect {

    private Reflect() {
    }

    /**
     * Passing false for initialize loads the class without running its static initializer.
     */
    public static Class<?> findClass(@NonNull String name, @NonNull ClassLoader loader)
            throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    public static Class<?> findClassIfExists(@NonNull String name, @NonNull ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The overload is chosen from the runtime class of target and the runtime types of args, and
     * static methods also qualify here.
     */
    public static Object callMethod(@NonNull Object target, @NonNull String name, Object... args)
            throws Throwable {
        if (target == null) {
            throw new NullPointerException("target");
        }
        Method method = findMethod(target.getClass(), name, args, false);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "#" + name);
        }
        return invoke(method, target, args);
    }

    /**
     * Only static methods of type, its superclasses or its interfaces are considered, and null is
     * passed as the receiver.
     */
    public static Object callStaticMethod(@NonNull Class<?> type, @NonNull String name, Object... args)
            throws Throwable {
        if (type == null) {
            throw new NullPointerException("type");
        }
        Method method = findMethod(type, name, args, true);
        if (method == null) {
            throw new NoSuchMethodException(type.getName() + "#" + name);
        }
        return invoke(method, null, args);
    }

    /**
     * Returns null on any failure, including an exception thrown by the called method, so a null
     * result looks the same as a method that returned null.
     */
    public static Object tryCallMethod(@NonNull Object target, @NonNull String name, Object... args) {
        try {
            return callMethod(target, name, args);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Nullable
    public static Method findMethod(
            @NonNull Class<?> type,
            @NonNull String name,
            @Nullable Object[] args,
            boolean staticOnly) {
        // Candidates from the class chain come first, subclass before superclass, so an override
        // is collected before the method it overrides.
        List<Method> candidates = new ArrayList<>();
        Class<?> current = type;
        while (current != null && current != Object.class) {
            collectMethods(current, name, args, staticOnly, candidates);
            current = current.getSuperclass();
        }

        // Interfaces are gathered after all classes, each only once and including superinterfaces,
        // so their methods are checked after every class method.
        List<Class<?>> interfaces = new ArrayList<>();
        current = type;
        while (current != null && current != Object.class) {
            collectInterfaces(current, interfaces);
            current = current.getSuperclass();
        }
        for (Class<?> iface : interfaces) {
            collectMethods(iface, name, args, staticOnly, candidates);
        }

        if (candidates.isEmpty()) {
            return null;
        }

        // Only a strictly more specific candidate replaces the current one, so on a tie the
        // earliest collected wins. For example, foo(Object) and foo(String) both accept a String
        // argument, and foo(String) is chosen.
        Method result = null;
        for (Method candidate : candidates) {
            if (result == null || isMoreSpecific(candidate, result)) {
                result = candidate;
            }
        }
        if (result != null) {
            result.setAccessible(true);
        }
        return result;
    }

    private static void collectMethods(
            @NonNull Class<?> type,
            @NonNull String name,
            @Nullable Object[] args,
            boolean staticOnly,
            @NonNull List<Method> candidates) {
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(name)) {
                continue;
            }
            if (staticOnly && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            if (!isCompatible(method.getParameterTypes(), args)) {
                continue;
            }
            candidates.add(method);
        }
    }

    /**
     * Recurses into superinterfaces; the contains check keeps each interface once, even when
     * several types extend it.
     */
    private static void collectInterfaces(@NonNull Class<?> type, @NonNull List<Class<?>> out) {
        Class<?>[] interfaces = type.getInterfaces();
        for (Class<?> iface : interfaces) {
            if (out.contains(iface)) {
                continue;
            }
            out.add(iface);
            collectInterfaces(iface, out);
        }
    }

    private static Object invoke(@NonNull Method method, @Nullable Object target, @Nullable Object[] args)
            throws Throwable {
        try {
            Object[] normalized = prepareArgs(method.getParameterTypes(), args);
            return method.invoke(target, normalized);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause != null ? cause : e;
        }
    }

    /**
     * Considers only constructors declared by type itself and picks one by the same compatibility
     * and specificity rules as findMethod. On an abstract class, newInstance throws
     * InstantiationException, which is rethrown wrapped in IllegalStateException.
     */
    public static Object newInstance(@NonNull Class<?> type, Object... args) throws Throwable {
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        Constructor<?> selected = null;
        for (Constructor<?> constructor : constructors) {
            if (!isCompatible(constructor.getParameterTypes(), args)) {
                continue;
            }
            if (selected == null || isMoreSpecific(constructor.getParameterTypes(), selected.getParameterTypes())) {
                selected = constructor;
            }
        }
        if (selected == null) {
            throw new NoSuchMethodException(type.getName() + "#<init>");
        }
        selected.setAccessible(true);
        try {
            return selected.newInstance(prepareArgs(selected.getParameterTypes(), args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause != null ? cause : e;
        } catch (IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException("constructor invocation failed", e);
        }
    }

    /**
     * A missing field yields null, the same as a field holding null; a primitive field's value
     * comes back boxed.
     */
    public static Object getObjectField(@NonNull Object target, @NonNull String name)
            throws Throwable {
        Field field = findField(target.getClass(), name);
        return field == null ? null : field.get(target);
    }

    public static Object tryGetObjectField(@NonNull Object target, @NonNull String name) {
        try {
            return getObjectField(target, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Does nothing when no field of that name is found in the class chain, and setIntField and
     * setBooleanField behave the same way.
     */
    public static void setObjectField(@NonNull Object target, @NonNull String name, Object value)
            throws Throwable {
        Field field = findField(target.getClass(), name);
        if (field != null) {
            field.set(target, value);
        }
    }

    /**
     * Unlike getObjectField, a missing field throws here. A non-Number value gives 0, and a wider
     * number is narrowed: a long 4294967297 becomes 1.
     */
    public static int getIntField(@NonNull Object target, @NonNull String name) throws Throwable {
        Field field = findField(target.getClass(), name);
        if (field == null) {
            throw new NoSuchFieldException(target.getClass().getName() + "#" + name);
        }
        Object value = field.get(target);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static void setIntField(@NonNull Object target, @NonNull String name, int value)
            throws Throwable {
        Field field = findField(target.getClass(), name);
        if (field != null) {
            // The int is boxed, and Field.set unboxes it when the field is primitive.
            field.set(target, value);
        }
    }

    public static void setBooleanField(@NonNull Object target, @NonNull String name, boolean value)
            throws Throwable {
        Field field = findField(target.getClass(), name);
        if (field != null) {
            field.set(target, value);
        }
    }

    public static Object getStaticObjectField(@NonNull Class<?> type, @NonNull String name)
            throws Throwable {
        Field field = findField(type, name);
        // Reads with a null receiver, so this is meant for static fields.
        return field == null ? null : field.get(null);
    }

    @Nullable
    private static Field findField(@NonNull Class<?> type, @NonNull String name) {
        // Returns the first declaration found on the way up, so a subclass field hides a
        // superclass field of the same name; a field declared only on Object is never found.
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static boolean isCompatible(@NonNull Class<?>[] params, @Nullable Object[] args) {
        // A null args array counts as zero arguments, and the parameter count must match exactly,
        // so foo(int) is rejected when two arguments are given.
        int argCount = args == null ? 0 : args.length;
        if (params.length != argCount) {
            return false;
        }
        for (int i = 0; i < argCount; i++) {
            if (!isConvertible(params[i], args[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A primitive parameter accepts only a non-null instance of its own wrapper, with no widening,
     * so an Integer matches int but not long. A reference parameter accepts null or any instance
     * of its type.
     */
    private static boolean isConvertible(@NonNull Class<?> paramType, @Nullable Object arg) {
        if (paramType.isPrimitive()) {
            return arg != null && boxedType(paramType).isInstance(arg);
        }
        return arg == null || paramType.isInstance(arg);
    }

    @NonNull
    private static Class<?> boxedType(@NonNull Class<?> type) {
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        if (type == char.class) return Character.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == void.class) return Void.class;
        // Non-primitive types come back unchanged.
        return type;
    }

    @NonNull
    private static Object[] prepareArgs(@NonNull Class<?>[] params, @Nullable Object[] args) {
        // Null or empty args become a new empty array, so Method.invoke and newInstance always get
        // a non-null array.
        if (args == null || args.length == 0) {
            return new Object[0];
        }
        Object[] prepared = args;
        for (int i = 0; i < params.length; i++) {
            Object value = args[i];
            if (value == null) {
                continue;
            }
            Class<?> target = params[i];
            if (value.getClass() == target) {
                continue;
            }
            // The caller's array is copied once, before its first element is replaced, and is
            // itself left untouched.
            if (prepared == args) {
                prepared = args.clone();
            }
            prepared[i] = convertValue(target, value);
        }
        return prepared;
    }

    private static Object convertValue(@NonNull Class<?> paramType, @NonNull Object value) {
        return value;
    }

    private static boolean isMoreSpecific(@NonNull Method a, @NonNull Method b) {
        return isMoreSpecific(a.getParameterTypes(), b.getParameterTypes());
    }

    /**
     * Both arrays must have the same length; this holds because both candidates already passed
     * isCompatible for the same arguments. At each position where they differ, a must be primitive
     * where b is not, a class where b is an interface, or otherwise a subtype of b. Identical
     * lists return false, so neither replaces the other.
     */
    private static boolean isMoreSpecific(
            @NonNull Class<?>[] a,
            @NonNull Class<?>[] b) {
        boolean equal = true;
        for (int i = 0; i < a.length; i++) {
            Class<?> left = a[i];
            Class<?> right = b[i];
            if (left == right) {
                continue;
            }
            equal = false;
            if (left.isPrimitive() && !right.isPrimitive()) {
                continue;
            }
            if (!left.isPrimitive() && right.isPrimitive()) {
                return false;
            }
            if (left.isInterface() != right.isInterface()) {
                if (left.isInterface()) {
                    return false;
                }
                continue;
            }
            if (!right.isAssignableFrom(left)) {
                return false;
            }
        }
        return !equal;
    }

    /**
     * Returns false for a null value, as Class.isInstance does.
     */
    public static boolean isAssignableFrom(@NonNull Class<?> type, @Nullable Object value) {
        return type.isInstance(value);
    }
}
