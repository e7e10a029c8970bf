/*
 * Watches an attached web view's layout and, on every change, posts a LayoutRefreshTask to run 10
 * ms later, so the page learns the new frame after layout settles; rapid changes post one task
 * each.
 */
package com.brasario.px.mobile;

import android.view.View;
import android.webkit.WebView;

import com.brasario.px.mobile.internal.BrasarioUtils;

class WebViewLayoutListener implements View.OnLayoutChangeListener {
    final WebViewDelegate delegate;
    final WebView webView;

    WebViewLayoutListener(WebViewDelegate webViewDelegate, WebView webView) {
        this.delegate = webViewDelegate;
        this.webView = webView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // webView might not be laid out yet. Post an event for later
        BrasarioUtils.getViewHandler(webView).postDelayed(new LayoutRefreshTask(this, delegate.logger), 10);
    }
}
