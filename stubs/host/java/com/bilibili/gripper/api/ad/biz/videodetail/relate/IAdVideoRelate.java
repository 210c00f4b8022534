// Host app stand-in: the ad SDK's service that makes the ad entry in the related-video list.
package com.bilibili.gripper.api.ad.biz.videodetail.relate;

import android.view.ViewGroup;

public interface IAdVideoRelate {
    IAdRelateViewEntry getAdRelateView(ViewGroup parent, int position, boolean nightMode);
}
