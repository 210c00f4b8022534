package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;
import com.cyretix.bili.ads.ui.FbaRuntime;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Skips ads by watching the rendered story cards and moving past an ad card
 * once the list has settled on it.
 */
public final class StoryAdSniper {

    private static final String STORY_ACTIVITY = "com.bilibili.video.story.StoryVideoActivity";
    private static final String RV_CLASS = "androidx.recyclerview.widget.RecyclerView";
    static final String TOAST_TEXT = "检测到广告，已跳过！FUCK BILI ADS！";
    private static final String STORY_PKG_PREFIX = "com.bilibili.video.story.";

    private static final long POLL_MS = 1000L;
    private static final long CONFIRM_DELAY_MS = 300L;
    private static final long COOLDOWN_MS = 700L;
    private static final long SETTLE_RETRY_MS = 250L;
    private static final int SKIP_RETRIES = 3;
    private static final long VERIFY_DELAY_MS = 900L;
    private static final long WINDOW_MS = 15_000L;
    private static final int MAX_SKIPS_PER_WINDOW = 12;
    private static final long RESKIP_AFTER_MS = 120_000L;

    private static volatile boolean ready;
    private static volatile WeakReference<ViewGroup> lastRecycler = new WeakReference<>(null);
    private static Class<?> storyActivity;
    private static volatile Session current;
    static volatile ClassLoader hostLoader;

    private StoryAdSniper() {
    }

    public static void hook(ClassLoader loader) {
        Class<?> activity = null;
        try {
            activity = Reflect.findClass(STORY_ACTIVITY, loader);
        } catch (Throwable t) {
            FbaLog.w("story: page class missing, matching by name");
        }
        storyActivity = activity;
        hostLoader = loader;

        StoryGesture.install(loader);
        StoryAvatarJump.install();
        boolean filterOk = StoryAdFilter.install(loader);
        FbaRuntime.mark("剔除", filterOk);
        boolean lifecycle = hookAppLifecycle(loader);
        boolean framework = hookFrameworkLifecycle();
        boolean attach = hookRecyclerAttach(loader);
        ready = lifecycle || framework || attach;
        startWatchdog();
        FbaRuntime.mark("小视频", ready);
        FbaLog.i("story hooks: app=" + lifecycle + " framework=" + framework
                + " attach=" + attach + " filter=" + filterOk
                + " page=" + (activity == null ? "name-match" : activity.getName()));
    }

    /** Polls the top activity so the feature only runs while the story page is shown. */
    private static void startWatchdog() {
        final Handler handler = FbaRuntime.handler();
        if (handler == null) {
            FbaLog.w("story: watchdog disabled (no main looper)");
            return;
        }
        final Runnable[] holder = new Runnable[1];
        holder[0] = new Runnable() {
            @Override
            public void run() {
                try {
                    Activity top = FbaRuntime.topActivity();
                    if (top != null && !top.isFinishing()) {
                        if (isStoryActivity(top)) {
                            attach(top);
                        } else if (current != null && current.activity != top) {
                            detach(null);
                        }
                    }
                } catch (Throwable ignored) {
                }
                handler.postDelayed(holder[0], 2000L);
            }
        };
        handler.postDelayed(holder[0], 2000L);
    }

    public static boolean isReady() {
        return ready;
    }

    public static Activity currentActivity() {
        Session session = current;
        return session == null ? null : session.activity;
    }

    static ViewGroup currentRecycler() {
        return lastRecycler.get();
    }

    private static boolean hookAppLifecycle(ClassLoader loader) {
        Class<?> act = storyActivity;
        if (act == null) {
            try {
                act = Reflect.findClass(STORY_ACTIVITY, loader);
            } catch (Throwable t) {
                return false;
            }
        }
        int hooked = 0;
        hooked += hookApp(act, "onCreate", new Class[]{Bundle.class}, true);
        hooked += hookApp(act, "onResume", new Class[0], true);
        hooked += hookApp(act, "onPause", new Class[0], false);
        hooked += hookApp(act, "onDestroy", new Class[0], false);
        return hooked > 0;
    }

    private static int hookApp(Class<?> activity, String name, Class<?>[] types, final boolean resume) {
        try {
            final String decl = activity.getName();
            Method method = types.length == 0
                    ? NativeHooks.method(activity, name)
                    : NativeHooks.method(activity, name, types);
            NativeHooks.hook("StoryAdSniper." + name, method, chain -> {
                Object result = chain.proceed();
                try {
                    if (chain.getThisObject() instanceof Activity) {
                        Activity act = (Activity) chain.getThisObject();
                        if (isStoryActivity(act)) {
                            if (resume) {
                                attach(act);
                            } else {
                                detach(act);
                            }
                        }
                    }
                } catch (Throwable t) {
                    FbaLog.d("story lifecycle callback failed: " + t);
                }
                return result;
            });
            FbaLog.d("story: hooked " + decl + "." + name);
            return 1;
        } catch (Throwable t) {
            FbaLog.d("story: hook " + name + " failed: " + t);
            return 0;
        }
    }

    private static boolean hookFrameworkLifecycle() {
        boolean ok = false;
        ok |= hookFramework("performResume", true);
        ok |= hookFramework("onResume", true);
        ok |= hookFramework("performPause", false);
        ok |= hookFramework("onPause", false);
        ok |= hookFramework("performDestroy", false);
        return ok;
    }

    private static boolean hookFramework(String name, final boolean resume) {
        try {
            int n = NativeHooks.hookAllMethods(
                    "StoryAdSniper.Framework." + name,
                    Activity.class,
                    name,
                    chain -> {
                        Object result = chain.proceed();
                        try {
                            Object thisObject = chain.getThisObject();
                            if (thisObject instanceof Activity
                                    && isStoryActivity((Activity) thisObject)) {
                                Activity act = (Activity) thisObject;
                                if (resume) {
                                    attach(act);
                                } else {
                                    detach(act);
                                }
                            }
                        } catch (Throwable t) {
                            FbaLog.d("story framework callback failed: " + t);
                        }
                        return result;
                    });
            return n > 0;
        } catch (Throwable t) {
            FbaLog.d("story: framework hook " + name + " failed: " + t);
            return false;
        }
    }

    private static boolean hookRecyclerAttach(ClassLoader loader) {
        try {
            boolean ok = false;
            for (Method method : Reflect.findClass(RV_CLASS, loader).getDeclaredMethods()) {
                if (!"onAttachedToWindow".equals(method.getName())) continue;
                NativeHooks.hook("StoryAdSniper.RecyclerAttach", method, chain -> {
                    Object result = chain.proceed();
                    try {
                        Object rv = chain.getThisObject();
                        if (rv instanceof ViewGroup) {
                            Context context = ((View) rv).getContext();
                            Activity act = activityOf(context);
                            if (act != null && isStoryActivity(act)) {
                                attach(act);
                            }
                        }
                    } catch (Throwable t) {
                        FbaLog.d("story recycler attach callback failed: " + t);
                    }
                    return result;
                });
                ok = true;
            }
            return ok;
        } catch (Throwable t) {
            FbaLog.e("story: recycler attach hook failed", t);
            return false;
        }
    }

    private static boolean isStoryActivity(Activity activity) {
        if (activity == null) return false;
        if (storyActivity != null && storyActivity.isInstance(activity)) return true;
        String name = activity.getClass().getName();
        return name.startsWith(STORY_PKG_PREFIX) || name.contains("StoryVideo");
    }

    private static Activity activityOf(Context context) {
        Context c = context;
        for (int i = 0; i < 6 && c != null; i++) {
            if (c instanceof Activity) return (Activity) c;
            if (!(c instanceof ContextWrapper)) return null;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    private static synchronized void attach(Activity activity) {
        Session session = current;
        if (session != null && session.activity == activity) {
            session.start();
            return;
        }
        detach(null);
        StoryAdFilter.install(hostLoader);
        current = new Session(activity);
        current.start();
        FbaLog.i("story session start: " + activity.getClass().getName());
    }

    private static synchronized void detach(Activity activity) {
        Session session = current;
        if (session == null) return;
        if (activity != null && session.activity != activity) return;
        session.stop();
        StoryAdFilter.forget(session.activity);
        current = null;
    }

    private static final class Session implements Runnable {

        final Activity activity;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Map<String, Long> skippedAt = new HashMap<>();
        boolean running;
        long startedAt = now();
        long windowStart;
        int windowCount;
        long lastSkipAt;
        long lastNotAdLogAt;
        long lastMissingLogAt;
        long lastPruneAt;
        boolean pruneWindowClosed;
        String pendingId;
        String lastDetectedId;
        boolean itemMissLogged;
        String lastDiag;
        static final long PRUNE_WINDOW_MS = 20_000L;

        Session(Activity activity) {
            this.activity = activity;
        }

        void start() {
            if (running) return;
            running = true;
            handler.removeCallbacks(this);
            StoryGesture.setListener(() -> {
                if (!running) return;
                handler.postDelayed(() -> {
                    if (running) scanNow();
                }, 150L);
            });
            handler.postDelayed(this, 600L);
        }

        void stop() {
            running = false;
            StoryGesture.setListener(null);
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (!running) return;
            scanNow();
            if (running) handler.postDelayed(this, POLL_MS);
        }

        private void scanNow() {
            try {
                scan();
            } catch (Throwable t) {
                FbaLog.e("story scan failed", t);
            }
        }

        private void scan() {
            ViewGroup rv = StoryView.findRecycler(activity);
            if (rv == null) {
                StoryDiag.update("未找到小视频列表（页面结构未匹配）");
                reportMissingRecycler();
                return;
            }
            lastRecycler = new WeakReference<>(rv);
            View top = StoryView.dominantChild(rv);
            int pos = StoryView.adapterPosition(rv, top);
            Object topItem = StoryView.itemOf(rv, top);
            Object adapter = StoryView.adapterOf(rv);
            boolean blocked = isAd(topItem);

            // One diagnostic line describing the current frame.
            String diag = "rv=" + simple(rv) + " adapter=" + simple(adapter)
                    + " pos=" + pos + " item=" + simple(topItem)
                    + " goto=" + StoryContentFilter.gotoOf(topItem)
                    + " ad=" + blocked + " " + adInfo(topItem);
            StoryDiag.update(diag);
            reportDiag(diag);

            if (!StoryGesture.isScrolling(rv) && pos >= 0 && topItem != null) {
                ViewGroup cardRoot = top instanceof ViewGroup ? (ViewGroup) top : rv;
                StoryAvatarJump.attach(activity, cardRoot, topItem);
            }

            if (!FbaPrefs.storySkip()) {
                StoryDiag.update("自动跳过已关闭");
                return;
            }
            // Only act once the list is not being scrolled.
            if (StoryGesture.isScrolling(rv) || pos < 0) return;

            // Prune ad cards ahead of the current position while the list is settled.
            if (FbaPrefs.storyFilter()
                    && StoryGesture.isSettled(rv)
                    && StoryAdFilter.passAllowed(now(), startedAt, lastPruneAt, PRUNE_WINDOW_MS, 3000L)) {
                lastPruneAt = now();
                StoryAdFilter.pruneAhead(activity, rv, pos);
            }

            // Log once when the prune window has elapsed.
            if (FbaPrefs.storyFilter() && !pruneWindowClosed
                    && (now() - startedAt) >= PRUNE_WINDOW_MS) {
                pruneWindowClosed = true;
                FbaLog.i("story filter: prune window closed after "
                        + PRUNE_WINDOW_MS + "ms, list left untouched");
            }
            if (topItem == null) {
                if (!itemMissLogged) {
                    itemMissLogged = true;
                    FbaLog.w("story: item not resolved, " + diag);
                    if (FbaPrefs.verbose()) {
                        HostToast.show(activity, "FBA 无法识别当前条目");
                    }
                }
                return;
            }
            long ms = System.currentTimeMillis();
            if (!blocked) {
                pendingId = null;
                reportNotAd(topItem, pos, ms);
                return;
            }

            String id = StoryView.identityOf(topItem, pos);
            if (id.equals(pendingId)) return;
            Long skipAt = skippedAt.get(id);
            if (skipAt != null) {
                if (ms - skipAt < RESKIP_AFTER_MS) return;
                skippedAt.remove(id);
            }
            if (ms - lastSkipAt < COOLDOWN_MS || !allowAnotherSkip(ms)) return;
            if (!id.equals(lastDetectedId)) {
                lastDetectedId = id;
                FbaLog.i("story: ad detected at pos " + pos + " id=" + id + " | " + diag);
                if (FbaPrefs.verbose()) {
                    HostToast.show(activity, "FBA 检测到广告 pos=" + pos);
                }
            }
            pendingId = id;
            skip(id, pos);
        }

        private void reportDiag(String diag) {
            if (diag.equals(lastDiag)) return;
            lastDiag = diag;
            if (FbaPrefs.verbose()) FbaLog.d("story scan " + diag);
        }

        private String adInfo(Object item) {
            Object adInfo = StoryView.fieldValue(item, "adInfo");
            if (adInfo == null) return "adInfo=null";
            return "adInfo{feedIsAd=" + StoryView.fieldValue(adInfo, "feedIsAd")
                    + ",creativeId=" + StoryView.fieldValue(adInfo, "feedCreativeId") + "}";
        }

        private void reportMissingRecycler() {
            long ms = System.currentTimeMillis();
            if (ms - lastMissingLogAt < 10_000L) return;
            lastMissingLogAt = ms;
            FbaLog.w("story: story list not found (activity=" + activity.getClass().getName() + ")");
        }

        private void reportNotAd(Object item, int pos, long ms) {
            Object adInfo = StoryView.fieldValue(item, "adInfo");
            if (adInfo == null || ms - lastNotAdLogAt < 5_000L) return;
            lastNotAdLogAt = ms;
            FbaLog.w("story: card at " + pos + " has adInfo but feedIsAd="
                    + StoryView.fieldValue(adInfo, "feedIsAd"));
        }

        private boolean isAd(Object item) {
            if (item == null) return false;
            Object adInfo = StoryView.fieldValue(item, "adInfo");
            return adInfo != null && Boolean.TRUE.equals(StoryView.fieldValue(adInfo, "feedIsAd"));
        }

        private boolean allowAnotherSkip(long ms) {
            if (ms - windowStart > WINDOW_MS) {
                windowStart = ms;
                windowCount = 0;
            }
            if (windowCount >= MAX_SKIPS_PER_WINDOW) return false;
            windowCount++;
            return true;
        }

        private void skip(String id, int pos) {
            skip(id, pos, 0);
        }

        private void skip(final String id, final int pos, final int attempt) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!running) return;
                    ViewGroup rv = StoryView.findRecycler(activity);
                    if (rv == null || StoryView.dominantPos(rv) != pos) {
                        pendingId = null;
                        return;
                    }
                    if (StoryGesture.isScrolling(rv)) {
                        if (attempt < SKIP_RETRIES) {
                            skip(id, pos, attempt + 1);
                        } else {
                            pendingId = null;
                        }
                        return;
                    }
                    if (!StoryNext.toNext(rv, pos)) {
                        pendingId = null;
                        FbaLog.w("story: skip failed at pos " + pos);
                        return;
                    }
                    lastSkipAt = System.currentTimeMillis();
                    skippedAt.put(id, lastSkipAt);
                    if (skippedAt.size() > 400) {
                        skippedAt.clear();
                        skippedAt.put(id, lastSkipAt);
                    }
                    FbaLog.i("story ad skipped at pos " + pos + " id=" + id);
                    if (FbaPrefs.storyToast()) {
                        HostToast.show(activity, TOAST_TEXT);
                    }
                    verifyLater(pos, 0);
                }
            }, attempt == 0 ? CONFIRM_DELAY_MS : SETTLE_RETRY_MS);
        }

        private void verifyLater(final int fromPos, final int attempt) {
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (!running || attempt > 2) return;
                    ViewGroup rv = StoryView.findRecycler(activity);
                    if (rv == null || StoryGesture.isScrolling(rv)) return;
                    int pos = StoryView.dominantPos(rv);
                    if (pos >= 0 && pos != fromPos) return;
                    FbaLog.w("story: skip did not advance, retry "
                            + attempt + " at pos " + fromPos);
                    StoryNext.toNext(rv, fromPos, attempt == 0 ? 1 : 2);
                    verifyLater(fromPos, attempt + 1);
                }
            }, VERIFY_DELAY_MS);
        }

        private long now() {
            return System.currentTimeMillis();
        }
    }

    private static String simple(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }
}
