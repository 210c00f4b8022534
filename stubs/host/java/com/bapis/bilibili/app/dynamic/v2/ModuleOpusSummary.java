// Host app stand-in: the opus (article) summary module, its paragraphs and the single summary.
package com.bapis.bilibili.app.dynamic.v2;

import java.io.Serializable;
import java.util.List;

public final class ModuleOpusSummary implements Serializable {
    private final List<Paragraph> summaries_;
    private final Paragraph summary_;

    public ModuleOpusSummary(List<Paragraph> summaries, Paragraph summary) {
        summaries_ = summaries;
        summary_ = summary;
    }
}
