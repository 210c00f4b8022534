/*
 * Shared runtime helpers: an ordered record of hook-step results, lazy resolution of the
 * application Context through Host and then ActivityThread by reflection, main-thread scheduling
 * through one lazily created Handler, and reflective lookup of the top Activity and top window
 * root. whenReady and announce poll on that Handler until context() succeeds, then hand the
 * context to FbaPrefs or read the boot-toast switch from it. announce reports the summary built
 * from mark calls, so only steps marked before its runnable fires are included. Failures are
 * swallowed and become null, an empty string or a log line.
 */
package com.cyretix.bili.ads.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cyretix.bili.ads.core.Host;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行期公共工具：hook 状态追踪、主线程调度、进程与 Context 获取、顶层 Activity/窗口定位。
 *
 * <p>失败时降级（返回 null / 静默）。
 */
public final class FbaRuntime {

    public static final String TAG = "FuckBiliAds";

    /**
     * LinkedHashMap keeps first-insertion order, so summary lists steps in the order first marked;
     * marking a tag again changes its value without moving it. Guarded by synchronizing on the map
     * itself.
     */
    private static final Map<String, Boolean> STATUS = new LinkedHashMap<>();
    /**
     * Read and written only inside the announce runnable, which runs on the main Handler.
     */
    private static boolean announced;
    /**
     * Volatile so a Handler created on one thread is seen by others; it always wraps the main
     * looper.
     */
    private static volatile Handler mainHandler;
    private static Context application;

    private FbaRuntime() {}

    // ===================================================== 应用生命周期 / Context

    /** 记录 Application Context（仅首次生效）。 */
    public static void init(Context ctx) {
        // First non-null call wins and later ones are ignored, unlike FbaPrefs.init, which
        // overwrites.
        if (ctx != null && application == null) {
            application = ctx.getApplicationContext();
        }
    }

    /**
     * 在主线程等待 context 可用后加载偏好并执行 {@code task}。
     * 每 200ms 重试一次，最多 25 次；超时仍无 context 时直接执行。
     */
    public static void whenReady(final Runnable task) {
        // Without a main looper the task runs at once on the caller's thread, and FbaPrefs gets no
        // context from here.
        Handler h = handler();
        if (h == null) {
            task.run();
            return;
        }
        h.post(new Runnable() {
            private int attempts;

            @Override
            public void run() {
                Context c = context();
                // The counter only moves while the context is missing: runs 1 to 25 compare 0 to
                // 24 and reschedule, so there are up to 25 retries 200 ms apart (about 5 s) before
                // the 26th run gives up and runs the task without a context.
                if (c != null || attempts++ >= 25) {
                    // Only a found context is passed on; otherwise FbaPrefs keeps relying on its
                    // own lookup.
                    if (c != null) FbaPrefs.init(c);
                    task.run();
                } else {
                    Handler hh = handler();
                    if (hh != null) hh.postDelayed(this, 200);
                    else task.run();
                }
            }
        });
    }

    /**
     * 取 Application Context（用于 SharedPreferences / 资源等）。
     * 未初始化时依次尝试 Host.currentApplication() 与 ActivityThread.currentApplication()。
     */
    public static Context context() {
        // Once resolved, the context is cached here and both reflective lookups are skipped.
        if (application != null) return application;
        try {
            Context host = Host.currentApplication();
            if (host != null)
                return application = host.getApplicationContext();
        } catch (Throwable ignored) {}
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method m = at.getDeclaredMethod("currentApplication");
            m.setAccessible(true);
            Object app = m.invoke(null);
            // currentApplication can return null early in startup; application then stays null and
            // the next call tries again.
            if (app instanceof Context)
                application = ((Context) app).getApplicationContext();
        } catch (Throwable ignored) {}
        return application;
    }

    /** 当前进程名；反射不可用返回空串。 */
    public static String processName() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            Method m = at.getDeclaredMethod("currentProcessName");
            m.setAccessible(true);
            Object n = m.invoke(null);
            // A null name from the framework becomes "" so callers can call isEmpty and equals
            // without a null check.
            return n == null ? "" : String.valueOf(n);
        } catch (Throwable t) {
            return "";
        }
    }

    // ===================================================== Hook 状态追踪

    /** 记录某一步 hook 的成败。 */
    public static void mark(String tag, boolean ok) {
        synchronized (STATUS) {
            STATUS.put(tag, ok);
        }
        // Logging happens after the lock is released, so a slow log call does not block other
        // marks.
        FbaLog.i((ok ? "[HOOK OK] " : "[HOOK FAIL] ") + tag);
    }

    /** 某一步是否已登记为成功（false=未登记或失败）。 */
    public static boolean ok(String tag) {
        synchronized (STATUS) {
            Boolean v = STATUS.get(tag);
            // Null-checks before unboxing, so an unknown tag reads as false rather than throwing.
            return v != null && v;
        }
    }

    /** 所有已 mark 的步骤摘要，如 "A✓ B✓ C✗"。 */
    public static String summary() {
        StringBuilder sb = new StringBuilder();
        synchronized (STATUS) {
            for (Map.Entry<String, Boolean> e : STATUS.entrySet()) {
                if (sb.length() > 0) sb.append(' ');
                // Example: A marked ok then B marked failed produces "A✓ B✗".
                sb.append(e.getKey()).append(e.getValue() ? "✓" : "✗");
            }
        }
        return sb.length() == 0 ? "未执行" : sb.toString();
    }

    /** 已 mark 的步骤全部成功才返回 true。 */
    public static boolean allOk() {
        synchronized (STATUS) {
            for (Boolean v : STATUS.values()) if (!v) return false;
            // With no marks the result is false, so "nothing ran" never counts as all ok.
            return !STATUS.isEmpty();
        }
    }

    /**
     * 调度一次延迟的启动提示。context 尚不可用时每 500ms 重试，最多 20 次。
     * 每进程只提示一次；非主进程只记日志。
     */
    public static void announce(long delayMs) {
        try {
            Handler h = handler();
            if (h == null) {
                FbaLog.w("[BOOT] no main looper, cannot announce");
                return;
            }
            h.postDelayed(new Runnable() {
                private int attempts;

                @Override
                public void run() {
                    Context c = context();
                    Handler hh = handler();
                    // The first run comes after delayMs; while the context is missing it retries
                    // up to 20 more times 500 ms apart, and gives up earlier if the Handler is
                    // gone.
                    if (c == null && attempts++ < 20 && hh != null) {
                        hh.postDelayed(this, 500);
                        return;
                    }
                    if (c == null) {
                        FbaLog.w("[BOOT] no context, cannot announce");
                        return;
                    }
                    String proc = processName();
                    String pkg = c.getPackageName();
                    // An unreadable process name is treated as the main process, so a failed
                    // lookup does not suppress the toast.
                    boolean isMain = proc.isEmpty() || proc.equals(pkg);
                    FbaLog.i("[BOOT] process=" + proc + " main=" + isMain + " status=" + summary());
                    if (isMain && !announced) {
                        // Set before the switch is checked, so a later announce in this process
                        // never toasts even if the switch was off the first time.
                        announced = true;
                        if (FbaPrefs.bootToast()) {
                            toast(c, "FuckBiliAds 已加载 · " + summary());
                        }
                    }
                }
            }, delayMs);
        } catch (Throwable t) {
            FbaLog.e("announce failed", t);
        }
    }

    /** 立即在当前进程显示一条 Toast 并记日志。 */
    public static void toastNow(String text) {
        Context c = context();
        if (c != null) {
            toast(c, text);
            FbaLog.i("[TOAST] " + text);
        }
    }

    /**
     * Off the main thread the toast is posted to the main Handler; on it, or with no Handler, it
     * is shown directly. Any failure, including from Toast itself, is only logged or ignored.
     */
    private static void toast(final Context c, final String text) {
        try {
            Runnable show = () -> {
                try {
                    Toast.makeText(c, text, Toast.LENGTH_LONG).show();
                } catch (Throwable t) {
                    Log.d(TAG, "toast failed: " + t);
                }
            };
            Handler h = handler();
            if (h != null && Looper.myLooper() != Looper.getMainLooper()) h.post(show);
            else show.run();
        } catch (Throwable ignored) {}
    }

    // ===================================================== 顶层 Activity / 窗口

    /** 当前最顶层 Activity（靠 ActivityThread.mActivities，失败返回 null）。 */
    public static Activity topActivity() {
        try {
            Class<?> atClz = Class.forName("android.app.ActivityThread");
            Method currentAt = atClz.getDeclaredMethod("currentActivityThread");
            currentAt.setAccessible(true);
            Object at = currentAt.invoke(null);
            if (at == null) return null;
            Field actsF = atClz.getDeclaredField("mActivities");
            actsF.setAccessible(true);
            Object acts = actsF.get(at);
            if (!(acts instanceof Map)) return null;
            Activity best = null;
            // Returns the first record whose paused field is false; failing that, the first
            // non-finishing activity in the map's iteration order.
            for (Object rec : ((Map<?, ?>) acts).values()) {
                Object a = member(rec, "activity");
                if (!(a instanceof Activity) || ((Activity) a).isFinishing()) continue;
                Object paused = member(rec, "paused");
                // Boolean.FALSE.equals treats a missing field (null) as paused rather than
                // failing.
                if (Boolean.FALSE.equals(paused)) return (Activity) a;
                if (best == null) best = (Activity) a;
            }
            return best;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 当前最顶层可见窗口的根 View。优先 WindowManagerGlobal，回落 topActivity。 */
    public static ViewGroup topWindow() {
        try {
            Class<?> wmgClz = Class.forName("android.view.WindowManagerGlobal");
            Method getInst = wmgClz.getDeclaredMethod("getInstance");
            getInst.setAccessible(true);
            Object wmg = getInst.invoke(null);
            Field viewsF = wmgClz.getDeclaredField("mViews");
            viewsF.setAccessible(true);
            Object views = viewsF.get(wmg);
            if (views instanceof List) {
                List<?> list = (List<?>) views;
                // Walks from the end of the list, so the most recently added root that is a shown
                // ViewGroup wins.
                for (int i = list.size() - 1; i >= 0; i--) {
                    Object root = list.get(i);
                    if (root instanceof ViewGroup && ((View) root).isShown())
                        return (ViewGroup) root;
                }
            }
        } catch (Throwable ignored) {}
        Activity top = topActivity();
        if (top != null) {
            try {
                // A decor view that is not a ViewGroup, or a missing window, throws and ends in
                // null.
                return (ViewGroup) top.getWindow().getDecorView();
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Looks up the field on each class up to Object because it may be declared on a superclass;
     * null means obj is null, no class declares the field, or the field holds null.
     */
    private static Object member(Object obj, String name) {
        if (obj == null) return null;
        Class<?> clz = obj.getClass();
        while (clz != null && clz != Object.class) {
            try {
                Field f = clz.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Throwable ignored) {}
            clz = clz.getSuperclass();
        }
        return null;
    }

    // ===================================================== 主线程调度

    /** 在主线程执行 r（已是主线程直接执行）。 */
    public static void onMain(Runnable r) {
        Handler h = handler();
        // With no Handler the runnable falls back to running on the caller's thread.
        if (h != null && Looper.myLooper() != Looper.getMainLooper()) h.post(r);
        else r.run();
    }

    public static Handler handler() {
        // Created lazily on first use; if the main looper is unavailable this stays null and later
        // calls try again.
        if (mainHandler == null) {
            try {
                Looper l = Looper.getMainLooper();
                if (l != null) mainHandler = new Handler(l);
            } catch (Throwable ignored) {}
        }
        return mainHandler;
    }
}
