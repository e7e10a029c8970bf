/*
 * Drives the SDK's editor mode under Robolectric from a one-button host activity. run waits for
 * settings and the unzipped render files, opens the editor with a deep link, then feeds the editor
 * WebView's bridge the messages a page would post and prints each answer. The answers are the
 * scripts the SDK last evaluated in that WebView. The activity's px field is the state every
 * helper reads; enter, shown, post and tap only print and delegate to EditorTest helpers. The
 * preview_mapper rule is built from the script evaluated after the tap, so that tap must come
 * first. The run ends by exiting editing mode, entering again with and without a link, and
 * printing the latest toast.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The editor mode as an app meets it: a host activity builds the SDK with the key -Dpx.key (default editor-key)
 * against the backend stand-in (-Dpx.backend), opens the editor from a deep link, posts each message that the
 * editor page posts through its `gpxeditor` bridge, and prints the answers. Robolectric's WebView runs no
 * JavaScript: the example calls the bridge object as the page does, and prints the last script that the SDK
 * evaluated in the page (its call of window.gpxeditorCallBack); page loads succeed (EngagementsTest.LoadingWebView).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngagementsTest.LoadingWebView.class)
public class EditorExample {
    /**
     * Set once in run and read by enter, shown and tap, so those helpers rely on run having built
     * the activity first.
     */
    private HostActivity activity;

    /**
     * Its Buy button's click listener only prints, so the output shows whether a tap still reaches
     * the app. The activity builds its own BrasarioPX from the px.key and px.backend system
     * properties.
     */
    public static class HostActivity extends Activity {
        BrasarioPX px;
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            button = new Button(this);
            button.setText("Buy");
            button.setOnClickListener(v -> System.out.println("app: the Buy button was clicked"));
            layout.addView(button, new LinearLayout.LayoutParams(200, 100));
            setContentView(layout);
            // Built after setContentView with this activity as context. Because the context is an
            // Activity, the constructor makes it the current screen activity and starts tap
            // tracking on it at once, with the button already in its views.
            px = new BrasarioPX.Builder(this, System.getProperty("px.key", "editor-key"))
                    .logLevel(LogLevel.INFO)
                    .proxy(System.getProperty("px.backend", "http://127.0.0.1:8765"))
                    .build();
        }
    }

    /**
     * Wraps the link in a VIEW intent, or sends a VIEW intent with no data when link is null, and
     * passes it to enterEditingMode, which hands it to every module's onIntent. It idles the main
     * looper so posted UI work runs, then looks the editor up; the result is null when no editor
     * WebView was added.
     */
    private WebView enter(String link) {
        System.out.println("example: enterEditingMode with " + (link == null ? "an intent without a link" : link));
        activity.px.enterEditingMode(link == null ? new Intent(Intent.ACTION_VIEW) : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        shadowOf(Looper.getMainLooper()).idle();
        WebView editor = shown();
        if (editor != null) System.out.println("example: the editor's WebView loaded " + shadowOf(editor).getLastLoadedUrl());
        return editor;
    }

    private WebView shown() {
        // Asks EditorTest.webView for the WebView under the decor view that carries the gpxeditor
        // interface; after an exit the printed false shows that the editor is gone.
        WebView editor = EditorTest.webView(activity.getWindow().getDecorView(), "gpxeditor");
        System.out.println("example: editor container in the activity's views: " + (editor != null));
        return editor;
    }

    /**
     * Prints the message, posts it through EditorTest.post and prints the answer, or none when
     * that answer is null.
     */
    private static String post(WebView editor, String message) throws InterruptedException {
        System.out.println("example: the editor page posts " + message);
        String answer = EditorTest.post(editor, message);
        System.out.println("  answer: " + (answer == null ? "none" : answer));
        return answer;
    }

    private void tap() {
        System.out.println("example: the user taps the Buy button");
        EditorTest.tap(activity, activity.button);
    }

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output, including the SDK's INFO lines, to standard out.
        ShadowLog.stream = System.out;
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        // awaitSettings idles for at most 50 rounds of 100 ms until the settings have a nonzero
        // timestamp; the editorUrl read below comes from these fetched settings.
        StartExample.awaitSettings(activity.px);
        EngagementsManager engagements = EngagementsTest.manager(activity.px);
        // Waits until the engagements manager has its render index file on disk, before the editor
        // previews an engagement further down.
        EngagementsTest.await(() -> engagements.renderIndexFile != null && engagements.renderIndexFile.exists());
        String editorUrl = activity.px.settings.getValueMap("editor").getString("editorUrl");
        // When track accepts it, screen() also sets the screen tracker's event data and tells each
        // module, so the editor opens on the named Checkout screen.
        activity.px.screen(new ScreenEventData("Checkout"), null);

        // The editor URL is URL-encoded so that its own ? and & characters stay inside the
        // editorurl value; token t-123 follows as a second parameter.
        WebView editor = enter("myapp://brasario?editorurl=" + Uri.encode(editorUrl) + "&token=t-123");
        // Nothing more can be posted when no editor WebView was found.
        if (editor == null) return;
        post(editor, "{\"action\":\"editor_ready\"}");
        post(editor, "{\"action\":\"editor_state_recording\"}");
        tap();
        // Robolectric runs no JavaScript, so the SDK's answer to the tap is read as the last
        // script it evaluated in the editor.
        String mapped = shadowOf(editor).getLastEvaluatedJavascript();
        System.out.println("  answer: " + mapped);

        // The editor's rules give a view's path from the root view, as create_native_dom's componentTree does.
        JSONArray path = new JSONArray().put(new JSONObject().put("className", "DecorView"));
        // Takes the text between the first ( and the last ) of a call such as
        // window.gpxeditorCallBack({...}) and parses it as JSON. It reads params.viewElements, the
        // tapped view's path; appending it after the DecorView entry turns it into a path from the
        // root.
        JSONArray mappedPath = new JSONObject(mapped.substring(mapped.indexOf('(') + 1, mapped.lastIndexOf(')')))
                .getJSONObject("params").getJSONArray("viewElements");
        for (int i = 0; i < mappedPath.length(); i++) path.put(mappedPath.get(i));
        // Asks the editor to preview a hierarchy rule on that path, with a 2-pixel red highlight
        // and a 50 by 40 rectangle at (10,300).
        post(editor, new JSONObject().put("action", "preview_mapper").put("params", new JSONObject()
                .put("highlight", new JSONObject().put("color", "#FF0000").put("width", 2))
                .put("rules", new JSONArray().put(new JSONObject().put("type", "hierarchy").put("viewElements", path)))
                .put("rect", new JSONArray().put(new JSONObject().put("x", 10).put("y", 300).put("width", 50).put("height", 40))))
                .toString());
        // Reads the first child of the editor WebView's parent as the highlight overlay.
        View overlay = ((ViewGroup) editor.getParent()).getChildAt(0);
        // Draws the overlay into an offscreen ARGB bitmap of the overlay's own size, so that
        // ShadowCanvas records every rectangle it paints.
        Canvas canvas = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(canvas);
        // Prints each recorded rectangle with its paint color as eight hex digits, alpha first, so
        // red at full alpha prints FFFF0000.
        for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
            ShadowCanvas.RectPaintHistoryEvent rect = shadowOf(canvas).getDrawnRect(i);
            System.out.printf("example: the overlay (%s) draws a frame (%.0f,%.0f)-(%.0f,%.0f) in %08X%n", overlay.getClass().getSimpleName(),
                    rect.left, rect.top, rect.right, rect.bottom, rect.paint.getColor());
        }

        // Posts a preview_engagement whose payload is an IN_APP_DIALOG under id preview-1; a shown
        // preview is a separate WebView carrying the gpx interface, looked up next.
        post(editor, "{\"action\":\"preview_engagement\",\"params\":{\"engagementId\":\"preview-1\",\"engagementPayload\":"
                + "{\"engagementId\":\"preview-1\",\"content\":{\"contentType\":\"IN_APP_DIALOG\",\"title\":\"Try it\",\"text\":\"A preview\"}}}}");
        WebView preview = EditorTest.webView(activity.getWindow().getDecorView(), "gpx");
        System.out.println("example: the preview is shown: " + (preview == null ? "no" : shadowOf(preview).getLastLoadedUrl()));
        if (preview != null) {
            // The preview's gpx interface is the SDK's WebViewBridge, and calling its postMessage
            // directly plays the part of the preview page's script.
            WebViewBridge page = (WebViewBridge) shadowOf(preview).getJavascriptInterface("gpx");
            page.postMessage("{\"action\":\"ENGAGEMENTVIEWED\",\"properties\":{\"trackingType\":\"engagementView\"}}");
            // viewRecords.size() shows whether ENGAGEMENTVIEWED was recorded for the preview.
            System.out.println("example: the preview's page posted ENGAGEMENTVIEWED, views recorded: " + engagements.viewRecords.size());
            System.out.println("example: the preview's page posts {\"action\":\"CLOSEWEBVIEW\"}");
            page.postMessage("{\"action\":\"CLOSEWEBVIEW\"}");
            // Idles the main looper before reading what the SDK last evaluated in the editor after
            // the close.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("  answer: " + shadowOf(editor).getLastEvaluatedJavascript());
        }
        // Starts and then stops the DOM parser, printing the answer to each.
        post(editor, "{\"action\":\"start_dom_parser\"}");
        post(editor, "{\"action\":\"stop_dom_parser\"}");

        System.out.println("example: exitEditingMode");
        // exitEditingMode calls onShutdown on every module. The idle, lookup and tap that follow
        // show whether the editor is gone and whether a tap still reaches the app's own listener.
        activity.px.exitEditingMode();
        shadowOf(Looper.getMainLooper()).idle();
        shown();
        tap();

        // Enters again with a link that has a token but no editorurl, then the page posts exit,
        // and the lookup shows whether the editor left.
        editor = enter("myapp://brasario?token=t-456");
        post(editor, "{\"action\":\"exit\"}");
        shown();

        // Enters twice more, once with the same link and once with no link at all; the latest
        // toast text is printed after them.
        enter("myapp://brasario?token=t-456");
        enter(null);
        System.out.println("example: toast: " + ShadowToast.getTextOfLatestToast());
    }
}
