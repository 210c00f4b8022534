/*
 * Checks, on the phone user-center fragment, that the module's row is added once, opens the
 * module's settings dialog, and leaves other rows' host clicks alone. groupRules checks which
 * group receives the row for menus of different shapes. Each page is built with its groups in the
 * fragment's menu and gets one lifecycle pass before the test binds it.
 */
package com.cyretix.bili.ads.ui;

import static com.cyretix.bili.ads.ui.MinePage.group;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.cyretix.bili.ads.HostProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

import tv.danmaku.bili.ui.main2.mine.HomeUserCenterFragment;

@RunWith(RobolectricTestRunner.class)
public class MineServiceEntryTest {
    private static final String ENTRY = FbaRuntime.TAG;

    @Before
    public void start() throws Exception {
        FbaPrefs.setUpdateAuto(false);
        HostProcess.start("tv.danmaku.bili");
    }

    /**
     * Runs only one lifecycle pass; binding is left to the caller.
     */
    private static MinePage page(com.bilibili.lib.homepage.mine.MenuGroup... groups) throws Throwable {
        HomeUserCenterFragment fragment = new HomeUserCenterFragment();
        fragment.menu.addAll(Arrays.asList(groups));
        MinePage page = new MinePage(fragment);
        page.lifecycle();
        return page;
    }

    @Test
    public void entryRowOnceOpensSettingsOthersKeepHostClick() throws Throwable {
        // 服务 appears in groups 0 and 2, and the last such group after the first is index 2 (推荐服务),
        // which is where the row is expected.
        MinePage page = page(group("常用服务", "钱包"), group("创作中心", "投稿"),
                group("推荐服务", "课程", "漫画"), group("其他", "客服"));
        HomeUserCenterFragment fragment = (HomeUserCenterFragment) page.fragment;
        page.bindAll();
        // A second lifecycle and bind must not add a second row.
        page.lifecycle();
        page.bindAll();
        assertEquals(Collections.singletonList(2), MinePage.where(fragment.menu, ENTRY));

        page.tap(ENTRY);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ENTRY + " 设置", shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(page.activity).getNextStartedActivity());

        page.tap("漫画");
        assertEquals("bilibili://漫画", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void groupRules() throws Throwable {
        // a row titled 更多服务, then a group so titled, then the last 服务 group after the first, then the last non-empty
        HomeUserCenterFragment f;
        // Group 1 holds a row titled 更多服务, so it wins even though a later 推荐服务 group exists.
        f = (HomeUserCenterFragment) page(group("我的", "钱包"), group("工具", "更多服务"), group("推荐服务", "课程")).fragment;
        assertEquals(Collections.singletonList(1), MinePage.where(f.menu, ENTRY));
        f = (HomeUserCenterFragment) page(group("我的", "钱包"), group("更多服务", "客服"), group("推荐服务", "课程")).fragment;
        assertEquals(Collections.singletonList(1), MinePage.where(f.menu, ENTRY));
        // Only group 0 contains 服务, and it is the first group, so no 服务 group follows it. The last
        // non-empty group is index 1, because 空 has no rows.
        f = (HomeUserCenterFragment) page(group("我的服务", "钱包"), group("创作", "投稿"), group("空")).fragment;
        assertEquals(Collections.singletonList(1), MinePage.where(f.menu, ENTRY));
    }
}
