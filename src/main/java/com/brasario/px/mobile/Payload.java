/*
 * Holds one analytics event as a key-value map, with keys set by the constructor: channel, type,
 * message id, formatted timestamp, context, ids and an optional auto-tracked mark. Each subclass
 * supplies a PayloadBuilder. Its build checks the ids, fills in defaults and hands all fields to
 * the subclass's create. Getters read the same keys back as typed values, and the setters return
 * the payload so calls can be chained.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A generic event payload.
 *
 * @see IdentifyPayload
 * @see ScreenPayload
 */
abstract class Payload extends ValueMap {


    /**
     * AnalyticsDispatcher has a case for each of these constants and throws on any other, so a new
     * constant needs a case there.
     */
    public enum EventType {
        IDENTIFY,
        SCREEN,
        TAP,
        CUSTOM,
        SESSION_INITIALIZED,
        APP_INSTALLED,
        APP_OPENED,
        APP_BACKGROUNDED,
        APP_UPDATED,
        APP_UNINSTALLED,
        APP_CRASHED,
        ENGAGEMENT
    }

    public enum Channel {
        browser, mobile, server
    }

    Payload(EventType type, String messageId, Date timestamp, Map<String, Object> context,
            String brasarioId, String visitorId, String sessionId, boolean autotracked) {

        // Channel is always mobile for payloads built through this constructor.
        put("channel", Channel.mobile);
        put("type", type);
        put("messageId", messageId);
        put("eventTimestamp", BrasarioUtils.formatDate(timestamp));
        put("context", context);
        // The brasario id is stored under the aptrinsicId key, and only when not blank, which is
        // where getAptrinsicId reads it from.
        if (!BrasarioUtils.isBlank(brasarioId))
            put("aptrinsicId", brasarioId);
        put("visitorId", visitorId);
        put("sessionId", sessionId);

        // Only a true flag is written, so an absent autoTracked key means the event was not
        // auto-tracked.
        if (autotracked)
            put("autoTracked", true);
    }

    /**
     * Wraps an existing map without writing any keys, so nothing here checks that the required
     * fields are present.
     */
    protected Payload(Map<String, Object> map) {
        super(map);
    }


    public EventType getType() {
        return getEnum(EventType.class, "type");
    }

    public String getAptrinsicId() {
        return getString("aptrinsicId");
    }

    public String getSessionId() {
        return getString("sessionId");
    }

    public ValueMap getContext() {
        return getValueMap("context", ContextMap.class);
    }

    /**
     * A null context removes the key instead of storing null, and setPayload below follows the
     * same rule.
     */
    public Payload setContext(ValueMap context) {
        if(context == null) { remove("context");} else { putValue("context", context);}
        return this;
    }

    protected Payload setPayload(EventContext eventContext) {
        if(eventContext == null) { remove("payload");} else { putValue("payload", eventContext);}
        return this;
    }

    public EventContext getPayload() {
        return getValueMap("payload", EventContext.class);
    }

    /**
     * Narrows the return type so that chained calls keep a Payload.
     */
    @Override
    public Payload putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }



    /**
     * A fluent API for constructing a {@link Payload}.
     */
    public static abstract class PayloadBuilder<P extends Payload, B extends PayloadBuilder> {
        /**
         * Nothing in this builder assigns messageId except build, which fills it with a random
         * UUID when it is blank.
         */
        private String messageId;
        private Date timestamp;
        private Map<String, Object> context;
        private String brasarioId;
        private String visitorId;
        private String sessionId;
        private boolean autoTracked = false;

        PayloadBuilder() {

        }

        /**
         * Sets the context of the payload.
         */
        public B withContext(Map<String, ?> context) {
            BrasarioUtils.requireNonNull(context, "context");
            // Copied and wrapped read-only, so later changes to the caller's map do not reach the
            // payload.
            this.context = Collections.unmodifiableMap(new LinkedHashMap<>(context));
            return self();
        }

        public B withVisitorId(String visitorId) {
            this.visitorId = BrasarioUtils.requireNotBlank(visitorId, "visitorIdId");
            return self();
        }

        public B withBrasarioId(String brasarioId) {
            this.brasarioId = BrasarioUtils.requireNotBlank(brasarioId, "brasarioId");
            return self();
        }

        public B withSessionId(String sessionId) {
            this.sessionId = BrasarioUtils.requireNotBlank(sessionId, "sessionId");
            return self();
        }

        public B withAutoTracked() {
            this.autoTracked = true;
            return self();
        }

        abstract B self();

        abstract P create(String messageId, Date timestamp, Map<String, Object> context,
                                    String brasarioId, String visitorId, String sessionId, boolean autotracked);


        /**
         * Create a new payload from the configured state.
         */
        public P build() {
            // Either id is enough, but a session id is always required. A visitorId of "v1" with a
            // sessionId of "s1" passes, while a missing or blank sessionId throws
            // NullPointerException.
            if(BrasarioUtils.isBlank(brasarioId) && BrasarioUtils.isBlank(visitorId))
                throw new NullPointerException("either brasarioId or visitorId is required");
            if (BrasarioUtils.isBlank(sessionId))
                throw new NullPointerException("sessionId is required");

            // The generated message id and timestamp are written back to the builder. Building
            // twice from one builder therefore yields the same message id and the same timestamp.
            if (BrasarioUtils.isBlank(messageId)) {
                this.messageId = UUID.randomUUID().toString();
            }
            if (timestamp == null) {
                timestamp = new Date();

            }
            // A context that BrasarioUtils.isEmptyMap reports as empty is replaced by the shared
            // empty map.
            if (BrasarioUtils.isEmptyMap(context)) {
                context = Collections.emptyMap();
            }
            return create(messageId, timestamp, context, brasarioId, visitorId, sessionId, autoTracked);
        }
    }
}
