// Host app stand-in: a feed item's module, a oneof of bodies chosen by moduleItemCase_.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class Module implements Serializable {
    public static final int DESC = 4, DYNAMIC = 5, ADDITIONAL = 8, OPUS_SUMMARY = 30;

    private final int moduleItemCase_;
    private final Object moduleItem_;

    public Module(int moduleItemCase, Object moduleItem) {
        moduleItemCase_ = moduleItemCase;
        moduleItem_ = moduleItem;
    }
}
