package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * A host app that gives the SDK a listener (at package level: Listener is package-private) and
 * reports issues to the stand-in (-Dpx.backend, default http://127.0.0.1:8765). It prints what
 * the listener heard (the settings fetched as its configuration, the id that the stand-in gave),
 * and refuses a custom event with an empty name, once with reporting on and once with it off:
 * the stand-in prints the error reports it receives.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ListenerExample {
    static final List<String> heard = new CopyOnWriteArrayList<>();

    /** Writes down each hook it hears. */
    static class RecordingListener extends Listener<Void> {
        @Override public void onActivityResumed(Activity activity) { heard.add("activity resumed: " + activity.getClass().getSimpleName()); }
        @Override public void onScreen(ScreenPayload payload) { heard.add("screen"); }
        @Override public void onTypedPayload(TypedPayload payload) { heard.add("typed: " + payload.getType()); }
        @Override public void onCustom(CustomEvent event) { heard.add("custom: " + event.getEventName()); }
        @Override public void onSessionStarted(String sessionId) { heard.add("session started"); }
        @Override public void onFlush() { heard.add("flush"); }
        @Override public void onConfiguration(ValueMap settings) { heard.add("configuration: " + settings.toJsonObject()); }
        @Override public void onIdChanged(String id) { heard.add("id changed: " + id); }
    }

    public static class HostActivity extends Activity {
    }

    static final Listener.ListenerFactory FACTORY = new Listener.ListenerFactory() {
        @Override
        public String getName() {
            return "example-listener";
        }

        @Override
        public Listener<?> createListener(ValueMap settings, BrasarioPX brasarioPX) {
            return new RecordingListener();
        }
    };

    /** Starts the app, waits for the settings, sends a custom event, a refused one and a flush, then identifies a user. */
    static void runApp(boolean reportIssues) throws Exception {
        heard.clear();
        // built as the app's Application would, before its Activity starts
        BrasarioPX px = new BrasarioPX.Builder(RuntimeEnvironment.getApplication(), System.getProperty("px.key", "example-key"))
                .proxy(System.getProperty("px.backend", "http://127.0.0.1:8765"))
                .shouldReportIssuesToServer(reportIssues)
                .listener(FACTORY)
                .build();
        Robolectric.buildActivity(HostActivity.class).setup();
        StartExample.awaitSettings(px);
        px.custom("Checkout", Collections.singletonMap("items", 2), null);
        px.custom("", null, (method, arguments, message) ->
                System.out.println("example: " + method + " refused " + arguments + ": " + message));
        px.flush();
        px.executor.submit(() -> { }).get();   // the queued tasks, the error report among them, are done
        px.identify(new User("ann"), null, null);
        px.flush();
        px.executor.submit(() -> { }).get();   // the stand-in answered with the user's aptrinsicId
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("example: the listener heard " + heard);
    }

    @Test
    public void a_reportingOn() throws Exception {
        System.out.println("example: reporting on (the stand-in prints one error report)");
        runApp(true);
    }

    @Test
    public void b_reportingOff() throws Exception {
        System.out.println("example: reporting off (the stand-in prints no error report)");
        runApp(false);
    }
}
