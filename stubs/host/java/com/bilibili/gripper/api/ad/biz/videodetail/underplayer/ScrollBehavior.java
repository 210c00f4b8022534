// Host app stand-in: how the under-player ad view moves when the page scrolls.
package com.bilibili.gripper.api.ad.biz.videodetail.underplayer;

public enum ScrollBehavior {
    Follow,
    Hide
}
