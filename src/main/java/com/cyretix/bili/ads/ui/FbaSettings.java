/*
 * Lays out the module's settings in code, as a vertical LinearLayout inside a ScrollView, shown in
 * an AlertDialog over a host Activity. The dialog holds status lines, switches, a theme RadioGroup
 * and content-kind checkboxes bound to FbaPrefs, plus log view, clear and export actions and
 * update-check controls. Each control calls its FbaPrefs setter from its own listener, so the
 * dialog's one button only closes it. show first resolves a live Activity, and build assembles the
 * rows through the small view helpers near the end. Log export writes to the public Download
 * folder, or else to the app's external files folder.
 */
package com.cyretix.bili.ads.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.cyretix.bili.ads.story.StoryAdSniper;
import com.cyretix.bili.ads.story.StoryContentFilter;
import com.cyretix.bili.ads.story.StoryDebug;
import com.cyretix.bili.ads.story.StoryDiag;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 模块设置页：在宿主 Activity 里用代码搭的对话框，每项改动立即保存。
 * 由「我的」页的入口（MineServiceEntry / HdMineServiceEntry）打开。
 */
public final class FbaSettings {
    /**
     * This array runs parallel to THEME_NAMES: entry i here is the value stored in FbaPrefs, and
     * entry i there is its label.
     */
    private static final String[] THEMES = {"auto", "light", "dark"};
    private static final String[] THEME_NAMES = {"跟随系统", "浅色", "深色"};

    private FbaSettings() {
    }

    /** 打开设置；拿到的不是 Activity（如 Application）时退回当前顶层 Activity。 */
    public static void show(Context context) {
        // activityOf unwraps up to four ContextWrapper layers looking for an Activity. A finishing
        // Activity is also replaced by the top one.
        Activity activity = activityOf(context);
        if (activity == null || activity.isFinishing()) {
            activity = FbaRuntime.topActivity();
        }
        if (activity == null || activity.isFinishing()) {
            FbaLog.w("[SETTINGS] 没有可用的 Activity，无法打开设置");
            // No Activity was found, so the toast uses the context that was passed in, which may
            // be the Application.
            if (context != null) toast(context, "无法打开设置：找不到当前界面");
            return;
        }
        // A failure anywhere in building or showing the dialog is logged and shown as a toast
        // instead of being thrown into the host's code.
        try {
            build(activity);
        } catch (Throwable t) {
            FbaLog.e("[SETTINGS] 打开设置失败", t);
            toast(activity, "打开设置失败：" + t);
        }
    }

    private static void build(Activity a) {
        LinearLayout root = column(a);
        // dp scales by screen density. On a density of 2.0, dp(a, 20) gives 40 pixels of side
        // padding.
        int pad = dp(a, 20);
        root.setPadding(pad, dp(a, 8), pad, dp(a, 12));

        section(a, root, "状态");
        text(a, root, "Hook：" + FbaRuntime.summary());
        text(a, root, "小视频：" + StoryDiag.describe());

        section(a, root, "屏蔽");
        toggle(a, root, "屏蔽开屏广告", FbaPrefs.blockSplash(), FbaPrefs::setBlockSplash);
        toggle(a, root, "隐藏品牌开屏", FbaPrefs.brandSplashBlock(), FbaPrefs::setBrandSplashBlock);
        toggle(a, root, "屏蔽播放页广告", FbaPrefs.blockPlay(), FbaPrefs::setBlockPlay);
        toggle(a, root, "屏蔽直播间广告", FbaPrefs.blockLive(), FbaPrefs::setBlockLive);

        text(a, root, "开屏背景");
        RadioGroup themes = new RadioGroup(a);
        themes.setOrientation(RadioGroup.HORIZONTAL);
        String theme = FbaPrefs.splashTheme();
        for (int i = 0; i < THEMES.length; i++) {
            RadioButton button = new RadioButton(a);
            button.setId(View.generateViewId());
            button.setText(THEME_NAMES[i]);
            themes.addView(button);
            // Any stored value other than light/dark is shown as auto, as splashNight reads it.
            if (THEMES[i].equals(theme) || (i == 0 && !"light".equals(theme) && !"dark".equals(theme))) {
                button.setChecked(true);
            }
            // i changes as the loop runs, so the value is copied into this effectively final local
            // to give each listener its own theme.
            String value = THEMES[i];
            button.setOnCheckedChangeListener((view, checked) -> {
                // The button losing its check also fires, with checked false. Only the newly
                // checked button saves.
                if (checked) FbaPrefs.setSplashTheme(value);
            });
        }
        root.addView(themes, rowParams());

        section(a, root, "小视频");
        toggle(a, root, "自动跳过广告", FbaPrefs.storySkip(), FbaPrefs::setStorySkip);
        toggle(a, root, "跳过时提示", FbaPrefs.storyToast(), FbaPrefs::setStoryToast);
        toggle(a, root, "提前剔除列表中的内容", FbaPrefs.storyFilter(), FbaPrefs::setStoryFilter);
        toggle(a, root, "剔除时提示", FbaPrefs.storyFilterToast(), FbaPrefs::setStoryFilterToast);
        toggle(a, root, "剔除详细日志", FbaPrefs.storyFilterVerbose(), FbaPrefs::setStoryFilterVerbose);
        text(a, root, "剔除的内容");
        int mask = FbaPrefs.storyContentMask();
        // One checkbox is made per bit present in ALL, and bits that ALL lacks are skipped. If ALL
        // were 0b1011, the bits 1, 2 and 8 would get boxes and bit 4 would not.
        for (int bit = 1; bit <= StoryContentFilter.ALL; bit <<= 1) {
            if ((StoryContentFilter.ALL & bit) == 0) continue;
            int flag = bit;
            CheckBox check = new CheckBox(a);
            check.setText(StoryContentFilter.label(flag));
            check.setChecked((mask & flag) != 0);
            check.setOnCheckedChangeListener((view, checked) -> {
                // The mask is read again on each click instead of reusing the one captured at
                // build time, so ticking several boxes in one dialog keeps every change.
                int current = FbaPrefs.storyContentMask();
                FbaPrefs.setStoryContentMask(checked ? current | flag : current & ~flag);
            });
            root.addView(check, rowParams());
        }
        toggle(a, root, "点头像进入 UP 主空间", FbaPrefs.storyAvatarJump(), FbaPrefs::setStoryAvatarJump);
        toggle(a, root, "分享面板显示标记按钮", FbaPrefs.shareMark(), FbaPrefs::setShareMark);
        button(a, root, "测试小视频提示", v -> {
            // The test toast needs a live story page, which StoryAdSniper tracks, and not the
            // Activity this dialog is shown in.
            Activity story = StoryAdSniper.currentActivity();
            if (story == null) {
                toast(a, "请先打开小视频页");
            } else {
                StoryDebug.testHostToast(story);
            }
        });

        section(a, root, "其他");
        toggle(a, root, "启动时提示加载状态", FbaPrefs.bootToast(), FbaPrefs::setBootToast);
        toggle(a, root, "详细日志（排查问题时打开）", FbaPrefs.verbose(), FbaPrefs::setVerbose);

        section(a, root, "日志");
        TextView logState = text(a, root, "");
        Runnable refreshLog = () -> logState.setText(FbaLog.fileOk()
                ? "日志文件：正常" : "日志文件：未写入 " + FbaLog.lastError());
        refreshLog.run();
        text(a, root, "导出的日志保存在手机存储的 Download（下载）文件夹");
        LinearLayout logButtons = row(a, root);
        button(a, logButtons, "查看", v -> viewLog(a));
        button(a, logButtons, "清空", v -> {
            FbaLog.clear();
            // The status line is refreshed right away, so it reflects the cleared log file.
            refreshLog.run();
            toast(a, "日志已清空");
        });
        button(a, logButtons, "导出", v -> exportLog(a));

        section(a, root, "更新");
        text(a, root, "当前版本：" + UpdateChecker.currentVersion());
        TextView latest = text(a, root, "");
        TextView hint = text(a, root, "");
        toggle(a, root, "自动检查更新", FbaPrefs.updateAuto(), FbaPrefs::setUpdateAuto);
        toggle(a, root, "包含测试版", FbaPrefs.updatePrerelease(), FbaPrefs::setUpdatePrerelease);
        LinearLayout updateButtons = row(a, root);
        // Its listener is attached further down, once refreshUpdate exists, because that runnable
        // itself needs this button.
        Button check = button(a, updateButtons, "检查更新", null);
        button(a, updateButtons, "发布页", v -> UpdateChecker.openReleasePage(a));
        // The button stays hidden until refreshUpdate sees hasUpdate true. It then shows the
        // available version and opens its dialog.
        Button open = button(a, root, "", v -> UpdateChecker.showDialog(a, UpdateChecker.available()));
        Runnable refreshUpdate = () -> {
            latest.setText("最新版本：" + UpdateChecker.latestLabel());
            hint.setText(UpdateChecker.statusHint());
            check.setEnabled(!UpdateChecker.isChecking());
            boolean update = UpdateChecker.hasUpdate();
            open.setVisibility(update ? View.VISIBLE : View.GONE);
            // The available version is read only when hasUpdate is true. Otherwise the text is
            // left empty.
            open.setText(update ? "查看新版本 " + UpdateChecker.available().version() : "");
        };
        refreshUpdate.run();
        check.setOnClickListener(v -> {
            UpdateChecker.check(a, true);
            refreshUpdate.run();
            // The check reports on the main thread when done; the labels follow it.
            Handler handler = FbaRuntime.handler();
            // Without a handler, the labels are refreshed only once, just after the check starts.
            if (handler == null) return;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshUpdate.run();
                    // It re-posts itself every 500 ms while the check is running. Once isChecking
                    // turns false, that run has already refreshed the labels, and the polling
                    // stops.
                    if (UpdateChecker.isChecking()) handler.postDelayed(this, 500L);
                }
            }, 500L);
        });

        ScrollView scroll = new ScrollView(a);
        scroll.addView(root);
        // Every change has already been saved by its listener, so the positive button has no
        // listener and only closes the dialog.
        new AlertDialog.Builder(a)
                .setTitle(FbaRuntime.TAG + " 设置")
                .setView(scroll)
                .setPositiveButton("完成", null)
                .show();
    }

    private static void viewLog(Activity a) {
        String log = FbaLog.read();
        TextView body = new TextView(a);
        body.setText(log.isEmpty() ? "（日志为空）" : log);
        body.setTextSize(11);
        body.setTypeface(Typeface.MONOSPACE);
        body.setTextIsSelectable(true);
        int pad = dp(a, 12);
        body.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(body);
        // Newest lines are at the end.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
        new AlertDialog.Builder(a)
                .setTitle("日志")
                .setView(scroll)
                .setPositiveButton("关闭", null)
                .show();
    }

    /** 导出到公共 Download 目录；写不进去时退到应用的外部文件目录，并告诉用户具体位置。 */
    private static void exportLog(Activity a) {
        String name = FbaLog.exportFileName();
        String log = FbaLog.read();
        // The public Download folder is tried first. write gives null on any failure, so the app's
        // own external folder becomes the fallback.
        File out = write(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name, log);
        // getExternalFilesDir can give null, and write turns that into null as well, which leads
        // to the failure toast.
        if (out == null) out = write(a.getExternalFilesDir(null), name, log);
        if (out == null) {
            toast(a, "导出失败，请检查存储权限");
            return;
        }
        FbaLog.i("[SETTINGS] 日志已导出 " + out);
        new AlertDialog.Builder(a)
                .setTitle("日志已导出")
                .setMessage("已保存到：\n" + out.getAbsolutePath())
                .setPositiveButton("好", null)
                .show();
    }

    private static File write(File dir, String name, String text) {
        if (dir == null) return null;
        File file = new File(dir, name);
        try {
            // A missing folder is created. If it cannot be created, null is returned without an
            // attempt to write.
            if (!dir.isDirectory() && !dir.mkdirs()) return null;
            try (FileOutputStream out = new FileOutputStream(file)) {
                // UTF-8 is named explicitly so non-ASCII log text is written the same way whatever
                // the device's default charset is.
                out.write(text.getBytes(StandardCharsets.UTF_8));
            }
            return file;
        } catch (Throwable t) {
            FbaLog.w("[SETTINGS] 导出到 " + dir + " 失败: " + t);
            return null;
        }
    }

    /**
     * Takes the switch's new state. The FbaPrefs setters are passed in as method references.
     */
    private interface Saver {
        void save(boolean on);
    }

    private static void toggle(Context c, LinearLayout root, String label, boolean on, Saver saver) {
        Switch toggle = new Switch(c);
        toggle.setText(label);
        toggle.setPadding(0, dp(c, 10), 0, dp(c, 10));
        toggle.setChecked(on);
        toggle.setOnCheckedChangeListener((view, checked) -> saver.save(checked));
        root.addView(toggle, rowParams());
    }

    private static void section(Context c, LinearLayout root, String title) {
        TextView view = text(c, root, title);
        view.setTextSize(16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(0, dp(c, 14), 0, dp(c, 4));
    }

    private static TextView text(Context c, LinearLayout root, String value) {
        TextView view = new TextView(c);
        view.setText(value);
        view.setTextSize(13);
        root.addView(view, rowParams());
        return view;
    }

    private static Button button(Context c, LinearLayout parent, String label, View.OnClickListener click) {
        Button button = new Button(c);
        button.setText(label);
        button.setOnClickListener(click);
        // In a horizontal row each button gets width 0 and weight 1, so the buttons share the row
        // equally. In the vertical column a button spans the full width.
        parent.addView(button, parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f) : rowParams());
        return button;
    }

    private static LinearLayout row(Context c, LinearLayout root) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(row, rowParams());
        return row;
    }

    private static LinearLayout column(Context c) {
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private static LinearLayout.LayoutParams rowParams() {
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context c, int value) {
        // The result is rounded to the nearest pixel. For example, 10 dp at a density of 2.625 is
        // 26.25 and becomes 26.
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    private static Activity activityOf(Context context) {
        Context cur = context;
        // At most four layers are unwrapped. A ContextThemeWrapper around an Activity needs one
        // getBaseContext step, and any context that is not a ContextWrapper ends the search with
        // null.
        for (int i = 0; i < 4 && cur != null; i++) {
            if (cur instanceof Activity) return (Activity) cur;
            if (!(cur instanceof ContextWrapper)) break;
            cur = ((ContextWrapper) cur).getBaseContext();
        }
        return null;
    }

    private static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
