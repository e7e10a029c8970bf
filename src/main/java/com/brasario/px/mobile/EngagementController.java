/*
 * Shows one engagement as a web-view overlay on the current activity and relays messages between
 * the page and the app. display() makes sure the render files are on disk, builds a render object
 * from the engagement payload and the screen state, and loads the index file with a
 * RenderWebViewClient. onRendered() marks the engagement visible and re-attaches the container
 * above the activity content. Messages from the page become EngagementTracker actions: open links,
 * touch areas, DOM parsing, app callbacks and tracking. Native scroll, DOM and scope events go
 * back to the page through postCallback. dismiss() stops the listeners, quits the scroll thread
 * and destroys the web view on the main thread; it is also the outcome of almost every failure
 * path.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.StrictMode;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.BrasarioUtils;

/**
 * Receives touch, message and back events from the web view and render results from
 * RenderWebViewClient; each instance serves a single engagement until dismiss.
 */
class EngagementController
        implements WebViewController.WebViewListener, RenderWebViewClient.RenderCallback {

    /**
     * Shared by all controllers in the process and guarded by the class lock in
     * prepareRenderFiles; once true, later calls skip every file check.
     */
    private static boolean renderFilesReady = false;
    private final UIDelegate uiDelegate;
    private final JSONObject engagement;
    private final ScreenTracker stateProvider;
    private final Logger logger;
    private final WebViewController webViewPresenter;
    private final EngagementTracker trackListener;
    private final Handler mainHandler;
    private final Handler scrollHandler;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private final String renderVersion;
    private final String bridgeType;
    private final BrasarioPX.EngagementCallback engagementCallback;
    private final float density;
    /**
     * Stays false until the page sends a TOUCH_AREA message; until then onTouch takes every touch
     * while the engagement is visible.
     */
    private boolean touchAreaSupported;
    private boolean filterHidden;
    /**
     * Replaced as a whole on each TOUCH_AREA message by the list that BrasarioUtils.parseAreas
     * builds from the message, the web view's visible top and density.
     */
    private List<Rect> touchAreas = new ArrayList<>();

    EngagementController(float density, EngagementTracker engagementTracker, JSONObject engagement, Logger logger,
                         UIDelegate delegate, Handler mainHandler, Handler scrollHandler,
                         WebViewController webViewPresenter,
                         ScreenTracker stateProvider, String renderVersion, String bridgeType,
                         BrasarioPX.EngagementCallback callback, boolean filterHidden) {
        this.renderVersion = renderVersion;
        this.stateProvider = stateProvider;
        this.webViewPresenter = webViewPresenter;
        // Registering here means web view events reach this controller even before display() is
        // called.
        webViewPresenter.setListener(this);
        this.logger = logger;
        this.engagement = engagement;
        this.trackListener = engagementTracker;
        this.uiDelegate = delegate;
        this.mainHandler = mainHandler;
        this.scrollHandler = scrollHandler;
        this.density = density;
        this.bridgeType = bridgeType;
        this.engagementCallback = callback;
        this.filterHidden = filterHidden;
        // On every global layout pass, checks whether the container is still the last child of its
        // parent ViewGroup; if not, bringToFront moves it there so it draws above siblings added
        // later. attachEngagement registers this listener and detachEngagement removes it.
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (EngagementController.this.webViewPresenter != null
                        && EngagementController.this.webViewPresenter.getContainer() != null) {
                    ViewParent parent = EngagementController.this.webViewPresenter.getContainer().getParent();

                    if (parent instanceof ViewGroup) {
                        ViewGroup parentGroup = (ViewGroup) parent;
                        if (parentGroup.getChildAt(parentGroup.getChildCount() - 1) != EngagementController.this.webViewPresenter.getContainer()) {
                            EngagementController.this.webViewPresenter.getContainer().bringToFront();
                        }
                    }
                }
            }
        };
        // Scroll events are forwarded from construction onward; dismiss stops them with
        // setScrollListener(false).
        setScrollListener(true);
        logger.debug("EngagementController initialised");
    }

    /**
     * Returns {"content": ..., "params": ...}, or null when the activity, the engagement, its
     * engagementPayload or its content is missing, or when building the JSON fails; callers treat
     * null as a reason to dismiss.
     */
    private JSONObject buildRenderObject() {
        logger.debug("RenderObject - generate started");
        Activity activity = stateProvider.getScreenState().getActivity();
        if (activity == null) {
            logger.debug("RenderObject - failed because activity is null");
            return null;
        } else if (engagement == null) {
            logger.debug("RenderObject - failed because engagement is null");
            return null;
        } else if (engagement.optJSONObject("engagementPayload") == null) {
            logger.debug("RenderObject - failed because engagementPayload is null");
            return null;
        }
        JSONObject content = engagement.optJSONObject("engagementPayload").optJSONObject("content");
        if (content == null) {
            logger.debug("RenderObject - failed because content is null");
            return null;

        }
        logger.debug("RenderObject - engagement content is valid");

        try {
            // Any orientation other than landscape, including undefined, is reported as portrait.
            boolean isPortrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            content = engagement.optJSONObject("engagementPayload").optJSONObject("content");
            JSONObject renderObject = new JSONObject();
            int portraitNotchHeight = 0;
            int landscapeNotchHeight = 0;
            // Notch heights are taken from the visible display frame and converted to
            // density-independent units, on API 27 and up only; below that both stay 0. For
            // example, in portrait with top 72 px, bottom 2000 px, left 0 and density 3.0, the
            // result is portrait 24 and landscape 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                boolean isFullScreen = (activity.getWindow().getAttributes().flags &
                        WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
                float densityLocal = activity.getResources().getDisplayMetrics().density;
                Rect visibleRect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleRect);
                if (isPortrait) {
                    portraitNotchHeight = (int) (Math.min(visibleRect.top, visibleRect.bottom) / densityLocal);
                    landscapeNotchHeight = (int) (Math.min(visibleRect.left, visibleRect.right) / densityLocal);
                } else {
                    landscapeNotchHeight = (int) (Math.min(visibleRect.top, visibleRect.bottom) / densityLocal);
                    portraitNotchHeight = (int) (Math.min(visibleRect.left, visibleRect.right) / densityLocal);
                }
                // Only the landscape value is cleared for full-screen windows; the portrait value
                // is kept.
                if (isFullScreen) {
                    landscapeNotchHeight = 0;
                }
            }
            JSONObject params = new JSONObject();
            JSONObject versions = new JSONObject();
            params.put("platform", "ANDROID");
            params.put("portraitNotchHeight", portraitNotchHeight);
            params.put("landscapeNotchHeight", landscapeNotchHeight);
            params.put("isInitialOrientationPortrait", isPortrait);
            params.put("isEditing", stateProvider.getScreenState().isEditing());
            params.put("bridgeType", bridgeType);

            // screenInfo is sent only when the screen tracker has event data, so the page has to
            // cope with it being absent.
            ScreenEventData eventData = stateProvider.getScreenState().getEventData();
            if (eventData != null) {
                JSONObject screenInfo = new JSONObject();
                screenInfo.put("screenName", eventData.screenName());
                screenInfo.put("screenClass", eventData.screenClass());
                params.put("screenInfo", screenInfo);
            }
            // getPackageInfo throws before any put, so a failed lookup leaves versions as an empty
            // object that is still sent, and rendering goes on.
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versions.put("sdk", BuildConfig.VERSION_NAME);
                versions.put("render", renderVersion);
                versions.put("app", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                logger.debug("RenderObject - failed to get PackageName");
            }

            params.put("versions", versions);
            renderObject.put("content", content);
            renderObject.put("params", params);
            return renderObject;
        } catch (JSONException e) {
            logger.debug("RenderObject - failed to generate RenderObject. %s", e);
            return null;
        }
    }

    /**
     * Returns true when the render directory holds files, creating it and unzipping renderZipFile
     * into it when it is empty. Returns false if the directory can't be created, unzipping throws,
     * or the directory is still empty afterwards.
     */
    private boolean prepareRenderFiles(final File renderDir, final File renderZipFile) {
        logger.debug("Prepare - started");
        if (!renderFilesReady) {
            logger.debug("Prepare - render files not ready");
            // Lock to prevent two threads working on file operations at the same time
            synchronized (EngagementController.class) {
                // Checked again inside the lock because another thread may have set the flag while
                // this one was waiting.
                if (!renderFilesReady) {
                    if (!renderDir.exists()) {
                        if (!renderDir.mkdir()) {
                            logger.debug("Prepare - render dir not exist");
                            return false;
                        }
                    }

                    // File.list() returns null when the path is not a readable directory; both
                    // null and an empty listing lead to an unzip.
                    String[] files = renderDir.list();
                    if (files == null || files.length == 0) {
                        logger.debug("Prepare - render dir exist but files didn't unzipped yet");
                        // render files not ready
                        // Try load from zip file
                        String zipFilePath = renderZipFile.getAbsolutePath();
                        String unzipPath = renderDir.getAbsolutePath();

                        try {
                            BrasarioUtils.unzipFile(zipFilePath, unzipPath);
                        } catch (IOException e) {
                            logger.debug("Prepare - unzip failed. %s", e);
                            return false;
                        }

                        files = renderDir.list();
                        logger.debug((files != null && files.length > 0) ? "Prepare - files unzipped successfully and render files ready" : "Prepare - unzip failed");
                        // A successful unzip returns true without setting renderFilesReady; the
                        // next call finds files in the directory and sets it then.
                        return files != null && files.length > 0;
                    } else {
                        renderFilesReady = true;
                    }
                }
            }
        }

        logger.debug("Prepare - render files ready");
        return true;
    }

    /**
     * Checks that the index file exists, builds the render object and hands the page load to the
     * UI thread. Each failure (missing file, invalid activity, null render object) ends in
     * dismiss.
     */
    private void renderIndexFile(final File indexFile) {
        logger.debug("Render - started");
        final Activity activity = stateProvider.getScreenState().getActivity();

        boolean fileNotExist;

        // allowThreadDiskReads returns the previous policy, which is restored at once, so only the
        // exists() check runs with disk reads allowed.
        StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
        fileNotExist = indexFile == null || !indexFile.exists();
        StrictMode.setThreadPolicy(old);

        if (fileNotExist) {
            logger.debug("Render - failed because indexFile not exist");
            dismiss();
            return;
        }

        if (activity != null && !activity.isFinishing()) {
            final JSONObject renderObject = buildRenderObject();

            if (renderObject == null) {
                logger.debug("Render - failed because renderObject is null");
                dismiss();
                return;
            } else {
                logger.debug("Render - renderObject and activity is valid");
            }
            // Posting to the decor view runs the web view work on the UI thread, through that
            // view's message queue.
            activity.getWindow().getDecorView().post(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected String getTaskName() {
                    return "EngagementController - loading render";
                }

                @Override
                public void runTask() {
                    logger.debug("Render - root view is now displaying");
                    // The client is set before loadUrl so that the page load uses a
                    // RenderWebViewClient carrying renderObject and reporting back through this
                    // controller's RenderCallback.
                    webViewPresenter.setClient(new RenderWebViewClient(renderObject, EngagementController.this));
                    webViewPresenter.loadUrl("file:///" + indexFile);
                    logger.debug("Render - web-view started to load url");
                }
            });
        } else {
            logger.debug("Render - failed because activity is not valid");
            dismiss();
        }
    }

    /**
     * Entry point. If an engagement is already visible, this one is dismissed instead. If the
     * activity is null or finishing, the render is retried once after 1000 ms on the main handler;
     * renderIndexFile dismisses if the activity is still invalid then.
     */
    void display(final File renderDir, final File renderZipFile, final File indexFile) {
        logger.debug("Display - started");
        if (stateProvider.getScreenState().isVisible()) {
            logger.debug("Display - failed engagement is already displaying");
            dismiss();
        } else {
            // Render file preparation reads the disk on the calling thread, so disk reads are
            // allowed only for that call and the old policy is restored afterwards.
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskReads();
            boolean renderReady = prepareRenderFiles(renderDir, renderZipFile);
            StrictMode.setThreadPolicy(old);
            if (renderReady) {
                logger.debug("Display - render code is ready and no engagement is displaying");
                Activity activity = stateProvider.getScreenState().getActivity();
                if (activity == null || activity.isFinishing()) {
                    logger.debug("Display - activity is not valid wait for delay to start render");
                    mainHandler.postDelayed(new SafeTask.VoidSafeTask(logger) {
                        @Override
                        protected String getTaskName() {
                            return "EngagementController - Starting render";
                        }

                        @Override
                        public void runTask() {
                            logger.debug("Display - start render after delay");
                            renderIndexFile(indexFile);
                        }
                    }, 1000);
                } else {
                    logger.debug("Display - activity is valid start render");
                    renderIndexFile(indexFile);
                }
            } else {
                logger.debug("Display - failed render code not ready");
                dismiss();
            }
        }
    }

    /**
     * Sends {"action":"NATIVE_SCROLL_CHANGE_LISTENER","params":{"scrollState":"STARTED"}} when
     * beginScroll is true and "FINISHED" otherwise. JSON errors are only logged.
     */
    void postScrollChange(boolean beginScroll) {
        try {
            logger.debug("PostScrollChange - started");
            JSONObject scrollData = new JSONObject();
            JSONObject object = new JSONObject();
            String scrollState = beginScroll ? "STARTED" : "FINISHED";
            scrollData.put("scrollState", scrollState);
            logger.debug("PostScrollChange - scroll state is - " + scrollState);
            object.put("action", "NATIVE_SCROLL_CHANGE_LISTENER");
            object.put("params", scrollData);
            postCallback(object.toString());
            logger.debug("PostScrollChange - object post successfully");
        } catch (JSONException e) {
            logger.debug("PostScrollChange - failed to create object. %s", e);
        }
    }

    /**
     * Ignores a null presenter or a null message. Otherwise the stored areas are replaced, using
     * the web view's current visible top as the offset.
     */
    void onTouchAreasChange(JSONObject areasData) {
        logger.debug("OnTouchAreasChange - started");
        if (webViewPresenter == null || areasData == null) {
            return;
        }

        touchAreas.clear();
        touchAreas = BrasarioUtils.parseAreas(areasData, webViewPresenter.getVisibleRect().top, density);
        logger.debug("OnTouchAreasChange - touch area created successfully");
    }

    /**
     * Starting registers a callback that wraps each non-null DOM response as a CREATE_NATIVE_DOM
     * message to the page; builder errors are ignored. With no UIDelegate this does nothing.
     */
    void setDomBuilder(boolean start) {
        if (uiDelegate != null) {
            if (start) {
                uiDelegate.startDomBuilder(new UIDelegate.Callback<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject domResponse) {
                        logger.debug("OnDomBuilderResponse - started");
                        if (domResponse == null) {
                            logger.debug("OnDomBuilderResponse - failed to post callback response is null");
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject();
                            object.put("action", "CREATE_NATIVE_DOM");
                            object.put("params", domResponse);
                            postCallback(object.toString());
                            logger.debug("OnDomBuilderResponse - object post successfully");
                        } catch (JSONException e) {
                            logger.debug("OnDomBuilderResponse - failed failed to generate object. %s", e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                    }
                });
                logger.debug("SetDomBuilder - dom builder started");
            } else {
                uiDelegate.stopDomBuilder();
                logger.debug("SetDomBuilder - dom builder stopped");
            }
        }
    }

    /**
     * Turns the page's engagementCallback properties into EngagementMetaData and passes it to the
     * app's callback. The boolean the app returns is only logged. If the app's callback throws, or
     * anything else here fails, the engagement is dismissed.
     */
    void sendEngagementCallback(JSONObject properties) {
        try {
            logger.debug("SendEngagementCallback - started");
            if (engagementCallback == null) {
                logger.debug("SendEngagementCallback - no engagement callback handler");
                return;
            }
            JSONObject callBackJson = properties.optJSONObject("engagementCallback");
            if (callBackJson == null) {
                logger.debug("SendEngagementCallback - no engagementCallback in properties");
                return;
            }
            // Missing fields become empty strings through optString. A missing engagementPayload
            // throws here, and the outer catch then dismisses.
            String engId = engagement.optJSONObject("engagementPayload").optString("engagementId");
            String engName = engagement.optJSONObject("engagementPayload").optString("engagementName");
            String title = callBackJson.optString("title");
            String rawString = callBackJson.optString("rawString");
            String actionsType = callBackJson.optString("actionsType");
            String screenName = callBackJson.optString("screenName");
            String screenClass = callBackJson.optString("screenClass");

            ScreenEventData screenEventData = new ScreenEventData(screenName).putScreenClass(screenClass);
            JSONObject paramsJson = callBackJson.optJSONObject("params");

            // Each key of params is copied as is; a missing params object gives an empty map.
            ValueMap params = new ValueMap();
            if (paramsJson != null) {
                Iterator<String> iterator = paramsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    params.put(key, paramsJson.opt(key));
                }
            }
            EngagementMetaData engagementMetaData = new EngagementMetaData(engName, engId, screenEventData, title, rawString, actionsType, params);
            try {
                boolean consumeEventCallBack = engagementCallback.onCallback(engagementMetaData);
                if (consumeEventCallBack) {
                    logger.debug("SendEngagementCallback - engagement callback handled.");
                } else {
                    logger.debug("SendEngagementCallback - engagement callback did not handled.");
                }
            } catch (Throwable e) {
                logger.debug("SendEngagementCallback - engagement callback sent well but failed while handled. %s", e);
                dismiss();
            }
            logger.debug("SendEngagementCallback - callback sent with. %s", engagementMetaData.toString());

        } catch (Throwable e) {
            logger.debug("SendEngagementCallback - failed to send engagement callback. %s", e);
            dismiss();
        }
    }


    /**
     * Tells the page the current screen name and class as SCOPE_CHANGE. Nothing is sent without
     * event data, and JSON errors are dropped silently.
     */
    void postScopeChange() {
        ScreenEventData eventData = stateProvider.getScreenState().getEventData();
        if (eventData != null) {
            try {
                JSONObject callback = new JSONObject();
                callback.put("action", "SCOPE_CHANGE");
                JSONObject params = new JSONObject();
                params.put("screenName", eventData.screenName());
                params.put("screenClass", eventData.screenClass());
                callback.put("params", params);
                postCallback(callback.toString());
            } catch (JSONException e) {

            }
        }

    }

    /**
     * When started, each Boolean from the delegate is forwarded through postScrollChange (true
     * means started); delegate errors are ignored.
     */
    void setScrollListener(boolean start) {
        if (uiDelegate != null) {
            if (start) {
                uiDelegate.startScrollListener(new UIDelegate.Callback<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        postScrollChange(response);
                    }

                    @Override
                    public void onError(Exception error) {

                    }
                });
                logger.debug("SetScrollListener - scroll listener added");
            } else {
                uiDelegate.stopScrollListener();
                logger.debug("SetScrollListener - scroll listener removed");
            }
        }
    }

    /**
     * Attaches the web view to the activity and then places its container in a root view. The root
     * starts as the android.R.id.content view and is replaced by the first FrameLayout ancestor
     * found below the decor view's direct children. For example, with decor, X, FrameLayout F, Y,
     * content, the walk checks Y, then F, and picks F. If X were the decor's direct child holding
     * content, the loop would not run and content would be kept.
     */
    void attachEngagement() {
        logger.debug("AttachEngagement - started");
        Activity activity = stateProvider.getScreenState().getActivity();
        if (webViewPresenter != null && activity != null) {
            webViewPresenter.attachToActivity(activity, filterHidden);
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
            if (rootView != null && decorView != null && rootView != decorView) {
                ViewGroup parentLoop = (ViewGroup) rootView.getParent();
                // The walk stops at a group whose parent is the decor view, so the decor view and
                // its direct children are never chosen.
                while (parentLoop != null && parentLoop.getParent() != null && parentLoop.getParent() != decorView) {
                    if (parentLoop instanceof FrameLayout) {
                        rootView = parentLoop;
                        break;
                    }
                    parentLoop = (ViewGroup) parentLoop.getParent();
                }
            }

            if (rootView != null) {
                webViewPresenter.attachTo(rootView);
                // The layout listener then keeps the container the topmost child of this root.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                logger.debug("AttachEngagement - attached engagement successfully");
            } else {
                logger.debug("AttachEngagement - failed to attach engagement root view is null");
                dismiss();
            }
        } else {
            logger.debug("AttachEngagement - failed to attach engagement");
            dismiss();
        }
    }

    /**
     * Removes the layout listener and the container. Without a container it dismisses instead.
     */
    void detachEngagement() {
        logger.debug("DetachEngagement - started");
        if (webViewPresenter != null && webViewPresenter.getContainer() != null) {
            ViewParent parent = webViewPresenter.getContainer().getParent();
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean), hence the version
            // check.
            if (parent instanceof ViewGroup && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                ((ViewGroup) parent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
            webViewPresenter.removeContainer();
            logger.debug("DetachEngagement - detach engagement successfully");
        } else {
            logger.debug("DetachEngagement - failed to detach engagement");
            dismiss();
        }
    }

    /**
     * Marks the engagement visible before re-attaching. Detaching first clears any earlier
     * container and listener so that attach adds each of them only once.
     */
    @Override
    public void onRendered() {
        stateProvider.setVisible(true);
        logger.debug("OnViewReady - state provider set engagement display to true");
        detachEngagement();
        attachEngagement();
    }

    @Override
    public void onError() {
        logger.debug("OnReceivedError - received error from web-view");
        dismiss();
    }

    /**
     * Reached from many paths and can run more than once. The listeners are stopped on the calling
     * thread. The web view is destroyed, the tracker is told the top-level engagementId (null if
     * absent) and visibility is cleared, all on the main thread.
     */
    void dismiss() {
        logger.debug("Dismiss - started");
        setDomBuilder(false);
        setScrollListener(false);
        // Ends the thread that the factory started for this controller.
        scrollHandler.getLooper().quit();
        mainHandler.post(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected String getTaskName() {
                return "EngagementController - Dismiss Engagement";
            }

            @Override
            public void runTask() {
                if (webViewPresenter != null) {
                    webViewPresenter.destroy();
                    logger.debug("Dismiss - web-view presenter destroyed");
                }
                if (trackListener != null) {
                    trackListener.onDismiss(engagement.optString("engagementId", null));
                    logger.debug("Dismiss - track listener notified on dismiss");
                }
                stateProvider.setVisible(false);
                logger.debug("Dismiss - state provider set engagement display to false");
            }
        });
    }

    /**
     * params must be JSON text: it is pasted as the argument of window.ui.pxGuidePostCallback. For
     * example, a scope change runs
     * window.ui.pxGuidePostCallback({"action":"SCOPE_CHANGE","params":{...}}); with keys in the
     * order JSONObject emits them. compute hands params unchanged to onResult, which evaluates the
     * script on the main thread.
     */
    void postCallback(final String params) {
        logger.debug("PostCallback - started");
        if (webViewPresenter != null) {
            mainHandler.post(new SafeTask<String>(logger) {

                @Override
                protected String getTaskName() {
                    return "EngagementController - post Callback";
                }

                @Override
                protected String compute() {
                    return params;
                }

                @Override
                public void onResult(String replacedParams) {
                    // The presenter is checked again here because this runs later on the main
                    // thread.
                    if (replacedParams != null && webViewPresenter != null) {
                        String jsCall = "window.ui.pxGuidePostCallback(" + replacedParams + ");";
                        webViewPresenter.evaluateScript(jsCall);
                        logger.debug("PostCallback - callback post successfully");
                    }
                }
            });
        } else {
            logger.debug("PostCallback - failed post callback webViewPresenter is null");
            dismiss();
        }
    }

    /**
     * Returns whether the engagement takes a touch at (x, y). While visible, every touch is taken
     * until touch areas are supported. After that, a touch is taken if any rect has all four sides
     * negative (the full-screen marker) or contains the point truncated to int, using Rect's
     * inclusive left/top and exclusive right/bottom. A touch while not visible dismisses the
     * engagement and returns false.
     */
    @Override
    public boolean onTouch(int action, float x, float y) {
        if (stateProvider.getScreenState().isVisible()) {
            if (!touchAreaSupported) {
                logger.debug("ShouldIntercept - render version not support touch area return true");
                return true;
            }
            boolean shouldIntercept = false;
            // Every rect is checked; once shouldIntercept is true it stays true for the rest of
            // the loop.
            for (Rect rectangle : touchAreas) {
                if (rectangle.left < 0 && rectangle.top < 0 && rectangle.right < 0 && rectangle.bottom < 0) {
                    logger.debug("ShouldIntercept - touch area is full screen return true");
                    shouldIntercept = true;
                } else {
                    shouldIntercept = shouldIntercept || rectangle.contains((int) x, (int) y);
                    logger.debug("ShouldIntercept - touch is " + (shouldIntercept ? "inside" : "outside") + "touch area");
                }
            }
            return shouldIntercept;
        } else {
            logger.debug("ShouldIntercept - there was touch on engagement container and engagement is not displaying");
            dismiss();
        }
        return false;
    }

    /**
     * Parses a page message {"action": ..., "properties": {...}}. Invalid JSON, an empty action or
     * an unknown action all throw and end in dismiss. CLOSEWEBVIEW dismisses whether or not
     * properties are present; every other action is ignored without properties.
     */
    @Override
    public void onMessage(String json) {
        logger.debug("HandleJSMessage - started");
        try {
            JSONObject data = new JSONObject(json);
            String actionStr = data.optString("action");
            if (actionStr == null) {
                throw new Exception("Could not find action on payload");
            }
            EngagementTracker.EngagementAction action;
            try {
                // Locale.US keeps the upper-casing independent of the device language; for example
                // "touch_area" becomes TOUCH_AREA.
                action = EngagementTracker.EngagementAction.valueOf(actionStr.toUpperCase(Locale.US));
            } catch (IllegalArgumentException e) {
                logger.debug("HandleJSMessage - action value is unknown: %s", actionStr);
                throw e;
            }

            JSONObject properties = data.optJSONObject("properties");
            if (action == EngagementTracker.EngagementAction.CLOSEWEBVIEW) {
                logger.debug("HandleJSMessage - dismiss engagement from web-view command");
                dismiss();
            } else if (properties != null) {
                switch (action) {
                    case OPENEXTERNALLINK:
                        if (webViewPresenter != null && webViewPresenter.getContainer() != null) {
                            BrasarioUtils.openLink(properties, webViewPresenter.getContainer().getContext());
                        }
                        logger.debug("HandleJSMessage - OPEN_EXTERNAL_LINK event handled");
                        break;
                    case TOUCH_AREA:
                        // Set before the areas are stored, so from now on onTouch uses the areas
                        // instead of taking every touch.
                        touchAreaSupported = true;
                        onTouchAreasChange(properties);
                        logger.debug("HandleJSMessage - TOUCH_AREA event handled");
                        break;
                    case START_DOM_PARSER:
                        setDomBuilder(true);
                        logger.debug("HandleJSMessage - START_DOM_PARSER event handled");
                        break;
                    case STOP_DOM_PARSER:
                        setDomBuilder(false);
                        logger.debug("HandleJSMessage - STOP_DOM_PARSER event handled");
                        break;
                    case ENGAGEMENTCALLBACK:
                        sendEngagementCallback(properties);
                }

                // Tracking is reported for any action other than CLOSEWEBVIEW, including ones the
                // switch does not handle, whenever trackingType is non-empty.
                String trackType = properties.optString("trackingType");

                if (trackType != null && !trackType.isEmpty()) {
                    trackListener.reportEngagementEvent(engagement, action, properties);
                    logger.debug("HandleJSMessage - trackListener notified on event");
                }
            }
        } catch (Exception e) {
            logger.debug("HandleJSMessage - failed to handle message. %s", e);
            dismiss();
        }
    }

    /**
     * The back button always dismisses the engagement.
     */
    @Override
    public void onBack() {
        logger.debug("OnDismiss - engagement dismissed from back button");
        dismiss();
    }

    /**
     * Creates a controller together with its own scroll thread, a main-looper handler and an
     * ENGAGEMENT-mode web view for the current activity.
     */
    static class EngagementControllerFactory {
        EngagementController create(EngagementTracker engagementTracker, JSONObject engagement, Logger logger,
                                    UIDelegate delegate, ScreenTracker stateProvider, String renderVersion, String bridgeType,
                                    BrasarioPX.EngagementCallback callback, boolean filterHidden) {
            // A new "scroll-handler" thread is started for each controller created; its dismiss
            // ends it.
            HandlerThread handlerThread = new HandlerThread("scroll-handler");
            // The thread must be started before getLooper(), which waits until the thread's looper
            // exists.
            handlerThread.start();
            // Density stays 0 when there is no activity, and that 0 is what the controller later
            // passes to parseAreas.
            float density = 0;
            Activity activity = stateProvider.getScreenState().getActivity();
            if (activity != null) {
                BrasarioUtils.hideKeyboard(activity);
                density = activity.getResources().getDisplayMetrics().density;
            }
            return new EngagementController(density, engagementTracker, engagement, logger, delegate,
                    new Handler(Looper.getMainLooper()),
                    new Handler(handlerThread.getLooper()),
                    new WebViewController.WebViewFactory().create(activity, "gpx", logger,
                            WebViewController.WebViewListener.Mode.ENGAGEMENT),
                    stateProvider, renderVersion, bridgeType, callback, filterHidden);
        }
    }
}
