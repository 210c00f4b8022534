// Host app stand-in: tv.danmaku.bili.splash.ad.page.VideoSplash, the pink build's video commercial splash page.
package tv.danmaku.bili.splash.ad.page;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class VideoSplash extends BaseSplash {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // the screen stays on while the video plays
        view.setKeepScreenOn(true);
        return view;
    }

    /** Skip: stops keeping the screen on, which needs the page's view, then leaves. */
    @Override
    public void Mf() {
        requireView().setKeepScreenOn(false);
        super.Mf();
    }
}
