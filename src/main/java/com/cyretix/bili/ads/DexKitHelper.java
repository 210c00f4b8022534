package com.cyretix.bili.ads;

import com.cyretix.bili.ads.ui.FbaLog;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindMethod;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.query.matchers.MethodMatcher;
import org.luckypray.dexkit.result.MethodData;

/**
 * Finds in the host APK the names the pink build obfuscates, each by its shape (declaring class,
 * parameter and return types, calls, strings). A name found nowhere, or in more than one place,
 * stays null and is logged; the installer that reads it then fails with its own log line.
 */
public final class DexKitHelper {
    private static final String SPLASH_MANAGER = "tv.danmaku.bili.splash.ad.core.SplashManager";
    private static final String FRAGMENT = "androidx.fragment.app.Fragment";
    private static final String CONTINUATION_IMPL = "kotlin.coroutines.jvm.internal.ContinuationImpl";
    private static final String LIVE_PACKAGE = "com.bilibili.bililive";

    /**
     * The searches below fill these. Each one stays null when its search finds nothing, finds
     * several names, or throws.
     */
    public String BASE_SPLASH_CLASS_NAME;
    public String SPLASH_READY_METHOD_NAME;
    public String SPLASH_SKIP_METHOD_NAME;
    public String NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME;
    public String NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME;
    public String NATIVE_WEBVIEW_SUB_CLASS_NAME;

    public DexKitHelper(String apkPath) {
        try (DexKitBridge bridge = DexKitBridge.create(apkPath)) {
            // A bridge that cannot be built from the APK leaves every name null and logs the path.
            if (bridge == null) {
                FbaLog.w("[DEXKIT] 无法读取宿主 APK: " + apkPath);
                return;
            }
            // Each search stands alone, so one that fails leaves only its own names null.
            for (Runnable search : new Runnable[]{
                    () -> findSplash(bridge), () -> findToast(bridge), () -> findLiveWebView(bridge)}) {
                try {
                    search.run();
                } catch (Throwable t) {
                    FbaLog.e("[DEXKIT] 特征查找失败", t);
                }
            }
        } catch (Throwable t) {
            FbaLog.e("[DEXKIT] 特征查找失败", t);
        }
    }

    private void findSplash(DexKitBridge bridge) {
        // The base page is what SplashManager's static one-order page factory returns: a Fragment.
        MethodData factory = one("开屏页基类", bridge.findMethod(FindMethod.create()
                .matcher(MethodMatcher.create()
                        .declaredClass(SPLASH_MANAGER)
                        .modifiers(Modifier.STATIC)
                        .paramCount(1)
                        .returnType(ClassMatcher.create().superClass(FRAGMENT)))),
                MethodData::getReturnTypeName);
        // Without the base page the ready and skip searches have no class to match, so all three
        // splash names stay null.
        if (factory == null) return;
        String base = factory.getReturnTypeName();
        BASE_SPLASH_CLASS_NAME = base;
        // The ready callback takes the one boolean and, when not ready, calls the page's skip: a
        // zero-argument void method of the same page.
        MethodMatcher skipShape = MethodMatcher.create().declaredClass(base).paramCount(0).returnType("void");
        // addInvoke only asks for some call of the skip shape. The skip itself is picked from
        // ready's own invokes below.
        MethodData ready = one("开屏就绪方法", bridge.findMethod(FindMethod.create()
                .matcher(MethodMatcher.create()
                        .declaredClass(base)
                        .paramTypes("boolean")
                        .returnType("void")
                        .addInvoke(skipShape))),
                MethodData::getMethodName);
        if (ready == null) return;
        SPLASH_READY_METHOD_NAME = ready.getMethodName();
        // Every zero-argument void call on the base page counts. Two distinct names among them
        // make one() leave the skip null.
        List<MethodData> skips = new ArrayList<>();
        for (MethodData invoked : ready.getInvokes()) {
            if (base.equals(invoked.getClassName()) && invoked.getParamTypeNames().isEmpty()
                    && "void".equals(invoked.getReturnTypeName())) {
                skips.add(invoked);
            }
        }
        MethodData skip = one("开屏跳过方法", skips, MethodData::getMethodName);
        if (skip != null) SPLASH_SKIP_METHOD_NAME = skip.getMethodName();
    }

    private void findToast(DexKitBridge bridge) {
        // A compiled suspend function (its one parameter exactly ContinuationImpl) that shows the
        // free-data text.
        MethodData toast = one("免流提示方法", bridge.findMethod(FindMethod.create()
                .matcher(MethodMatcher.create()
                        .paramTypes(CONTINUATION_IMPL)
                        .usingStrings("免流"))),
                m -> m.getClassName() + "." + m.getMethodName());
        // Class and method are set together or not at all; the log name joins both, e.g. "a.b".
        if (toast == null) return;
        NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME = toast.getClassName();
        NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME = toast.getMethodName();
    }

    private void findLiveWebView(DexKitBridge bridge) {
        // The live room's class that declares the web view client's request hook.
        MethodData intercept = one("直播间 WebView 类", bridge.findMethod(FindMethod.create()
                .searchPackages(LIVE_PACKAGE)
                .matcher(MethodMatcher.create()
                        .name("shouldInterceptRequest")
                        .paramTypes("android.webkit.WebView", "android.webkit.WebResourceRequest"))),
                MethodData::getClassName);
        if (intercept != null) NATIVE_WEBVIEW_SUB_CLASS_NAME = intercept.getClassName();
    }

    /** The match when all matches give one name; null, logged, when none or several do. */
    private static MethodData one(String what, List<MethodData> found, Function<MethodData, String> name) {
        // Matches are counted by name, not by method. Two factories returning the same page class
        // give one name, so the base is still found. The insertion order keeps the log readable.
        Set<String> names = new LinkedHashSet<>();
        for (MethodData data : found) names.add(name.apply(data));
        if (names.size() == 1) {
            FbaLog.i("[DEXKIT] " + what + ": " + names.iterator().next());
            // Every match gives the agreed name, so the first one stands for all.
            return found.get(0);
        }
        FbaLog.w("[DEXKIT] " + what + (names.isEmpty() ? " 未找到" : " 匹配到多个: " + names));
        return null;
    }
}
