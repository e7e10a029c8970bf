/*
 * A FrameLayout holding the web view that, once a bridge is set, lets the bridge decide whether
 * each touch counts as consumed. Children always get the event first; the bridge's answer then
 * replaces their result.
 */
package com.brasario.px.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor") // Class should only ever be used programmatically
class WebViewContainer extends FrameLayout {
    private WeakReference<WebViewBridge> bridgeRef;

    WebViewContainer(Context context) {
        super(context);
        // A fixed id, so the container can be found in the view hierarchy by id.
        setId(R.id.gpx_web_view_container);
    }

    void setBridge(WebViewBridge bridge) {
        // Passing null detaches the bridge, and touches then fall back to normal dispatch.
        bridgeRef = null;
        if (bridge != null) {
            bridgeRef = new WeakReference<>(bridge);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event before the bridge is asked. If the result for a down event is
        // false, the parent stops sending the rest of that gesture to this container.
        boolean result = super.dispatchTouchEvent(ev);
        if (bridgeRef != null && bridgeRef.get() != null) {
            result = bridgeRef.get().handleTouch(ev);
        }
        return result;
    }
}
