package com.cyretix.bili.ads.story;

import static com.cyretix.bili.ads.story.StoryPage.card;
import static com.cyretix.bili.ads.story.StoryPage.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bilibili.video.story.StoryDetail;
import com.bilibili.video.story.StoryShareFrom;
import com.bilibili.video.story.action.k0;
import com.bilibili.video.story.helper.StoryActionHelper;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import kntr.common.share.api.session.ShareSessionCoordinator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import stubs.framework.Framework;

/** Job 17: a share on the story page shows a chip that marks the current card in the log. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.cyretix.bili.ads")
public class StoryShareMarkTest {

    @Before
    public void start() throws Exception {
        StoryPage.startHost();
    }

    @Test
    public void shareShowsOneChipThatMarksAndCopiesUntilDismissed() throws Throwable {
        StoryPage page = StoryPage.open(0, card(9, "vertical_av", false));
        idle(1_000);
        StoryDetail detail = page.adapter().getItem(0);
        Method share = StoryActionHelper.class.getDeclaredMethod("a", StoryDetail.class, StoryShareFrom.class);
        String link = (String) Framework.call(share, null, detail, StoryShareFrom.SHARE_BUTTON);
        Framework.call(k0.class.getDeclaredMethod("n"), new k0(detail));
        idle(500);
        List<TextView> chips = chips(page.activity);
        assertEquals(1, chips.size());
        TextView chip = chips.get(0);

        chip.performClick();
        String log = FbaLog.recent();
        assertTrue(log, log.contains("[MARK] source=share activity=" + page.activity.getClass().getName()));
        assertTrue(log, log.contains(" aid=9 cid=90 "));
        chip.performLongClick();
        ClipboardManager clipboard = page.activity.getSystemService(ClipboardManager.class);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains(" aid=9 cid=90 "));

        ShareSessionCoordinator session = new ShareSessionCoordinator();
        session.a(link);
        Framework.call(ShareSessionCoordinator.class.getDeclaredMethod("b"), session);
        assertNull(chip.getParent());

        FbaPrefs.setShareMark(false);
        Framework.call(share, null, detail, StoryShareFrom.MORE_PANEL);
        assertEquals(0, chips(page.activity).size());
        FbaPrefs.setShareMark(true);
        Framework.call(share, null, detail, StoryShareFrom.MORE_PANEL);
        assertEquals(1, chips(page.activity).size());
        Framework.call(Activity.class.getDeclaredMethod("onPause"), page.activity);
        assertEquals(0, chips(page.activity).size());
    }

    private static List<TextView> chips(Activity activity) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<TextView> out) {
        if (view instanceof TextView && "标记广告".contentEquals(((TextView) view).getText())) out.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
