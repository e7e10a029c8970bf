/*
 * Runs the in-app editor mode. Plan settings turn it on and give the allowed editor address. An
 * incoming intent whose data URI yields a valid editor URL starts editing: the screen tracker is
 * set to editing, the coordinator's web view is rebuilt and the URL is loaded. JSON messages from
 * the page are dispatched by their "action", and replies go back as JSON through
 * EditorCoordinator.evaluateJs. Touches on the editor view are checked against touch areas sent by
 * the page; while recording, touches are used to look up the native view under the finger. A
 * message the page sent that no branch handles is echoed back with "status" set to false.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.brasario.px.mobile.internal.BrasarioUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EditorModule extends SdkModule implements UIDelegate.Callback<JSONObject>, EditorCoordinator.EditorCallbacks {

    private final String productKey;
    private final String appVersion;
    private final String bridgeType;
    private final UIDelegate uiDelegate;
    private final PreviewHandler previewHandler;
    private final EditorCoordinator coordinator;
    private final float density;

    /**
     * Set only from the "editor" settings map; isReady needs it to be true.
     */
    private boolean enabled = false;
    private String editorUrl = null;
    /**
     * Touch areas sent by the page in a "touch_area" message. The coordinator empties this list
     * when it builds a new editor view.
     */
    private List<Rect> frames = new ArrayList<>();
    /**
     * True between an "editor_state_recording" message and the next "editor_state_default" message
     * or new editor URL. While true, touches that miss every frame are looked up as native views.
     */
    private boolean recording;
    /**
     * True only when the recording message carried a "highlight" object; it turns on hover
     * highlighting of the view under the finger.
     */
    private boolean highlighted = false;
    /**
     * Keeps a repeated intent with the same built URL from reloading the editor. Cleared on
     * shutdown so the same URL can start a new session.
     */
    private String lastEditorUrl = null;

    EditorModule(Logger logger,
                 ScreenTracker screenTracker,
                 String productKey,
                 PreviewHandler previewHandler,
                 String appVersion,
                 float density,
                 EditorCoordinator.EditorCoordinatorFactory factory,
                 UIDelegate uiDelegate,
                 boolean forceShow,
                 String bridgeType) {

        super(logger.subLog("editor"), screenTracker);
        this.productKey = productKey;
        this.previewHandler = previewHandler;
        this.appVersion = appVersion;
        this.density = density;
        this.coordinator = factory.createCoordinator(this.logger, forceShow);
        this.coordinator.setCallbacks(this);
        this.uiDelegate = uiDelegate;
        this.bridgeType = bridgeType;
    }

    static ModuleFactory createFactory() {
        return new ModuleFactory() {
            @Override
            public SdkModule create(PlanSettings settings, BrasarioPX brasarioPX, ScreenTracker screenTracker) {
                // The bridge type comes from the "libraryInfo" config map and is added to the
                // editor URL when it is non-null.
                String bridge = brasarioPX.config.getValueMap("libraryInfo").getString("bridge");
                Context application = brasarioPX.getApplication();
                String appVer = null;
                try {
                    // If the package cannot be found, the version stays null and buildEditorUrl
                    // leaves out "appVer".
                    appVer = application.getPackageManager().getPackageInfo(application.getPackageName(), PackageManager.GET_META_DATA).versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
                DisplayMetrics metrics = application.getResources().getDisplayMetrics();
                EditorModule editorModule = new EditorModule(brasarioPX.logger, screenTracker, brasarioPX.apiKey, brasarioPX.previewHandler, appVer, metrics.density,
                        new EditorCoordinator.EditorCoordinatorFactory(), brasarioPX.uiDelegate, brasarioPX.forceShow, bridge);
                // Applies the plan settings right away, so "enabled" and "editorUrl" are set
                // before the module is returned.
                editorModule.attach(settings, brasarioPX);
                return editorModule;
            }
        };
    }


    private void attachCoordinator(Activity activity) {
        coordinator.attachView(activity);
    }

    @Override
    void onPayload(Payload payload) {
    }

    private void sendToEditor(JSONObject message) {
        if (message != null) {
            String json = message.toString();
            logger.info("message: " + json);
            coordinator.evaluateJs(json);
        }
    }

    /**
     * Sends nothing when the tracker has no event data. The message has the form
     * {"action":"scope_changed","status":true,"params":{"screen_name":...,"screen_class":...,"orientation":"portrait"}};
     * "orientation" is left out when there is no activity, and any orientation other than
     * landscape counts as "portrait".
     */
    private void sendScopeChanged() {
        ScreenEventData eventData;
        if ((eventData = screenTracker.getScreenState().getEventData()) != null) {
            try {
                JSONObject data = new JSONObject();
                data.put("action", "scope_changed");
                data.put("status", true);
                JSONObject params = new JSONObject();
                params.put("screen_name", eventData.screenName());
                params.put("screen_class", eventData.screenClass());
                Activity activity = getActivity();
                if (activity != null) {
                    int orientation = activity.getResources().getConfiguration().orientation;
                    String mode = Configuration.ORIENTATION_LANDSCAPE == orientation ? "landscape" : "portrait";
                    params.put("orientation", mode);
                }
                data.put("params", params);
                sendToEditor(data);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    @Override
    boolean isReady() {
        return super.isReady() && enabled;
    }

    @Override
    boolean shouldHandle(Payload payload) {
        // While an editing session is active on a ready module, payloads are refused; otherwise
        // the base class decides.
        return !(isReady() && screenTracker.getScreenState().isEditing()) && super.shouldHandle(payload);
    }

    @Override
    void attach(PlanSettings settings, BrasarioPX px) {
        if (settings != null) {
            ValueMap valueMap = ValueMap.getNestedMap(settings, "editor", true);
            boolean prevEnabled = enabled;
            // A missing "enabled" key keeps the current value. A missing "editorUrl" key keeps the
            // previous address, so a settings update without it does not clear the allowed editor
            // address.
            enabled = valueMap.getBoolean("enabled", prevEnabled);
            if (valueMap.containsKey("editorUrl")) {
                editorUrl = valueMap.getString("editorUrl");
            }
            // Only a change from on to off shuts down; a module that was never on is left alone.
            if (prevEnabled && !enabled) {
                onShutdown();
            }
        }

    }

    @Override
    void onActivityEvent(LifecycleEvent event, Activity activity, Bundle bundle) {
        super.onActivityEvent(event, activity, bundle);
        // Lifecycle events matter only during editing: on resume the editor view moves to the
        // resumed activity, and on pause it leaves its container.
        if (screenTracker.getScreenState().isEditing()) {
            if (activity != null) {
                if (event == LifecycleEvent.ActivityResumed) {
                    attachCoordinator(activity);
                } else if (event == LifecycleEvent.ActivityPaused) {
                    coordinator.pauseView();
                } else if (event == LifecycleEvent.ActivityCreated) {
                    // An activity created with the restart-engagement extra set to true gets a
                    // fresh scope_changed message, so the page sees the new screen.
                    if (activity.getIntent().getExtras() != null
                            && activity.getIntent().getExtras().getBoolean("com.brasario.px.mobile.isEngagementFromRestart"))
                        sendScopeChanged();
                }
            }
        }
    }


    @Override
    void onIntent(Intent intent) {
        super.onIntent(intent);

        // Does nothing unless the module is ready. A URL equal to the last one is ignored. A new
        // URL marks the tracker as editing and ends recording even when there is no activity, but
        // the view is only rebuilt and loaded when an activity exists.
        if (isReady()) {
            String url;
            if ((url = buildEditorUrl(intent)) != null) {
                if (!url.equals(lastEditorUrl)) {
                    lastEditorUrl = url;
                    screenTracker.setEditing(true);
                    recording = false;
                    Activity activity;
                    if ((activity = getActivity()) != null) {
                        // The old controller is destroyed first, so attachCoordinator builds a new
                        // view and overlay instead of reusing the previous page.
                        coordinator.destroyView();
                        attachCoordinator(activity);
                        coordinator.sendToEditor(url);
                    }
                }
            } else {
                // Reached whenever buildEditorUrl returns null: no intent data, no address in the
                // link or the settings, or a link to another origin.
                coordinator.showToast(getActivity(), "Unable to load Editor. Please make sure you are using a valid and up-to-date QR code");
                onShutdown();
            }
        }
    }

    @Override
    void onScreen(ScreenEventData event) {
        super.onScreen(event);

        if (isReady() && screenTracker.getScreenState().isEditing()) {
            sendScopeChanged();
        }
    }

    /**
     * Returns null if there is no intent or data URI, or if neither the link's "editorurl"
     * parameter nor the settings give an address. For data "...?editorurl=<page>&foo=1", the
     * result is <page> plus foo=1, sdkVer, productKey, and bridgeType and appVer when they are
     * set.
     */
    String buildEditorUrl(Intent intent) {
        String url = null;
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String editorurl = data.getQueryParameter("editorurl");
                url = TextUtils.isEmpty(editorurl) ? this.editorUrl : editorurl;
                if (!TextUtils.isEmpty(url)) {
                    // Only a page at the scheme, host and port of the settings' editor address gets the
                    // editor bridge and the product key; a link to another one opens no editor.
                    Uri page = Uri.parse(Uri.decode(url));
                    Uri allowed = editorUrl == null ? null : Uri.parse(Uri.decode(editorUrl));
                    if (allowed == null || !TextUtils.equals(page.getScheme(), allowed.getScheme())
                            || !TextUtils.equals(page.getAuthority(), allowed.getAuthority())) {
                        return null;
                    }
                    Uri.Builder build = page.buildUpon();
                    Set<String> params = data.getQueryParameterNames();
                    for (String key : params) {
                        if (!"editorurl".equals(key)) {
                            // Every parameter of the incoming link except "editorurl" is added to
                            // the page URL; only the first value of each name is copied.
                            build.appendQueryParameter(key, data.getQueryParameter(key));
                        }
                    }
                    // Added after the link's own parameters, so a link parameter with the same
                    // name comes first in the query.
                    build.appendQueryParameter("sdkVer", BuildConfig.VERSION_NAME);
                    build.appendQueryParameter("productKey", productKey);
                    if (bridgeType != null) {
                        build.appendQueryParameter("bridgeType", bridgeType);
                    }
                    if (!TextUtils.isEmpty(appVersion)) {
                        build.appendQueryParameter("appVer", appVersion);
                    }
                    return build.build().toString();
                }
            }
        }
        return null;
    }


    @Override
    void onShutdown() {
        super.onShutdown();
        // Shutting down when not editing only runs the base class. Otherwise editing is turned off
        // and lastEditorUrl cleared straight away, while the view is destroyed later on the
        // activity's UI thread; this needs a current activity.
        if (screenTracker.getScreenState().isEditing()) {
            screenTracker.setEditing(false);
            lastEditorUrl = null;
            getActivity().runOnUiThread(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected String getTaskName() {
                    return "EditorManager - destroy view";
                }

                @Override
                public void runTask() {
                    coordinator.destroyView();
                }
            });
        }
    }


    @Override
    void onEngagementEvent(int eventType, String engagementId) {
        // Only event type 2 during editing is reported, as a "preview_completed" message carrying
        // the engagement id.
        if (screenTracker.getScreenState().isEditing() && eventType == 2) {
            try {
                JSONObject data = new JSONObject();
                data.put("action", "preview_completed");
                data.put("status", true);
                JSONObject params = new JSONObject();
                params.put("engagement_id", engagementId);
                data.put("params", params);
                sendToEditor(data);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Parses the message and dispatches on "action". Any "message" text is shown as a toast. If
     * parsing fails or no branch handles the action, the original JSON is sent back with "status"
     * set to false; for {"action":"foo"} that is {"action":"foo","status":false}. Text that is not
     * valid JSON fails both parses, and nothing is sent.
     */
    @Override
    public void onEditorMessage(String msg) {
        boolean handled = false;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            JSONObject params;
            jsonObject.optBoolean("status", true);
            String action = BrasarioUtils.optStringWithDefault(jsonObject, "action", null);
            String errMessage = BrasarioUtils.optStringWithDefault(jsonObject, "message", null);
            params = jsonObject.optJSONObject("params");

            if (action != null) {
                handled = true;
                logger.debug("action: " + action);
                switch (action) {
                    case "editor_ready":
                        // update editor view current state
                        sendScopeChanged();
                        break;

                    case "touch_area":
                        frames.clear();
                        // The old list is replaced by one built from params, using the editor
                        // view's top edge and the screen density.
                        frames = BrasarioUtils.parseAreas(params, coordinator.getViewFrame().top, density);
                        break;

                    case "preview_engagement":
                        // Counts as handled only when params are present and the preview handler
                        // accepts them; otherwise the message is echoed back with status false.
                        handled = false;
                        if (params != null) {
                            handled = previewHandler.handle(params);
                        }
                        break;

                    case "editor_state_default":
                        recording = false;
                        highlighted = false;
                        break;

                    case "editor_state_recording":
                        recording = true;
                        highlighted = false;
                        if (params != null) {
                            JSONObject highlight;
                            if ((highlight = params.optJSONObject("highlight")) != null) {
                                // prepareCanvas clears and shows the overlay, so recording starts
                                // with no frames drawn.
                                coordinator.prepareCanvas(highlight.optString("color"), highlight.optInt("width"), highlight.optBoolean("isDashed", false));
                                highlighted = true;
                            }
                        }
                        break;

                    case "clear_mapper":
                        coordinator.hideCanvas();
                        break;

                    case "preview_mapper":
                        JSONObject highlight;
                        JSONObject rectHighlight;
                        JSONArray rules;
                        JSONArray rects;
                        JSONObject rect;
                        Rect frame;

                        // A preview without params is echoed back with status false and draws
                        // nothing.
                        if (params == null) {
                            handled = false;
                            break;
                        }
                        highlight = params.optJSONObject("highlight");
                        if (highlight != null) {
                            coordinator.prepareCanvas(highlight.optString("color"), highlight.optInt("width"), highlight.optBoolean("isDashed", false));
                        }

                        rects = params.optJSONArray("rect");
                        rules = params.optJSONArray("rules");
                        if (rules != null && rules.length() > 0) {
                            for (int r = 0; r < rules.length(); r++) {
                                final JSONObject rule = rules.optJSONObject(r);
                                // Each rule is resolved to a view position asynchronously, so rule
                                // frames may be drawn after the rect frames below.
                                uiDelegate.getViewPosition(rule, new UIDelegate.Callback<Rect>() {

                                    @Override
                                    public void onResponse(Rect position) {
                                        if (position != null) {
                                            // A position of exactly (0,0,1,1) gives a toast saying
                                            // the element is not visible, and no frame is drawn.
                                            if (position.left == 0 && position.top == 0 && position.right == 1 && position.bottom == 1) {
                                                coordinator.showToast(getActivity(), "The element you selected is not visible on the screen");
                                            } else {
                                                JSONObject ruleHighlight;
                                                if ((ruleHighlight = rule.optJSONObject("highlight")) != null) {
                                                    coordinator.addFrame(position, ruleHighlight.optString("color"), ruleHighlight.optInt("width"), ruleHighlight.optBoolean("isDashed", false));
                                                } else {
                                                    // With no per-rule highlight, the frame is drawn
                                                    // with a null colour, width 0 and a dashed line.
                                                    coordinator.addFrame(position, null, 0, true);
                                                }
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // ignore
                                    }
                                });
                            }
                        }

                        if (rects != null && rects.length() > 0) {
                            for (int z = 0; z < rects.length(); z++) {
                                rect = rects.optJSONObject(z);
                                // The JSON width and height are stored in the right and bottom
                                // slots here; the scaling below turns them into real edges.
                                frame = new Rect(rect.optInt("x"), rect.optInt("y"), rect.optInt("width"), rect.optInt("height"));
                                if (frame.left >= 0 || frame.top >= 0 || frame.width() >= 0 || frame.height() >= 0) {
                                    int left = (int) (frame.left * density);
                                    int top = (int) (frame.top * density);
                                    // Example with density 2 and x=10, y=20, width=30, height=40:
                                    // left 20, top 40, right 20+60=80, bottom 40+80=120.
                                    int right = left + (int) (frame.right * density);
                                    int bottom = top + (int) (frame.bottom * density);
                                    frame = new Rect(left, top, right, bottom);
                                }
                                rectHighlight = rect.optJSONObject("highlight");
                                if (rectHighlight != null) {
                                    coordinator.addFrame(frame, rectHighlight.optString("color"), rectHighlight.optInt("width"), rectHighlight.optBoolean("isDashed", false));
                                } else {
                                    coordinator.addFrame(frame, null, 0, true);
                                }
                            }
                        }
                        break;

                    case "exit":
                        onShutdown();
                        break;

                    case "start_dom_parser":
                        uiDelegate.startDomBuilder(this);
                        break;

                    case "stop_dom_parser":
                        uiDelegate.stopDomBuilder();
                        break;
                    default:
                        handled = false;
                        break;
                }
            }

            if (errMessage != null) {
                coordinator.showToast(getActivity(), errMessage);
                // An error text with no action counts as handled, so it is not echoed back; with
                // an action, the branch decides.
                if (action == null) {
                    handled = true;
                }
            }

        } catch (JSONException e) {
            // ignore
        }
        if (!handled) {
            try {
                JSONObject jsonObject = new JSONObject(msg);
                jsonObject.put("status", false);
                sendToEditor(jsonObject);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * Returns true if any touch area contains the touch, or if recording is on and no area is hit.
     */
    @Override
    public boolean onTouch(int action, float x, float y) {
        boolean eaten = false;
        for (Rect frame : frames) {
            // A frame with all four edges negative makes every touch return true, whatever its
            // position.
            if (frame.left < 0 && frame.top < 0 && frame.right < 0 && frame.bottom < 0) {
                eaten = true;
            } else {
                // Only x is shifted by the editor view's left edge before the test; y is used as
                // received. The all-zero Rect from getViewFrame gives no shift when the view is
                // gone.
                eaten = eaten || frame.contains((int) x - coordinator.getViewFrame().left, (int) y);
            }
        }

        if (!eaten && recording) {
            eaten = true;
            // While recording, a lift looks up the view tree at the point and sends it to the page
            // as "mapped". Down and move events are also consumed but send nothing.
            if (action == MotionEvent.ACTION_UP) {
                uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {

                    @Override
                    public void onResponse(UIDelegate.TreeBuilder response) {
                        if (response != null) {
                            try {
                                JSONObject data = new JSONObject();
                                data.put("action", "mapped");
                                data.put("status", true);
                                ValueMap paramsMap = new ValueMap();
                                paramsMap.put("viewElements", response.build());
                                JSONObject params = new JSONObject(JsonSerializer.INSTANCE.toJson(paramsMap));
                                Rect rect = response.getFrame();
                                if (rect != null) {
                                    JSONObject rectJson = new JSONObject();
                                    // Pixel bounds go back to density-independent units: with
                                    // density 2, a rect from 200 to 300 becomes x=100, width=50,
                                    // truncated toward zero.
                                    rectJson.put("x", (int) (rect.left / density));
                                    rectJson.put("y", (int) (rect.top / density));
                                    rectJson.put("width", (int) ((rect.right - rect.left) / density));
                                    rectJson.put("height", (int) ((rect.bottom - rect.top) / density));
                                    params.put("rect", rectJson);
                                }
                                data.put("params", params);
                                // Hover highlights are cleared before the mapped view is reported.
                                coordinator.clearFrames();
                                sendToEditor(data);
                            } catch (JSONException e) {
                                //ignore
                            }
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
            } else if (highlighted && action != MotionEvent.ACTION_CANCEL) {
                uiDelegate.getViewAtPosition(new Point((int) x, (int) y), new UIDelegate.Callback<UIDelegate.TreeBuilder>() {
                    @Override
                    public void onResponse(UIDelegate.TreeBuilder response) {
                        coordinator.clearFrames();
                        if (response != null) {
                            coordinator.addFrame(response.getFrame(), null, 0, true);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        coordinator.clearFrames();
                    }
                });
            }
        }
        return eaten;
    }

    /**
     * Called by the coordinator each time it builds a new editor view, so touch areas from an
     * earlier page do not apply to the new one.
     */
    @Override
    public void clearFrames() {
        frames.clear();
    }

    @Override
    public void onLoadError(String message) {
        // An empty message shuts down without a toast.
        if (!TextUtils.isEmpty(message)) {
            coordinator.showToast(getActivity(), message);
        }
        onShutdown();
    }

    /**
     * Receives the DOM built after a "start_dom_parser" message and sends it to the page as a
     * "create_native_dom" message.
     */
    @Override
    public void onResponse(JSONObject dom) {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "create_native_dom");
            data.put("status", true);
            data.put("params", dom);
            sendToEditor(data);
        } catch (JSONException e) {
            // ignore
        }
    }

    @Override
    public void onError(Exception e) {

    }
}
