// Host app stand-in: the ad panel the player shows over a paused video.
package com.bilibili.ad.adview.videodetail.pausedpage;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AdPausedPagePanel {
    /** The panel's view, made in the player's container. */
    public View onCreateView(ViewGroup container) {
        return new FrameLayout(container.getContext());
    }
}
