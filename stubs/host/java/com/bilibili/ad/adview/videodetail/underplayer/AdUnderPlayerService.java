// Host app stand-in: the ad SDK's implementation of the under-player ad service.
package com.bilibili.ad.adview.videodetail.underplayer;

import android.view.ViewGroup;

import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayer;
import com.bilibili.gripper.api.ad.biz.videodetail.underplayer.IAdUnderPlayerCallback;

public final class AdUnderPlayerService implements IAdUnderPlayer {
    /** The loaded ad's callback token; null when no ad was loaded. */
    private final String adCb;

    public AdUnderPlayerService(String adCb) {
        this.adCb = adCb;
    }

    @Override
    public IAdUnderPlayerCallback getUpperAdView(ViewGroup container) {
        return adCb == null ? null : new AdUnderPlayerView(container.getContext(), adCb);
    }
}
