package com.cyretix.bili.ads.story;

import android.app.Activity;

/** SKELETON - to be written (issue 4). */
final class HostToast {
    static void show(Activity activity, String text) {
    }
}
