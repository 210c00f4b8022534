/*
 * Installs runtime hooks on story-playback classes so that a floating tap target is added over the
 * story activity's current top window when a share action runs. The helper and controller hooks
 * show chips, and the share-session dismissal hook and every Activity.onPause remove them; all of
 * these work through a shared weak map from activity to chip. A tap on the chip records a mark
 * through StoryDebug and logs it, and a long press copies a StoryDebug snapshot to the clipboard.
 * Once shown, the chip is re-attached to the top window for a bounded number of ticks and removed
 * after two minutes.
 */
package com.cyretix.bili.ads.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.story.StoryAdSniper;
import com.cyretix.bili.ads.story.StoryDebug;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

public final class StoryShareMark {
    private static final String TAG = "FuckBiliAds";
    private static final String CHIP_TAG = "fuckbiliads.mark.v2";

    private static final String ACTION_HELPER = "com.bilibili.video.story" + ".helper.StoryActionHelper";
    private static final String[] CONTROLLERS = {"com.bilibili.video.story" + ".action.k0",
            "com.bilibili.video.story" + ".action.r0"};
    private static final String COORDINATOR =
            "kntr.common.share" + ".api.session.ShareSessionCoordinator";

    private static final int CHIP_BG = 0xF2FB7299;

    /**
     * Holds at most one chip per activity. The weak keys let a destroyed activity drop out without
     * an explicit hide, and an existing key is what stops showChip from adding a second chip.
     */
    private static final Map<Activity, View> CHIPS = new WeakHashMap<>();

    private StoryShareMark() {
    }

    /**
     * Each install step catches its own failures, so one missing target class does not stop the
     * others. Only the helper result is reported through FbaRuntime.mark.
     */
    public static void hook(ClassLoader classLoader) {
        boolean ok = hookActionHelper(classLoader);
        boolean ctrl = hookControllers(classLoader);
        boolean dismiss = hookDismiss(classLoader);
        hookPause();
        FbaRuntime.mark("\u5206\u4eab\u6807\u8bb0", ok);
        FbaLog.i("share mark hooks: helper=" + ok + " controller=" + ctrl + " dismiss=" + dismiss);
    }

    /**
     * Anchors on the first static method of the helper whose two parameters are a
     * StoryDetail-suffixed type followed by a StoryShareFrom-suffixed type. The break stops after
     * one match so the chip callback is not installed twice.
     */
    private static boolean hookActionHelper(ClassLoader cl) {
        try {
            Class<?> helper = Reflect.findClass(ACTION_HELPER, cl);
            boolean hooked = false;
            for (Method m : helper.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] p = m.getParameterTypes();
                if (p.length != 2) continue;
                if (!p[0].getName().endsWith("StoryDetail")) continue;
                if (!p[1].getName().endsWith("StoryShareFrom")) continue;
                NativeHooks.hook("StoryShareMark.ActionHelper", m, chain -> {
                    // The original call runs first and its result is returned unchanged. Chip
                    // failures are only logged, so they never break the share path.
                    Object r = chain.proceed();
                    try {
                        Activity a = storyActivity();
                        if (a != null) {
                            showChip(a);
                        }
                    } catch (Throwable t) {
                        FbaLog.d("share mark helper callback failed: " + t);
                    }
                    return r;
                });
                FbaLog.i("share mark anchored on " + m.getDeclaringClass().getName() + "." + m.getName());
                hooked = true;
                break;
            }
            if (!hooked) FbaLog.w("share mark: no share builder found in " + helper.getName());
            return hooked;
        } catch (Throwable t) {
            FbaLog.e("share mark: helper missing", t);
            return false;
        }
    }

    /**
     * Hooks every method named n on each controller class and skips any class that cannot be
     * found. The result is true if at least one class was hooked.
     */
    private static boolean hookControllers(ClassLoader cl) {
        boolean any = false;
        for (String name : CONTROLLERS) {
            try {
                Class<?> c = Reflect.findClass(name, cl);
                NativeHooks.hookAllMethods("StoryShareMark.ControllerN", c, "n", chain -> {
                    Object r = chain.proceed();
                    try {
                        Activity a = storyActivity();
                        if (a != null) {
                            showChip(a);
                        }
                    } catch (Throwable t) {
                        FbaLog.d("share mark controller callback failed: " + t);
                    }
                    return r;
                });
                any = true;
            } catch (Throwable t) {
                FbaLog.d("share controller unavailable: " + name + ": " + t);
            }
        }
        return any;
    }

    private static boolean hookDismiss(ClassLoader cl) {
        try {
            Class<?> coord = Reflect.findClass(COORDINATOR, cl);
            // Treats any method named b on the coordinator as the end of a share session and
            // clears the chips of all activities.
            NativeHooks.hookAllMethods("StoryShareMark.Dismiss", coord, "b", chain -> {
                Object r = chain.proceed();
                hideAll();
                return r;
            });
            return true;
        } catch (Throwable t) {
            FbaLog.d("share dismiss hook skipped: " + t);
            return false;
        }
    }

    private static void hookPause() {
        try {
            // Hooks the framework base class, so every activity that pauses loses its chip. For an
            // activity without a chip, hide does nothing.
            NativeHooks.hookAllMethods("StoryShareMark.Pause", Activity.class, "onPause", chain -> {
                Object r = chain.proceed();
                if (chain.getThisObject() instanceof Activity) hide((Activity) chain.getThisObject());
                return r;
            });
        } catch (Throwable t) {
            FbaLog.d("share pause hook skipped: " + t);
        }
    }

    /**
     * Prefers the activity tracked by StoryAdSniper unless it is finishing. Otherwise it falls
     * back to the top activity, which is accepted only if its class name contains story or Story,
     * so a share from an unrelated screen shows nothing.
     */
    private static Activity storyActivity() {
        Activity cached = StoryAdSniper.currentActivity();
        if (cached != null && !cached.isFinishing()) return cached;
        Activity top = FbaRuntime.topActivity();
        if (top == null) return null;
        String n = top.getClass().getName();
        if (n.contains("story") || n.contains("Story")) return top;
        return null;
    }

    private static void showChip(final Activity activity) {
        // Returns silently when the preference is off or this activity already has a chip, so
        // repeated share callbacks add at most one chip.
        if (!FbaPrefs.shareMark() || CHIPS.containsKey(activity)) return;
        try {
            // Prefers the top window so the chip sits above the share sheet, and falls back to the
            // activity decor view.
            ViewGroup host = FbaRuntime.topWindow();
            if (host == null) host = (ViewGroup) activity.getWindow().getDecorView();
            final TextView chip = new TextView(activity);
            chip.setTag(CHIP_TAG);
            chip.setText("\u6807\u8bb0\u5e7f\u544a");
            chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            chip.setTypeface(Typeface.DEFAULT_BOLD);
            chip.setTextColor(0xFFFFFFFF);
            chip.setGravity(Gravity.CENTER);
            int ph = dp(activity, 14), pv = dp(activity, 7);
            chip.setPadding(ph, pv, ph, pv);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(CHIP_BG);
            bg.setCornerRadius(dp(activity, 15));
            chip.setBackground(bg);
            chip.setElevation(dp(activity, 8));
            // Swaps the label and restores it after 1500 ms. Each click writes a new mark.
            chip.setOnClickListener(v -> {
                String mark = StoryDebug.mark(activity, "share");
                Toast.makeText(activity, "\u5df2\u6807\u8bb0\u5f53\u524d\u6761\u76ee\uff0c\u5df2\u5199\u5165\u65e5\u5fd7", Toast.LENGTH_SHORT).show();
                chip.setText("\u5df2\u6807\u8bb0 \u2713");
                chip.postDelayed(() -> chip.setText("\u6807\u8bb0\u5e7f\u544a"), 1500);
                FbaLog.i("manual mark from share sheet: " + mark);
            });
            chip.setOnLongClickListener(v -> {
                copy(activity, StoryDebug.snapshot(activity));
                Toast.makeText(activity, "\u8bca\u65ad\u4fe1\u606f\u5df2\u590d\u5236", Toast.LENGTH_SHORT).show();
                return true;
            });
            host.addView(chip, layoutParams(activity));
            // Stored only after addView succeeds, so a failed add leaves no map entry that would
            // block later attempts.
            CHIPS.put(activity, chip);
            keepOnTop(activity, chip);
            // If the chip was already hidden by dismissal or pause, CHIPS.remove returns null and
            // nothing further happens.
            chip.postDelayed(() -> hide(activity), 120_000);
            FbaLog.i("share mark chip shown in " + host.getClass().getName());
        } catch (Throwable t) {
            FbaLog.e("show share mark chip failed", t);
        }
    }

    /**
     * Places the chip at the top end, 52 dp below the status bar and 12 dp from the right edge. At
     * density 3 with a 72 px status bar, topMargin is 72 + 156 = 228 px and rightMargin is 36 px.
     */
    private static FrameLayout.LayoutParams layoutParams(Activity a) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = statusBarHeight(a) + dp(a, 52);
        lp.rightMargin = dp(a, 12);
        return lp;
    }

    // Re-parents the chip onto the current top window for a limited number of ticks.
    private static void keepOnTop(final Activity activity, final View chip) {
        // Without the runtime handler there are no follow-up ticks, and the chip stays in its
        // first host.
        Handler h = FbaRuntime.handler();
        if (h == null) return;
        // The single-element arrays give the anonymous Runnable a mutable counter and a reference
        // to itself for reposting.
        final int[] ticks = {0};
        final Runnable[] loop = new Runnable[1];
        loop[0] = new Runnable() {
            @Override
            public void run() {
                // Stops once this chip is no longer the one registered for the activity, for
                // example after hide.
                if (CHIPS.get(activity) != chip) return;
                // Because of the post-increment, runs with ticks 0 through 15 proceed, so there
                // are at most 16 checks. The last one falls about 6400 ms after the first post at
                // 400 ms intervals.
                if (ticks[0]++ > 15) return;
                try {
                    ViewGroup host = FbaRuntime.topWindow();
                    // A view that already has a parent cannot be added to another group, so the
                    // chip is detached from its old parent first.
                    if (host != null && chip.getParent() != host) {
                        if (chip.getParent() instanceof ViewGroup) {
                            ((ViewGroup) chip.getParent()).removeView(chip);
                        }
                        host.addView(chip, layoutParams(activity));
                        FbaLog.d("share mark chip moved to " + host.getClass().getName());
                    }
                } catch (Throwable ignored) {
                }
                h.postDelayed(loop[0], 400);
            }
        };
        h.postDelayed(loop[0], 400);
    }

    /**
     * Removes the map entry first so keepOnTop stops on its next tick, then detaches the view if
     * it still has a parent.
     */
    private static void hide(Activity a) {
        View v = CHIPS.remove(a);
        if (v != null) {
            try {
                ViewGroup p = (ViewGroup) v.getParent();
                if (p != null) p.removeView(v);
            } catch (Throwable ignored) {
            }
        }
    }

    private static void hideAll() {
        // Iterates over a copy of the keys because hide removes entries from CHIPS.
        for (Activity a : new ArrayList<>(CHIPS.keySet())) hide(a);
    }

    /**
     * Clipboard failures are swallowed, and the long-press toast is shown regardless.
     */
    private static void copy(Context c, String text) {
        try {
            ClipboardManager cm = (ClipboardManager)
                    c.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("FuckBiliAds", text));
            }
        } catch (Throwable ignored) {
        }
    }

    private static int statusBarHeight(Context c) {
        // getIdentifier returns 0 when the platform dimension is absent, and 24 dp is used in that
        // case.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : dp(c, 24);
    }

    /**
     * Converts dp to pixels with rounding. For example, 14 dp at density 2.75 is 38.5, which
     * rounds to 39.
     */
    private static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
