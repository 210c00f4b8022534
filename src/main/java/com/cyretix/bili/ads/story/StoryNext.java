/*
 * Moves a story RecyclerView to the item after a given position by calling its scroll methods
 * reflectively. toNext first bounds-checks against the adapter's item count. It then tries
 * scrollToPosition in direct mode or smoothScrollToPosition in smooth mode. Every mode except
 * direct falls back to smoothScrollBy one view height. The result tells whether a scroll call
 * succeeded.
 */
package com.cyretix.bili.ads.story;

import android.view.ViewGroup;

import java.lang.reflect.Method;

/**
 * 向下主动续流：通过反射让 RecyclerView 滚到下一项。
 *
 * <p>三种模式（{@link #MODE_SMOOTH} 平滑滚动 / {@link #MODE_DIRECT} 瞬时跳转
 * / {@link #MODE_BY_SCREEN} 像素位移）。
 */
final class StoryNext {

    static final int MODE_SMOOTH = 0;
    static final int MODE_DIRECT = 1;
    static final int MODE_BY_SCREEN = 2;

    private StoryNext() { }

    /** 让 RecyclerView 滚到当前项的下一项；返回是否触发了（找不到目标则 false）。 */
    static boolean toNext(ViewGroup recycler, int curPos) {
        return toNext(recycler, curPos, MODE_SMOOTH);
    }

    static boolean toNext(ViewGroup recycler, int curPos, int mode) {
        if (recycler == null || curPos < 0) return false;
        final int target = curPos + 1;
        // 边界：当前项已是最后一项，无下一项可触发。
        final int n = StoryView.itemCount(StoryView.adapterOf(recycler));
        // A negative count skips this check; with 10 items and curPos 9, target 10 >= 10, so
        // nothing is triggered.
        if (n >= 0 && target >= n) return false;
        // DIRECT / SMOOTH 走 RV 的 by-position 接口
        if (mode == MODE_DIRECT && invoke(recycler, "scrollToPosition",
                new Class[] { int.class }, target)) return true;
        if (mode == MODE_SMOOTH && invoke(recycler, "smoothScrollToPosition",
                new Class[] { int.class }, target)) return true;
        // 像素位移兜底：一屏高度
        if (mode != MODE_DIRECT) {
            final int h = recycler.getHeight();
            if (h > 0) {
                // Scrolls down by exactly the recycler's height, so a 2400 px tall list moves 2400
                // px; a height of 0 returns false.
                return invoke(recycler, "smoothScrollBy",
                        new Class[] { int.class, int.class }, 0, h);
            }
        }
        return false;
    }

    /**
     * 反射调用（沿父类链找方法）。
     */
    private static boolean invoke(Object target, String name, Class<?>[] sig, Object... args) {
        if (target == null) return false;
        // Searches from the runtime class up to, but not including, Object. Any failure at one
        // level moves on to the superclass, including an exception thrown by the invoked method
        // itself, so true means some level's call returned normally.
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, sig);
                m.setAccessible(true);
                m.invoke(target, args);
                return true;
            } catch (Throwable ignored) {
                // 当前层失败，向父类继续
            }
        }
        return false;
    }
}
