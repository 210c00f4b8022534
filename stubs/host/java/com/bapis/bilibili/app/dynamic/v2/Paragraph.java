// Host app stand-in: an opus paragraph; its content is a TextParagraph or another kind.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;

public final class Paragraph implements Serializable {
    private final Object content_;

    public Paragraph(Object content) {
        content_ = content;
    }
}
