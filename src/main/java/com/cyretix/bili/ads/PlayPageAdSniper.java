/*
 * Removes two kinds of play-page ad views in the host app by hooking factory methods that DexKit
 * finds in the host APK. hook walks the candidate APK paths and opens a DexKit bridge on each. It
 * then finds the classes implementing the under-player and relate interfaces and hooks the methods
 * whose name and signature match. When play blocking is on, under-player factories keep the host's
 * result but wrap it in a proxy that reports a blank, zero-height view, and relate factories
 * return null instead. The preference is read on every call, so toggling it takes effect without
 * hooking again.
 */
package com.cyretix.bili.ads;

import android.content.pm.ApplicationInfo;
import android.view.ViewGroup;
import android.widget.Space;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

public final class PlayPageAdSniper {

    /**
     * These interface names are matched as strings because DexKit searches the dex data by class
     * name; the classes are loaded through the host loader only afterwards.
     */
    private static final String UNDER_PLAYER = "com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayer";
    private static final String UNDER_CALLBACK = "com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayerCallback";
    private static final String RELATE = "com.bilibili.gripper.api.ad.biz.videodetail.relate.IAdVideoRelate";
    /**
     * Made by replacing the simple name, which gives ...relate.IAdRelateViewEntry, the return type
     * required of getAdRelateView.
     */
    private static final String RELATE_ENTRY = RELATE.replace("IAdVideoRelate", "IAdRelateViewEntry");

    private PlayPageAdSniper() {
    }

    /**
     * Only these three exact names count; any other method on an implementing class is left
     * untouched.
     */
    static boolean isUnderPlayerFactory(String name) {
        return "getUpperAdView".equals(name)
                || "getUpperHDView".equals(name)
                || "getUpperNestView".equals(name);
    }

    static boolean isRelateFactory(String name) {
        return "getAdRelateView".equals(name);
    }

    /**
     * Compares binary class names, so primitives appear as their keyword (e.g. "int") and the
     * parameter count must match exactly; a method returning another type or taking an extra
     * argument is rejected.
     */
    static boolean hasSignature(Method method, String returnClass, String... parameterClasses) {
        if (!returnClass.equals(method.getReturnType().getName())) {
            return false;
        }
        Class<?>[] parameters = method.getParameterTypes();
        if (parameters.length != parameterClasses.length) {
            return false;
        }
        for (int i = 0; i < parameters.length; i++) {
            if (!parameterClasses[i].equals(parameters[i].getName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the total number of hooks installed, or 0 when the APK path is unknown or nothing
     * matched. Sources are tried in order, and the loop stops at the first one that brings the
     * cumulative count above zero. If hookRelate throws, the outer catch logs it and the next
     * source is still tried.
     */
    public static int hook(ClassLoader loader, ApplicationInfo info) {
        if (info == null || info.sourceDir == null) {
            FbaLog.w("[PLAY] 无法读取宿主 APK，跳过 Gripper 特征匹配");
            return 0;
        }
        int count = 0;
        for (String source : sources(loader, info.sourceDir)) {
            try (DexKitBridge bridge = DexKitBridge.create(source)) {
                if (bridge == null) {
                    continue;
                }
                // A build without the under-player interfaces still gets the relate hook.
                try {
                    count += hookUnderPlayer(loader, bridge);
                } catch (Throwable t) {
                    FbaLog.e("[PLAY] Gripper 特征匹配失败: " + source, t);
                }
                count += hookRelate(loader, bridge);
                if (count > 0) {
                    break;
                }
            } catch (Throwable t) {
                FbaLog.e("[PLAY] Gripper 特征匹配失败: " + source, t);
            }
        }
        FbaLog.i("[PLAY] Gripper 接口特征 Hook 数量=" + count);
        return count;
    }

    private static int hookUnderPlayer(ClassLoader loader, DexKitBridge bridge) throws Throwable {
        // Loading the interface first makes a build that lacks it throw here, before any scanning;
        // the caller catches this and goes on to the relate hook.
        Reflect.findClass(UNDER_PLAYER, loader);
        Class<?> callback = Reflect.findClass(UNDER_CALLBACK, loader);
        int count = 0;
        for (ClassData owner : implementations(bridge, UNDER_PLAYER)) {
            Class<?> target = Reflect.findClass(owner.getName(), loader);
            for (Method method : target.getDeclaredMethods()) {
                // The return type is compared by identity with the callback class from the same
                // loader, so a same-named class from another loader does not match.
                if (!isUnderPlayerFactory(method.getName()) || method.getReturnType() != callback) {
                    continue;
                }
                NativeHooks.hook("PlayPageAdSniper.UnderPlayer", method, chain -> {
                    // The original factory always runs first, so the host's own setup still
                    // happens; a null result is passed through unchanged.
                    Object sdk = chain.proceed();
                    if (sdk == null || !FbaPrefs.blockPlay()) {
                        return sdk;
                    }
                    try {
                        // Argument 0 is used only for its Context; if it is not a ViewGroup, the
                        // host's object is returned as is.
                        Object container = chain.getArg(0);
                        if (container instanceof ViewGroup) {
                            return blankUnderPlayer(sdk, callback,
                                    new Space(((ViewGroup) container).getContext()));
                        }
                    } catch (Throwable t) {
                        // If wrapping fails, null is returned, so the view is dropped rather than
                        // shown.
                        FbaLog.e("[PLAY] 浮层空视图包装失败，使用宿主空实现", t);
                        return null;
                    }
                    return sdk;
                });
                count++;
            }
        }
        FbaLog.i("[PLAY] 播放器下方/标题上方浮层 Hook 数量=" + count);
        return count;
    }

    private static int hookRelate(ClassLoader loader, DexKitBridge bridge) throws Throwable {
        int count = 0;
        for (ClassData owner : implementations(bridge, RELATE)) {
            Class<?> target = Reflect.findClass(owner.getName(), loader);
            for (Method method : target.getDeclaredMethods()) {
                if (!isRelateFactory(method.getName())
                        || !hasSignature(method, RELATE_ENTRY,
                        "android.view.ViewGroup", "int", "boolean")) {
                    continue;
                }
                NativeHooks.hook("PlayPageAdSniper.Relate", method, chain ->
                        FbaPrefs.blockPlay() ? null : chain.proceed());
                count++;
            }
        }
        FbaLog.i("[PLAY] 关联推广接口 Hook 数量=" + count);
        return count;
    }

    /**
     * Collects APK paths by reading pathList.dexElements[].dexFile through reflection on each
     * loader up the parent chain. The LinkedHashSet keeps discovery order and drops duplicates.
     * The fallback is added last, so it keeps its earlier position if it was already found. A
     * loader without these fields throws, which is ignored, and the walk moves on to its parent.
     */
    private static List<String> sources(ClassLoader loader, String fallback) {
        Set<String> result = new LinkedHashSet<>();
        for (ClassLoader current = loader; current != null; current = current.getParent()) {
            try {
                Field pathListField = current.getClass().getDeclaredField("pathList");
                pathListField.setAccessible(true);
                Object pathList = pathListField.get(current);
                Field elementsField = pathList.getClass().getDeclaredField("dexElements");
                elementsField.setAccessible(true);
                for (Object element : (Object[]) elementsField.get(pathList)) {
                    Field dexFileField = element.getClass().getDeclaredField("dexFile");
                    dexFileField.setAccessible(true);
                    Object dexFile = dexFileField.get(element);
                    if (dexFile == null) {
                        continue;
                    }
                    String name = (String) dexFile.getClass().getMethod("getName").invoke(dexFile);
                    // Only existing .apk files are kept; other dex element paths are skipped.
                    if (name != null && name.endsWith(".apk") && new File(name).isFile()) {
                        result.add(name);
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        result.add(fallback);
        return new ArrayList<>(result);
    }

    private static List<ClassData> implementations(DexKitBridge bridge, String interfaceName) {
        return bridge.findClass(FindClass.create()
                .matcher(ClassMatcher.create()
                        .addInterface(ClassMatcher.create().className(interfaceName))));
    }

    /**
     * The proxy implements only the callback interface and is defined in that interface's loader.
     * The methods named below return fixed blank values, and every other call is forwarded to the
     * host's real object.
     */
    private static Object blankUnderPlayer(Object delegate, Class<?> iface, Space root) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface},
                (proxy, method, args) -> {
                    // equals and hashCode use proxy identity and never reach the delegate; any
                    // other Object method falls through to the name switch and is forwarded.
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals" -> {
                                return args != null && args.length == 1 && proxy == args[0];
                            }
                            case "hashCode" -> {
                                return System.identityHashCode(proxy);
                            }
                            case "toString" -> {
                                return "FuckBiliAds blank under-player";
                            }
                            default -> {
                            }
                        }
                    }
                    return switch (method.getName()) {
                        case "getRootView" -> root;
                        case "isBlankView" -> Boolean.TRUE;
                        // Zero height and colour mean the blank slot takes no visible space.
                        case "getViewHeight", "getViewColor" -> 0;
                        case "defaultContainerVisible", "isSupportAnimIn" -> Boolean.FALSE;
                        // Uses the enum constant named Hide when the return type is an enum that
                        // has one; otherwise the delegate decides.
                        case "getScrollBehavior" -> {
                            Object hide = method.getReturnType().isEnum()
                                    ? enumConstant(method.getReturnType(), "Hide") : null;
                            yield hide != null ? hide : invokeDelegate(delegate, method, args);
                        }
                        default -> invokeDelegate(delegate, method, args);
                    };
                });
    }

    /**
     * Unwraps InvocationTargetException so the caller sees the delegate's own exception, as if it
     * had been called directly.
     */
    private static Object invokeDelegate(Object delegate, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(delegate, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() != null ? e.getCause() : e;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumConstant(Class<?> type, String name) {
        try {
            // Enum.valueOf throws IllegalArgumentException when no constant has that name; this is
            // mapped to null so the caller falls back to the delegate.
            return Enum.valueOf((Class<? extends Enum>) type, name);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
