package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    private BrasarioPX px;
    private Activity activity;
    private Button button;
    /**
     * Set by the button's click listener; it stays false when recording mode captures the tap
     * instead.
     */
    private boolean clicked;

    /** The WebView among the view and its descendants whose page has the bridge of that name, or null. */
    static WebView webView(View view, String bridge) {
        // Matching on the bridge name rather than on the type alone passes over any WebView
        // without that bridge.
        if (view instanceof WebView && shadowOf((WebView) view).getJavascriptInterface(bridge) != null) return (WebView) view;
        // Depth-first over the children in order, so the first match in that order wins; a view
        // that is not a group ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i), bridge);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Posts a message through the `gpxeditor` bridge as the editor page does, and returns the script that the SDK
     * evaluated in the page after it (its answer to window.gpxeditorCallBack), or null when none came within 1 s.
     */
    static String post(WebView editor, String message) throws InterruptedException {
        // The last evaluated script serves as a baseline, and an answer is recognised only as a
        // change from it, so an answer equal to the previous script reads as null.
        String before = shadowOf(editor).getLastEvaluatedJavascript();
        ((WebViewBridge) shadowOf(editor).getJavascriptInterface("gpxeditor")).postMessage(message);
        // Up to 20 rounds of a 50 ms sleep plus idling the main looper, about 1 s, letting the
        // work the bridge posted to the main thread run.
        for (int i = 0; i < 20 && Objects.equals(before, shadowOf(editor).getLastEvaluatedJavascript()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String answer = shadowOf(editor).getLastEvaluatedJavascript();
        return Objects.equals(before, answer) ? null : answer;
    }

    /** A tap at the view's centre, dispatched to the window as a finger would. */
    static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        // The centre is the screen position plus half the size: a 200 by 100 view at (0, 56) is
        // tapped at (100, 106).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart form the pair that a click needs.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs whatever the touch posted to the main looper before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the SDK with editor-key and an activity with a button, and waits until the settings reached the modules. */
    private void start(Backend backend) throws InterruptedException {
        px = backend.builder(RuntimeEnvironment.getApplication(), "editor-key").build();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        button = new Button(activity);
        button.setOnClickListener(v -> clicked = true);
        layout.addView(button, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(layout);
        // Waits until every module reports ready, so the later steps do not race the settings
        // fetch.
        assertTrue(EngagementsTest.await(() -> px.modules.stream().allMatch(SdkModule::isReady)));
    }

    private WebView enter(String query) {
        px.enterEditingMode(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://brasario?" + query)));
        shadowOf(Looper.getMainLooper()).idle();
        return webView(activity.getWindow().getDecorView(), "gpxeditor");
    }

    @Test
    public void deepLinkOpensTheEditorWithTheBuiltUrlAndABadLinkOrExitClosesIt() throws Exception {
        try (Backend backend = new Backend()) {
            start(backend);
            WebView editor = enter("editorurl=" + Uri.encode(backend.url + "/editor") + "&token=t");
            // The built address appends sdkVer and productKey after the link's own token query.
            assertEquals(backend.url + "/editor?token=t&sdkVer=1.9.0&productKey=editor-key", shadowOf(editor).getLastLoadedUrl());
            px.exitEditingMode();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(webView(activity.getWindow().getDecorView(), "gpxeditor"));
            // a page elsewhere than the settings' editor address gets no editor, and so no product key
            assertNull(enter("editorurl=" + Uri.encode("http://127.0.0.1:1/editor") + "&token=t"));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load Editor"));

            editor = enter("token=t");
            assertEquals(backend.url + "/editor/index.html?token=t&sdkVer=1.9.0&productKey=editor-key", shadowOf(editor).getLastLoadedUrl());
            // An intent with no data is a bad link: it shows a toast and opens no editor.
            px.enterEditingMode(new Intent(Intent.ACTION_VIEW));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to load Editor"));
            assertNull(webView(activity.getWindow().getDecorView(), "gpxeditor"));
        }
    }

    @Test
    public void editorMessagesGetTheirAnswersThroughTheCallback() throws Exception {
        try (Backend backend = new Backend()) {
            start(backend);
            // The screen event is sent before entering, so the editor_ready answer can name
            // Checkout as the current screen.
            px.screen(new ScreenEventData("Checkout"), null);
            WebView editor = enter("token=t");
            assertTrue(post(editor, "{\"action\":\"editor_ready\"}").matches(
                    "window.gpxeditorCallBack\\(\\{\"action\":\"scope_changed\",\"status\":true,\"params\":\\{\"screen_name\":\"Checkout\".*"));

            // Recording gets no answer; after it, the next tap is captured instead of reaching the
            // button.
            assertNull(post(editor, "{\"action\":\"editor_state_recording\"}"));
            tap(activity, button);
            assertFalse(clicked);
            // The capture comes as a mapped script without any post, so it is read directly; its
            // path ends with the button as the first child and first Button of its parent, along
            // with its rect.
            String mapped = shadowOf(editor).getLastEvaluatedJavascript();
            assertTrue(mapped, mapped.contains("\"action\":\"mapped\"") && mapped.contains("{\"className\":\"Button\",\"childN\":1,\"childClassN\":1}]")
                    && mapped.contains("\"rect\":{\"x\":0,\"y\":56,\"width\":200,\"height\":100}"));

            // A preview with a highlight rect gets no answer; it only draws on an overlay.
            assertNull(post(editor, "{\"action\":\"preview_mapper\",\"params\":{\"highlight\":{\"color\":\"#FF0000\",\"width\":2},"
                    + "\"rect\":[{\"x\":10,\"y\":300,\"width\":50,\"height\":40}]}}"));
            // The overlay is the first child of the editor's parent.
            View overlay = ((ViewGroup) editor.getParent()).getChildAt(0);
            Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
            overlay.draw(canvas);
            // The rect given at y 300 is drawn at top 244, which is 56 less, the same as the
            // button's y in the mapped rect.
            assertEquals(244, (int) shadowOf(canvas).getDrawnRect(0).top);
            // a rule on the content view, a view group that holds the view found at its centre (the button's layout), without a highlight
            JSONArray path = new JSONArray().put(new JSONObject().put("className", "DecorView"));
            // The mapped script's argument lies between its first '(' and its last ')'; its
            // viewElements path is reused.
            JSONArray mappedPath = new JSONObject(mapped.substring(mapped.indexOf('(') + 1, mapped.lastIndexOf(')'))).getJSONObject("params").getJSONArray("viewElements");
            // After a DecorView root, all but the last two path elements are kept, so the rule
            // points above the button.
            for (int i = 0; i < mappedPath.length() - 2; i++) path.put(mappedPath.get(i));
            assertNull(post(editor, new JSONObject().put("action", "preview_mapper").put("params", new JSONObject()
                    .put("rules", new JSONArray().put(new JSONObject().put("type", "hierarchy").put("viewElements", path)))).toString()));
            // Lets the work posted by the rule run before the overlay is drawn again.
            shadowOf(Looper.getMainLooper()).idle();
            canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
            overlay.draw(canvas);
            // The second drawn rect is the frame from the rule, and its height must equal the
            // content view's.
            ShadowCanvas.RectPaintHistoryEvent layoutFrame = shadowOf(canvas).getDrawnRect(1);
            View content = activity.findViewById(android.R.id.content);
            assertEquals(content.getHeight(), (int) (layoutFrame.bottom - layoutFrame.top));
            // A preview_mapper without params is answered with status false.
            assertTrue(post(editor, "{\"action\":\"preview_mapper\"}").contains("\"status\":false"));

            // A preview without content: the engagement display dismisses it at once.
            assertTrue(post(editor, "{\"action\":\"preview_engagement\",\"params\":{\"engagementId\":\"p-1\",\"engagementPayload\":{}}}")
                    .contains("{\"action\":\"preview_completed\",\"status\":true,\"params\":{\"engagement_id\":\"p-1\"}}"));
            // start_dom_parser is answered with create_native_dom and a component tree rooted at
            // DecorView.
            assertTrue(post(editor, "{\"action\":\"start_dom_parser\"}").contains("\"action\":\"create_native_dom\",\"status\":true,"
                    + "\"params\":{\"componentTree\":[{\"className\":\"DecorView\""));
            // The answers to stop and exit go unchecked; only the removal of the editor after exit
            // is asserted.
            post(editor, "{\"action\":\"stop_dom_parser\"}");
            post(editor, "{\"action\":\"exit\"}");
            assertNull(webView(activity.getWindow().getDecorView(), "gpxeditor"));
        }
    }
}
