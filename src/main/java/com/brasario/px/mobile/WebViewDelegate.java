/*
 * Connects a WebView page to the SDK in both directions: native code runs window.gpxSdkToJS with a
 * JSON message {action, status, message?, params?}, and the page calls postMessage on the "gpxjs"
 * interface with {type, params}, where type selects a command constant. attachWebView registers
 * that interface, and injectBundleJs copies bundle.js into the cache dir, from a downloaded copy
 * in the files dir or else the app's assets, and inserts it into the page. Request calls such as
 * getViewPosition keep one pending callback that the page's reply answers and clears. File work
 * runs on the "web-handler" thread, WebView calls through BrasarioUtils.getViewHandler.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.BrasarioUtils;

/**
 * A {@link UIDelegate} that runs on Android WebView: the JS bridge of a hybrid app, which attaches its WebView
 * with {@link #attachWebView(WebView)} and calls {@link #onPageLoadFinished()} when the page has loaded
 */
public class WebViewDelegate implements UIDelegate, BrasarioPX.EngagementCallback, BrasarioPX.ExceptionHandler {
    /**
     * Backed by the "web-handler" thread started in the constructor; injectBundleJs and
     * onPageLoadFinished queue their work here, so the file copying in prepareCacheFiles runs on
     * that thread rather than on the caller's.
     */
    private final Handler webHandler;
    private final HandlerThread webHandlerThread;
    private final BuilderFactory factory;
    private final boolean autoLoad;
    /**
     * Set lazily by prepareCacheFiles. gpxDir under the files dir holds downloaded bundles,
     * gpxCacheDir under the cache dir holds the copy that is injected, and bundleFile is that
     * copy. Each goes back to null when it cannot be created, so a later call tries again.
     */
    private File gpxDir = null, gpxCacheDir = null, bundleFile = null;
    /**
     * Held weakly so this delegate does not keep a released web view alive; getWebView drops the
     * reference once its referent is gone.
     */
    private WeakReference<WebView> webViewRef;
    /**
     * Display density of the attached web view, 0 until attachWebView. It turns view pixels into
     * the page's CSS pixels and back, e.g. 300 px at density 2.0 is 150.
     */
    private float density = 0;
    private BrasarioPX brasario;
    /**
     * Set by startTrackingUserInteractions; TAP messages report to it.
     */
    private UIDelegate.InteractionReport interactionReport;
    /**
     * Pending answer to getViewPosition, completed and cleared by an ELEMENT_POSITION message; a
     * second request before the reply replaces the first callback.
     */
    private Callback<Rect> positionCallback;
    /**
     * Pending answer to getViewAtPosition, completed or failed and then cleared by a
     * LAST_FOCUSED_VIEW message.
     */
    private Callback<TreeBuilder> viewCallback;
    /**
     * Thread and handler of the DOM polling loop, both null while it is stopped; they are written
     * only under this delegate's lock.
     */
    private HandlerThread domBuilderThread;
    private Handler domBuilderHandler;
    /**
     * Receives each DOM_STRUCTURE reply while polling runs; clearing it ends the polling loop on
     * its next pass.
     */
    private Callback<JSONObject> domCallback;
    /**
     * Set when a page has finished loading, or when the settings say to treat it as loaded. It is
     * cleared once SCRIPT_LOADED has queued the configuration, so the configuration goes out once
     * per load.
     */
    private boolean pageLoadFinished = false;
    /**
     * Last script state reported by the page in a SCRIPT_LOADED message.
     */
    boolean jsEnabled = false;
    /**
     * Silent until attachToBrasario swaps in a sub-logger of the SDK's logger.
     */
    Logger logger = Logger.with(LogLevel.NONE);

    // Command types sent by the JS bridge
    private static final int SCRIPT_LOADED = 0;
    /**
     * These values are compared with the integer "type" field of messages passed to postMessage; a
     * message without that field reads as 0, SCRIPT_LOADED.
     */
    private static final int LAUNCH_WITH_CONFIG = 1;
    private static final int IDENTIFY = 2;
    private static final int TRACK_PAGE = 3;
    private static final int TRACK_EVENT = 4;
    private static final int TAP = 5;
    private static final int DOM_STRUCTURE = 6;
    private static final int DEBUG_LOG = 7;
    private static final int ELEMENT_POSITION = 8;
    private static final int LAST_FOCUSED_VIEW = 9;
    private static final int ENABLE_SDK = 10;
    private static final int DISABLE_SDK = 11;
    private static final int ENTER_EDITING_MODE = 12;
    private static final int EXIT_EDITING_MODE = 13;
    private static final int FLUSH = 14;
    private static final int RESET = 15;
    private static final int SET_GLOBAL_CONTEXT = 16;
    private static final int HAS_GLOBAL_CONTEXT_KEY = 17;
    private static final int REMOVE_GLOBAL_CONTEXT_KEYS = 18;
    /**
     * Let the page register or remove this delegate as a UI delegate of the SDK instance.
     */
    private static final int ADD_UI_DELEGATE = 19;
    private static final int REMOVE_UI_DELEGATE = 20;

    /**
     * Construct an instance with autoload enabled
     */
    WebViewDelegate(BuilderFactory builderFactory) {
        this.autoLoad = true;
        // A null factory falls back to BuilderFactory, which builds with new BrasarioPX.Builder;
        // LAUNCH_WITH_CONFIG creates its SDK instance through this factory.
        this.factory = builderFactory == null ? new BuilderFactory() : builderFactory;
        // Started before getLooper is called, because a HandlerThread that is not alive yields no
        // Looper for the Handler.
        this.webHandlerThread = new HandlerThread("web-handler");
        this.webHandlerThread.start();
        this.webHandler = new Handler(webHandlerThread.getLooper());
    }

    public WebViewDelegate() {
        this(null);
    }

    /**
     * Makes sure both directories exist and then the cached bundle, in that order, since
     * bundleFile lives in gpxCacheDir and its source may live in gpxDir.
     */
    private void prepareCacheFiles(Context context) {

        if (gpxDir == null) {
            final File filesDir = context.getFilesDir();
            if (filesDir == null) {
                logger.debug("unable to fetch files dir");
            } else {
                gpxDir = new File(filesDir.getPath(), "gpx");
                // On failure the field goes back to null so the next call tries to create the
                // directory again.
                if (!gpxDir.exists() && !gpxDir.mkdir()) {
                    logger.debug("unable to create Brasario cache dir");
                    gpxDir = null;
                }
            }
        }

        if (gpxCacheDir == null) {
            final File cacheDir = context.getCacheDir();
            if (cacheDir == null) {
                logger.debug("unable to fetch cache dir");
            } else {
                gpxCacheDir = new File(cacheDir.getPath(), "gpx_cache");
                if (!gpxCacheDir.exists() && !gpxCacheDir.mkdir()) {
                    logger.debug("unable to create Brasario cache dir");
                    gpxCacheDir = null;
                }
            }
        }

        // Once bundleFile is set, this block is skipped on later calls, so a new bundle reaches
        // the cache only through downloadRemoteBundle, which writes to the same cache path.
        if (bundleFile == null) {
            bundleFile = new File(gpxCacheDir, "bundle.js");
            // An existing cached copy is kept as it is, without comparing it with the downloaded
            // or asset copy.
            if (bundleFile.exists()) {
                return;
            }

            InputStream inputStream = null;
            try {
                File bundleSrc;
                // A downloaded bundle in gpxDir takes precedence; the asset shipped with the app
                // is the fallback, e.g. before any download has happened.
                if (gpxDir != null && (bundleSrc = new File(gpxDir, "bundle.js")).exists()) {
                    inputStream = new FileInputStream(bundleSrc);
                }

                if (inputStream == null) {
                    inputStream = context.getAssets().open("bundle.js");
                }

                BrasarioUtils.copyStream(inputStream, bundleFile);

            } catch (IOException ex) {
                logger.error(ex, "Failed to copy asset file: " + "bundle.js");
                // Cleared so injectBundleJs skips loading and the next call tries the copy again.
                bundleFile = null;
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Returns the attached web view, or null when none was attached or it has been
     * garbage-collected; in the latter case the stale reference is dropped too.
     */
    private WebView getWebView() {
        final WebView view;
        if (webViewRef == null || webViewRef.get() == null) {
            view = null;
            webViewRef = null;
        } else {
            view = webViewRef.get();
        }
        return view;
    }

    /**
     * Reads the cached bundle and inserts it into the page as a script element with id gpxjs,
     * replacing any earlier one, so repeated loads after page loads or downloads leave a single
     * copy. Does nothing without a web view or a cached file.
     */
    private void loadJsIntoWebView() {
        final WebView webView;
        if ((webView = getWebView()) != null && bundleFile != null && bundleFile.exists()) {
            try {
                InputStream inputStream = new FileInputStream(bundleFile);
                StringBuilder sb = new StringBuilder();
                byte[] arr = new byte[inputStream.available()];
                inputStream.read(arr);
                inputStream.close();
                sb.append(new String(arr, "UTF-8"));
                // URLEncoder turns spaces into '+', which decodeURIComponent would leave as '+',
                // so they become %20: "a b" gives "a%20b". Base64 then leaves only characters that
                // fit in the single-quoted JavaScript string, and the page reverses both steps
                // with atob and decodeURIComponent.
                String urlEncoded = URLEncoder.encode(sb.toString(), "UTF-8").replace("+", "%20");
                final String encoded = Base64.encodeToString(urlEncoded.getBytes(), Base64.NO_WRAP);
                // The file was read on the calling thread; the WebView calls go through the
                // handler from BrasarioUtils.getViewHandler.
                BrasarioUtils.getViewHandler(webView).post(new SafeTask.VoidSafeTask(logger) {
                    @Override
                    protected String getTaskName() {
                        return "Loading JS into web view";
                    }

                    @Override
                    protected void runTask() {
                        // When the page has no head element yet, the script is appended once
                        // DOMContentLoaded fires instead.
                        String jsBridgeCode = "javascript:(function() {" +
                                "var parent = document.getElementsByTagName('head').item(0);" +
                                "var script = document.getElementById('gpxjs');" +
                                "if (script != null) {" +
                                "parent.removeChild(script);" +
                                "}" +

                                "script = document.createElement('script');" +
                                "script.type = 'text/javascript';" +
                                "script.id = 'gpxjs';" +
                                "script.innerHTML = decodeURIComponent(window.atob('" + encoded + "'));" +
                                "if (parent == null) {" +
                                "window.addEventListener('DOMContentLoaded', (event) => {\n" +
                                "document.getElementsByTagName('head').item(0).appendChild(script);});" +
                                "} else {" +
                                "parent.appendChild(script);" +
                                "}})()";
                        webView.loadUrl(jsBridgeCode);
                        // Follows the injection so the freshly inserted script also receives the
                        // current frame and safe area.
                        updateWebViewFrame();
                    }
                });
            } catch (final UnsupportedEncodingException e) {
                logger.debug("Failed to load WebUIDelegate JS: " + e.getMessage());
            } catch (final FileNotFoundException e) {
                logger.debug("Failed to load WebUIDelegate JS: " + e.getMessage());
            } catch (final IOException e) {
                logger.debug("Failed to load WebUIDelegate JS: " + e.getMessage());
            }
        }
    }

    /**
     * Sends the page the web view's on-screen frame and safe-area insets, both divided by density
     * into CSS pixels. Frame values are truncated to ints while insets stay fractional: at density
     * 2.0 a view at (100, 301) px sized 1080x1919 px gives x 50, y 150, width 540, height 959, and
     * a 75 px top inset gives 37.5.
     */
    final void updateWebViewFrame() {
        final WebView webView;
        if ((webView = getWebView()) != null) {
            final int[] loc = new int[2];
            final JSONObject paramJson = new JSONObject();

            JSONObject frame = null;

            int safeAreaTop = 0, safeAreaLeft = 0, safeAreaBottom = 0, safeAreaRight = 0;
            JSONObject safeArea = new JSONObject();

            // Cutout insets are read only on Android P and later, and only when the view has root
            // window insets with a display cutout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowInsets insets;
                final DisplayCutout cutout;
                if ((insets = webView.getRootWindowInsets()) != null && (cutout = insets.getDisplayCutout()) != null) {
                    safeAreaTop = cutout.getSafeInsetTop();
                    safeAreaLeft = cutout.getSafeInsetLeft();
                    safeAreaBottom = cutout.getSafeInsetBottom();
                    safeAreaRight = cutout.getSafeInsetRight();
                }
            }

            // Fall back to the visible display frame when no cutout insets are known: its edges are
            // screen coordinates, so the bottom and right insets are their distances from the root
            // view's bottom and right.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
                    safeAreaTop == 0 && safeAreaLeft == 0 && safeAreaBottom == 0 && safeAreaRight == 0 &&
                    webView.isAttachedToWindow()) {
                Rect visibleFrame = new Rect();
                webView.getWindowVisibleDisplayFrame(visibleFrame);

                safeAreaTop = visibleFrame.top;
                safeAreaLeft = visibleFrame.left;
                // E.g. a root view 2400 px tall whose visible frame ends at 2280 gives a bottom
                // inset of 120; max keeps a frame that reaches past the root view from giving a
                // negative inset.
                safeAreaBottom = Math.max(0, webView.getRootView().getHeight() - visibleFrame.bottom);
                safeAreaRight = Math.max(0, webView.getRootView().getWidth() - visibleFrame.right);
            }

            // Fills loc with the view's left and top in screen pixels.
            webView.getLocationOnScreen(loc);
            try {
                frame = new JSONObject();
                frame.put("x", (int) (loc[0] / density));
                frame.put("y", (int) (loc[1] / density));
                frame.put("width", (int) (webView.getMeasuredWidth() / density));
                frame.put("height", (int) (webView.getMeasuredHeight() / density));

                paramJson.put("frame", frame);

                safeArea.put("top", safeAreaTop / density);
                safeArea.put("left", safeAreaLeft / density);
                safeArea.put("bottom", safeAreaBottom / density);
                safeArea.put("right", safeAreaRight / density);

                paramJson.put("safeArea", safeArea);

            } catch (JSONException ignored) {
            }

            final JSONObject message;
            // paramJson stays empty only if a put failed before "frame" was added, and then
            // nothing is sent.
            if (paramJson.length() > 0 && (message = createJsMessage("update_web_view_frame", true, null, paramJson)) != null) {
                postToJs(message);
            }
        }
    }

    /**
     * Uses the instance set by attachToBrasario, or attaches lazily to the one BrasarioPX.with()
     * returns; if that is null, this returns null.
     */
    private BrasarioPX getBrasarioInstance() {
        if (brasario == null) {
            attachToBrasario(BrasarioPX.with());
        }
        Log.e("WebUIDelegate","getBrasarioInstance-"+brasario);
        return brasario;
    }

    /**
     * Builds {action, status, message?, params?}; putOpt leaves out any null value. Returns null
     * only if JSON building fails, and callers then send nothing.
     */
    private JSONObject createJsMessage(String action, boolean status, String message, JSONObject params) {
        try {
            final JSONObject json = new JSONObject();
            json.putOpt("action", action);
            json.putOpt("status", status);
            if (message != null) {
                json.putOpt("message", message);
            }
            if (params != null) {
                json.putOpt("params", params);
            }
            return json;
        } catch (JSONException ignored) {
            logger.debug("Creating JS Message failed");
        }
        return null;
    }

    /**
     * Wraps the message in a call to window.gpxSdkToJS, which the page must expose, with the JSON
     * text serving as a JavaScript object literal. Messages are dropped when no web view is
     * attached.
     */
    private void postToJs(JSONObject message) {
        final WebView webView;
        if ((webView = getWebView()) != null && message != null) {
            final String script = "window.gpxSdkToJS(" + message + ");";
            BrasarioUtils.getViewHandler(webView).post(new JsEvaluationRunnable(this, webView, script));
        }
    }

    /**
     * Only stores the report that TAP messages feed; the activity is not used.
     */
    @Override
    public void startTrackingUserInteractions(InteractionReport interactionReport, Activity activity) {
        this.interactionReport = interactionReport;
    }

    /**
     * Names the attached web view's runtime class, so a subclass reports its own name, or WebView
     * when none is attached.
     */
    @Override
    public String getContainerViewClass() {
        final WebView view;
        return ((view = getWebView()) == null ? WebView.class : view.getClass()).getName();
    }

    /**
     * Asks the page for the element under a point given in view pixels, converted here to CSS
     * pixels, e.g. (300, 600) at density 2.0 becomes (150.0, 300.0). The answer arrives later as
     * LAST_FOCUSED_VIEW, which completes the stored callback; without a web view the callback
     * fails at once.
     */
    @Override
    public void getViewAtPosition(Point location, Callback<TreeBuilder> callback) {
        if (getWebView() == null) {
            callback.onError(new Exception("WebView released"));
            return;
        }

        try {
            final JSONObject json = new JSONObject();
            json.put("x", location.x / density);
            json.put("y", location.y / density);

            final JSONObject message = createJsMessage("get_element_at_postion", true, null, json);
            if (message != null) {
                // Stored only once the message exists, so a failed message build leaves any
                // earlier pending callback in place.
                viewCallback = callback;
                postToJs(message);
            }
        } catch (JSONException e) {
            logger.debug("Error getting view by position");
            callback.onError(e);
        }
    }

    /**
     * Starts a loop on a "dom-builder" thread that asks the page for its DOM structure at once and
     * then every 2000 ms; the page answers with DOM_STRUCTURE messages that reach the callback. A
     * call while the loop already runs only swaps the callback.
     */
    @Override
    public void startDomBuilder(final Callback<JSONObject> callback) {
        this.domCallback = callback;
        // Checked again under the delegate's lock so concurrent callers start only one thread.
        if (domBuilderThread == null) {
            synchronized (this) {
                if (domBuilderThread == null) {
                    domBuilderThread = new HandlerThread("dom-builder");
                    domBuilderThread.start();
                    domBuilderHandler = new Handler(domBuilderThread.getLooper());
                    final Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            final JSONObject message;
                            if ((message = createJsMessage("create_dom_structure", true, null, null)) != null) {
                                postToJs(message);
                            }

                            // Decides whether to run again: once stopDomBuilder has cleared the
                            // callback or handler, this pass shuts the thread down, if it still
                            // exists, instead of rescheduling.
                            boolean keepAlive;
                            // The delegate's lock, which stopDomBuilder holds too, so the handler
                            // is not cleared between the check and its reuse.
                            synchronized (WebViewDelegate.this) {
                                keepAlive = domCallback != null && domBuilderHandler != null;

                                if (keepAlive) {
                                    domBuilderHandler.postDelayed(this, 2000);
                                } else {
                                    final HandlerThread thread = domBuilderThread;
                                    domBuilderHandler = null;
                                    domBuilderThread = null;
                                    if (thread != null) {
                                        // quitSafely, available from JELLY_BEAN_MR2, lets messages
                                        // already due finish and discards delayed ones; older
                                        // releases fall back to quit.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                            thread.quitSafely();
                                        } else {
                                            thread.quit();
                                        }
                                    }
                                }
                            }
                        }
                    };

                    domBuilderHandler.post(task);
                }
            }
        }

    }

    /**
     * Clears the callback and handler before quitting the thread, so a pass waiting on the same
     * lock sees them gone and does not reschedule.
     */
    @Override
    public synchronized void stopDomBuilder() {
        this.domCallback = null;
        this.domBuilderHandler = null;
        final HandlerThread thread;
        if ((thread = this.domBuilderThread) != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                thread.quitSafely();
            } else {
                thread.quit();
            }
        }
        this.domBuilderThread = null;
    }

    /**
     * Sends the event JSON as the params of get_element_postion; the page's ELEMENT_POSITION
     * reply, converted to view pixels, completes the stored callback. Without a web view the
     * callback fails at once.
     */
    @Override
    public void getViewPosition(JSONObject event, Callback<Rect> callback) {
        if (getWebView() == null) {
            callback.onError(new Exception("WebView released"));
            return;
        }

        JSONObject message;
        if ((message = createJsMessage("get_element_postion", true, null, event)) != null) {
            positionCallback = callback;
            postToJs(message);
        }
    }

    @Override
    public void startScrollListener(Callback<Boolean> callback) {
        //The WebDelegate doesn't support this feature
    }

    @Override
    public void stopScrollListener() {
        //The WebDelegate doesn't support this feature
    }

    /**
     * Attaching the same web view again does nothing. A new one replaces the weak reference and
     * the density, has JavaScript enabled and this object exposed as "gpxjs", gets the bundle
     * injected and a layout listener added, and gets a frame update 100 ms later.
     */
    public void attachWebView(WebView webView) {
        if (webView != null && getWebView() != webView) {
            this.webViewRef = new WeakReference<>(webView);
            this.density = webView.getResources().getDisplayMetrics().density;

            // The SDK may be configured to treat the page as already loaded
            if (BrasarioPX.webViewSettings != null && BrasarioPX.webViewSettings.treatPageAsLoaded) {
                pageLoadFinished = true;
            }

            // The bridge needs JavaScript, so it is turned on even if the app left it off.
            if (!webView.getSettings().getJavaScriptEnabled()) {
                webView.getSettings().setJavaScriptEnabled(true);
            }

            // Exposes the @JavascriptInterface methods, only postMessage here, to the page as
            // window.gpxjs.
            webView.addJavascriptInterface(this, "gpxjs");

            injectBundleJs(webView);

            webView.addOnLayoutChangeListener(new WebViewLayoutListener(this, webView));

            // Try to reconstruct Safe Area as the web view layout may not be done by now. Calling it with a small delay
            BrasarioUtils.getViewHandler(webView).postDelayed(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected String getTaskName() {
                    return null;
                }

                @Override
                protected void runTask() {
                    updateWebViewFrame();
                }
            }, 100);
        }
    }

    /**
     * Called when the page has loaded. After 1 ms on the web-handler thread it sets
     * pageLoadFinished and injects the bundle into the new page; nothing happens if the web view
     * is gone.
     */
    public void onPageLoadFinished() {
        webHandler.postDelayed(new SafeTask<WebView>(logger) {
            @Override
            protected String getTaskName() {
                return "post page load finished";
            }

            @Override
            protected WebView compute() {
                return WebViewDelegate.this.getWebView();
            }

            @Override
            protected void onResult(WebView web) {
                if (web != null) {
                    // Set before injecting, so the SCRIPT_LOADED message from the new script finds
                    // it and triggers sending the configuration.
                    WebViewDelegate.this.pageLoadFinished = true;
                    injectBundleJs(web);
                }
            }
        }, 1);
    }

    /**
     * Queues bundle preparation on the web-handler thread using the web view's context, then loads
     * the bundle into the page when a cached copy is available.
     */
    void injectBundleJs(final WebView webView) {
        webHandler.post(new SafeTask<Context>(logger) {
            @Override
            protected String getTaskName() {
                return "loading Web Delegate JS";
            }

            @Override
            protected Context compute() {
                return webView.getContext();
            }

            @Override
            protected void onResult(Context context) {
                prepareCacheFiles(context);
                if (bundleFile != null) {
                    loadJsIntoWebView();
                }
            }
        });
    }

    /**
     * Adopts the given SDK instance, switches logging to its sub-logger and queues a check for a
     * newer bundle named in its settings; a null instance changes nothing.
     */
    void attachToBrasario(BrasarioPX brasarioInstance) {
        Log.e("WebUIDelegate","attachToBrasarioInstance-"+brasarioInstance);
        if (brasarioInstance != null) {
            this.brasario = brasarioInstance;
            logger = brasario.getLogger().subLog("WebUIDelegate");
            // Queued on the SDK's executor behind its start's settings request, so this gets the bundle that they name
            brasario.executor.submit(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected void runTask() {
                    downloadRemoteBundle(brasarioInstance, brasarioInstance.settings);
                }

                @Override
                protected String getTaskName() {
                    return "WebUIDelegate - bundle of the settings";
                }
            });
        }
        Log.e("WebUIDelegate","attachToBrasarioInstance-"+brasario);
    }

    /**
     * Reads jsBridge.file and jsBridge.version from the settings and, when the version differs
     * from the one saved in preferences, downloads the file on the SDK executor. The saved version
     * changes only after a successful download, so a failed run is repeated on the next attach.
     */
    void downloadRemoteBundle(final BrasarioPX brasario, ValueMap settings) {
        if (settings != null) {
            final String file = settings.getNestedString("jsBridge", "file");
            final String version = settings.getNestedString("jsBridge", "version");
            final SharedPreferences preferences = BrasarioUtils.getPreferences(brasario.application, brasario.preferencesName);
            if (!TextUtils.isEmpty(file) && !TextUtils.isEmpty(version)) {
                final String savedVersion = preferences != null
                        ? preferences.getString("brasario_webdelegate_js_version", null) : null;
                // Skips when the same non-empty version is already stored: saved "3" with settings
                // "3" downloads nothing, while saved "3" with settings "4" downloads.
                if (!TextUtils.isEmpty(savedVersion) && savedVersion.equals(version)) {
                    // already up to date
                } else {
                    brasario.executor.submit(new SafeTask.VoidSafeTask(logger) {
                        @Override
                        protected String getTaskName() {
                            return "Download remote version";
                        }

                        @Override
                        public void runTask() {
                            // Up to six attempts: tryCount is raised before each one and the loop
                            // runs while it is at most TRY_LIMIT, with a 5 s pause after each
                            // failed attempt except the sixth.
                            final int TRY_LIMIT = 5;
                            int tryCount = 0;
                            boolean success = false;
                            // The cached bundle to load once the download is done
                            File newJsFile = null;

                            // The directories may not exist yet if no injection has happened, so
                            // they are created from the application context.
                            if (gpxCacheDir == null || gpxDir == null) {
                                prepareCacheFiles(brasario.application);
                            }

                            while (!success && tryCount <= TRY_LIMIT) {
                                tryCount++;
                                HttpRequester.HttpCall httpCall = null;
                                try {
                                    httpCall = brasario.apiClient.get(file, HttpRequester.HttpCall.RequestType.DOWNLOAD_REMOTE_VERSION);
                                    final int responseCode = httpCall.connection.getResponseCode();
                                    if (responseCode != HttpURLConnection.HTTP_OK) {
                                        logger.debug("Unable to fetch new version from network");
                                    } else {
                                        final String etag = httpCall.connection.getHeaderField("ETag");
                                        if (!gpxDir.setWritable(true)) {
                                            logger.debug("Unable to get write permission on files dir");
                                        }

                                        // The download goes to a temporary file first and is then
                                        // renamed to bundle.js, so a partial download does not
                                        // replace the existing bundle.
                                        File tempNewJs = new File(gpxDir, "bundle.js.tmp");
                                        BrasarioUtils.copyStream(httpCall.input, tempNewJs);
                                        File newJs = new File(gpxDir, "bundle.js");

                                        if (tempNewJs.renameTo(newJs)) {
                                            logger.verbose("Downloaded successfully");
                                        }

                                        // The downloaded file is then copied over the cached
                                        // bundle, which is the one loadJsIntoWebView injects;
                                        // newJsFile stays set only if that copy succeeds.
                                        File cachedJs = new File(gpxCacheDir, "bundle.js");
                                        newJsFile = cachedJs;
                                        InputStream in = null;
                                        try {
                                            in = new FileInputStream(newJs);
                                            BrasarioUtils.copyStream(in, cachedJs);
                                        } catch (IOException e) {
                                            final String error = "Failed to copy from files: " + e.getMessage();
                                            new IOException(error, e);
                                            logger.debug(error);
                                            newJsFile = null;
                                        } finally {
                                            if (in != null) {
                                                try {
                                                    in.close();
                                                } catch (IOException ignored) {
                                                }
                                            }
                                        }
                                        // Ends the retries even when the cache copy failed; in
                                        // that case newJsFile is null and the page is not
                                        // reloaded.
                                        success = true;
                                        // Recording the version, and the ETag, makes later runs
                                        // skip the download until the settings name another
                                        // version.
                                        if (preferences != null && !TextUtils.isEmpty(version)) {
                                            SharedPreferences.Editor editor = preferences.edit();
                                            editor.putString("brasario_webdelegate_js_version", version);
                                            editor.putString("brasario_webdelegate_js_etag", etag);
                                            editor.apply();
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any exception, network or file, is logged and leads to
                                    // another attempt while attempts remain.
                                    logger.debug("Unable to fetch new version files. %s", ex);
                                } finally {
                                    BrasarioUtils.closeQuietly(httpCall);
                                }
                                if (!success && tryCount <= TRY_LIMIT) {
                                    logger.debug("retrying to download new version");
                                    try {
                                        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                            }
                            // Loads the fresh bundle into the page at once, replacing the earlier
                            // script element.
                            if (newJsFile != null && newJsFile.exists()) {
                                loadJsIntoWebView();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * The page reaches this as window.gpxjs.postMessage(jsonString), where the string parses as
     * {"type": n, "params": {...}}. For instance {"type": 4, "params": {"eventName": "Signup"}}
     * records a custom event with no properties. Every Throwable is caught and logged.
     */
    @JavascriptInterface
    public void postMessage(String message) {
        this.logger.debug("message received: " + message);
        Log.e("WebUIDelegate","message received: " + message);
        try {
            final WebView webView = getWebView();
            // Messages are ignored once the web view is gone, since several commands need its
            // context or density.
            if (message == null || webView == null) {
                Log.e("WebUIDelegate","Cannot perform command "+message);
                return;
            }
            final JSONObject json = new JSONObject(message);
            // A missing type reads as 0 and is handled as SCRIPT_LOADED; params may be null.
            final int type = json.optInt("type");
            final JSONObject params = json.optJSONObject("params");
            String apiKey, eventName;
            JSONObject data, attributes;
            Log.e("WebUIDelegate","Performing command type: " + type);
            // Failures inside a command are logged here; a message that does not parse as JSON is
            // caught by the outer handler.
            try {
                switch (type) {
                    case SCRIPT_LOADED:
                        // Stores the page's reported state, keeping the old value when "state" is
                        // absent; the configuration is sent only when the state is true and a page
                        // load is pending.
                        if (jsEnabled = params.optBoolean("state", jsEnabled)) {
                            if (pageLoadFinished) {
                                try {
                                    final BrasarioPX brasario = getBrasarioInstance();
                                    JSONObject config = new JSONObject();
                                    config.put("enableLogs", brasario.config.logLevel != LogLevel.NONE);
                                    config.put("shouldTrackPages", brasario.shouldTrackPages);
                                    config.put("shouldTrackTapEvents", brasario.shouldTrackTapEvents);
                                    config.put("trackApplicationLifecycleEvents", brasario.trackApplicationLifecycleEvents);
                                    config.put("enabled", brasario.enabled());
                                    JSONObject updateConfigJSON = createJsMessage("update_configurations", true, null, config);
                                    if (updateConfigJSON != null) {
                                        postToJs(updateConfigJSON);
                                        // Cleared only after the message is queued, so a later
                                        // SCRIPT_LOADED on the same page does not resend, while a
                                        // failure leaves the flag set for the next try.
                                        pageLoadFinished = false;
                                    }
                                } catch (Throwable t) {
                                    logger.debug("Unable to update JS config: " + t.getMessage());
                                }
                            }
                        }
                        break;
                    case LAUNCH_WITH_CONFIG:
                        // Builds and installs a new SDK singleton from the page's settings. The
                        // defaults are 1000 queued events, a flush at 20 events and one every
                        // 30000 ms, and automatic screen-view recording is switched off.
                        apiKey = BrasarioUtils.optStringValue(params, "apiKey");
                        Log.e("WebUIDelegate","Creating brasario instance");
                        if (apiKey != null) {
                            BrasarioPX.Builder builder = factory.newBuilder(webView.getContext(), apiKey);
                            builder.logLevel(params.optBoolean("enableLogs", false) ? LogLevel.DEBUG : LogLevel.NONE);
                            builder.recordScreenViews(false);
                            builder.shouldTrackTapEvents(params.optBoolean("shouldTrackTapEvents", false));
                            builder.trackApplicationLifecycleEvents(params.optBoolean("trackApplicationLifecycleEvents", false));
                            builder.shouldReportIssuesToServer(params.optBoolean("reportTrackingIssues", false));
                            builder.maxQueueSize(params.optInt("maxQueueSize", 1000));
                            builder.flushQueueSize(params.optInt("flushQueueSize", 20));
                            builder.flushInterval(params.optInt("flushInterval", 30000), TimeUnit.MILLISECONDS);

                            if (params.has("proxy")) {
                                builder.proxy(BrasarioUtils.optStringValue(params, "proxy"));
                            }

                            // The host is set only when the key is present, so without it the
                            // builder keeps its own default.
                            if (params.has("host")) {
                                builder.pxHost(BrasarioUtils.optStringWithDefault(params, "host", "us"));
                            }

                            boolean enabled = true;
                            if (params.has("enabled")) {
                                enabled = params.optBoolean("enabled", true);
                            }
                            final BrasarioPX instance = builder.build();
                            instance.setEnable(enabled);
                            Log.e("WebUIDelegate","new instance created"+instance);
                            // Made the singleton and then attached, which also queues the check
                            // for a newer bundle.
                            BrasarioPX.setSingletonInstance(instance);
                            attachToBrasario(instance);
                        }
                        break;
                    case IDENTIFY:
                        // The "id" field becomes the user's id and is removed so it is not copied
                        // again with the remaining attributes. An account is built the same way,
                        // and a failure while building it sends the identify without an account.
                        attributes = params.optJSONObject("user");
                        if (attributes != null) {
                            final User user = new User(BrasarioUtils.optStringValue(attributes, "id"));
                            attributes.remove("id");
                            user.putAll(BrasarioUtils.toValueMap(attributes));
                            Account account = null;
                            if ((attributes = params.optJSONObject("account")) != null) {
                                try {
                                    Account acc = new Account(BrasarioUtils.optStringValue(attributes, "id"));
                                    attributes.remove("id");
                                    acc.putAll(BrasarioUtils.toValueMap(attributes));
                                    account = acc;
                                } catch (Throwable t) {
                                    //ignore
                                }
                            }
                            getBrasarioInstance().identify(user, account, this);
                        }
                        break;
                    case TRACK_PAGE: {
                        // Requires a non-empty screenName. Properties arrive as a JSON string
                        // parsed by the SDK's jsonParser, unlike TRACK_EVENT, where they are a
                        // JSON object.
                        final String screenName = BrasarioUtils.optStringValue(params, "screenName");

                        if (!TextUtils.isEmpty(screenName)) {
                            final ScreenEventData event = new ScreenEventData(screenName);
                            event.putScreenClass(BrasarioUtils.optStringValue(params, "screenClass"));

                            final String properties = BrasarioUtils.optStringValue(params, "properties");

                            if (properties != null) {
                                event.putProperties(getBrasarioInstance().jsonParser.parse(properties));
                            }
                            getBrasarioInstance().screen(event, this);
                        }
                        break;
                    }
                    case TRACK_EVENT:
                        // A null eventName drops the event; properties are optional.
                        eventName = BrasarioUtils.optStringValue(params, "eventName");
                        if (eventName != null) {
                            ValueMap properties = null;
                            data = params.optJSONObject("properties");
                            if (data != null) {
                                properties = BrasarioUtils.toValueMap(data);
                            }
                            getBrasarioInstance().custom(eventName, properties, this);
                        }
                        break;
                    case TAP:
                        if (params == null) {
                            break;
                        }

                        // The tap's element path and rect, in CSS pixels, become a ViewTreeBuilder
                        // that scales them by density; points defaults to 1.
                        final JSONArray viewElements = params.optJSONArray("viewElements");
                        final JSONObject rectJson = params.optJSONObject("rect");

                        // Without elements nothing is reported.
                        if (viewElements == null) {
                            return;
                        }

                        try {
                            // Any failure while building or reporting the tap is only logged.
                            interactionReport.onInteractionHappened(InteractionReport.TAP,
                                    new ViewTreeBuilder("body", viewElements, rectJson, density),
                                    params.optInt("points", 1));
                        } catch (Throwable t) {
                            logger.debug("Failed to build tap event");
                        }
                        break;
                    case DOM_STRUCTURE:
                        // Read into a local once, so stopDomBuilder clearing the field between the
                        // check and the call cannot cause a call on null.
                        final Callback callback;
                        if ((callback = domCallback) != null) {
                            callback.onResponse(params);
                        }
                        break;
                    case DEBUG_LOG:
                        final String logMessage = BrasarioUtils.optStringValue(params, "message");

                        if (!TextUtils.isEmpty(logMessage)) {
                            getBrasarioInstance().getLogger().debug(logMessage);
                        }

                        break;
                    case ELEMENT_POSITION:
                        // Converts the page's CSS-pixel rect to view pixels for the pending
                        // getViewPosition callback, which is then cleared. E.g. x 10, y 20, width
                        // 100, height 50 at density 3 gives left 30, top 60, right 330, bottom
                        // 210; null params give an empty Rect, and replies with no pending
                        // callback are ignored.
                        if (positionCallback != null) {
                            final Rect measuredRect = new Rect();
                            if (params != null) {
                                // Convert from density independent pixels to actual pixels
                                RectF rect = new RectF();
                                double width = params.optDouble("width", 0) * density;
                                double height = params.optDouble("height", 0) * density;
                                rect.left = (float) params.optDouble("x", 0) * density;
                                rect.top = (float) params.optDouble("y", 0) * density;
                                rect.right = (float) (rect.left + width);
                                rect.bottom = (float) (rect.top + height);

                                measuredRect.left = (int) rect.left;
                                measuredRect.right = (int) rect.right;
                                measuredRect.top = (int) rect.top;
                                measuredRect.bottom = (int) rect.bottom;
                            }
                            positionCallback.onResponse(measuredRect);
                            positionCallback = null;
                        }
                        break;
                    case LAST_FOCUSED_VIEW:
                        // Answers the pending getViewAtPosition callback with the element path, or
                        // fails it when params or viewElements are missing. Either way the
                        // callback is cleared; a reply with no pending request is ignored.
                        if (viewCallback != null) {
                            boolean done = false;
                            if (params != null) {
                                final JSONArray elems = params.optJSONArray("viewElements");
                                JSONObject rect = params.optJSONObject("rect");
                                if (elems != null) {
                                    viewCallback.onResponse(new ViewTreeBuilder("body", elems, rect, density));
                                    done = true;
                                }
                            }
                            if (!done) {
                                Exception ex = new Exception("Failed to build view structure");
                                logger.debug(ex.getMessage());
                                viewCallback.onError(ex);
                            }
                            viewCallback = null;
                        }
                        break;
                    case ENABLE_SDK:
                        getBrasarioInstance().setEnable(true);
                        break;
                    case DISABLE_SDK:
                        getBrasarioInstance().setEnable(false);
                        break;
                    case ENTER_EDITING_MODE:
                        // Passes the URL as the data of an otherwise empty Intent, the form
                        // enterEditingMode takes; an empty URL is ignored.
                        final String urlString = BrasarioUtils.optStringValue(params, "urlString");
                        if (!TextUtils.isEmpty(urlString)) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(urlString));
                            getBrasarioInstance().enterEditingMode(intent);
                        }
                        break;
                    case EXIT_EDITING_MODE:
                        getBrasarioInstance().exitEditingMode();
                        break;
                    case FLUSH:
                        getBrasarioInstance().flush();
                        break;
                    case RESET:
                        getBrasarioInstance().reset();
                        break;
                    case SET_GLOBAL_CONTEXT:
                        if (params != null) {
                            getBrasarioInstance().getGlobalContext().put(BrasarioUtils.toValueMap(params));
                        }
                        break;
                    case HAS_GLOBAL_CONTEXT_KEY:
                        // Replies with a has_global_context_key message holding the key and
                        // whether it exists, e.g. {"key": "plan", "isExists": true}; an empty key
                        // gets no reply.
                        final String key = BrasarioUtils.optStringValue(params, "key");
                        if (!TextUtils.isEmpty(key)) {
                            final boolean exist = getBrasarioInstance().getGlobalContext().hasKey(key);
                            final JSONObject jsonParams = new JSONObject();
                            jsonParams.put("key", key);
                            jsonParams.put("isExists", exist);
                            JSONObject jsonMessage = createJsMessage("has_global_context_key", true, null, jsonParams);
                            if (jsonMessage != null) {
                                postToJs(jsonMessage);
                            }
                        }
                        break;
                    case REMOVE_GLOBAL_CONTEXT_KEYS:
                        if (params != null) {
                            // Each entry goes through optString, so non-string entries become
                            // their string form; an empty array removes nothing.
                            JSONArray keys = params.optJSONArray("keys");
                            if (keys != null) {
                                if (keys.length() != 0) {
                                    String keysArr[] = new String[keys.length()];
                                    for (int i = 0; i < keys.length(); i++) {
                                        keysArr[i] = keys.optString(i);
                                    }
                                    getBrasarioInstance().getGlobalContext().removeKey(keysArr );
                                }
                            }
                        }
                        break;
                    case ADD_UI_DELEGATE:
                          getBrasarioInstance().registerUiDelegate(this);
                        break;
                    case REMOVE_UI_DELEGATE:
                        getBrasarioInstance().removeUiDelegate(this);
                        break;
                    default:
                        logger.debug("Unknown command type: " + type);
                }
            } catch (Throwable t) {
                logger.error(t, "Error parsing message");
                    Log.e("WebUIDelegate","Error parsing message",t);
            }
        } catch (Throwable t) {
            logger.error(t, "Error parsing message");
            Log.e("WebUIDelegate","Error parsing message",t);
        }
    }

    /**
     * Forwards an engagement's metadata to the page as an engagement_callback message whose params
     * hold {model: {...}}; failures are swallowed and true is always returned.
     */
    @Override
    public boolean onCallback(EngagementMetaData data) {
        try {
            if (data != null) {
                ValueMap callback = new ValueMap();
                ValueMap model = new ValueMap();
                model.put("actionText", data.actionText);
                model.put("actionData", data.actionData);
                model.put("actionType", data.actionType);
                model.put("engagementName", data.engagementName);
                model.put("engagementId", data.engagementId);
                model.put("params", data.params);
                model.put("scope", data.scope);
                callback.put("model", model);
                final JSONObject messageJson = createJsMessage("engagement_callback", true, null, callback.toJsonObject());
                if (messageJson != null) {
                    postToJs(messageJson);
                }
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Reports an SDK error to the page as an error_callback message carrying the method name, its
     * arguments and the error text; failures are swallowed.
     */
    @Override
    public void onExceptionOccurred(String methodName, ValueMap arguments, String errorMessage) {
        try {
            ValueMap callback = new ValueMap();
            callback.put("functionName", methodName);
            callback.put("properties", arguments);
            callback.put("errorMessage", errorMessage);

            final JSONObject messageJson = createJsMessage("error_callback", true, null, callback.toJsonObject());
            if (messageJson != null) {
                postToJs(messageJson);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Describes a page element for the SDK: the element path from the page plus a frame in CSS
     * pixels, which getFrame converts to view pixels once and caches.
     */
    private static class ViewTreeBuilder implements TreeBuilder {
        private final String topViewClass;
        private final JSONArray viewElements;
        private final float density;
        private final JSONObject frameJson;
        private Rect cachedFrame = null;

        public ViewTreeBuilder(String topViewClass, JSONArray viewElements, JSONObject frame, float density) {
            this.topViewClass = topViewClass;
            this.viewElements = viewElements;
            this.frameJson = frame;
            this.density = density;
        }

        /**
         * Accepts the Integer and Double values a JSON number parses to, truncating doubles; any
         * other type, including a missing key, gives -1. E.g. 10.7 gives 10, and a missing "x" at
         * density 2 puts the frame's left at -2.
         */
        static int toInt(Object obj) {
            int val = -1;
            if (obj instanceof Integer) {
                val = (int) obj;
            } else if (obj instanceof Double) {
                val = (int) (double) obj;
            }
            return val;
        }

        /**
         * Converts each entry of viewElements into a ValueMap in order; a null array gives an
         * empty list.
         */
        @Override
        public List<ValueMap> build() {
            List<ValueMap> children = new ArrayList<ValueMap>();
            if (viewElements != null) {
                for (int i = 0; i < viewElements.length(); i++) {
                    children.add(BrasarioUtils.toValueMap(viewElements.optJSONObject(i)));
                }
            }
            return children;
        }

        @Override
        public String getTopViewClass() {
            return topViewClass;
        }

        /**
         * Computes the frame once and reuses it, returning null when no rect was sent. E.g. x 10,
         * y 5, width 100, height 40 at density 2.5 gives Rect(25, 12, 275, 112).
         */
        @Override
        public Rect getFrame() {
            if (cachedFrame == null && frameJson != null) {
                final int x = (int) (toInt(frameJson.opt("x")) * density);
                final int y = (int) (toInt(frameJson.opt("y")) * density);
                final int right = x + (int) (toInt(frameJson.opt("width")) * density);
                final int bottom = y + (int) (toInt(frameJson.opt("height")) * density);
                cachedFrame = new Rect(x, y, right, bottom);
            }
            return cachedFrame;
        }
    }

    /**
     * Creates SDK builders for LAUNCH_WITH_CONFIG; the package-private constructor accepts another
     * factory in its place.
     */
    static class BuilderFactory {
        BrasarioPX.Builder newBuilder(Context context, String apiKey) {
            return new BrasarioPX.Builder(context, apiKey);
        }
    }
}
