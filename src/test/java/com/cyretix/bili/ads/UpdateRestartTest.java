package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.cyretix.bili.ads.ui.FbaPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.framework.Framework;

/** Job 22: the host is restarted once after the module's version changed. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRestartTest {

    @Test
    public void firstStartAfterVersionChangeRestartsHostOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName("tv.danmaku.bili", "tv.danmaku.bili.MainActivityV2");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
        ShadowApplication shadowApp = shadowOf(app);
        FbaPrefs.setLastModuleCode(10300);
        FbaPrefs.setUpdateAuto(false);

        HostProcess.start("tv.danmaku.bili");
        idleFor(Duration.ofMillis(3999));
        assertEquals("模块已更新，需要重启哔哩哔哩", ShadowToast.getTextOfLatestToast());
        assertNull(shadowApp.getNextStartedActivity());
        idleFor(Duration.ofMillis(1));
        Intent restart = shadowApp.getNextStartedActivity();
        assertEquals(launcher, restart.getComponent());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
        assertEquals(10401, FbaPrefs.lastModuleCode());

        // the next start of the host leaves it alone
        int toasts = ShadowToast.shownToastCount();
        Framework.loadPackage(Framework.load("tv.danmaku.bili"), "tv.danmaku.bili",
                Framework.class.getClassLoader(), System.getProperty("host.apk"));
        idleFor(Duration.ofSeconds(10));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertNull(shadowApp.getNextStartedActivity());
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
