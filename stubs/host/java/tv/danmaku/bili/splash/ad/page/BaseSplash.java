// Host app stand-in: tv.danmaku.bili.splash.ad.page.BaseSplash, the pink build's base commercial splash page (member names obfuscated).
package tv.danmaku.bili.splash.ad.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import tv.danmaku.bili.splash.ad.model.SplashOrder;

public class BaseSplash extends Fragment {
    public SplashOrder order;
    /** True once the ready callback has shown the order. */
    public boolean shown;
    /** Why the page was left: "skip", "exit" or the jump URL; null while it stays. */
    public String exitReason;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Ready callback: the order's material is loaded (true) or failed (false, the page is skipped). */
    public void Kf(boolean ready) {
        if (!ready) {
            Mf();
            return;
        }
        shown = true;
    }

    /** Skip: leave the page now. */
    public void Mf() {
        leave("skip");
    }

    /** Leave the page, to jumpUrl when there is one. */
    public void Nf(String jumpUrl, Bundle extras, boolean clicked) {
        leave(jumpUrl == null ? "exit" : jumpUrl);
    }

    private void leave(String reason) {
        exitReason = reason;
        FragmentActivity activity = getActivity();
        if (activity != null) activity.finish();
    }
}
