/*
 * Installs, removes and edits the TrackingCallback on an Activity's window. attachCallbacks reuses
 * or installs a tracker and registers listeners on it, detachCallbacks puts the wrapped callback
 * back and then resets the tracker, and removeListener drops a single listener. Each acts only
 * while a TrackingCallback is the window's current callback, except attach, which installs one.
 */
package com.brasario.px.mobile.tracker;

import android.app.Activity;
import android.view.Window;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.List;

public final class WindowHooks {

    public static void attachCallbacks(Activity activity, List<InputListener> listeners,
                                       boolean filterHidden) {

        // An empty listener list returns before any window change, so no tracker is installed.
        if (BrasarioUtils.isEmptyCollection(listeners)) {
            return;
        }

        Window window =
                activity == null ? null : activity.getWindow();
        if (window == null) {
            return;
        }

        TrackingCallback activityTrackingCallback;
        Window.Callback wrappedCallback = window.getCallback();
        // An existing TrackingCallback is reused so the window is never wrapped twice.
        // filterHidden takes effect only on the first install.
        if (wrappedCallback instanceof TrackingCallback) {
            activityTrackingCallback = (TrackingCallback) wrappedCallback;
        } else {
            activityTrackingCallback = new TrackingCallback(activity, filterHidden);
            window.setCallback(activityTrackingCallback);
        }

        // Listeners whose key matches an already registered one are dropped by addListener.
        for (InputListener listener : listeners) {
            activityTrackingCallback.addListener(listener);
        }
    }

    public static void detachCallbacks(Activity activity) {
        // Unlike the other two methods, activity is dereferenced without a null check, so callers
        // must pass a non-null one.
        Window window = activity.getWindow();
        if (window != null) {
            Window.Callback wrappedCallback = window.getCallback();
            if (wrappedCallback instanceof TrackingCallback) {
                TrackingCallback trackingCallback = ((TrackingCallback) wrappedCallback);
                // The wrapped callback is restored before reset, because reset nulls it; in the
                // other order the window would get a null callback.
                window.setCallback(trackingCallback.getWrappedCallback());
                trackingCallback.reset();
            }
        }
    }

    public static void removeListener(Activity activity, InputListener listener) {
        Window window = activity == null ? null : activity.getWindow();
        if (window != null && listener != null) {
            Window.Callback wrappedCallback = window.getCallback();
            // Only a tracker that is the window's outermost callback is found; otherwise nothing
            // is removed.
            if (wrappedCallback instanceof TrackingCallback) {
                ((TrackingCallback) wrappedCallback).removeListener(listener);
            }
        }
    }
}
