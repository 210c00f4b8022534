// Host app stand-in: a text paragraph of an opus, a list of text nodes.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.List;

public final class TextParagraph implements Serializable {
    private final List<TextNode> nodes_;

    public TextParagraph(List<TextNode> nodes) {
        nodes_ = nodes;
    }
}
