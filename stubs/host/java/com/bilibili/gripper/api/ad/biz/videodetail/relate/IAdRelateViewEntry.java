// Host app stand-in: an ad entry of the related-video list.
package com.bilibili.gripper.api.ad.biz.videodetail.relate;

import android.view.View;

public interface IAdRelateViewEntry {
    View getView();
}
