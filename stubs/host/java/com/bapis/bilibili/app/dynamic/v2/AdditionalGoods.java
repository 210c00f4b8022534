// Host app stand-in: the goods card of the additional module, with its recommend label.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.List;

public final class AdditionalGoods implements Serializable {
    private final String rcmdDesc_;
    private final List<GoodsItem> goodsItems_;

    public AdditionalGoods(String rcmdDesc, List<GoodsItem> goodsItems) {
        rcmdDesc_ = rcmdDesc;
        goodsItems_ = goodsItems;
    }
}
