package com.cyretix.bili.ads.story;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bilibili.video.story.StoryDetail;
import com.bilibili.video.story.StoryPagerAdapter;
import com.bilibili.video.story.StoryVideoActivity;
import com.cyretix.bili.ads.HostProcess;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.ui.FbaPrefs;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

import stubs.framework.Framework;

/**
 * The story page the story tests open. The module's classes are instrumented by the test classes
 * (@Config instrumentedPackages), so their System.currentTimeMillis() is Robolectric's clock.
 */
final class StoryPage {
    private static final long FRAME_MS = 16;
    final StoryVideoActivity activity;

    private StoryPage(StoryVideoActivity activity) {
        this.activity = activity;
    }

    /** Module started; a wall clock like a device's; frames only as the test passes time. */
    static void startHost() throws Exception {
        HostProcess.start("tv.danmaku.bili");
        FbaPrefs.setUpdateAuto(false);
        SystemClock.setCurrentTimeMillis(1_765_000_000_000L);
        ShadowChoreographer.setPaused(true);
    }

    static StoryDetail card(long aid, String go, boolean ad) {
        StoryDetail d = new StoryDetail();
        d.title = "av" + aid;
        d.setGoto(go);
        d.playerArgs = new StoryDetail.PlayerArgs();
        d.playerArgs.aid = aid;
        d.playerArgs.cid = aid * 10;
        d.owner = new StoryDetail.Owner();
        d.owner.mid = aid * 100;
        if (ad) {
            d.adType = 1;
            d.adInfo = new StoryDetail.AdInfo();
            d.adInfo.feedIsAd = true;
            d.adInfo.feedCreativeId = aid + 5000;
        }
        return d;
    }

    /** Opens the page at card `at` and resumes it through the hooked lifecycle call. */
    static StoryPage open(int at, StoryDetail... cards) throws Throwable {
        StoryVideoActivity a = Robolectric.buildActivity(StoryVideoActivity.class).setup().get();
        RecyclerView pager = a.getPager();
        // On a device the pager's own onScrollStateChanged runs through the module's hook; the
        // framework stand-in hooks only calls made through it, so the listener the pager calls
        // right after makes that call.
        Method stateChanged = RecyclerView.class.getDeclaredMethod("onScrollStateChanged", int.class);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                try {
                    Framework.call(stateChanged, rv, state);
                } catch (Throwable t) {
                    throw new AssertionError(t);
                }
            }
        });
        ((StoryPagerAdapter) pager.getAdapter()).append(Arrays.asList(cards));
        pager.scrollToPosition(at);
        idle(50);
        Framework.call(NativeHooks.method(StoryVideoActivity.class, "onResume"), a);
        return new StoryPage(a);
    }

    RecyclerView pager() {
        return activity.getPager();
    }

    StoryPagerAdapter adapter() {
        return (StoryPagerAdapter) pager().getAdapter();
    }

    int pos() {
        return ((LinearLayoutManager) pager().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Passes time frame by frame, as the display's vsync would. */
    static void idle(long ms) {
        for (long left = ms; left > 0; left -= FRAME_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(FRAME_MS, left)));
        }
    }
}
