/*
 * A WebView set up to fill its parent with a transparent background, JavaScript and DOM storage
 * on, no scroll bars and long presses swallowed, which a bridge object is then added to so page
 * script can call into native code.
 */
package com.brasario.px.mobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

class JsWebView extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public JsWebView(Context context) {
        super(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        WebSettings settings = this.getSettings();
        this.setFocusable(true);
        this.setBackgroundColor(Color.TRANSPARENT);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.setLongClickable(false);
        // Returning true consumes every long press, so the WebView's own long-press handling does
        // not run.
        this.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
    }

    void addBridge(WebViewBridge bridge, String name) {
        this.addJavascriptInterface(bridge, name);
    }
}
