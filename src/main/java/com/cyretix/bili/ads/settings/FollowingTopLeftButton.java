/*
 * Hooks the host's following-page fragment so that, after its onCreateView returns, a "设置" text
 * button opening FollowingFilterSettings is placed at the start of the toolbar. hook installs the
 * interception once per fragment class, tracked in HOOKED. The interceptor runs the host method
 * first, decorates only a View result, and logs any failure of its own without disturbing the
 * host. addButton checks for the expected toolbar, tab strip and publish-menu layout, builds
 * ConstraintLayout params reflectively from the tab strip's own params class, and widens the tab
 * and title margins so they clear the button. A posted task widens them again once the publish
 * menu has a measured width.
 */
package com.cyretix.bili.ads.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyretix.bili.ads.R;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Adds a small settings button to the native following-page toolbar.  It does not
 * synthesize a fake menu item or launch a second Activity for the action.
 */
public final class FollowingTopLeftButton {
  private static final String TAG = "FollowingTopLeft";
  /**
   * Tag set on the added button; addButton looks for it so a root view that already has the button
   * does not get a second one.
   */
  private static final String BUTTON_TAG = "exampleuser.following.settings.v1";
  /**
   * Identity-based set of fragment classes already hooked, guarded by synchronizing on the set
   * itself.
   */
  private static final Set<Class<?>> HOOKED = Collections.newSetFromMap(new IdentityHashMap<>());

  public static void hook(ClassLoader classLoader) {
    try {
      Class<?> fragment = Reflect.findClass(
          "com.bilibili.bplus.following.home.ui.exhibition.ExhibitionFragment", classLoader);
      // The check and the installation run under one lock, so concurrent calls cannot hook the
      // same class twice.
      synchronized (HOOKED) {
        if (HOOKED.contains(fragment)) return;
        NativeHooks.hook("FollowingTopLeftButton.onCreateView",
            NativeHooks.method(fragment, "onCreateView", LayoutInflater.class, ViewGroup.class, Bundle.class),
            chain -> {
          Object result;
          try {
            result = chain.proceed();
          } catch (Throwable throwable) {
            // Log the host's own failure, then rethrow it unchanged.
            Log.e(TAG, "Following fragment onCreateView failed", throwable);
            throw throwable;
          }
          // Results that are not Views, including null, pass through untouched.
          if (!(result instanceof View)) return result;
          try {
            addButton((View) result);
          } catch (Throwable error) {
            Log.e(TAG, "Failed to add settings button", error);
          }
          return result;
        });
        // Added only after NativeHooks.hook returns, so a failed installation can be tried again
        // by a later call.
        HOOKED.add(fragment);
      }
      Log.d(TAG, "ExhibitionFragment.onCreateView hook installed");
    } catch (Throwable error) {
      Log.e(TAG, "Hook installation failed", error);
    }
  }

  private static void addButton(View root) {
    if (root.findViewWithTag(BUTTON_TAG) != null) return;
    View topBar = find(root, "nav_top_bar", R.id.nav_top_bar);
    View tabs = find(root, "toolbar_tabs", R.id.toolbar_tabs);
    View title = find(root, "title", R.id.title);
    View publishMenu = find(root, "fo_publish_menu", R.id.fo_publish_menu);
    // Classes are checked by name suffix, so none of the host's toolbar or tab classes have to be
    // loaded here.
    if (!(topBar instanceof ViewGroup) || !topBar.getClass().getName().endsWith("Toolbar")
        || tabs == null || !tabs.getClass().getName().endsWith("DynamicTabStrip")
        || !(tabs.getParent() instanceof ViewGroup)) {
      Log.e(TAG, "Expected toolbar/tab structure not found; check resource IDs for this version");
      return;
    }
    ViewGroup container = (ViewGroup) tabs.getParent();
    // The tab strip's parent must sit inside the top bar and also hold the publish menu, so the
    // button becomes a sibling of both.
    if (!inside(container, topBar) || publishMenu == null || publishMenu.getParent() != container) {
      Log.e(TAG, "Toolbar child hierarchy differs from supplied XML");
      return;
    }
    ViewGroup.LayoutParams tabParams = tabs.getLayoutParams();
    // Construct sibling ConstraintLayout params reflectively from the existing view's params class.
    if (!tabParams.getClass().getName().contains("constraintlayout.widget.ConstraintLayout$LayoutParams")) {
      Log.e(TAG, "Expected ConstraintLayout.LayoutParams, got " + tabParams.getClass().getName());
      return;
    }
    Context context = root.getContext();
    int dp48 = dp(context, 48);
    Object created;
    try {
      // Reflectively built from the tab strip's own params class with a 48dp width and height, so
      // the params are the type that container expects.
      created = Reflect.newInstance(tabParams.getClass(), dp48, dp48);
    } catch (Throwable error) {
      Log.e(TAG, "Unable to create constraint layout params", error);
      return;
    }
    if (!(created instanceof ViewGroup.LayoutParams)) {
      Log.e(TAG, "Unexpected layout params type: " + created.getClass().getName());
      return;
    }
    ViewGroup.LayoutParams buttonParams = (ViewGroup.LayoutParams) created;
    try {
      // 0 is ConstraintLayout's parent id: anchor to the parent's start, top and bottom.
      Reflect.setIntField(buttonParams, "startToStart", 0);
      Reflect.setIntField(buttonParams, "topToTop", 0);
      Reflect.setIntField(buttonParams, "bottomToBottom", 0);
    } catch (Throwable error) {
      // Missing fields only leave the button without these anchors; it is still added.
      Log.d(TAG, "Constraint params fields unavailable: " + error);
    }

    TextView button = new TextView(context);
    button.setId(View.generateViewId());
    button.setTag(BUTTON_TAG);
    button.setText("设置");
    button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
    button.setGravity(Gravity.CENTER);
    button.setContentDescription("关注页设置");
    button.setClickable(true);
    button.setFocusable(true);
    // Copies the title's color state list so the button follows the toolbar's text colors.
    if (title instanceof TextView) button.setTextColor(((TextView) title).getTextColors());

    // Use the theme's selectable background as the touch ripple.
    TypedValue outValue = new TypedValue();
    if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        && outValue.resourceId != 0) {
      button.setBackgroundResource(outValue.resourceId);
    }
    button.setTooltipText("关注页设置");
    button.setOnClickListener(view -> showSettings(view.getContext()));

    // Keep the tab strip and title clear of the button (and later of the measured publish
    // menu) by reserving margins on both sides.
    reserveSpace(tabs, dp48);
    // Title margins are changed only when the title shares the container.
    if (title != null && title.getParent() == container) reserveSpace(title, dp48);
    container.addView(button, buttonParams);
    // Posted because the publish menu has no width until after layout. The margin becomes the
    // larger of 48dp and that width: at density 3, 48dp is 144px, so a 160px menu reserves 160px.
    publishMenu.post(() -> {
      int width = Math.max(dp48, publishMenu.getWidth());
      reserveSpace(tabs, width);
      if (title != null && title.getParent() == container) reserveSpace(title, width);
    });
    Log.d(TAG, "Settings button added to " + container.getClass().getName());
  }

  private static void reserveSpace(View view, int margin) {
    ViewGroup.LayoutParams raw = view.getLayoutParams();
    if (!(raw instanceof ViewGroup.MarginLayoutParams)) return;
    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) raw;
    // Margins only grow: a first call with 144 and then one with 160 leaves 160, and a larger
    // existing margin is kept.
    params.setMarginStart(Math.max(params.getMarginStart(), margin));
    params.setMarginEnd(Math.max(params.getMarginEnd(), margin));
    // constrainedWidth keeps a wrap_content view within its constraints and margins; a missing
    // field is only logged.
    try { Reflect.setBooleanField(params, "constrainedWidth", true); }
    catch (Throwable ignored) {
      Log.d(TAG, "constrainedWidth unavailable in host ConstraintLayout");
    }
    view.setLayoutParams(params);
  }

  /**
   * Walks up through the View parents of child and returns true when parent is child itself or any
   * ancestor.
   */
  private static boolean inside(View child, View parent) {
    View cursor = child;
    while (cursor != null) {
      if (cursor == parent) return true;
      cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
    }
    return false;
  }

  /**
   * Looks the id up by name in the host's package first, since the host's ids can differ from this
   * module's R. It falls back to R's id when the name is unknown or finds no view.
   */
  private static View find(View root, String rName, int rId) {
    Context context = root.getContext();
    int byName = context.getResources().getIdentifier(rName, "id", context.getPackageName());
    View found = byName == 0 ? null : root.findViewById(byName);
    return found != null ? found : root.findViewById(rId);
  }
  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static void showSettings(Context context) {
    FollowingFilterSettings.show(context);
  }
}
