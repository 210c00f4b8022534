/*
 * Checks GitHub for a release newer than the local 1.4.1 (code 10401). It reads the releases Atom
 * feed first and falls back to the REST API when the feed fails or is empty, turning entries into
 * Release objects with regexes or org.json. check runs the fetch on a worker thread, picks a
 * candidate with newest, and passes it to finish through FbaRuntime.onMain; finish updates the
 * volatile state and saves it through FbaPrefs. Readers call ensureLoaded so saved results are
 * restored once per process. Auto checks are cooled down and only show a dialog; manual checks
 * report every outcome.
 */
package com.cyretix.bili.ads.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** 免请求库：用 atom 动态订阅 / Release API 查询 GitHub 更新。 */
public final class UpdateChecker {
    public static final String REPO = "sample-owner/FuckBiliAds";
    public static final String RELEASES_PAGE = "https://github.com/" + REPO + "/releases";

    private static final String FEED = RELEASES_PAGE + ".atom";
    private static final String API = "https://api.github.com/repos/" + REPO + "/releases?per_page=20";
    private static final long AUTO_DELAY_MS = 12_000L;
    /**
     * Six hours: 6 * 60 * 60_000 = 21,600,000 ms between automatic checks.
     */
    private static final long AUTO_COOLDOWN_MS = 6 * 60 * 60_000L;
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 8_000;
    private static final int NOTES_LIMIT = 480;

    /**
     * Finds the first major.minor with an optional patch anywhere in the text, so "v2.0-beta"
     * yields 2 and 0, and the missing patch group becomes 0 in number.
     */
    private static final Pattern VERSION =
            Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    /**
     * Case-insensitive "versioncode", then up to 12 non-digits, then the digits; "versionCode:
     * 10402" gives 10402.
     */
    private static final Pattern VERSION_CODE =
            Pattern.compile("(?i)versioncode\\D{0,12}(\\d+)");
    /**
     * Lazy and DOTALL so each multi-line entry is matched on its own instead of one match spanning
     * from the first entry to the last.
     */
    private static final Pattern FEED_ENTRY =
            Pattern.compile("<entry>(.*?)</entry>", Pattern.DOTALL);
    /**
     * Only matches when rel="alternate" appears before href inside the same link tag.
     */
    private static final Pattern FEED_LINK =
            Pattern.compile("<link[^>]*rel=\"alternate\"[^>]*href=\"([^\"]+)\"");
    private static final Pattern FEED_TITLE =
            Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL);
    private static final Pattern FEED_UPDATED =
            Pattern.compile("<updated>(.*?)</updated>", Pattern.DOTALL);
    private static final Pattern FEED_CONTENT =
            Pattern.compile("<content[^>]*>(.*?)</content>", Pattern.DOTALL);

    /**
     * Guards the test-and-set of checking in check and the one-time restore in ensureLoaded.
     */
    private static final Object LOCK = new Object();
    /**
     * Set under LOCK in check and cleared in finish; while true, further checks return at once.
     */
    private static volatile boolean checking;
    private static volatile boolean loaded;
    /**
     * Newest release from the last successful check, whether or not it is newer than the local
     * build.
     */
    private static volatile Release latest;
    /**
     * Same as latest only when it is newer than the local version; otherwise null.
     */
    private static volatile Release available;
    private static volatile String error = "";
    /**
     * Tag last shown in a dialog or ignored in this process; promptWhenReady stops retrying once
     * it matches.
     */
    private static volatile String promptedTag = "";

    private UpdateChecker() {
    }

    /** 只在主进程按冷却间隔延迟自动检查。 */
    public static void startAutoCheck(String process, String mainProcess) {
        // All scheduling steps are inside one try, so a failure here is only logged and never
        // reaches the caller.
        try {
            if (!FbaPrefs.updateAuto()) {
                FbaLog.i("[UPDATE] auto check disabled");
                return;
            }
            if (!isMainProcess(process, mainProcess)) {
                FbaLog.i("[UPDATE] skip auto check in process " + process);
                return;
            }
            // updateCheckedAt is written only after a successful check, so failed checks do not
            // start the cooldown.
            long last = FbaPrefs.updateCheckedAt();
            long now = System.currentTimeMillis();
            // Example: a check 120 minutes ago gives 7,200,000 ms, below 21,600,000, so the auto
            // check is skipped.
            if (last > 0L && now - last < AUTO_COOLDOWN_MS) {
                FbaLog.i("[UPDATE] auto check skipped, last " + ((now - last) / 60_000L) + " min ago");
                return;
            }
            Handler handler = FbaRuntime.handler();
            if (handler == null) {
                return;
            }
            // A null context makes finish skip every toast, and an auto result is shown only
            // through promptWhenReady.
            handler.postDelayed(() -> check(null, false), AUTO_DELAY_MS);
            FbaLog.i("[UPDATE] auto check scheduled in " + (AUTO_DELAY_MS / 1000L) + "s");
        } catch (Throwable t) {
            FbaLog.e("[UPDATE] schedule failed", t);
        }
    }

    /** 手动检查会提示结果；自动检查只在发现新版本时弹窗。 */
    public static void check(final Context context, final boolean manual) {
        // Test-and-set under the lock so only one worker thread fetches at a time.
        synchronized (LOCK) {
            if (checking) {
                if (manual && context != null) {
                    toast(context, "正在检查更新…");
                }
                return;
            }
            checking = true;
        }
        FbaLog.i("[UPDATE] checking " + REPO + (manual ? " (manual)" : ""));
        new Thread(() -> {
            // Read on the worker so a setting change takes effect on the next check.
            boolean usePrerelease = FbaPrefs.updatePrerelease();
            Release found = null;
            String err = "";
            try {
                List<Release> list = fetchReleases();
                found = newest(list, usePrerelease);
                // Null when no entry had a version number, or when every entry was a prerelease
                // and prereleases are excluded.
                if (found == null) {
                    err = usePrerelease ? "没有找到可用版本" : "没有找到正式版";
                }
            } catch (Throwable t) {
                // Network and parse failures become one readable message; the thread never throws.
                err = describe(t);
            }
            final Release result = found;
            final String cause = err;
            // finish must run even on failure, because it is what clears checking.
            FbaRuntime.onMain(() -> finish(context, manual, result, cause));
        }, "FuckBiliAds-update").start();
    }

    public static Release available() {
        // Every public reader restores saved state first, so values survive a process restart.
        ensureLoaded();
        return available;
    }

    public static boolean hasUpdate() {
        return available() != null;
    }

    public static Release latest() {
        ensureLoaded();
        return latest;
    }

    public static String lastError() {
        ensureLoaded();
        return error;
    }

    /**
     * Reads only the in-memory flag, so it needs no restore.
     */
    public static boolean isChecking() {
        return checking;
    }

    public static String currentVersion() {
        return "1.4.1 (10401)";
    }

    /**
     * Shows the latest release even after a later failed check, because a failure leaves latest
     * untouched. Error text is used only when no release is known, and "checked" only when neither
     * exists.
     */
    public static String latestLabel() {
        ensureLoaded();
        Release r = latest;
        if (r != null) {
            return r.version() + " · " + r.channel() + " · " + r.dateText();
        }
        if (!error.isEmpty()) {
            return "检查失败";
        }
        if (FbaPrefs.updateCheckedAt() > 0L) {
            return "未发现更新条目";
        }
        return "未检查";
    }

    public static String statusHint() {
        ensureLoaded();
        // Unlike latestLabel, an error takes precedence over a known release here.
        if (!error.isEmpty()) {
            return error;
        }
        long checked = FbaPrefs.updateCheckedAt();
        // No successful check has ever been recorded.
        if (checked <= 0L) {
            return "向 GitHub 查询正式版与测试版";
        }
        Release r = available;
        if (r != null) {
            return "可更新到 " + r.version() + " · " + r.channel();
        }
        return "已是最新 · " + new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                .format(new Date(checked));
    }

    public static void openReleasePage(Context context) {
        open(context, RELEASES_PAGE);
    }

    public static void open(Context context, String url) {
        if (context == null || url == null || url.isEmpty()) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            FbaLog.i("[UPDATE] opened " + url);
        } catch (Throwable t) {
            FbaLog.e("[UPDATE] open failed: " + url, t);
            // When no app can open the link, startActivity throws, so the URL is copied to the
            // clipboard instead.
            copy(context, url);
            toast(context, "没有可用的浏览器，链接已复制");
        }
    }

    public static void showDialog(final Context context, final Release release) {
        if (context == null || release == null) {
            return;
        }
        // Unwraps the given context; falls back to the top activity when it is not an activity or
        // is finishing.
        Activity anchor = activityOf(context);
        if (anchor == null || anchor.isFinishing()) {
            anchor = FbaRuntime.topActivity();
        }
        final Activity activity = anchor;
        // A dialog needs a live activity, so without one the user only gets a toast.
        if (activity == null || activity.isFinishing()) {
            toast(context, "发现新版本 " + release.version() + "，请到设置页「更新」查看");
            return;
        }
        try {
            StringBuilder body = new StringBuilder();
            body.append(release.heading());
            // Avoids printing the version twice: a title "v1.5.0" already contains "1.5.0", while
            // a title "New build" becomes "New build · 1.5.0".
            if (!release.heading().contains(release.version())) {
                body.append(" · ").append(release.version());
            }
            body.append("\n渠道：").append(release.channel())
                    .append("　发布：").append(release.dateText())
                    .append("\n当前版本：").append(currentVersion()).append("\n\n");
            String notes = trimNotes(release.notes);
            if (!notes.isEmpty()) {
                body.append(notes).append("\n\n");
            }
            body.append("点「前往下载」打开 GitHub Release 页面。");
            new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + release.version())
                    .setMessage(body.toString())
                    .setPositiveButton("前往下载", (d, w) -> open(activity, release.url))
                    .setNeutralButton("忽略此版本", (d, w) -> {
                        // The saved dismissal makes finish skip automatic prompts for this tag;
                        // manual checks still open the dialog.
                        FbaPrefs.setUpdateDismissed(release.tag);
                        promptedTag = release.tag;
                        FbaLog.i("[UPDATE] dismissed " + release.tag);
                        toast(context, "已忽略 " + release.version() + "，可在设置页重新打开");
                    })
                    .setNegativeButton("稍后", null)
                    .show();
            // Recorded right after show so pending promptWhenReady retries for this tag stop.
            promptedTag = release.tag;
        } catch (Throwable t) {
            FbaLog.e("[UPDATE] dialog failed", t);
            toast(context, "发现新版本 " + release.version() + "，请到设置页「更新」查看");
        }
    }

    private static void finish(Context context, boolean manual, Release result, String cause) {
        // Cleared first so every return path below ends the check.
        checking = false;
        // On failure the previous latest and available stay as they were; only the error is
        // replaced and saved.
        if (result == null) {
            error = cause.isEmpty() ? "检查失败" : cause;
            FbaPrefs.setUpdateError(error);
            FbaLog.w("[UPDATE] check failed: " + error);
            if (manual && context != null) {
                toast(context, "检查更新失败：" + error);
            }
            return;
        }
        error = "";
        FbaPrefs.setUpdateError("");
        // The success time feeds both the auto cooldown and statusHint.
        FbaPrefs.setUpdateCheckedAt(System.currentTimeMillis());
        latest = result;
        FbaPrefs.setUpdateLatest(result.toJson().toString());
        Release pending = newerThanLocal(result) ? result : null;
        available = pending;
        // An empty string clears any saved pending update when the result is not newer than the
        // local version.
        FbaPrefs.setUpdateAvailable(pending == null ? "" : pending.toJson().toString());
        FbaLog.i("[UPDATE] newest=" + result.tag + " pre=" + result.prerelease
                + " local=1.4.1(10401) update=" + (pending != null));
        // Automatic checks stay silent unless there is an update that the user has not dismissed.
        if (!manual) {
            if (pending != null && !pending.tag.equals(FbaPrefs.updateDismissed())) {
                promptWhenReady(pending, 0);
            }
            return;
        }
        if (context == null) {
            return;
        }
        if (pending == null) {
            toast(context, "已是最新版本（1.4.1）");
        } else {
            showDialog(context, pending);
        }
    }

    private static void promptWhenReady(final Release release, final int attempt) {
        Handler handler = FbaRuntime.handler();
        // Gives up after attempt 10, so at most 11 posts are made. The first waits 2 s and each
        // retry 3 s, so attempt 10 runs about 32 s after finish.
        if (handler == null || attempt > 10) {
            return;
        }
        handler.postDelayed(() -> {
            try {
                // Already shown or dismissed in this process, so no second dialog.
                if (release.tag.equals(promptedTag)) {
                    return;
                }
                Activity activity = FbaRuntime.topActivity();
                if (activity == null || activity.isFinishing()) {
                    // No usable activity yet, so the same release is tried again after 3 s.
                    promptWhenReady(release, attempt + 1);
                    return;
                }
                FbaLog.i("[UPDATE] prompting " + release.tag);
                showDialog(activity, release);
            } catch (Throwable t) {
                FbaLog.e("[UPDATE] prompt failed", t);
            }
        }, attempt == 0 ? 2_000L : 3_000L);
    }

    private static boolean newerThanLocal(Release release) {
        // Local parts are [1, 4, 1]; a release without a parsed version never counts as newer.
        int[] local = parseCore("1.4.1");
        if (local == null || release.core == null) {
            return false;
        }
        // The version number decides first: 1.5.0 is newer, while 1.4.0 is not newer even if its
        // code is 99999.
        int cmp = compareCore(release.core, local);
        if (cmp != 0) {
            return cmp > 0;
        }
        // Equal version numbers fall back to the build code when the release has one; 1.4.1 with
        // code 10402 is newer.
        if (release.versionCode > 0 && release.versionCode != 10401) {
            return release.versionCode > 10401;
        }
        // A release counts as newer only if it is stable and the local name has a prerelease
        // suffix. "1.4.1" has none, so this yields false for every release.
        return release.prerelease != isPrereleaseName("1.4.1")
                && !release.prerelease;
    }

    /**
     * Compares the first three parts in order and treats missing ones as 0; [1, 5, 0] against [1,
     * 4, 1] differs at index 1, so it returns 1.
     */
    private static int compareCore(int[] left, int[] right) {
        for (int i = 0; i < 3; i++) {
            int a = left.length > i ? left[i] : 0;
            int b = right.length > i ? right[i] : 0;
            if (a != b) {
                return a > b ? 1 : -1;
            }
        }
        return 0;
    }

    private static Release newest(List<Release> list, boolean includePre) {
        Release best = null;
        for (Release release : list) {
            if (release == null || release.core == null) {
                continue;
            }
            // Prereleases take part only when the prerelease setting is on.
            if (release.prerelease && !includePre) {
                continue;
            }
            if (best == null || isNewerRelease(release, best)) {
                best = release;
            }
        }
        return best;
    }

    /**
     * Order of tie-breaks: version number, then stable over prerelease, then build code when both
     * have one, then later publish time. Example: 2.0.0 stable beats 2.0.0-rc, but 2.0.0-rc beats
     * 1.9.9.
     */
    private static boolean isNewerRelease(Release left, Release right) {
        int cmp = compareCore(left.core, right.core);
        if (cmp != 0) {
            return cmp > 0;
        }
        if (left.prerelease != right.prerelease) {
            return !left.prerelease;
        }
        if (left.versionCode > 0 && right.versionCode > 0 && left.versionCode != right.versionCode) {
            return left.versionCode > right.versionCode;
        }
        return left.publishedAt > right.publishedAt;
    }

    private static List<Release> fetchReleases() throws Exception {
        Throwable viaFeed;
        try {
            List<Release> feed = parseFeed(fetchText(FEED, "application/atom+xml"));
            if (!feed.isEmpty()) {
                FbaLog.i("[UPDATE] source=feed entries=" + feed.size());
                return feed;
            }
            // An empty feed counts as a failure so the API is tried next.
            viaFeed = new IllegalStateException("release feed 为空");
        } catch (Throwable t) {
            viaFeed = t;
            FbaLog.w("[UPDATE] feed failed: " + describe(t));
        }
        try {
            // An empty API list is returned without error; newest then yields null and check
            // reports that no release was found.
            List<Release> api = parseApi(fetchText(API, "application/vnd.github+json"));
            FbaLog.i("[UPDATE] source=api entries=" + api.size());
            return api;
        } catch (Throwable viaApi) {
            // When both sources fail, the message carries each cause so neither is lost.
            throw new IllegalStateException("feed: " + describe(viaFeed) + "；api: " + describe(viaApi));
        }
    }

    private static String fetchText(String url, String accept) throws Exception {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setUseCaches(false);
            conn.setRequestProperty("Accept", accept);
            conn.setRequestProperty("User-Agent", "FuckBiliAds/1.4.1");
            int code = conn.getResponseCode();
            // For status 400 and above the body comes from the error stream, so the failure text
            // can be shown.
            String text = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            // Any status except 200 throws, including other 2xx codes, with up to 120 characters
            // of the body's first line.
            if (code != 200) {
                throw new IllegalStateException("HTTP " + code + (text.isEmpty() ? "" : " · " + firstLine(text)));
            }
            return text;
        } finally {
            if (conn != null) {
                // Runs on success and on failure alike.
                conn.disconnect();
            }
        }
    }

    static List<Release> parseFeed(String xml) {
        List<Release> out = new ArrayList<>();
        if (xml == null || xml.isEmpty()) {
            return out;
        }
        Matcher entries = FEED_ENTRY.matcher(xml);
        while (entries.find()) {
            String entry = entries.group(1);
            String href = group(FEED_LINK, entry);
            String title = unescapeXml(group(FEED_TITLE, entry));
            String updated = group(FEED_UPDATED, entry);
            // The tag comes only from the alternate link; entries whose link lacks /releases/tag/
            // are skipped.
            String tag = tagFromLink(href);
            if (tag.isEmpty()) {
                continue;
            }
            // Content is escaped HTML, so it is unescaped to HTML first and then turned into plain
            // text.
            String body = htmlToText(unescapeXml(group(FEED_CONTENT, entry)));
            int[] core = parseCore(tag);
            // Falls back to the title when the tag holds no version number; entries without a
            // version in either are dropped.
            if (core == null) {
                core = parseCore(title);
            }
            if (core == null) {
                continue;
            }
            // This parser reads no prerelease flag from the entry, so only a tag suffix or a title
            // containing "测试版" marks one.
            boolean prerelease = isPrereleaseName(tag) || title.contains("测试版");
            // The <updated> time serves as the publish time, and the build code is searched in the
            // notes text.
            out.add(new Release(tag, title, href, body, prerelease, parseTime(updated),
                    parseVersionCode(body), core));
        }
        return out;
    }

    static List<Release> parseApi(String json) throws Exception {
        JSONArray arr = new JSONArray(json);
        List<Release> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.optJSONObject(i);
            // Drafts are never offered as updates.
            if (obj == null || obj.optBoolean("draft", false)) {
                continue;
            }
            String tag = obj.optString("tag_name", "");
            String title = obj.optString("name", "");
            String body = obj.optString("body", "");
            String url = obj.optString("html_url", "");
            // Builds the tag page link when the API gave no html_url.
            if (url.isEmpty() && !tag.isEmpty()) {
                url = RELEASES_PAGE + "/tag/" + tag;
            }
            int[] core = parseCore(tag);
            if (core == null) {
                core = parseCore(title);
            }
            if (core == null) {
                continue;
            }
            // The API flag, a tag suffix or the title each mark a prerelease.
            boolean prerelease = obj.optBoolean("prerelease", false)
                    || isPrereleaseName(tag)
                    || title.contains("测试版");
            // Uses created_at when published_at is absent; unparsable times become 0.
            long at = parseTime(obj.optString("published_at", obj.optString("created_at", "")));
            out.add(new Release(tag, title, url, body, prerelease, at, parseVersionCode(body), core));
        }
        return out;
    }

    private static String readAll(InputStream input) throws Exception {
        if (input == null) {
            return "";
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[8192];
            int n;
            // Reads until read returns a value of 0 or less. Decoding happens once at the end so
            // multi-byte UTF-8 characters split across chunks stay whole.
            while ((n = input.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
        } finally {
            try {
                input.close();
            } catch (Throwable ignored) {
            }
        }
        return new String(buf.toByteArray(), "UTF-8");
    }

    /**
     * Examples: "v1.10.2" gives [1, 10, 2], "release-2.3" gives [2, 3, 0], and text without a
     * dot-separated number gives null.
     */
    static int[] parseCore(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        Matcher matcher = VERSION.matcher(text);
        if (!matcher.find()) {
            return null;
        }
        return new int[]{number(matcher.group(1)), number(matcher.group(2)), number(matcher.group(3))};
    }

    private static int number(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        try {
            // Numbers beyond int range fail to parse and become 0.
            return Integer.parseInt(text);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    private static String group(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        // First match only, trimmed; an empty string when there is none.
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private static String tagFromLink(String href) {
        if (href == null) {
            return "";
        }
        int at = href.indexOf("/releases/tag/");
        if (at < 0) {
            return "";
        }
        // Example: ".../releases/tag/v1.5.0?x=1#y" becomes "v1.5.0".
        String tag = href.substring(at + "/releases/tag/".length());
        int query = tag.indexOf('?');
        if (query >= 0) {
            tag = tag.substring(0, query);
        }
        int hash = tag.indexOf('#');
        return hash >= 0 ? tag.substring(0, hash) : tag;
    }

    private static String unescapeXml(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // &amp; is replaced last so "&amp;lt;" becomes "&lt;" rather than "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String htmlToText(String html) {
        if (html == null || html.isEmpty()) {
            return "";
        }
        // Line breaks, paragraph ends and list item ends become newlines before all remaining tags
        // are removed.
        String text = html.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</p>", "\n")
                .replaceAll("(?i)</li>", "\n")
                .replaceAll("(?s)<[^>]+>", "");
        // Collapses runs of spaces and tabs, and limits blank space to one empty line.
        return unescapeXml(text).replaceAll("[ \\t]+", " ").replaceAll("\\n{3,}", "\n\n").trim();
    }

    static int parseVersionCode(String notes) {
        if (notes == null || notes.isEmpty()) {
            return 0;
        }
        Matcher matcher = VERSION_CODE.matcher(notes);
        return matcher.find() ? number(matcher.group(1)) : 0;
    }

    private static boolean isPrereleaseName(String tag) {
        if (tag == null) {
            return false;
        }
        // Only hyphenated suffixes count, in any case: "v1.5.0-RC1" is a prerelease, "v1.5.0beta"
        // is not.
        String lower = tag.toLowerCase(Locale.US);
        return lower.contains("-pre") || lower.contains("-beta")
                || lower.contains("-alpha") || lower.contains("-rc");
    }

    private static long parseTime(String value) {
        if (value == null || value.isEmpty()) {
            return 0L;
        }
        try {
            // Handles ISO-8601 UTC instants such as the ones in the feed and the API; the
            // formatter below is a second attempt for the same shape.
            return Instant.parse(value).toEpochMilli();
        } catch (Throwable ignored) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = format.parse(value);
                return date == null ? 0L : date.getTime();
            } catch (Throwable ignored2) {
                // 0 means unknown: dateText shows it as unknown, and it loses the final tie-break
                // in isNewerRelease.
                return 0L;
            }
        }
    }

    private static String trimNotes(String notes) {
        if (notes == null || notes.trim().isEmpty()) {
            return "";
        }
        String text = notes.replace("\r\n", "\n").replace("\r", "\n");
        StringBuilder lines = new StringBuilder();
        int count = 0;
        for (String raw : text.split("\n")) {
            String line = raw.trim();
            // Skips HTML comments and "Full Changelog" lines, which add nothing to a short dialog.
            if (line.startsWith("<!--") || line.startsWith("**Full Changelog**")
                    || line.startsWith("Full Changelog")) {
                continue;
            }
            // Strips Markdown heading marks, turns list bullets into "· ", and removes bold
            // markers and backticks.
            line = line.replaceAll("^#{1,6}\\s*", "")
                    .replaceAll("^[*+-]\\s+", "· ")
                    .replaceAll("\\*\\*(.+?)\\*\\*", "$1")
                    .replaceAll("`", "");
            if (line.isEmpty()) {
                continue;
            }
            lines.append(line).append('\n');
            // Stops after 8 non-empty lines or once 480 characters are reached.
            if (++count >= 8 || lines.length() >= NOTES_LIMIT) {
                break;
            }
        }
        String out = lines.toString().trim();
        // The last line may push past the limit, so the text is cut hard; 500 characters become
        // the first 480 plus "…".
        return out.length() > NOTES_LIMIT ? out.substring(0, NOTES_LIMIT) + "…" : out;
    }

    private static String describe(Throwable t) {
        // DNS failures and timeouts get fixed messages; other errors use their message, or the
        // class name when the message is empty.
        if (t instanceof UnknownHostException) {
            return "无法连接 GitHub（DNS 解析失败）";
        }
        if (t instanceof SocketTimeoutException) {
            return "连接 GitHub 超时";
        }
        String msg = t.getMessage();
        return msg == null || msg.isEmpty() ? t.getClass().getSimpleName() : msg;
    }

    private static String firstLine(String text) {
        int end = text.indexOf('\n');
        // A newline at index 0 keeps the whole text; the line is capped at 120 characters.
        String first = end > 0 ? text.substring(0, end) : text;
        return first.length() > 120 ? first.substring(0, 120) + "…" : first;
    }

    private static void ensureLoaded() {
        // Double-checked: the volatile flag skips the lock once loading is done.
        if (loaded) {
            return;
        }
        synchronized (LOCK) {
            if (loaded) {
                return;
            }
            latest = Release.fromJson(parseJson(FbaPrefs.updateLatest()));
            Release pending = Release.fromJson(parseJson(FbaPrefs.updateAvailable()));
            // A saved pending update is kept only if it is still newer than the local version. A
            // stale one is dropped and its saved copy cleared, for example after the local build
            // has caught up.
            if (pending != null && newerThanLocal(pending)) {
                available = pending;
            } else {
                available = null;
                if (pending != null) {
                    FbaPrefs.setUpdateAvailable("");
                }
            }
            error = FbaPrefs.updateError();
            loaded = true;
        }
    }

    private static JSONObject parseJson(String text) {
        // Missing or malformed saved JSON is treated as no data.
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void copy(Context context, String text) {
        try {
            ClipboardManager mgr = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (mgr != null) {
                mgr.setPrimaryClip(ClipData.newPlainText("FuckBiliAds", text));
            }
        } catch (Throwable ignored) {
        }
    }

    private static void toast(Context context, String text) {
        try {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Throwable ignored) {
        }
    }

    private static Activity activityOf(Context context) {
        Context cur = context;
        // Unwraps at most four wrapper layers looking for an activity.
        for (int i = 0; i < 4 && cur != null; i++) {
            if (cur instanceof Activity) {
                return (Activity) cur;
            }
            if (cur instanceof ContextWrapper) {
                cur = ((ContextWrapper) cur).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    private static boolean isMainProcess(String process, String mainProcess) {
        String proc = process == null ? "" : process;
        String main = mainProcess == null ? "" : mainProcess;
        // Falls back to FbaRuntime.processName when the caller gave no name; if that is also
        // empty, the process is treated as main.
        if (proc.isEmpty()) {
            proc = FbaRuntime.processName();
        }
        if (proc.isEmpty()) {
            return true;
        }
        // Android names secondary processes "package:suffix", so a name without a colon counts as
        // main.
        return proc.equals(main) || !proc.contains(":");
    }

    /**
     * One release entry, built from the feed, the API or saved JSON. String fields are never null,
     * while core can be null only when saved data holds no parsable version.
     */
    public static final class Release {
        public final String tag;
        public final String title;
        public final String url;
        public final String notes;
        public final boolean prerelease;
        public final long publishedAt;
        public final int versionCode;
        public final int[] core;

        Release(String tag, String title, String url, String notes, boolean prerelease,
                long publishedAt, int versionCode, int[] core) {
            this.tag = tag == null ? "" : tag;
            this.title = title == null ? "" : title;
            this.url = url == null ? "" : url;
            this.notes = notes == null ? "" : notes;
            this.prerelease = prerelease;
            this.publishedAt = publishedAt;
            this.versionCode = versionCode;
            this.core = core;
        }

        public String version() {
            // Always three parts, for example "1.5.0" even for a tag "v1.5"; the raw tag is used
            // when there is no version.
            return core == null ? tag : core[0] + "." + core[1] + "." + core[2];
        }

        public String channel() {
            return prerelease ? "测试版" : "正式版";
        }

        public String dateText() {
            return publishedAt <= 0L ? "未知时间" : new SimpleDateFormat("MM-dd HH:mm",
                    Locale.getDefault()).format(new Date(publishedAt));
        }

        public String heading() {
            return title.isEmpty() ? tag : title;
        }

        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("tag", tag);
                json.put("title", title);
                json.put("url", url);
                json.put("notes", notes);
                json.put("pre", prerelease);
                json.put("at", publishedAt);
                json.put("code", versionCode);
                // Stores the normalized version string, which fromJson parses back into core.
                json.put("core", version());
            } catch (Throwable ignored) {
            }
            return json;
        }

        static Release fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            String tag = json.optString("tag", "");
            // A saved entry without a tag is unusable and reads as no release.
            if (tag.isEmpty()) {
                return null;
            }
            int[] core = parseCore(json.optString("core", tag));
            if (core == null) {
                core = parseCore(tag);
            }
            return new Release(tag, json.optString("title", ""), json.optString("url", ""),
                    json.optString("notes", ""), json.optBoolean("pre", false),
                    json.optLong("at", 0L), json.optInt("code", 0), core);
        }
    }
}
