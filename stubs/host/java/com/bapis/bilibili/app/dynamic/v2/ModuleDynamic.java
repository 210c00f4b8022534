// Host app stand-in: the dynamic module, a oneof (forward, archive ...) chosen by moduleItemCase_.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class ModuleDynamic implements Serializable {
    public static final int ARCHIVE = 2, FORWARD = 6;

    private final int moduleItemCase_;
    private final Object moduleItem_;

    public ModuleDynamic(int moduleItemCase, Object moduleItem) {
        moduleItemCase_ = moduleItemCase;
        moduleItem_ = moduleItem;
    }
}
