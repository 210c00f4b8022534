// Host app stand-in: the under-player ad view the play page lays out and asks how to scroll.
package com.bilibili.gripper.api.ad.biz.videodetail.underplayer;

import android.view.View;

public interface IAdUnderPlayerCallback {
    View getRootView();

    boolean isBlankView();

    int getViewHeight();

    ScrollBehavior getScrollBehavior();

    /** The ad's callback token the play page reports with. */
    String getAdCb();
}
