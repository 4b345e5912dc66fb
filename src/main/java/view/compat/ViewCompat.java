/*
 * Static View helpers that pick the platform API by Build.VERSION.SDK_INT and fall back on older
 * releases. Below 21, transition names are kept in a static weak map; below 19, attachment is
 * judged by the window token; below 16, overlapping rendering is reported as true.
 * UnhandledKeyEventManager routes key events to UnhandledKeyListener lists stored as view tags,
 * and is used only below API 28. On key down, dispatchKeyEvent searches from the root for a view
 * whose listener consumes the event and records it under the key code. dispatchPendingKey then
 * sends later events with that key code straight to the recorded view.
 */
package view.compat;

import android.os.Build;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import a.b.a.a_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ViewCompat {
    /**
     * Used only below API 21. Its weak keys let views be collected without being removed.
     */
    private static WeakHashMap<View, String> sTransitionNames = null;

    static {
        new AtomicInteger(1);
    }

    /**
     * One manager per root view, stored as a tag on that view under
     * a_2.tag_unhandled_key_event_manager.
     */
    static class UnhandledKeyEventManager {
        /**
         * Static list shared by every manager, locked on itself while it is read. Cleared
         * references are pruned in updateViewsWithListeners.
         */
        private static final ArrayList<WeakReference<View>> attachedViews = new ArrayList<>();
        /**
         * Maps a key code to the view that consumed its down event; it is created lazily by
         * getPendingViews.
         */
        private SparseArray<WeakReference<View>> pendingViews = null;
        /**
         * The last event dispatchPendingKey saw, held weakly, so that the same event object is not
         * handled twice.
         */
        private WeakReference<KeyEvent> lastEvent = null;
        /**
         * Views from attachedViews plus all of their View ancestors. findViewForKey skips any
         * subtree whose root is not in this map.
         */
        private WeakHashMap<View, Boolean> viewsWithListeners = null;

        UnhandledKeyEventManager() {
        }

        /**
         * The first call creates a manager and stores it on the view; later calls return that same
         * instance.
         */
        static UnhandledKeyEventManager getManager(View v) {
            UnhandledKeyEventManager manager = (UnhandledKeyEventManager) v.getTag(a_2.tag_unhandled_key_event_manager);
            if (manager != null) {
                return manager;
            }
            manager = new UnhandledKeyEventManager();
            v.setTag(a_2.tag_unhandled_key_event_manager, manager);
            return manager;
        }

        private SparseArray<WeakReference<View>> getPendingViews() {
            if (this.pendingViews == null) {
                this.pendingViews = new SparseArray<>();
            }
            return this.pendingViews;
        }

        /**
         * Depth-first search that returns the first view whose listeners consume the event. For a
         * group with children A then B, B's subtree is searched before A's, and the group itself
         * only if neither consumes. Returns null when the map is empty or unset.
         */
        private View findViewForKey(View root, KeyEvent event) {
            if (this.viewsWithListeners == null || !this.viewsWithListeners.containsKey(root)) {
                return null;
            }
            View target;
            // Children are tried last-to-first before the view itself.
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    target = findViewForKey(group.getChildAt(i), event);
                    if (target != null) {
                        return target;
                    }
                }
            }
            if (dispatchToListeners(root, event)) {
                return root;
            }
            return null;
        }

        /**
         * Rebuilt on every key down. The loop walks from the end so that removing index i does not
         * shift entries not yet visited. With an empty attachedViews, the map stays empty or null,
         * and no view is found.
         */
        private void updateViewsWithListeners() {
            if (this.viewsWithListeners != null) {
                this.viewsWithListeners.clear();
            }
            if (!attachedViews.isEmpty()) {
                synchronized (attachedViews) {
                    if (this.viewsWithListeners == null) {
                        this.viewsWithListeners = new WeakHashMap();
                    }
                    for (int i = attachedViews.size() - 1; i >= 0; i--) {
                        View v = (View) ((WeakReference) attachedViews.get(i)).get();
                        if (v == null) {
                            attachedViews.remove(i);
                        } else {
                            this.viewsWithListeners.put(v, Boolean.TRUE);
                            ViewParent p = v.getParent();
                            while (p instanceof View) {
                                this.viewsWithListeners.put((View) p, Boolean.TRUE);
                                p = p.getParent();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Listeners are tried from the last index to the first, stopping at the first one that
         * returns true.
         */
        private boolean dispatchToListeners(View v, KeyEvent e) {
            ArrayList<UnhandledKeyListener> listeners = (ArrayList) v.getTag(a_2.tag_unhandled_key_listeners);
            if (listeners != null) {
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (((UnhandledKeyListener) listeners.get(i)).onUnhandledKeyEvent(v, e)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns true whenever a view is recorded for the key code, even if that view was
         * collected or detached and so received nothing.
         */
        boolean dispatchPendingKey(KeyEvent event) {
            // The same event object arriving again is reported as not handled.
            if (this.lastEvent != null && this.lastEvent.get() == event) {
                return false;
            }
            this.lastEvent = new WeakReference(event);
            WeakReference<View> viewRef = null;
            SparseArray<WeakReference<View>> pendingViews = getPendingViews();
            // Action 1 is ACTION_UP, which removes the entry so the next press starts afresh;
            // other actions look it up and leave it in place. For example, a down on key 66
            // records view V, and the up for 66 then reaches V, is removed, and returns true.
            if (event.getAction() == 1) {
                int idx = pendingViews.indexOfKey(event.getKeyCode());
                if (idx >= 0) {
                    viewRef = (WeakReference) pendingViews.valueAt(idx);
                    pendingViews.removeAt(idx);
                }
            }
            if (viewRef == null) {
                viewRef = (WeakReference) pendingViews.get(event.getKeyCode());
            }
            if (viewRef != null) {
                View v = (View) viewRef.get();
                if (v != null && ViewCompat.isAttachedToWindow(v)) {
                    dispatchToListeners(v, event);
                }
                return true;
            }
            return false;
        }

        boolean dispatchKeyEvent(View root, KeyEvent event) {
            // Action 0 is ACTION_DOWN; the listener map is rebuilt only then, and a consumer is
            // recorded only then.
            if (event.getAction() == 0) {
                updateViewsWithListeners();
            }
            View consumer = findViewForKey(root, event);
            if (event.getAction() == 0) {
                int keyCode = event.getKeyCode();
                // Modifier keys are never recorded, so their later events are not routed by
                // dispatchPendingKey.
                if (!(consumer == null || KeyEvent.isModifierKey(keyCode))) {
                    getPendingViews().put(keyCode, new WeakReference(consumer));
                }
            }
            return consumer != null;
        }
    }

    public interface UnhandledKeyListener {
        boolean onUnhandledKeyEvent(View view, KeyEvent keyEvent);
    }

    /**
     * Returns null below API 21 when no name was ever set for the view.
     */
    public static String getTransitionName(View view) {
        if (Build.VERSION.SDK_INT >= 21) {
            return view.getTransitionName();
        }
        return sTransitionNames == null ? null : (String) sTransitionNames.get(view);
    }

    public static void setTransitionName(View view, String transitionName) {
        if (Build.VERSION.SDK_INT >= 21) {
            view.setTransitionName(transitionName);
            return;
        }
        if (sTransitionNames == null) {
            sTransitionNames = new WeakHashMap();
        }
        sTransitionNames.put(view, transitionName);
    }

    /**
     * Pre runs the full search from v, and Post only routes to views recorded earlier; both return
     * false on API 28 and above.
     */
    static boolean dispatchUnhandledKeyPre(View v, KeyEvent event) {
        return Build.VERSION.SDK_INT >= 28 ? false : UnhandledKeyEventManager.getManager(v).dispatchKeyEvent(v, event);
    }

    static boolean dispatchUnhandledKeyPost(View v, KeyEvent event) {
        return Build.VERSION.SDK_INT >= 28 ? false : UnhandledKeyEventManager.getManager(v).dispatchPendingKey(event);
    }

    /**
     * Below API 19, a non-null window token is taken as the sign that the view is attached.
     */
    public static boolean isAttachedToWindow(View v) {
        if (Build.VERSION.SDK_INT >= 19) {
            return v.isAttachedToWindow();
        }
        return v.getWindowToken() != null;
    }

    public static boolean hasOverlappingRendering(View v) {
        if (Build.VERSION.SDK_INT >= 16) {
            return v.hasOverlappingRendering();
        }
        return true;
    }
}
