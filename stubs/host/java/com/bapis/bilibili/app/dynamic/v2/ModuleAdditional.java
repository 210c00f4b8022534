// Host app stand-in: the additional module (goods card ...), a oneof chosen by itemCase_.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class ModuleAdditional implements Serializable {
    public static final int GOODS = 3;

    private final int itemCase_;
    private final Object item_;

    public ModuleAdditional(int itemCase, Object item) {
        itemCase_ = itemCase;
        item_ = item;
    }
}
