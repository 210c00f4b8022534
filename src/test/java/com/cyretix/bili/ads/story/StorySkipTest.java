package com.cyretix.bili.ads.story;

import static com.cyretix.bili.ads.story.StoryPage.card;
import static com.cyretix.bili.ads.story.StoryPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bilibili.video.story.StoryDetail;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the story page skips an ad card it settles on, within the skip limits. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyretix.bili.ads")
public class StorySkipTest {

    @Before
    public void start() throws Exception {
        StoryPage.startHost();
    }

    @Test
    public void adCardSkippedOtherCardsStay() throws Throwable {
        StoryPage page = StoryPage.open(0, card(1, "vertical_av", true), card(2, "vertical_av", false),
                card(3, "vertical_av", false));
        idle(1_500);
        assertEquals(1, page.pos());
        assertTrue(FbaLog.recent().contains("story ad skipped at pos 0 id=c5001"));
        assertTrue(ShadowToast.showedToast(StoryAdSniper.TOAST_TEXT));
        idle(3_000);
        assertEquals(1, page.pos());
        page.activity.finish();

        FbaPrefs.setStorySkip(false);
        StoryPage off = StoryPage.open(0, card(4, "vertical_av", true), card(5, "vertical_av", false));
        idle(3_000);
        assertEquals(0, off.pos());
        assertFalse(FbaLog.recent().contains("id=c5004"));
    }

    @Test
    public void twelveSkipsPerFifteenSecondsAndNoReskipWithinTwoMinutes() throws Throwable {
        FbaPrefs.setStoryFilter(false);
        StoryDetail[] ads = new StoryDetail[20];
        for (int i = 0; i < ads.length; i++) ads[i] = card(i + 1, "vertical_av", true);
        StoryPage page = StoryPage.open(0, ads);
        idle(15_000);
        assertEquals(12, page.pos());
        idle(2_500);
        assertTrue(page.pos() > 12);

        page.pager().scrollToPosition(0);
        idle(60_000);
        assertEquals(0, page.pos());
        idle(65_000);
        assertTrue(page.pos() > 0);
    }
}
