/*
 * Renders a JSON payload in a WebView page by calling window.ui.render once loading finishes, and
 * reports the result to an optional callback. Load errors from either onReceivedError signature go
 * to onError, and onPageFinished runs the script and then calls onRendered.
 */
package com.brasario.px.mobile;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import org.json.JSONObject;

class RenderWebViewClient extends WebViewClient {
    @Nullable
    private final RenderCallback callback;
    private final JSONObject renderData;

    RenderWebViewClient(JSONObject renderData, @Nullable RenderCallback callback) {
        this.callback = callback;
        this.renderData = renderData;
    }

    /**
     * This signature is only available from API 23.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (callback != null) {
            callback.onError();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        if (callback != null) {
            callback.onError();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Without both render data and a callback, the page is left unrendered and no callback
        // fires.
        if (renderData != null && callback != null) {
            String script = "window.ui.render(" + renderData.toString() + ");";
            // evaluateJavascript exists from API 19; older versions run the script through a
            // javascript: URL.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                view.evaluateJavascript(script, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            } else {
                view.loadUrl("javascript:" + script);
            }
            // Called once the script has been sent, not once it finishes running, since
            // evaluateJavascript is asynchronous and its result is ignored.
            callback.onRendered();
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);

    }

    interface RenderCallback {
        void onRendered();
        void onError();
    }
}
