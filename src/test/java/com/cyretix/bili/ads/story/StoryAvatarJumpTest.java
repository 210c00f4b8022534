package com.cyretix.bili.ads.story;

import static com.cyretix.bili.ads.story.StoryPage.card;
import static com.cyretix.bili.ads.story.StoryPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cyretix.bili.ads.ui.FbaPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.framework.Framework;

/** Job 16: a tap on the story card's avatar opens the uploader's space. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyretix.bili.ads")
public class StoryAvatarJumpTest {

    @Before
    public void start() throws Exception {
        StoryPage.startHost();
    }

    @Test
    public void tapOpensSpaceDragAndPrefOffReachHost() throws Throwable {
        FbaPrefs.setStoryAvatarJump(true);
        StoryPage page = StoryPage.open(0, card(7, "vertical_av", false));
        idle(1_000);
        View avatar = ((ViewGroup) page.pager().getChildAt(0)).getChildAt(1);
        List<Integer> host = new ArrayList<>();
        avatar.setOnTouchListener((v, e) -> host.add(e.getActionMasked()) && false);
        int[] at = new int[2];
        avatar.getLocationOnScreen(at);
        float x = at[0] + 20f;
        float y = at[1] + 20f;

        touch(avatar, MotionEvent.ACTION_DOWN, x, y);
        assertTrue(touch(avatar, MotionEvent.ACTION_UP, x + 10f, y + 10f));
        Intent space = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("bilibili://space/700", space.getDataString());
        assertEquals(page.activity.getPackageName(), space.getPackage());
        assertEquals(Arrays.asList(MotionEvent.ACTION_DOWN), host);

        touch(avatar, MotionEvent.ACTION_DOWN, x, y);
        touch(avatar, MotionEvent.ACTION_UP, x + 60f, y);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertEquals(3, host.size());
        FbaPrefs.setStoryAvatarJump(false);
        touch(avatar, MotionEvent.ACTION_DOWN, x, y);
        touch(avatar, MotionEvent.ACTION_UP, x, y);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertEquals(5, host.size());
    }

    private static boolean touch(View view, int action, float x, float y) throws Throwable {
        MotionEvent event = MotionEvent.obtain(0L, 0L, action, x, y, 0);
        return (Boolean) Framework.call(View.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class),
                view, event);
    }
}
