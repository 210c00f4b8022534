/*
 * Hosts a fragment in a Robolectric FragmentActivity and calls its lifecycle, bind and click
 * methods through Framework.call, so hooks installed on those methods run. The page layout is
 * taken as given: the fragment view's first child is the main RecyclerView. That list either holds
 * rows directly (MenuItemAdapter) or holds cards (MenuGroupAdapter) whose second child is a
 * RecyclerView of rows. After each call the main looper is idled, so work the hooks post gets a
 * chance to run.
 */
package com.cyretix.bili.ads.ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bilibili.lib.homepage.mine.MenuGroup;
import com.bilibili.lib.homepage.mine.MenuGroupAdapter;
import com.bilibili.lib.homepage.mine.MenuItemAdapter;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.framework.Framework;

/** A mine page in an activity, driven as the host drives it: lifecycle, binds and taps through the framework. */
final class MinePage {
    /**
     * setup() takes the activity to the resumed state. Field initializers run before the
     * constructor body, so the activity exists when the fragment is added.
     */
    final FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    final Fragment fragment;

    MinePage(Fragment fragment) throws Throwable {
        this.fragment = fragment;
        // commitNow adds the fragment synchronously, so getView() is non-null before lifecycle()
        // or list() is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
    }

    static MenuGroup group(String title, String... rows) {
        MenuGroup group = new MenuGroup();
        group.title = title;
        group.itemList = items(rows);
        return group;
    }

    static List<MenuGroup.Item> items(String... rows) {
        List<MenuGroup.Item> items = new ArrayList<>();
        for (String row : rows) {
            MenuGroup.Item item = new MenuGroup.Item();
            item.title = row;
            item.uri = "bilibili://" + row;
            items.add(item);
        }
        return items;
    }

    static void idle(long ms) {
        // This advances simulated looper time, not wall-clock time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void lifecycle() throws Throwable {
        Class<?> type = fragment.getClass();
        // Called through Framework.call, not the fragment manager, so hooks on onViewCreated and
        // onResume fire. The saved state passed is null.
        Framework.call(type.getDeclaredMethod("onViewCreated", View.class, Bundle.class), fragment, fragment.getView(), null);
        Framework.call(type.getDeclaredMethod("onResume"), fragment);
        idle(100);
    }

    RecyclerView list() {
        return (RecyclerView) ((ViewGroup) fragment.getView()).getChildAt(0);
    }

    /** Binds every card and every row on the page. */
    void bindAll() throws Throwable {
        RecyclerView list = list();
        // A flat menu: the main list already holds rows.
        if (list.getAdapter() instanceof MenuItemAdapter) {
            bindRows(list);
            return;
        }
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Binds card i as the host adapter would, then idles 450 ms of looper time before
            // binding that card's rows.
            Framework.call(MenuGroupAdapter.class.getDeclaredMethod("onBindViewHolder", MenuGroupAdapter.GroupHolder.class, int.class),
                    list.getAdapter(), list.findViewHolderForAdapterPosition(i), i);
            idle(450);
            bindRows(rows(i));
        }
    }

    private void bindRows(RecyclerView rows) throws Throwable {
        for (int j = 0; j < rows.getAdapter().getItemCount(); j++) bindRow(rows, j);
    }

    void bindRow(RecyclerView rows, int j) throws Throwable {
        Framework.call(MenuItemAdapter.class.getDeclaredMethod("onBindViewHolder", MenuItemAdapter.ItemHolder.class, int.class),
                rows.getAdapter(), rows.findViewHolderForAdapterPosition(j), j);
        idle(450);
    }

    RecyclerView rows(int card) {
        // A card's rows are the second child of its item view.
        return (RecyclerView) ((ViewGroup) list().findViewHolderForAdapterPosition(card).itemView).getChildAt(1);
    }

    /** Taps the shown row with that title, as the host's click listener does. */
    void tap(String title) throws Throwable {
        List<RecyclerView> lists = new ArrayList<>();
        // Collects every row list: the main list when it is flat, otherwise the row list of each
        // card.
        if (list().getAdapter() instanceof MenuItemAdapter) lists.add(list());
        else for (int i = 0; i < list().getAdapter().getItemCount(); i++) lists.add(rows(i));
        for (RecyclerView rows : lists) {
            // Only rows currently attached as children are searched, so a row that was never laid
            // out is not found and the AssertionError below is thrown.
            for (int j = 0; j < rows.getChildCount(); j++) {
                RecyclerView.ViewHolder holder = rows.getChildViewHolder(rows.getChildAt(j));
                if (title.contentEquals(((TextView) holder.itemView).getText())) {
                    // Clicks only the first row whose title matches.
                    Framework.call(MenuItemAdapter.ItemHolder.class.getDeclaredMethod("onClick", View.class), holder, holder.itemView);
                    return;
                }
            }
        }
        throw new AssertionError("no row shown: " + title);
    }

    /** Index of each group holding a row titled title, one entry per such row. */
    static List<Integer> where(List<MenuGroup> groups, String title) {
        // For groups [A(x), B(x, x)] and title x, the result is [0, 1, 1], so a duplicated row
        // shows up as a repeated index.
        List<Integer> found = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            for (MenuGroup.Item item : groups.get(i).itemList) if (title.equals(item.title)) found.add(i);
        }
        return found;
    }
}
