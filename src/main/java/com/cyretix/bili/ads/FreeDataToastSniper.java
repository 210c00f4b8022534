/*
 * Stops a network-state toast by replacing the methods that show it with hooks that return the
 * Kotlin Unit instance without calling the original, so the method body never runs. In HD builds
 * every declared method of a fixed service class taking three parameters, the first a String and
 * the second a boolean, is replaced. Otherwise a single method whose class and name come from
 * DexKitHelper and which takes a ContinuationImpl is replaced. Any failure during lookup or
 * hooking is logged and leaves the remaining hooks uninstalled.
 */
package com.cyretix.bili.ads;

import android.util.Log;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;

import java.lang.reflect.Method;

public class FreeDataToastSniper {
    private static final String TAG = "FreeDataToast";

    public static void hook(ClassLoader loader, DexKitHelper helper) {
        Log.i(TAG, "开始注册 Hook，loader=" + loader);
        try {
            if (Host.isHd()) {
                Class<?> networkToastClass = Reflect.findClass("com.bilibili.ship.theseus.united.player.mediaplay.network.NetworkShowToastService", loader);
                Method[] declaredMethods = networkToastClass.getDeclaredMethods();
                int count = 0;
                for (Method method : declaredMethods) {
                    if (method.getParameterCount() == 3
                            && method.getParameterTypes()[0] == String.class
                            && method.getParameterTypes()[1] == boolean.class) {
                        Object returnValue = Reflect.getStaticObjectField(Reflect.findClass("kotlin.Unit", loader), "INSTANCE");
                        // chain is never proceeded, so the original method does not run and
                        // callers receive Unit.INSTANCE.
                        NativeHooks.hook("FreeDataToastSniper.HD", method, chain -> returnValue);
                        count++;
                    }
                }
                FbaLog.i("[HD] 免流提示拦截方法=" + count);
            } else {
                Object returnValue = Reflect.getStaticObjectField(Reflect.findClass("kotlin.Unit", loader), "INSTANCE");

                Class<?> networkToastClass = Reflect.findClass(helper.NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME, loader);
                Class<?> continuationClass = Reflect.findClass("kotlin.coroutines.jvm.internal.ContinuationImpl", loader);
                // The ContinuationImpl parameter type selects the overload that matches a Kotlin
                // suspend function.
                Method method = NativeHooks.method(networkToastClass, helper.NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME, continuationClass);

                NativeHooks.hook("FreeDataToastSniper." + helper.NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME, method, chain -> {
                    Log.i(TAG, "命中并拦截：" + chain.getExecutable());
                    return returnValue;
                });
                Log.i(TAG, "Hook 注册成功");
            }
        } catch (Throwable t) {
            Log.e(TAG, "Hook 注册失败", t);
        }
    }
}
