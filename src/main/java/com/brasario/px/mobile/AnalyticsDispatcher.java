/*
 * Turns SDK payloads, control commands, id changes and activity lifecycle callbacks into
 * ListenerEvent objects and hands each one to integrations on the Android main thread. Every event
 * is posted to one static main-looper handler, and the posted task calls dispatch. Dispatch runs
 * the event on each integration in turn and records its time with the stats collector. Until
 * initIntegrations has filled the integration map, dispatch buffers events in queuedOperations,
 * and initIntegrations replays them once the integrations exist. createFactory calls attach right
 * after construction, which posts the integration build; later attach calls only forward settings.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brasario.px.mobile.Listener.ListenerFactory;
import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This module handles delivering events to integrations on Android's main thread.
 */
class AnalyticsDispatcher extends SdkModule {

    /**
     * Shared by every dispatcher instance. The code here only posts Runnables, which the Looper
     * runs directly, so handleMessage is reached only if a plain Message is sent to this handler,
     * and that fails loudly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            throw new AssertionError("Unknown handler message received: " + message.what);
        }
    };

    private final StatsCollector statsRecorder;

    /**
     * Stays null until initIntegrations runs, and dispatch treats null as not ready and buffers
     * instead. Keys are factory names, kept in factory-list order.
     */
    private Map<String, Listener<?>> integrations;
    /**
     * Set to null once the integrations are built, which releases the factories.
     */
    private List<ListenerFactory> integrationFactories;

    private boolean shutdown = false;
    /**
     * Flips to true on the first attach that has factories, so attach posts the integration build
     * at most once.
     */
    private boolean integrationsPosted = false;

    /**
     * Holds events that reached dispatch before the integration map existed, in arrival order. It
     * is created lazily and cleared after replay.
     */
    private LinkedList<ListenerEvent> queuedOperations;

    AnalyticsDispatcher(List<ListenerFactory> factories, Logger logger, ScreenTracker screenTracker, StatsCollector statsRecorder) {
        super(logger.subLog("analytics"), screenTracker);
        this.integrationFactories = factories;
        this.statsRecorder = statsRecorder;
    }

    /**
     * Each create call builds a dispatcher and attaches it at once, so the plan settings passed
     * here start the integration build.
     */
    static ModuleFactory createFactory(final List<ListenerFactory> factories) {
        return new ModuleFactory() {
            @Override
            public SdkModule create(PlanSettings planSettings, BrasarioPX analytics, ScreenTracker screenTracker) {
                AnalyticsDispatcher dispatcher = new AnalyticsDispatcher(factories, analytics.logger, screenTracker, analytics.stats);
                dispatcher.attach(planSettings, analytics);
                return dispatcher;
            }
        };
    }

    @Override
    public void onPayload(final Payload payload) {
        logger.verbose("Running payload %s.", payload);
        final ListenerEvent event;
        // SESSION_INITIALIZED builds its event inside the posted task on the main thread, then
        // returns early. Every other type builds its event here on the calling thread and shares
        // the post below. Each cast assumes the payload's class matches its type value; otherwise
        // a ClassCastException is thrown here.
        switch (payload.getType()) {
            case SESSION_INITIALIZED:
                final String sessionId = payload.getSessionId();
                mainHandler.post(new SafeTask<ListenerEvent>(logger) {
                    @Override
                    protected ListenerEvent compute() {
                        return ListenerEvent.sessionStartedEvent(sessionId);
                    }

                    @Override
                    protected void onResult(ListenerEvent event) {
                        dispatch(event);
                    }

                    @Override
                    protected String getTaskName() {
                        return "Analytics - running session start operation";
                    }
                });
                return;

            case APP_INSTALLED:
            case APP_UPDATED:
            case APP_OPENED:
            case APP_BACKGROUNDED:
            case APP_UNINSTALLED:
            case APP_CRASHED:
            case TAP:
                event = ListenerEvent.payloadEvent((TypedPayload) payload);
                break;
            case SCREEN:
                event = ListenerEvent.screenEvent((ScreenPayload) payload);
                break;
            case CUSTOM:
                event = ListenerEvent.customEvent((CustomEvent) payload);
                break;
            case ENGAGEMENT:
                event = ListenerEvent.trackEvent((EngagementEvent) payload);
                break;

            case IDENTIFY:
                event = ListenerEvent.identifyEvent((IdentifyPayload) payload);
                break;
            // Every EventType constant has a case above, so this branch is reached only if a
            // constant is added without one.
            default:
                throw new AssertionError("unknown type " + payload.getType());
        }


        // Unlike enqueue, this post is not wrapped in a try, so a failure to post reaches the
        // caller.
        mainHandler.post(new SafeTask<ListenerEvent>(logger) {
            @Override
            protected ListenerEvent compute() {
                return event;
            }

            @Override
            protected void onResult(ListenerEvent result) {
                dispatch(result);
            }

            @Override
            protected String getTaskName() {
                return "Analytics - performing operation";
            }
        });
    }

    @Override
    public void attach(final PlanSettings settings, final BrasarioPX analytics) {
        // Once building integrations is posted, a later attach only forwards the new settings as a
        // configuration event, which runs after them, and never builds them again.
        if (integrationsPosted || BrasarioUtils.isEmptyCollection(integrationFactories)) {
            enqueue(ListenerEvent.configurationEvent(settings));
            return;
        }
        integrationsPosted = true;
        // Built on the main thread, where dispatch runs, so no event passes them while they are built.
        mainHandler.post(new SafeTask.VoidSafeTask(logger) {
            @Override
            protected void runTask() {
                initIntegrations(settings, analytics);
            }

            @Override
            protected String getTaskName() {
                return "Analytics - initializing integrations";
            }
        });
    }

    @Override
    public void onBrasarioIdChanged(String previousId, String newId) {
        // && binds tighter than ||, so this fires whenever the ids differ. For example, "a" to "b"
        // and null to "b" fire, and "a" to null fires with a null id. "a" to "a" and null to null
        // do nothing.
        if (previousId != null && !previousId.equals(newId) || previousId == null
                && newId != null) {
            enqueue(ListenerEvent.idChangedEvent(newId));
        }
    }


    @Override
    public void onCommand(ControlCommand type) {
        // Any command without a case here is ignored. Reset and Flush go through enqueue, so they
        // are dropped after Shutdown.
        switch (type) {
            case Reset:
                enqueue(ListenerEvent.resetEvent);
                break;
            case Flush:
                enqueue(ListenerEvent.flushEvent);
                break;
            case Shutdown:
                // Only enqueue() checks this flag; onPayload posts to the main handler without
                // checking it.
                shutdown = true;
                break;
        }
    }

    @Override
    public void onActivityEvent(LifecycleEvent type, Activity activity, Bundle savedInstanceState) {
        // The base class sees every lifecycle callback first, including types this switch ignores.
        super.onActivityEvent(type, activity, savedInstanceState);

        final ListenerEvent event;
        switch (type) {
            case ActivityCreated:
                event = ListenerEvent.activityCreatedEvent(activity, savedInstanceState);
                break;
            case ActivityStarted:
                event = ListenerEvent.activityStartedEvent(activity);
                break;
            case ActivityResumed:
                event = ListenerEvent.activityResumedEvent(activity);
                break;
            case ActivityPaused:
                event = ListenerEvent.activityPausedEvent(activity);
                break;
            case ActivityStopped:
                event = ListenerEvent.activityStoppedEvent(activity);
                break;
            case ActivitySaveInstanceState:
                event = ListenerEvent.activitySaveInstanceStateEvent(activity, savedInstanceState);
                break;
            case ActivityDestroyed:
                event = ListenerEvent.activityDestroyedEvent(activity);
                break;
            // Lifecycle types without a case post nothing.
            default:
                return;
        }
        enqueue(event);
    }

    void enqueue(final ListenerEvent event) {
        // After Shutdown, new events are dropped silently.
        if (shutdown) return;
        // Errors thrown while posting are logged and swallowed, so callers of enqueue never see
        // them.
        try {
            mainHandler.post(new SafeTask<ListenerEvent>(logger) {
                @Override
                protected ListenerEvent compute() {
                    return event;
                }

                @Override
                public void onResult(ListenerEvent result) {
                    dispatch(result);
                }

                @Override
                protected String getTaskName() {
                    return "Analytics - running operation";
                }
            });
        } catch (Throwable error) {
            logger.error(error, "Error during operation run");
        }
    }

    /**
     * Runs the event on each integration in map order, which is factory order. Stats receive whole
     * milliseconds, truncated: 1,500,000 ns records 1, and anything under 1,000,000 ns records 0.
     * The debug log keeps the nanosecond value.
     */
    void dispatch(ListenerEvent event) {
        if (integrations != null) {
            for (Map.Entry<String, Listener<?>> entry : integrations.entrySet()) {
                String listenerName = entry.getKey();
                long start = System.nanoTime();
                event.dispatch(listenerName, entry.getValue());
                long duration = System.nanoTime() - start;
                statsRecorder.enqueuePair(listenerName, TimeUnit.NANOSECONDS.toMillis(duration));
                logger.debug("Ran %s on integration %s in %d ns.", event, listenerName, duration);
            }
        } else {
            // Before integrations exist, the event is kept for replay rather than dropped.
            if (queuedOperations == null) queuedOperations = new LinkedList<>();
            queuedOperations.add(event);
        }
    }

    /**
     * Builds one integration per factory, in list order. A factory that returns null is skipped
     * and leaves no entry. When two factories share a name, only the later integration remains, at
     * the earlier key's position.
     */
    void initIntegrations(PlanSettings planSettings, BrasarioPX px) {
        integrations = new LinkedHashMap<>(integrationFactories.size());
        for (int i = 0; i < integrationFactories.size(); i++) {
            ListenerFactory factory = integrationFactories.get(i);
            String key = factory.getName();
            Listener<?> integration = factory.createListener(planSettings, px);
            if (integration == null) {
                logger.debug("Factory %s couldn't create integration.", factory);
                continue;
            }
            integrations.put(key, integration);
        }

        // Release the ListenerFactory instances after initializing integrations
        integrationFactories = null;

        // Integrations are now non-null, so each replayed event runs on them instead of being
        // queued again.
        if (!BrasarioUtils.isEmptyCollection(queuedOperations)) {
            for (ListenerEvent event : queuedOperations) {
                // Replayed here on the main thread, so they run before anything already posted to it.
                dispatch(event);
            }
            // Cleared so the buffered events cannot run a second time.
            queuedOperations = null;
        }
    }
}
