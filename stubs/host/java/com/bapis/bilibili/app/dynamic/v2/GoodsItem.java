// Host app stand-in: one goods entry of a goods card, with its ad mark.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class GoodsItem implements Serializable {
    private final String adMark_;

    public GoodsItem(String adMark) {
        adMark_ = adMark;
    }
}
