// Host app stand-in: the ad SDK's implementation of the related-video ad service.
package com.bilibili.ad.adview.videodetail.relate;

import android.view.ViewGroup;

import com.bilibili.gripper.api.ad.biz.videodetail.relate.IAdRelateViewEntry;
import com.bilibili.gripper.api.ad.biz.videodetail.relate.IAdVideoRelate;

public final class AdVideoRelateService implements IAdVideoRelate {
    @Override
    public IAdRelateViewEntry getAdRelateView(ViewGroup parent, int position, boolean nightMode) {
        return new AdRelateViewEntry(parent.getContext());
    }
}
