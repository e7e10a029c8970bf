/*
 * Drives the SDK end to end under Robolectric against a local Backend and asserts on the lines the
 * backend logged for what it received. The tests cover explicit identify, custom and screen calls
 * with global context and error reporting, and automatic lifecycle and screen events from activity
 * callbacks. They also cover tap paths built from dispatched touch events, queue capping with
 * retry and the drop on a 4xx answer, and reset and disable. Each test waits with backend.await
 * for the last text it expects before searching lines with line(). Where an outcome must be final
 * before counting, settle drains the executor.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Waits until the SDK's executor ran what was queued on it before. */
    private static void settle(BrasarioPX px) throws Exception {
        // Bounded to ten seconds, so a stuck executor fails the test with a timeout instead of
        // hanging it.
        px.executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns the first logged line containing the text, or an empty string, so the chained
     * contains and endsWith assertions fail cleanly instead of throwing on null.
     */
    private static String line(Backend backend, String text) {
        return backend.lines.stream().filter(l -> l.contains(text)).findFirst().orElse("");
    }

    @Test
    public void payloadsCarryIdsContextAndGlobalContextAndInvalidInputSendsNothing() throws Exception {
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(app, "example-key").build();
            // Global context is set before any event; the epoch-zero Date later appears in the
            // CUSTOM line in its formatted string form.
            px.getGlobalContext().putString("plan", "gold").putDate("since", new Date(0));
            List<String> errors = new ArrayList<>();
            // Collects each rejection as method plus message; the empty event name and the null
            // user are the two the size check expects.
            BrasarioPX.ExceptionHandler handler = (method, arguments, message) -> errors.add(method + ": " + message);
            px.identify(new User("u1"), new Account("a1"), handler);
            px.custom("Paid", Collections.singletonMap("total", 3), handler);
            px.screen(new ScreenEventData("Cart"), handler);
            px.custom("", null, handler);
            px.identify(null, null, handler);
            px.flush();

            // The three valid calls give three of the four events in batch one, and the two
            // invalid calls add none.
            assertTrue(backend.await("batch #1 of 4 events for example-key, aptrinsicId "));
            // The result is ignored: this only waits for the SCREEN line to be logged before the
            // lines are searched.
            backend.await("  SCREEN ");
            assertTrue(line(backend, "IDENTIFY").contains("user={\"ide\": \"u1\"} account={\"id\": \"a1\"}"));
            assertTrue(line(backend, "CUSTOM").contains("name=Paid properties={\"total\": 3} globalContextData={\"attributes\": {\"plan\": \"gold\", \"since\": \"1970-01-01T00:00:00.000+0000\"}}"));
            assertTrue(line(backend, "SCREEN").contains("screen={\"screenName\": \"Cart\"}"));
            assertTrue(line(backend, "SCREEN").contains("session=" + px.sessionInfo.getSessionId() + " visitor=" + px.sessionInfo.getVisitorId()));
            assertTrue(line(backend, "context=").contains("\"namespace\": \"" + app.getPackageName() + "\""));
            assertEquals(2, errors.size());
            // The id is stored only after the response comes back, so poll up to five seconds
            // before comparing it with the batch header.
            for (int i = 0; i < 50 && px.sessionInfo.getBrasarioId() == null; i++) Thread.sleep(100);
            assertTrue(line(backend, "batch #1").endsWith("aptrinsicId " + px.sessionInfo.getBrasarioId()));
        }
    }

    @Test
    public void resumedActivitiesAndAppLifecycleAreTrackedAutomatically() throws Exception {
        // Seeds a stored previous version and build in the key-specific preferences, so the first
        // launch reports APP_UPDATED with exactly those values.
        BrasarioUtils.getPreferences(app, "brasario-px-example-key").edit().putString("px-app-version", "0.9").putInt("px-app-build", 5).commit();
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(app, "example-key").build();
            ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
            // Pause and stop send the app to the background, and start and resume bring it back,
            // which gives the second APP_OPENED and SCREEN in the expected list.
            controller.pause().stop();
            controller.start().resume();
            px.flush();

            assertTrue(backend.await("batch #1 of 7 events"));
            backend.await("  SCREEN (auto) ");
            List<String> events = new ArrayList<>();
            // Event lines are the indented uppercase ones; the first word of each is the event
            // type, kept in logged order.
            for (String l : backend.lines) if (l.matches("  [A-Z_]+ .*")) events.add(l.trim().split(" ")[0]);
            assertEquals(List.of("SESSION_INITIALIZED", "APP_UPDATED", "APP_OPENED", "SCREEN", "APP_BACKGROUNDED", "APP_OPENED", "SCREEN"), events);
            assertTrue(line(backend, "APP_UPDATED").contains("previousVersion=0.9 previousBuild=5"));
            assertTrue(line(backend, "fromBackground=True").startsWith("  APP_OPENED"));
            assertTrue(line(backend, "SCREEN").contains("\"screenName\": \"Activity\", \"screenClass\": \"android.app.Activity\""));
            // The screen tracker keeps the last automatic screen as its state, named after the
            // activity's simple class name.
            assertEquals("Activity", px.screenTracker.getScreenState().getEventData().screenName());
        }
    }

    @Test
    public void aTapSendsTheTappedViewsPath() throws Exception {
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(app, "example-key").build();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            LinearLayout layout = new LinearLayout(activity);
            Button button = new Button(activity);
            // A framework id, so the path's last element carries an id attribute in
            // package:id/name form.
            button.setId(android.R.id.button1);
            // An unnamed button goes first, which makes the target the second child, hence childN
            // and childClassN 2 in the expected path.
            layout.addView(new Button(activity));
            layout.addView(button);
            activity.setContentView(layout);
            // Runs the pending layout so getLocationOnScreen returns the button's laid-out
            // position.
            shadowOf(Looper.getMainLooper()).idle();
            int[] at = new int[2];
            button.getLocationOnScreen(at);
            long now = SystemClock.uptimeMillis();
            // A down then an up at the same time, 5 px inside the button, dispatched from the
            // decor view, form a plain tap.
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 5, at[1] + 5, 0));
            }
            px.flush();

            assertTrue(backend.await("  TAP (auto) "));
            assertTrue(line(backend, "TAP").contains("{\"className\": \"LinearLayout\", \"childN\": 1, \"childClassN\": 1}, "
                    + "{\"className\": \"Button\", \"childN\": 2, \"childClassN\": 2, \"attributes\": {\"id\": \"android:id/button1\"}}] touchPoints=1"));
            // the view at a point is looked for within the level limit: each level down gets one less
            assertEquals(layout, BrasarioUtils.findViewAt(layout, at[0] + 5, at[1] + 5, 1, false));
            // At the same point and limit 1, the last flag true gives null, while a limit of 2
            // reaches the button one level under the layout.
            assertNull(BrasarioUtils.findViewAt(layout, at[0] + 5, at[1] + 5, 1, true));
            assertEquals(button, BrasarioUtils.findViewAt(layout, at[0] + 5, at[1] + 5, 2, true));

            // a long press on the first button: the detector reports it after the down's dispatch
            View first = layout.getChildAt(0);
            // Re-aims at the first child, the unnamed button, whose path must end with childN 1.
            first.getLocationOnScreen(at);
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
            // Advancing the looper past the long-press timeout lets the scheduled detection run
            // before the up arrives.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
            // The up is stamped 700 ms after the down, so the press outlasts the timeout.
            activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
            px.flush();
            assertTrue(backend.await("{\"className\": \"Button\", \"childN\": 1, \"childClassN\": 1}] touchPoints=1"));
        }
    }

    @Test
    public void queuedEventsAreCappedRetriedSentInBatchesAndDroppedOn4xx() throws Exception {
        try (Backend backend = new Backend()) {
            // Closing the backend first makes the sends fail, so the events remain queued until it
            // starts again.
            backend.close();
            // The queue holds at most three events and is flushed every 300 ms.
            BrasarioPX px = backend.builder(app, "example-key").maxQueueSize(3).flushInterval(300, TimeUnit.MILLISECONDS).build();
            // Four events into a cap of three: the assertions show that the oldest, e1, is dropped
            // and e4 is kept.
            for (String name : new String[]{"e1", "e2", "e3", "e4"}) px.custom(name, null, null);
            settle(px);
            // Lets two flush intervals pass while the backend is down, so delivery can only happen
            // after start.
            Thread.sleep(700);
            backend.start();
            assertTrue(backend.await("batch #1 of 3 events"));
            assertTrue(backend.await("name=e4"));
            assertEquals(0, backend.count("name=e1"));

            // A key the backend answers with 403.
            BrasarioPX refused = backend.builder(app, "unknown-key").flushQueueSize(2).build();
            refused.custom("x", null, null);
            assertTrue(backend.await("POST /rte/v1/mobile/events -> 403"));
            // Flushing again and draining the executor still leaves one 403, so the refused batch
            // was dropped and not resent.
            refused.flush();
            settle(refused);
            assertEquals(1, backend.count("POST /rte/v1/mobile/events -> 403"));
        }
    }

    @Test
    public void resetClearsTheIdsAndDisabledSendsNothing() throws Exception {
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(app, "example-key").build();
            px.identify(new User("u1"), null, null);
            px.flush();
            // Polls up to five seconds for the id from the identify response, so reset is tested
            // against a set id.
            for (int i = 0; i < 50 && px.sessionInfo.getBrasarioId() == null; i++) Thread.sleep(100);
            String visitor = px.sessionInfo.getVisitorId();

            // Reset clears the stored id at once and gives the session a new visitor id.
            px.reset();
            assertNull(px.sessionInfo.getBrasarioId());
            assertNotEquals(visitor, px.sessionInfo.getVisitorId());
            // Events made while disabled are not sent; after re-enabling, the next one goes
            // through.
            px.setEnable(false);
            px.custom("hidden", null, null);
            px.setEnable(true);
            px.custom("shown", null, null);
            px.flush();
            assertTrue(backend.await("name=shown"));
            // Sent after reset, the event's line ends with no id, logged as None.
            assertTrue(line(backend, "name=shown").endsWith("aptrinsicId=None"));
            assertEquals(0, backend.count("name=hidden"));
        }
    }
}
