/*
 * Tests the bridge that WebViewDelegate installs on a WebView: scripts it injects through
 * javascript: URLs, data it evaluates into the page, and JSON messages the page posts back through
 * the gpxjs interface. attach builds an activity whose WebView records each evaluated script and
 * measures to its given size, then attaches the delegate. injected polls for a newly loaded
 * script, and launch posts a start message carrying a key and the backend URL, then waits for
 * settings. The tests compare the injected scripts with the assets bundle or the downloaded
 * jsBridge bundle, and check the lines the backend logs.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewBridgeTest {

    /** The script that the bridge last injected, decoded from its javascript: URL, once it differs from the previous one. */
    static String injected(ShadowWebView web, String previous) throws Exception {
        // Up to 100 rounds of advancing the main looper 100 ms and sleeping 100 ms; if no changed
        // script appears, the previous one comes back and the callers' asserts reject it.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String url = web.getLastLoadedUrl();
            if (url != null && url.startsWith("javascript:")) {
                // The script sits base64-encoded as the argument of an atob('...') call in the
                // URL; the regex extracts that argument, and the decoded text is then URL-decoded
                // as UTF-8.
                String script = URLDecoder.decode(new String(Base64.getDecoder().decode(url.replaceAll("(?s).*atob\\('([^']*)'.*", "$1")), "UTF-8"), "UTF-8");
                // A reload of the same script is skipped, so callers can wait for a changed one.
                if (!script.equals(previous)) return script;
            }
            Thread.sleep(100);
        }
        return previous;
    }

    private WebView webView;
    private WebViewDelegate gpxjs;
    /**
     * Written from the WebView's evaluate callback and read by the asserts, hence copy-on-write.
     */
    private final List<String> evaluated = new CopyOnWriteArrayList<>();

    private ShadowWebView attach() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Records every evaluated script before passing it on, so asserts can search all of them,
        // not just the last.
        webView = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
                evaluated.add(script);
                super.evaluateJavascript(script, resultCallback);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {   // as a real WebView, unlike Robolectric's 0x0
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            }
        };
        activity.setContentView(webView);
        new WebViewDelegate().attachWebView(webView);
        // Reads back the object the delegate registered under the name gpxjs, so tests can post
        // messages as the page would.
        gpxjs = (WebViewDelegate) shadowOf(webView).getJavascriptInterface("gpxjs");
        return shadowOf(webView);
    }

    private BrasarioPX launch(Backend backend, String key) throws Exception {
        // The params carry the key, the backend URL as proxy, and tap tracking turned on.
        gpxjs.postMessage(new JSONObject().put("type", 1).put("params", new JSONObject().put("apiKey", key).put("proxy", backend.url).put("shouldTrackTapEvents", true)).toString());
        // Gets the shared instance and polls up to ten seconds for its settings timestamp to leave
        // zero.
        BrasarioPX px = BrasarioPX.with();
        for (int i = 0; i < 100 && px.settings.getTimestamp() == 0; i++) Thread.sleep(100);
        return px;
    }

    @Test
    public void attachedWebViewGetsTheBundleFromTheAssets() throws Exception {
        // With no SDK started, the first injected script equals the bundle in the assets.
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/bundle.js")), "UTF-8"), injected(attach(), null));
        // the page's frame: the WebView's place and own size below the action bar; no cutout and a full display frame give no safe area
        assertTrue(evaluated.toString(), evaluated.get(0).contains("\"frame\":{\"x\":0,\"y\":56,\"width\":320,\"height\":414},"
                + "\"safeArea\":{\"top\":0,\"left\":0,\"bottom\":0,\"right\":0}"));
    }

    @Test
    public void settingsJsBridgeBundleIsDownloadedOncePerVersionAndInjected() throws Exception {
        try (Backend backend = new Backend()) {
            ShadowWebView web = attach();
            String script = injected(web, null);
            launch(backend, "bridge-key");
            // Once settings arrive, the injected script changes to the downloaded jsBridge bundle.
            assertTrue(injected(web, script).startsWith("// jsBridge 1.1\n"));
            // Launching again with the same key and waiting must not fetch the bundle a second
            // time.
            launch(backend, "bridge-key");
            Thread.sleep(500);
            assertEquals(1, backend.count("GET /jsbridge/1.1/bundle.js"));
        }
    }

    @Test
    public void aNativelyBuiltSdkGivesAPageAttachedAfterItsSettingsTheConfigurationTheBundleAndItsTaps() throws Exception {
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(RuntimeEnvironment.getApplication(), "bridge-key").build();
            // Registers the built instance as the singleton, so the delegate attached next can
            // find it.
            BrasarioPX.setSingletonInstance(px);
            // Settings are in before the WebView exists, so the page is attached after them.
            for (int i = 0; i < 100 && px.settings.getTimestamp() == 0; i++) Thread.sleep(100);
            ShadowWebView web = attach();
            String script = injected(web, null);
            // The page reports load finished, then a short looper advance and wait happen before
            // it reports the bundle loaded.
            gpxjs.onPageLoadFinished();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(300);
            gpxjs.postMessage("{\"type\":0,\"params\":{\"state\":true}}");   // bundle.js loaded in the page
            shadowOf(Looper.getMainLooper()).idle();
            // After the page reports the bundle loaded, the evaluated scripts include the
            // update_configurations action with logs off.
            assertTrue(evaluated.toString(), evaluated.toString().contains("{\"action\":\"update_configurations\",\"status\":true,\"params\":{\"enableLogs\":false"));
            assertTrue(injected(web, script).startsWith("// jsBridge 1.1\n"));
            assertEquals(1, backend.count("GET /jsbridge/1.1/bundle.js"));
            gpxjs.postMessage("{\"type\":19}");
            // The tap's view path, rect and point count are forwarded and logged as an automatic
            // TAP.
            gpxjs.postMessage("{\"type\":5,\"params\":{\"viewElements\":[{\"className\":\"button\",\"childN\":1,\"childClassN\":1}],\"rect\":{\"x\":8,\"y\":60,\"width\":40,\"height\":20},\"points\":1}}");
            px.flush();
            assertTrue(backend.await("TAP (auto) viewElements=[{\"className\": \"button\""));
        }
    }

    @Test
    public void postedCommandsGoThroughTheSdk() throws Exception {
        try (Backend backend = new Backend()) {
            ShadowWebView web = attach();
            injected(web, null);
            launch(backend, "example-key");
            // Each message's params follow its numeric type; the backend lines below show which
            // SDK call each one reached.
            gpxjs.postMessage("{\"type\":2,\"params\":{\"user\":{\"id\":\"user-7\"},\"account\":{\"id\":\"acme\"}}}");
            gpxjs.postMessage("{\"type\":3,\"params\":{\"screenName\":\"Checkout\"}}");
            gpxjs.postMessage("{\"type\":4,\"params\":{\"eventName\":\"purchase\",\"properties\":{\"amount\":12}}}");
            // This one has no eventName, and the single CUSTOM count below shows it sends nothing.
            gpxjs.postMessage("{\"type\":4,\"params\":{\"properties\":{\"amount\":13}}}");
            gpxjs.postMessage("{\"type\":19}");
            gpxjs.postMessage("{\"type\":5,\"params\":{\"viewElements\":[{\"tag\":\"BUTTON\"}],\"points\":1}}");
            gpxjs.postMessage("{\"type\":16,\"params\":{\"plan\":\"gold\"}}");
            gpxjs.postMessage("{\"type\":17,\"params\":{\"key\":\"plan\"}}");
            shadowOf(Looper.getMainLooper()).idle();
            // The last evaluated script answers the key query through window.gpxSdkToJS, reporting
            // that the key set just before exists.
            assertEquals("window.gpxSdkToJS({\"action\":\"has_global_context_key\",\"status\":true,\"params\":{\"key\":\"plan\",\"isExists\":true}});",
                    web.getLastEvaluatedJavascript());
            gpxjs.postMessage("{\"type\":14}");
            assertTrue(backend.await("CUSTOM name=purchase"));
            // Exactly one identify line and one screen line arrive; the user id is logged under
            // ide, as in TrackingTest.
            assertTrue(backend.count("IDENTIFY user={\"ide\": \"user-7\"") == 1 && backend.count("SCREEN screen={\"screenName\": \"Checkout\"") == 1);
            assertEquals(1, backend.count("CUSTOM"));
            assertEquals(1, backend.count("TAP (auto) viewElements=[{\"tag\": \"BUTTON\"}]"));
        }
    }
}
