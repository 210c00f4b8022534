// Host app stand-in: a plain-words text node.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class WordNode implements Serializable {
    private final String words_;

    public WordNode(String words) {
        words_ = words;
    }
}
