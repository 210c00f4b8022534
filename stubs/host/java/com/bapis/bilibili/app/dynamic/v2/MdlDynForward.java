// Host app stand-in: a forward's body, holding the forwarded original item.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class MdlDynForward implements Serializable {
    private final DynamicItem item_;

    public MdlDynForward(DynamicItem item) {
        item_ = item;
    }
}
