/*
 * Logs the structure of a fragment's view tree through reflection, without changing anything. The
 * throttled dumpOnce gets the fragment's view by calling getView. It walks that view breadth-first
 * in dumpTree, which hands each recycler's adapter to dumpAdapter, then dumps the fragment's own
 * fields and the item class's fields. dumpContent is a separate walk with no throttle that logs
 * recyclers together with their adapters' fields, declared methods and zero-argument List
 * accessors. read and call turn any reflection failure into null, and describe and describeItem
 * turn values into short log text.
 */
package com.cyretix.bili.ads.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyretix.bili.ads.core.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Diagnostic dump for the HD mine page. It walks the fragment's view tree
 * and dumps each recycler's adapter, its fields and the item lists it holds.
 * Pure observation: it never alters anything (no reordering, no submitList).
 * The point is to capture, from one run:
 *   • what kind of adapter each recycler holds, and
 *   • the item-list field + item class + item fields.
 * Grep [HD][PROBE] to retrieve the entire structure.
 */
final class HdMineProbe {

    /**
     * Every logged line starts with this prefix, so filtering on it collects all output from one
     * run.
     */
    private static final String TAG = "[HD][PROBE]";
    /**
     * Caps how many views one walk visits; on a larger tree the remaining views are never logged
     * and the final count reads 300.
     */
    private static final int MAX_NODES = 300;
    private static final int MAX_DUMPS = 3;
    private static final long DUMP_INTERVAL_MS = 1200L;
    /**
     * Throttle state, read and written only by dumpOnce; volatile makes each update visible to
     * other threads.
     */
    private static volatile int dumps;
    private static volatile long lastDumpAt;

    private HdMineProbe() {}

    /** Throttled dump: at most MAX_DUMPS times per process, each at least
     *  DUMP_INTERVAL_MS apart. Pure diagnostic. */
    static void dumpOnce(Object fragment) {
        long now = System.currentTimeMillis();
        // lastDumpAt starts at 0, so the first call passes. Calls at 0, 500, 1300, 2600 and 4000
        // ms after it: 500 is rejected (under 1200), 1300 and 2600 pass, and 4000 is rejected
        // because three dumps have been used.
        if (dumps >= MAX_DUMPS || now - lastDumpAt < DUMP_INTERVAL_MS) return;
        // Both values are updated before the work, so a dump that throws still uses up a slot.
        lastDumpAt = now;
        dumps++;
        try {
            Object view = Reflect.tryCallMethod(fragment, "getView");
            FbaLog.i(TAG + " dump#" + dumps + " fragment=" + fragment.getClass().getName() + " view=" + (view == null ? "null" : view.getClass().getName()));
            // A null or non-View result ends the dump right after the header line.
            if (!(view instanceof View)) return;
            dumpTree((View) view);
            // Depth 2 lets field dumping follow list first elements two levels down.
            dumpFields(fragment, "fragment", 2);
            // The fragment's classloader is used so the item class is looked up where the
            // fragment's own classes live.
            dumpItemClass(fragment.getClass().getClassLoader());
        } catch (Throwable t) { FbaLog.e(TAG + " dump failed", t); }
    }

    /** Dump the instance fields of MenuGroup$Item with their types. */
    private static void dumpItemClass(ClassLoader cl) {
        Class<?> c = Reflect.findClassIfExists("com.bilibili.lib.homepage.mine.MenuGroup$Item", cl);
        // The lookup gives null when the class is absent from that loader; one warning is logged
        // instead.
        if (c == null) { FbaLog.w(TAG + " MenuGroup$Item not found"); return; }
        StringBuilder sb = new StringBuilder(TAG + " item class " + c.getName() + " :");
        // Only fields declared on this class itself are listed, not inherited ones.
        for (Field f : c.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            sb.append(' ').append(f.getName()).append(':').append(f.getType().getSimpleName());
        }
        FbaLog.i(sb.toString());
    }

    /** BFS the view tree (up to MAX_NODES): print every view's id + class; for each
     *  recycler also its adapter, item count and visible rect, then dump the adapter. */
    private static void dumpTree(View root) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        int count = 0;
        boolean identityShown = false;
        // Visits the root, then its children level by level; nodes still queued when the cap is
        // hit are dropped.
        while (!queue.isEmpty() && count < MAX_NODES) {
            View v = queue.poll();
            count++;
            boolean rv = isRecycler(v);
            // The adapter is fetched by reflection because isRecycler can accept views that are
            // not this probe's RecyclerView class.
            Object adapter = rv ? Reflect.tryCallMethod(v, "getAdapter") : null;
            StringBuilder sb = new StringBuilder(TAG).append(" view ").append(v.getClass().getName());
            if (v.getId() != View.NO_ID) {
                // getResourceEntryName throws for ids that have no resource entry, such as
                // generated ids, so the raw id is printed in hex instead.
                try { sb.append(" id=").append(v.getResources().getResourceEntryName(v.getId())); }
                catch (Throwable t) { sb.append(" id=0x").append(Integer.toHexString(v.getId())); }
            }
            if (rv) {
                Rect r = new Rect();
                // The boolean result is ignored, so a recycler that is fully off screen still logs
                // whatever the rect holds.
                v.getGlobalVisibleRect(r);
                sb.append(" [RecyclerView adapter=").append(adapter == null ? "null" : adapter.getClass().getName())
                        .append(" count=").append(adapter == null ? "-" : Reflect.tryCallMethod(adapter, "getItemCount"))
                        .append(" rect=").append(r).append(']');
            }
            FbaLog.i(sb.toString());
            // Once, for the first recycler: how its class relates to androidx
            // RecyclerView and which classloaders are involved.
            if (rv && !identityShown) {
                identityShown = true;
                StringBuilder id = new StringBuilder(TAG).append(" identity");
                // These three checks compare the view's class with the RecyclerView class this
                // probe links against. They can be false while isRecycler is true when the classes
                // come from different loaders, which the three loader entries below make visible.
                id.append(" instanceof=").append((Object) (v instanceof RecyclerView));
                id.append(" sameClass=").append((Object) (v.getClass() == RecyclerView.class));
                id.append(" assignable=").append((Object) RecyclerView.class.isAssignableFrom(v.getClass()));
                id.append(" viewLoader=").append(String.valueOf(v.getClass().getClassLoader()));
                id.append(" rvLoader=").append(String.valueOf(RecyclerView.class.getClassLoader()));
                id.append(" probeLoader=").append(String.valueOf(HdMineProbe.class.getClassLoader()));
                FbaLog.i(id.toString());
            }
            // The adapter dump follows its own view line, so the log reads in tree order.
            if (adapter != null) dumpAdapter(adapter);
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                // Children are queued only after the current node is logged, which keeps the walk
                // breadth-first.
                for (int i = 0; i < g.getChildCount(); i++) queue.add(g.getChildAt(i));
            }
        }
        // identityShown is set on the first recycler, so it also tells whether any recycler was
        // met within the cap.
        FbaLog.i(TAG + " view nodes=" + count + " recyclerSeen=" + identityShown);
    }

    /** Dump the instance fields of {@code o} along its class hierarchy; for List fields
     *  whose first element is neither String nor Number, recurse into that element
     *  while {@code depth} is above zero. */
    static void dumpFields(Object o, String label, int depth) {
        if (o == null) {
            FbaLog.i(TAG + " " + label + " = null");
            return;
        }
        FbaLog.i(TAG + " " + label + " : " + o.getClass().getName());
        // Walks up the hierarchy, subclass first, and stops before Object so that inherited fields
        // are included.
        for (Class<?> k = o.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = read(f, o);
                FbaLog.i(TAG + "   " + label + "." + f.getName() + " : " + f.getType().getSimpleName() + " = " + describe(v));
                // Only the first element is sampled. From dumpOnce's depth 2, fragment.x[0] is
                // dumped at depth 1, and its list fields' first elements at depth 0, which logs
                // their fields but goes no deeper.
                if (depth > 0 && v instanceof List) {
                    List<?> list = (List<?>) v;
                    // Empty lists, null first elements, strings and numbers are not expanded,
                    // since only model objects carry useful fields.
                    if (!list.isEmpty() && list.get(0) != null && !(list.get(0) instanceof String)
                            && !(list.get(0) instanceof Number)) {
                        dumpFields(list.get(0), label + "." + f.getName() + "[0]", depth - 1);
                    }
                }
            }
        }
    }

    /** Dump of the content view tree's recyclers + their adapter(s): fields,
     *  declared methods and zero-arg List accessors. */
    static void dumpContent(Object fragment, String tag) {
        // There is no throttle here; each call walks up to MAX_NODES views.
        try {
            Object view = Reflect.tryCallMethod(fragment, "getView");
            FbaLog.i(TAG + " content(" + tag + ") fragment=" + fragment.getClass().getName()
                    + " view=" + (view == null ? "null" : view.getClass().getName()));
            if (!(view instanceof View)) return;
            ArrayDeque<View> queue = new ArrayDeque<>();
            queue.add((View) view);
            int count = 0;
            while (!queue.isEmpty() && count < MAX_NODES) {
                View v = queue.poll();
                count++;
                if (isRecycler(v)) {
                    Object a = Reflect.tryCallMethod(v, "getAdapter");
                    FbaLog.i(TAG + "   recycler id=" + idName(v) + " adapter=" + (a == null ? "null" : a.getClass().getName())
                            + " count=" + (a == null ? "-" : Reflect.tryCallMethod(a, "getItemCount")));
                    if (a != null) {
                        // Depth 1 covers the adapter's fields plus one level of list-element
                        // fields.
                        dumpFields(a, "contentAdapter", 1);
                        dumpMethods(a);
                        dumpAccessors(a);
                    }
                }
                if (v instanceof ViewGroup) {
                    ViewGroup g = (ViewGroup) v;
                    for (int i = 0; i < g.getChildCount(); i++) queue.add(g.getChildAt(i));
                }
            }
        } catch (Throwable t) { FbaLog.e(TAG + " content dump failed", t); }
    }

    private static void dumpMethods(Object o) {
        // Lists only methods declared on the adapter's own class, one line each, such as "method
        // foo(int,String) -> void".
        for (Method m : o.getClass().getDeclaredMethods()) {
            StringBuilder sb = new StringBuilder(TAG + "     method " + m.getName() + "(");
            Class<?>[] p = m.getParameterTypes();
            for (int i = 0; i < p.length; i++) sb.append(i == 0 ? "" : ",").append(p[i].getSimpleName());
            sb.append(") -> ").append(m.getReturnType().getSimpleName());
            FbaLog.i(sb.toString());
        }
    }

    private static void dumpAccessors(Object o) {
        for (Method m : o.getClass().getDeclaredMethods()) {
            // The return type must be exactly List; methods typed as ArrayList or another subtype
            // are skipped.
            if (m.getParameterTypes().length != 0 || m.getReturnType() != List.class) continue;
            // Calling the accessor runs adapter code; a throwing accessor is logged as null.
            Object res = call(m, o);
            FbaLog.i(TAG + "     accessor " + m.getName() + "() -> " + describe(res));
            if (res instanceof List) {
                List<?> list = (List<?>) res;
                // Logs at most the first five items.
                for (int i = 0; i < Math.min(list.size(), 5); i++) {
                    FbaLog.i(TAG + "       item[" + i + "] " + describeItem(list.get(i)));
                }
            }
        }
    }

    private static String idName(View v) {
        // Same lookup and hex fallback as in dumpTree.
        if (v.getId() == View.NO_ID) return "none";
        try { return v.getResources().getResourceEntryName(v.getId()); }
        catch (Throwable t) { return "0x" + Integer.toHexString(v.getId()); }
    }

    static boolean isRecycler(View v) {
        // Recycler detection is delegated so that both walks and MineEntryCore use the same test.
        return MineEntryCore.isRecycler(v);
    }

    private static void dumpAdapter(Object adapter) {
        Class<?> c = adapter.getClass();
        // The superclass is printed through its toString, so it reads as "class" followed by the
        // full name, or null.
        FbaLog.i(TAG + " adapter " + c.getName() + " super=" + c.getSuperclass() + " count=" + Reflect.tryCallMethod(adapter, "getItemCount"));
        // all declared fields along the hierarchy
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                FbaLog.i(TAG + "   field " + k.getSimpleName() + "." + f.getName() + " : " + f.getType().getSimpleName() + " = " + describe(read(f, adapter)));
            }
        }
        // zero-arg List accessors (a common list getter)
        for (Method m : c.getDeclaredMethods()) {
            // Same exact-List filter as dumpAccessors, but only three items are logged per list.
            if (m.getParameterTypes().length != 0 || m.getReturnType() != List.class) continue;
            Object res = call(m, adapter);
            FbaLog.i(TAG + "   accessor " + m.getName() + "() -> " + describe(res));
            if (res instanceof List) {
                List<?> list = (List<?>) res;
                for (int i = 0; i < Math.min(list.size(), 3); i++) {
                    FbaLog.i(TAG + "     item[" + i + "] " + describeItem(list.get(i)));
                }
            }
        }
    }

    /** Compact item descriptor: its class + every non-List field's name=value. */
    static String describeItem(Object item) {
        if (item == null) return "null";
        // Fields are collected along the hierarchy, so an item with title "Hello" and count 3
        // gives "a.B{title=Hello count=3 }", with a trailing space before the brace.
        StringBuilder sb = new StringBuilder(item.getClass().getName()).append('{');
        for (Class<?> k = item.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                Object v = read(f, item);
                // Nested lists are left out to keep each item on one short line.
                if (v instanceof List) continue; // skip nested lists
                sb.append(f.getName()).append('=');
                if (v instanceof String) {
                    String s = (String) v;
                    // Strings longer than 30 characters are cut to 30 characters followed by an
                    // ellipsis.
                    sb.append(s.length() > 30 ? s.substring(0, 30) + "…" : s);
                } else {
                    sb.append(v);
                }
                sb.append(' ');
            }
        }
        return sb.append('}').toString();
    }

    private static Object read(Field f, Object o) {
        // setAccessible is needed for private fields; any failure returns null, which looks the
        // same as a field that really holds null.
        try { f.setAccessible(true); return f.get(o); } catch (Throwable t) { return null; }
    }

    private static Object call(Method m, Object o) {
        // Invokes the method with no arguments; access failures and exceptions thrown by the
        // method both become null.
        try { m.setAccessible(true); return m.invoke(o); } catch (Throwable t) { return null; }
    }

    static String describe(Object v) {
        if (v == null) return "null";
        if (v instanceof String) {
            String s = (String) v;
            // A 50-character string becomes "String(" plus its first 40 characters, an ellipsis
            // and ")".
            return "String(" + (s.length() > 40 ? s.substring(0, 40) + "…" : s) + ")";
        }
        // Boxed values keep their type, for example "Integer(5)" or "Boolean(true)".
        if (v instanceof Number || v instanceof Boolean) return v.getClass().getSimpleName() + "(" + v + ")";
        if (v instanceof List) {
            List<?> l = (List<?>) v;
            List<String> types = new ArrayList<>();
            for (int i = 0; i < Math.min(l.size(), 3); i++) types.add(l.get(i) == null ? "null" : l.get(i).getClass().getName());
            // A list of 7 prints as "List(7)" followed by the class names of its first three
            // elements in brackets.
            return "List(" + l.size() + ")" + types;
        }
        // Other objects give only their class name; their toString is never called.
        return v.getClass().getName();
    }
}
