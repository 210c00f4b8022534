// Host app stand-in: a story share controller (obfuscated name); n() opens the share for its card.
package com.bilibili.video.story.action;

import com.bilibili.video.story.StoryDetail;
import com.bilibili.video.story.StoryShareFrom;
import com.bilibili.video.story.helper.StoryActionHelper;

public final class r0 {
    private final StoryDetail detail;

    public r0(StoryDetail detail) {
        this.detail = detail;
    }

    public String n() {
        return StoryActionHelper.a(detail, StoryShareFrom.MORE_PANEL);
    }
}
