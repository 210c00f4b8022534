/*
 * Checks the splash hooks on the HD package. Before each test the host process is started as
 * tv.danmaku.bilibilihd, host methods are then invoked through Framework.call, and the results are
 * checked on the host's own objects.
 */
package com.cyretix.bili.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.framework.Framework;
import tv.danmaku.bili.ui.splash.MainSplashHelper;
import tv.danmaku.bili.ui.splash.ad.model.Splash;
import tv.danmaku.bili.ui.splash.ad.page.BaseSplash;
import tv.danmaku.bili.ui.splash.ad.page.x;

/** The splash jobs on the HD build. */
@RunWith(RobolectricTestRunner.class)
public class BiliSplashSniperHdTest {
    @Before
    public void start() throws Exception {
        // This runs before every test, so each test starts from HostProcess.start with the HD
        // package.
        HostProcess.start("tv.danmaku.bilibilihd");
    }

    @Test
    public void cachedPageNeverBuiltAndDecisionGateAnswersNull() throws Throwable {
        Splash splash = new Splash(7);
        // On this build, both host calls must return null for the same Splash.
        assertNull(Framework.call(x.class.getMethod("a", Splash.class), null, splash));
        assertNull(Framework.call(MainSplashHelper.class.getMethod("c", Splash.class, boolean.class),
                null, splash, true));
    }

    @Test
    public void readyCallbackLeavesThroughWoFalse() throws Throwable {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        BaseSplash page = new BaseSplash();
        // commitNow attaches the page to the Activity at once, so it has a host Activity before
        // the call.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Framework.call(BaseSplash.class.getMethod("ap"), page);
        assertFalse(page.shown);
        assertEquals("skip", page.exitReason);
        // The page must not be shown, its exit reason must be skip, and its host Activity must be
        // finishing.
        assertTrue(activity.isFinishing());
    }
}
