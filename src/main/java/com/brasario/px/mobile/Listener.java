/*
 * Base class for observers of activity lifecycle, payload, session, id, flush, reset and
 * configuration events. Every hook here is a no-op, so a subclass overrides only the callbacks it
 * needs. ListenerEvent objects call these hooks, and ListenerFactory builds listeners from
 * settings.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;

/** Hooks to observe events. */
abstract class Listener<T> {

  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
  public void onActivityStarted(Activity activity) {}
  public void onActivityResumed(Activity activity) {}
  public void onActivityPaused(Activity activity) {}
  public void onActivityStopped(Activity activity) {}
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
  public void onActivityDestroyed(Activity activity) {}

  public void onTrack(EngagementEvent event) {
  }

  public void onScreen(ScreenPayload payload) {
  }

  public void onIdentify(IdentifyPayload payload) {
  }

  public void onTypedPayload(TypedPayload payload) {}

  public void onCustom(CustomEvent event) {
  }

  public void onSessionStarted(String sessionId) {
  }

  public void onIdChanged(String brasarioId) {
  }

  /**
   * Pairs a name with a way to build a listener from a settings map and the BrasarioPX instance
   * the listener will serve.
   */
  public interface ListenerFactory {
    String getName();

    /**
     * Builds a listener from the given settings and the owning BrasarioPX instance.
     */
    Listener<?> createListener(ValueMap settings, BrasarioPX brasarioPX);


  }


  public void onFlush() {
  }

  public void onReset() {
  }

  public void onConfiguration(ValueMap configuration) {
  }
}
