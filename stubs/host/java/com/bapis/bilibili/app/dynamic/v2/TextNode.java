// Host app stand-in: a text node of a paragraph, with raw text and/or a typed node (e.g. WordNode).
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class TextNode implements Serializable {
    private final String rawText_;
    private final Object text_;

    public TextNode(String rawText, Object text) {
        rawText_ = rawText;
        text_ = text;
    }
}
