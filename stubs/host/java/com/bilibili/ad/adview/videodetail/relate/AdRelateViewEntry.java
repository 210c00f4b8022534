// Host app stand-in: the ad SDK's entry in the related-video list.
package com.bilibili.ad.adview.videodetail.relate;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.bilibili.gripper.api.ad.biz.videodetail.relate.IAdRelateViewEntry;

public final class AdRelateViewEntry implements IAdRelateViewEntry {
    private final View view;

    AdRelateViewEntry(Context context) {
        view = new FrameLayout(context);
    }

    @Override
    public View getView() {
        return view;
    }
}
