/*
 * Runs one JavaScript snippet in a WebView. On KitKat and later it uses evaluateJavascript with a
 * result callback; on older releases it loads a javascript: URL, which returns no result.
 */
package com.brasario.px.mobile;

import android.os.Build;
import android.webkit.WebView;

class JsEvaluationRunnable implements Runnable {
    final WebView webView;
    final String script;
    final WebViewDelegate delegate;

    JsEvaluationRunnable(WebViewDelegate webViewDelegate, WebView webView, String script) {
        this.delegate = webViewDelegate;
        this.webView = webView;
        this.script = script;
    }

    @Override
    public void run() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(script, new JsResultCallback(this));
        } else {
            webView.loadUrl("javascript:" + script);
        }
    }
}
