/*
 * Answers WebView requests that look like live-room ad assets with an empty 200 response and lets
 * all others through. The hook sits on shouldInterceptRequest of a WebView subclass whose name
 * comes from the DexKitHelper. It is bypassed when the live-blocking preference is off, and it
 * leaves the URL decision to shouldBlock.
 */
package com.cyretix.bili.ads;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Locale;

public class LiveRoomAdSniper {
    private static final String TAG = "LiveRoomAdSniper";

    public static void hook(ClassLoader cl, DexKitHelper kit) {
        try {
            NativeHooks.hook("LiveRoomAdSniper.shouldInterceptRequest",
                    NativeHooks.method(
                            Reflect.findClass(kit.NATIVE_WEBVIEW_SUB_CLASS_NAME, cl),
                            "shouldInterceptRequest", WebView.class, WebResourceRequest.class),
                    chain -> {
                        // The preference is read on each request, so toggling it takes effect
                        // without reinstalling the hook.
                        if (!FbaPrefs.blockLive()) return chain.proceed();
                        WebResourceRequest req = (WebResourceRequest) chain.getArg(1);
                        if (req == null || req.getUrl() == null) return chain.proceed();

                        String url = req.getUrl().toString();
                        if (!shouldBlock(url)) return chain.proceed();

                        FbaLog.d("[LIVEAD] sniped: " + url);
                        // An empty body with status 200 makes the page see a successful load of
                        // nothing instead of a failed request.
                        return new WebResourceResponse("image/png",
                                "UTF-8", 200, "OK",
                                Collections.emptyMap(),
                                new ByteArrayInputStream(new byte[0]));
                    });
        } catch (Throwable t) {
            FbaLog.w("LiveRoomAdSniper hook failed: " + t);
        }
    }

    /** 判断直播间请求是否为广告资源；脚本、样式、JSON 及 /live-activity/ 路径放行 */
    static boolean shouldBlock(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        // Cutting off the query string first means a URL like /x/ad/banner.png?v=1.js is judged by
        // .png rather than by the .js in its parameters, so it is blocked.
        int q = lower.indexOf('?');
        if (q >= 0) lower = lower.substring(0, q);

        if (lower.endsWith(".js") || lower.endsWith(".mjs")
                || lower.endsWith(".css") || lower.endsWith(".json")) {
            return false;
        }

        // This check runs before the ad markers, so a /live-activity/ URL that also contains /ad/
        // is still let through.
        if (lower.contains("/live-activity/")) return false;

        return lower.contains("mortal_cultivator")
                || lower.contains("/ad/")
                || lower.contains("advert")
                || lower.contains("/promotion/")
                || lower.contains("feed_ad");
    }
}
