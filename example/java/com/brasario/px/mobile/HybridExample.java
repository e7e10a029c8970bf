package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * A hybrid host app: an Activity whose WebView is attached to the SDK's JS bridge, run under Robolectric
 * against the backend stand-in (-Dpx.backend) with the key -Dpx.key (default bridge-key, whose settings name a
 * jsBridge bundle). Robolectric runs no JS: the example posts to the bridge's JS interface (gpxjs) the messages
 * that the page posts, and prints what the page receives through window.gpxSdkToJS (frame updates left out).
 */
@RunWith(RobolectricTestRunner.class)
public class HybridExample {

    public static class HybridActivity extends Activity {
        final WebViewDelegate bridge = new WebViewDelegate();
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            webView = new WebView(this) {
                @Override
                public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                    if (!script.contains("update_web_view_frame")) System.out.println("page receives: " + script);
                    super.evaluateJavascript(script, resultCallback);
                }
            };
            setContentView(webView);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    bridge.onPageLoadFinished();
                }
            });
            bridge.attachWebView(webView);
            webView.loadData("<html><body><h1>Shop</h1><button id='buy'>Buy</button></body></html>", "text/html", "UTF-8");
        }
    }

    static void post(WebViewDelegate gpxjs, int type, String params) {
        String message = "{\"type\":" + type + (params == null ? "" : ",\"params\":" + params) + "}";
        System.out.println("page posts: " + message);
        gpxjs.postMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        String backend = System.getProperty("px.backend", "http://127.0.0.1:8765");
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        web.performSuccessfulPageLoadClientCallbacks();
        String script = WebViewBridgeTest.injected(web, null);
        System.out.println("example: the WebView got the bridge script (" + script.length() + " chars): " + script.substring(0, script.indexOf('\n')));

        WebViewDelegate gpxjs = (WebViewDelegate) web.getJavascriptInterface("gpxjs");
        post(gpxjs, 1, new JSONObject().put("apiKey", System.getProperty("px.key", "bridge-key")).put("proxy", backend).put("shouldTrackTapEvents", true).toString());
        BrasarioPX px = BrasarioPX.with();
        StartExample.awaitSettings(px);
        script = WebViewBridgeTest.injected(web, script);
        System.out.println("example: the bridge script after the settings: " + script.substring(0, script.indexOf('\n')));

        post(gpxjs, 0, "{\"state\":true}");
        post(gpxjs, 2, "{\"user\":{\"id\":\"user-7\",\"email\":\"ann@example.com\"},\"account\":{\"id\":\"acme\",\"name\":\"Acme\"}}");
        post(gpxjs, 3, "{\"screenName\":\"Checkout\",\"screenClass\":\"checkout.html\",\"properties\":{\"step\":2}}");
        post(gpxjs, 4, "{\"eventName\":\"purchase\",\"properties\":{\"amount\":12}}");
        post(gpxjs, 19, null);
        post(gpxjs, 5, "{\"viewElements\":[{\"tag\":\"BUTTON\",\"attributes\":{\"id\":\"buy\"}}],\"rect\":{\"x\":8,\"y\":60,\"width\":40,\"height\":20},\"points\":1}");
        post(gpxjs, 4, "{\"properties\":{\"amount\":13}}");
        post(gpxjs, 4, "{\"eventName\":\"\"}");
        post(gpxjs, 16, "{\"plan\":\"gold\"}");
        post(gpxjs, 17, "{\"key\":\"plan\"}");
        post(gpxjs, 14, null);
        Thread.sleep(1500);
        System.out.println("example: flushed; the stand-in prints the events it received");
    }
}
