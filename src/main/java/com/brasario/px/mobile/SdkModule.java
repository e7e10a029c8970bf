package com.brasario.px.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Base class for SDK modules. Only attach and onPayload must be implemented, and every other hook
 * does nothing by default.
 */
abstract class SdkModule {
    protected final ScreenTracker screenTracker;
    protected Logger logger;

    SdkModule(Logger logger, ScreenTracker screenTracker) {
        this.logger = logger;
        this.screenTracker = screenTracker;
    }

    abstract void attach(PlanSettings settings, BrasarioPX brasarioPX);

    void onReset() {
        // optional
    }

    void onBrasarioIdChanged(String oldBrasarioId, String newBrasarioId) {
        // optional
    }

    void onScreen(ScreenEventData screenEventData) {
        // optional
    }

    void onCommand(ControlCommand command) {
        // optional
    }

    /**
     * @param type the lifecycle callback that occurred
     */
    void onActivityEvent(LifecycleEvent type, Activity activity, Bundle data) {
        // optional
    }

    /**
     * Process payload
     * @param payload
     */
    abstract void onPayload(Payload payload);

    /**
     * Determines if the module should handle the supplied payload
     * @param payload
     * @return whether the module should handle the provided payload
     */
    boolean shouldHandle(Payload payload) { return true; }

    /**
     * Supplies the activity's onNewIntent
     * @param intent the new intent that was started for the activity
     */
    void onIntent(Intent intent) { }

    /**
     * Default is a no-op. Override to release module resources.
     */
    void onShutdown() {
        // nothing to do
    }

    /**
     * @param jsonObject the object to handle
     * @return true if the object has been handled properly
     */
    boolean handleJson(JSONObject jsonObject) { return false; }

    /**
     * Default ignores the event type and engagement id.
     */
    void onEngagementEvent(int eventType, String engagementId) {
        // nothing to do
    }

    /**
     * Delegates to the tracker's screen state, so it needs a non-null tracker.
     */
    boolean isReady() {
        return screenTracker.getScreenState().isActive();
    }

    public Activity getActivity() {
        return screenTracker.getScreenState().getActivity();
    }

    interface ModuleFactory {
        /**
         * Each module is built from the plan settings, the SDK instance and the screen tracker.
         */
        SdkModule create(PlanSettings planSetting, BrasarioPX brasarioPX, ScreenTracker screenTracker);
    }

    enum ControlCommand {
        Flush,
        Reset,
        Shutdown
    }

    /* models Activity lifecycle callbacks */
    enum  LifecycleEvent {
        /**
         * One constant per Activity lifecycle callback.
         */
        ActivityCreated, ActivityStarted, ActivityResumed, ActivityPaused, ActivityStopped,
        ActivitySaveInstanceState, ActivityDestroyed
    }

}
