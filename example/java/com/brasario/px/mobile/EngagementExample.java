/*
 * Walks a host app through in-app engagements against a Backend server that run starts on its own.
 * The run waits for the render zip and its unzipped files, identifies a user and waits for fetched
 * engagements, then triggers them with a screen and with a custom event. Each shown engagement is
 * driven by page messages posted through EngagementsTest.post, and is closed either by
 * CLOSEWEBVIEW or by the back key. After that it shows a repeated screen within the throttling
 * time, a session that times out across two seconds in the background, and an engagement removed
 * on the server. standIn and the printed counter together print each server line exactly once, in
 * order.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.brasario.px.mobile.EngagementsTest.await;
import static com.brasario.px.mobile.EngagementsTest.held;
import static com.brasario.px.mobile.EngagementsTest.shownWebView;
import static org.robolectric.Shadows.shadowOf;

/**
 * The example host app for in-app engagements: it starts its own backend stand-in (stubs/backend.py on a free
 * port, key engagement-key) and prints what the stand-in prints. The SDK downloads the render zip, fetches the
 * engagements once the identified user has an aptrinsicId, and shows them on a screen and on a custom event that
 * meet their rules. Robolectric's WebView runs no JavaScript: the example posts through the `gpx` bridge what
 * stubs/render/index.html posts, and prints what the SDK loaded and evaluated in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngagementsTest.LoadingWebView.class)
public class EngagementExample {
    /**
     * Created in run and closed in its finally block, so the server stops even when a step throws.
     */
    private Backend backend;
    /**
     * Index of the next server line to print; standIn advances it so that no line is printed
     * twice.
     */
    private int printed;

    public static class HostActivity extends Activity {
        /**
         * Static because Robolectric constructs the activity itself: run sets it before building
         * the activity, and onCreate reads it.
         */
        static String backendUrl;
        BrasarioPX px;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            // The callback answers true for every engagement. BrasarioPX adds it to its engagement
            // tracker's callbacks, and the tracker returns true if any callback did.
            px = new BrasarioPX.Builder(this, "engagement-key").logLevel(LogLevel.INFO).proxy(backendUrl)
                    .engagementCallback(metaData -> {
                        System.out.println("example: the app's engagement callback got " + metaData);
                        return true;
                    }).build();
        }
    }

    /** Prints what the stand-in printed since the last call, once it printed the text. */
    private void standIn(String text) throws InterruptedException {
        // Waits until backend.count(text) is positive, then prints every line the server logged
        // since the previous call.
        await(() -> backend.count(text) > 0);
        for (; printed < backend.lines.size(); printed++) System.out.println("stand-in | " + backend.lines.get(printed));
    }

    /**
     * Prints the action and its properties, then hands both to EngagementsTest.post.
     */
    private static void post(WebView webView, String action, String properties) {
        System.out.println("example: the page posts " + action + " " + properties);
        EngagementsTest.post(webView, action, properties);
    }

    /**
     * Prints whether an engagement WebView is in the activity and, if so, the URL it loaded and
     * the last script evaluated in it; returns null when none is shown.
     */
    private static WebView shown(Activity activity) throws InterruptedException {
        WebView webView = shownWebView(activity);
        System.out.println("example: engagement container in the activity's views: " + (webView != null));
        if (webView != null) {
            System.out.println("example: its WebView loaded " + shadowOf(webView).getLastLoadedUrl());
            System.out.println("example: and was given " + shadowOf(webView).getLastEvaluatedJavascript());
        }
        return webView;
    }

    private static void closed(Activity activity) {
        // A null lookup of the container id means that the engagement was removed from the
        // activity.
        System.out.println("example: engagement container in the activity's views: " + (activity.findViewById(R.id.gpx_web_view_container) != null));
    }

    @Test
    public void run() throws Exception {
        backend = new Backend();
        try {
            HostActivity.backendUrl = backend.url;
            ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
            HostActivity activity = controller.get();
            BrasarioPX px = activity.px;
            EngagementsManager manager = EngagementsTest.manager(px);
            // The render zip download is the first server request waited for; the unzipped index
            // file is waited for after it.
            standIn("render.zip");
            await(() -> manager.renderIndexFile != null && manager.renderIndexFile.exists());
            System.out.println("example: render unzipped in " + manager.renderDir + ": " + Arrays.toString(manager.renderDir.list()));

            // identify only queues the payload, so the flush sends it. upload then reads any
            // aptrinsicId in the answer body into the session, and engagements are fetched for
            // that id.
            px.identify(new User("ann").putEmail("ann@example.com"), null, null);
            px.flush();
            standIn("fetch for");
            // held returns the string null while no engagements are held yet.
            await(() -> !held(manager).equals("null"));
            System.out.println("example: engagements held: " + held(manager));

            System.out.println("example: screen Home");
            px.screen(new ScreenEventData("Home"), null);
            WebView webView = shown(activity);
            // TOUCH_AREA gives the page's touchable rectangle. ENGAGEMENTVIEWED and
            // ENGAGEMENTCALLBACK then record a view and reach the app's engagement callback.
            post(webView, "TOUCH_AREA", "{\"areas\":[{\"x\":20,\"y\":200,\"width\":280,\"height\":160}]}");
            post(webView, "ENGAGEMENTVIEWED", "{\"trackingType\":\"engagementView\"}");
            post(webView, "ENGAGEMENTCALLBACK", "{\"engagementCallback\":{\"title\":\"Welcome\",\"actionsType\":\"button\",\"params\":{\"button\":\"Do it\"}}}");
            // The flush sends the ENGAGEMENT payloads queued by the actions above; standIn waits
            // for the server to log one.
            px.flush();
            standIn("ENGAGEMENT ");
            post(webView, "CLOSEWEBVIEW", "{}");
            closed(activity);

            System.out.println("example: custom event Added to cart {amount=80, plan=pro}");
            Map<String, Object> cart = new HashMap<>();
            cart.put("amount", 80);
            cart.put("plan", "pro");
            px.custom("Added to cart", cart, null);
            webView = shown(activity);
            post(webView, "ENGAGEMENTVIEWED", "{\"trackingType\":\"engagementView\"}");
            System.out.println("example: back key");
            // The back key goes through the window callback, as a real key press would. The looper
            // is then idled so the dismissal runs before the container check.
            activity.getWindow().getCallback().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(Looper.getMainLooper()).idle();
            closed(activity);

            System.out.println("example: screen Home again, right after (seen once, and two views within throttlingTime)");
            // The printed line names the expected outcome: the engagement was already seen once,
            // and two views fall within its throttling time.
            px.screen(new ScreenEventData("Home"), null);
            shown(activity);

            // Keeps the current session id so that the comparison after the background pause can
            // show whether a new session began.
            String session = px.sessionInfo.getSessionId();
            // Sets a one-second session timeout so that the two-second background pause below ends
            // the session; the configure call after the check restores 1800000 ms, that is thirty
            // minutes.
            px.sessionInfo.configure(1000, true);
            System.out.println("example: session timeout 1 s (as the settings' session.timeout); the app is in the background for 2 s");
            // Pausing and stopping the only activity brings the started count to zero, and
            // starting and resuming it again brings the app back to the foreground.
            controller.pause().stop();
            Thread.sleep(2000);
            controller.start().resume();
            System.out.println("example: back in a new session: " + !session.equals(px.sessionInfo.getSessionId())
                    + "; engagements held: " + held(manager) + "; views kept: " + manager.history);
            px.sessionInfo.configure(1800000, true);

            // Removes big-cart for this user on the server and prints the HTTP status. The run
            // then waits for the server's removal line and for the SDK's sync to stop holding
            // big-cart.
            System.out.println("example: big-cart removed on the stand-in for this user: HTTP "
                    + EngagementsTest.removeOnStandIn(backend.url, "big-cart", px));
            standIn("removed ['big-cart']");
            await(() -> !held(manager).contains("big-cart"));
            System.out.println("example: engagements held after the sync: " + held(manager));
        } finally {
            backend.close();
        }
    }
}
