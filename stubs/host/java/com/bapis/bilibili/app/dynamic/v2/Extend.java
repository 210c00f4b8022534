// Host app stand-in: a feed item's extend part, with its id and the original's description.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.List;

public final class Extend implements Serializable {
    private final String dynIdStr_;
    private final List<Description> origDesc_;

    public Extend(String dynIdStr, List<Description> origDesc) {
        dynIdStr_ = dynIdStr;
        origDesc_ = origDesc;
    }

    public String getDynIdStr() {
        return dynIdStr_;
    }
}
