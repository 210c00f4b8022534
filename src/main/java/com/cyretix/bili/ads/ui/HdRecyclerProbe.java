/*
 * Hooks RecyclerView.setAdapter in the given class loader and, after each original call, logs the
 * view's resource entry name, the adapter's runtime class and its item count. Each adapter class
 * not seen before is dumped once: its fields, its declared method signatures, and the result of
 * each no-arg method declared to return exactly List, with up to four items. Two delayed dumps
 * then follow on the runtime handler. The log counter and the set of dumped names are static and
 * shared by every hooked call.
 */
package com.cyretix.bili.ads.ui;

import android.os.Handler;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.core.Reflect;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 观察 RecyclerView.setAdapter：记录 adapter 的真实类型，并对每个新 adapter 类
 * 一次性 dump 字段、方法签名和返回 List 的无参方法结果。
 */
final class HdRecyclerProbe {
    private static final String TAG = "[HD][RV]";
    /**
     * Number of adapters observed so far; observe stops once it exceeds 60, so at most 61 adapters
     * are logged (the check at 60 still passes, then the count becomes 61).
     */
    private static int logs;
    /**
     * Fully qualified names of adapter classes already dumped; entries are never removed, so each
     * class is dumped at most once per process.
     */
    private static final Set<String> dumped = new HashSet<>();

    private HdRecyclerProbe() {
    }

    static void hook(ClassLoader classLoader) {
        try {
            Class<?> recycler = Reflect.findClass("androidx.recyclerview.widget.RecyclerView", classLoader);
            Class<?> adapterClass = Reflect.findClass("androidx.recyclerview.widget.RecyclerView$Adapter", classLoader);
            Method setAdapter = recycler.getDeclaredMethod("setAdapter", adapterClass);
            // The original setAdapter runs first, so the adapter is attached before it is
            // inspected; its result is returned unchanged, and observe failures are logged rather
            // than thrown into the host.
            NativeHooks.hook("HdRecyclerProbe.setAdapter", setAdapter, chain -> {
                Object result = chain.proceed();
                try {
                    observe(chain.getThisObject(), chain.getArg(0));
                } catch (Throwable t) {
                    FbaLog.e(TAG + " observe failed", t);
                }
                return result;
            });
            FbaLog.i(TAG + " setAdapter 观察已安装");
        } catch (Throwable t) {
            FbaLog.e(TAG + " 安装失败", t);
        }
    }

    private static void dumpLater(Object adapter, long delay) {
        Handler handler = FbaRuntime.handler();
        // Without a handler both delayed dumps are skipped silently; a posted task keeps a
        // reference to the adapter until it runs.
        if (handler == null) return;
        handler.postDelayed(() -> {
            try {
                FbaLog.i(TAG + " late dump +" + delay + "ms count="
                        + Reflect.tryCallMethod(adapter, "getItemCount"));
                HdMineProbe.dumpFields(adapter, "lateAdapter", 0);
            } catch (Throwable t) {
                FbaLog.e(TAG + " late dump failed", t);
            }
        }, delay);
    }

    private static void observe(Object recyclerView, Object adapter) {
        if (adapter == null || logs > 60) return;

        // Stays "?" when the id cannot be resolved, for example when getResourceEntryName throws
        // for a view without an id; any such failure is swallowed.
        String id = "?";
        try {
            Object idObj = Reflect.callMethod(recyclerView, "getId");
            if (idObj instanceof Integer) {
                Object res = Reflect.callMethod(recyclerView, "getResources");
                id = String.valueOf(Reflect.callMethod(res, "getResourceEntryName", idObj));
            }
        } catch (Throwable ignored) {
        }

        Object count = Reflect.tryCallMethod(adapter, "getItemCount");
        logs++;
        FbaLog.i(TAG + " id=" + id + " adapter=" + adapter.getClass().getName()
                + " count=" + (count instanceof Integer ? (Integer) count : -1));

        // Classes ending in this suffix are only counted and logged, never dumped or added to the
        // set.
        if (adapter.getClass().getName().endsWith("ui.main.mine.b")) return; // 已知，跳过
        if (dumped.contains(adapter.getClass().getName())) return;
        dumped.add(adapter.getClass().getName());

        // 一次性 dump：字段 + 方法签名 + 返回 List 的无参方法
        HdMineProbe.dumpFields(adapter, "adapter[" + adapter.getClass().getSimpleName() + "]", 0);
        for (Method m : adapter.getClass().getDeclaredMethods()) {
            StringBuilder sig = new StringBuilder(TAG).append("   method ").append(m.getName()).append('(');
            Class<?>[] params = m.getParameterTypes();
            for (int i = 0; i < params.length; i++) {
                if (i > 0) sig.append(',');
                sig.append(params[i].getSimpleName());
            }
            FbaLog.i(sig.append(") -> ").append(m.getReturnType().getSimpleName()).toString());
        }

        // 1.5s 和 4s 后再各 dump 一次
        dumpLater(adapter, 1500);
        dumpLater(adapter, 4000);

        // 调用无参且返回 List 的方法，打印结果及前几个 item
        for (Method m : adapter.getClass().getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            // The return type must be exactly List, so methods declared as ArrayList or Collection
            // are skipped; an invocation failure skips only that method.
            if (p.length != 0 || m.getReturnType() != List.class) continue;
            try {
                m.setAccessible(true);
                Object listVal = m.invoke(adapter);
                FbaLog.i(TAG + "   accessor " + m.getName() + "() -> " + HdMineProbe.describe(listVal));
                if (listVal instanceof List) {
                    List<?> list = (List<?>) listVal;
                    for (int i = 0; i < Math.min(list.size(), 4); i++) {
                        FbaLog.i(TAG + "     item[" + i + "] " + HdMineProbe.describeItem(list.get(i)));
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }
}
