package com.cyretix.bili.ads;

/** SKELETON - to be written (issue 3). */
public final class DexKitHelper {
    public String BASE_SPLASH_CLASS_NAME;
    public String SPLASH_READY_METHOD_NAME;
    public String SPLASH_SKIP_METHOD_NAME;
    public String NETWORK_SHOW_TOAST_SERVICE_CLASS_NAME;
    public String NETWORK_SHOW_TOAST_SERVICE_METHOD_NAME;
    public String NATIVE_WEBVIEW_SUB_CLASS_NAME;

    public DexKitHelper(String apkPath) {
    }
}
