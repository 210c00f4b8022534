/*
 * Locates the RecyclerView that shows story pages in an activity and resolves the page on screen
 * to its story item, using reflection only. findRecycler walks the decor view tree, collects every
 * view whose class chain includes the RecyclerView class, and scores each one by the visible area
 * of its largest child, plus bonuses when story items can be reached. The winner is cached weakly
 * for each activity. Callers then go from dominantChild or dominantPos to itemOf, and from the
 * item to aidOf, cidOf or identityOf. All reflective access goes through call and fieldValue,
 * which climb superclasses and return null instead of throwing.
 */
package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Discovers the story pager's RecyclerView by reflection. Never matches on
 * names - only structure: a RecyclerView subclass whose adapter holds story
 * items, or a holder whose fields include one.
 */
final class StoryView {

    /**
     * Matched by class name in extendsClass, so the host's RecyclerView class need not be on this
     * module's classpath.
     */
    private static final String RV_CLASS = "androidx.recyclerview.widget.RecyclerView";

    // last match, reused while it is still attached to the same activity
    private static WeakReference<Activity> cachedActivity = new WeakReference<>(null);
    /**
     * Both references are weak, so a destroyed activity and its views can still be collected. They
     * are replaced together, and only when a scan finds a match.
     */
    private static WeakReference<ViewGroup> cachedRecycler = new WeakReference<>(null);

    private StoryView() {
    }

    /**
     * Returns the cached recycler only if it belongs to this exact activity instance and is still
     * attached; otherwise it rescans. Any throwable during the scan gives null and leaves the
     * cache as it was. Candidates without an adapter are skipped, so the result is null when none
     * has one.
     */
    static ViewGroup findRecycler(Activity activity) {
        if (activity == null) {
            return null;
        }
        ViewGroup cached = cachedRecycler.get();
        if (cached != null && cachedActivity.get() == activity
                && cached.isAttachedToWindow()) {
            return cached;
        }
        ViewGroup best;
        try {
            List<ViewGroup> found = new ArrayList<>();
            collect(activity.getWindow().getDecorView(), found);
            // Starting at -1 lets a candidate scoring 0 (no visible child, no bonus) still win.
            long bestScore = -1L;
            best = null;
            for (int i = 0; i < found.size(); i++) {
                ViewGroup rv = found.get(i);
                Object adapter = adapterOf(rv);
                if (adapter == null) {
                    continue;
                }
                // score by on-screen area of the dominant child, with a large
                // bonus for adapters holding story items and a smaller one for
                // a visible holder that carries a story item
                long area = dominantArea(rv);
                // A 1080x2400 page gives an area of 2,592,000, far below both 1<<30 and 1<<40. So
                // an adapter holding story items outranks a holder match, which outranks area
                // alone.
                long score = area;
                if (holdsStoryItems(adapter)) {
                    score += 1L << 40;
                } else if (itemOfHolder(rv, dominantChild(rv)) != null) {
                    score += 1L << 30;
                }
                // Strict comparison keeps the earlier candidate in depth-first order on a tie.
                if (score > bestScore) {
                    bestScore = score;
                    best = rv;
                }
            }
            if (best != null) {
                cachedActivity = new WeakReference<>(activity);
                cachedRecycler = new WeakReference<>(best);
            }
        } catch (Throwable t) {
            return null;
        }
        return best;
    }

    /**
     * Depth-first, pre-order; it keeps descending after a match, so recyclers nested inside other
     * recyclers are collected too.
     */
    private static void collect(View v, List<ViewGroup> out) {
        if (!(v instanceof ViewGroup)) {
            return;
        }
        ViewGroup vg = (ViewGroup) v;
        if (extendsClass(vg, RV_CLASS)) {
            out.add(vg);
        }
        for (int i = 0; i < vg.getChildCount(); i++) {
            collect(vg.getChildAt(i), out);
        }
    }

    /**
     * Walks superclasses only, stopping before Object; interfaces are not checked.
     */
    private static boolean extendsClass(Object obj, String name) {
        for (Class<?> c = obj.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            if (name.equals(c.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null when no getAdapter method matches or the call throws.
     */
    static Object adapterOf(ViewGroup recycler) {
        return call(recycler, "getAdapter");
    }

    /** The child covering the most on-screen area = topmost visible page. */
    static View dominantChild(ViewGroup recycler) {
        if (recycler == null) {
            return null;
        }
        // bestArea starts at 0, so children with no visible area never win, and null means nothing
        // is visible.
        View best = null;
        long bestArea = 0L;
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) {
                continue;
            }
            Rect r = new Rect();
            // False means the child is fully clipped or off screen.
            if (!child.getGlobalVisibleRect(r)) {
                continue;
            }
            // The long cast keeps width times height from overflowing int.
            long area = (long) r.width() * r.height();
            if (area > bestArea) {
                bestArea = area;
                best = child;
            }
        }
        return best;
    }

    /**
     * Recomputes the winning child's rect, because dominantChild returns only the view.
     */
    private static long dominantArea(ViewGroup recycler) {
        View dominant = dominantChild(recycler);
        if (dominant == null) {
            return 0L;
        }
        Rect r = new Rect();
        if (!dominant.getGlobalVisibleRect(r)) {
            return 0L;
        }
        return (long) r.width() * r.height();
    }

    static int dominantPos(ViewGroup recycler) {
        return adapterPosition(recycler, dominantChild(recycler));
    }

    /**
     * Returns -1 when either argument is null or neither position can be obtained.
     */
    static int adapterPosition(ViewGroup recycler, View child) {
        if (recycler == null || child == null) {
            return -1;
        }
        Object pos = call(recycler, "getChildAdapterPosition", child);
        // fall back to the layout position when the adapter position is unknown
        if (pos instanceof Integer && (Integer) pos >= 0) {
            return (Integer) pos;
        }
        // The layout position is returned as given, even if negative.
        Object layoutPos = call(recycler, "getChildLayoutPosition", child);
        if (layoutPos instanceof Integer) {
            return (Integer) layoutPos;
        }
        return -1;
    }

    /** Tries the view holder first, then the adapter's storage by position. */
    static Object itemOf(ViewGroup recycler, View child) {
        if (recycler == null || child == null) {
            return null;
        }
        Object item = itemOfHolder(recycler, child);
        if (item != null) {
            return item;
        }
        Object adapter = adapterOf(recycler);
        // findItem returns null for position -1, so an unresolved position ends the lookup.
        return findItem(adapter, adapterPosition(recycler, child));
    }

    /**
     * Depth 2 means the holder's own fields plus up to two levels of nested host objects.
     */
    private static Object itemOfHolder(ViewGroup recycler, View child) {
        if (recycler == null || child == null) {
            return null;
        }
        Object holder = call(recycler, "getChildViewHolder", child);
        return searchItem(holder, 2);
    }

    /**
     * Find a story item reachable from a holder's non-synthetic fields.
     * Recurses up to {@code depth} levels into com.bilibili / tv.danmaku
     * objects so a holder that keeps its item behind a wrapper still resolves.
     */
    private static Object searchItem(Object holder, int depth) {
        if (holder == null || depth < 0) {
            return null;
        }
        for (Class<?> c = holder.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static fields and compiler-generated ones, such as an inner class's outer
                // reference, are skipped.
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object value;
                try {
                    f.setAccessible(true);
                    value = f.get(holder);
                } catch (Throwable t) {
                    continue;
                }
                if (value == null) {
                    continue;
                }
                // The story-item check runs before descending, so an item that is itself a
                // host-package object is returned directly.
                if (isStoryItem(value)) {
                    return value;
                }
                // only descend into the host app's own objects
                String name = value.getClass().getName();
                if (depth > 0 && (name.startsWith("com.bilibili.")
                        || name.startsWith("tv.danmaku."))) {
                    Object found = searchItem(value, depth - 1);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /** An object declaring both adInfo and adType fields. */
    static boolean isStoryItem(Object item) {
        if (item == null) {
            return false;
        }
        Class<?> c = item.getClass();
        // Arrays and char sequences are rejected before any field lookup.
        if (c.isPrimitive() || c.isArray() || item instanceof CharSequence) {
            return false;
        }
        // Each hasField call climbs the chain on its own, so the two fields may be declared on
        // different classes in the hierarchy.
        return hasField(c, "adInfo") && hasField(c, "adType");
    }

    /**
     * getDeclaredField throws when the field is absent at this level; the exception is caught and
     * the search moves to the superclass.
     */
    private static boolean hasField(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (Throwable t) {
                // keep climbing
            }
        }
        return false;
    }

    /**
     * Only the first five elements of each List field are sampled, and one story item is enough.
     * In a list of 100 whose first story item is at index 7, that list is not detected.
     */
    private static boolean holdsStoryItems(Object adapter) {
        for (Class<?> c = adapter.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object list = f.get(adapter);
                    if (list instanceof List) {
                        List<?> data = (List<?>) list;
                        for (int i = 0; i < Math.min(data.size(), 5); i++) {
                            if (isStoryItem(data.get(i))) {
                                return true;
                            }
                        }
                    }
                } catch (Throwable t) {
                    // keep scanning other fields
                }
            }
        }
        return false;
    }

    /**
     * Returns -1 when the call fails or does not return an Integer.
     */
    static int itemCount(Object adapter) {
        Object count = call(adapter, "getItemCount");
        return count instanceof Integer ? (Integer) count : -1;
    }

    /**
     * A field is tried first, then a getter. For "aid" that means field aid, then getAid, then
     * isAid. A field that exists but holds null returns null without trying the getters.
     */
    static Object fieldValue(Object obj, String name) {
        if (obj == null) {
            return null;
        }
        for (Class<?> c = obj.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Throwable t) {
                // keep climbing
            }
        }
        // no such field: try a getter instead
        String cap = name.isEmpty() ? name
                : Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // An empty name skips capitalising and looks up plain "get" and "is".
        Object g = call(obj, "get" + cap);
        return g != null ? g : call(obj, "is" + cap);
    }

    /**
     * Locate a story item through a pager adapter's own storage fields,
     * directly by position. Looks at the adapter class and up to five of its
     * superclasses. Names are never consulted.
     */
    static Object findItem(Object adapter, int position) {
        if (adapter == null || position < 0) {
            return null;
        }
        Class<?> level = adapter.getClass();
        // depth runs from 0 to 5, so at most six classes are inspected, stopping early at Object.
        for (int depth = 0; depth < 6 && level != null
                && level != Object.class; depth++, level = level.getSuperclass()) {
            for (Field f : level.getDeclaredFields()) {
                if (f.isSynthetic() || Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                Object storage;
                try {
                    f.setAccessible(true);
                    storage = f.get(adapter);
                } catch (Throwable t) {
                    continue;
                }
                // The first field, in reflection order, whose element at this position is a story
                // item wins.
                Object item = storyElementAt(storage, position);
                if (item != null) {
                    return item;
                }
            }
        }
        return null;
    }

    private static Object storyElementAt(Object container, int position) {
        Object element = elementAt(container, position);
        if (isStoryItem(element)) {
            return element;
        }
        return null;
    }

    /**
     * Only Lists and arrays of objects are indexed; any other container, or an out-of-range index,
     * gives null.
     */
    private static Object elementAt(Object container, int position) {
        try {
            if (container instanceof List) {
                List<?> list = (List<?>) container;
                // Negative positions never reach here from findItem, which rejects them first.
                return position < list.size() ? list.get(position) : null;
            }
            if (container != null && container.getClass().isArray()
                    && !container.getClass().getComponentType().isPrimitive()) {
                return position < Array.getLength(container)
                        ? Array.get(container, position) : null;
            }
        } catch (Throwable t) {
            return null;
        }
        return null;
    }

    /**
     * Searches subclass first and invokes the first declared method whose name, arity and
     * arguments fit. Any throwable from setAccessible or invoke, including one thrown by the
     * target method, gives null, and a void method also yields null. Null is also returned when no
     * method matches.
     */
    static Object call(Object obj, String name, Object... args) {
        if (obj == null) {
            return null;
        }
        for (Class<?> c = obj.getClass(); c != null && c != Object.class;
                c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // getDeclaredMethods includes private methods. The order among overloads with the
                // same arity is not defined, so the first compatible one is taken.
                if (!m.getName().equals(name)
                        || m.getParameterCount() != args.length
                        || !accepts(m.getParameterTypes(), args)) {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive one.
     */
    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isAssignableFrom(
                    args[i].getClass())) {
                return false;
            }
        }
        return true;
    }

    /**
     * After the seven checks above, char is the only primitive parameter type left, so it falls
     * through to Character.
     */
    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    /** aid of the item, or "-". */
    static String aidOf(Object item) {
        return idOf(item, "aid");
    }

    /** cid of the item, or "-". */
    static String cidOf(Object item) {
        return idOf(item, "cid");
    }

    /**
     * The id is taken from playerArgs, else playerParams, before the item's own field. "-" means
     * neither source gave a value.
     */
    private static String idOf(Object item, String field) {
        if (item == null) {
            return "-";
        }
        Object args = fieldValue(item, "playerArgs");
        if (args == null) {
            args = fieldValue(item, "playerParams");
        }
        if (args != null) {
            Object fromArgs = fieldValue(args, field);
            if (fromArgs != null) {
                return String.valueOf(fromArgs);
            }
        }
        Object value = fieldValue(item, field);
        // Numbers are rendered with String.valueOf, so a Long 123 becomes "123".
        return value == null ? "-" : String.valueOf(value);
    }

    /**
     * Identity of a story item: the feed creative id when set, else the aid,
     * else the adapter position.
     */
    static String identityOf(Object item, int position) {
        // fieldValue returns null for a null object, so a missing adInfo simply falls through. "0"
        // and "null" count as unset. For example, feedCreativeId 0 with aid 456 gives "a456", and
        // with both missing at position 3 it gives "p3". The prefixes keep the three id spaces
        // apart.
        Object creativeId = fieldValue(fieldValue(item, "adInfo"), "feedCreativeId");
        String creative = creativeId == null ? null : String.valueOf(creativeId);
        if (creative != null && !"0".equals(creative)
                && !"null".equals(creative)) {
            return "c" + creative;
        }
        String aid = aidOf(item);
        return (!"-".equals(aid) && !"0".equals(aid)) ? "a" + aid : "p" + position;
    }
}
