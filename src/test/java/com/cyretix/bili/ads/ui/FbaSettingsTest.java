/*
 * Opens the module's settings dialog from its row on the HD mine page, then checks its content and
 * actions: the switch count, one check box per story filter bit, the status lines, the verbose-log
 * switch, export and clear. Views are found by a breadth-first walk of the dialog's decor view
 * that matches TextView text exactly. Status texts are computed with the same calls the screen
 * uses, so they match whatever those calls return at run time.
 */
package com.cyretix.bili.ads.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.cyretix.bili.ads.HostProcess;
import com.cyretix.bili.ads.story.StoryContentFilter;
import com.cyretix.bili.ads.story.StoryDiag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tv.danmaku.bilibilihd.ui.main.mine.HdHomeUserCenterFragment;

@RunWith(RobolectricTestRunner.class)
public class FbaSettingsTest {

    @Before
    public void start() throws Exception {
        FbaPrefs.setUpdateAuto(false);
        // Runs before each test, so every test gets a freshly started HD host process with
        // automatic updates off.
        HostProcess.start("tv.danmaku.bilibilihd");
    }

    @Test
    public void screenFromMineEntrySavesAtOnceAndClearsAndExportsTheLog() throws Throwable {
        HdHomeUserCenterFragment f = new HdHomeUserCenterFragment();
        // Only a flat item list and no groups, so the module's row is added to this list.
        f.items.addAll(MinePage.items("钱包"));
        MinePage page = new MinePage(f);
        page.lifecycle();
        page.bindAll();
        page.tap(FbaRuntime.TAG);
        // The tap opens the settings dialog, which Robolectric reports as the latest dialog.
        View screen = ShadowDialog.getLatestDialog().getWindow().getDecorView();

        List<View> views = views(screen);
        // Exactly 15 Switch views. Adding or removing a toggle on the screen means changing this
        // number.
        assertEquals(15, views.stream().filter(v -> v instanceof Switch).count());
        for (int bit : new int[]{StoryContentFilter.AD, StoryContentFilter.PREVIEW}) {
            assertTrue(find(screen, StoryContentFilter.label(bit)) instanceof CheckBox);
        }
        for (String part : new String[]{"Hook：" + FbaRuntime.summary(), "小视频：" + StoryDiag.describe(),
                "跟随系统", "深色", "当前版本：" + UpdateChecker.currentVersion(),
                "最新版本：" + UpdateChecker.latestLabel(), UpdateChecker.statusHint(), "检查更新", "发布页"}) {
            assertNotNull(part, find(screen, part));
        }

        // the verbose switch: the HD entry's probe dumps a page whose menu is not there yet
        new MinePage(new HdHomeUserCenterFragment()).lifecycle();
        assertFalse(FbaLog.read().contains("[HD][PROBE]"));
        find(screen, "详细日志（排查问题时打开）").performClick();
        new MinePage(new HdHomeUserCenterFragment()).lifecycle();
        assertTrue(FbaLog.read().contains("[HD][PROBE] dump#1"));

        find(screen, "导出").performClick();
        // Export shows a dialog whose message holds the exported file's path after its first
        // newline. That path is parsed and must lie in the public Downloads directory.
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        File exported = new File(message.substring(message.indexOf('\n') + 1));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), exported.getParentFile());
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8).contains("[HD][PROBE] dump#1"));

        // Writes out pending lines first, so boot lines still queued cannot be written after the
        // clear and show up in read().
        FbaLog.flushForTest();
        find(screen, "清空").performClick();
        assertFalse(FbaLog.read().contains("[BOOT]"));
    }

    private static List<View> views(View root) {
        // Breadth-first: the list grows while the index loop walks it, visiting the root, then its
        // children, then their children. Looping by index avoids the
        // ConcurrentModificationException an iterator would throw.
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) all.get(i);
                for (int j = 0; j < group.getChildCount(); j++) all.add(group.getChildAt(j));
            }
        }
        return all;
    }

    private static View find(View root, String text) {
        for (View view : views(root)) {
            // Matches any TextView subclass, such as Switch or CheckBox, whose text equals the
            // string exactly. contentEquals accepts any CharSequence, and null is returned when
            // nothing matches.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        }
        return null;
    }
}
