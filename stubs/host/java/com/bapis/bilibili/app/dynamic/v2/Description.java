// Host app stand-in: a rich-text node of a description (plain text and original text).
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class Description implements Serializable {
    private final String text_;
    private final String origText_;

    public Description(String text, String origText) {
        text_ = text;
        origText_ = origText;
    }
}
