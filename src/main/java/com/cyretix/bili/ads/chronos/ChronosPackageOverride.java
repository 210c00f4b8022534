/*
 * Decides which danmaku engine zip the host loads: the client's own package, the module's bundled
 * copy, or the client's package with script patching switched off. The choice is driven by a
 * state.json kept in a danmu_package_override folder under the app's files directory. Xposed hooks
 * track the resumed activity and, in debug module builds, run a compatibility check whenever a
 * player container is bound. Incompatibilities go to mismatch, which queues a single Pending
 * prompt that showPending displays on the tracked activity; confirming switches the state mode and
 * declining records a suppression flag. File work runs on one background IO thread, while the
 * dialogs and the prompt bookkeeping fields run on the main looper.
 */
package com.cyretix.bili.ads.chronos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AtomicFile;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public final class ChronosPackageOverride {
    private static final String TAG = "DanmuJump";
    private static final String BUILTIN = "builtin";
    private static final String ORIGINAL = "original";
    private static final String AUTO = "auto";
    /**
     * Pinned SHA-256 of the bundled zip. ensureBuiltin refuses bundled bytes with any other
     * digest, isTargetPackage accepts a file with this digest as the target, and enable stores it
     * in state as bundledSha256.
     */
    private static final String SHA256 = "3963780083a6a40a83f6c5cb85fbb316b9193cbba94a30979999a58551c227ec";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * One daemon worker, so tasks run one at a time in submission order and never overlap each
     * other's state or zip writes; as a daemon thread it does not keep the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(command -> {
        Thread thread = new Thread(command, "ChronosPackageIO");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Makes install idempotent: only the first caller registers the hooks.
     */
    private static final AtomicBoolean installed = new AtomicBoolean();

    /**
     * The single queued prompt, plus the prompted, recoveryPrompted and dialogShowing flags below,
     * are only read and written on the main thread (from MAIN.post tasks and dialog or button
     * callbacks), so they need no locking.
     */
    private static Pending pending;
    /**
     * Weak, so tracking an activity never keeps it from being collected; the onResume hook
     * replaces it and the onPause hook clears it.
     */
    private static volatile WeakReference<Activity> resumed = new WeakReference<>(null);
    /**
     * Per-process memory that the replace prompt or the recovery prompt has already been shown. In
     * release builds it blocks further automatic prompts of that kind until the process restarts
     * or changeModeFromSettings resets it.
     */
    private static boolean prompted;
    private static boolean recoveryPrompted;
    /**
     * Caches isDebugBuild; null means not yet known. A failed lookup is not cached, so the next
     * call tries again.
     */
    private static volatile Boolean moduleDebug;
    private static boolean dialogShowing;

    /**
     * Reads FLAG_DEBUGGABLE of the module's own package through the host's PackageManager. Any
     * failure answers false, meaning release behaviour, for that call.
     */
    static boolean isDebugBuild(Context context) {
        if (moduleDebug != null) return moduleDebug;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo("com.cyretix.bili.ads", 0);
            boolean debug = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            moduleDebug = debug;
            Log.d(TAG, "[ChronosOverride] moduleBuild=" + (debug ? "debug" : "release"));
            return debug;
        } catch (Exception e) {
            Log.d(TAG, "[ChronosOverride] cannot determine module build: " + e);
            return false;
        }
    }

    /**
     * Expects the host app's class loader, which resolves the player classes for the second hook.
     * Each hook group has its own try, so a missing host class leaves the lifecycle hooks working.
     */
    static void install(ClassLoader hostLoader) {
        if (!installed.compareAndSet(false, true)) return;
        try {
            XposedHelpers.findAndHookMethod(Activity.class, "onResume", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Records the activity and posts showPending, so a prompt queued while no
                    // activity was usable appears on the next resume.
                    resumed = new WeakReference<>((Activity) param.thisObject);
                    MAIN.post(ChronosPackageOverride::showPending);
                }
            });
            XposedHelpers.findAndHookMethod(Activity.class, "onPause", new XC_MethodHook() {
                @Override
                protected void afterHookedMethod(MethodHookParam param) {
                    // Clears only if the pausing activity is the one recorded, so a late onPause
                    // of an older activity cannot wipe a newer one.
                    if (resumed.get() == param.thisObject) resumed = new WeakReference<>(null);
                }
            });
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] lifecycle hook failed: " + t);
        }
        try {
            XposedHelpers.findAndHookMethod(
                    "tv.danmaku.biliplayerv2.service.interact.biz.InteractLayerService",
                    hostLoader, "bindPlayerContainer",
                    "tv.danmaku.biliplayerv2.PlayerContainer",
                    new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            try {
                                Context context = (Context) XposedHelpers.callMethod(
                                        param.args[0], "getContext");
                                // Only debug module builds run this proactive check; release
                                // builds prompt only when mismatch is called.
                                if (isDebugBuild(context)) checkDebugVideoEntry(context);
                            } catch (Throwable t) {
                                Log.d(TAG, "[ChronosOverride] video entry check failed: " + t);
                            }
                        }
                    });
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] video entry hook unavailable: " + t);
        }
    }

    /**
     * Runs on the IO thread and checks the package actually in use: the bundled zip in builtin
     * mode, otherwise the client package found by findOriginal. A ScriptMismatchException is
     * passed to mismatch with both files, so the prompt shows the version of the package that
     * failed.
     */
    private static void checkDebugVideoEntry(Context context) {
        Context app = context.getApplicationContext();
        // Uses the application context when there is one, so the queued task holds no activity.
        Context finalContext = app != null ? app : context;
        IO.execute(() -> {
            try {
                JSONObject state = readState(finalContext);
                File original = findOriginal(finalContext, state);
                // No recognisable client package means there is nothing to check and nothing to
                // offer a replacement for.
                if (original == null) return;
                File packageToCheck = BUILTIN.equals(state.optString("mode", AUTO))
                        ? new File(new File(finalContext.getFilesDir(), "danmu_package_override"),
                        "bundled-3.12.0.zip")
                        : original;
                try {
                    DanmuScriptPatcher.checkCompatibility(finalContext, packageToCheck);
                } catch (DanmuScriptPatcher.ScriptMismatchException mismatch) {
                    mismatch(finalContext, original, packageToCheck, mismatch);
                }
            } catch (Exception e) {
                Log.d(TAG, "[ChronosOverride] debug video compatibility check failed: " + e);
            }
        });
    }

    /**
     * Called for a package file the host is about to load. Files that are not danmaku packages
     * pass through with both flags false. Otherwise the mode picks the result: original gives the
     * same file with skipPatching true; auto, missing or any unknown mode gives the same file with
     * patching allowed; builtin gives the bundled copy with builtin true. If preparing builtin
     * fails, it falls back to the original unpatched and loadFailed raises the recovery prompt.
     */
    static Selection select(Context appContext, File original) throws Exception {
        if (!isDanmaku(original)) return new Selection(original, false, false);
        // Locks on the class, the same monitor used by readState, rememberDecline, enable and
        // restoreOriginal, so this read-modify-write cannot interleave with theirs.
        synchronized (ChronosPackageOverride.class) {
            JSONObject state = readState(appContext);
            boolean alreadyTarget = isTargetPackage(original);
            // Writes state only when the observed path or its target status changed, to avoid
            // rewriting the file on every load; findOriginal later reads observedOriginal.
            if (!original.getAbsolutePath().equals(state.optString("observedOriginal"))
                    || state.optBoolean("observedTarget", false) != alreadyTarget) {
                state.put("observedOriginal", original.getAbsolutePath());
                state.put("observedTarget", alreadyTarget);
                writeState(appContext, state);
            }
            // "original" loads the client package unpatched; "builtin" swaps in the bundled package.
            String mode = state.optString("mode", AUTO);
            if (ORIGINAL.equals(mode)) return new Selection(original, true, false);
            if (!BUILTIN.equals(mode)) return new Selection(original, false, false);
            try {
                File builtin = ensureBuiltin(appContext);
                // Backs up before the bundled copy is returned, so a verified copy of the client
                // package exists whenever the bundled one is in use.
                backupOriginal(appContext, original);
                Log.d(TAG, "[ChronosOverride] using bundled 3.12.0: "
                        + builtin.getAbsolutePath());
                return new Selection(builtin, false, true);
            } catch (Exception e) {
                loadFailed(appContext, original, e);
                return new Selection(original, true, false);
            }
        }
    }

    /**
     * Variant for when the incompatible package is the client package itself.
     */
    static void mismatch(Context context, File original, Throwable error) {
        mismatch(context, original, original, error);
    }

    /**
     * Reads the package version and finds the activity on the calling thread, then does the rest
     * on the main thread. There it returns early if a dialog is already open, if automatic prompts
     * are not allowed, or if state is unreadable. In builtin mode the failure is treated as a
     * recovery prompt, otherwise as a replace prompt. Release builds show each kind once per
     * process; debug builds ask every time.
     */
    static void mismatch(Context context, File original, File incompatiblePackage, Throwable error) {
        Log.d(TAG, "[ChronosPatch] JS incompatible: " + error.getMessage());
        if (context == null) return;
        boolean debug = isDebugBuild(context);
        String current = packageVersion(incompatiblePackage);
        Activity activity = activityOf(context);
        MAIN.post(() -> {
            // Adopts the reporting activity as the prompt target, so the prompt can appear without
            // waiting for an onResume.
            if (activity != null && alive(activity)) resumed = new WeakReference<>(activity);
            if (dialogShowing) return;
            boolean recovery;
            try {
                JSONObject state = readState(context);
                if (!allowAutomaticPrompt(state, debug)) return;
                recovery = BUILTIN.equals(state.optString("mode", AUTO));
            } catch (Exception e) {
                Log.d(TAG, "[ChronosOverride] prompt suppressed: unreadable state");
                return;
            }
            // Checked here and checked again in showPending, because the flags can change between
            // queueing and showing.
            if (!debug && (recovery ? recoveryPrompted : prompted)) return;
            pending = new Pending(context, original, String.valueOf(error.getMessage()),
                    recovery, false, current);
            showPending();
        });
    }

    /**
     * Version text comes from the bundled zip. mismatch reads the mode from state, so this becomes
     * a recovery prompt when the mode is builtin, which is the case when select's builtin branch
     * fails.
     */
    static void loadFailed(Context context, File original, Throwable error) {
        Log.d(TAG, "[ChronosOverride] bundled load failed: " + error);
        File bundled = new File(new File(context.getFilesDir(), "danmu_package_override"),
                "bundled-3.12.0.zip");
        mismatch(context, original, bundled, error);
    }

    /**
     * Main thread only. Nothing is shown without a queued request, with a dialog already open, or
     * without a live resumed activity; in those cases the request stays queued for the next
     * onResume. For automatic requests the suppression rules are checked again, and a request that
     * state now forbids, or whose state cannot be read, is dropped.
     */
    private static void showPending() {
        Activity activity = resumed.get();
        if (pending == null || dialogShowing || !alive(activity)) return;
        Pending request = pending;
        // Manual requests from the settings dialog skip every suppression check.
        if (!request.manual) {
            if (!request.debug && (request.recovery ? recoveryPrompted : prompted)) return;
            try {
                if (!allowAutomaticPrompt(readState(request.context), request.debug)) {
                    pending = null;
                    return;
                }
            } catch (Exception e) {
                pending = null;
                return;
            }
        }
        View content = warningPanel(
                activity,
                request.recovery ? "内置弹幕包加载失败" : "使用模块内置弹幕包",
                "当前 Chronos：" + request.currentVersion + "\n"
                        + "内置目标：3.12.0\n\n"
                        + (request.recovery
                        ? "内置包在当前客户端中未能正常加载，可恢复客户端原版弹幕包。"
                        : "是否用模块内置的 Chronos 3.12.0 替换加载？\n"
                        + "确认后先保存原包副本，再启用内置包。新旧客户端兼容性需要实际验证。\n"
                        + (request.debug
                        ? "Debug 模块：本次不替换后，下次进入视频检测到不适配仍会提示。"
                        : "选择不替换后，今后启动不再自动询问；仍可从设置主动替换。")),
                request.error);
        // The buttons get null listeners here and their real handlers are attached in the show
        // listener. Setting a button's own click listener stops AlertDialog from dismissing on
        // click, so the dialog stays open while the background work runs.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(request.recovery ? "弹幕引擎异常" : "弹幕引擎替换确认")
                .setView(content)
                .setNegativeButton(request.debug ? "本次不替换" : "不替换，不再提示", null)
                .setPositiveButton(request.recovery ? "恢复原版" : "备份并替换", null)
                .create();
        // Only the back key can cancel, and a cancel counts as a decline; that decline is written
        // synchronously on the main thread.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(cancelled -> {
            try {
                rememberDecline(request.context);
            } catch (Exception e) {
                result(activity, "未能保存选择", e.toString());
            }
        });
        dialog.setOnDismissListener(closed -> dialogShowing = false);
        dialog.setOnShowListener(shown -> {
            Button decline = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            decline.setOnClickListener(choice -> {
                // Disabled while the IO task runs, so a second tap cannot queue a duplicate write.
                setButtonsEnabled(dialog, false);
                IO.execute(() -> {
                    try {
                        rememberDecline(request.context);
                        MAIN.post(() -> {
                            // A dying activity takes the dialog with it without running the
                            // dismiss listener, so the flag is cleared here.
                            if (alive(activity)) dialog.dismiss();
                            else dialogShowing = false;
                        });
                    } catch (Throwable e) {
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                setButtonsEnabled(dialog, true);
                                result(activity, "未能保存选择", e.toString());
                            } else {
                                dialogShowing = false;
                            }
                        });
                    }
                });
            });
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setOnClickListener(choice -> {
                setButtonsEnabled(dialog, false);
                // Cancelling is blocked during the switch so back cannot record a decline halfway
                // through; both are re-enabled only on failure.
                dialog.setCancelable(false);
                IO.execute(() -> {
                    try {
                        // Recovery only sets the mode to original; replacing goes through enable,
                        // which validates the bundled copy and backs up the request's client
                        // package first.
                        if (request.recovery) restoreOriginal(request.context);
                        else enable(request.context, request.original);
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                dialog.dismiss();
                                result(activity,
                                        request.recovery ? "已恢复原版加载"
                                                : "已备份并启用内置包",
                                        "请退出当前视频并重新打开；若仍沿用旧引擎，请彻底重启 B站。\n"
                                                + "出现问题可在【关注页左上角设置 → 弹幕引擎 / 恢复原版】回退。");
                            } else {
                                dialogShowing = false;
                            }
                        });
                    } catch (Throwable e) {
                        Log.d(TAG, "[ChronosOverride] change failed: " + e);
                        MAIN.post(() -> {
                            if (alive(activity)) {
                                setButtonsEnabled(dialog, true);
                                dialog.setCancelable(true);
                                result(activity, "操作失败，未切换加载来源", e.toString());
                            } else {
                                dialogShowing = false;
                            }
                        });
                    }
                });
            });
        });
        // The flags are set only after show succeeds. If show throws, pending is kept and a later
        // onResume retries.
        try {
            dialog.show();
            // Cleared again by the dismiss listener, or when the activity dies first, so only one
            // prompt dialog is open at a time.
            dialogShowing = true;
            // Manual requests also set these, so in release builds an automatic prompt of the same
            // kind is not shown later in the same process.
            if (request.recovery) recoveryPrompted = true;
            else prompted = true;
            pending = null;
        } catch (Throwable e) {
            Log.d(TAG, "[ChronosOverride] dialog failed: " + e);
        }
    }

    /**
     * Relies on the dialog already being shown, because getButton has no buttons before that.
     */
    private static void setButtonsEnabled(AlertDialog dialog, boolean enabled) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(enabled);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(enabled);
    }

    // Debug builds always prompt; otherwise only when not restored to original and not declined.
    private static boolean allowAutomaticPrompt(JSONObject state, boolean debug) {
        return debug || (!ORIGINAL.equals(state.optString("mode", AUTO))
                && !state.optBoolean("suppressMismatchPrompt", false));
    }

    /**
     * Persists the decline in state across restarts. None of the shown code ever sets
     * suppressMismatchPrompt back to false.
     */
    private static synchronized void rememberDecline(Context context) throws Exception {
        JSONObject state = readState(context);
        state.put("suppressMismatchPrompt", true);
        writeState(context, state);
    }

    /**
     * Padding is 20dp converted to pixels, and the top and bottom band is half of it with integer
     * division; for example, density 2.75 gives 55 px sides and 27 px bands. The panel is wrapped
     * in a ScrollView so long error text stays reachable.
     */
    private static View warningPanel(Context context, String title, String details,
                                     String error) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        int band = padding / 2;
        panel.setPadding(padding, band, padding, band);
        TextView warning = new TextView(context);
        warning.setText("重要：若出现弹幕异常、视频错误或闪退，请到\n【关注页左上角设置 → 弹幕引擎 / 恢复原版】\n恢复原版，然后彻底重启 B站。");
        warning.setTextSize(17);
        warning.setTypeface(null, Typeface.BOLD);
        warning.setTextColor(Color.rgb(210, 45, 45));
        warning.setPadding(0, 0, 0, band);
        panel.addView(warning);
        TextView body = new TextView(context);
        body.setText(title + "\n\n" + details + "\n\n匹配信息：" + error);
        body.setTextSize(14);
        panel.addView(body);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(panel);
        return scroll;
    }

    /**
     * Reads state and inspects packages on the IO thread, then builds the dialog on the main
     * thread only if the activity is still alive. Restore and re-adapt both go through
     * changeModeFromSettings; the optional replace button queues a manual prompt.
     */
    public static void showSettings(Context context) {
        Activity activity = activityOf(context);
        if (!alive(activity)) return;
        IO.execute(() -> {
            try {
                JSONObject state;
                try {
                    state = readState(context);
                } catch (Exception unreadable) {
                    // Unreadable state is shown as mode "invalid" instead of failing.
                    // restoreOriginal tolerates an unreadable file, so restoring still works.
                    state = new JSONObject();
                    state.put("mode", "invalid");
                }
                String mode = state.optString("mode", AUTO);
                File original = findOriginal(context, state);
                // When true, the replace button is left out: either builtin is already active or
                // the client package already counts as the target.
                boolean targetCurrent = BUILTIN.equals(mode)
                        || (original != null && isTargetPackage(original));
                String modeText = BUILTIN.equals(mode) ? "已启用模块内置 Chronos 3.12.0"
                        : ORIGINAL.equals(mode) ? "已恢复客户端原版（模块脚本修改已停用）"
                        : "invalid".equals(mode) ? "配置读取失败，可强制恢复原版" : "自动适配客户端原包";
                File packageToInspect = BUILTIN.equals(mode)
                        ? new File(new File(context.getFilesDir(), "danmu_package_override"),
                        "bundled-3.12.0.zip") : original;
                String message = "当前模式：" + modeText
                        + "\n当前 Chronos：" + packageVersion(packageToInspect)
                        + (targetCurrent ? "\n当前包已是目标包，不需要替换。"
                        : original == null ? "\n尚未识别当前包，请先打开一次视频。"
                        : "\n当前原包可主动替换为内置 3.12.0。")
                        + "\n自动替换提示：" + (isDebugBuild(context)
                        ? "Debug：每次检测到不适配均提示"
                        : allowAutomaticPrompt(state, false) ? "开启" : "已关闭，重启后保持")
                        + "\n\n原包副本："
                        + state.optString("backup", "尚未创建")
                        + "\n\n恢复原版会停止使用内置包并停止修改弹幕脚本。恢复后请彻底重启 B站，副本不会删除。";
                // Holds the replace button when one was added; it stays null when targetCurrent is
                // true.
                AtomicReference<Button> replaceButtonRef = new AtomicReference<>();
                MAIN.post(() -> {
                    if (!alive(activity)) return;
                    LinearLayout panel = new LinearLayout(activity);
                    panel.setOrientation(LinearLayout.VERTICAL);
                    int padding = Math.round(20
                            * activity.getResources().getDisplayMetrics().density);
                    panel.setPadding(padding, padding / 2, padding, padding / 2);
                    TextView body = new TextView(activity);
                    body.setText(message);
                    panel.addView(body);
                    if (!targetCurrent) {
                        Button replace = new Button(activity);
                        replace.setText("主动替换为内置 Chronos 3.12.0");
                        panel.addView(replace);
                        replaceButtonRef.set(replace);
                    }
                    ScrollView scroll = new ScrollView(activity);
                    scroll.addView(panel);
                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle("弹幕引擎 / 恢复原版")
                            .setView(scroll)
                            .setNegativeButton("关闭", null)
                            .setPositiveButton("恢复原版", (ignored, which) ->
                                    changeModeFromSettings(activity, ORIGINAL))
                            .setNeutralButton("重新适配原包",
                                    (ignored, which) -> changeModeFromSettings(activity, AUTO))
                            .create();
                    Button replace = replaceButtonRef.get();
                    if (replace != null) {
                        // With no known client package it only explains; otherwise it closes
                        // settings, queues a manual request for that package, makes this activity
                        // the target and shows the prompt at once.
                        replace.setOnClickListener(clicked -> {
                            if (original == null) {
                                result(activity, "尚未找到原包",
                                        "请先打开一次视频，再回到此设置页面主动替换。");
                                return;
                            }
                            dialog.dismiss();
                            pending = new Pending(activity, original,
                                    "用户从设置主动替换", false, true);
                            resumed = new WeakReference<>(activity);
                            showPending();
                        });
                    }
                    dialog.show();
                });
            } catch (Throwable t) {
                MAIN.post(() -> { if (alive(activity)) result(activity, "读取失败", t.toString()); });
            }
        });
    }

    /**
     * Tries the recorded paths first, observedOriginal then originalPath, then files in
     * cache/chronos_pkg from newest to oldest. It returns the first one that validates as a
     * danmaku package. Candidates that cannot be read are logged and skipped, and null means none
     * matched.
     */
    private static File findOriginal(Context context, JSONObject state) throws Exception {
        for (String key : new String[]{"observedOriginal", "originalPath"}) {
            String path = state.optString(key, "");
            if (path.isEmpty()) continue;
            File file = new File(path);
            try {
                if (isDanmaku(file)) return file;
            } catch (Exception e) {
                Log.d(TAG, "[ChronosOverride] last package is no longer readable");
            }
        }
        File[] cached = new File(context.getCacheDir(), "chronos_pkg").listFiles();
        if (cached != null) {
            Arrays.sort(cached, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File file : cached) {
                try {
                    if (isDanmaku(file)) return file;
                } catch (Exception e) {
                    Log.d(TAG, "[ChronosOverride] skip unreadable cached package");
                }
            }
        }
        return null;
    }

    // A package is the target when its digest matches the bundled one, or its info.json names the same version and commit.
    private static boolean isTargetPackage(File file) throws Exception {
        if (!isDanmaku(file)) return false;
        try (ZipFile zip = new ZipFile(file);
             InputStream input = zip.getInputStream(zip.getEntry("info.json"))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Stops once the collected bytes would pass 1 << 20 = 1,048,576, so a huge
                // info.json entry cannot fill memory.
                if (output.size() + read > (1 << 20)) throw new IOException("Metadata too large");
                output.write(buffer, 0, read);
            }
            JSONObject info = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            if (SHA256.equals(hash(file))) return true;
            return "3.12.0".equals(info.optString("version"))
                    && "400ac5eae28407c896f2bbcdb6889b935e444da0".equals(info.optString("commit"));
        }
    }

    /**
     * Builds display text and never throws. A missing file, a missing info.json or a read error
     * each give a fixed "unknown" text. A commit is cut to 8 characters, so version "3.12.0" with
     * commit "abcdef0123" shows as 3.12.0 followed by commit abcdef01.
     */
    private static String packageVersion(File file) {
        if (file == null || !file.isFile()) return "未知（未找到包）";
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("info.json");
            if (entry == null) return "未知（缺少 info.json）";
            try (InputStream input = zip.getInputStream(entry)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > (1 << 20)) throw new IOException("Metadata too large");
                    output.write(buffer, 0, read);
                }
                JSONObject info = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                String version = info.optString("version", "未知");
                String commit = info.optString("commit", "");
                return version + (commit.isEmpty() ? ""
                        : "（commit " + commit.substring(0, Math.min(8, commit.length())) + "）");
            }
        } catch (Exception e) {
            Log.d(TAG, "[ChronosOverride] read package version failed: " + e);
            return "未知（读取失败）";
        }
    }

    /**
     * Restoring goes through restoreOriginal. Re-adapting writes mode auto; if the previous mode
     * was original, the suppression flag is set as well, so automatic prompts stay off. Afterwards
     * the main thread drops any queued prompt and sets prompted only after a restore, which stops
     * automatic replace prompts in this process.
     */
    private static void changeModeFromSettings(Activity activity, String mode) {
        IO.execute(() -> {
            try {
                if (ORIGINAL.equals(mode)) {
                    restoreOriginal(activity);
                } else {
                    synchronized (ChronosPackageOverride.class) {
                        JSONObject state = readState(activity);
                        if (ORIGINAL.equals(state.optString("mode", AUTO)))
                            state.put("suppressMismatchPrompt", true);
                        state.put("mode", mode);
                        writeState(activity, state);
                    }
                }
                MAIN.post(() -> {
                    pending = null;
                    prompted = ORIGINAL.equals(mode);
                    recoveryPrompted = false;
                    if (alive(activity))
                        result(activity, "已保存",
                                ORIGINAL.equals(mode)
                                        ? "已恢复原版加载。请彻底重启 B站生效。"
                                        : "下次加载时重新适配原包。此前拒绝或回退过，自动提示仍保持关闭；需要替换请从设置主动操作。请重启 B站。");
                });
            } catch (Throwable t) {
                MAIN.post(() -> { if (alive(activity)) result(activity, "恢复失败", t.toString()); });
            }
        });
    }

    /**
     * Order matters: the bundled copy is validated and the backup verified before the mode
     * changes. If either step throws, state is never written and the old mode stays in effect.
     */
    private static synchronized void enable(Context appContext, File original) throws Exception {
        ensureBuiltin(appContext);
        JSONObject state = readState(appContext);
        File backup = backupOriginal(appContext, original);
        state.put("backup", backup.getAbsolutePath());
        state.put("originalPath", original.getAbsolutePath());
        state.put("mode", BUILTIN);
        state.put("enabledAtMs", System.currentTimeMillis());
        state.put("bundledSha256", SHA256);
        writeState(appContext, state);
        Log.d(TAG, "[ChronosOverride] backup=" + backup.getAbsolutePath());
    }

    /**
     * An unreadable state is replaced by a fresh object, so restoring still succeeds when
     * state.json is corrupt. Existing backups and the other fields of a readable state are kept.
     */
    private static synchronized void restoreOriginal(Context appContext) throws Exception {
        JSONObject state;
        try {
            state = readState(appContext);
        } catch (Exception e) {
            state = new JSONObject();
        }
        state.put("mode", ORIGINAL);
        state.put("suppressMismatchPrompt", true);
        writeState(appContext, state);
    }

    /**
     * Reuses the file on disk if its digest matches. Otherwise it takes the bytes from
     * DanmuScriptPatcher.bundledPackage, checks their digest before anything is written, writes
     * them atomically, and finally confirms the result is a danmaku package.
     */
    private static File ensureBuiltin(Context appContext) throws Exception {
        File directory = directory(appContext);
        File bundled = new File(directory, "bundled-3.12.0.zip");
        if (!bundled.isFile() || !SHA256.equals(hash(bundled))) {
            byte[] bytes = DanmuScriptPatcher.bundledPackage(appContext);
            if (!SHA256.equals(hash(bytes))) throw new IOException("内置包摘要校验失败");
            writeAtomic(bundled, bytes);
            if (!isDanmaku(bundled)) throw new IOException("内置文件不是弹幕引擎包");
        }
        return bundled;
    }

    /**
     * The backup is named after the package's own SHA-256, so the same package always maps to one
     * file and different packages do not overwrite each other. It copies only when that file is
     * missing or differs, and it checks the digest again afterwards.
     */
    private static File backupOriginal(Context context, File original) throws Exception {
        if (!isDanmaku(original)) throw new IOException("原包不存在或不是弹幕引擎包");
        String hash = hash(original);
        File backup = new File(directory(context), "original-" + hash + ".zip");
        if (!backup.isFile() || !hash.equals(hash(backup))) {
            AtomicFile atomic = new AtomicFile(backup);
            FileOutputStream out = null;
            try (InputStream input = new FileInputStream(original)) {
                out = atomic.startWrite();
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
                atomic.finishWrite(out);
            } catch (Exception e) {
                // Discards the partial temporary file and leaves any earlier backup content in
                // place.
                if (out != null) atomic.failWrite(out);
                throw e;
            }
        }
        if (!hash.equals(hash(backup))) throw new IOException("原包副本校验失败");
        return backup;
    }

    /**
     * A package counts as a danmaku engine when it is a zip whose info.json has name
     * "danmaku-flame-master". A missing file or missing entry returns false; a corrupt zip, bad
     * JSON or an oversized entry throws.
     */
    private static boolean isDanmaku(File file) throws Exception {
        if (file == null || !file.isFile()) return false;
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("info.json");
            if (entry == null) return false;
            try (InputStream input = zip.getInputStream(entry)) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    if (output.size() + read > (1 << 20)) throw new IOException("Metadata too large");
                    output.write(buffer, 0, read);
                }
                JSONObject info = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                return "danmaku-flame-master".equals(info.optString("name"));
            }
        }
    }

    /**
     * Creates the override folder on demand and throws if it cannot be created, so every state and
     * zip path below refers to an existing folder.
     */
    private static File directory(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "danmu_package_override");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create override directory");
        }
        return directory;
    }

    /**
     * A missing file gives an empty object, and every optString default then applies, for example
     * mode auto. Malformed JSON throws, and callers treat that as unreadable state.
     */
    private static synchronized JSONObject readState(Context context) throws Exception {
        AtomicFile stateFile = new AtomicFile(new File(directory(context), "state.json"));
        try {
            return new JSONObject(new String(stateFile.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException missing) {
            return new JSONObject();
        }
    }

    /**
     * Not synchronized itself; callers that read, change and write state hold the class lock
     * around the whole sequence.
     */
    private static void writeState(Context context, JSONObject state) throws Exception {
        writeAtomic(new File(directory(context), "state.json"),
                state.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes through AtomicFile so a crash mid-write leaves the previous file instead of a
     * truncated one; on an exception the partial write is rolled back and the error rethrown.
     */
    private static void writeAtomic(File destination, byte[] bytes) throws Exception {
        AtomicFile atomic = new AtomicFile(destination);
        FileOutputStream out = null;
        try {
            out = atomic.startWrite();
            out.write(bytes);
            atomic.finishWrite(out);
        } catch (Exception e) {
            if (out != null) atomic.failWrite(out);
            throw e;
        }
    }

    /**
     * Streams the file in 16 KiB chunks, so large zips are never read into memory whole.
     */
    private static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hash(byte[] bytes) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        // Masking gives 0 to 255 before formatting, so each byte becomes two lowercase digits; for
        // example byte -1 becomes 255, which is "ff".
        for (byte value : bytes) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return text.toString();
    }

    /**
     * Unwraps ContextWrapper layers, at most 10, until an Activity appears. It stops at a context
     * that is not a wrapper or that wraps itself, and returns null for application contexts.
     */
    private static Activity activityOf(Context context) {
        Context current = context;
        for (int i = 0; current != null && i < 10; i++) {
            if (current instanceof Activity) return (Activity) current;
            if (!(current instanceof ContextWrapper)) break;
            Context next = ((ContextWrapper) current).getBaseContext();
            if (next == current) break;
            current = next;
        }
        return null;
    }

    private static boolean alive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Simple information dialog; it is skipped for a dead activity, and a failure to show it is
     * only logged.
     */
    private static void result(Activity activity, String title, String message) {
        if (!alive(activity)) return;
        try {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton("知道了", null).show();
        } catch (Throwable t) {
            Log.d(TAG, "[ChronosOverride] result dialog failed: " + t);
        }
    }

    /**
     * Result of select. file is the zip to load, skipPatching tells the caller not to apply script
     * changes (original mode or a failed bundled load), and builtin marks the bundled copy.
     */
    static final class Selection {
        final File file;
        final boolean skipPatching;
        final boolean builtin;

        Selection(File file, boolean skipPatching, boolean builtin) {
            this.file = file;
            this.skipPatching = skipPatching;
            this.builtin = builtin;
        }
    }

    /**
     * One queued prompt. It keeps the application context so it can outlive the activity that
     * reported the mismatch, captures the debug flag when created, and takes its version text from
     * the client package unless a version is supplied.
     */
    private static final class Pending {
        final Context context;
        final File original;
        final String error;
        final boolean recovery;
        final boolean manual;
        final boolean debug;
        final String currentVersion;

        Pending(Context context, File original, String error, boolean recovery) {
            this(context, original, error, recovery, false);
        }

        Pending(Context context, File original, String error, boolean recovery, boolean manual) {
            this(context, original, error, recovery, manual,
                    ChronosPackageOverride.packageVersion(original));
        }

        Pending(Context context, File original, String error, boolean recovery, boolean manual,
                String currentVersion) {
            Context app = context.getApplicationContext();
            this.context = app == null ? context : app;
            this.original = original;
            this.error = error;
            this.recovery = recovery;
            this.manual = manual;
            this.debug = ChronosPackageOverride.isDebugBuild(context);
            this.currentVersion = currentVersion;
        }
    }

    private ChronosPackageOverride() {}
}
