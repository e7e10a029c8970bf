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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * A hybrid host app: an Activity whose WebView is attached to the SDK's JS bridge, run under Robolectric
 * against the backend stand-in (-Dpx.backend) with the key -Dpx.key (default bridge-key, whose settings name a
 * jsBridge bundle). The page launches the SDK, or with -Dpx.native=true the app builds it before the activity starts.
 * Robolectric runs no JS: the example posts to the bridge's JS interface (gpxjs) the messages that the page posts,
 * and prints what the page receives through window.gpxSdkToJS (frame updates left out).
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

                @Override
                public void loadUrl(String url) {
                    super.loadUrl(url);
                    if (url.startsWith("javascript:")) {   // the injected bundle.js posts SCRIPT_LOADED when it runs
                        System.out.println("page posts: {\"type\":0,\"params\":{\"state\":true}}");
                        bridge.postMessage("{\"type\":0,\"params\":{\"state\":true}}");
                    }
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
        String key = System.getProperty("px.key", "bridge-key");
        if (Boolean.getBoolean("px.native")) {
            // built by the app itself, as its Application would, instead of by the page's LAUNCH_WITH_CONFIG
            BrasarioPX.setSingletonInstance(new BrasarioPX.Builder(RuntimeEnvironment.getApplication(), key).proxy(backend).build());
            StartExample.awaitSettings(BrasarioPX.with());
            System.out.println("example: the app built the SDK and has its settings");
        }
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        ShadowWebView web = shadowOf(activity.webView);
        web.getWebViewClient().onPageFinished(activity.webView, web.getLastLoadedUrl());   // the page has loaded
        String script = WebViewBridgeTest.injected(web, null);
        System.out.println("example: the WebView got the bridge script (" + script.length() + " chars): " + script.substring(0, script.indexOf('\n')));

        WebViewDelegate gpxjs = (WebViewDelegate) web.getJavascriptInterface("gpxjs");
        if (!Boolean.getBoolean("px.native")) {
            post(gpxjs, 1, new JSONObject().put("apiKey", key).put("proxy", backend).put("shouldTrackTapEvents", true).toString());
        }
        BrasarioPX px = BrasarioPX.with();
        StartExample.awaitSettings(px);
        script = WebViewBridgeTest.injected(web, script);
        System.out.println("example: the bridge script after the settings: " + script.substring(0, script.indexOf('\n')));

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
