/*
 * Checks, on the HD user-center fragment, where the module's row is added and that repeated
 * lifecycle and bind passes add it only once. When the fragment has groups, the row joins the
 * settings group right after the row with the preference URI and copies its icon. When it has only
 * a flat item list, the row is appended to that list. Tapping the row opens the module's dialog,
 * other rows still start the host's activity, and with verbose on the probe and RecyclerView
 * diagnostics appear in the log.
 */
package com.cyretix.bili.ads.ui;

import static com.cyretix.bili.ads.ui.MinePage.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.bilibili.lib.homepage.mine.MenuGroup;
import com.cyretix.bili.ads.HostProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import stubs.framework.Framework;
import tv.danmaku.bilibilihd.ui.main.mine.HdHomeUserCenterFragment;

@RunWith(RobolectricTestRunner.class)
public class HdMineServiceEntryTest {
    private static final String ENTRY = FbaRuntime.TAG;

    @Before
    public void start() throws Exception {
        FbaPrefs.setUpdateAuto(false);
        // Verbose on, so the [HD][PROBE] and [HD][RV] lines checked at the end get logged.
        FbaPrefs.setVerbose(true);
        HostProcess.start("tv.danmaku.bilibilihd");
    }

    @Test
    public void entryJoinsHostSettingsGroupOnceWithProbes() throws Throwable {
        // A page with no menu at all, expected to produce the probe line dump#1 that names the
        // fragment class.
        new MinePage(new HdHomeUserCenterFragment()).lifecycle();

        HdHomeUserCenterFragment f = new HdHomeUserCenterFragment();
        MenuGroup settings = group("设置与帮助", "客服", "设置");
        // The row marked with the preference URI and an icon; the entry is expected right after it
        // at index 2, carrying the same icon id.
        settings.itemList.get(1).uri = "bilibili://main/preference";
        settings.itemList.get(1).iconResId = 0x7f080042;
        f.groups.addAll(Arrays.asList(group("更多服务", "钱包", "课程"), settings, group("其他", "漫画")));
        MinePage page = new MinePage(f);
        // Calls setAdapter through Framework with the list's current adapter, so anything hooked
        // on it sees a call as if the host made it. The [HD][RV] line is expected to report
        // count=3 for the three groups.
        Framework.call(RecyclerView.class.getDeclaredMethod("setAdapter", RecyclerView.Adapter.class),
                page.list(), page.list().getAdapter());
        page.lifecycle();
        page.bindAll();
        // The second lifecycle-and-bind pass checks that the row is not inserted again.
        page.lifecycle();
        page.bindAll();
        Thread.sleep(400); // the entry's bind-time check runs at most every 400 ms of wall-clock time
        page.bindRow(page.rows(0), 0);
        // where() returns one index per matching row, so a single-element list [1] means exactly
        // one entry, in the settings group.
        assertEquals(Collections.singletonList(1), MinePage.where(f.groups, ENTRY));
        assertEquals(0x7f080042, settings.itemList.get(2).iconResId);

        page.tap(ENTRY);
        assertEquals(ENTRY + " 设置", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        page.tap("漫画");
        assertEquals("bilibili://漫画", shadowOf(page.activity).getNextStartedActivity().getDataString());

        String log = FbaLog.read();
        assertTrue(log, log.contains("[HD][PROBE] dump#1 fragment=" + HdHomeUserCenterFragment.class.getName()));
        assertTrue(log, log.contains("[HD][RV] id=? adapter=com.bilibili.lib.homepage.mine.MenuGroupAdapter count=3"));
    }

    @Test
    public void menuWithoutGroupsGetsEntryOnce() throws Throwable {
        HdHomeUserCenterFragment f = new HdHomeUserCenterFragment();
        f.items.addAll(MinePage.items("钱包", "设置"));
        MinePage page = new MinePage(f);
        page.lifecycle();
        page.bindAll();
        page.lifecycle();
        // After two lifecycle passes and a bind, the entry appears once, appended after 钱包 and 设置
        // at index 2.
        assertEquals(ENTRY, f.items.get(2).title);
        assertEquals(3, f.items.size());
    }
}
