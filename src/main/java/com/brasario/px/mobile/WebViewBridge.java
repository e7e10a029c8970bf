package com.brasario.px.mobile;

import android.view.MotionEvent;

import com.brasario.px.mobile.tracker.InputListener;

/**
 * Touches from the container and messages from page scripts.
 */
interface WebViewBridge extends InputListener {
    boolean handleTouch(MotionEvent event);

    void postMessage(String message);
}
