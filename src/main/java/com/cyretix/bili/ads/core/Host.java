/*
 * Holds process-wide facts about the host app: the package name set by the caller, and the current
 * Application, which is fetched through reflection on the framework's ActivityThread and cached
 * once found. Both fields are volatile, so a value written on one thread is seen by the others.
 */
package com.cyretix.bili.ads.core;

import android.app.Application;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Method;

public final class Host {
    private static volatile String packageName;
    private static volatile Application application;

    private Host() {
    }

    public static void setPackageName(@NonNull String value) {
        packageName = value;
    }

    @NonNull
    public static String packageName() {
        // Returns an empty string until setPackageName has been called.
        String value = packageName;
        return value == null ? "" : value;
    }

    public static boolean isHd() {
        return isHdPackage(packageName);
    }

    @Nullable
    public static Application currentApplication() {
        Application cached = application;
        if (cached != null) {
            return cached;
        }
        // A null result is not cached, so each call retries the reflective lookup until an
        // Application exists, and every call after that returns the cached one.
        Application found = fromActivityThread("currentApplication");
        if (found != null) {
            application = found;
        }
        return found;
    }

    public static boolean isHdPackage(@Nullable String value) {
        return "tv.danmaku.bilibilihd".equals(value);
    }

    @NonNull
    public static String processName() {
        // Application.getProcessName exists only from API 28. Below that, or when no Application
        // is found, or the call throws or returns null, the reflective ActivityThread call is
        // used, and an empty string comes back if that fails too.
        if (currentApplication() != null && Build.VERSION.SDK_INT >= 28) {
            try {
                String name = Application.getProcessName();
                if (name != null) {
                    return name;
                }
            } catch (Throwable ignored) {
            }
        }
        Object value = callActivityThread("currentProcessName");
        return value == null ? "" : String.valueOf(value);
    }

    @Nullable
    private static Application fromActivityThread(@NonNull String methodName) {
        Object value = callActivityThread(methodName);
        return value instanceof Application ? (Application) value : null;
    }

    @Nullable
    private static Object callActivityThread(@NonNull String methodName) {
        // Calls a no-argument static method of ActivityThread by name; any failure, such as a
        // missing class or method, yields null.
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(null);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
