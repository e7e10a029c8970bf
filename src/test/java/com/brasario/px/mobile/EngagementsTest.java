package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngagementsTest.LoadingWebView.class)
public class EngagementsTest {
    /**
     * The SDK, the activity and the engagements manager are set by start before each test goes on.
     */
    private BrasarioPX px;
    private Activity activity;
    private EngagementsManager manager;

    /** Robolectric's WebView with a page load that succeeds: its client hears onPageStarted and onPageFinished. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    /**
     * Waits up to 5 s until done, running the main looper and moving the clock of the SDK's handlers on
     * (Robolectric's clock moves only when told: the SDK's delayed fetch and sync wait for it).
     */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        // At most 50 rounds: each moves the looper clock 100 ms and also sleeps 100 ms of real
        // time, so that background threads such as network calls can finish.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return done.getAsBoolean();
    }

    /** The WebView of the engagement container in the activity's views, once it is there (null after 5 s). */
    static WebView shownWebView(Activity activity) throws InterruptedException {
        // The wait's result is not checked; if the container never appears, the null check below
        // returns null.
        await(() -> activity.findViewById(R.id.gpx_web_view_container) != null);
        ViewGroup container = activity.findViewById(R.id.gpx_web_view_container);
        // The WebView is expected to be the container's first child.
        return container == null ? null : (WebView) container.getChildAt(0);
    }

    /** Posts a message through the WebView's `gpx` bridge, as the render page does. */
    static void post(WebView webView, String action, String properties) {
        ((WebViewBridge) shadowOf(webView).getJavascriptInterface("gpx"))
                .postMessage("{\"action\":\"" + action + "\",\"properties\":" + properties + "}");
        // Runs the main-thread work that the message posted, so a test can check its effect
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static EngagementsManager manager(BrasarioPX px) {
        // Returns the first module that is an EngagementsManager, or null if there is none.
        for (SdkModule module : px.modules) if (module instanceof EngagementsManager) return (EngagementsManager) module;
        return null;
    }

    /** The ids of the engagements that the manager holds. */
    static String held(EngagementsManager manager) {
        // Reads while holding engagementData's monitor. Returns the text "null" when metaData has
        // no keys, which is what the reset test waits for.
        synchronized (manager.engagementData) {
            return String.valueOf(manager.engagementData.optJSONObject("metaData").names());
        }
    }

    static int removeOnStandIn(String backendUrl, String engagementId, BrasarioPX px) throws Exception {
        HttpURLConnection delete = (HttpURLConnection) new URL(backendUrl + "/rte/v1/mobile/engagements/" + engagementId
                + "?p=engagement-key&ai=" + px.sessionInfo.getBrasarioId()).openConnection();
        delete.setRequestMethod("DELETE");
        return delete.getResponseCode();
    }

    /** Starts the SDK with engagement-key and an activity, identifies a user and waits for the render and the engagements. */
    private void start(Backend backend) throws InterruptedException {
        // The SDK is built with the test application as its context.
        start(backend.builder(RuntimeEnvironment.getApplication(), "engagement-key"));
    }

    private void start(BrasarioPX.Builder builder) throws InterruptedException {
        px = builder.build();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = manager(px);
        // The render index file must exist before the user is identified, and flush sends the
        // identify call.
        assertTrue(await(() -> manager.renderIndexFile != null && manager.renderIndexFile.exists()));
        px.identify(new User("ann"), null, null);
        px.flush();
        // The key order matters: welcome must come before big-cart.
        assertTrue(await(() -> held(manager).equals("[\"welcome\",\"big-cart\"]")));
    }

    @Test
    public void renderAndEngagementsAreFetchedKeptSyncedAndReset() throws Exception {
        try (Backend backend = new Backend()) {
            start(backend);
            // The render zip, its ETag in preferences and the stored engagements file are all kept
            // after the fetch.
            assertTrue(manager.zipRenderFile.exists());
            assertNotNull(manager.preferences.getString("brasario_render_ETag", null));
            File stored = new File(manager.filesDir, manager.engagementsFileName);
            assertTrue(BrasarioUtils.readFileToString(stored).contains("big-cart"));

            assertEquals(200, removeOnStandIn(backend.url, "big-cart", px));
            assertTrue(await(() -> held(manager).equals("[\"welcome\"]")));
            assertTrue(backend.count("removed ['big-cart']") > 0);

            // reset empties metaData and deletes the stored engagements file.
            px.reset();
            assertTrue(await(() -> held(manager).equals("null")));
            assertFalse(stored.exists());
        }
    }

    @Test
    public void matchingEventsShowTheEngagementUntilClosedAndThrottlingHoldsItBack() throws Exception {
        try (Backend backend = new Backend()) {
            start(backend);
            // A Home screen event matches welcome, so its dialog is shown.
            px.screen(new ScreenEventData("Home"), null);
            WebView webView = shownWebView(activity);
            assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("/render/index.html"));
            String rendered = shadowOf(webView).getLastEvaluatedJavascript();
            // The render call starts with the welcome content and carries the Android platform and
            // the render version 1.
            assertTrue(rendered, rendered.startsWith("window.ui.render({\"content\":{\"id\":\"welcome-dialog\""));
            assertTrue(rendered, rendered.contains("\"params\":{\"platform\":\"ANDROID\""));
            assertTrue(rendered, rendered.contains("\"render\":\"1\""));

            post(webView, "ENGAGEMENTVIEWED", "{\"trackingType\":\"engagementView\"}");
            px.flush();
            assertTrue(backend.await("\"action\": \"ENGAGEMENTVIEWED\""));
            assertTrue(backend.count("\"engagementId\": \"welcome\", \"contentId\": \"welcome-dialog\"") > 0);
            // CLOSEWEBVIEW removes the container from the activity at once.
            post(webView, "CLOSEWEBVIEW", "{}");
            assertNull(activity.findViewById(R.id.gpx_web_view_container));

            Map<String, Object> cart = new HashMap<>();
            cart.put("amount", 80);
            cart.put("plan", "pro");
            // An amount of 80 matches big-cart, whose content contains the free-shipping text.
            px.custom("Added to cart", cart, null);
            webView = shownWebView(activity);
            assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Your cart ships for free"));
            post(webView, "ENGAGEMENTVIEWED", "{\"trackingType\":\"engagementView\"}");
            // The back key, sent through the window callback, also removes the shown engagement.
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(activity.findViewById(R.id.gpx_web_view_container));

            // Right after an engagement was shown, a matching Home event shows nothing within the
            // 5 s wait.
            px.screen(new ScreenEventData("Home"), null);
            assertNull(shownWebView(activity));
        }
    }

    @Test
    public void aNewSessionKeepsTheEngagementsAndWhatTheUserSaw() throws Exception {
        try (Backend backend = new Backend()) {
            start(backend);
            px.screen(new ScreenEventData("Home"), null);
            WebView webView = shownWebView(activity);
            post(webView, "ENGAGEMENTVIEWED", "{\"trackingType\":\"engagementView\"}");
            post(webView, "CLOSEWEBVIEW", "{}");
            String session = px.sessionInfo.getSessionId();
            // A 100 ms session timeout and a 200 ms sleep make the next event start a new session.
            // The 30-minute timeout is then restored.
            px.sessionInfo.configure(100, true);   // the app stays in the background past the session timeout
            Thread.sleep(200);
            px.screen(new ScreenEventData("Home"), null);
            px.sessionInfo.configure(1800000, true);
            assertNotEquals(session, px.sessionInfo.getSessionId());
            // Although the session is new, welcome is not shown again, and both engagements are
            // still held.
            assertNull(shownWebView(activity));   // welcome is qualified ONCE and was seen
            assertEquals("[\"welcome\",\"big-cart\"]", held(manager));
            Map<String, Object> cart = new HashMap<>();
            cart.put("amount", 80);
            cart.put("plan", "pro");
            px.custom("Added to cart", cart, null);
            // big-cart was never viewed, so it is still shown in the new session.
            assertNotNull(shownWebView(activity));
        }
    }

    @Test
    public void pageMessagesOpenLinksSetTouchAreasReachTheCallbackAndRunTheDomBuilder() throws Exception {
        try (Backend backend = new Backend()) {
            // A one-element array lets the callback lambda store the metadata it receives.
            final EngagementMetaData[] called = {null};
            // The callback keeps the metadata and returns true.
            start(backend.builder(RuntimeEnvironment.getApplication(), "engagement-key").engagementCallback(metaData -> (called[0] = metaData) != null));
            px.screen(new ScreenEventData("Home"), null);
            WebView webView = shownWebView(activity);

            post(webView, "OPENEXTERNALLINK", "{\"link\":\"https://example.com/welcome\"}");
            // The link is opened by starting an activity whose data is the posted URI.
            assertEquals(Uri.parse("https://example.com/welcome"), shadowOf(activity).getNextStartedActivity().getData());

            // A single 50 by 50 touch area at the WebView's top-left corner.
            post(webView, "TOUCH_AREA", "{\"areas\":[{\"x\":0,\"y\":0,\"width\":50,\"height\":50}]}");
            ViewGroup container = activity.findViewById(R.id.gpx_web_view_container);
            Rect shown = new Rect();
            webView.getGlobalVisibleRect(shown);
            // Touch points are offset by the WebView's top on screen, since the area is placed
            // relative to the WebView.
            int top = shown.top;
            // A touch inside the area is handled by the container; one outside it is not handled
            // and can reach the app below.
            assertTrue(container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, top + 10, 0)));
            assertFalse(container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, top + 100, 0)));

            post(webView, "ENGAGEMENTCALLBACK", "{\"engagementCallback\":{\"title\":\"Do it\",\"actionsType\":\"button\"}}");
            // The callback gets the shown engagement's id and the posted title as actionText.
            assertEquals("welcome", called[0].engagementId);
            assertEquals("Do it", called[0].actionText);

            post(webView, "START_DOM_PARSER", "{}");
            // START_DOM_PARSER makes the SDK evaluate JavaScript that contains CREATE_NATIVE_DOM.
            assertTrue(await(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("CREATE_NATIVE_DOM")));
            post(webView, "STOP_DOM_PARSER", "{}");
            // STOP_DOM_PARSER leaves the engagement container shown.
            assertTrue(activity.findViewById(R.id.gpx_web_view_container) != null);
        }
    }
}
