/*
 * Builds a one-line text snapshot of the current story screen for debugging. snapshot() finds the
 * activity's RecyclerView and takes its dominant child. It then appends the adapter, position,
 * visible size, and the item's goto, aid, cid and ad fields. mark() logs that line with a source
 * tag. Any exception thrown along the way is appended to the line instead of propagating.
 */
package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.cyretix.bili.ads.ui.FbaLog;

/**
 * 调试工具：把"当前小视频在干嘛"dump 成一行文本，配个 HostToast 测试。
 */
public final class StoryDebug {

    private StoryDebug() { }

    /** 采一张现场，不含 HostToast。 */
    public static String snapshot(Activity activity) {
        StringBuilder sb = new StringBuilder(256);
        // A null activity returns a fixed line before anything else is gathered.
        if (activity == null) return "activity=<none>";
        sb.append("activity=").append(activity.getClass().getName());

        try {
            final ViewGroup rv = StoryView.findRecycler(activity);
            if (rv == null) {
                sb.append(" rv=<none>");
                return sb.toString();
            }
            final Object adapter = StoryView.adapterOf(rv);
            sb.append(" rv=").append(rv.getClass().getName());
            sb.append(" adapter=").append(adapter == null ? "null" : adapter.getClass().getName());
            sb.append(" children=").append(rv.getChildCount());

            final View vp = StoryView.dominantChild(rv);
            final int pos = StoryView.adapterPosition(rv, vp);
            sb.append(" pos=").append(pos);

            // The dominant child may be null; its visible size is appended only when it exists and
            // is at least partly on screen.
            if (vp != null) {
                final Rect r = new Rect();
                if (vp.getGlobalVisibleRect(r)) {
                    sb.append(" visible=").append(r.width()).append('x').append(r.height());
                }
            }

            final Object item = StoryView.itemOf(rv, vp);
            if (item == null) {
                sb.append(" item=<none>");
                return sb.toString();
            }
            sb.append(" item=").append(item.getClass().getName());
            sb.append(" goto=").append(StoryContentFilter.gotoOf(item));
            sb.append(" aid=").append(StoryView.aidOf(item));
            sb.append(" cid=").append(StoryView.cidOf(item));

            // 广告标志：adType 与 adInfo
            final Object adType = StoryView.fieldValue(item, "adType");
            sb.append(" adType=").append(adType);
            final Object adInfo = StoryView.fieldValue(item, "adInfo");
            if (adInfo == null) {
                sb.append(" adInfo=null");
            } else {
                // adInfo is appended through its toString, and two of its fields are then read
                // separately.
                sb.append(" adInfo=").append(adInfo);
                sb.append(" feedIsAd=").append(StoryView.fieldValue(adInfo, "feedIsAd"));
                sb.append(" creativeId=").append(StoryView.fieldValue(adInfo, "feedCreativeId"));
            }
        } catch (Throwable t) {
            sb.append(" error=").append(t);
        }
        return sb.toString();
    }

    /** 用 HostToast 弹一条测试提示。 */
    public static void testHostToast(Activity activity) {
        if (activity == null) return;
        HostToast.show(activity, "FuckBiliAds Toast 测试");
    }

    /** 标记当前画面并写入日志。 */
    public static String mark(Activity activity, String source) {
        // Returns the same line it logs, so callers can also display it.
        final String line = snapshot(activity);
        FbaLog.i("[MARK] source=" + source + " " + line);
        return line;
    }
}
