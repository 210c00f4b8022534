package com.cyretix.bili.ads.ui;

import android.content.Context;

/** SKELETON - to be written (issue 5). */
public final class FbaSettings {
    public static void show(Context context) {
    }
}
