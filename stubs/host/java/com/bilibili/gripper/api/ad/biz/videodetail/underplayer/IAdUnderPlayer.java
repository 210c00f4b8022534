// Host app stand-in: the ad SDK's service that makes the view shown under the player.
package com.bilibili.gripper.api.ad.biz.videodetail.underplayer;

import android.view.ViewGroup;

public interface IAdUnderPlayer {
    /** The ad view for the given container, or null when there is no ad. */
    IAdUnderPlayerCallback getUpperAdView(ViewGroup container);
}
