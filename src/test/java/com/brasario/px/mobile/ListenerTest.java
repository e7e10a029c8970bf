/*
 * Checks that a Listener given to the builder hears configuration, id, session, activity, custom
 * and flush callbacks from an SDK talking to a local Backend under Robolectric. Each test builds
 * the SDK with a one-off factory and drives it with identify, custom or flush calls. It then pumps
 * the main looper in a bounded loop until the expected callbacks are in, and only then compares
 * them. The second test holds the backend's settings, so the queued calls must wait for them and
 * still reach the listener in call order.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {

    /**
     * Wraps one ready listener in a factory that ignores the settings and SDK it receives and
     * returns that same instance on every call, so the test keeps a reference to inspect what it
     * heard; "test" is also the key the second test waits for in stats.totalsByKey.
     */
    static Listener.ListenerFactory factory(final Listener<?> listener) {
        return new Listener.ListenerFactory() {
            @Override
            public String getName() {
                return "test";
            }

            @Override
            public Listener<?> createListener(ValueMap settings, BrasarioPX brasarioPX) {
                return listener;
            }
        };
    }

    @Test
    public void listenerHearsTheSettingsFetchedForTheKeyAndTheIdThatTheStandInGave() throws Exception {
        // Copy-on-write lists tolerate callbacks appending while the test loop reads their sizes.
        final List<Object> heard = new CopyOnWriteArrayList<>();
        final List<String> sessions = new CopyOnWriteArrayList<>();
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(RuntimeEnvironment.getApplication(), "example-key").listener(factory(new Listener<Void>() {
                @Override public void onConfiguration(ValueMap configuration) { heard.add(configuration.getValueMap("serverLog")); }
                @Override public void onIdChanged(String id) { heard.add(id); }
                @Override public void onSessionStarted(String sessionId) { sessions.add(sessionId); }
                @Override public void onTypedPayload(TypedPayload payload) { sessions.add(payload.getType().name()); }
            })).build();
            px.identify(new User("ann"), null, null);
            px.flush();
            // Waits until the backend logged the id line, so the identify round trip is done
            // before the callbacks are polled.
            assertTrue(backend.await("aptrinsicId "));
            // Bounded poll of up to 50 rounds, each draining the main looper and sleeping 100 ms
            // (about five seconds), ending early once both the configuration and the id were
            // heard.
            for (int i = 0; i < 50 && heard.size() < 2; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            assertEquals(2, heard.size());
            assertEquals(100, ((ValueMap) heard.get(0)).getInt("probability", 0));   // example-key's serverLog
            // The second heard value is the id given to onIdChanged; exactly one backend line
            // pairs it with that prefix, so the listener got the same id the backend logged.
            assertEquals(1, backend.count("aptrinsicId " + heard.get(1)));
            // the session's start is heard once, and not again as a typed payload
            assertEquals(Arrays.asList(px.sessionInfo.getSessionId()), sessions);
        }
    }

    @Test
    public void listenerHearsResumeCustomAndFlushInOrderOnTheMainThread() throws Exception {
        final List<String> heard = new CopyOnWriteArrayList<>();
        // Robolectric runs the test on its main thread, so comparing against this reference tells
        // onActivityResumed whether it was called there.
        final Thread main = Thread.currentThread();
        try (Backend backend = new Backend()) {
            backend.hold(true);   // the settings come only after the events
            BrasarioPX px = backend.builder(RuntimeEnvironment.getApplication(), "example-key").listener(factory(new Listener<Void>() {
                @Override public void onActivityResumed(Activity activity) { heard.add(Thread.currentThread() == main ? "resumed" : "off main"); }
                @Override public void onCustom(CustomEvent event) { heard.add(event.getEventName()); }
                @Override public void onFlush() { heard.add("flush"); }
            })).build();
            Robolectric.buildActivity(Activity.class).setup();   // the resume runs on the main thread
            px.custom("Checkout", null, null);                   // these two wait on it while the settings come
            px.flush();
            // Releasing the hold lets the settings arrive, and only then can the waiting custom
            // and flush calls proceed.
            backend.hold(false);
            // Blocks on an empty executor task, as TrackingTest.settle does, before polling the
            // looper for the three callbacks.
            px.executor.submit(() -> { }).get();
            for (int i = 0; i < 50 && heard.size() < 3; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            // The order shows the resume came first and on the main thread, and that the held
            // custom and flush calls were delivered in the order they were made.
            assertEquals(Arrays.asList("resumed", "Checkout", "flush"), heard);
            // Polls up to about five seconds for the stats to gain an entry under the factory's
            // name, then expects at least three recorded pairs.
            for (int i = 0; i < 50 && !px.stats.totalsByKey.containsKey("test"); i++) Thread.sleep(100);
            assertTrue(px.stats.pairCount >= 3);
        }
    }
}
