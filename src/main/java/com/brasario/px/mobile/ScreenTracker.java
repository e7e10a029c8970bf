/*
 * Holds the screen state as an immutable ScreenState that each setter replaces with a copy
 * differing in one field. Setters return the tracker so calls can be chained. Only setActivity
 * notifies the registered listeners. The activity and the listeners are both held weakly, so the
 * tracker keeps neither alive and getActivity can return null once the activity is collected.
 */
package com.brasario.px.mobile;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class ScreenTracker {

    /**
     * Arguments run (active, eventData, activity, editing, visible). This start state is inactive,
     * not editing, not visible, with no event data and no activity.
     */
    private ScreenState screenState = new ScreenState(false, null, null, false, false);
    /**
     * Weak so a listener dropped elsewhere can be collected without removeListener; its cleared
     * entry stays in the list and is skipped when notifying.
     */
    private final ArrayList<WeakReference<ActivityListener>> listeners;

    ScreenTracker() {
        listeners = new ArrayList<>();
    }

    public ScreenState getScreenState() {
        return screenState;
    }

    public void addListener(ActivityListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Matches by identity and removes every registration of that listener; passing null removes
     * the entries whose listener was already collected.
     */
    public void removeListener(ActivityListener listener) {
        for (Iterator<WeakReference<ActivityListener>> it = listeners.iterator(); it.hasNext(); ) {
            WeakReference<ActivityListener> ref = it.next();
            if (ref.get() == listener)
                it.remove();
        }
    }

    ScreenTracker setEditing(boolean editing) {
        screenState = screenState.withEditing(editing);
        return this;
    }

    ScreenTracker setVisible(boolean visible) {
        screenState = screenState.withVisible(visible);
        return this;
    }

    ScreenTracker setActive(boolean active) {
        screenState = screenState.withActive(active);
        return this;
    }

    ScreenTracker setEventData(ScreenEventData data) {
        screenState = screenState.withEventData(data);
        return this;
    }

    /**
     * Listeners run synchronously after the new state is stored, so one that calls getScreenState
     * sees the new activity; every call notifies, even when the activity is unchanged.
     */
    ScreenTracker setActivity(Activity activity) {
        screenState = screenState.withActivity(activity);
        for (WeakReference<ActivityListener> ref : listeners) {
            // Skips entries whose listener has been collected.
            if (ref != null && ref.get() != null) {
                ref.get().onActivityChanged(activity);
            }
        }
        return this;
    }

    interface ActivityListener {
        void onActivityChanged(Activity activity);
    }

    /**
     * An immutable snapshot: a holder of one instance does not see later setter calls, though its
     * activity can still vanish when collected.
     */
    public static class ScreenState {
        private final boolean active;
        private final boolean editing;
        private final boolean visible;
        private final ScreenEventData eventData;
        private final WeakReference<Activity> activityRef;

        private ScreenState(boolean active, ScreenEventData eventData, Activity activity, boolean editing, boolean visible) {
            this.active = active;
            this.eventData = eventData;
            // A new weak reference for every copy; a null activity gives a reference whose get
            // returns null.
            this.activityRef = new WeakReference<>(activity);
            this.editing = editing;
            this.visible = visible;
        }

        private ScreenState withEventData(ScreenEventData eventData) {
            // Each copy wraps the current getActivity() again, so once the activity is collected
            // every later copy carries null.
            return new ScreenState(active, eventData, getActivity(), editing, visible);
        }

        private ScreenState withActivity(Activity activity) {
            return new ScreenState(active, eventData, activity, editing, visible);
        }

        private ScreenState withActive(boolean active) {
            return new ScreenState(active, eventData, getActivity(), editing, visible);
        }

        private ScreenState withEditing(boolean editing) {
            return new ScreenState(active, eventData, getActivity(), editing, visible);
        }

        private ScreenState withVisible(boolean visible) {
            return new ScreenState(active, eventData, getActivity(), editing, visible);
        }

        public boolean isActive() {
            return active;
        }

        public boolean isEditing() {
            return editing;
        }

        public boolean isVisible() {
            return visible;
        }

        public ScreenEventData getEventData() {
            return eventData;
        }

        public Activity getActivity() {
            return activityRef.get();
        }
    }
}
