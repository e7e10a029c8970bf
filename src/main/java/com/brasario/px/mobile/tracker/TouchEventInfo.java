/*
 * Pairs one touch MotionEvent with the window root view and finds, on demand, the view under the
 * touch's raw screen coordinates.
 */
package com.brasario.px.mobile.tracker;

import android.view.MotionEvent;
import android.view.View;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.lang.ref.WeakReference;

public class TouchEventInfo {

    private final WeakReference<View> rootView;
    private final MotionEvent event;

    private WeakReference<View> cachedTarget;
    private boolean filterHidden;

    TouchEventInfo(MotionEvent event, View view, boolean filterHidden) {
        this.event = event;
        this.filterHidden = filterHidden;
        this.rootView = new WeakReference<>(view);
    }

    public MotionEvent getEvent() {
        return event;
    }

    public View getTargetView() {

        // The target is cached weakly and looked up again when never found, collected, or
        // previously null; a collected root view passes null to findViewAt.
        if (cachedTarget == null || cachedTarget.get() == null) {
            View target = BrasarioUtils.findViewAt(rootView.get(),
                    (int) event.getRawX(),
                    (int) event.getRawY(), 100, filterHidden);
            cachedTarget = new WeakReference<>(target);
        }
        return cachedTarget.get();
    }
}
