// Host app stand-in: where a story share was started from.
package com.bilibili.video.story;

public enum StoryShareFrom {
    SHARE_BUTTON,
    MORE_PANEL
}
