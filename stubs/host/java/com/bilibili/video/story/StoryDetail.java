// Host app stand-in: one card of the story (vertical video) feed, as parsed from the feed reply.
package com.bilibili.video.story;

public class StoryDetail {
    public String title;
    public int adType;
    public AdInfo adInfo;
    public Owner owner;
    public PlayerArgs playerArgs;
    // the reply's "goto" key (a keyword in Java, so only its getter carries the name)
    private String jumpGoto;

    public String getGoto() {
        return jumpGoto;
    }

    public void setGoto(String value) {
        jumpGoto = value;
    }

    public static class AdInfo {
        public boolean feedIsAd;
        public long feedCreativeId;
    }

    public static class Owner {
        public long mid;
    }

    public static class PlayerArgs {
        public long aid;
        public long cid;
    }
}
