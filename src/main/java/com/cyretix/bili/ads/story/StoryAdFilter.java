package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.view.ViewGroup;

/** SKELETON - to be written (issue 4). */
final class StoryAdFilter {
    static boolean install(ClassLoader loader) {
        return false;
    }

    static boolean passAllowed(long now, long startedAt, long lastPruneAt, long windowMs, long intervalMs) {
        return false;
    }

    static void pruneAhead(Activity activity, ViewGroup recycler, int pos) {
    }

    static void forget(Activity activity) {
    }
}
