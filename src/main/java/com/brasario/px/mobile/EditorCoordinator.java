/*
 * Hosts the editor web page in a WebView laid over the current activity, with a dashed-outline
 * overlay for drawing highlight frames, and passes the page's touches, messages and load errors to
 * an EditorCallbacks listener. attachView builds the WebView controller and overlay the first
 * time, and after that only moves the same controller into the new activity. destroyView or onBack
 * throws the controller away, so the next attachView builds a fresh one. Script calls and overlay
 * drawing are posted to a main-looper Handler and run on the UI thread in the order they were
 * posted. setCallbacks must run before the first attachView, because that call invokes
 * callbacks.clearFrames.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Set;

class EditorCoordinator implements WebViewController.WebViewListener {

    private final Logger logger;
    /**
     * Passed to attachToActivity on every attach, not only when the controller is created.
     */
    private final boolean forceShow;
    private WebViewController editorView;
    /**
     * Bound to the main looper, so tasks posted from any thread run on the UI thread, one at a
     * time and in posting order.
     */
    private final Handler handler;
    private EditorCallbacks callbacks;
    private DashedRectView overlay;

    private EditorCoordinator(Logger logger, boolean forceShow) {
        this.logger = logger;
        this.forceShow = forceShow;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void showToast(Activity activity, String message) {
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    void setCallbacks(EditorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Only detaches the controller from its container and keeps the controller, so a later
     * attachView can reuse it.
     */
    void pauseView() {
        if (this.editorView != null) {
            editorView.removeContainer();
        }
    }

    /**
     * onBack destroys and nulls the controller. Dropping the overlay reference means the next
     * attachView builds a new controller and a new overlay together.
     */
    void destroyView() {
        onBack();
        if (overlay != null) {
            overlay = null;
        }
    }

    /**
     * A null activity does nothing. With no controller this builds one, named "gpxeditor" in
     * editor mode, and gives it a fresh overlay. Otherwise it first detaches the existing
     * controller from its previous container, then reattaches it to this activity.
     */
    void attachView(Activity activity) {
        if (activity != null) {
            if (editorView == null) {
                editorView = new WebViewController.WebViewFactory().create(activity, "gpxeditor", logger, WebViewController.WebViewListener.Mode.EDITOR);
                editorView.setListener(this);
                overlay = new DashedRectView(activity);
                editorView.addOverlay(overlay);
                /*we should call the below method just once*/
                callbacks.clearFrames();
            } else {
                pauseView();
            }
            editorView.attachToActivity(activity, forceShow);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            if (content != null && decorView != null && content != decorView) {
                // prefer the nearest FrameLayout ancestor below the decor view
                ViewGroup parent = (ViewGroup) content.getParent();
                // The loop stops at the ancestor whose parent is the decor view, so that direct
                // child of the decor is never picked. With decor > LinearLayout > content, the
                // loop body never runs and content is kept.
                while (parent != null && parent.getParent() != null && parent.getParent() != decorView) {
                    if (parent instanceof FrameLayout) {
                        content = parent;
                        break;
                    }
                    parent = (ViewGroup) parent.getParent();
                }
            }

            if (content != null) {
                editorView.attachTo(content);
            } else {
                // Reached only when the activity has no android.R.id.content view; the module then
                // shows the message and shuts editing down.
                callbacks.onLoadError("Unable to show editor");
            }

        }
    }

    void sendToEditor(String url) {
        if (editorView != null) {
            // A new client for each load, so load errors are checked against the URL passed here
            // and not an earlier one.
            editorView.setClient(new EditorWebViewClient(url));
            editorView.loadUrl(url);
        }

    }

    /**
     * Does nothing when no controller exists. The JSON text becomes the argument of the page's
     * callback: {"a":1} becomes window.gpxeditorCallBack({"a":1});, which runs on the UI thread.
     */
    void evaluateJs(String script) {
        if (editorView != null) {
            handler.post(new SafeTask<String>(logger) {
                @Override
                protected String compute() {
                    return "window.gpxeditorCallBack(" + script + ");";
                }

                @Override
                protected void onResult(String out) {
                    editorView.evaluateScript(out);
                }

                @Override
                protected String getTaskName() {
                    return "EditorUICoordinator - Evaluate Javascript";
                }
            });
        }
    }

    /**
     * Clears any earlier highlights before showing the overlay with the new stroke colour, width
     * and dash style, so each recording or preview starts from an empty canvas.
     */
    void prepareCanvas(final String color, final int width, final boolean isDashed) {
        if (overlay != null) {
            handler.post(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected String getTaskName() {
                    return "EditorUICoordinator -  - prepare canvas";
                }

                @Override
                protected void runTask() {
                    overlay.clear();
                    overlay.setVisibility(View.VISIBLE);
                    overlay.setDashStyle(color, width, isDashed);
                }
            });
        }
    }

    /**
     * Hides the overlay first, then clears it. Nothing happens if the overlay was never created or
     * was dropped by destroyView.
     */
    void hideCanvas() {
        if (overlay != null) {
            handler.post(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected String getTaskName() {
                    return "EditorUICoordinator - hide canvas";
                }

                @Override
                public void runTask() {
                    overlay.setVisibility(View.GONE);
                    overlay.clear();
                }
            });

        }
    }

    /**
     * Posted to the same handler as clearFrames and prepareCanvas, so a clear posted earlier
     * always runs before this frame is drawn.
     */
    void addFrame(final Rect frame, final String color, final int width, final boolean isDashed) {
        handler.post(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected String getTaskName() {
                return "EditorUICoordinator - Add frame";
            }

            @Override
            public void runTask() {
                overlay.addHighlight(frame, color, width, isDashed);
            }
        });
    }

    void clearFrames() {
        handler.post(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected String getTaskName() {
                return "EditorUICoordinator - Clear Frames";
            }

            @Override
            public void runTask() {
                overlay.clear();
            }
        });
    }

    /**
     * When there is no controller this returns an all-zero Rect, so the offsets callers take from
     * it come out as 0.
     */
    Rect getViewFrame() {
        if (editorView != null) {
            return editorView.getVisibleRect();
        }
        return new Rect();
    }

    /**
     * The return value comes straight from the callbacks object.
     */
    @Override
    public boolean onTouch(int action, float x, float y) {
        return callbacks.onTouch(action, x, y);
    }

    @Override
    public void onMessage(String msg) {
        if (callbacks != null) {
            callbacks.onEditorMessage(msg);
        }
    }

    /**
     * Also reached through destroyView. After this, getViewFrame returns an empty Rect, and script
     * calls and loads do nothing until attachView runs again.
     */
    @Override
    public void onBack() {
        if (editorView != null) {
            editorView.destroy();
            editorView = null;
        }
    }

    interface EditorCallbacks {

        void clearFrames();

        void onLoadError(String message);

        void onEditorMessage(String message);

        boolean onTouch(int action, float x, float y);
    }

    private class EditorWebViewClient extends WebViewClient {

        private final String url;

        EditorWebViewClient(String url) {
            this.url = url;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        /**
         * Returns true only if both URLs are non-null, carry the same number of query parameter
         * names, and each name has the same first value in both. Scheme, host and path are not
         * compared, so "/a?x=1&y=2" matches "/b?y=2&x=1" but not "/a?x=1".
         */
        private boolean queryParamsMatch(String original, String last) {
            if (original != null && last != null) {
                Uri origin = Uri.parse(original);
                Uri newUri = Uri.parse(last);
                Set<String> originParams = origin.getQueryParameterNames();
                Set<String> newUriParams = newUri.getQueryParameterNames();
                if (newUriParams.size() != originParams.size()) {
                    return false;
                } else {
                    Iterator<String> iterator = originParams.iterator();

                    String p;
                    do {
                        if (!iterator.hasNext()) {
                            return true;
                        }

                        p = iterator.next();
                    } while (origin.getQueryParameter(p).equals(newUri.getQueryParameter(p)));

                    return false;
                }
            } else {
                return false;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Only a failure whose URL matches the loaded page's query parameters reports an
            // error; failures of other requests are passed to the base class and ignored here.
            if (queryParamsMatch(url, failingUrl)) {
                callbacks.onLoadError("Error loading Editor");
            }
        }
    }

    static class EditorCoordinatorFactory {

        public EditorCoordinator createCoordinator(Logger logger, boolean forceShow) {
            // The coordinator logs under a "coordinator" sub-log of the logger it is given.
            return new EditorCoordinator(logger.subLog("coordinator"), forceShow);
        }
    }
}
