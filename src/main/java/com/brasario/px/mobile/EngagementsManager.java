/*
 * Shows in-app engagements that an EngagementRuleEngine picks from tracked events, and keeps their
 * definitions and view history in one JSON object shared across threads. ConfigurationUpdateTask
 * configures it on a dedicated handler thread, while fetchEngagements and syncEngagements load and
 * refresh definitions over HTTP on the executor and persist them to a file per API key. onPayload
 * queues events until the first successful fetch and evaluates later ones on the handler.
 * evaluateEvent applies staleness, screen-state and throttling checks before displayEngagement
 * builds an EngagementController on the UI thread. View and completion reports update history and
 * the throttling list, and a reset command or a change of Brasario id clears the stored data.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.BrasarioUtils;

class EngagementsManager extends SdkModule implements EngagementTracker {

    /**
     * An event captured before the first fetch, stamped with its arrival time so evaluateEvent can
     * reject it if more than a minute has passed by the time the queue is drained.
     */
    final static class QueuedEvent {
        final Payload payload;
        final long timestamp;

        QueuedEvent(Payload payload, long timestamp) {
            this.payload = payload;
            this.timestamp = timestamp;
        }
    }

    /**
     * One recorded view of an engagement in a session; sorting a list of these puts the most
     * recent view at index 0 and the oldest kept view at the end.
     */
    static final class EngagementViewRecord implements Comparable<EngagementViewRecord> {
        final String engagementId;
        final String sessionId;
        final long timestamp;

        EngagementViewRecord(String engagementId, String sessionId, long timestamp) {
            this.engagementId = engagementId;
            this.sessionId = sessionId;
            this.timestamp = timestamp;
        }

        @Override
        public int compareTo(EngagementViewRecord another) {
            // newest first
            return this.timestamp < another.timestamp ? 1 : (this.timestamp > another.timestamp ? -1 : 0);
        }
    }

    /**
     * syncEngagements reposts this same instance, so removeCallbacks with it cancels the pending
     * periodic run before a new one is scheduled.
     */
    private final Runnable syncRunnable;
    final ExecutorService executor;
    final SharedPreferences preferences;
    private final Handler handler;
    final Context context;
    final HttpRequester apiClient;
    private final String apiKey;
    private final BrasarioPX.EngagementCallback engagementCallback;

    private boolean debugMode;
    /**
     * Newest-first list of recent views, trimmed to at most throttlingSize entries after each
     * report, and read by evaluateEvent for throttling.
     */
    ArrayList<EngagementViewRecord> viewRecords;
    int throttlingSize;
    long throttlingTime;
    /**
     * Null until ConfigurationUpdateTask first runs while ready; after that this same object is
     * stored under "history" in engagementData before each persist.
     */
    JSONObject history;

    private EngagementController engagementPresenter;

    private final SessionTracker sessionInfo;
    private final String bridgeType;

    private final String renderEtagKey = "brasario_render_ETag";
    String cachedRenderVersion;
    String cachedRenderEtag;
    private final String renderEtagIntervalKey = "brasario_render_ETag_interval";
    private final String renderVersionKey = "brasario_render_version";
    /**
     * The constructor appends the API key, so each key has its own stored file.
     */
    String engagementsFileName = File.pathSeparator + "engagementList_";

    boolean enabled;
    long syncIntervalSec;
    private final EngagementTracker listener;
    private final UIDelegate uiDelegate;

    /**
     * Set false by processQueuedEvents and not set true again in this class, so queueing lasts
     * only until the first drain.
     */
    private boolean queueingEnabled;
    long delayAfterFlushMillis;
    private final ConcurrentLinkedQueue<QueuedEvent> eventQueue;
    private final EngagementRuleEngine engagementProcessor;
    /**
     * Also the monitor for rule-engine updates, snapshots and reset; it holds metaData
     * (per-engagement definitions), triggers and history.
     */
    final JSONObject engagementData;
    File filesDir = null;
    File cacheDir = null;
    File renderIndexFile;
    File renderDir;
    File zipRenderFile;

    EngagementsManager(Logger logger,
                       ScreenTracker screenTracker,
                       PlanSettings settings,
                       Context context,
                       SharedPreferences preferences,
                       ExecutorService executor,
                       Handler handler,
                       HttpRequester apiClient,
                       EngagementRuleEngine engagementProcessor,
                       SessionTracker sessionInfo,
                       EngagementTracker tracker,
                       String apiKey,
                       UIDelegate uiDelegate,
                       String bridgeType,
                       boolean debugMode,
                       BrasarioPX.EngagementCallback engagementCallback) {
        super(logger.subLog("engagement"), screenTracker);
        this.enabled = false;
        this.delayAfterFlushMillis = 1000;
        // Defaults that ConfigurationUpdateTask overwrites from plan settings: a sync every 300
        // seconds and a throttling list of one record.
        this.syncIntervalSec = 300;
        this.viewRecords = new ArrayList<>();
        this.throttlingSize = 1;
        // evaluateEvent multiplies this by 1000, so it is in seconds: 48 hours.
        this.throttlingTime = 172800;
        this.history = null;
        this.uiDelegate = uiDelegate;
        this.handler = handler;
        this.apiClient = apiClient;
        this.executor = executor;
        this.preferences = preferences;
        this.sessionInfo = sessionInfo;
        this.context = context;
        this.engagementProcessor = engagementProcessor;
        this.apiKey = apiKey;
        this.listener = tracker;
        this.bridgeType = bridgeType;
        this.engagementCallback = engagementCallback;
        this.debugMode = debugMode;
        // Wrapping syncEngagements in one runnable lets it be both posted to and removed from the
        // handler.
        this.syncRunnable = new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                syncEngagements();
            }

            @Override
            protected String getTaskName() {
                return "EngagementsManager - Sync Engagements";
            }
        };

        this.engagementsFileName += apiKey;
        this.engagementData = new JSONObject();
        this.eventQueue = new ConcurrentLinkedQueue<>();
        this.queueingEnabled = true;
        // attach only posts a ConfigurationUpdateTask, so the initial settings are applied later
        // on the handler thread, not inside the constructor.
        attach(settings, null);
    }

    static ModuleFactory create() {

        return new ModuleFactory() {
            @Override
            public SdkModule create(PlanSettings settings, BrasarioPX brasarioPX, ScreenTracker screenTracker) {
                String bridgeType = null;
                ValueMap libraryInfo = brasarioPX.config.getValueMap("libraryInfo");
                if (libraryInfo != null) {
                    bridgeType = libraryInfo.getString("bridge");
                }

                // Each handler post in this class runs on this one thread, so configuration
                // updates, event evaluation and sync scheduling run one at a time.
                HandlerThread handlerThread = new HandlerThread("engagement-evaluation");
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());

                // A non-empty settings override replaces the plan settings passed in.
                PlanSettings planSettings = brasarioPX.settingsOverride != null
                        && !BrasarioUtils.isEmptyMap(brasarioPX.settingsOverride.get())
                        ? brasarioPX.settingsOverride.get()
                        : settings;

                // The same engagementTracker object is passed both as the listener and as the
                // engagement callback.
                return new EngagementsManager(
                        brasarioPX.logger,
                        screenTracker,
                        planSettings,
                        brasarioPX.application,
                        BrasarioUtils.getPreferences(brasarioPX.application, brasarioPX.preferencesName),
                        brasarioPX.executor,
                        handler,
                        brasarioPX.apiClient,
                        new EngagementRuleEngine(new Clock()),
                        brasarioPX.sessionInfo,
                        brasarioPX.engagementTracker,
                        brasarioPX.apiKey,
                        brasarioPX.uiDelegate,
                        bridgeType,
                        brasarioPX.debugMode,
                        brasarioPX.engagementTracker
                );

            }
        };
    }

    private boolean evaluateEvent(Payload payload, long timestamp) {
        if (payload != null) {
            logger.debug("Evaluate engagements for event: " + payload.getType());
            try {
                if (!isReady()) {
                    return false;
                }

                // An event stamped at 1,000,000 ms is rejected from 1,060,000 ms on; directly
                // posted events carry the evaluation time, so this mainly drops stale queued ones.
                if ((timestamp + 60000) <= System.currentTimeMillis()) {
                    return false;
                }

                // Nothing is evaluated while the screen state reports editing or visible.
                if (screenTracker.getScreenState().isEditing()) {
                    return false;
                }

                if (screenTracker.getScreenState().isVisible()) {
                    return false;
                }

                logger.debug("Evaluate timestamp is valid");

                boolean canViewEngagement = true;
                // Because viewRecords is newest first, index throttlingSize - 1 holds the oldest
                // view within the allowed count. With throttlingSize 1 and throttlingTime 172800
                // (48 hours), a view 10 hours old sets canViewEngagement to false; a view 50 hours
                // old is removed and viewing is allowed.
                if (viewRecords.size() >= throttlingSize) {
                    EngagementViewRecord last = viewRecords.get(throttlingSize - 1);
                    long threshold = 1000L * throttlingTime;
                    // can't display more engagements yet as throttling interval has not expired
                    if (last.timestamp + threshold >= System.currentTimeMillis()) {
                        canViewEngagement = false;
                    } else {
                        viewRecords.remove(last);
                    }
                }

                String engagementId = null;
                // The rule engine reads engagementData under the same lock that the fetch, sync
                // and reset paths take; canViewEngagement is passed along instead of returning
                // early, so the result under throttling is left to the engine.
                synchronized (engagementData) {

                    engagementId = engagementProcessor.getEligibleEngagementId(
                            logger, payload, engagementData,
                            sessionInfo.getSessionId(), canViewEngagement);

                }

                if (engagementId == null) {
                    return false;
                }

                logger.debug("event triggered engagement id - " + engagementId);

                // The chosen id needs a metaData entry, and that entry's "engagement" object is
                // what the presenter is created from.
                JSONObject metaData = engagementData.optJSONObject("metaData");
                JSONObject metaDataEngagement = null;
                if (metaData != null) {
                    metaDataEngagement = metaData.optJSONObject(engagementId);
                }

                if (metaDataEngagement == null) {
                    return false;
                }
                logger.debug("engagement is ready to display");
                return displayEngagement(metaDataEngagement.optJSONObject("engagement"));
            } catch (Throwable e) {
                logger.debug("Event evaluation failed " + e.getMessage());
                return false;
            }
        } else {
            logger.debug("Evaluate engagements on a null payload");
        }
        return false;
    }

    private boolean displayEngagement(final JSONObject engagement) {
        // True means the display task was posted to the UI thread, not that the engagement was
        // shown; the activity is checked again there because it may be gone by then.
        if (isReady() && engagement != null) {
            final Activity activity = getActivity();
            if (activity != null) {

                activity.runOnUiThread(new SafeTask<JSONObject>(logger) {
                    @Override
                    public void onResult(JSONObject result) {
                        if (getActivity() != null) {
                            // Replacing engagementPresenter means onScreen and onActivityEvent
                            // forward only to the newest presenter.
                            engagementPresenter = new EngagementController.EngagementControllerFactory().create(EngagementsManager.this, result, logger, uiDelegate, screenTracker, cachedRenderVersion, bridgeType, engagementCallback, debugMode);
                            engagementPresenter.display(renderDir, zipRenderFile, renderIndexFile);
                        }
                    }

                    @Override
                    protected JSONObject compute() {
                        return engagement;
                    }

                    @Override
                    protected String getTaskName() {
                        return "EngagementManager - displaying engagements";
                    }
                });

                return true;
            }
        }
        return false;
    }

    final void fetchRenderEtag(final String url) {
        // The stored count limits HEAD requests: calls that find a count of 0 to 4 only increment
        // it, and a call that finds 5 or more sends the request. The count is reset to 0 only
        // after an HTTP 200, so a failed check is repeated on the next call.
        int renderETagTaskCount = preferences.getInt(renderEtagIntervalKey, 0);
        // A one-element array lets the anonymous task assign the call and still close it in
        // finally.
        final HttpRequester.HttpCall[] call = {null};
        if (renderETagTaskCount >= 5) {
            executor.submit(new SafeTask<String>(logger) {
                @Override
                public void onResult(String result) {
                    try {
                        call[0] = apiClient.head(url, HttpRequester.HttpCall.RequestType.DOWNLOAD_REMOTE_VERSION);
                        HttpURLConnection connection = call[0].connection;
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String newEtag = connection.getHeaderField("ETag");
                            cachedRenderEtag = preferences.getString(renderEtagKey, null);
                            SharedPreferences.Editor editor = preferences.edit();
                            // A changed or absent ETag removes the stored one, so the next
                            // ConfigurationUpdateTask finds a null ETag, clears the cached version
                            // and downloads the render again.
                            if (newEtag == null || !newEtag.equals(cachedRenderEtag)) {
                                editor.putString(renderEtagKey, null).apply();
                            }
                            editor.putInt(renderEtagIntervalKey, 0).apply();
                            editor.apply();
                        } else {
                            logger.debug("Unable to fetch render ETag from network");
                        }
                    } catch (IOException e) {
                        logger.debug("Unable to fetch render ETag. %s", e);
                    } finally {
                        BrasarioUtils.closeQuietly(call[0]);
                    }
                }

                @Override
                protected String compute() {
                    return url;
                }

                @Override
                protected String getTaskName() {
                    return "EngagementsManager - fetchRenderHeaders";
                }

            });
        } else {
            preferences.edit().putInt(renderEtagIntervalKey, renderETagTaskCount + 1).apply();
        }
    }

    final void fetchEngagements() {
        // A Brasario id is required because the query identifies the user by it.
        if (isReady() && sessionInfo != null && sessionInfo.getBrasarioId() != null) {
            executor.submit(new SafeTask.VoidSafeTask(logger) {
                @Override
                public void runTask() {
                    String brasarioId = sessionInfo.getBrasarioId();
                    String fetchURL = "/rte/v1/mobile/engagements/fetch";

                    // The query carries the API key, the Brasario id read at submission, the
                    // session id and the SDK version name.
                    String query = "?p=" + apiKey + "&ai=" + brasarioId + "&s=" + sessionInfo.getSessionId() + "&msv=" + BuildConfig.VERSION_NAME;

                    HttpRequester.HttpCall call = null;
                    try {
                        call = apiClient.get(fetchURL + query, HttpRequester.HttpCall.RequestType.FETCH_ENGAGEMENTS);
                        HttpURLConnection connection = call.connection;
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            String response = BrasarioUtils.readStream(call.input);
                            JSONArray engagementsArray = new JSONObject(response).optJSONArray("engagements");
                            if (engagementsArray != null && engagementsArray.length() > 0) {
                                synchronized (engagementData) {
                                    // The id captured before the request must still be current; a
                                    // response for an earlier Brasario id is not merged into data
                                    // that reset may already have cleared.
                                    if (brasarioId.equals(sessionInfo.getBrasarioId())) {
                                        engagementProcessor.updateEngagements(logger, engagementsArray, engagementData, null);
                                    }
                                }
                                // history is written back before persisting so the file keeps view
                                // data alongside the new definitions; an empty or missing
                                // engagements array skips both steps.
                                engagementData.put("history", history);
                                persistEngagements();
                            }
                            // This runs after any HTTP 200, even one with no engagements, so the
                            // first successful fetch ends queueing.
                            processQueuedEvents();
                        }
                    } catch (JSONException ex) {
                        logger.error(ex, "error while fetching engagements");
                    } catch (IOException ex) {
                        logger.error(ex, "error while fetching engagements");
                    } finally {
                        BrasarioUtils.closeQuietly(call);
                    }
                }

                @Override
                protected String getTaskName() {
                    return "EngagementsManager - fetch Engagements";
                }
            });
        }
    }

    final void syncEngagements() {
        if (isReady()) {
            if (sessionInfo != null && sessionInfo.getBrasarioId() != null) {
                try {
                    // The request lists the id and version of each metaData entry that has
                    // engagement.engagementPayload.engagementVersion, and the response's updated
                    // and removed arrays are handed to the rule engine.
                    JSONObject metaData = engagementData.optJSONObject("metaData");
                    if (metaData != null) {
                        JSONArray engagementIds = metaData.names();
                        if (engagementIds != null && engagementIds.length() > 0) {
                            final JSONObject request = new JSONObject();
                            final JSONArray engagementsJSONArray = new JSONArray();

                            request.put("apiKey", apiKey);
                            request.put("aptrinsicId", sessionInfo.getBrasarioId());
                            request.put("sessionId", sessionInfo.getSessionId());
                            request.put("engagements", engagementsJSONArray);
                            JSONObject engagement = null;
                            synchronized (engagementData) {
                                Iterator<String> metaDataIterator = metaData.keys();
                                while (metaDataIterator.hasNext()) {
                                    String metaKey = metaDataIterator.next();
                                    engagement = metaData.optJSONObject(metaKey);
                                    if (engagement != null) {
                                        engagement = engagement.optJSONObject("engagement");
                                    }

                                    if (engagement != null) {
                                        engagement = engagement.optJSONObject("engagementPayload");
                                    }

                                    // A missing nested object leaves engagement null, so entries
                                    // without a version string are left out of the request.
                                    String version = BrasarioUtils.optStringWithDefault(engagement, "engagementVersion", null);
                                    if (version != null) {
                                        JSONObject engagementInfo = new JSONObject();
                                        engagementInfo.put("id", metaKey);
                                        engagementInfo.put("version", version);
                                        engagementsJSONArray.put(engagementInfo);
                                    }
                                }
                            }

                            // The request is built on the calling thread, under the lock, and only
                            // sent on the executor.
                            executor.submit(new SafeTask.VoidSafeTask(logger) {
                                @Override
                                public void runTask() {
                                    HttpRequester.HttpCall call = null;
                                    try {
                                        call = apiClient.post("/rte/v1/mobile/engagements/sync", HttpRequester.HttpCall.RequestType.SYNC_ENGAGEMENTS);
                                        OutputStream os = call.output;
                                        os.write(request.toString().getBytes("UTF-8"));
                                        os.close();
                                        call.close();

                                        HttpURLConnection connection = call.connection;
                                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                            String response = call.body;
                                            JSONObject responseData = new JSONObject(response);
                                            JSONArray removed = responseData.optJSONArray("removed");
                                            JSONArray updated = responseData.optJSONArray("updated");

                                            // nothing updated or removed
                                            if ((updated == null || updated.length() <= 0) && (removed == null || removed.length() <= 0)) {
                                                return;
                                            }

                                            synchronized (engagementData) {
                                                // As in fetchEngagements, the response is applied
                                                // only if the Brasario id that was sent is still
                                                // current.
                                                if (request.optString("aptrinsicId").equals(sessionInfo.getBrasarioId())) {
                                                    engagementProcessor.updateEngagements(logger, updated, engagementData, removed);
                                                }
                                            }
                                            persistEngagements();
                                        }
                                    } catch (IOException e) {
                                        //Ignore
                                    } catch (JSONException e) {
                                        //Ignore
                                    } finally {
                                        BrasarioUtils.closeQuietly(call);
                                    }
                                }

                                @Override
                                protected String getTaskName() {
                                    return "EngagementsManager - Sync engagements";
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    //Ignore
                }
            }
            // Removing before posting keeps a single pending sync; with syncIntervalSec at 300,
            // the next run is posted 300,000 ms later, whether or not a request was sent this
            // time.
            handler.removeCallbacks(syncRunnable);
            handler.postDelayed(syncRunnable, syncIntervalSec * 1000);
        }
    }

    private void persistEngagements() {
        ByteArrayInputStream bais = null;
        try {
            if (!filesDir.canWrite() && !filesDir.setWritable(true)) {
                logger.debug("Un able to get write permission for engagements info");
            }
            File engagementsFile = new File(filesDir, engagementsFileName);
            // The same lock as the updates, so the text is a whole snapshot.
            synchronized (engagementData) {
                // The snapshot is taken under the lock that updates hold; getBytes here uses the
                // platform default charset.
                bais = new ByteArrayInputStream(engagementData.toString().getBytes());
            }
            // The whole JSON replaces filesDir/engagementsFileName; an IOException is swallowed
            // and the previous file state is not checked.
            BrasarioUtils.copyStream(bais, engagementsFile);
        } catch (IOException ignore) {

        } finally {
            BrasarioUtils.closeQuietly(bais);
        }
    }

    private void reset() {
        //clear engagement trackers and cache for currentUser
        synchronized (engagementData) {
            try {
                // Keys are collected first so that engagementData is not modified while its key
                // iterator is in use.
                ArrayList<String> keysToRemove = new ArrayList<>();
                Iterator<String> engagementKeys = engagementData.keys();
                while (engagementKeys.hasNext()) {
                    keysToRemove.add(engagementKeys.next());
                }
                for (String key : keysToRemove) {
                    engagementData.remove(key);
                }
                // Restores the empty metaData and triggers shape that ConfigurationUpdateTask also
                // creates when no stored file is found.
                engagementData.put("metaData", new JSONObject());
                engagementData.put("triggers", new JSONObject());
            } catch (JSONException e) {
                // Ignore
            }
        }
        //clear view history
        history = new JSONObject();
        //clear engagement statuses history
        viewRecords = new ArrayList<>();

        try {
            File engagementFile = new File(filesDir, engagementsFileName);
            // Deleting the file keeps a later load in ConfigurationUpdateTask from bringing back
            // the cleared data.
            engagementFile.delete();
        } catch (Exception e) {
            // Ignore
        }
    }

    @Override
    boolean isReady() {
        // Besides the module's own readiness, the enabled flag set from plan settings must be
        // true; most paths in this class check this first.
        return super.isReady() && enabled;
    }

    @Override
    void onScreen(ScreenEventData data) {
        super.onScreen(data);

        if (isReady() && engagementPresenter != null) {
            engagementPresenter.postScopeChange();
        }
    }

    @Override
    public void onPayload(final Payload payload) {
        try {
            // TAP and ENGAGEMENT events are never evaluated, and neither are events that arrive
            // while the screen state is editing or visible.
            if (handler != null
                    && engagementProcessor != null
                    && engagementData != null
                    && !screenTracker.getScreenState().isEditing()
                    && !screenTracker.getScreenState().isVisible()
                    && payload != null && payload.getType() != Payload.EventType.TAP
                    && payload.getType() != Payload.EventType.ENGAGEMENT) {
                logger.debug("Event from type " + payload.getType() + " happened");

                if (queueingEnabled && eventQueue != null) {
                    synchronized (eventQueue) {
                        // The queue holds at most 20 events, and each new one beyond that drops
                        // the oldest; with 25 events before the first fetch, only the last 20 are
                        // tried.
                        if (eventQueue.size() >= 20) {
                            eventQueue.remove();
                        }
                        eventQueue.add(new QueuedEvent(payload, System.currentTimeMillis()));
                        logger.debug("Event " + payload.getType() + " added to the queue");
                    }
                } else {
                    // Once queueing has ended, each event is evaluated on the handler thread with
                    // the time of that run, so the one-minute check does not reject it.
                    handler.post(new SafeTask<Payload>(logger) {
                        @Override
                        protected Payload compute() {
                            return payload;
                        }

                        @Override
                        public void onResult(Payload payload) {
                            evaluateEvent(payload, System.currentTimeMillis());
                        }

                        @Override
                        protected String getTaskName() {
                            return "Evaluate Payload";
                        }
                    });
                }

            }
        } catch (Throwable er) {
            if (payload != null) {
                logger.debug("Event " + payload.getType() + " failed " + er.getMessage());
            } else {
                logger.debug("Null payload arrived");
            }

        }
    }

    void processQueuedEvents() {
        if (queueingEnabled && eventQueue != null) {
            // The flag is cleared before posting, so a later successful fetch does not drain the
            // queue again and onPayload posts events directly from then on.
            queueingEnabled = false;
            handler.post(new SafeTask.VoidSafeTask(logger) {
                @Override
                public void runTask() {
                    if (!eventQueue.isEmpty()) {
                        logger.debug("Event queue execution started");
                        // Queued events are tried oldest first with their original timestamps; the
                        // first one that displays an engagement stops the loop and clear discards
                        // the rest, so at most one engagement comes from the backlog.
                        QueuedEvent queuedEvent = eventQueue.poll();
                        while (queuedEvent != null) {
                            if (queuedEvent.payload != null && evaluateEvent(queuedEvent.payload, queuedEvent.timestamp)) {
                                break;
                            }
                            queuedEvent = eventQueue.poll();
                        }
                        eventQueue.clear();
                    }
                }

                @Override
                protected void onError(Void result, Throwable error) {
                    super.onError(result, error);
                    logger.debug("Event queue execution failed " + error.getMessage());
                    // If the drain fails, the remaining queued events are dropped as well.
                    synchronized (eventQueue) {
                        eventQueue.clear();
                    }
                }

                @Override
                protected String getTaskName() {
                    return "Evaluate Event Queue events";
                }
            });
        }
    }

    @Override
    void onReset() {
        if (isReady() && handler != null) {
            // The refetch runs delayAfterFlushMillis later (1000 ms by default) on the handler,
            // and only if the manager was ready when onReset was called.
            handler.postDelayed(new SafeTask.VoidSafeTask(logger) {
                @Override
                protected void runTask() {
                    fetchEngagements();
                }

                @Override
                protected String getTaskName() {
                    return "EngagementsManager - fetch engagements";
                }
            }, delayAfterFlushMillis);
        }
    }

    @Override
    void onActivityEvent(LifecycleEvent event, Activity activity, Bundle bundle) {
        super.onActivityEvent(event, activity, bundle);
        // Lifecycle events reach the presenter only while one exists, and onDismiss clears it.
        if (isReady() && engagementPresenter != null) {
            if (event == LifecycleEvent.ActivityPaused) {
                engagementPresenter.detachEngagement();
            } else if (event == LifecycleEvent.ActivityResumed) {
                engagementPresenter.attachEngagement();
            }
        }
    }

    @Override
    boolean handleJson(JSONObject data) {
        // JSON arriving here skips rule evaluation and throttling and goes straight to display.
        return displayEngagement(data);
    }

    @Override
    public void attach(PlanSettings settings, BrasarioPX brasario) {
        if (handler != null) {
            // Posting makes the new settings take effect on the handler thread after any work
            // already queued there.
            handler.post(new ConfigurationUpdateTask(this, logger, settings));
        }
    }

    @Override
    public void reportEngagementEvent(JSONObject engagement, EngagementAction action, JSONObject properties) {
        if (listener != null) {
            logger.verbose("EngagementLog - %s - reportEngagementEvents: event: %s, engagement: %s, properties: %s",
                    getClass().getSimpleName(),
                    action,
                    engagement,
                    properties);
            listener.reportEngagementEvent(engagement, action, properties);
        }
        // A view is recorded only outside editing: its timestamp is appended to
        // history[engagementId][sessionId], and the same record goes into viewRecords, which is
        // sorted newest first and trimmed; with throttlingSize 2 and views at 5,000 and 9,000 ms,
        // a view at 12,000 leaves [12,000, 9,000].
        if (EngagementAction.ENGAGEMENTVIEWED == action) {
            if (!screenTracker.getScreenState().isEditing()) {
                JSONObject payload = engagement.optJSONObject("engagementPayload");
                String engagementId = BrasarioUtils.optStringWithDefault(payload, "engagementId", null);
                EngagementViewRecord record = new EngagementViewRecord(engagementId, sessionInfo.getSessionId(), System.currentTimeMillis());
                try {
                    JSONObject engagementStatuses = history.optJSONObject(record.engagementId);
                    if (engagementStatuses == null) {
                        engagementStatuses = new JSONObject();
                    }
                    JSONArray sessionViews = engagementStatuses.optJSONArray(record.sessionId);
                    if (sessionViews == null) {
                        sessionViews = new JSONArray();
                    }
                    sessionViews.put(record.timestamp);

                    engagementStatuses.put(record.sessionId, sessionViews);
                    // sessionViewsCount sits beside the session arrays, one per engagement, and
                    // grows by one for each recorded view in any session.
                    engagementStatuses.put("sessionViewsCount", engagementStatuses.optInt("sessionViewsCount", 0) + 1);
                    history.put(record.engagementId, engagementStatuses);
                } catch (JSONException e) {
                    logger.error(e, "failed to record engagement view event");
                }
                viewRecords.add(record);
                Collections.sort(viewRecords);
                if (viewRecords.size() > throttlingSize) {
                    viewRecords.subList(throttlingSize, viewRecords.size()).clear();
                }
                try {
                    engagementData.put("history", history);
                    persistEngagements();
                } catch (JSONException e) {
                    //Ignore
                }
            }

        }

        // Completion and survey tracking set engagementCompleted only when history already has an
        // entry for the engagement, which a recorded view creates.
        if (!screenTracker.getScreenState().isEditing() && (EngagementAction.ENGAGEMENTCOMPLETED == action || EngagementAction.TRACKSURVEY == action)) {
            JSONObject extraPayload = engagement.optJSONObject("engagementPayload");
            String engagementId = BrasarioUtils.optStringWithDefault(extraPayload, "engagementId", null);
            try {
                JSONObject engagementObject = history.optJSONObject(engagementId);
                if (engagementObject != null) {
                    engagementObject.put("engagementCompleted", true);
                    history.put(engagementId, engagementObject);
                }
            } catch (JSONException e) {
                logger.error(e, "failed to record engagement completed event");
            }

            try {
                engagementData.put("history", history);
                persistEngagements();
            } catch (JSONException e) {
                // Ignore
            }
        }
    }

    @Override
    public void onDismiss(String id) {
        if (listener != null) {
            listener.onDismiss(id);
        }
        // With the presenter cleared, screen and lifecycle events are no longer forwarded until
        // the next display creates a new one.
        engagementPresenter = null;
    }

    @Override
    void onCommand(ControlCommand command) {
        super.onCommand(command);

        // Reset clears the definitions, history, view list and stored file.
        if (command == ControlCommand.Reset) {
            reset();
        }
    }

    @Override
    void onBrasarioIdChanged(String oldBrasarioId, String newBrasarioId) {
        // The brasario id's change: resets only when moving from a known id to a different one.
        // Getting the first id (old == null) keeps the stored data.
        if (oldBrasarioId != null && !oldBrasarioId.equals(newBrasarioId)) {
            reset();
        }
    }

}
