/*
 * Hides the video pause-page ad panel in the phone build, after first installing the play-page ad
 * hooks. When the panel class is absent from the loader it logs and returns, and any failure while
 * installing the hook is logged instead of thrown.
 */
package com.cyretix.bili.ads;

import android.content.pm.ApplicationInfo;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;

/**
 * 手机版附加：视频暂停页广告。
 */
public final class HdAdSniper {

    private HdAdSniper() {}

    /**
     * The play-page hooks are installed first, so they stay in place even when the pause panel
     * class is missing or its hook fails.
     */
    public static void hook(ClassLoader loader, ApplicationInfo appInfo) {
        PlayPageAdSniper.hook(loader, appInfo);
        hookPaused(loader);
    }

    private static void hookPaused(ClassLoader loader) {
        Class<?> pausedPanelClass = Reflect.findClassIfExists(
                "com.bilibili.ad.adview.videodetail.pausedpage.AdPausedPagePanel", loader);
        if (pausedPanelClass == null) {
            FbaLog.i("[HD] 无手机版暂停页广告类，跳过");
            return;
        }
        try {
            // onCreateView 返回 null：不展示暂停页广告
            NativeHooks.hook("HdAdSniper.Paused",
                    NativeHooks.method(pausedPanelClass, "onCreateView",
                            Reflect.findClass("android.view.ViewGroup", loader)),
                    chain -> null);
            FbaLog.i("[HD] 暂停页广告已拦截");
        } catch (Throwable t) {
            FbaLog.e("[HD] 暂停页广告拦截失败", t);
        }
    }

}
