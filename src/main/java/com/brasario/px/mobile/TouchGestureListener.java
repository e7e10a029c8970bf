/*
 * Turns raw touches into tap interactions: onTouchEvent feeds each event to a GestureDetector
 * built around this object, and the single-tap and long-press callbacks report TAP to the
 * InteractionListener with the touched view and the pointer count. The touch being handled is
 * visible to the callbacks only during the onTouchEvent call, so onDown also keeps the pressed
 * view weakly for the long press, which arrives later. Key and menu events are ignored.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.brasario.px.mobile.tracker.InputListener;
import com.brasario.px.mobile.tracker.TouchEventInfo;

import java.lang.ref.WeakReference;

class TouchGestureListener implements InputListener, GestureDetector.OnGestureListener {
    private WeakReference<TouchEventInfo> currentTouch;
    private WeakReference<View> pressedView;
    private final GestureDetector gestureDetector;
    private final InteractionListener listener;

    TouchGestureListener(GestureDetectorFactory detectorFactory, InteractionListener listener) {
        // The detector calls back into this object, so it is built with this as its listener.
        gestureDetector = detectorFactory.createDetector(this);
        this.listener = listener;
    }

    @Override
    public void onMenuItemSelected(int featureId, MenuItem item) {

    }

    @Override
    public boolean onKeyEvent(KeyEvent keyEvent) {
        return false;
    }

    @Override
    public String getKey() {
        // The key is the simple class name, so every instance shares it.
        return this.getClass().getSimpleName();
    }

    @Override
    public void onTouchEvent(TouchEventInfo touch) {
        // The touch is reachable only while the detector processes this event. Outside that window
        // the gesture callbacks see null and report nothing, but for the long press, which the
        // detector fires later with the view that onDown found.
        currentTouch = new WeakReference<>(touch);
        if (listener != null) {
            // With no listener, events never reach the detector and no gesture state builds up.
            gestureDetector.onTouchEvent(touch.getEvent());
        }
        currentTouch = null;
    }

    public boolean onDown(MotionEvent event) {
        // Set on every down, replacing the view of the previous press, or null when no touch is
        // current.
        pressedView = currentTouch != null && currentTouch.get() != null ? new WeakReference<>(currentTouch.get().getTargetView()) : null;
        return false;
    }

    public void onShowPress(MotionEvent event) {

    }

    public boolean onSingleTapUp(MotionEvent event) {
        View view;
        if (currentTouch != null && currentTouch.get() != null && listener != null) {
            view = currentTouch.get().getTargetView();
            if (view != null) {
                // The pointer count comes from the up event that ended the tap.
                listener.onInteraction(Payload.EventType.TAP, view, event.getPointerCount());
            }
        }
        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    /**
     * Reported as TAP as well, using the view saved by onDown, since currentTouch is null when the
     * detector fires this later.
     */
    public void onLongPress(MotionEvent event) {
        View view;
        if (pressedView != null && listener != null) {
            view = pressedView.get();
            if (view != null) {
                listener.onInteraction(Payload.EventType.TAP, view, event.getPointerCount());
            }
        }
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    interface InteractionListener {
        void onInteraction(Payload.EventType type, View view, int touchPoints);
    }

    static class GestureDetectorFactory {
        private Context context;

        GestureDetectorFactory(Context context) {
            this.context = context;
        }

        public GestureDetector createDetector(GestureDetector.OnGestureListener listener) {
            return new GestureDetector(context, listener);
        }

    }
}
