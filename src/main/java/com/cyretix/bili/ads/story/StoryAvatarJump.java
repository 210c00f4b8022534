/*
 * Binds a story item's owner mid to the avatar view in that item's view tree, and turns a tap on
 * that view into a launch of the owner's space page. attach() searches the item root for an
 * avatar. It tries an ImageView matched by id entry name or content description first, then any
 * matching view. It stores the binding in BOUND, keyed by the chosen target view, and in LATEST.
 * install() hooks View.dispatchTouchEvent: the hook looks for a BOUND entry among up to eight
 * ancestors, falls back to LATEST's screen hit test, and launches on a DOWN/UP pair that moves
 * less than 30 px.
 */
package com.cyretix.bili.ads.story;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyretix.bili.ads.core.NativeHooks;
import com.cyretix.bili.ads.ui.FbaLog;
import com.cyretix.bili.ads.ui.FbaPrefs;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicReference;

/** Opens the UP profile when tapping the native story avatar. */
final class StoryAvatarJump {

    /**
     * Substrings checked against the lowercased resource entry name of a view's id in
     * looksLikeAvatar; any one hit counts as an avatar.
     */
    private static final String[] AVATAR_IDS = {
            "avatar",
            "author_avatar",
            "up_avatar",
            "face"
    };
    /**
     * Weak keys let a target view that is no longer referenced elsewhere drop its binding; writes
     * synchronize on the map itself.
     */
    private static final Map<View, AvatarBinding> BOUND = new WeakHashMap<>();
    /**
     * Newest binding, which also holds its target view, so a touch on a view with no bound
     * ancestor can still be hit-tested against that avatar's screen rectangle.
     */
    private static final AtomicReference<AvatarBinding> LATEST = new AtomicReference<>();
    /**
     * Wall-clock time of the last candidate dump, used to allow at most one dump every 10 seconds.
     */
    private static long lastDumpAt;

    /**
     * Set only after the hook call returns, so a failed install is attempted again on the next
     * install() call.
     */
    private static boolean hooked;

    private StoryAvatarJump() { }

    static void install() {
        if (hooked) return;
        try {
            NativeHooks.hook("StoryAvatarJump.Touch", NativeHooks.method(View.class, "dispatchTouchEvent", MotionEvent.class),
                    chain -> {
                Object thisObject = chain.getThisObject();
                Object arg = chain.getArg(0);
                // Receivers that are not Views and arguments that are not MotionEvents pass
                // through untouched.
                if (!(thisObject instanceof View) || !(arg instanceof MotionEvent)) return chain.proceed();
                View target = (View) thisObject;
                MotionEvent event = (MotionEvent) arg;
                // The ancestor lookup comes first; LATEST is used only when no view within eight
                // levels is bound and the raw point lies inside the latest avatar's padded
                // rectangle.
                AvatarBinding binding = bindingNear(target);
                AvatarBinding latest = LATEST.get();
                if (binding == null && latest != null && latest.isAvatarPoint(target, event.getRawX(), event.getRawY())) {
                    binding = latest;
                }
                // The preference is read on every event, so switching it off stops jumps at once,
                // even for views already bound.
                if (binding == null || !FbaPrefs.storyAvatarJump()) return chain.proceed();
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    // Raw screen coordinates are stored on the binding because the hook runs for
                    // each view along the dispatch path, and those views have different local
                    // frames.
                    binding.downX = event.getRawX();
                    binding.downY = event.getRawY();
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getRawX() - binding.downX) < 30f
                        && Math.abs(event.getRawY() - binding.downY) < 30f) {
                    // Reached only for an UP within 30 px of the DOWN on both axes: DOWN (100,200)
                    // then UP (120,215) counts, UP (135,200) does not.
                    Activity activity = binding.activity.get();
                    if (activity != null) {
                        openSpace(activity, binding.mid);
                        // Returning true consumes the UP, so the original view never handles the
                        // click; if the activity has been collected, the event proceeds normally.
                        return true;
                    }
                }
                return chain.proceed();
            });
            hooked = true;
            FbaLog.i("story avatar jump touch hook installed");
        } catch (Throwable t) {
            FbaLog.w("story avatar jump touch hook failed: " + t);
        }
    }

    /**
     * Checks the view itself plus up to seven ancestors and returns the first bound one; it stops
     * early when a parent is not a View, such as the view root.
     */
    private static AvatarBinding bindingNear(View view) {
        View current = view;
        for (int i = 0; i < 8 && current != null; i++) {
            AvatarBinding binding = BOUND.get(current);
            if (binding != null) return binding;
            current = current.getParent() instanceof View ? (View) current.getParent() : null;
        }
        return null;
    }

    static void attach(Activity activity, ViewGroup root, Object item) {
        // Does nothing when the preference is off, any argument is null, or the owner mid is
        // missing or not positive.
        if (activity == null || root == null || item == null || !FbaPrefs.storyAvatarJump()) return;
        long mid = ownerMid(item);
        if (mid <= 0) {
            FbaLog.w("story avatar jump: owner.mid unavailable on " + item.getClass().getName());
            return;
        }

        View avatar = findAvatar(root, 0);
        // The ImageView search (depth 5) runs before the looser any-view search (depth 8), so a
        // matching image is preferred.
        if (avatar == null) avatar = findAvatarContainer(root, 0);
        if (avatar == null) {
            FbaLog.w("story avatar jump: no avatar view, root=" + root.getClass().getName());
            // Logs the item tree so the real avatar's id and description can be read later;
            // limited to one dump per 10 seconds.
            dumpCandidateViews(root, 0, 0);
            return;
        }
        View target = avatarTarget(avatar);

        synchronized (BOUND) {
            // The BOUND entry needs no view reference, since lookup is by key; LATEST gets its own
            // instance holding the target for isAvatarPoint, and each attach replaces it.
            BOUND.put(target, new AvatarBinding(activity, mid));
        }
        LATEST.set(new AvatarBinding(activity, mid, target));
        // A clickable target claims the DOWN and so keeps receiving the rest of the gesture.
        target.setClickable(true);
        FbaLog.d("story avatar jump attached: mid=" + mid + " view=" + target.getClass().getName()
                + " bounds=" + screenBounds(target));
    }

    private static long ownerMid(Object item) {
        Object owner = StoryView.fieldValue(item, "owner");
        Object mid = StoryView.fieldValue(owner, "mid");
        // Any value of item.owner.mid that is not a Number, null included, yields -1, which attach
        // rejects.
        return mid instanceof Number ? ((Number) mid).longValue() : -1L;
    }

    /**
     * Depth-first search in child order, limited to depth 5; it enters only visible, laid-out,
     * shown views and returns the first ImageView that looks like an avatar.
     */
    private static View findAvatar(View view, int depth) {
        if (view == null || depth > 5 || view.getVisibility() != View.VISIBLE
                || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.isShown()) {
            return null;
        }
        if (view instanceof ImageView && looksLikeAvatar(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAvatar(group.getChildAt(i), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Same traversal as findAvatar, but it goes down to depth 8 and accepts any view type.
     */
    private static View findAvatarContainer(View view, int depth) {
        if (view == null || depth > 8 || view.getVisibility() != View.VISIBLE
                || view.getWidth() <= 0 || view.getHeight() <= 0 || !view.isShown()) {
            return null;
        }
        if (looksLikeAvatar(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findAvatarContainer(group.getChildAt(i), depth + 1);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Matches when the id's entry name contains an AVATAR_IDS key, ignoring case, or when the
     * content description contains the avatar keyword; ids with no resource entry fall through to
     * the description check.
     */
    private static boolean looksLikeAvatar(View view) {
        int id = view.getId();
        if (id != View.NO_ID) {
            try {
                String entry = view.getResources().getResourceEntryName(id);
                if (entry != null) {
                    String lower = entry.toLowerCase();
                    for (String key : AVATAR_IDS) if (lower.contains(key)) return true;
                }
            } catch (Throwable ignored) { }
        }
        Object desc = view.getContentDescription();
        return desc != null && desc.toString().contains("头像");
    }

    /**
     * Returns the highest avatar-looking view among the found view and its next two ancestors.
     * However, if the immediate parent is laid out and at most twice the image's width and height
     * (for example a 100x100 frame around a 60x60 image), that parent is returned instead.
     */
    private static View avatarTarget(View image) {
        View target = image;
        View current = image;
        for (int i = 0; i < 3; i++) {
            if (looksLikeAvatar(current)) target = current;
            if (!(current.getParent() instanceof View)) break;
            current = (View) current.getParent();
        }
        View parent = image.getParent() instanceof View ? (View) image.getParent() : null;
        if (parent != null && parent.getWidth() > 0
                && parent.getWidth() <= image.getWidth() * 2
                && parent.getHeight() <= image.getHeight() * 2) {
            return parent;
        }
        return target;
    }

    private static void dumpCandidateViews(View view, int depth, int index) {
        // Each child's index is the parent's index plus its position plus one, so the third child
        // (i=2) of a node at index 10 gets 13; nodes deeper than 5 or at index 60 or more are
        // skipped along with their subtrees.
        if (depth > 5 || index >= 60) return;
        // Rate-limit whole dumps, not the individual nodes of one dump
        if (depth == 0) {
            if (System.currentTimeMillis() - lastDumpAt < 10_000) return;
            lastDumpAt = System.currentTimeMillis();
        }
        Object desc = view.getContentDescription();
        String id;
        try {
            int viewId = view.getId();
            // Views without an id, or whose id has no entry name, log an empty id.
            id = viewId == View.NO_ID ? "" : view.getResources().getResourceEntryName(viewId);
        } catch (Throwable ignored) {
            id = "";
        }
        FbaLog.i("story avatar candidate: depth=" + depth + " class=" + view.getClass().getName()
                + " id=" + id + " desc=" + desc + " size=" + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dumpCandidateViews(group.getChildAt(i), depth + 1, index + i + 1);
            }
        }
    }

    /**
     * Formats the view's screen left,top followed by widthxheight, for the attach log.
     */
    private static String screenBounds(View view) {
        if (view == null) return "null";
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return loc[0] + "," + loc[1] + "," + view.getWidth() + "x" + view.getHeight();
    }

    private static void openSpace(Activity activity, long mid) {
        try {
            // Restricting the intent to the host's own package keeps other apps from resolving the
            // link; failures such as no matching activity are only logged.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bilibili://space/" + mid));
            intent.setPackage(activity.getPackageName());
            activity.startActivity(intent);
            FbaLog.i("story avatar jump: mid=" + mid);
        } catch (Throwable t) {
            FbaLog.w("story avatar jump failed: " + t);
        }
    }

    /**
     * Weak references keep a binding from holding the activity or view alive; downX/downY carry
     * the DOWN position over to the matching UP.
     */
    private static final class AvatarBinding {
        final WeakReference<Activity> activity;
        final WeakReference<View> avatar;
        final long mid;
        float downX;
        float downY;

        AvatarBinding(Activity activity, long mid) {
            this(activity, mid, null);
        }

        AvatarBinding(Activity activity, long mid, View avatar) {
            this.activity = new WeakReference<>(activity);
            this.mid = mid;
            this.avatar = new WeakReference<>(avatar);
        }

        /**
         * Requires the avatar to be attached and partly visible, and the touch to fall inside its
         * visible rect grown by 12 px per side. The touched view's screen origin must also lie
         * within that rect's width and height of the avatar's origin. For example, a visible rect
         * 0..100 grows to -12..112 (width 124), so a touch at (110,50) passes.
         */
        boolean isAvatarPoint(View touched, float rawX, float rawY) {
            View view = avatar.get();
            if (view == null || !view.isAttachedToWindow()) return false;
            Rect rect = new Rect();
             if (!view.getGlobalVisibleRect(rect)) return false;
             rect.inset(-12, -12);
             if (!rect.contains((int) rawX, (int) rawY)) return false;
             int[] avatarLoc = new int[2];
             int[] touchLoc = new int[2];
             view.getLocationOnScreen(avatarLoc);
             touched.getLocationOnScreen(touchLoc);
             return Math.abs(avatarLoc[0] - touchLoc[0]) <= rect.width()
                     && Math.abs(avatarLoc[1] - touchLoc[1]) <= rect.height();
         }
     }
 }
