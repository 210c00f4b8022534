/*
 * Filters entries out of a feed list held in builder-style reply messages by hooking the reply's
 * getDynamicList getter and its static parseFrom overloads. Both hooks pass the list to
 * filterList, which loads the current filter settings and runs each entry, plus any forwarded
 * entry nested in it, through collectDynamic to gather text, a forwarded flag and a recommendation
 * flag. It then rebuilds the list without the entries that matched. A per-thread flag stops nested
 * filtering, and a weak identity cache returns the last result for the same list and settings
 * snapshot. Any failure while filtering leaves the original result in place.
 */
package com.cyretix.bili.ads;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.settings.FollowingFilterConfig;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class FollowingListAdSniper {
    private static final boolean DEBUG_FORWARD_MATCH = true;
    /**
     * Tracks reply classes already hooked, compared by identity. The same class is never hooked
     * twice, but a class loaded again by another loader counts as new.
     */
    private static final Set<Class<?>> INSTALLED = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final String PREFIX = "com.bapis.bilibili.app.dynamic.v2.";
    /**
     * Set while filterList runs on a thread. Any nested filterList call on that thread returns its
     * input unchanged instead of filtering again.
     */
    private static final ThreadLocal<Boolean> FILTERING = new ThreadLocal<>();
    public static final String TAG = "FollowingList";
    /**
     * The last input list and its filtered output. They are held weakly so the cache does not keep
     * a reply alive, and they are read and written under the class lock together with
     * cachedConfig.
     */
    private static WeakReference<Object> cachedInput = new WeakReference<>(null);
    private static WeakReference<Object> cachedOutput = new WeakReference<>(null);
    private static FollowingFilterConfig.Snapshot cachedConfig;
    /**
     * The snapshot last written to the log, so each settings snapshot object is logged only once.
     */
    private static FollowingFilterConfig.Snapshot loggedConfig;
    private static boolean applicationHooked;

    public static void hook(ClassLoader loader) {
        // Runs before the class lookup, so settings can still be initialised when the reply class
        // is missing.
        initContext();
        try {
            Class<?> replyClass = Reflect.findClass(PREFIX + "DynAllReply", loader);
            synchronized (INSTALLED) {
                // Only the first caller for a given class goes on to install hooks.
                if (!INSTALLED.add(replyClass)) return;
            }
            try {
                NativeHooks.hook(
                        "FollowingListAdSniper.getDynamicList",
                        NativeHooks.method(replyClass, "getDynamicList"),
                        chain -> {
                            Object result;
                            try {
                                result = chain.proceed();
                            } catch (Throwable e) {
                                Log.e(TAG, "[FILTER_ERROR] getDynamicList original call failed", e);
                                // The original failure is rethrown so callers see the same
                                // exception as without the hook.
                                throw e;
                            }
                            if (result == null) return result;
                            try {
                                // A filter failure is logged and the unfiltered list is returned,
                                // so the feed still shows.
                                return filterList(result);
                            } catch (Throwable e) {
                                Log.e(TAG, "[FILTER_ERROR] getDynamicList; keeping original result", e);
                                return result;
                            }
                        }
                );
                Log.d(TAG, "[INSTALL] getDynamicList filter installed");
            } catch (Throwable e) {
                Log.e(TAG, "[INSTALL] getDynamicList hook failed", e);
            }
            int hooked = 0;
            for (Method method : replyClass.getDeclaredMethods()) {
                // Only static parseFrom overloads that return the reply type are hooked; all other
                // declared methods are skipped.
                if (!method.getName().equals("parseFrom") || !Modifier.isStatic(method.getModifiers()) || method.getReturnType() != replyClass) {
                    continue;
                }
                NativeHooks.hook(
                        "FollowingListAdSniper.parseFrom",
                        method,
                        chain -> {
                            Object result;
                            try {
                                result = chain.proceed();
                            } catch (Throwable e) {
                                Log.e(TAG, "[FILTER_ERROR] parseFrom original call failed", e);
                                throw e;
                            }
                            try {
                                if (result == null) return result;
                                // The list is filtered, then set on a copy built through
                                // toBuilder. If filterList hands back the same object, nothing was
                                // removed and the parsed reply is returned as is.
                                Object list = Reflect.getObjectField(result, "dynamicList_");
                                Object filtered = filterList(list);
                                if (filtered == list) return result;
                                Object builder = Reflect.callMethod(result, "toBuilder");
                                Reflect.callMethod(builder, "setDynamicList", filtered);
                                return Reflect.callMethod(builder, "build");
                            } catch (Throwable e) {
                                Log.e(TAG, "[FILTER_ERROR] parseFrom; keeping original reply", e);
                                return result;
                            }
                        }
                );
                hooked++;
            }
            Log.d(TAG, "[INSTALL] parseFrom filter overloads=" + hooked);
        } catch (Throwable e) {
            Log.e(TAG, "[INSTALL] following filter failed", e);
        }
    }

    /**
     * Synchronized so that concurrent hook calls install the attach hook at most once.
     */
    private static synchronized void initContext() {
        Application app = Host.currentApplication();
        if (app != null)
            FollowingFilterConfig.init(app);
        if (applicationHooked) return;
        try {
            NativeHooks.hook(
                    "FollowingListAdSniper.ApplicationAttach",
                    NativeHooks.method(Application.class, "attach", Context.class),
                    chain -> {
                        Object result = chain.proceed();
                        FollowingFilterConfig.init((Context) chain.getThisObject());
                        return result;
                    }
            );
            // Set only after a successful install, so a failed install is retried on the next
            // call.
            applicationHooked = true;
        } catch (Throwable e) {
            Log.e(TAG, "Application context hook failed", e);
        }
    }

    private static Object filterList(Object list) throws Throwable {
        // Returns null input as is, and also returns the input unchanged when called again from
        // inside an ongoing filter on the same thread.
        if (list == null || Boolean.TRUE.equals(FILTERING.get())) return list;
        FILTERING.set(true);
        try {
            FollowingFilterConfig.Snapshot config = FollowingFilterConfig.load();
            logConfig(config);
            // When no filter is enabled the list is returned without touching the cache.
            if (!config.blockUpRecommend && !config.blockForwardLottery && config.rules.isEmpty()) return list;
            synchronized (FollowingListAdSniper.class) {
                Object cachedList = cachedOutput.get();
                // Returns the cache only for the identical list object and the identical snapshot
                // object. A reloaded but equal snapshot misses the cache.
                if (cachedInput.get() == list && cachedConfig == config && cachedList != null) return cachedList;
            }
            List<Object> items = (List<Object>) Reflect.tryGetObjectField(list, "list_");
            List<Object> kept = new ArrayList<>(items.size());
            int removed = 0;
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                String reason = null;
                try {
                    Content content = new Content(config);
                    // A fresh Content and seen set per item keep flags and text from carrying over
                    // between items.
                    collectDynamic(item, "item", content, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
                    if (content.forwarded) logForwardMatch(i, content);
                    // Checks run in order (recommendation, forwarded lottery, then rules), and the
                    // first reason found wins. The lottery check looks only at text gathered from
                    // forwarded content.
                    if (config.blockUpRecommend && content.recommended) reason = "UP主的推荐";
                    if (reason == null && config.blockForwardLottery && content.forwarded
                            && content.originalText.indexOf("抽奖") >= 0) reason = "被转发的抽奖（原文含抽奖）";
                    if (reason == null && !config.rules.isEmpty()) {
                        String text = content.text.toString();
                        for (int j = 0; j < config.rules.size(); j++){
                            if (config.rules.get(j).matches(text)) {
                                // Rules are reported 1-based: if the third rule is a regex and is
                                // the first to match, the label carries #3 and the regex marker.
                                reason = "规则#" +(j +1)+(config.rules.get(j).regex ? "(正则)": "(关键词)");
                                break;
                            }
                        }
                    }
                    if (content.forwarded)
                        Log.d(TAG, "[MATCH_RESULT] index=" + i + " result=" + (reason == null ? "KEEP (no rule matched)" : "DROP " + reason));
                } catch (Throwable e) {
                    Log.e(TAG, "[ITEM_ERROR] index=" + i + "; keeping item", e);
                }
                // reason lives outside the try, so an item whose check throws before any match is
                // kept.
                if (reason == null) kept.add(item);
                else {
                    removed++;
                    Log.d(TAG, "[FILTER_DROP] index=" + i + " reason=" + reason);
                }
            }
            Object result;
            if (removed > 0) {
                // A failing builder call throws, and the hooks then keep the unfiltered result.
                Object builder = Reflect.callMethod(list, "toBuilder");
                Reflect.callMethod(builder, "clearList");
                Reflect.callMethod(builder, "addAllList", kept);
                result = Reflect.callMethod(builder, "build");
                Log.d(TAG, "[FILTER] before=" + items.size() + " removed=" + removed + " after=" + kept.size());
            } else {
                result = list;
            }
            synchronized (FollowingListAdSniper.class) {
                // The result is cached even when nothing was removed, so a repeat call with the
                // same list skips the scan.
                cachedInput = new WeakReference<>(list);
                cachedOutput = new WeakReference<>(result);
                cachedConfig = config;
            }
            return result;
        } finally {
            FILTERING.remove();
        }
    }

    private static void collectDynamic(Object dynamic, String path, Content out,
                                       Set<Object> seen, int depth) {
        // The identity seen set stops cycles between forwarded items.
        if (dynamic == null || !seen.add(dynamic)) return;
        // Throwing here is caught per item in filterList, so an item nested more than 16 forwards
        // deep is kept.
        if (depth > 16) throw new IllegalStateException("Forward nesting exceeds 16");
        Object modulesValue = Reflect.tryGetObjectField(dynamic, "modules_");
        if (!(modulesValue instanceof List)) return;
        List<?> modules = (List<?>) modulesValue;
        // Text is gathered only when rules exist, or when the lottery check is on and this is
        // forwarded content. For example, with no rules and the lottery check on, text is skipped
        // at depth 0 and gathered at depth 1.
        boolean collectText = !out.config.rules.isEmpty()
                || out.config.blockForwardLottery && depth > 0;
        for (int i = 0; i < modules.size(); i++) {
            Object module = modules.get(i);
            String modulePath = path + ".modules_[" + i + "]";
            int moduleCase = (int) Reflect.tryGetObjectField(module, "moduleItemCase_");
            Object body = Reflect.tryGetObjectField(module, "moduleItem_");
            if (body == null) continue;
            // The module case chooses how the body is read: 4 and 30 add text, 5 may hold a
            // forward or an archive title, and 8 may carry recommendation marks.
            if (moduleCase == 4 && collectText) {
                out.append(modulePath + ".desc.text_",
                        Reflect.tryGetObjectField(body, "text_"), depth > 0);
            } else if (moduleCase == 30 && collectText) {
                out.append(modulePath + ".opus", extractOpusText(body), depth > 0);
            } else if (moduleCase == 5) {
                int innerCase = (int) Reflect.tryGetObjectField(body, "moduleItemCase_");
                Object inner = Reflect.tryGetObjectField(body, "moduleItem_");
                if (inner == null) continue;
                // A forward sets the flag and recurses one level deeper. Text found there has
                // depth > 0 and so also goes into originalText.
                if (innerCase == 6 && inner.getClass().getName().equals(PREFIX + "MdlDynForward")) {
                    out.forwarded = true;
                    String forwardPath = modulePath + ".moduleItem_.moduleItem_.item_";
                    Log.d(TAG, "[FORWARD_PATH] " + forwardPath);
                    collectDynamic(Reflect.tryGetObjectField(inner, "item_"),
                            forwardPath, out, seen, depth + 1);
                } else if (inner.getClass().getName().equals(PREFIX + "MdlDynArchive") && collectText) {
                    out.append(modulePath + ".archive.title_",
                            Reflect.tryGetObjectField(inner, "title_"), depth > 0);
                }
            } else if (moduleCase == 8 && out.config.blockUpRecommend) {
                int itemCase = (int) Reflect.tryGetObjectField(body, "itemCase_");
                // Only item case 3 is checked for recommendation marks. Both the item's
                // description and each goods entry's mark can set the flag.
                if (itemCase != 3) continue;
                Object item = Reflect.tryGetObjectField(body, "item_");
                if (isRecommendation(optionalField(item, "rcmdDesc_"))) out.recommended = true;
                Object goods = optionalField(item, "goodsItems_");
                if (!(goods instanceof List)) continue;
                for (Object goodsItem : (List<?>) goods) {
                    if (isRecommendation(optionalField(goodsItem, "adMark_"))) out.recommended = true;
                }
            }
        }
        // The original-description nodes are joined without separators, using origText_ when it is
        // non-empty and text_ otherwise. They are added as forwarded text even at depth 0. This
        // runs after the module loop, so a forward found in this dynamic's modules already counts.
        if ((!out.config.rules.isEmpty()
                || out.config.blockForwardLottery && out.forwarded)
                && optionalField(optionalField(dynamic, "extend_"), "origDesc_") instanceof List) {
            StringBuilder orig = new StringBuilder();
            for (Object node : (List<?>) optionalField(optionalField(dynamic, "extend_"), "origDesc_")) {
                Object text = optionalField(node, "origText_");
                if (!(text instanceof String) || ((String) text).isEmpty())
                    text = optionalField(node, "text_");
                if (text instanceof String) orig.append(text);
            }
            if (orig.length() > 0)
                out.append(path + ".extend_.origDesc_", orig.toString(), true);
        }
    }

    private static synchronized void logConfig(FollowingFilterConfig.Snapshot config) {
        // Identity check: only a new snapshot object is logged.
        if (loggedConfig == config) return;
        loggedConfig = config;
        Log.d(TAG, "[CONFIG] forward-aware v3 rules=" + config.rules.size()
                + " blockUpRecommend=" + config.blockUpRecommend
                + " blockForwardLottery=" + config.blockForwardLottery);
        for (int i = 0; i < config.rules.size(); i++) {
            FollowingFilterConfig.Rule rule = config.rules.get(i);
            Log.d(TAG, "[RULE] #" + (i + 1) + " regex=" + rule.regex + " text=" + rule.text);
        }
    }

    private static void logForwardMatch(int index, Content content) {
        for (String source : content.sources)
            logChunks("[MATCH_SOURCE] index=" + index + " ", source);
        logChunks("[MATCH_TEXT] index=" + index + " ", content.text.toString());
        logChunks("[FORWARD_ORIGINAL_TEXT] index=" + index + " ",
                content.originalText.toString());
    }

    private static void logChunks(String prefix, String value) {
        if (value.isEmpty()) {
            Log.d(TAG, prefix + "(empty)");
            return;
        }
        // Logs the value in slices of 800 characters. A 1700-character value gives three lines
        // covering 0–800, 800–1600 and 1600–1700.
        for (int offset = 0; offset < value.length(); offset += 800)
            Log.d(TAG, prefix + value.substring(offset, Math.min(offset + 800, value.length())));
    }

    private static boolean isRecommendation(Object value) {
        if (!(value instanceof String)) return false;
        // Removes whitespace and the full-width space, then lowercases, so spaced or uppercase
        // variants of the four accepted labels still match.
        String normalized = ((String) value)
                .replaceAll("\\s|　", "")
                .toLowerCase(Locale.ROOT);
        return normalized.equals("up主的推荐") || normalized.equals("up主推荐")
                || normalized.equals("up主的推薦") || normalized.equals("up主推薦");
    }

    /**
     * Per-item match state filled by collectDynamic and read by filterList and the match logging.
     */
    private static final class Content {
        final FollowingFilterConfig.Snapshot config;
        final StringBuilder text = new StringBuilder();
        final StringBuilder originalText = new StringBuilder();
        final List<String> sources = new ArrayList<>();
        boolean forwarded;
        boolean recommended;

        Content(FollowingFilterConfig.Snapshot config) {
            this.config = config;
        }

        /**
         * Non-string and empty values are ignored. Values are joined with newlines, each is
         * recorded with its source path for logging, and forwarded values are also copied into
         * originalText.
         */
        void append(String source, Object value, boolean forwardedText) {
            if (!(value instanceof String) || ((String) value).isEmpty()) return;
            if (text.length() > 0) text.append('\n');
            text.append(value);
            sources.add(source + " = " + value);
            if (forwardedText) {
                if (originalText.length() > 0) originalText.append('\n');
                originalText.append(value);
            }
        }
    }

    /**
     * Joins the non-empty paragraph texts from summaries_ with newlines. It falls back to the
     * single summary_ paragraph only when those give no text, and returns an empty string for
     * null.
     */
    public static String extractOpusText(Object opus) {
        if (opus == null) return "";
        StringBuilder out = new StringBuilder();
        Object summaries = optionalField(opus, "summaries_");
        if (summaries instanceof List) {
            for (Object paragraph : (List<?>) summaries) {
                String text = paragraphText(paragraph);
                if (text.isEmpty()) continue;
                if (out.length() > 0) out.append('\n');
                out.append(text);
            }
        }
        if (out.length() == 0)
            out.append(paragraphText(optionalField(opus, "summary_")));
        return out.toString();
    }

    /**
     * Only TextParagraph content yields text. Each node gives its rawText_, or else the words_ of
     * a WordNode text, and segments are joined with no separator.
     */
    private static String paragraphText(Object paragraph) {
        if (paragraph == null) return "";
        Object content = optionalField(paragraph, "content_");
        if (content == null
                || !content.getClass().getName().equals(PREFIX + "TextParagraph")) return "";
        Object nodesValue = optionalField(content, "nodes_");
        if (!(nodesValue instanceof List)) return "";
        StringBuilder out = new StringBuilder();
        for (Object node : (List<?>) nodesValue) {
            Object raw = optionalField(node, "rawText_");
            String segment = raw instanceof String ? (String) raw : "";
            if (segment.isEmpty()) {
                Object text = optionalField(node, "text_");
                if (text != null
                        && text.getClass().getName().equals(PREFIX + "WordNode")) {
                    Object words = optionalField(text, "words_");
                    if (words instanceof String) segment = (String) words;
                }
            }
            out.append(segment);
        }
        return out.toString();
    }

    private static Object optionalField(Object owner, String name) {
        return Reflect.tryGetObjectField(owner, name);
    }

    private FollowingListAdSniper() {
    }
}
