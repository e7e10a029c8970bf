/*
 * Builds and runs the SDK's core. The constructor wires the HTTP client, the session tracker, the
 * error reporter, the event buffer and the modules, then schedules a periodic upload and a
 * settings fetch on a one-thread executor. Public calls such as identify, custom and screen go
 * through track, which stamps ids and context on a payload, offers it to each module and appends
 * its JSON to the buffer on the executor. upload drains that buffer in batches of up to 100.
 * Settings start from the cache or an empty map and are replaced by fetchSettings, which attaches
 * every module again; activity lifecycle callbacks drive app open, background, install and update
 * events, automatic screens and tap tracking.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The public entry of the SDK: built once with the app's API key, it joins the tracker, the modules
 * and the event delivery, fetches the plan settings and tracks the app's users, screens and events.
 */
public class BrasarioPX {
    /**
     * Host handed to HttpConnector; a proxy or pxHost from the builder is then set as its base
     * URL.
     */
    static final String DEFAULT_HOST = "px.brasario.com";
    static final String EVENTS_PATH = "/rte/v1/mobile/events";
    /**
     * Largest number of queued payloads that upload puts in one POST.
     */
    private static final int MAX_BATCH_SIZE = 100;
    /**
     * Volatile so that an instance set on one thread is seen by with() on another.
     */
    private static volatile BrasarioPX singleton;
    public static final WebViewSettings webViewSettings = new WebViewSettings();

    final Config config;
    final Logger logger;
    final StatsCollector stats;
    ValueMap.Cache<PlanSettings> settingsOverride;
    final Application application;
    final String preferencesName;
    final ScheduledThreadPoolExecutor executor;
    final HttpRequester apiClient;
    final SessionTracker sessionInfo;
    final SdkEngagementTracker engagementTracker;
    final String apiKey;
    final CompositeUIDelegate uiDelegate;
    final boolean debugMode = false;
    final boolean forceShow = false;
    final PreviewHandler previewHandler;
    final JsonSerializer jsonParser = JsonSerializer.INSTANCE;
    final boolean shouldTrackPages;
    final boolean shouldTrackTapEvents;
    final boolean trackApplicationLifecycleEvents;

    final ScreenTracker screenTracker;
    final ContextMap contextMap;
    final PlanSettings.PlanSettingsLoader settingsLoader;
    /**
     * Volatile because fetchSettings replaces it on the executor thread while track and the
     * lifecycle callbacks read it on other threads.
     */
    volatile PlanSettings settings;
    /**
     * Modules in the order they were added. Every broadcast walks this list in that order, so the
     * dispatcher, when present, sees each event before the engagements and editor modules.
     */
    final List<SdkModule> modules = new ArrayList<>();
    /**
     * Queue of serialized payloads, used after construction only inside executor tasks (track's
     * queue task, upload and discard), which the single executor thread runs one at a time.
     */
    private final ChunkBuffer buffer;
    private final int maxQueueSize;
    private final int flushQueueSize;
    private final Map<String, Object> appInfo;
    private final GlobalContextData globalContext = new GlobalContextData();
    /**
     * Weak keys, so a destroyed activity is not held. The set keeps trackTaps from hooking the
     * same activity twice.
     */
    private final Set<Activity> trackedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * Number of started activities not yet stopped. Going from 0 to 1 counts as the app coming to
     * the foreground, and from 1 to 0 as going to the background.
     */
    private int startedActivities = 0;
    /**
     * False until the first onActivityStarted; it limits the install or update check to that first
     * start and gives APP_OPENED its fromBackground value.
     */
    private boolean appOpened = false;

    public interface EngagementCallback {
        boolean onCallback(EngagementMetaData metaData);
    }

    public interface ExceptionHandler {
        void onExceptionOccurred(String methodName, ValueMap arguments, String errorMessage);
    }

    public static class WebViewSettings {
        public boolean treatPageAsLoaded = false;
    }

    /**
     * The options that modules read: the log level, and the library that hosts the SDK (libraryInfo).
     */
    static class Config extends ValueMap {
        final LogLevel logLevel;

        Config(LogLevel logLevel) {
            this.logLevel = logLevel;
            // Starts libraryInfo as an empty map.
            putValue("libraryInfo", new ValueMap());
        }
    }

    /**
     * Throws until setSingletonInstance has been called, because building an instance does not set
     * the singleton.
     */
    public static BrasarioPX with() {
        if (singleton == null) {
            throw new IllegalStateException("BrasarioPX is not set: call setSingletonInstance first");
        }
        return singleton;
    }

    public static void setSingletonInstance(BrasarioPX instance) {
        singleton = instance;
    }

    BrasarioPX(Builder builder) {
        // Keeps the application context rather than the builder's context, which may be an
        // activity.
        application = (Application) builder.context.getApplicationContext();
        apiKey = builder.apiKey;
        // Per-key name used for the shared preferences, the session tracker and the events file,
        // so two API keys keep separate state.
        preferencesName = "brasario-px-" + apiKey;
        config = new Config(builder.logLevel);
        logger = Logger.with(builder.logLevel);
        shouldTrackPages = builder.recordScreenViews;
        shouldTrackTapEvents = builder.shouldTrackTapEvents;
        trackApplicationLifecycleEvents = builder.trackApplicationLifecycleEvents;
        maxQueueSize = builder.maxQueueSize;
        flushQueueSize = builder.flushQueueSize;
        screenTracker = new ScreenTracker().setActive(true);
        stats = new StatsCollector();
        executor = new ScheduledThreadPoolExecutor(1);
        // A proxy takes precedence over pxHost when both are set.
        HttpConnector connector = new HttpConnector(DEFAULT_HOST)
                .setBaseUrl(builder.proxy != null ? builder.proxy : builder.pxHost);
        apiClient = new HttpRequester(connector);
        contextMap = ContextMap.create(application);
        appInfo = contextMap.getValueMap("app");
        // The error reporter shares the executor and the API client, so its reports queue behind
        // the SDK's other tasks.
        logger.errorReporter.initialize(apiKey, executor, contextMap, apiClient, null);
        logger.errorReporter.setEnabled(builder.shouldReportIssuesToServer);
        sessionInfo = SessionTracker.FACTORY.create(application, preferencesName, apiKey);
        sessionInfo.setListener(new SessionTracker.SessionListener() {
            @Override
            public void onSessionChanged(String sessionId, String oldSessionId) {
                // Each new session id is tracked as an auto-tracked SESSION_INITIALIZED payload.
                track("SESSION_INITIALIZED", new TypedPayload.TypedPayloadBuilder()
                        .setType(Payload.EventType.SESSION_INITIALIZED), true);
            }

            @Override
            public void onBrasarioIdChanged(String brasarioId, String oldBrasarioId) {
                // On a new brasario id, each module hears the old and the new id and is then
                // reset, in module order.
                for (SdkModule module : modules) {
                    module.onBrasarioIdChanged(oldBrasarioId, brasarioId);
                    module.onReset();
                }
            }
        });
        engagementTracker = new SdkEngagementTracker();
        uiDelegate = new CompositeUIDelegate(screenTracker);
        uiDelegate.addDelegate(new NativeUIDelegate(screenTracker, false));
        // Offers the JSON to every module without stopping at the first one that handles it, and
        // reports whether any did.
        previewHandler = new PreviewHandler() {
            @Override
            public boolean handle(JSONObject json) {
                boolean handled = false;
                for (SdkModule module : modules) handled |= module.handleJson(json);
                return handled;
            }
        };
        // openBuffer falls back to an in-memory buffer when the events file cannot be opened, so
        // queued events then do not outlive the process.
        buffer = openBuffer();
        settingsLoader = new PlanSettings.PlanSettingsLoader(application, JsonSerializer.INSTANCE, apiKey);
        // Cached settings from an earlier run serve until the fetch finishes; without them, an
        // empty map gives the defaults.
        PlanSettings cached = settingsLoader.get();
        settings = cached != null ? cached : new PlanSettings(new HashMap<String, Object>());
        // The session tracker and the error reporter get the start settings now, and fetchSettings
        // gives them the fetched settings again.
        sessionInfo.applyConfig(settings);
        logger.errorReporter.applyConfig(settings);
        // without listeners the dispatcher would keep every event for listeners that never come
        if (!builder.listenerFactories.isEmpty()) modules.add(AnalyticsDispatcher.createFactory(builder.listenerFactories).create(settings, this, screenTracker));
        // Modules are created with the start settings; fetchSettings later attaches the current
        // settings to each of them.
        modules.add(EngagementsManager.create().create(settings, this, screenTracker));
        modules.add(EditorModule.createFactory().create(settings, this, screenTracker));
        // Registered after the modules exist, because every callback forwards to the module list.
        application.registerActivityLifecycleCallbacks(new LifecycleCallbacks());
        if (builder.engagementCallback != null) engagementTracker.callbacks.add(builder.engagementCallback);
        if (builder.context instanceof Activity) {
            // built in a running activity, as a hybrid app's page does: it is the current one
            screenTracker.setActivity((Activity) builder.context);
            trackTaps((Activity) builder.context);
        }
        // Periodic upload, first run one interval after build: 30000 ms by default, or ten minutes
        // in TrackingExample.
        executor.scheduleAtFixedRate(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                upload();
            }

            @Override
            protected String getTaskName() {
                return "BrasarioPX - flush interval";
            }
        }, builder.flushIntervalMillis, builder.flushIntervalMillis, TimeUnit.MILLISECONDS);
        // Submitted without delay, so the settings fetch runs before any track queue task
        // submitted later.
        executor.submit(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                fetchSettings();
            }

            @Override
            protected String getTaskName() {
                return "BrasarioPX - fetch settings";
            }
        });
    }

    private ChunkBuffer openBuffer() {
        try {
            // The events file lies in the app's files directory under preferencesName plus
            // -events, for example brasario-px-example-key-events for the key example-key.
            return new ChunkBuffer.QueueChunkBuffer(new ByteQueue(new File(application.getFilesDir(), preferencesName + "-events")));
        } catch (IOException e) {
            logger.error(e, "Unable to open the event queue file, events are kept in memory");
            return new ChunkBuffer.MemoryChunkBuffer();
        }
    }

    /**
     * Runs on the executor. On any failure it keeps the current settings, logs whether they are
     * cached or defaults, and reports an init error. In both cases the session tracker, the error
     * reporter and the modules receive the settings afterwards.
     */
    void fetchSettings() {
        HttpRequester.HttpCall call = null;
        try {
            // configPath is a format string filled with the API key.
            call = apiClient.get(String.format(HttpConnector.configPath, apiKey), HttpRequester.HttpCall.RequestType.SETTINGS);
            PlanSettings fetched = PlanSettings.create(jsonParser.parse(BrasarioUtils.readStream(call.input)));
            // Stored for the next start before it becomes the live settings.
            settingsLoader.set(fetched);
            settings = fetched;
            logger.info("Settings received: %s", fetched);
        } catch (Exception e) {
            logger.info("Unable to fetch the settings (%s), starting with %s settings", e.getMessage(),
                    settingsLoader.get() == null ? "default" : "cached");
            logger.errorReporter.reportInitError(executor, apiClient, contextMap, apiKey, "Unable to fetch the settings: " + e.getMessage());
        } finally {
            // Runs on success and on failure; call is still null when get threw.
            BrasarioUtils.closeQuietly(call);
        }
        sessionInfo.applyConfig(settings);
        logger.errorReporter.applyConfig(settings);
        // Every module is attached again, even when the fetch failed.
        for (SdkModule module : modules) module.attach(settings, this);
    }

    public Logger getLogger() {
        return logger;
    }

    public Application getApplication() {
        return application;
    }

    public GlobalContextData getGlobalContext() {
        return globalContext;
    }

    /**
     * The SDK counts as on while the screen tracker's state is active; setEnable only changes that
     * state, and track checks it first.
     */
    public boolean enabled() {
        return screenTracker.getScreenState().isActive();
    }

    public void setEnable(boolean enable) {
        screenTracker.setActive(enable);
    }

    /**
     * setIdentifyId runs only while the SDK is enabled, before the payload is tracked. Any
     * exception here is logged, reported with the user and the account, and passed to the handler
     * when one is given.
     */
    public void identify(User user, Account account, ExceptionHandler handler) {
        try {
            IdentifyPayload.IdentifyPayloadBuilder builder = new IdentifyPayload.IdentifyPayloadBuilder().setUser(user);
            if (account != null) builder.setAccount(account);
            if (enabled()) sessionInfo.setIdentifyId(user.identifyId());
            track("IDENTIFY", builder, false);
        } catch (Exception e) {
            onInvalidInput("identify", new ValueMap().putValue("user", user).putValue("account", account), e,
                    ErrorReporter.EventType.IDENTIFY, handler);
        }
    }

    /**
     * Any exception from the builder or from track is logged and reported as
     * INVALID_REQUIRED_PARAM with the name and the properties, then passed to the handler when one
     * is given.
     */
    public void custom(String name, Map<String, ?> properties, ExceptionHandler handler) {
        try {
            CustomEvent.Builder builder = new CustomEvent.Builder(name);
            if (properties != null) builder.withProperties(properties);
            track("CUSTOM", builder, false);
        } catch (Exception e) {
            onInvalidInput("custom", new ValueMap().putValue("name", name).putValue("properties", properties), e,
                    ErrorReporter.EventType.CUSTOM, handler);
        }
    }

    public void screen(ScreenEventData screenEventData, ExceptionHandler handler) {
        try {
            screen(screenEventData, false);
        } catch (Exception e) {
            onInvalidInput("screen", new ValueMap().putValue("screenEventData", screenEventData), e,
                    ErrorReporter.EventType.SCREEN, handler);
        }
    }

    /**
     * The screen state and the modules are updated only when track accepted the payload, so a
     * disabled SDK keeps its current screen.
     */
    private void screen(ScreenEventData screenEventData, boolean autoTracked) {
        ScreenPayload.ScreenPayloadBuilder builder = new ScreenPayload.ScreenPayloadBuilder().screenEventData(screenEventData);
        if (track("SCREEN", builder, autoTracked)) {
            screenTracker.setEventData(screenEventData);
            for (SdkModule module : modules) module.onScreen(screenEventData);
        }
    }

    /**
     * The arguments are reported as their string form, with the current brasario id, which is null
     * until the backend has returned one.
     */
    private void onInvalidInput(String method, ValueMap arguments, Exception e, ErrorReporter.EventType type, ExceptionHandler handler) {
        logger.error(e, "Invalid input to %s", method);
        logger.errorReporter.reportTrackingError(ErrorReporter.ErrorType.INVALID_REQUIRED_PARAM, e, type,
                String.valueOf(arguments), sessionInfo.getBrasarioId());
        if (handler != null) handler.onExceptionOccurred(method, arguments, e.getMessage());
    }

    /**
     * Fills the builder with the ids and the context, hands the payload to the modules and queues it.
     * Returns false when the SDK or its tracking settings are off, and throws on input the builder refuses.
     */
    boolean track(String name, Payload.PayloadBuilder<?, ?> builder, boolean autoTracked) {
        // Both the SDK switch and the tracking settings must be on; otherwise nothing is queued,
        // and screen skips its follow-up.
        if (!enabled() || !settings.getTrackingSettings().isEnabled()) {
            logger.debug("Tracking is off, %s is not sent", name);
            return false;
        }
        builder.withContext(contextMap).withVisitorId(sessionInfo.getVisitorId()).withSessionId(sessionInfo.getSessionId());
        // The brasario id is added only once the backend has returned one.
        if (sessionInfo.getBrasarioId() != null) builder.withBrasarioId(sessionInfo.getBrasarioId());
        if (autoTracked) builder.withAutoTracked();
        Payload payload = builder.build();
        payload.putValue("appInfo", appInfo);
        // The global context is merged into a new map copied from the payload's own data, and that
        // map replaces the payload's data.
        if (!globalContext.getKeys().isEmpty()) {
            EventContext eventContext = payload.getPayload() == null ? new EventContext() : new EventContext(new HashMap<>(payload.getPayload()));
            payload.setPayload(eventContext.setGlobalContextData(globalContext));
        }
        logger.debug("Tracking %s", payload);
        // Modules see the payload on the caller's thread, before it is queued.
        for (SdkModule module : modules) {
            if (module.shouldHandle(payload)) module.onPayload(payload);
        }
        // Serialized now, on the caller's thread, so that later changes to the payload do not
        // reach the queued bytes.
        final byte[] chunk = payload.toJsonObject().toString().getBytes(StandardCharsets.UTF_8);
        executor.submit(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                try {
                    // At maxQueueSize one entry is dropped before the append; with the default of
                    // 1000, the 1001st queued event pushes one out.
                    if (buffer.size() >= maxQueueSize) buffer.discard(1);
                    buffer.append(chunk);
                } catch (IOException e) {
                    logger.error(e, "Unable to queue the payload");
                }
                // Reaching flushQueueSize uploads at once on this same thread; with the default of
                // 20, the 20th queued event triggers a send.
                if (buffer.size() >= flushQueueSize) upload();
            }

            @Override
            protected String getTaskName() {
                return "BrasarioPX - queue payload";
            }
        });
        return true;
    }

    /**
     * Posts the queued payloads in batches. A batch that the backend refuses with 4xx is dropped,
     * other failures keep it for the next try.
     */
    void upload() {
        // Loops until the buffer is empty; a server error or an I/O failure returns early with the
        // events still queued.
        while (buffer.size() > 0) {
            final List<String> batch = new ArrayList<>();
            HttpRequester.HttpCall call = null;
            try {
                // Returning false once a batch holds 100 entries stops the read, so a queue of 250
                // goes out in batches of 100, 100 and 50.
                buffer.readChunks(new ChunkBuffer.ChunkReader() {
                    @Override
                    public boolean readChunk(InputStream stream, int chunkSize) throws IOException {
                        batch.add(BrasarioUtils.readStream(stream));
                        return batch.size() < MAX_BATCH_SIZE;
                    }
                });
                call = apiClient.post(EVENTS_PATH, HttpRequester.HttpCall.RequestType.UPLOAD_EVENTS);
                // The payloads are already JSON text, so they are joined into the batch array as
                // they are; quote escapes the API key.
                call.output.write(("{\"apiKey\":" + JSONObject.quote(apiKey) + ",\"batch\":[" + String.join(",", batch) + "]}").getBytes(StandardCharsets.UTF_8));
                call.close();
                // Entries are removed only after the write and close returned without an
                // exception.
                buffer.discard(batch.size());
                logger.debug("Sent %d events", batch.size());
                // A non-blank answer is read for the ids. An answer that is not JSON lands in the
                // JSONException branch after the batch was already discarded, so the loop goes on.
                if (!BrasarioUtils.isBlank(call.body)) {
                    sessionInfo.syncBrasarioId(BrasarioUtils.toValueMap(new JSONObject(call.body)));
                }
            } catch (HttpRequester.HttpErrorException e) {
                // Server-side and other non-client errors keep the batch and stop. A 4xx drops it,
                // so that a refused batch does not stay at the head of the queue.
                if (!e.isClientError()) {
                    logger.info("Events kept for the next try: %s", e.getMessage());
                    return;
                }
                logger.info("The backend refused %d events: %s", batch.size(), e.getMessage());
                apiClient.notifyRejected(call);
                discard(batch.size());
            } catch (IOException e) {
                logger.info("Events kept for the next try: %s", e.getMessage());
                return;
            } catch (org.json.JSONException e) {
                logger.debug("Unreadable answer to the events: %s", e.getMessage());
            }
        }
    }

    private void discard(int count) {
        try {
            buffer.discard(count);
        } catch (IOException e) {
            logger.error(e, "Unable to drop sent events");
        }
    }

    /**
     * The upload runs on the executor, while the modules get the Flush command at once on the
     * caller's thread.
     */
    public void flush() {
        executor.submit(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                upload();
            }

            @Override
            protected String getTaskName() {
                return "BrasarioPX - flush";
            }
        });
        for (SdkModule module : modules) module.onCommand(SdkModule.ControlCommand.Flush);
    }

    /**
     * The session is reset first, then each module receives the Reset command and its onReset in
     * turn.
     */
    public void reset() {
        sessionInfo.reset();
        for (SdkModule module : modules) {
            module.onCommand(SdkModule.ControlCommand.Reset);
            module.onReset();
        }
    }

    /**
     * Each module receives the intent; the module that handles editing is found through this
     * broadcast.
     */
    public void enterEditingMode(Intent intent) {
        for (SdkModule module : modules) module.onIntent(intent);
    }

    public void exitEditingMode() {
        // Each module's onShutdown runs, in module order.
        for (SdkModule module : modules) module.onShutdown();
    }

    public void registerUiDelegate(UIDelegate delegate) {
        // A delegate that is also an EngagementCallback is added to the callbacks as well;
        // removeUiDelegate takes it out of both lists.
        uiDelegate.addDelegate(delegate);
        if (delegate instanceof EngagementCallback) engagementTracker.callbacks.add((EngagementCallback) delegate);
    }

    public void removeUiDelegate(UIDelegate delegate) {
        uiDelegate.removeDelegate(delegate);
        engagementTracker.callbacks.remove(delegate);
    }

    private void trackApp(Payload.EventType type, EventContext data) {
        // Adds the app's version and build to the event data; either may be null.
        data.putValue("version", appInfo.get("version")).putValue("build", appInfo.get("build"));
        track(type.name(), new TypedPayload.TypedPayloadBuilder().setType(type).setPayload(data), true);
    }

    private boolean appTracked() {
        // Needs both the builder option and the settings' auto-track app flag.
        return trackApplicationLifecycleEvents && settings.getTrackingSettings().getAutoTrackSettings().isAppTracked();
    }

    /**
     * APP_INSTALLED or APP_UPDATED when the stored version differs from the running one.
     */
    private void trackInstallOrUpdate() {
        SharedPreferences prefs = BrasarioUtils.getPreferences(application, preferencesName);
        String version = (String) appInfo.get("version");
        // A missing build reads as 0.
        int build = appInfo.get("build") == null ? 0 : (Integer) appInfo.get("build");
        String previousVersion = prefs.getString("px-app-version", null);
        int previousBuild = prefs.getInt("px-app-build", -1);
        // No stored build (-1) means a first run and tracks APP_INSTALLED. A different build, for
        // example 41 stored and 42 running, tracks APP_UPDATED with the old version and build; the
        // same build tracks nothing. The current pair is stored every time.
        if (previousBuild == -1) {
            trackApp(Payload.EventType.APP_INSTALLED, new EventContext());
        } else if (previousBuild != build) {
            trackApp(Payload.EventType.APP_UPDATED, new EventContext().setPreviousVersion(previousVersion).setPreviousBuild(previousBuild));
        }
        prefs.edit().putString("px-app-version", version).putInt("px-app-build", build).apply();
    }

    private void trackTaps(Activity activity) {
        // Needs the builder option and the settings' click flag; a false from Set.add stops a
        // second hook on an activity already tracked.
        if (shouldTrackTapEvents && settings.getTrackingSettings().getAutoTrackSettings().isClicksTracked() && trackedActivities.add(activity)) {
            uiDelegate.startTrackingUserInteractions(new UIDelegate.InteractionReport() {
                @Override
                public void onInteractionHappened(String interactionType, UIDelegate.TreeBuilder treeBuilder, int touchPoints) {
                    EventContext data = new EventContext().putValue("viewElements", treeBuilder.build())
                            .putValue("touchPoints", touchPoints);
                    // interactionType becomes the tracked name, while the payload's type is always
                    // TAP.
                    track(interactionType, new TypedPayload.TypedPayloadBuilder().setType(Payload.EventType.TAP).setPayload(data), true);
                }
            }, activity);
        }
    }

    private void onActivity(SdkModule.LifecycleEvent event, Activity activity, Bundle bundle) {
        for (SdkModule module : modules) module.onActivityEvent(event, activity, bundle);
    }

    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // The created activity becomes the current one at once, and again when it resumes.
            screenTracker.setActivity(activity);
            onActivity(SdkModule.LifecycleEvent.ActivityCreated, activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The post-increment tests the count before it rises, so only the activity that takes
            // it from 0 counts as an app open.
            if (startedActivities++ == 0 && appTracked()) {
                // appOpened is set after the first start even when app tracking is off, so the
                // install or update check happens at most once per process, and later opens carry
                // fromBackground true.
                if (!appOpened) trackInstallOrUpdate();
                trackApp(Payload.EventType.APP_OPENED, new EventContext().putValue("fromBackground", appOpened));
            }
            appOpened = true;
            onActivity(SdkModule.LifecycleEvent.ActivityStarted, activity, null);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            screenTracker.setActivity(activity);
            // Automatic screens are named by the activity's simple class name and carry its full
            // class name, for example HostActivity and
            // com.brasario.px.mobile.EditorExample$HostActivity.
            if (shouldTrackPages && settings.getTrackingSettings().getAutoTrackSettings().isPagesTracked()) {
                screen(new ScreenEventData(activity.getClass().getSimpleName()).putScreenClass(activity.getClass().getName()), true);
            }
            // Called on every resume, but trackedActivities lets only the first call through; this
            // also hooks an activity that resumes after click tracking was turned on in the
            // settings.
            trackTaps(activity);
            onActivity(SdkModule.LifecycleEvent.ActivityResumed, activity, null);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            onActivity(SdkModule.LifecycleEvent.ActivityPaused, activity, null);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The pre-decrement means that the stop which brings the count to 0 tracks
            // APP_BACKGROUNDED.
            if (--startedActivities == 0 && appTracked()) {
                trackApp(Payload.EventType.APP_BACKGROUNDED, new EventContext());
            }
            onActivity(SdkModule.LifecycleEvent.ActivityStopped, activity, null);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            onActivity(SdkModule.LifecycleEvent.ActivitySaveInstanceState, activity, outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            onActivity(SdkModule.LifecycleEvent.ActivityDestroyed, activity, null);
        }
    }

    /**
     * The SDK's engagement tracker: sends an ENGAGEMENT payload for each engagement action, tells the
     * modules of a dismissed engagement, and hands engagement callbacks to the registered delegates.
     */
    class SdkEngagementTracker implements EngagementTracker, EngagementCallback {
        final List<EngagementCallback> callbacks = new ArrayList<>();

        @Override
        public void reportEngagementEvent(JSONObject engagement, EngagementAction action, JSONObject properties) {
            // The properties, when present, are converted to a map, and the action's name is added
            // under action.
            Map<String, Object> extra = properties == null ? new HashMap<String, Object>() : BrasarioUtils.toValueMap(properties);
            extra.put("action", action.name());
            track("ENGAGEMENT", new EngagementEvent.EngagementEventBuilder(engagement, extra), false);
        }

        @Override
        public void onDismiss(String id) {
            // Modules receive engagement event code 2 with the dismissed id.
            for (SdkModule module : modules) module.onEngagementEvent(2, id);
        }

        @Override
        public boolean onCallback(EngagementMetaData metaData) {
            boolean handled = false;
            // Every callback is called, even after one returns true; the result is true if any of
            // them handled the metadata.
            for (EngagementCallback callback : callbacks) handled |= callback.onCallback(metaData);
            return handled;
        }
    }

    public static class Builder {
        final Context context;
        final String apiKey;
        LogLevel logLevel = LogLevel.NONE;
        boolean recordScreenViews = true;
        boolean shouldTrackTapEvents = true;
        boolean trackApplicationLifecycleEvents = true;
        boolean shouldReportIssuesToServer = true;
        /**
         * Defaults: at most 1000 queued events, an upload at 20, and a periodic upload every 30000
         * ms.
         */
        int maxQueueSize = 1000;
        int flushQueueSize = 20;
        long flushIntervalMillis = 30000;
        String proxy;
        String pxHost;
        EngagementCallback engagementCallback;
        final List<Listener.ListenerFactory> listenerFactories = new ArrayList<>();

        public Builder(Context context, String apiKey) {
            this.context = BrasarioUtils.requireNonNull(context, "context");
            this.apiKey = BrasarioUtils.requireNotBlank(apiKey, "apiKey");
        }

        public Builder logLevel(LogLevel logLevel) {
            this.logLevel = BrasarioUtils.requireNonNull(logLevel, "logLevel");
            return this;
        }

        public Builder recordScreenViews(boolean recordScreenViews) {
            this.recordScreenViews = recordScreenViews;
            return this;
        }

        public Builder shouldTrackTapEvents(boolean shouldTrackTapEvents) {
            this.shouldTrackTapEvents = shouldTrackTapEvents;
            return this;
        }

        public Builder trackApplicationLifecycleEvents(boolean trackApplicationLifecycleEvents) {
            this.trackApplicationLifecycleEvents = trackApplicationLifecycleEvents;
            return this;
        }

        public Builder shouldReportIssuesToServer(boolean shouldReportIssuesToServer) {
            this.shouldReportIssuesToServer = shouldReportIssuesToServer;
            return this;
        }

        public Builder maxQueueSize(int maxQueueSize) {
            this.maxQueueSize = maxQueueSize;
            return this;
        }

        public Builder flushQueueSize(int flushQueueSize) {
            this.flushQueueSize = flushQueueSize;
            return this;
        }

        public Builder flushInterval(long interval, TimeUnit unit) {
            this.flushIntervalMillis = unit.toMillis(interval);
            return this;
        }

        /**
         * The backend's whole URL, such as http://127.0.0.1:8765; it takes precedence over pxHost.
         */
        public Builder proxy(String url) {
            this.proxy = url;
            return this;
        }

        public Builder pxHost(String host) {
            this.pxHost = host;
            return this;
        }

        /**
         * The app's own callback, handed each engagement's ENGAGEMENTCALLBACK action (its button or link data).
         */
        public Builder engagementCallback(EngagementCallback callback) {
            this.engagementCallback = callback;
            return this;
        }

        /**
         * Package-private, so only code in this package can add listener factories; with none
         * added, the constructor creates no AnalyticsDispatcher module.
         */
        Builder listener(Listener.ListenerFactory factory) {
            listenerFactories.add(factory);
            return this;
        }

        /**
         * Each build makes a new instance with its own executor and its own lifecycle callbacks;
         * it does not set the singleton.
         */
        public BrasarioPX build() {
            return new BrasarioPX(this);
        }
    }
}
