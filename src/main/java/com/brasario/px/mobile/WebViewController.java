/*
 * Owns one web view inside a WebViewContainer and is both the container's touch bridge and the
 * page's JavaScript bridge, passing both on to a weakly held WebViewListener. It also registers as
 * an input listener on an activity's window to handle the back key. A static list of modes records
 * the live controllers in construction order, and only the one whose mode was added last acts on
 * back. The usual order is factory create, setListener, attachTo a host, attachToActivity, then
 * loadUrl or evaluateScript, and finally destroy, which detaches everything and destroys the web
 * view.
 */
package com.brasario.px.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import com.brasario.px.mobile.internal.BrasarioUtils;
import com.brasario.px.mobile.tracker.InputListener;
import com.brasario.px.mobile.tracker.TouchEventInfo;
import com.brasario.px.mobile.tracker.WindowHooks;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class WebViewController implements WebViewBridge {
    /**
     * Shared by all instances, one entry per live controller; remove(mode) in destroy takes out
     * the first equal entry, so with two EDITOR controllers either one's destroy removes the
     * earliest EDITOR.
     */
    static List<WebViewListener.Mode> openModes;
    private WeakReference<Activity> activityRef;
    /**
     * Holds only this controller; it is the list that attachToActivity hands to WindowHooks.
     */
    private final List<InputListener> touchListeners = new ArrayList<>();
    private final WebViewListener.Mode mode;
    /**
     * A reused buffer: getVisibleRect returns this same instance, so a caller's rect changes on
     * the next call.
     */
    private final Rect visibleRect = new Rect();
    private WebViewContainer container;
    private WeakReference<WebViewListener> listenerRef;
    private WeakReference<JsWebView> webViewRef;
    private final String bridgeName;
    private final Logger logger;

    WebViewController(WebViewContainer container, JsWebView webView, String bridgeName, Logger logger, WebViewListener.Mode mode) {
        // When the factory had no context both are null, and the controller has no container or
        // web view, so its view methods do nothing.
        if (container != null && webView != null) {
            container.setBridge(this);
            webView.addBridge(this, bridgeName);
            container.addView(webView);
            this.container = container;
            webViewRef = new WeakReference<>(webView);
        }
        this.logger = logger;
        this.bridgeName = bridgeName;
        this.mode = mode;
        if(openModes == null) {
            openModes = new ArrayList<>();
        }
        // Added even when there is no web view, and kept until destroy.
        openModes.add(mode);
        touchListeners.add(this);
    }

    void setListener(WebViewListener listener) {
        if (listener != null) {
            listenerRef = new WeakReference<>(listener);
        }
    }

    void clearListener() {
        if (listenerRef != null && listenerRef.get() != null) {
            // Empties the current reference; a later setListener makes a new one.
            listenerRef.clear();
        }
    }

    void attachTo(ViewGroup host) {
        if (container != null && host != null) {
            host.addView(container);
        }
    }

    Rect getVisibleRect() {
        if (webViewRef != null && webViewRef.get() != null && webViewRef.get().getGlobalVisibleRect(visibleRect)) {
            return visibleRect;
        }
        // A new empty rect when the web view is gone or none of it is visible on screen.
        return new Rect();
    }

    void removeContainer() {
        ViewParent parent = null;
        if (container != null) {
            parent = container.getParent();
        }
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(container);
        }
    }

    void setClient(WebViewClient client) {
        if (webViewRef != null && webViewRef.get() != null && client != null) {
            webViewRef.get().setWebViewClient(client);
        }
    }

    void addOverlay(View overlay) {
        if (container != null && overlay != null) {
            // Index 0 places the overlay before the web view among the children, so FrameLayout
            // draws it underneath.
            container.addView(overlay, 0);
        }
    }

    void attachToActivity(Activity activity, boolean filterHidden) {
        activityRef = new WeakReference<>(activity);
        WindowHooks.attachCallbacks(activity, touchListeners, filterHidden);
    }

    void destroy() {
        removeContainer();
        clearListener();
        openModes.remove(mode);
        if(activityRef != null && activityRef.get() != null) {
            WindowHooks.removeListener(activityRef.get(), this);
        }
        if(webViewRef != null && webViewRef.get() != null) {
            // The interface is removed before the web view is destroyed; after this getContainer
            // returns null and every web view call is skipped.
            webViewRef.get().removeJavascriptInterface(bridgeName);
            webViewRef.get().destroy();
            webViewRef.clear();
        }
        container = null;
    }

    WebViewContainer getContainer() {
        if (container != null) {
            return container;
        }
        return null;
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        // The listener decides whether the touch is consumed; without one every touch is passed
        // on.
        boolean result = false;
        if (listenerRef != null && listenerRef.get() != null && event != null) {
            result = listenerRef.get().onTouch(event.getActionMasked(), event.getRawX(), event.getRawY());
        }
        if (event != null && webViewRef != null && webViewRef.get() != null && activityRef != null && activityRef.get() != null) {
            int action = event.getAction();
            // getAction, not the masked action, equals ACTION_DOWN only for the first pointer, so
            // later pointers leave focus alone.
            if (action == MotionEvent.ACTION_DOWN) {
                View current = activityRef.get().getCurrentFocus();
                // A consumed down gives the web view focus, hiding the soft keyboard if another
                // view held it; an unconsumed down clears focus. Focusability follows the same
                // result, so the web view takes focus only while the listener claims touches.
                if (result) {
                    if (current != webViewRef.get()) {
                        BrasarioUtils.hideKeyboard(activityRef.get());
                        webViewRef.get().requestFocus();
                    }
                } else {
                    webViewRef.get().clearFocus();
                }
                webViewRef.get().setFocusable(result);
                webViewRef.get().setFocusableInTouchMode(result);
            }
        }
        return result;
    }

    @Override
    public boolean onKeyEvent(KeyEvent event) {
        if (webViewRef != null && webViewRef.get() != null && event != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Only the controller whose mode is last in openModes acts: with [EDITOR, ENGAGEMENT]
            // an EDITOR controller returns false. Web history is tried first, then the listener's
            // onBack; if neither applies, false is returned.
            if (mode == openModes.get(openModes.size() - 1)) {
                if (webViewRef.get().canGoBack()) {
                    webViewRef.get().goBack();
                    return true;
                } else if (listenerRef != null && listenerRef.get() != null) {
                    listenerRef.get().onBack();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String getKey() {
        // The key is the mode name, so two controllers with the same mode share a key.
        return mode.name();
    }

    @Override
    public void onTouchEvent(TouchEventInfo touch) {
        /* no-op */
    }

    @Override
    public void onMenuItemSelected(int featureId, MenuItem item) {
        /* no-op */
    }

    @Override
    @JavascriptInterface
    public void postMessage(String message) {
        if (listenerRef != null && listenerRef.get() != null && message != null) {
            listenerRef.get().onMessage(message);
        }
    }

    @SuppressLint("NewApi")
    public void evaluateScript(String script) {
        if (webViewRef != null && webViewRef.get() != null && script != null) {
            // API 19 and later evaluate with a callback that logs the returned value; older
            // versions run the script by loading a javascript: URL and get no result back.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webViewRef.get().evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        logger.info("onReceiveValue: " + s);
                    }
                });
            } else {
                webViewRef.get().loadUrl("javascript:" + script);
            }
        }
    }

    public void loadUrl(String url) {
        if (webViewRef != null && webViewRef.get() != null) {
            webViewRef.get().loadUrl(url);
        }
    }

    interface WebViewListener {
        boolean onTouch(int action, float x, float y);

        void onMessage(String message);

        void onBack();

        enum Mode {
            EDITOR, ENGAGEMENT
        }
    }

    static class WebViewFactory {
        WebViewController create(Context context, String bridgeName, Logger logger, WebViewListener.Mode mode) {
            WebViewContainer container = null;
            JsWebView webView = null;
            if (context != null) {
                container = new WebViewContainer(context);
                webView = new JsWebView(context);
            }
            // logger must not be null, as subLog is called on it here; bridgeName and mode are
            // passed on unchecked.
            return new WebViewController(container, webView, bridgeName, logger.subLog("webViewController"), mode);
        }
    }
}
