/*
 * Wraps each kind of notification in an object that knows which Listener hook to call, so the same
 * event can be delivered to any number of listeners. Each static factory captures its arguments in
 * an anonymous subclass. Its dispatch forwards them to the matching callback, and its toString
 * gives a short label for logs. Flush and reset carry no data, so they are shared constants. None
 * of these dispatch implementations uses the label argument.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;

/**
   * An event that is dispatched to listeners.
   */
  abstract class ListenerEvent {

    /** Dispatch an event to a listener. */
    abstract void dispatch(String label, Listener<?> listener);

    // Utility factory methods.
    private ListenerEvent() { }
    /**
     * The event holds the activity and bundle until it is dispatched, and each listener receives
     * those same references.
     */
    static ListenerEvent activityCreatedEvent(final Activity activity, final Bundle savedInstanceState)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityCreated(activity, savedInstanceState);
        }
        @Override public String toString() {
          return "Activity Created";
        }
      };
    }

    static ListenerEvent activityStartedEvent(final Activity activity)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityStarted(activity);
        }
        @Override public String toString() {
          return "Activity Started";
        }
      };
    }
    static ListenerEvent activityResumedEvent(final Activity activity)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityResumed(activity);
        }
        @Override public String toString() {
          return "Activity Resumed";
        }
      };
    }
    static ListenerEvent activityPausedEvent(final Activity activity)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityPaused(activity);
        }
        @Override public String toString() {
          return "Activity Paused";
        }
      };
    }
    static ListenerEvent activityStoppedEvent(final Activity activity)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityStopped(activity);
        }
        @Override public String toString() {
          return "Activity Stopped";
        }
      };
    }
    /**
     * Each listener is given the same outState bundle the activity is filling.
     */
    static ListenerEvent activitySaveInstanceStateEvent(final Activity activity, final Bundle outState)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivitySaveInstanceState(activity, outState);
        }
        @Override public String toString() {
          return "Activity Save Instance";
        }
      };
    }
    static ListenerEvent activityDestroyedEvent(final Activity activity)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onActivityDestroyed(activity);
        }
        @Override public String toString() {
          return "Activity Destroyed";
        }
      };
    }
    /**
     * Unlike the lifecycle events, payload events use the payload's own toString, so the log label
     * reflects the payload's content.
     */
    static ListenerEvent identifyEvent(final IdentifyPayload identify) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onIdentify(identify);
        }
        @Override public String toString() {
          return identify.toString();
        }
      };
    }
    /**
     * Wraps an engagement event for onTrack, and its label comes from the event's own toString.
     */
    static ListenerEvent trackEvent(final EngagementEvent event) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onTrack(event);
        }
        @Override public String toString() {
          return event.toString();
        }
      };
    }
    static ListenerEvent screenEvent(final ScreenPayload screen) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onScreen(screen);
        }
        @Override public String toString() {
          return screen.toString();
        }
      };
    }
    static ListenerEvent customEvent(final CustomEvent event) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onCustom(event);
        }
        @Override public String toString() {
          return event.toString();
        }
      };
    }

    /**
     * Typed payloads go to onTypedPayload, a hook separate from onTrack and onScreen, so a
     * listener that overrides only those hooks ignores these payloads.
     */
    static ListenerEvent payloadEvent(final TypedPayload payload)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?>listener) {
          listener.onTypedPayload(payload);
        }

        @Override public String toString() {
          return payload.toString();
        }
      };
    }

    /**
     * The session id is part of the label so logs show which session began; a null id prints as
     * "null".
     */
    static ListenerEvent sessionStartedEvent(final String sessionId) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
           listener.onSessionStarted(sessionId);
        }

        @Override public String toString() {
          return "Session started: " + sessionId;
        }
      };
    }

    static ListenerEvent idChangedEvent(final String brasarioId) {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onIdChanged(brasarioId);
        }

        @Override public String toString() {
          return "New BrasarioPx Id: " + brasarioId;
        }
      };
    }

    /**
     * The PlanSettings is passed to onConfiguration, which declares a ValueMap parameter, so a
     * PlanSettings is accepted wherever a ValueMap is expected.
     */
    static ListenerEvent configurationEvent(final PlanSettings configuration)
    {
      return new ListenerEvent() {
        @Override void dispatch(String label, Listener<?> listener) {
          listener.onConfiguration(configuration);
        }
        @Override public String toString() {
          return "Configuration";
        }
      };
    }
    /**
     * Flush carries no data, so one shared instance serves every dispatch and nothing is allocated
     * per call.
     */
    static final ListenerEvent flushEvent = new ListenerEvent() {
      @Override void dispatch(String label, Listener<?> listener) {
        listener.onFlush();
      }
      @Override public String toString() {
        return "Flush";
      }
    };

    /**
     * Reset likewise carries no data and is shared.
     */
    static final ListenerEvent resetEvent = new ListenerEvent() {
      @Override void dispatch(String label, Listener<?> listener) {
        listener.onReset();
      }
      @Override public String toString() {
        return "Reset";
      }
    };
  }
