/*
 * Persists the module's switches in one private SharedPreferences file of the host app, through
 * static getter/setter pairs that each delegate to six private typed helpers. The Context comes
 * from init or is looked up lazily through Host.currentApplication(), then cached in a static
 * field that every helper shares. Each helper catches Throwable, logs at debug level and falls
 * back to the caller's default, so a read before any context exists yields the default and a write
 * is dropped. Writes go through apply(), so they are queued asynchronously and callers get no
 * success signal. splashNight combines the stored theme with the system night mode.
 */
package com.cyretix.bili.ads.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.cyretix.bili.ads.core.Host;

/**
 * 全部开关的持久化，存入宿主应用自身的 SharedPreferences。
 * 读写失败仅记日志并回落默认值，不抛出。
 */
public final class FbaPrefs {

    /**
     * Name of the preference file; every key below lives in it, so renaming the file or any key
     * string makes earlier saved values unreachable and the defaults come back.
     */
    private static final String NAME = "fuck_bili_ads";
    private static final String TAG = "FuckBiliAds";

    // 故事 hook
    private static final String KEY_STORY_SKIP = "story_skip";
    private static final String KEY_STORY_TOAST = "story_toast";
    private static final String KEY_STORY_FILTER = "story_filter";
    private static final String KEY_STORY_FILTER_TOAST = "story_filter_toast";
    private static final String KEY_STORY_FILTER_OFFSET = "story_filter_offset";
    private static final String KEY_STORY_CONTENT_MASK = "story_content_mask";
    private static final String KEY_STORY_FILTER_VERBOSE = "story_filter_verbose";
    // 调试/分享
    private static final String KEY_VERBOSE = "verbose";
    private static final String KEY_SHARE_MARK = "share_mark";
    // 开屏美化
    private static final String KEY_SPLASH_THEME = "splash_theme";      // auto / light / dark
    private static final String KEY_BRAND_SPLASH_BLOCK = "brand_splash_block";
    // 启动提示
    private static final String KEY_BOOT_TOAST = "boot_toast";
    // 屏蔽与界面开关
    private static final String KEY_BLOCK_SPLASH = "block_splash";
    private static final String KEY_BLOCK_FEED = "block_feed";
    private static final String KEY_BLOCK_PLAY = "block_play";
    private static final String KEY_BLOCK_LIVE = "block_live";
    private static final String KEY_BLOCK_FOLLOW = "block_follow";
    private static final String KEY_NAV_HIDE_MALL = "nav_hide_mall";
    private static final String KEY_NAV_HIDE_PUBLISH = "nav_hide_publish";
    private static final String KEY_DESC_COPY = "desc_copy";
    /**
     * Stored with the long helpers although callers see an int; see lastModuleCode for the
     * narrowing.
     */
    private static final String KEY_LAST_MODULE_CODE = "last_module_code";
    private static final String KEY_STORY_AVATAR_JUMP = "story_avatar_jump";
    // 自动更新
    private static final String KEY_UPDATE_AUTO = "update_auto";
    private static final String KEY_UPDATE_PRERELEASE = "update_prerelease";
    /**
     * Held as a raw long chosen by the caller; the default 0 means nothing has been recorded yet.
     */
    private static final String KEY_UPDATE_CHECKED_AT = "update_checked_at";
    private static final String KEY_UPDATE_DISMISSED = "update_dismissed";
    private static final String KEY_UPDATE_LATEST = "update_latest";
    private static final String KEY_UPDATE_AVAILABLE = "update_available";
    private static final String KEY_UPDATE_ERROR = "update_error";

    /**
     * Application context shared by every helper; set by init or by the first successful lookup in
     * prefs(), and not guarded by any lock.
     */
    private static Context context;

    private FbaPrefs() {}

    /**
     * Keeps the application context rather than ctx itself, so an Activity passed in is not
     * retained; a null argument is ignored and leaves any earlier value in place.
     */
    public static void init(Context ctx) {
        if (ctx != null) context = ctx.getApplicationContext();
    }

    /**
     * Resolves the preference file on each call: the cached context first, then the host lookup,
     * whose exceptions are swallowed. Returns null when neither yields a context, which the read
     * helpers turn into their default and the write helpers into a skipped write.
     */
    private static SharedPreferences prefs() {
        Context c = context;
        if (c == null) {
            try {
                c = Host.currentApplication();
                // Caches whatever the host lookup returned; if that is null, the next call tries
                // again.
                context = c;
            } catch (Throwable ignored) {}
        }
        if (c == null) return null;
        // MODE_PRIVATE keeps the file in the host app's own private storage.
        return c.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // —— 通用开关访问器 ——

    // 故事 hook 开关
    public static boolean storySkip() {
        // Defaults to true, so the switch is on until the user writes false.
        return getBoolean(KEY_STORY_SKIP, true);
    }

    public static void setStorySkip(boolean enabled) {
        putBoolean(KEY_STORY_SKIP, enabled);
    }

    public static boolean storyToast() {
        return getBoolean(KEY_STORY_TOAST, true);
    }

    public static void setStoryToast(boolean enabled) {
        putBoolean(KEY_STORY_TOAST, enabled);
    }

    public static boolean storyFilter() {
        return getBoolean(KEY_STORY_FILTER, true);
    }

    public static void setStoryFilter(boolean enabled) {
        putBoolean(KEY_STORY_FILTER, enabled);
    }

    public static boolean storyFilterToast() {
        return getBoolean(KEY_STORY_FILTER_TOAST, false);
    }

    public static void setStoryFilterToast(boolean enabled) {
        putBoolean(KEY_STORY_FILTER_TOAST, enabled);
    }

    public static boolean storyFilterOffset() {
        return getBoolean(KEY_STORY_FILTER_OFFSET, false);
    }

    public static void setStoryFilterOffset(boolean enabled) {
        putBoolean(KEY_STORY_FILTER_OFFSET, enabled);
    }

    /** 内容位掩码，默认 1；只保留非负的低 31 位。 */
    public static int storyContentMask() {
        // Stored as a long and masked down to bit 0..30 on read, so the result is never negative:
        // a stored -1L reads back as 0x7fffffff (2147483647), and an absent key gives 1.
        return (int) (getLong(KEY_STORY_CONTENT_MASK, 1L) & 0x7fffffffL);
    }

    public static void setStoryContentMask(int mask) {
        // The int is sign-extended to long before the mask, so mask -1 is saved as 2147483647 and
        // bit 31 is always dropped.
        putLong(KEY_STORY_CONTENT_MASK, mask & 0x7fffffffL);
    }

    public static boolean storyFilterVerbose() {
        return getBoolean(KEY_STORY_FILTER_VERBOSE, false);
    }

    public static void setStoryFilterVerbose(boolean enabled) {
        putBoolean(KEY_STORY_FILTER_VERBOSE, enabled);
    }

    // 调试/分享
    public static boolean verbose() {
        return getBoolean(KEY_VERBOSE, false);
    }

    public static void setVerbose(boolean enabled) {
        putBoolean(KEY_VERBOSE, enabled);
    }

    public static boolean shareMark() {
        return getBoolean(KEY_SHARE_MARK, true);
    }

    public static void setShareMark(boolean enabled) {
        putBoolean(KEY_SHARE_MARK, enabled);
    }

    // 开屏美化
    public static String splashTheme() {
        // Returns the stored string unchecked; values other than "light" and "dark" are treated
        // like auto by splashNight.
        return getString(KEY_SPLASH_THEME, "auto");
    }

    public static void setSplashTheme(String value) {
        // Null becomes "auto"; any other string, valid or not, is saved as given.
        putString(KEY_SPLASH_THEME, value == null ? "auto" : value);
    }

    public static boolean brandSplashBlock() {
        return getBoolean(KEY_BRAND_SPLASH_BLOCK, false);
    }

    public static void setBrandSplashBlock(boolean enabled) {
        putBoolean(KEY_BRAND_SPLASH_BLOCK, enabled);
    }

    // 启动提示
    public static boolean bootToast() {
        return getBoolean(KEY_BOOT_TOAST, false);
    }

    public static void setBootToast(boolean enabled) {
        putBoolean(KEY_BOOT_TOAST, enabled);
    }

    // 按 theme + 当前系统深浅色解析：light→false / dark→true / 其他→取系统 UI 模式。
    public static boolean splashNight() {
        // An explicit "dark" or "light" wins; anything else, including an unknown string, follows
        // the system.
        String theme = splashTheme();
        if ("dark".equals(theme)) return true;
        if ("light".equals(theme)) return false;
        // Reads Resources.getSystem(), i.e. the device-wide configuration, not any night override
        // the host app applies to its own resources. Example: theme "auto" with the system in dark
        // mode masks to UI_MODE_NIGHT_YES, so the result is true.
        int mode = Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    // 屏蔽与界面开关
    public static boolean blockSplash() {
        return getBoolean(KEY_BLOCK_SPLASH, true);
    }

    public static void setBlockSplash(boolean enabled) {
        putBoolean(KEY_BLOCK_SPLASH, enabled);
    }

    public static boolean blockFeed() {
        return getBoolean(KEY_BLOCK_FEED, true);
    }

    public static void setBlockFeed(boolean enabled) {
        putBoolean(KEY_BLOCK_FEED, enabled);
    }

    public static boolean blockPlay() {
        return getBoolean(KEY_BLOCK_PLAY, true);
    }

    public static void setBlockPlay(boolean enabled) {
        putBoolean(KEY_BLOCK_PLAY, enabled);
    }

    public static boolean blockLive() {
        return getBoolean(KEY_BLOCK_LIVE, true);
    }

    public static void setBlockLive(boolean enabled) {
        putBoolean(KEY_BLOCK_LIVE, enabled);
    }

    public static boolean blockFollow() {
        return getBoolean(KEY_BLOCK_FOLLOW, true);
    }

    public static void setBlockFollow(boolean enabled) {
        putBoolean(KEY_BLOCK_FOLLOW, enabled);
    }

    public static boolean navHideMall() {
        return getBoolean(KEY_NAV_HIDE_MALL, true);
    }

    public static void setNavHideMall(boolean enabled) {
        putBoolean(KEY_NAV_HIDE_MALL, enabled);
    }

    public static boolean navHidePublish() {
        return getBoolean(KEY_NAV_HIDE_PUBLISH, false);
    }

    public static void setNavHidePublish(boolean enabled) {
        putBoolean(KEY_NAV_HIDE_PUBLISH, enabled);
    }

    public static boolean descCopy() {
        return getBoolean(KEY_DESC_COPY, true);
    }

    public static void setDescCopy(boolean enabled) {
        putBoolean(KEY_DESC_COPY, enabled);
    }

    public static int lastModuleCode() {
        // Narrows the stored long to int; values written through setLastModuleCode came from an
        // int and fit exactly, and an absent key gives 0.
        return (int) getLong(KEY_LAST_MODULE_CODE, 0L);
    }

    public static void setLastModuleCode(int code) {
        putLong(KEY_LAST_MODULE_CODE, code);
    }

    public static boolean storyAvatarJump() {
        return getBoolean(KEY_STORY_AVATAR_JUMP, false);
    }

    public static void setStoryAvatarJump(boolean enabled) {
        putBoolean(KEY_STORY_AVATAR_JUMP, enabled);
    }

    // 自动更新
    public static boolean updateAuto() {
        return getBoolean(KEY_UPDATE_AUTO, true);
    }

    public static void setUpdateAuto(boolean enabled) {
        putBoolean(KEY_UPDATE_AUTO, enabled);
    }

    public static boolean updatePrerelease() {
        return getBoolean(KEY_UPDATE_PRERELEASE, false);
    }

    public static void setUpdatePrerelease(boolean enabled) {
        putBoolean(KEY_UPDATE_PRERELEASE, enabled);
    }

    public static long updateCheckedAt() {
        return getLong(KEY_UPDATE_CHECKED_AT, 0L);
    }

    public static void setUpdateCheckedAt(long time) {
        putLong(KEY_UPDATE_CHECKED_AT, time);
    }

    public static String updateDismissed() {
        // Empty string stands for "nothing dismissed", since the setter turns null into "" too.
        return getString(KEY_UPDATE_DISMISSED, "");
    }

    public static void setUpdateDismissed(String tag) {
        putString(KEY_UPDATE_DISMISSED, tag == null ? "" : tag);
    }

    public static String updateLatest() {
        return getString(KEY_UPDATE_LATEST, "");
    }

    public static void setUpdateLatest(String value) {
        // Unlike the dismissed and error setters, null is passed through; putString with null
        // removes the key, and a later read yields "" either way.
        putString(KEY_UPDATE_LATEST, value);
    }

    public static String updateAvailable() {
        return getString(KEY_UPDATE_AVAILABLE, "");
    }

    public static void setUpdateAvailable(String value) {
        putString(KEY_UPDATE_AVAILABLE, value);
    }

    public static String updateError() {
        return getString(KEY_UPDATE_ERROR, "");
    }

    public static void setUpdateError(String value) {
        // Null is normalised to "" so readers can compare strings without a null check.
        putString(KEY_UPDATE_ERROR, value == null ? "" : value);
    }

    // —— 通用底层读写 ——

    private static boolean getBoolean(String key, boolean def) {
        // Besides a missing context, a key holding a value of another type makes SharedPreferences
        // throw ClassCastException, which also falls back to def.
        try {
            SharedPreferences sp = prefs();
            if (sp == null) return def;
            return sp.getBoolean(key, def);
        } catch (Throwable t) {
            Log.d(TAG, "prefs read failed: " + t);
            return def;
        }
    }

    private static void putBoolean(String key, boolean value) {
        try {
            SharedPreferences sp = prefs();
            // apply() only queues the write; with no context the value is silently not stored.
            if (sp != null) sp.edit().putBoolean(key, value).apply();
        } catch (Throwable t) {
            Log.d(TAG, "prefs write failed: " + t);
        }
    }

    private static long getLong(String key, long def) {
        try {
            SharedPreferences sp = prefs();
            if (sp == null) return def;
            // Same fallback rules as getBoolean: no context, wrong stored type or any other
            // failure yields def.
            return sp.getLong(key, def);
        } catch (Throwable t) {
            Log.d(TAG, "prefs read failed: " + t);
            return def;
        }
    }

    private static void putLong(String key, long value) {
        try {
            SharedPreferences sp = prefs();
            if (sp != null) sp.edit().putLong(key, value).apply();
        } catch (Throwable t) {
            Log.d(TAG, "prefs write failed: " + t);
        }
    }

    private static String getString(String key, String def) {
        try {
            SharedPreferences sp = prefs();
            // getString can only return null here when def itself is null; the follow-up check
            // still guarantees that def is what the caller gets.
            String v = sp == null ? null : sp.getString(key, def);
            return v == null ? def : v;
        } catch (Throwable t) {
            Log.d(TAG, "prefs read failed: " + t);
            return def;
        }
    }

    private static void putString(String key, String value) {
        try {
            SharedPreferences sp = prefs();
            // Passing null as value removes the key instead of storing anything.
            if (sp != null) sp.edit().putString(key, value).apply();
        } catch (Throwable t) {
            Log.d(TAG, "prefs write failed: " + t);
        }
    }
}
