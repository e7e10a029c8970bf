package com.brasario.px.mobile;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BrasarioPXTest {

    @Test
    public void startFetchesTheSettingsOfItsKeyOrKeepsTheDefaults() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(app, "example-key").build();
            assertTrue(backend.await("apiKey=example-key"));
            for (int i = 0; i < 50 && px.settings.getTimestamp() == 0; i++) Thread.sleep(100);
            assertEquals(1800, px.settings.getSessionSettings().getInt("timeout", 0));

            BrasarioPX refused = backend.builder(app, "unknown-key").build();
            assertTrue(backend.await("apiKey=unknown-key"));
            // A fixed pause, because a refused key brings no change that could be polled for.
            Thread.sleep(300);
            assertEquals(0, refused.settings.getTimestamp());
        }
    }
}
