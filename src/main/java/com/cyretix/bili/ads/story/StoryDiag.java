/*
 * Holds the latest story-engine diagnostic line and the time it was recorded, and formats them as
 * "HH:mm:ss · line".
 */
package com.cyretix.bili.ads.story;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 小视频引擎诊断：记录最近一次的结论及时间。
 */
public final class StoryDiag {

    private StoryDiag() { }

    private static volatile String line = "";
    /**
     * A value of 0 means nothing has been recorded yet; update() replaces it with the current
     * wall-clock time.
     */
    private static volatile long at = 0;

    public static void update(String s) {
        line = s;
        at = System.currentTimeMillis();
    }

    public static boolean hasData() {
        return at > 0;
    }

    /** 人类可读：时间 · 记录内容。 */
    public static String describe() {
        if (at == 0) return "尚未扫描（进入小视频页后自动记录）";
        // Formats in the device's default time zone; Locale.US only fixes the digit style.
        final String t = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(at));
        return t + " · " + line;
    }
}
