// Host app stand-in: one feed item, its modules and its extend part.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.List;

public final class DynamicItem implements Serializable {
    private final List<Module> modules_;
    private final Extend extend_;

    public DynamicItem(Extend extend, List<Module> modules) {
        extend_ = extend;
        modules_ = modules;
    }

    public Extend getExtend() {
        return extend_;
    }
}
