/*
 * Reports scrolling on the current activity's decor view. The first scroll event after a quiet
 * spell sends true, and one second without scroll events sends false. onActivityChanged moves the
 * scroll listener to the new activity's decor view. release detaches the listener and clears the
 * handler, reset task, callback and listener.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

class ScrollWatcher implements ScreenTracker.ActivityListener {
    /**
     * Held weakly, so this object does not keep a finished activity's view tree alive.
     */
    private WeakReference<ViewGroup> rootRef;
    private Handler handler;
    private UIDelegate.Callback<Boolean> callback;
    private Runnable resetTask;
    private boolean notified;

    private ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override public void onScrollChanged() {
                    // notified suppresses repeated true reports until the reset task runs.
                    if (!notified && null != callback) {
                        notified = true;
                        callback.onResponse(true);
                    }
                    if(null != handler) {
                        // Each scroll pushes the reset back. Example: scrolls at 0, 400 and 900 ms
                        // send one true, then false at 1900 ms.
                        handler.removeCallbacks(resetTask);
                        handler.postDelayed(resetTask, 1000);
                    }
                }
            };

    ScrollWatcher(Handler handler, UIDelegate.Callback<Boolean> callback, Activity activity) {
        this.callback = callback;
        this.handler = handler;
        resetTask =  new SafeTask.VoidSafeTask(null) {
            @Override protected String getTaskName() {
                return null;
            }

            @Override protected void runTask() {
                // Clearing the flag lets the next scroll report true again.
                notified = false;
                ScrollWatcher.this.callback.onResponse(false);
            }
        };
        onActivityChanged(activity);
    }

    private void registerListener() {
        if (rootRef == null || rootRef.get() == null) {
            return;
        }
        ViewTreeObserver target = rootRef.get().getViewTreeObserver();
        target.addOnScrollChangedListener(scrollListener);
    }

    private void unregisterListener() {
        if (rootRef == null || rootRef.get() == null) {
            return;
        }
        ViewTreeObserver target = rootRef.get().getViewTreeObserver();
        target.removeOnScrollChangedListener(scrollListener);
    }

    void release() {
        unregisterListener();
        if (rootRef != null) {
            rootRef.clear();
        }
        if(null != handler && null != resetTask) {
            handler.removeCallbacks(resetTask);
            handler = null;
            resetTask = null;
        }
        rootRef = null;
        callback = null;
        scrollListener = null;
    }

    @Override public void onActivityChanged(Activity activity) {
        // The listener is moved off the previous decor view before the reference is replaced,
        // since afterwards the old view can no longer be reached.
        unregisterListener();
        rootRef = new WeakReference<>((ViewGroup)activity.getWindow().getDecorView());
        registerListener();
    }
}
