package com.cyretix.bili.ads.story;

import static com.cyretix.bili.ads.story.StoryPage.card;
import static com.cyretix.bili.ads.story.StoryPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 15: inside the prune window, ads and masked kinds ahead of the current card leave the list. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyretix.bili.ads")
public class StoryFilterTest {

    @Before
    public void start() throws Exception {
        StoryPage.startHost();
    }

    @Test
    public void cardsAheadPrunedInsideWindowOnly() throws Throwable {
        FbaPrefs.setStoryContentMask(StoryContentFilter.AD | StoryContentFilter.LIVE);
        FbaPrefs.setStoryFilterToast(true);
        StoryPage page = StoryPage.open(1, card(1, "vertical_av", true), card(2, "vertical_av", false),
                card(3, "vertical_av", true), card(4, "vertical_live", false), card(5, "vertical_pgc", false),
                card(6, "vertical_av", false));
        idle(1_000);
        assertEquals(Arrays.asList("av1", "av2", "av5", "av6"), titles(page));
        assertEquals(1, page.pos());
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("广告") && toast.contains("直播"));

        // a page loaded within 3 s of the last pass waits for the next one
        page.adapter().append(Arrays.asList(card(7, "vertical_av", true)));
        idle(1_500);
        assertEquals(5, titles(page).size());
        idle(1_500);
        assertEquals(Arrays.asList("av1", "av2", "av5", "av6"), titles(page));

        idle(17_000);
        page.adapter().append(Arrays.asList(card(8, "vertical_live", false)));
        idle(4_000);
        assertEquals(5, titles(page).size());
        assertTrue(FbaLog.recent().contains("prune window closed"));

        assertTrue(StoryAdFilter.passAllowed(19_999L, 0L, 0L, 20_000L, 3_000L));
        assertFalse(StoryAdFilter.passAllowed(20_000L, 0L, 0L, 20_000L, 3_000L));
    }

    private static List<String> titles(StoryPage page) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < page.adapter().getItemCount(); i++) out.add(page.adapter().getItem(i).title);
        return out;
    }
}
