/*
 * Adds a module settings entry to the host's HD "mine" page menu and makes tapping it open the
 * module's settings. Lifecycle hooks and menu-builder hooks on the fragment call inject, which
 * runs injectNow on the main thread. injectNow finds the menu adapter with a breadth-first search
 * of the view tree, hooks its onBindViewHolder, and has ensure add one item to a group's item list
 * or to a flat list. The bind hook re-runs ensure on later rebinds and hooks each row holder's
 * onClick. Static state is shared across calls: weak sets of hooked classes and adapters, a
 * throttle timestamp, a miss counter and a first-success flag.
 */
package com.cyretix.bili.ads.ui;

import android.content.Context;
import android.os.Handler;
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
 * HD 版「我的」页（HdHomeUserCenterFragment）的菜单里加一项「FuckBiliAds」，点击打开本模块设置。
 *
 * 注入点是菜单 RecyclerView adapter 持有的分组列表：往某个分组的条目列表里追加一条 MenuGroup.Item。
 * 优先挂到带宿主「设置」的那张卡，其次「更多服务」，再退到最后一张非空卡；找不到分组时退回 adapter
 * 直接持有的平铺条目列表。按 URI 去重，反射失败都会打日志。
 */
public final class HdMineServiceEntry {
    private static final String FRAGMENT = "tv.danmaku.bilibilihd.ui.main.mine.HdHomeUserCenterFragment";
    /**
     * Compared by exact binary name (with '$') against field types, and passed to the shared item
     * helpers, so it must match the host class name exactly.
     */
    private static final String ITEM = "com.bilibili.lib.homepage.mine.MenuGroup$Item";

    /**
     * Serves as the new item's uri, the duplicate check in ensure and the match key in the click
     * hook, so changing it leaves items already injected unrecognised.
     */
    private static final String SETTINGS_URI = "bilibili://fuckbiliads/settings";

    private static final String ITEM_TITLE = "FuckBiliAds";
    /**
     * Fixed id handed to the item builder along with the title and uri.
     */
    private static final long ITEM_ID = 1178747212L;

    /**
     * Set only on the first successful ensure; it gates the one-time mark and log, and suppresses
     * the "found but not written" log afterwards.
     */
    private static volatile boolean injectedOnce;

    /** 上次在 onBindViewHolder 里补注入的时间（毫秒），用于节流。 */
    private static volatile long lastEnsureAt;

    /** 注入未成功的次数，用来控制打日志的频率。 */
    private static volatile int misses;

    /** 已经挂过 onBindViewHolder 的 adapter 类。 */
    private static final Set<Class<?>> BIND_HOOKED =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** 菜单本身的 adapter（不含行里嵌套列表的 adapter），只有它们在绑定时补注入。 */
    private static final Set<Object> MENU_ADAPTERS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /** 已经挂过 onClick 的行 holder 类。 */
    private static final Set<Class<?>> CLICK_HOOKED =
            Collections.newSetFromMap(new WeakHashMap<>());

    private HdMineServiceEntry() {
    }

    /**
     * Does nothing outside the HD host; any failure during installation is logged rather than
     * thrown, so the host keeps starting.
     */
    public static void hook(ClassLoader cl) {
        if (!Host.isHd()) {
            return;
        }
        try {
            // 详细日志模式下额外挂 RecyclerView 探查。
            if (FbaPrefs.verbose()) {
                HdRecyclerProbe.hook(cl);
            }
            Class<?> fragment = Reflect.findClass(FRAGMENT, cl);
            hookLifecycle(fragment, "onViewCreated");
            hookLifecycle(fragment, "onResume");
            // May be 0 if no method fits the signature, in which case the lifecycle hooks alone
            // drive injection.
            int builders = hookMenuBuilders(fragment);
            // Hook 装上即标记设置入口就绪。
            FbaRuntime.mark("设置入口", true);
            FbaLog.i("[HD] 我的页设置入口 Hook 已安装，菜单构建方法=" + builders);
        } catch (Throwable t) {
            FbaLog.e("[HD] 我的页设置入口安装失败", t);
        }
    }

    /**
     * 内容面板 Fragment 创建后分几次延迟 dump 其视图树，用于排查。
     */
    private static void hookContentFragment(ClassLoader cl) {
        Class<?> fragment = Reflect.findClassIfExists(
                "tv.danmaku.bilibilihd.ui.main.mine.common.HdCommonBaseFragment", cl);
        if (fragment == null) {
            FbaLog.w("[HD] 未找到内容面板 Fragment");
            return;
        }
        NativeHooks.hookAllMethods("HdMineServiceEntry.common.onViewCreated", fragment,
                "onViewCreated", chain -> {
                    Object r = chain.proceed();
                    probeContentLater(chain.getThisObject(), 700L);
                    probeContentLater(chain.getThisObject(), 2500L);
                    probeContentLater(chain.getThisObject(), 5000L);
                    return r;
                });
        FbaLog.i("[HD] 内容面板 Hook 已安装: " + fragment.getName());
    }

    private static void probeContentLater(Object fragment, long delay) {
        Handler h = FbaRuntime.handler();
        if (h == null) {
            return;
        }
        h.postDelayed(() -> HdMineProbe.dumpContent(fragment, "+" + delay + "ms"), delay);
    }

    /** 生命周期回调后立即注入，并在之后多次延迟重试。 */
    private static void hookLifecycle(Class<?> fragment, String methodName) {
        // proceed runs first so the fragment's view exists by the time schedule reads getView.
        NativeHooks.hookAllMethods("HdMineServiceEntry." + methodName, fragment, methodName, chain -> {
            Object result = chain.proceed();
            schedule(chain.getThisObject());
            return result;
        });
    }

    /**
     * 挂上 Fragment 里形如 void (Context, X) 的菜单构建方法，每次构建后都注入一次。
     *
     * @return 挂上了几个方法
     */
    private static int hookMenuBuilders(Class<?> fragment) {
        // Matches every declared void method whose first parameter is exactly Context and that has
        // two parameters in total.
        int count = 0;
        for (Method method : fragment.getDeclaredMethods()) {
            if (method.getReturnType() != void.class) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 2 || params[0] != Context.class) {
                continue;
            }
            Class<?> second = params[1];
            // A List second parameter passes; other primitives and String are skipped; any other
            // reference type passes. For example, (Context, int) is skipped, while (Context, List)
            // and (Context, SomeGroup) are hooked.
            if (second != List.class && (second.isPrimitive() || second == String.class)) {
                continue;
            }
            NativeHooks.hook("HdMineServiceEntry.build", method, chain -> {
                Object result = chain.proceed();
                try {
                    // Runs after proceed so the list the builder just filled is already there; the
                    // catch keeps a failure from reaching the host's build call.
                    inject(chain.getThisObject());
                } catch (Throwable t) {
                    FbaLog.e("[HD] 我的页菜单构建后注入失败", t);
                }
                return result;
            });
            count++;
        }
        return count;
    }

    private static void schedule(Object fragment) {
        // One immediate attempt, then up to 24 retries at 700 ms steps (700, 1400, … 16800 ms);
        // once ensure finds the uri, each retry only re-checks and returns.
        inject(fragment);
        Handler handler = FbaRuntime.handler();
        // Without a handler, only the immediate attempt happens.
        if (handler == null) {
            return;
        }
        for (int i = 1; i <= 24; i++) {
            // Each posted lambda holds the fragment until it runs.
            handler.postDelayed(() -> inject(fragment), 700L * i);
        }
    }

    private static void inject(Object fragment) {
        if (fragment == null) {
            return;
        }
        // Views and adapter lists are touched, so the work always runs through FbaRuntime.onMain.
        FbaRuntime.onMain(() -> injectNow(fragment));
    }

    private static void injectNow(Object fragment) {
        try {
            // getView yields null before the view is created and after it is destroyed; the method
            // then just returns.
            Object view = Reflect.tryCallMethod(fragment, "getView");
            if (!(view instanceof View)) {
                return;
            }
            Object adapter = findMenuAdapter((View) view);
            if (adapter == null) {
                // 菜单 RecyclerView 还没出现；详细模式下 dump 一次视图树。
                if (FbaPrefs.verbose()) {
                    HdMineProbe.dumpOnce(fragment);
                }
                // 每 8 次打一条日志。
                if (misses++ % 8 == 0) {
                    FbaLog.d("[HD] 我的页菜单尚未就绪，第 " + misses + " 次探测");
                }
                return;
            }
            // 挂上 onBindViewHolder，之后重新绑定时也能补注入并挂行点击。
            MENU_ADAPTERS.add(adapter);
            hookBind(adapter);
            // rebind is true because this call is not inside a bind pass, so notifying the adapter
            // here is allowed.
            if (ensure(adapter, true)) {
                if (!injectedOnce) {
                    injectedOnce = true;
                    // 首次注入成功后标记服务入口就位。
                    FbaRuntime.mark("服务入口", true);
                    FbaLog.i("[HD] 我的页设置入口已注入，适配器=" + adapter.getClass().getName());
                }
                return;
            }
            // 找到了适配器却没写进去，每 4 次打一条日志。
            if (!injectedOnce && misses++ % 4 == 0) {
                FbaLog.d("[HD] 菜单已找到但条目未写入，适配器=" + adapter.getClass().getName());
            }
        } catch (Throwable t) {
            FbaLog.e("[HD] 我的页设置入口注入失败", t);
        }
    }

    /**
     * 广度优先遍历视图树，返回第一个持有分组列表或条目列表的 RecyclerView 的 adapter。
     */
    private static Object findMenuAdapter(View view) {
        // Because the search is breadth-first, the outermost qualifying RecyclerView wins over
        // lists nested inside rows.
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add(view);
        while (!queue.isEmpty()) {
            View current = queue.poll();
            if (HdMineProbe.isRecycler(current)) {
                Object adapter = Reflect.tryCallMethod(current, "getAdapter");
                // An adapter qualifies if it holds either a recognisable group list or a flat list
                // of ITEM objects.
                if (adapter != null && (groupList(adapter) != null || flatItems(adapter) != null)) {
                    return adapter;
                }
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
        return null;
    }

    /**
     * 给 adapter 类挂 onBindViewHolder：绑定前补注入（节流 400ms），绑定后给这一行挂点击，
     * 并处理行里嵌套的列表。
     */
    private static void hookBind(Object adapter) {
        Class<?> cls = adapter.getClass();
        // Set.add returns false for a class already hooked, so each adapter class is hooked only
        // once; the hook applies class-wide, so the body checks the instance itself.
        if (!BIND_HOOKED.add(cls)) {
            return;
        }
        try {
            NativeHooks.hookAllMethods("HdMineServiceEntry.onBindViewHolder", cls,
                    "onBindViewHolder", chain -> {
                        Object self = chain.getThisObject();
                        try {
                            long now = System.currentTimeMillis();
                            // This throttle is global, not per adapter. Nested row adapters get
                            // no re-check: their flat list is one group's rows, where ensure would
                            // add a second entry. ensure runs before proceed so the row binds from
                            // data that already includes our item.
                            if (MENU_ADAPTERS.contains(self) && now - lastEnsureAt >= 400) {
                                lastEnsureAt = now;
                                // rebind is false because notifying the adapter from inside its
                                // own bind would trigger another bind pass; ensure posts the
                                // notify for a row it adds to a flat list.
                                ensure(self, false);
                            }
                        } catch (Throwable t) {
                            FbaLog.e("[HD] 菜单绑定时补注入失败", t);
                        }
                        // The original bind runs after ensure, so the row is bound from data that
                        // already holds the item.
                        Object result = chain.proceed();
                        try {
                            // Argument 0 of onBindViewHolder is the ViewHolder being bound.
                            hookRow(chain.getArg(0));
                        } catch (Throwable t) {
                            FbaLog.e("[HD] 菜单行 Hook 失败", t);
                        }
                        return result;
                    });
            FbaLog.i("[HD] 菜单适配器已挂载: " + cls.getName());
        } catch (Throwable t) {
            FbaLog.e("[HD] 菜单适配器挂载失败: " + cls.getName(), t);
        }
    }

    /**
     * 给正在绑定的这一行挂点击，并给它 itemView 下嵌套的 RecyclerView 的 adapter 挂 onBindViewHolder。
     */
    private static void hookRow(Object holder) {
        if (holder == null) {
            return;
        }
        // A holder without an itemView View is ignored entirely, including its click hook.
        Object itemView = Reflect.tryGetObjectField(holder, "itemView");
        if (!(itemView instanceof View)) {
            return;
        }
        hookRowClick(holder);
        ArrayDeque<View> queue = new ArrayDeque<>();
        queue.add((View) itemView);
        while (!queue.isEmpty()) {
            View current = queue.poll();
            // Nested adapters get the bind hook only so their rows receive click hooks; they are
            // never added to MENU_ADAPTERS, so ensure does not run for them.
            if (HdMineProbe.isRecycler(current)) {
                Object adapter = Reflect.tryCallMethod(current, "getAdapter");
                if (adapter != null) {
                    hookBind(adapter);
                }
            }
            if (current instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) current;
                for (int i = 0; i < group.getChildCount(); i++) {
                    queue.add(group.getChildAt(i));
                }
            }
        }
    }

    /**
     * 挂行 holder 的 onClick(View)：点到本模块的条目时直接打开模块设置，不交给宿主处理；
     * 其他条目照常走原逻辑。类上没找到 onClick 就放过。
     */
    private static void hookRowClick(Object holder) {
        Class<?> cls = holder.getClass();
        // Each holder class is inspected once; if it has no onClick it stays in the set and is not
        // searched again.
        if (!CLICK_HOOKED.add(cls)) {
            return;
        }
        Method onClick = null;
        // Walks up from the concrete class and stops at the first declared onClick(View), so the
        // override nearest the concrete class is the one hooked.
        for (Class<?> c = cls; c != null && c != Object.class && onClick == null; c = c.getSuperclass()) {
            try {
                onClick = c.getDeclaredMethod("onClick", View.class);
            } catch (Throwable ignored) {
            }
        }
        if (onClick == null) {
            return;
        }
        try {
            NativeHooks.hook("HdMineServiceEntry.onClick", onClick, chain -> {
                Object item = itemField(chain.getThisObject());
                // Only the row whose ITEM field carries SETTINGS_URI is intercepted; the check
                // runs on every click of every hooked holder class.
                if (item != null && SETTINGS_URI.equals(stringField(item, "uri"))) {
                    Object iv = Reflect.tryGetObjectField(chain.getThisObject(), "itemView");
                    // Prefers the row view's context and falls back to the runtime context when
                    // itemView is missing.
                    Context context = iv instanceof View ? ((View) iv).getContext() : null;
                    if (context == null) {
                        context = FbaRuntime.context();
                    }
                    FbaLog.i("[HD] 设置项点击，打开模块设置");
                    FbaSettings.show(context);
                    // Returning without proceed skips the host's onClick for this row, so the host
                    // never sees the module's uri.
                    return null;
                }
                return chain.proceed();
            });
            FbaLog.i("[HD] 设置项点击已挂载: " + cls.getName());
        } catch (Throwable t) {
            FbaLog.e("[HD] 设置项点击挂载失败", t);
        }
    }

    /** 从 holder 的字段里找出那个 MenuGroup.Item（类名在宿主 dex 里，只能按名字认）。 */
    private static Object itemField(Object holder) {
        // Returns the first non-static field whose declared type name equals ITEM; a field that
        // cannot be read is skipped, and null means the holder has no such field.
        for (Field f : allFields(holder.getClass())) {
            if (Modifier.isStatic(f.getModifiers()) || !isItemType(f.getType())) {
                continue;
            }
            try {
                f.setAccessible(true);
                return f.get(holder);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /** 找出分组列表：adapter 字段本身，或字段对象上无参返回 List 的方法。 */
    static List<Object> groupList(Object adapter) {
        // Checks each non-static field. List values are tested directly, while other non-null
        // objects that are not Views or text are probed by invoking each of their declared no-arg
        // instance methods that return List.
        for (Field field : allFields(adapter.getClass())) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            Object value = read(field, adapter);
            if (value instanceof List) {
                if (isGroupList((List<?>) value)) {
                    return (List<Object>) value;
                }
                // A List that is not a group list is skipped without being probed further.
                continue;
            }
            if (value == null || value instanceof View || value instanceof CharSequence) {
                continue;
            }
            for (Method method : value.getClass().getDeclaredMethods()) {
                if (Modifier.isStatic(method.getModifiers())
                        || method.getParameterTypes().length != 0
                        || method.getReturnType() != List.class) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    // Invoking the method runs host code on the field's object; any exception it
                    // throws is swallowed and the search moves on.
                    Object returned = method.invoke(value);
                    if (returned instanceof List && isGroupList((List<?>) returned)) {
                        return (List<Object>) returned;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /** 分组列表的特征：首项能取出条目列表。 */
    private static boolean isGroupList(List<?> list) {
        // Only the first element is examined; an empty list is never recognised, so ensure falls
        // back to the flat search until the host adds groups.
        if (list.isEmpty()) {
            return false;
        }
        Object first = list.get(0);
        return first != null && itemsOf(first) != null;
    }

    /** 兜底：找 adapter 直接持有的条目列表（没有分组）。 */
    static List<Object> flatItems(Object adapter) {
        // Looks at fields first, then at no-arg instance methods returning exactly List across the
        // class chain; the first non-empty list whose first element is an ITEM wins.
        for (Field field : allFields(adapter.getClass())) {
            if (Modifier.isStatic(field.getModifiers())
                    || !List.class.isAssignableFrom(field.getType())) {
                continue;
            }
            Object value = read(field, adapter);
            if (value instanceof List && !((List<?>) value).isEmpty()
                    && isItem(((List<?>) value).get(0))) {
                return (List<Object>) value;
            }
        }
        for (Method method : allMethods(adapter.getClass())) {
            if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                    || method.getReturnType() != List.class) {
                continue;
            }
            try {
                method.setAccessible(true);
                Object value = method.invoke(adapter);
                if (value instanceof List && !((List<?>) value).isEmpty()
                        && isItem(((List<?>) value).get(0))) {
                    return (List<Object>) value;
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static List<Method> allMethods(Class<?> cls) {
        List<Method> out = new ArrayList<>();
        // Stops before Object; an overridden method appears once for each class that declares it.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            Collections.addAll(out, c.getDeclaredMethods());
        }
        return out;
    }

    /** 一张分组里的条目列表。 */
    static List<Object> itemsOf(Object group) {
        return MineEntryCore.itemsOf(group, ITEM);
    }

    static String titleOf(Object group) {
        return MineEntryCore.titleOf(group);
    }

    private static boolean isItem(Object value) {
        return MineEntryCore.isItem(value, ITEM);
    }

    private static boolean isItemType(Class<?> cls) {
        // Exact name match, so a subclass of the item class does not count.
        return ITEM.equals(cls.getName());
    }

    /** 日志用：每张卡的标题和条目数。 */
    private static String describe(List<Object> groups) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < groups.size(); i++) {
            List<Object> items = itemsOf(groups.get(i));
            if (i > 0) {
                sb.append(" | ");
            }
            // Produces e.g. "0:Mine(3) | 1:Tools(-1)", where -1 means no item list could be found
            // for that group.
            sb.append(i).append(':').append(titleOf(groups.get(i)))
                    .append('(').append(items == null ? -1 : items.size()).append(')');
        }
        return sb.toString();
    }

    /**
     * 把设置项写进分组列表或平铺列表；rebind 时通知刷新，绑定中写入平铺列表时延后通知。
     * 已存在或写入成功返回 true。
     */
    private static boolean ensure(Object adapter, boolean rebind) {
        if (adapter == null) {
            return false;
        }
        // The group path is tried first; the flat path runs only when no non-empty group list
        // exists.
        List<Object> groups = groupList(adapter);
        if (groups != null && !groups.isEmpty()) {
            if (containsOurItem(groups)) {
                return true;
            }
            // -1 when no group has items, the host settings uri or the MORE_SERVICES title.
            int index = pickGroup(groups);
            if (index < 0) {
                return false;
            }
            Object target = groups.get(index);
            // Groups are passed so the new item can copy the host settings icon.
            Object item = buildItem(FbaRuntime.context(), groups);
            if (item != null && append(target, item)) {
                FbaLog.i("[HD] 设置项写入卡片 " + index + "，卡片=" + describe(groups));
                if (rebind) {
                    try {
                        // Refreshes the single position equal to the group index; a failure here
                        // is only logged, and the item still counts as written.
                        Reflect.callMethod(adapter, "notifyItemChanged", index);
                    } catch (Throwable t) {
                        FbaLog.d("[HD] notifyItemChanged 失败: " + t);
                    }
                }
                return true;
            }
            return false;
        }
        List<Object> flat = flatItems(adapter);
        if (flat == null) {
            return false;
        }
        // Duplicate check keyed on the uri, so repeated calls add at most one item to this list.
        if (containsUri(flat, SETTINGS_URI)) {
            return true;
        }
        Object item = buildItem(FbaRuntime.context(), null);
        // If the list is unmodifiable, add throws, and the exception reaches the caller's catch
        // block.
        if (item != null && flat.add(item)) {
            FbaLog.i("[HD] 设置项写入平铺列表");
            if (rebind) {
                Reflect.tryCallMethod(adapter, "notifyDataSetChanged");
            } else {
                // Inside a bind the adapter can't be notified, so the new row is announced once
                // the pass is over.
                Handler handler = FbaRuntime.handler();
                if (handler != null) {
                    handler.post(() -> Reflect.tryCallMethod(adapter, "notifyDataSetChanged"));
                }
            }
            return true;
        }
        return false;
    }

    private static boolean containsOurItem(List<Object> groups) {
        for (Object group : groups) {
            List<Object> items = itemsOf(group);
            if (items != null && containsUri(items, SETTINGS_URI)) {
                return true;
            }
        }
        return false;
    }

    private static boolean containsUri(List<Object> items, String uri) {
        return MineEntryCore.containsUri(items, uri);
    }

    /**
     * 选一张放我们的卡：优先带宿主「设置」的；没有就找「更多服务」；再没有就最后一张非空的卡。
     */
    static int pickGroup(List<Object> groups) {
        // Three passes in order. Given [A, B with the host preference uri, C], the first pass
        // returns 1. Without such a group, the first group whose title contains MORE_SERVICES
        // wins; otherwise the last group with a non-empty item list, and -1 if none.
        List<Object> items;
        for (int i = 0; i < groups.size(); i++) {
            items = itemsOf(groups.get(i));
            if (items != null && containsUri(items, HOST_SETTINGS_URI)) {
                return i;
            }
        }
        for (int i = 0; i < groups.size(); i++) {
            if (titleOf(groups.get(i)).contains(MORE_SERVICES)) {
                return i;
            }
        }
        for (int i = groups.size() - 1; i >= 0; i--) {
            items = itemsOf(groups.get(i));
            if (items != null && !items.isEmpty()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used both to choose the target group and to find the icon to copy.
     */
    private static final String HOST_SETTINGS_URI = "bilibili://main/preference";
    private static final String MORE_SERVICES = "\u66f4\u591a\u670d\u52a1";

    private static boolean append(Object group, Object item) {
        List<Object> items = itemsOf(group);
        // The usual case: the item goes at the end of the group's existing list.
        if (items != null) {
            try {
                items.add(item);
                return true;
            } catch (Throwable t) {
                FbaLog.e("[HD] 追加设置项失败", t);
                return false;
            }
        }
        // No list could be read, so a one-element list is handed to the group's declared void
        // methods that take a List, trying each in turn until one returns without throwing.
        List<Object> fresh = new ArrayList<>();
        fresh.add(item);
        for (Method method : group.getClass().getDeclaredMethods()) {
            if (method.getReturnType() == void.class && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] == List.class) {
                try {
                    method.setAccessible(true);
                    method.invoke(group, fresh);
                    return true;
                } catch (Throwable ignored) {
                }
            }
        }
        return false;
    }

    private static Object buildItem(Context context, List<Object> groups) {
        // The icon is filled in afterwards: the host settings item's icon first, then a drawable
        // named ic_mine_setting in the host package; if neither exists the field is left as built.
        Object item = MineEntryCore.buildItem(context, ITEM, ITEM_TITLE, SETTINGS_URI, ITEM_ID);
        if (item == null) {
            return null;
        }
        int iconRes = hostSettingsIcon(groups);
        if (iconRes == 0) {
            // getIdentifier returns 0 when no resource has that name, and then iconResId is not
            // set.
            iconRes = context.getResources()
                    .getIdentifier("ic_mine_setting", "drawable", context.getPackageName());
        }
        if (iconRes != 0) {
            setField(item, "iconResId", iconRes);
        }
        return item;
    }

    /** 取宿主「设置」项的图标，让我们的项和它并排时不突兀。 */
    private static int hostSettingsIcon(List<Object> groups) {
        // Null on the flat path, where ensure passes no groups.
        if (groups == null) {
            return 0;
        }
        for (Object group : groups) {
            List<Object> items = itemsOf(group);
            if (items == null) {
                continue;
            }
            for (Object item : items) {
                if (HOST_SETTINGS_URI.equals(stringField(item, "uri"))) {
                    Object icon = field(item, "iconResId");
                    // Skips a missing or zero icon and keeps looking through later host settings
                    // items.
                    if (icon instanceof Integer && (Integer) icon != 0) {
                        return (Integer) icon;
                    }
                }
            }
        }
        return 0;
    }

    private static List<Field> allFields(Class<?> cls) {
        return MineEntryCore.allFields(cls);
    }

    private static Object read(Field field, Object instance) {
        return MineEntryCore.read(field, instance);
    }

    private static Object field(Object instance, String name) {
        return MineEntryCore.field(instance, name);
    }

    private static String stringField(Object instance, String name) {
        return MineEntryCore.stringField(instance, name);
    }

    private static void setField(Object instance, String name, Object value) {
        MineEntryCore.setField(instance, name, value);
    }
}
