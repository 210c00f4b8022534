// Host app stand-in: the story share helper, building the link a card is shared with.
package com.bilibili.video.story.helper;

import com.bilibili.video.story.StoryDetail;
import com.bilibili.video.story.StoryShareFrom;

public final class StoryActionHelper {
    private StoryActionHelper() {
    }

    public static String a(StoryDetail detail, StoryShareFrom from) {
        long aid = detail.playerArgs == null ? 0L : detail.playerArgs.aid;
        return "https://www.bilibili.com/video/av" + aid + "?share_from=" + from.name().toLowerCase();
    }
}
