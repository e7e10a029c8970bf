/*
 * Tracks a user's activity against a Backend server started by run: an identify with an account,
 * two custom events, a screen and a tap, and a pause and resume. A flush then brings back the
 * aptrinsicId. A custom event with an empty name is expected to be refused and reach its
 * ExceptionHandler, and the count of event POSTs shows how many batches the following flush sent.
 * Finally the server is closed, events are tracked and flushed while it is down, and a flush after
 * the restart delivers them. standIn and the printed counter print each server line once.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host app for tracking: it starts its own backend stand-in (stubs/backend.py on a free port) and
 * prints what the stand-in prints. Its Activity identifies a user with an account, sends custom events and a
 * screen, taps a button, flushes and prints the aptrinsicId it got back; an event with an empty name reaches its
 * ExceptionHandler; events tracked while the stand-in is down are delivered once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {
    /**
     * Created in run and closed in the finally block; it is closed and started once more in the
     * middle of the run.
     */
    private Backend backend;
    /**
     * Index of the next server line to print, advanced by standIn.
     */
    private int printed;

    public static class HostActivity extends Activity {
        /**
         * Static because Robolectric constructs the activity itself; run sets it before the
         * activity is built.
         */
        static String backendUrl;
        BrasarioPX px;
        Button button;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            button = new Button(this);
            button.setId(android.R.id.button1);
            button.setText("Buy");
            layout.addView(button);
            setContentView(layout);
            // A flush queue size of 50 and a 10-minute interval keep this run's few events from
            // being sent on their own, so the explicit flush calls decide when batches are posted.
            px = new BrasarioPX.Builder(this, "example-key")
                    .logLevel(LogLevel.INFO)
                    .proxy(backendUrl)
                    .flushQueueSize(50)
                    .flushInterval(10, TimeUnit.MINUTES)
                    .build();
            // Once any key is set, track merges the global context into the data of every payload,
            // so all the events below carry plan and seats.
            px.getGlobalContext().putString("plan", "gold").putNumber("seats", 12);
        }
    }

    /** Idles the main looper and prints what the stand-in printed since the last call, once it printed the text. */
    private void standIn(String text) throws InterruptedException {
        // Waits for the server's line, sleeps 300 ms and idles the main looper so that follow-up
        // work on both sides can run, then prints the new lines.
        backend.await(text);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (; printed < backend.lines.size(); printed++) System.out.println("stand-in | " + backend.lines.get(printed));
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        backend = new Backend();
        try {
            HostActivity.backendUrl = backend.url;
            ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
            HostActivity activity = controller.get();
            BrasarioPX px = activity.px;
            // config is the settings request that the SDK submits as its first executor task at
            // build time.
            standIn("config");

            px.identify(new User("user-1").putEmail("ann@example.com").putFirstName("Ann"),
                    new Account("account-1").putName("Acme"), null);
            Map<String, Object> cart = new HashMap<>();
            cart.put("items", 2);
            cart.put("total", 31.5);
            px.custom("Added to cart", cart, null);
            Map<String, Object> paid = new HashMap<>();
            paid.put("method", "card");
            px.custom("Paid", paid, null);
            px.screen(new ScreenEventData("Checkout").putScreenClass("com.example.Checkout"), null);
            EditorTest.tap(activity, activity.button);
            // Stopping brings the started-activity count to zero and starting raises it again.
            // With app tracking on in the settings, this tracks APP_BACKGROUNDED and then
            // APP_OPENED with fromBackground true.
            controller.pause().stop();
            controller.start().resume();
            px.flush();
            standIn("aptrinsicId ");
            // upload sets the id from the events answer on the executor thread, so it is polled
            // for up to five seconds.
            for (int i = 0; i < 50 && px.sessionInfo.getBrasarioId() == null; i++) Thread.sleep(100);
            System.out.println("example: aptrinsicId received: " + px.sessionInfo.getBrasarioId());

            px.custom("", null, new BrasarioPX.ExceptionHandler() {
                @Override
                public void onExceptionOccurred(String methodName, ValueMap arguments, String errorMessage) {
                    System.out.println("example: ExceptionHandler: " + methodName + " " + arguments + ": " + errorMessage);
                }
            });
            // Counts the event POSTs before the refused event, so the difference after the flush
            // is the number of batches that flush sent.
            long posts = backend.count("POST /rte/v1/mobile/events");
            px.flush();
            // An empty task submitted to the one-thread executor completes only after every task
            // queued before it, the flush among them, has run.
            px.executor.submit(() -> { }).get();
            standIn("-> ");
            System.out.println("example: event batches posted for it: " + (backend.count("POST /rte/v1/mobile/events") - posts));

            // While the server is down, an I/O failure ends upload early and leaves the events
            // queued for the next try.
            backend.close();
            System.out.println("example: stand-in stopped");
            px.custom("Offline", null, null);
            px.screen(new ScreenEventData("Offline screen"), null);
            px.flush();
            Thread.sleep(1000);
            System.out.println("example: stand-in started again");
            // After the restart, the next flush posts the queued events; standIn waits for the
            // server's first batch line.
            backend.start();
            px.flush();
            standIn("batch #1 ");
        } finally {
            backend.close();
        }
    }
}
