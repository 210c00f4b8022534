/*
 * Detects that the stored module code differs from 10401, records the new code, shows a toast on
 * the main thread, and then relaunches the host's launcher activity after PROMPT_MS so the host
 * restarts in a fresh task.
 */
package com.cyretix.bili.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.cyretix.bili.ads.core.Host;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

final class UpdateRestart {
    /**
     * Delay between showing the toast and restarting, giving four seconds to read it.
     */
    private static final long PROMPT_MS = 4000L;

    private UpdateRestart() {
    }

    static void check(Context context) {
        if (context == null) {
            return;
        }
        int previous = FbaPrefs.lastModuleCode();
        if (previous == 10401) {
            return;
        }
        // The code is stored before anything is scheduled, so the restart is attempted only once
        // per code change, even if it later fails.
        FbaPrefs.setLastModuleCode(10401);
        FbaLog.i("[RESTART] module " + (previous == 0 ? "first run" : previous + " -> 10401")
                + ", restarting host");

        // A main-looper handler runs the toast and the activity start on the UI thread, whatever
        // thread calls check.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> Toast.makeText(context, "模块已更新，需要重启哔哩哔哩", Toast.LENGTH_LONG).show());
        handler.postDelayed(() -> restart(context), PROMPT_MS);
    }

    private static void restart(Context context) {
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(Host.packageName());
            if (intent == null) {
                FbaLog.w("[RESTART] launcher intent unavailable");
                return;
            }
            // NEW_TASK is required when starting from a non-activity context, and CLEAR_TASK
            // finishes the existing task so the host restarts from its launcher activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            FbaLog.i("[RESTART] host task restarted");
        } catch (Throwable t) {
            FbaLog.w("[RESTART] restart failed: " + t);
        }
    }
}
