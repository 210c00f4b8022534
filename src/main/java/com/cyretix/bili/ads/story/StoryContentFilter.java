/*
 * Classifies a story item by its reflectively read goto string and tests the result against a
 * user-chosen bitmask of content categories. label() turns a single bit back into a display name.
 */
package com.cyretix.bili.ads.story;

/**
 * 各类竖屏内容过滤（多选位标志，默认只屏广告）。
 *
 * <p>这里只做"判类型 + 位掩码"。
 */
public final class StoryContentFilter {

    private StoryContentFilter() { }

    // ---- 位掩码（默认只屏广告）----
    public static final int AD      = 1;
    public static final int LIVE    = 1 << 1;   // vertical_live
    public static final int PGC     = 1 << 2;   // vertical_pgc（影视/番剧）
    public static final int COURSE  = 1 << 3;   // vertical_course
    public static final int PREVIEW = 1 << 4;   // vertical_preview_av（充电/预览视频）

    /** 默认：只屏广告。 */
    public static final int DEFAULT = AD;
    /** 全部内容类。 */
    public static final int ALL = AD | LIVE | PGC | COURSE | PREVIEW;

    /**
     * 若该 item 的内容类型命中 {@code filter} 中的某一位，返回该位；否则 0。
     * 按 goto 字段判定。
     */
    public static int match(Object item, int filter) {
        String g = gotoOf(item);
        // AD is never returned here, and an unlisted or empty goto yields 0 whatever the filter;
        // goto vertical_pgc returns PGC (4) under ALL but 0 under DEFAULT.
        if ("vertical_live".equals(g))        return filter & LIVE;
        if ("vertical_pgc".equals(g))         return filter & PGC;
        if ("vertical_course".equals(g))      return filter & COURSE;
        if ("vertical_preview_av".equals(g))  return filter & PREVIEW;
        return 0;
    }

    public static String gotoOf(Object item) {
        Object g = StoryView.fieldValue(item, "goto");
        // Values that are not Strings, null included, become the empty string, which matches no
        // case in match().
        return g instanceof String ? (String) g : "";
    }

    /** 人类可读的分类名。 */
    public static String label(int bit) {
        // Expects exactly one bit; a combined mask such as AD|LIVE (3) falls to the default name.
        switch (bit) {
            case AD:      return "广告";
            case LIVE:    return "直播";
            case PGC:     return "影视/番剧";
            case COURSE:  return "课程";
            case PREVIEW: return "充电/预览视频";
            default:      return "其他内容";
        }
    }
}
