/*
 * Sends client-side error reports to a logging endpoint as JSON, posting them on a supplied
 * executor. initialize must succeed before reportMessage, reportTrackingError or reportError send
 * anything; applyConfig can change the sampling rate and both endpoint URLs at any time. Reports
 * pass through on/off flags, random sampling, and a once-per-ErrorType rule before submitLog posts
 * them. reportInitError is the exception: it skips all of these and uses the executor and writer
 * its caller passes in.
 */
package com.brasario.px.mobile;

import android.text.TextUtils;
import android.util.Log;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

class ErrorReporter {
    /**
     * Decides whether a report is sent, given a percentage from 0 to 100.
     */
    interface Sampler{
        boolean isSampled(int probability);
    }

    enum ErrorType {
        ENGAGEMENT_MISSING_ELEMENT,
        FILE_SYSTEM_ERROR,
        INVALID_REQUIRED_PARAM,
        NETWORK_ERROR,
        GENERAL_ERROR
    }

    enum EventType {
        SESSION_INITIALIZED,
        IDENTIFY,
        CUSTOM,
        SCREEN
    }

    private String apiKey;
    private JSONObject context;
    private ExecutorService executor;
    private HttpRequester logWriter;
    private Sampler sampler;
    private boolean enabled = true;
    private boolean serverLogEnabled = true;
    private int probability = 50;
    private boolean initialized = false;

    private String serverLogzUrl = null;
    private String adminConsoleUrl = null;

    /**
     * Error types already sent by reportMessage, so each type is posted at most once per instance.
     */
    private final Set<ErrorType> sentErrorTypes = new HashSet<>(ErrorType.values().length);

    void initialize(String apiKey, ExecutorService executor, ContextMap context, HttpRequester logWriter, Sampler sampler) {
        try {
            // A null context throws, and the catch below leaves initialized false, which silently
            // disables the gated report methods.
            if (context != null) {
                this.apiKey = apiKey;
                this.executor = executor;
                this.context = context.toJsonObject();
                this.logWriter = logWriter;
                // Only set when still null, so a URL that applyConfig set before initialize is
                // kept.
                if (serverLogzUrl == null) serverLogzUrl = "/rte/v1/error/log";
                if (sampler == null) sampler = new RandomSampler();
                this.sampler = sampler;
                initialized = true;
            } else throw new RuntimeException("Need context");
        } catch (Throwable t) {
            initialized = false;
        }
    }

    void applyConfig(PlanSettings settings) {
        if (settings == null) return;

        ValueMap serverLog = ValueMap.getNestedMap(settings, "serverLog", true);
        // A missing "enabled" key keeps the current value rather than resetting it.
        serverLogEnabled = serverLog.getBoolean("enabled", serverLogEnabled);

        if (serverLog.containsKey("probability")) {
            int p = serverLog.getInt("probability", probability);
            // Out-of-range values such as 150 or -1 are ignored, keeping the previous probability.
            if (p >= 0 && p <= 100) probability = p;
        }

        if (serverLog.containsKey("serverLogzURL"))
            serverLogzUrl = serverLog.getString("serverLogzURL");
        if (serverLog.containsKey("adminConsoleURL"))
            adminConsoleUrl = serverLog.getString("adminConsoleURL");
    }

    /**
     * Usable before or without initialize. It posts to the fixed path with no sampling and no
     * de-duplication; a null context makes toJsonObject fail, and that failure is swallowed.
     */
    void reportInitError(ExecutorService executor, HttpRequester logWriter, ContextMap context, final String apiKey, final String errorMessage) {
        try {
            if (!TextUtils.isEmpty(errorMessage)) {
                JSONObject payload = new JSONObject();
                payload.put("message", errorMessage);
                payload.put("apiKey", apiKey);
                payload.put("mobileContext", context.toJsonObject());
                submitLog(executor, logWriter, "/rte/v1/error/log", payload);
            }
        } catch (Throwable ignored) {
        }
    }

    void reportMessage(ErrorType errorType, String errorMessage) {
        if (!enabled || !serverLogEnabled || !initialized) return;
        try {
            // Sampling runs before the de-duplication check, so a message that is sampled out does
            // not mark its type as sent; a later message of the same type can still go out.
            if (TextUtils.isEmpty(errorMessage) || !sampler.isSampled(probability)) return;
            JSONObject payload = new JSONObject();
            payload.put("message", errorMessage);
            payload.put("apiKey", apiKey);
            payload.put("mobileContext", context);
            if (!sentErrorTypes.contains(errorType)) {
                submitLog(executor, logWriter, serverLogzUrl, payload);
                sentErrorTypes.add(errorType);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Kept separate from sentErrorTypes, so the same ErrorType can be sent once through
     * reportMessage and once through reportError.
     */
    private final Set<ErrorType> reportedErrorTypes = new HashSet<>(ErrorType.values().length);

    void reportTrackingError(ErrorType errorType, Throwable trackingError, EventType eventType, String eventData, String aptrinsicId) {
        if (!initialized) {
            return;
        }
        // Reports with empty eventData are dropped; otherwise they are tagged with the "TRACKING"
        // flow and the "analyticsErrorData" key.
        if (!TextUtils.isEmpty(eventData)) {
            try {
                JSONObject payload = new JSONObject();
                payload.put("eventType", eventType);
                payload.put("paramName", eventData);
                reportError(errorType, trackingError, "TRACKING", "analyticsErrorData", payload, aptrinsicId);
            } catch (JSONException ignored) {
            }
        }
    }

    private void reportError(ErrorType errorType, Throwable trackingError, String flowType, String errorDataKey, JSONObject payload, String aptrinsicId) {
        if (!enabled || !serverLogEnabled) return;
        // Without an admin console URL the error is sent as a plain message
        if (TextUtils.isEmpty(adminConsoleUrl) && trackingError != null) {
            reportMessage(errorType, trackingError.getMessage());
            return;
        }

        try {
            if (!initialized || TextUtils.isEmpty(flowType) || TextUtils.isEmpty(errorDataKey) || payload == null || reportedErrorTypes.contains(errorType))
                return;
            if (!sampler.isSampled(probability)) return;
            JSONObject body = new JSONObject();
            if (!TextUtils.isEmpty(aptrinsicId)) {
                body.put("aptrinsicId", aptrinsicId);
            }
            body.put("flowType", flowType);
            body.put("mobileContext", context);
            body.put("errorType", errorType);
            // The type is recorded only after submitLog returns, so a throw while building the
            // body lets the type be retried later.
            body.put("exceptionDetails", trackingError);
            body.put(errorDataKey, payload);
            submitLog(executor, logWriter, adminConsoleUrl, body);
            reportedErrorTypes.add(errorType);

        }catch (Throwable ignored){
        }
    }

    private void submitLog(ExecutorService service, final HttpRequester writer, final String url, final JSONObject payload) {
        // A null or blank URL, for example serverLogzURL configured as "  ", drops the report
        // without queuing work.
        if (url == null) return;
        if (url.trim().length() == 0) return;
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    HttpRequester.HttpCall call = null;
                    try {
                        call = writer.post(url, HttpRequester.HttpCall.RequestType.SERVER_LOG);
                        OutputStream os = call.output;
                        // The payload is written as UTF-8 JSON text; IOExceptions during the post
                        // are ignored, and the finally block closes the call even when writing
                        // fails.
                        os.write(payload.toString().getBytes("UTF-8"));
                        os.close();
                        call.close();
                    } catch (IOException ignored) {
                    } finally {
                        BrasarioUtils.closeQuietly(call);
                    }
                }
            });
        } catch (Throwable t) {
            // Reached when submit itself throws, for example when the executor rejects the task.
            Log.d("temp", "error", t);
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private static class RandomSampler implements Sampler {
        private final Random random = new Random();

        @Override
        public boolean isSampled(int probability) {
            // nextInt(100) returns 0 to 99, so probability 50 matches 50 of the 100 values; 0
            // never samples and 100 always does.
            return random.nextInt(100) < probability;
        }
    }
}
