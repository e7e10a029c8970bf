package com.brasario.px.mobile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    /** Refuses two custom events with an empty name; gives the error reports that the stand-in received. */
    private static long reportsOfRefusedCustomEvents(boolean reporting) throws Exception {
        try (Backend backend = new Backend()) {
            BrasarioPX px = backend.builder(RuntimeEnvironment.getApplication(), "example-key")
                    .shouldReportIssuesToServer(reporting).build();
            // Waits for an empty task submitted after the start, so the server settings are
            // applied before the refused events.
            px.executor.submit(() -> { }).get();   // the settings (probability 100) are applied
            px.custom("", null, null);
            px.custom("", null, null);
            // A second empty task lets the reports queued by the refusals be handed on before
            // counting.
            px.executor.submit(() -> { }).get();   // what was reported is sent
            Thread.sleep(500);                     // and printed by the stand-in
            return backend.count("error report #");
        }
    }

    @Test
    public void refusedCustomEventReachesTheStandInOnceWithReportingOn() throws Exception {
        assertEquals(1, reportsOfRefusedCustomEvents(true));
    }

    @Test
    public void refusedCustomEventIsNotReportedWithReportingOff() throws Exception {
        assertEquals(0, reportsOfRefusedCustomEvents(false));
    }

    @Test
    public void refusedCallsAtStartAreNotReportedWithProbabilityZeroInTheCachedSettings() throws Exception {
        try (Backend backend = new Backend()) {
            new PlanSettings.PlanSettingsLoader(RuntimeEnvironment.getApplication(), JsonSerializer.INSTANCE, "example-key").set(serverLog("probability", 0));
            backend.hold(true);   // the start's settings request waits
            BrasarioPX px = backend.builder(RuntimeEnvironment.getApplication(), "example-key").build();
            // Twenty refusals are made while the settings request is still held.
            for (int i = 0; i < 20; i++) px.custom("", null, null);
            backend.hold(false);
            px.executor.submit(() -> { }).get();
            Thread.sleep(500);
            assertEquals(0, backend.count("error report #"));
        }
    }

    @Test
    public void startWithAKeyThatTheStandInRefusesReachesItAsOneReportWithTheKey() throws Exception {
        try (Backend backend = new Backend()) {
            backend.builder(RuntimeEnvironment.getApplication(), "refused-key").build();
            assertTrue(backend.await("error report #1"));
            Thread.sleep(300);
            assertEquals(1, backend.count("error report #"));
            // The single report carries the refused API key.
            assertEquals(1, backend.count("\"apiKey\": \"refused-key\""));
        }
    }

    @Test
    public void reportsAreSwitchedSampledWithTheSettingsProbabilityAndSentOncePerType() {
        final List<Runnable> sent = new ArrayList<>();
        final int[] probability = {-1};
        final boolean[] sampled = {false};
        ErrorReporter reporter = new ErrorReporter();
        // The executor only records each task and never runs it, so sent.size() counts the reports
        // handed to it.
        reporter.initialize("key", new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
            @Override
            public void execute(Runnable task) {
                sent.add(task);
            }
        }, ContextMap.create(RuntimeEnvironment.getApplication()), null, p -> {
            probability[0] = p;
            return sampled[0];
        });
        reporter.applyConfig(serverLog("probability", 30));
        reporter.reportMessage(ErrorReporter.ErrorType.GENERAL_ERROR, "not sampled");
        // The configured 30 reaches the sampler, and a report that is not sampled is not handed
        // on.
        assertEquals(30, probability[0]);
        assertEquals(0, sent.size());

        sampled[0] = true;
        reporter.reportMessage(ErrorReporter.ErrorType.GENERAL_ERROR, "sent");
        reporter.reportMessage(ErrorReporter.ErrorType.GENERAL_ERROR, "same type");
        reporter.reportMessage(ErrorReporter.ErrorType.NETWORK_ERROR, "other type");
        // Once sampled, the second GENERAL_ERROR is dropped as a repeat type, and the
        // NETWORK_ERROR is sent: 2 tasks in all.
        assertEquals(2, sent.size());

        // Neither setEnabled(false) nor enabled false in the settings lets the FILE_SYSTEM_ERROR
        // through, so the count stays 2.
        reporter.setEnabled(false);
        reporter.reportMessage(ErrorReporter.ErrorType.FILE_SYSTEM_ERROR, "switched off");
        reporter.setEnabled(true);
        reporter.applyConfig(serverLog("enabled", false));
        reporter.reportMessage(ErrorReporter.ErrorType.FILE_SYSTEM_ERROR, "off in the settings");
        assertEquals(2, sent.size());
    }

    private static PlanSettings serverLog(String key, Object value) {
        // Builds settings of the form serverLog mapped to a single key and value, such as
        // probability 30.
        Map<String, Object> settings = new HashMap<>();
        settings.put("serverLog", Collections.singletonMap(key, value));
        return PlanSettings.create(settings);
    }
}
