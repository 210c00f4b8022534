/*
 * Builds a settings dialog from plain views over FollowingFilterConfig: two switches, help text,
 * an add button and a scrollable rule list. Each change reloads the latest Snapshot, derives the
 * new flags or rule list and saves the whole configuration at once, so edits are stored
 * immediately and the dialog has no separate apply step. renderRules redraws the list after each
 * add, edit or delete. editRule serves both adding (index -1) and editing an existing position.
 * Every nested dialog and toast uses the context passed to show.
 */
package com.cyretix.bili.ads.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

/** A small dialog-based manager for follow-list blocking rules. */
public final class FollowingFilterSettings {
  public static void show(Context launchContext) {
    // Registers the context before the first load, because preferences() needs one.
    FollowingFilterConfig.init(launchContext);

    LinearLayout root = column(launchContext);
    int pad = dp(launchContext, 20);
    root.setPadding(pad, dp(launchContext, 8), pad, dp(launchContext, 12));

    Switch recommendSwitch = new Switch(launchContext);
    recommendSwitch.setText("过滤 UP主的推荐");
    recommendSwitch.setPadding(0, dp(launchContext, 12), 0, dp(launchContext, 12));
    // The stored value is applied before the listener is attached, so setting it does not trigger
    // a save.
    recommendSwitch.setChecked(FollowingFilterConfig.load().blockUpRecommend);
    root.addView(recommendSwitch, rowParams());
    recommendSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      // Reloads rather than using a captured Snapshot, so rules changed since the dialog opened
      // are kept.
      FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
      if (!FollowingFilterConfig.save(isChecked, snapshot.rules)) {
        toast(launchContext, "保存失败，请检查存储空间");
      }
    });

    Switch forwardLotterySwitch = new Switch(launchContext);
    forwardLotterySwitch.setText("屏蔽被转发的抽奖（原抽奖动态保留）");
    forwardLotterySwitch.setPadding(0, dp(launchContext, 12), 0, dp(launchContext, 12));
    forwardLotterySwitch.setChecked(FollowingFilterConfig.load().blockForwardLottery);
    root.addView(forwardLotterySwitch, rowParams());
    forwardLotterySwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
      FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
      // Uses the three-argument save so the new lottery flag is written together with the current
      // recommend flag and rules.
      if (!FollowingFilterConfig.save(snapshot.blockUpRecommend, isChecked, snapshot.rules)) {
        toast(launchContext, "保存失败，请检查存储空间");
      }
    });

    TextView recommendHelp = new TextView(launchContext);
    recommendHelp.setText("转发抽奖开关只检查转发原文是否含“抽奖”，不屏蔽独立发布的原动态。\n"
        + "关键词规则独立生效：如添加“抽奖”，原抽奖动态也会被关键词屏蔽。\n"
        + "任一规则命中即隐藏整条动态。匹配动态正文、Opus摘要和视频标题（含转发原文）。\n"
        + "关键词区分大小写；正则使用查找匹配，可用 (?i) 忽略大小写、(?s) 跨行匹配。\n"
        + "配置自动保存，修改后下拉刷新关注列表生效。");
    recommendHelp.setTextSize(13);
    root.addView(recommendHelp, rowParams());

    Button add = new Button(launchContext);
    add.setText("添加关键词 / 正则");
    root.addView(add, rowParams());

    ScrollView scroll = new ScrollView(launchContext);
    LinearLayout listContainer = column(launchContext);
    scroll.addView(listContainer);
    // The list height is the smaller of 220dp and a quarter of the screen height; at density 3 on
    // a 2400px-tall screen that is min(660, 600) = 600px.
    root.addView(scroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        Math.min(dp(launchContext, 220),
            launchContext.getResources().getDisplayMetrics().heightPixels / 4)));

    // The same refresh is handed to editRule, so a saved new rule redraws this list.
    Runnable refresh = () -> renderRules(launchContext, listContainer);
    add.setOnClickListener(button -> editRule(launchContext, -1, refresh));
    refresh.run();

    // The "完成" button has a null listener and only dismisses, since every control has already
    // saved its change.
    new AlertDialog.Builder(launchContext)
        .setTitle("关注页设置")
        .setView(root)
        .setPositiveButton("完成", null)
        .show();
  }

  /**
   * Clears the container and rebuilds it from the stored Snapshot, showing a placeholder text when
   * there are no rules.
   */
  private static void renderRules(Context context, LinearLayout container) {
    container.removeAllViews();
    FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
    if (snapshot.rules.isEmpty()) {
      TextView empty = new TextView(context);
      empty.setText("暂无规则，点击上方按钮添加。");
      empty.setPadding(0, dp(context, 16), 0, dp(context, 16));
      container.addView(empty);
      return;
    }

    for (int i = 0; i < snapshot.rules.size(); i++) {
      // Effectively final copy of the loop index for use inside the click lambdas.
      int index = i;
      FollowingFilterConfig.Rule rule = snapshot.rules.get(i);
      TextView row = new TextView(context);
      row.setText((i + 1) + ". [" + (rule.regex ? "正则" : "关键词") + "] " + rule.text);
      row.setTextSize(15);
      row.setPadding(0, dp(context, 14), 0, dp(context, 14));
      if (rule.regex) row.setTypeface(Typeface.MONOSPACE);
      row.setContentDescription("规则 " + (i + 1) + "，点击编辑或删除");
      row.setOnClickListener(view -> new AlertDialog.Builder(context)
          .setTitle("规则 " + (index + 1))
          .setItems(new String[] {"编辑", "删除"}, (dialog, which) -> {
            if (which == 0) {
              // Editing redraws this same container once the edit has been saved.
              editRule(context, index, () -> renderRules(context, container));
            } else {
              new AlertDialog.Builder(context)
                  .setTitle("删除这条规则？")
                  .setMessage(rule.text)
                  .setNegativeButton("取消", null)
                  .setPositiveButton("删除", (ignored, ignoredWhich) -> {
                    // Removes by position from a freshly loaded list, and skips the removal when
                    // that list has become shorter than the index.
                    FollowingFilterConfig.Snapshot latest = FollowingFilterConfig.load();
                    ArrayList<FollowingFilterConfig.Rule> next = new ArrayList<>(latest.rules);
                    if (index < next.size()) next.remove(index);
                    if (!FollowingFilterConfig.save(latest.blockUpRecommend, next)) {
                      toast(context, "保存失败");
                    }
                    // Redraws even when saving failed, so the list shows what is actually stored.
                    renderRules(context, container);
                  })
                  .show();
            }
          })
          .show());
      container.addView(row, rowParams());
    }
  }

  /**
   * Index -1 adds a new rule; an index within range pre-fills that rule's text and regex flag, and
   * saving replaces the rule at that position.
   */
  private static void editRule(Context context, int index, Runnable refresh) {
    LinearLayout layout = column(context);
    int pad = dp(context, 20);
    layout.setPadding(pad, dp(context, 8), pad, 0);
    EditText input = new EditText(context);
    input.setHint("输入关键词或正则表达式");
    input.setMinLines(2);
    input.setMaxLines(6);
    input.setSingleLine(false);
    layout.addView(input, rowParams());
    CheckBox regex = new CheckBox(context);
    regex.setText("使用正则表达式");
    layout.addView(regex, rowParams());

    FollowingFilterConfig.Snapshot snapshot = FollowingFilterConfig.load();
    if (index >= 0 && index < snapshot.rules.size()) {
      FollowingFilterConfig.Rule rule = snapshot.rules.get(index);
      input.setText(rule.text);
      regex.setChecked(rule.regex);
    }

    AlertDialog dialog = new AlertDialog.Builder(context)
        .setTitle(index < 0 ? "添加规则" : "编辑规则")
        .setView(layout)
        .setNegativeButton("取消", null)
        .setPositiveButton("保存", null)
        .create();
    // The positive button's listener is replaced once the dialog is shown, so a failed validation
    // or save leaves the dialog open; AlertDialog would otherwise dismiss on any click.
    dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      try {
        // The Rule constructor validates input: blank text throws IllegalArgumentException and an
        // invalid regex throws PatternSyntaxException.
        FollowingFilterConfig.Rule rule = new FollowingFilterConfig.Rule(input.getText().toString(),
            regex.isChecked());
        FollowingFilterConfig.Snapshot latest = FollowingFilterConfig.load();
        ArrayList<FollowingFilterConfig.Rule> next = new ArrayList<>(latest.rules);
        if (index < 0) {
          next.add(rule);
        } else if (index < next.size()) {
          next.set(index, rule);
        } else {
          // Reached when rules were removed after this dialog opened, leaving the edited position
          // out of range.
          input.setError("规则已变化，请重新打开编辑");
          return;
        }
        if (!FollowingFilterConfig.save(latest.blockUpRecommend, next)) {
          toast(context, "保存失败");
          return;
        }
        dialog.dismiss();
        refresh.run();
      } catch (PatternSyntaxException error) {
        input.setError("正则错误：" + error.getDescription());
      } catch (IllegalArgumentException error) {
        input.setError(error.getMessage());
      }
    }));
    dialog.show();
  }

  private static LinearLayout column(Context context) {
    LinearLayout layout = new LinearLayout(context);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }
  private static LinearLayout.LayoutParams rowParams() {
    return new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }

  /**
   * Converts dp to pixels and rounds; 20dp at density 2.75 gives 55px.
   */
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static void toast(Context context, String message) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
  }

  private FollowingFilterSettings() {}
}
