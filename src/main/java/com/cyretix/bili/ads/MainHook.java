/*
 * Runs for every package loaded in a scoped process but acts only on tv.danmaku.bili and the
 * packages Host.isHdPackage accepts. For those it records the host package and starts the native
 * hooks. It then scans the host APK once through DexKitHelper and hands that one helper to the
 * installers that need names found by shape. The other installers take only the ClassLoader, and
 * HdAdSniper also gets the ApplicationInfo. Work that needs a Context is queued on
 * FbaRuntime.whenReady, and the hook dump and the status announcement are arranged last.
 */
package com.cyretix.bili.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.core.HookRegistry;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.settings.FollowingTopLeftButton;
import com.cyretix.bili.ads.story.StoryAdSniper;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaRuntime;
import com.cyretix.bili.ads.ui.MineServiceEntry;
import com.cyretix.bili.ads.ui.StoryShareMark;
import com.cyretix.bili.ads.ui.UpdateChecker;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;

/**
 * Module entry, named in META-INF/xposed/java_init.list. The framework creates it in every
 * process of the scope and calls onPackageLoaded; only the two host packages get hooks.
 */
public final class MainHook extends XposedModule {
    private final String processName;

    public MainHook(@NonNull XposedInterface base, @NonNull ModuleLoadedParam param) {
        super(base, param);
        // Kept from construction for the boot log line and the update checker, which both use it
        // later in onPackageLoaded.
        processName = param.getProcessName();
    }

    @Override
    public void onPackageLoaded(@NonNull PackageLoadedParam param) {
        String packageName = param.getPackageName();
        if (!"tv.danmaku.bili".equals(packageName) && !Host.isHdPackage(packageName)) return;
        Host.setPackageName(packageName);
        NativeHooks.init(this);
        ClassLoader loader = param.getClassLoader();
        ApplicationInfo info = param.getApplicationInfo();
        FbaLog.i("[BOOT] " + packageName + " process=" + processName);
        // The scan reads info.sourceDir once. Any name it cannot pin to a single match stays null
        // in the helper, and the other names are still filled.
        DexKitHelper dexKitHelper = new DexKitHelper(info.sourceDir);

        BiliSplashSniper.hook(loader, dexKitHelper);
        FollowingListAdSniper.hook(loader);
        FollowingTopLeftButton.hook(loader);
        FreeDataToastSniper.hook(loader, dexKitHelper);
        HdAdSniper.hook(loader, info);
        LiveRoomAdSniper.hook(loader, dexKitHelper);
        StoryAdSniper.hook(loader);
        StoryShareMark.hook(loader);
        MineServiceEntry.hook(loader);

        // File logging, the restart check and the automatic update check wait until FbaRuntime is
        // ready, and read its context at that point.
        FbaRuntime.whenReady(() -> {
            Context context = FbaRuntime.context();
            FbaLog.init(context);
            UpdateRestart.check(context);
            UpdateChecker.startAutoCheck(processName, packageName);
        });
        HookRegistry.dumpToFileWhenReady();
        FbaRuntime.announce(3000L);
    }
}
