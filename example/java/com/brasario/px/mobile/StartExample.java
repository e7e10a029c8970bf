package com.brasario.px.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example host app: an Activity that builds the SDK against the backend stand-in
 * (-Dpx.backend, default http://127.0.0.1:8765) with the key -Dpx.key (default example-key),
 * run under Robolectric. It prints the settings that the SDK received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    public static class HostActivity extends Activity {
        BrasarioPX px;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            px = new BrasarioPX.Builder(this, System.getProperty("px.key", "example-key"))
                    .logLevel(LogLevel.INFO)
                    .proxy(System.getProperty("px.backend", "http://127.0.0.1:8765"))
                    .build();
            BrasarioPX.setSingletonInstance(px);
        }
    }

    /** Idles the main looper until the SDK has settings from the backend, or 5 seconds pass. */
    static void awaitSettings(BrasarioPX px) throws InterruptedException {
        for (int i = 0; i < 50 && px.settings.getTimestamp() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        awaitSettings(activity.px);
        System.out.println(activity.px.settings.getTimestamp() == 0
                ? "example: no settings from the backend, the SDK runs with its defaults"
                : "example: settings received: " + activity.px.settings.toJsonObject());
    }
}
