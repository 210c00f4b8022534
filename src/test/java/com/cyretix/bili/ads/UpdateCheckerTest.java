package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import com.cyretix.bili.ads.ui.FbaPrefs;
import com.cyretix.bili.ads.ui.UpdateChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;

import stubs.framework.Framework;
import stubs.release.ReleaseServer;

/** Job 21: the update check, against the release server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private static final Instant DAY = Instant.parse("2026-11-01T08:00:00Z");
    private ReleaseServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        HostProcess.freshContext();
        server = ReleaseServer.start();
        server.heal();
        server.feedHits.set(0);
        server.apiHits.set(0);
        server.publish(
                new ReleaseServer.Release("v1.6.0-beta", "1.6.0 测试版", "试用", true, DAY.plusSeconds(7200)),
                new ReleaseServer.Release("v1.5.0", "v1.5.0", "- 修复开屏\nversionCode 10500", false, DAY.plusSeconds(3600)),
                new ReleaseServer.Release("v1.4.1", "v1.4.1", "", false, DAY));
        FbaPrefs.setLastModuleCode(10401);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void autoCheckAfterStartPromptsNewerReleaseUntilIgnored() throws Exception {
        startProcess("tv.danmaku.bili:web");
        idleFor(Duration.ofSeconds(15));
        assertFalse(UpdateChecker.isChecking());
        assertEquals(0, server.feedHits.get());

        startProcess("tv.danmaku.bili");
        idleFor(Duration.ofSeconds(12));
        awaitCheck();
        idleFor(Duration.ofSeconds(2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.5.0", String.valueOf(shadowOf(dialog).getTitle()));
        assertEquals("前往下载", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals("稍后", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertEquals("忽略此版本", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText());
        assertTrue(dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick());
        assertEquals(1, server.feedHits.get());
        assertEquals(0, server.apiHits.get());

        // within 6 h of that good check: no check
        startProcess("tv.danmaku.bili");
        idleFor(Duration.ofSeconds(15));
        assertFalse(UpdateChecker.isChecking());
        assertEquals(1, server.feedHits.get());

        // the last good check 6 h back (the module reads the wall clock, not the looper's): it
        // checks again, but the ignored tag is not prompted
        FbaPrefs.setUpdateCheckedAt(FbaPrefs.updateCheckedAt() - Duration.ofHours(6).toMillis());
        startProcess("tv.danmaku.bili");
        idleFor(Duration.ofSeconds(12));
        awaitCheck();
        idleFor(Duration.ofSeconds(40));
        assertEquals(2, server.feedHits.get());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("可更新到 1.5.0 · 正式版", UpdateChecker.statusHint());
    }

    @Test
    public void manualCheckFallsBackToApiAndStoresErrors() throws Exception {
        FbaPrefs.setUpdateAuto(false);
        startProcess("tv.danmaku.bili");
        idleFor(Duration.ofSeconds(15));

        FbaPrefs.setUpdatePrerelease(true);
        server.feedEmpty = true;
        UpdateChecker.check(activity, true);
        awaitCheck();
        assertEquals(1, server.apiHits.get());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.6.0", String.valueOf(shadowOf(dialog).getTitle()));

        FbaPrefs.setUpdatePrerelease(false);
        server.feedEmpty = false;
        server.feedStatus = 502;
        server.publish(new ReleaseServer.Release("v1.4.1", "v1.4.1", "", false, DAY));
        UpdateChecker.check(activity, true);
        awaitCheck();
        assertEquals(2, server.apiHits.get());
        assertEquals("已是最新版本（1.4.1）", ShadowToast.getTextOfLatestToast());
        long checkedAt = FbaPrefs.updateCheckedAt();

        server.apiStatus = 403;
        UpdateChecker.check(activity, true);
        awaitCheck();
        String error = UpdateChecker.statusHint();
        assertTrue(error, error.startsWith("feed: HTTP 502") && error.contains("；api: HTTP 403"));
        assertEquals("检查更新失败：" + error, ShadowToast.getTextOfLatestToast());
        assertEquals(checkedAt, FbaPrefs.updateCheckedAt());
        startProcess("tv.danmaku.bili");
        assertEquals(error, UpdateChecker.statusHint());
    }

    /** A new process of the host: the module loaded afresh, UpdateChecker's statics as new. */
    private static void startProcess(String process) throws Exception {
        set("loaded", false);
        set("checking", false);
        set("promptedTag", "");
        Framework.loadPackage(Framework.load(process), "tv.danmaku.bili",
                Framework.class.getClassLoader(), System.getProperty("host.apk"));
    }

    private static void set(String name, Object value) throws Exception {
        Field field = UpdateChecker.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** The check's network part runs on its own thread; its result comes back through the looper. */
    private static void awaitCheck() throws InterruptedException {
        for (int i = 0; i < 2000 && UpdateChecker.isChecking(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(UpdateChecker.isChecking());
    }

    private static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
