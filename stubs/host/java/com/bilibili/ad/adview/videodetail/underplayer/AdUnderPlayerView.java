// Host app stand-in: the ad SDK's under-player ad view.
package com.bilibili.ad.adview.videodetail.underplayer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayerCallback;
import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.ScrollBehavior;

public final class AdUnderPlayerView implements IAdUnderPlayerCallback {
    private final FrameLayout root;
    private final String adCb;

    AdUnderPlayerView(Context context, String adCb) {
        this.root = new FrameLayout(context);
        this.adCb = adCb;
    }

    @Override
    public View getRootView() {
        return root;
    }

    @Override
    public boolean isBlankView() {
        return false;
    }

    /** A 64 dp banner. */
    @Override
    public int getViewHeight() {
        return Math.round(64 * root.getResources().getDisplayMetrics().density);
    }

    @Override
    public ScrollBehavior getScrollBehavior() {
        return ScrollBehavior.Follow;
    }

    @Override
    public String getAdCb() {
        return adCb;
    }
}
