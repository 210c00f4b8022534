/*
 * Adds a custom row to the host app's user-center menu and sends taps on it to FbaSettings, by
 * hooking host classes at runtime. Fragment lifecycle hooks start repeated injection attempts.
 * Each attempt walks the view tree to the RecyclerView adapter that holds the menu groups and
 * appends a newly built item carrying SETTINGS_URI, unless some group already has one. A throttled
 * bind hook on that adapter class re-checks the item and then hooks the nested row holder's
 * onClick, so taps on our row open the settings screen instead of the host's handler. State is
 * static and shared by every fragment instance, and HD builds skip all of this and delegate.
 */
package com.cyretix.bili.ads.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Injects an independent "FuckBiliAds" row into the standard-build mine page,
 * clicking which opens {@link FbaSettings}. The HD build routes to
 * {@link HdMineServiceEntry}.
 */
public final class MineServiceEntry {

    private static final String TAG = "FuckBiliAds";
    private static final String FRAGMENT = "tv.danmaku.bili.ui.main2.mine.HomeUserCenterFragment";
    private static final String GROUP = "com.bilibili.lib.homepage.mine.MenuGroup";
    private static final String ITEM = "com.bilibili.lib.homepage.mine.MenuGroup$Item";
    private static final long ITEM_ID = 1178747212L;
    private static final String ITEM_TITLE = "FuckBiliAds";
    private static final String SETTINGS_URI = "bilibili://fuckbiliads/settings";

    /**
     * Delayed retries in schedule are posted to the main looper, so inject reads views on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Adapter classes whose onBindViewHolder is already hooked; the weak keys let a class go away
     * with its loader.
     */
    private static final Set<Class<?>> HOOKED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Holder classes already handled for onClick; hookHolderClick uses add's return value, so the
     * first caller installs the hook.
     */
    private static final Set<Class<?>> CLICK_HOOKED = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Set after the first successful ensure, so the status mark and the log line happen once per
     * process.
     */
    private static volatile boolean injectedOnce;
    /**
     * Time of the last ensure started from the bind hook, used to throttle it to one run per 400
     * ms.
     */
    private static long lastEnsureAt;

    private MineServiceEntry() {
    }

    /**
     * Entry point given the host class loader; non-HD builds record whether the mine-page hooks
     * installed under the status mark.
     */
    public static void hook(ClassLoader classLoader) {
        if (Host.isHd()) {
            HdMineServiceEntry.hook(classLoader);
            return;
        }
        FbaRuntime.mark("设置入口", hookMinePage(classLoader));
    }

    /**
     * Hooks every overload of onViewCreated and onResume; each runs the original first, so the
     * fragment's view exists before injection is scheduled. Returns false if the class or a hook
     * can't be found; a hook installed before the failure stays in place.
     */
    private static boolean hookMinePage(ClassLoader classLoader) {
        try {
            Class<?> fragmentClass = Reflect.findClass(FRAGMENT, classLoader);
            NativeHooks.hookAllMethods("MineServiceEntry.onViewCreated", fragmentClass, "onViewCreated", chain -> {
                Object fragment = chain.getThisObject();
                Object result = chain.proceed();
                if (isMineFragment(fragment, fragmentClass)) schedule(fragment);
                return result;
            });
            NativeHooks.hookAllMethods("MineServiceEntry.onResume", fragmentClass, "onResume", chain -> {
                Object fragment = chain.getThisObject();
                Object result = chain.proceed();
                if (isMineFragment(fragment, fragmentClass)) schedule(fragment);
                return result;
            });
            FbaLog.i("mine entry hook installed");
            return true;
        } catch (Throwable th) {
            FbaLog.e("mine entry hook failed", th);
            return false;
        }
    }

    /**
     * Guards against a null receiver or an object that isn't an instance of the hooked fragment
     * class.
     */
    private static boolean isMineFragment(Object thisObject, Class<?> fragmentClass) {
        return thisObject != null && fragmentClass.isInstance(thisObject);
    }

    /**
     * Runs inject now and 20 more times at 500 ms steps (500, 1000 … 10000 ms) because the
     * adapter's groups can appear later; once the item exists, ensure returns early on each
     * repeat.
     */
    private static void schedule(Object fragment) {
        inject(fragment);
        for (int i = 1; i <= 20; i++) {
            long delay = 500L * i;
            MAIN.postDelayed(() -> inject(fragment), delay);
        }
    }

    /**
     * Gets the root through getView, finds the adapter holding menu groups, hooks its bind method
     * and inserts the item with notify on. Any failure is logged and the attempt ends; a later
     * scheduled run tries again.
     */
    private static void inject(Object fragment) {
        try {
            if (fragment == null) return;
            Object root = Reflect.tryCallMethod(fragment, "getView");
            if (!(root instanceof View)) return;
            Object adapter = findAdapter((View) root);
            if (adapter == null) return;

            hookBind(adapter);
            boolean ensured = ensure(adapter, true);
            if (ensured && !injectedOnce) {
                injectedOnce = true;
                FbaRuntime.mark("服务入口", true);
                FbaLog.i("mine entry injected");
            }
        } catch (Throwable th) {
            FbaLog.e("mine entry inject failed", th);
        }
    }

    /**
     * Installs a per-class bind hook. Before the original bind it re-ensures the item without
     * notify, so the item is added again if the group list no longer has it. After the bind it
     * uses the holder and position arguments to attach the click hook 60 ms later.
     */
    private static void hookBind(Object adapter) {
        Class<?> adapterClass = adapter.getClass();
        if (HOOKED.contains(adapterClass)) return;
        HOOKED.add(adapterClass);
        try {
            NativeHooks.hookAllMethods("MineServiceEntry.onBindViewHolder", adapterClass, "onBindViewHolder", chain -> {
                Object adapterThis = chain.getThisObject();
                if (adapterThis != null) {
                    try {
                        long now = System.currentTimeMillis();
                        // Throttle example: binds at 0, 100 and 450 ms run ensure at 0 and 450
                        // only.
                        if (now - lastEnsureAt >= 400L) {
                            lastEnsureAt = now;
                            ensure(adapterThis, false);
                        }
                    } catch (Throwable th) {
                        FbaLog.e("mine entry bind ensure failed", th);
                    }
                }
                // The original bind runs after ensure, so the group data it reads already holds
                // any appended item.
                Object result = chain.proceed();
                try {
                    List<Object> args = chain.getArgs();
                    Object holder = args.isEmpty() ? null : args.get(0);
                    Object posObj = args.size() > 1 ? args.get(1) : null;
                    // The position argument is the group's index in the outer list, which
                    // attachClick uses to find the group again.
                    if (holder != null && posObj instanceof Integer) {
                        int groupIdx = (int) posObj;
                        Handler handler = FbaRuntime.handler();
                        if (handler != null) {
                            handler.postDelayed(() -> attachClick(adapterThis, holder, groupIdx, 0), 60L);
                        }
                    }
                } catch (Throwable th) {
                    FbaLog.e("mine entry click schedule failed", th);
                }
                return result;
            });
            FbaLog.i("mine adapter bound: " + adapterClass.getName());
        } catch (Throwable th) {
            FbaLog.e("mine bind hook failed", th);
        }
    }

    /**
     * Locates our item's index in the group, the nested RecyclerView inside the bound row, and the
     * child holder at that index. If that child isn't laid out yet it retries 120 ms apart, up to
     * attempt 5, which makes six lookups in all.
     */
    private static void attachClick(Object adapter, Object holder, int groupIdx, int attempt) {
        try {
            List<Object> groups = menuGroups(adapter);
            if (groups == null || groupIdx < 0 || groupIdx >= groups.size()) return;
            int itemIdx = indexOfOurItem(groups.get(groupIdx));
            if (itemIdx < 0) return;

            Object holderView = Reflect.tryGetObjectField(holder, "itemView");
            if (!(holderView instanceof View)) return;
            // Breadth-first, so the RecyclerView nearest to the row's view is the one chosen.
            Object recycler = findRecyclerIn((View) holderView);
            if (recycler == null) return;
            Object child = Reflect.tryCallMethod(recycler, "findViewHolderForAdapterPosition", itemIdx);
            Object itemView = child == null ? null : Reflect.tryGetObjectField(child, "itemView");
            if (!(itemView instanceof View)) {
                if (attempt < 5) {
                    Handler handler = FbaRuntime.handler();
                    if (handler != null) {
                        handler.postDelayed(() -> attachClick(adapter, holder, groupIdx, attempt + 1), 120L);
                    }
                }
                return;
            }
            hookHolderClick(child);
            FbaLog.i("mine entry click hooked (group " + groupIdx + ", item " + itemIdx + ")");
        } catch (Throwable th) {
            FbaLog.e("mine entry click attach failed", th);
        }
    }

    /**
     * Hooks the first onClick(View) declared on the holder class or a superclass. The class is
     * recorded before the search, so a class without onClick is reported once and not searched
     * again.
     */
    private static void hookHolderClick(Object holder) {
        if (holder == null) return;
        Class<?> holderClass = holder.getClass();
        if (!CLICK_HOOKED.add(holderClass)) return;

        Method onClick = null;
        for (Class<?> current = holderClass; current != null && current != Object.class && onClick == null;
             current = current.getSuperclass()) {
            try {
                onClick = current.getDeclaredMethod("onClick", View.class);
            } catch (Throwable ignored) {
            }
        }
        if (onClick == null) {
            FbaLog.w("mine item holder has no onClick(View): " + holderClass.getName());
            return;
        }
        try {
            // When the holder's item field has our uri, opens FbaSettings with the row view's
            // context, or FbaRuntime's if that is missing. It then returns null, so the host's own
            // click code doesn't run. Every other item, and any exception while checking, falls
            // through to the original onClick.
            NativeHooks.hook("MineServiceEntry.onClick", onClick, chain -> {
                try {
                    Object item = itemField(chain.getThisObject());
                    if (item != null && SETTINGS_URI.equals(field(item, "uri"))) {
                        Context ctx = null;
                        try {
                            Object part = Reflect.tryGetObjectField(chain.getThisObject(), "itemView");
                            ctx = part instanceof View ? ((View) part).getContext() : null;
                        } catch (Throwable ignored) {
                        }
                        if (ctx == null) ctx = FbaRuntime.context();
                        FbaLog.i("mine entry clicked");
                        FbaSettings.show(ctx);
                        return null;
                    }
                } catch (Throwable th) {
                    FbaLog.e("mine entry click hook failed", th);
                }
                return chain.proceed();
            });
            FbaLog.i("mine holder click hooked: " + holderClass.getName() + "." + onClick.getName());
        } catch (Throwable th) {
            FbaLog.e("mine holder click hook failed", th);
        }
    }

    /**
     * Returns the value of the first non-static field, from the holder class upward, whose type
     * name ends with MenuGroup$Item; returns null if there is none or it can't be read.
     */
    private static Object itemField(Object holder) {
        for (Class<?> c = holder.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                try {
                    if ((f.getModifiers() & Modifier.STATIC) != 0) continue;
                    if (!f.getType().getName().endsWith("MenuGroup$Item")) continue;
                    f.setAccessible(true);
                    return f.get(holder);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Returns the position of the first item whose uri equals SETTINGS_URI in the group's
     * itemList, or -1.
     */
    private static int indexOfOurItem(Object group) {
        List<Object> items = itemsOf(group);
        for (int i = 0; i < items.size(); i++) {
            if (SETTINGS_URI.equals(field(items.get(i), "uri"))) return i;
        }
        return -1;
    }

    /**
     * Queue-based breadth-first traversal; it returns the first view that MineEntryCore accepts as
     * a recycler, or null.
     */
    private static Object findRecyclerIn(View root) {
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.poll();
            if (MineEntryCore.isRecycler(view)) return view;
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * True if our item is already present or was just appended. False when there are no groups, no
     * target group, no context or the append fails. A failed notifyItemChanged is logged at debug
     * level and still counts as success.
     */
    private static boolean ensure(Object adapter, boolean notify) {
        List<Object> groups = menuGroups(adapter);
        if (groups == null || groups.isEmpty()) return false;
        // Checking every group first keeps repeated runs from adding a duplicate row.
        if (containsOurItem(groups)) return true;

        int groupIndex = pickGroup(groups);
        if (groupIndex < 0) return false;
        Object group = groups.get(groupIndex);
        Object item = buildItem(FbaRuntime.context());
        if (item == null) return false;
        if (!appendItem(group, item)) return false;
        if (notify) {
            try {
                Reflect.callMethod(adapter, "notifyItemChanged", groupIndex);
            } catch (Throwable th) {
                FbaLog.d("notifyItemChanged failed: " + th);
            }
        }
        return true;
    }

    /**
     * Depth-first search that uses the list as a stack. It returns the adapter of the first
     * recycler whose adapter exposes a menu-group list; recyclers with other adapters are skipped,
     * and their children are still searched.
     */
    private static Object findAdapter(View root) {
        List<View> queue = new ArrayList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            View view = queue.remove(queue.size() - 1);
            if (MineEntryCore.isRecycler(view)) {
                try {
                    Object adapter = Reflect.callMethod(view, "getAdapter");
                    if (adapter != null && menuGroups(adapter) != null) return adapter;
                } catch (Throwable ignored) {
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * Finds the groups structurally: the first non-static List field, from the adapter class
     * upward, whose first element's class name is exactly GROUP. An empty list or a null first
     * element doesn't qualify, so an adapter whose groups haven't loaded yet yields null.
     */
    private static List<Object> menuGroups(Object adapter) {
        for (Class<?> c = adapter.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    if ((field.getModifiers() & Modifier.STATIC) != 0) continue;
                    field.setAccessible(true);
                    Object value = field.get(adapter);
                    if (!(value instanceof List)) continue;
                    List<?> list = (List<?>) value;
                    if (list.isEmpty()) continue;
                    Object first = list.get(0);
                    if (first == null) continue;
                    if (!GROUP.equals(first.getClass().getName())) continue;
                    @SuppressWarnings("unchecked")
                    List<Object> groups = (List<Object>) list;
                    return groups;
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    private static boolean containsOurItem(List<Object> groups) {
        for (Object group : groups) {
            for (Object item : itemsOf(group)) {
                if (SETTINGS_URI.equals(field(item, "uri"))) return true;
            }
        }
        return false;
    }

    /**
     * Order of preference: the first group with an item or a title containing "更多服务"; else the
     * last group after index 0 whose title contains "服务"; else the last non-empty group. Example:
     * with titles [服务, 常用, 我的服务] and no "更多服务" anywhere, the result is 2. Index 0 is never picked
     * by the "服务" fallback, and a null title reads as "null".
     */
    private static int pickGroup(List<Object> groups) {
        int servicesGroup = -1;
        for (int i = 0; i < groups.size(); i++) {
            Object group = groups.get(i);
            String title = String.valueOf(field(group, "title"));
            for (Object item : itemsOf(group)) {
                if (String.valueOf(field(item, "title")).contains("更多服务")) return i;
            }
            if (title.contains("更多服务")) return i;
            if (i > 0 && title.contains("服务")) servicesGroup = i;
        }
        if (servicesGroup >= 0) return servicesGroup;
        for (int i = groups.size() - 1; i >= 0; i--) {
            if (!itemsOf(groups.get(i)).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * Returns a group's itemList field, or an empty immutable list when it is absent or not a
     * List; code that adds items must go through appendItem.
     */
    private static List<Object> itemsOf(Object group) {
        Object value = field(group, "itemList");
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    /**
     * Adds to the existing itemList in place. An add that throws, such as on an unmodifiable list,
     * is logged and returns false.
     */
    private static boolean appendItem(Object group, Object item) {
        Object value = field(group, "itemList");
        if (value instanceof List) {
            try {
                ((List<Object>) value).add(item);
                return true;
            } catch (Throwable th) {
                FbaLog.e("append mine item failed", th);
                return false;
            }
        }
        // itemList is absent or not a List, so a new single-item ArrayList is stored in its place.
        try {
            List<Object> list = new ArrayList<>();
            list.add(item);
            setField(group, new String[]{"itemList"}, list);
            return true;
        } catch (Throwable th) {
            FbaLog.e("create mine item list failed", th);
            return false;
        }
    }

    /**
     * Creates a MenuGroup$Item through the context's class loader and fills id, title, uri,
     * needLogin and visible. Each setField is best-effort, so a missing field keeps its default
     * value.
     */
    private static Object buildItem(Context context) {
        if (context == null) return null;
        try {
            Class<?> itemClass = Reflect.findClass(ITEM, context.getClassLoader());
            Object item = Reflect.newInstance(itemClass);

            // The id goes into "id" if that field exists, otherwise into "f267193id".
            setField(item, new String[]{"id", "f267193id"}, ITEM_ID);
            setField(item, new String[]{"title"}, ITEM_TITLE);
            setField(item, new String[]{"uri"}, SETTINGS_URI);
            setField(item, new String[]{"needLogin"}, 0);
            setField(item, new String[]{"visible"}, 0);

            // Uses the first of the two drawable names found in the host package; getIdentifier
            // returns 0 for a missing name, and if both are missing iconResId stays unset.
            int icon = 0;
            String[] names = {"ic_mine_setting", "ic_mine_feedback"};
            for (String name : names) {
                icon = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (icon != 0) break;
            }
            if (icon != 0) {
                setField(item, new String[]{"iconResId"}, icon);
            }
            return item;
        } catch (Throwable th) {
            FbaLog.e("build mine item failed", th);
            return null;
        }
    }

    /**
     * Reads the named field from the nearest class in the hierarchy that declares it. It returns
     * null when the field is absent or unreadable, so callers can't tell null and missing apart.
     */
    private static Object field(Object target, String name) {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Sets the first name that exists in the hierarchy, converting a Number for long or int
     * fields. Only NoSuchFieldException moves on to the superclass and then the next name. A
     * matching field of another primitive type, or a failed set, ends the call with nothing
     * written.
     */
    private static void setField(Object target, String[] names, Object value) {
        for (String name : names) {
            for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(name);
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    if (type == long.class && value instanceof Number) {
                        field.setLong(target, ((Number) value).longValue());
                    } else if (type == int.class && value instanceof Number) {
                        field.setInt(target, ((Number) value).intValue());
                    } else if (!type.isPrimitive()) {
                        field.set(target, value);
                    }
                    return;
                } catch (NoSuchFieldException ignored) {
                } catch (Throwable th) {
                    return;
                }
            }
        }
    }
}
