// Host app stand-in: the text module of a feed item.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class ModuleDesc implements Serializable {
    private final String text_;

    public ModuleDesc(String text) {
        text_ = text;
    }
}
