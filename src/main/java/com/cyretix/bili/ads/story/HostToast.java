package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.widget.Toast;

import com.cyretix.bili.ads.ui.FbaLog;

/**
 * 在宿主 Activity 里弹一条短 Toast（切到主线程）；Activity 为空或正在结束时不弹。
 */
final class HostToast {

    private HostToast() { }

    static void show(final Activity activity, final String text) {
        // A null or finishing Activity gets no toast.
        if (activity == null || activity.isFinishing()) return;
        // runOnUiThread runs at once on the main thread and posts from any other thread.
        activity.runOnUiThread(() -> {
            try {
                // A failed toast is logged at debug level and dropped, so it never breaks the
                // caller.
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            } catch (Throwable t) {
                FbaLog.d("host toast failed: " + t);
            }
        });
    }
}
