// Host app stand-in: a video (archive) body of the dynamic module.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class MdlDynArchive implements Serializable {
    private final String title_;

    public MdlDynArchive(String title) {
        title_ = title;
    }
}
