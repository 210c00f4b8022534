/*
 * Removes story cards that come after the one now shown from the host's RecyclerView adapter. It
 * finds the adapter's backing List by reflection, edits it in place and reports each removal
 * through RecyclerView.Adapter.notifyItemRemoved. install must first store that method, since
 * pruneAhead does nothing while it is missing. The list field is cached per Activity in a
 * WeakHashMap and reused while the same adapter instance is seen, and forget drops a page's entry.
 * FbaPrefs.storyContentMask decides which cards go, with the ad test tried before
 * StoryContentFilter.match.
 */
package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.view.ViewGroup;

import com.cyretix.bili.ads.core.Reflect;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 剔除当前卡片之后的广告卡（及内容掩码里的类别）：直接改小视频 adapter 的数据列表，
 * 再通知 adapter；当前卡片及之前的卡片不动。
 */
final class StoryAdFilter {

    private static final String ADAPTER_CLASS = "androidx.recyclerview.widget.RecyclerView$Adapter";

    /**
     * It is volatile so a method stored by install is visible to a pruneAhead running on another
     * thread. pruneAhead reads it once into a local.
     */
    private static volatile Method notifyRemoved;
    /** Per story page: the adapter last pruned and the field holding its items. */
    private static final Map<Activity, Storage> STORAGE = new WeakHashMap<>();

    private StoryAdFilter() { }

    /** 从宿主 ClassLoader 取 adapter 的删除通知；已取到时不再重复。 */
    static boolean install(ClassLoader loader) {
        if (notifyRemoved != null) return true;
        try {
            Method m = Reflect.findClass(ADAPTER_CLASS, loader)
                    .getDeclaredMethod("notifyItemRemoved", int.class);
            m.setAccessible(true);
            notifyRemoved = m;
            FbaLog.i("story filter ready");
            return true;
        } catch (Throwable t) {
            FbaLog.w("story filter unavailable: " + t);
            return false;
        }
    }

    /** 只在会话开始后的剔除窗口内放行，且两次之间至少隔 intervalMs。 */
    static boolean passAllowed(long now, long startedAt, long lastPruneAt, long windowMs, long intervalMs) {
        // Take windowMs 10000 and intervalMs 500 with startedAt 0 and now 3000. If lastPruneAt is
        // 2600, the gap is only 400, so the pass is refused. If lastPruneAt is 2400, the gap is
        // 600 and the pass is allowed. A gap of exactly intervalMs passes, but now - startedAt
        // equal to windowMs does not.
        return now - startedAt < windowMs && now - lastPruneAt >= intervalMs;
    }

    static void pruneAhead(Activity activity, ViewGroup recycler, int pos) {
        Method notify = notifyRemoved;
        Object adapter = StoryView.adapterOf(recycler);
        if (notify == null || adapter == null || pos < 0) return;
        int mask = FbaPrefs.storyContentMask();
        // A zero mask selects no kind, so the adapter's list is not even looked up.
        if (mask == 0) return;
        List<Object> items = itemsOf(activity, adapter, pos);
        if (items == null) return;
        int removed = 0;
        int kinds = 0;
        // From the end back to the card after pos, so the indexes still to visit do not move.
        for (int i = items.size() - 1; i > pos; i--) {
            Object item = items.get(i);
            int kind = kindOf(item, mask);
            if (kind == 0) continue;
            try {
                // The entry leaves the list before the adapter hears of it at the same index, so
                // the list and the adapter's positions stay in step.
                items.remove(i);
                notify.invoke(adapter, i);
            } catch (Throwable t) {
                FbaLog.w("story filter: remove at " + i + " failed: " + t);
                // A failure stops the whole pass, and cards already removed stay removed and are
                // still reported. If remove worked but the notify threw, that card is gone from
                // the list yet is not counted.
                break;
            }
            removed++;
            // Kinds are OR-ed, so an ad card plus a card of one other kind leaves two bits set,
            // and labels turns them into two names joined by 、.
            kinds |= kind;
            if (FbaPrefs.storyFilterVerbose()) {
                FbaLog.d("story filter: removed pos=" + i + " kind=" + StoryContentFilter.label(kind)
                        + " id=" + StoryView.identityOf(item, i)
                        + " goto=" + StoryContentFilter.gotoOf(item));
            }
        }
        if (removed == 0) return;
        String labels = labels(kinds);
        FbaLog.i("story filter: removed " + removed + " card(s) after pos " + pos + " (" + labels + ")");
        if (FbaPrefs.storyFilterToast()) {
            HostToast.show(activity, "已剔除 " + removed + " 条：" + labels);
        }
    }

    static void forget(Activity activity) {
        synchronized (STORAGE) {
            STORAGE.remove(activity);
        }
    }

    /** AD when the card is an ad and the mask has AD, else the content kind the mask names. */
    private static int kindOf(Object item, int mask) {
        if (!StoryView.isStoryItem(item)) return 0;
        // The ad test runs only when the mask has AD. Otherwise an ad card falls through to the
        // content match and is judged by its content kind.
        if ((mask & StoryContentFilter.AD) != 0) {
            Object adInfo = StoryView.fieldValue(item, "adInfo");
            if (adInfo != null && Boolean.TRUE.equals(StoryView.fieldValue(adInfo, "feedIsAd"))) {
                return StoryContentFilter.AD;
            }
        }
        return StoryContentFilter.match(item, mask);
    }

    private static String labels(int kinds) {
        StringBuilder sb = new StringBuilder();
        // The bits 1, 2, 4 and so on up to ALL are walked in order, so labels come out in bit
        // order whatever the order of removal was.
        for (int bit = 1; bit <= StoryContentFilter.ALL; bit <<= 1) {
            if ((kinds & bit) == 0) continue;
            if (sb.length() > 0) sb.append('、');
            sb.append(StoryContentFilter.label(bit));
        }
        return sb.toString();
    }

    /**
     * The adapter's item list, found as StoryView.findItem finds items: the first List field,
     * on the adapter class or up to five superclasses, whose element at pos is a story item.
     * Kept per page while the adapter stays the same.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> itemsOf(Activity activity, Object adapter, int pos) {
        Storage kept;
        // WeakHashMap is not thread-safe, so every read, put and remove holds its lock.
        synchronized (STORAGE) {
            kept = STORAGE.get(activity);
        }
        // A cached field is reused only for the very adapter instance it was found on. A new
        // adapter, or one whose weak reference has been cleared, fails the identity check and
        // starts a new scan.
        Field field = kept != null && kept.adapter.get() == adapter ? kept.field : null;
        if (field == null) {
            field = findStorage(adapter, pos);
            if (field == null) return null;
            synchronized (STORAGE) {
                STORAGE.put(activity, new Storage(adapter, field));
            }
        }
        try {
            Object value = field.get(adapter);
            // A field that no longer holds a List, or that cannot be read, gives null, and the
            // pass is skipped.
            return value instanceof List ? (List<Object>) value : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field findStorage(Object adapter, int pos) {
        Class<?> level = adapter.getClass();
        // Depth 0 is the adapter's own class, so at most six classes are scanned, and the scan
        // stops early at Object or when there is no superclass.
        for (int depth = 0; depth < 6 && level != null && level != Object.class;
                depth++, level = level.getSuperclass()) {
            for (Field f : level.getDeclaredFields()) {
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) continue;
                try {
                    f.setAccessible(true);
                    Object value = f.get(adapter);
                    // The field is chosen by what it holds: pos must fall inside the list and the
                    // element at pos must be a story item.
                    if (value instanceof List && pos < ((List<?>) value).size()
                            && StoryView.isStoryItem(((List<?>) value).get(pos))) {
                        return f;
                    }
                } catch (Throwable ignored) {
                    // keep scanning other fields
                }
            }
        }
        return null;
    }

    private static final class Storage {
        final WeakReference<Object> adapter;
        final Field field;

        Storage(Object adapter, Field field) {
            // The adapter is held weakly so the cache does not keep an old adapter alive. The
            // Activity key is weak as well, through the WeakHashMap.
            this.adapter = new WeakReference<>(adapter);
            this.field = field;
        }
    }
}
