/*
 * Stands in as an Activity window's Window.Callback, passing calls on to the callback the window
 * had when this object was constructed. Key, touch and menu-item events are first offered to the
 * registered InputListeners in insertion order; a listener can consume only key events, while
 * touch and menu events always reach the wrapped callback afterwards. Exceptions thrown by
 * listeners are swallowed so dispatch continues. After reset the wrapped callback is gone and
 * every method returns its default of false or null, or does nothing.
 */
package com.brasario.px.mobile.tracker;

import android.app.Activity;
import android.os.Build;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TrackingCallback implements Window.Callback {

    private final List<InputListener> listeners;
    private final WeakReference<Activity> activityRef;
    /**
     * Captured at construction; null when the activity or its window was null, and cleared by
     * reset.
     */
    private Window.Callback wrappedCallback = null;
    /**
     * Handed to each TouchEventInfo for its target-view search.
     */
    private boolean filterHidden;

    TrackingCallback(Activity activity, boolean filterHidden) {
        if (activity != null && activity.getWindow() != null) {
            // Must be read before this object is set as the window's callback, or it would wrap
            // itself; WindowHooks constructs it first and calls setCallback afterwards.
            this.wrappedCallback = activity.getWindow().getCallback();
        }
        activityRef = new WeakReference<>(activity);
        this.filterHidden = filterHidden;
        listeners = new ArrayList<>();
    }

    /**
     * Listeners are unique by getKey: if one with an equal key is registered, the new one is
     * ignored, so the first registration wins. Null is ignored.
     */
    void addListener(InputListener listener) {

        if (listener != null) {
            for (InputListener w : listeners) {
                if(w.getKey().equals(listener.getKey())){
                    return;
                }
            }
            listeners.add(listener);
        }
    }

    /**
     * Drops all listeners and the wrapped callback; WindowHooks reads getWrappedCallback before
     * calling this, since afterwards it returns null.
     */
    void reset() {
        listeners.clear();
        wrappedCallback = null;
    }

    /**
     * Matches with equals and returns the listener removed, or null when it was not registered.
     */
    InputListener removeListener(InputListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
            return listener;
        }
        return null;
    }

    Window.Callback getWrappedCallback() {
        return wrappedCallback;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (InputListener w : listeners) {
            if (w == null) {
                removeListener(w);
            } else {
                try {
                    boolean stopPropagation = w.onKeyEvent(event);
                    // The first listener returning true ends dispatch: later listeners and the
                    // wrapped callback do not see the event, and true is returned.
                    if (stopPropagation) {
                        return true;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        // With no listener consuming the key, the result is the wrapped callback's, or false when
        // there is none.
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchKeyEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        // Shortcut key events go straight to the wrapped callback without reaching the listeners.
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchKeyShortcutEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View rootView = null;
        // The decor view serves as root for the target search; if the activity was collected or
        // has no window, the root is null.
        if (activityRef != null && activityRef.get() != null &&
                activityRef.get().getWindow() != null) {
            rootView = activityRef.get().getWindow().getDecorView();
        }
        // One TouchEventInfo is shared by all listeners, so a target view found by one listener is
        // reused by the next while it stays reachable.
        TouchEventInfo touchEventInfo = new TouchEventInfo(event, rootView, filterHidden);
        for (InputListener w : listeners) {
            if (w == null) {
                removeListener(w);
            } else {
                try {
                    // onTouchEvent returns nothing, so listeners observe touches but cannot stop
                    // them reaching the wrapped callback.
                    w.onTouchEvent(touchEventInfo);
                } catch (Throwable ignored) {
                }
            }
        }
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchTrackballEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchGenericMotionEvent(event);
        }
        return false;
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        if (wrappedCallback != null) {
            return wrappedCallback.dispatchPopulateAccessibilityEvent(event);
        }
        return false;
    }

    @Override
    public View onCreatePanelView(int featureId) {
        if (wrappedCallback != null) {
            return wrappedCallback.onCreatePanelView(featureId);
        }
        return null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (wrappedCallback != null) {
            return wrappedCallback.onCreatePanelMenu(featureId, menu);
        }
        return false;
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (wrappedCallback != null) {
            return wrappedCallback.onPreparePanel(featureId, view, menu);
        }
        return false;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (wrappedCallback != null) {
            return wrappedCallback.onMenuOpened(featureId, menu);
        }
        return false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        for (InputListener w : listeners) {
            if (w == null) {
                removeListener(w);
            } else {
                try {
                    // Menu selections are likewise only observed; the wrapped callback's answer is
                    // returned regardless.
                    w.onMenuItemSelected(featureId, item);
                } catch (Throwable ignored) {
                }
            }
        }
        if (wrappedCallback != null) {
            return wrappedCallback.onMenuItemSelected(featureId, item);
        }
        return false;
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        if (wrappedCallback != null) {
            wrappedCallback.onWindowAttributesChanged(attrs);
        }
    }

    @Override
    public void onContentChanged() {
        if (wrappedCallback != null) {
            wrappedCallback.onContentChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (wrappedCallback != null) {
            wrappedCallback.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (wrappedCallback != null) {
            wrappedCallback.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (wrappedCallback != null) {
            wrappedCallback.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (wrappedCallback != null) {
            wrappedCallback.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (wrappedCallback != null) {
            return wrappedCallback.onSearchRequested();
        }
        return false;
    }

    @Override
    public boolean onSearchRequested(SearchEvent event) {
        // The SearchEvent overload is forwarded only on API 23 and later; below that false is
        // returned.
        if (wrappedCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return wrappedCallback.onSearchRequested(event);
        }
        return false;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        if (wrappedCallback != null) {
            return wrappedCallback.onWindowStartingActionMode(callback);
        }
        return null;
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        // The typed overload follows the same API 23 rule, returning null below it.
        if (wrappedCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return wrappedCallback.onWindowStartingActionMode(callback, type);
        }
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (wrappedCallback != null) {
            wrappedCallback.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (wrappedCallback != null) {
            wrappedCallback.onActionModeFinished(mode);
        }
    }
}
