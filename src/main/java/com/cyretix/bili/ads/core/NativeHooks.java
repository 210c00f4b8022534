/*
 * Installs method and constructor hooks through the libxposed XposedInterface that init stores,
 * and records each installed handle in HookRegistry. init must run before any hook call, or
 * requireApi throws IllegalStateException. The bulk helpers put one shared Interceptor on every
 * declared method of a given name, or on every declared constructor of a class.
 */
package com.cyretix.bili.ads.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cyretix.bili.ads.ui.FbaLog;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;

public final class NativeHooks {
    private static final String TAG = "NativeHooks";

    /**
     * Set by init and read by every hook call; volatile, so a hook installed on another thread
     * sees it.
     */
    private static volatile XposedInterface xposed;

    private NativeHooks() {
    }

    public static void init(@NonNull XposedInterface api) {
        if (api == null) {
            throw new IllegalArgumentException("XposedInterface is null");
        }
        xposed = api;
    }

    public static boolean ready() {
        return xposed != null;
    }

    @NonNull
    public static XposedInterface.HookHandle hook(
            @NonNull String owner,
            @NonNull Executable executable,
            @NonNull Interceptor interceptor) {
        XposedInterface api = requireApi();
        // A method reference adapts the module's Interceptor to the library's Hooker, so callers
        // don't depend on the Hooker type.
        XposedInterface.Hooker hooker = interceptor::intercept;
        XposedInterface.HookHandle handle = api.hook(executable)
                .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                .intercept(hooker);
        // Registration happens only after api.hook returns, so if installation throws, nothing is
        // added to the registry.
        HookRegistry.add(handle, executable, owner);
        FbaLog.d("[HOOK INSTALL] " + owner + " -> " + HookRegistry.signature(executable));
        return handle;
    }

    public static int hookAllMethods(
            @NonNull String owner,
            @NonNull Class<?> type,
            @NonNull String methodName,
            @NonNull Interceptor interceptor) {
        int count = 0;
        // getDeclaredMethods lists only methods this class declares, so inherited ones are not
        // hooked. Every overload with the name is hooked, and if one hook throws, the ones already
        // installed stay in place.
        Method[] methods = type.getDeclaredMethods();
        for (Method method : methods) {
            if (method.getName().equals(methodName)) {
                hook(owner, method, interceptor);
                count++;
            }
        }
        // Returns 0 with a warning instead of throwing, so a missing name does not stop the
        // caller.
        if (count == 0) {
            FbaLog.w("[HOOK INSTALL] no methods: " + type.getName() + "#" + methodName + " (" + owner + ")");
        }
        return count;
    }

    public static int hookAllConstructors(
            @NonNull String owner,
            @NonNull Class<?> type,
            @NonNull Interceptor interceptor) {
        int count = 0;
        Constructor<?>[] constructors = type.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            hook(owner, constructor, interceptor);
            count++;
        }
        if (count == 0) {
            FbaLog.w("[HOOK INSTALL] no constructors: " + type.getName() + " (" + owner + ")");
        }
        return count;
    }

    /**
     * Looks for the exact parameter list in the class and then in its superclasses, stopping
     * before Object, and makes the match accessible. Interfaces are not searched, so a method
     * found only there throws NoSuchMethodException.
     */
    public static Method method(
            @NonNull Class<?> type,
            @NonNull String name,
            @NonNull Class<?>... paramTypes) throws NoSuchMethodException {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Method method = current.getDeclaredMethod(name, paramTypes);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchMethodException(type.getName() + "#" + name);
    }

    @NonNull
    private static XposedInterface requireApi() {
        XposedInterface api = xposed;
        if (api == null) {
            throw new IllegalStateException("NativeHooks not initialized");
        }
        return api;
    }

    /**
     * Callback run for each call of a hooked executable; whatever it returns becomes the Hooker's
     * result.
     */
    public interface Interceptor {
        @Nullable
        Object intercept(@NonNull XposedInterface.Chain chain) throws Throwable;
    }
}
