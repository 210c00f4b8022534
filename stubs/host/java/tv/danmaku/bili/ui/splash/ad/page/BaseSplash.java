// Host app stand-in: tv.danmaku.bili.ui.splash.ad.page.BaseSplash, the HD build's base commercial splash page (member names obfuscated).
package tv.danmaku.bili.ui.splash.ad.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tv.danmaku.bili.ui.splash.ad.model.Splash;

public class BaseSplash extends Fragment {
    public Splash splash;
    /** True once the ready callback has shown the splash. */
    public boolean shown;
    /** Why the page was left: "jump" (the ad was opened) or "skip"; null while it stays. */
    public String exitReason;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Ready callback: the splash's material is loaded and shown. */
    public void ap() {
        shown = true;
    }

    /** Leave the page; jump: the user opened the ad. */
    public void wo(boolean jump) {
        exitReason = jump ? "jump" : "skip";
        FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
    }
}
