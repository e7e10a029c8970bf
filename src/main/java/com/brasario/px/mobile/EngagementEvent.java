/*
 * Builds ENGAGEMENT payloads whose event context holds engagement tracking values. The builder
 * collects these values from the engagement JSON and any extra properties when it is constructed.
 * PayloadBuilder then calls create with the common message fields, and create puts the collected
 * map into the event.
 */
package com.brasario.px.mobile;

import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

class EngagementEvent extends Payload {

    /**
     * The event context is set only when eventValues is non-null; the builder always passes its
     * own map, which is never null.
     */
    private EngagementEvent(String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, ValueMap eventValues, boolean autoTracked) {
        super(EventType.ENGAGEMENT, messageId, timestamp, context, brasarioId, visitorId, sessionId, autoTracked);
        if (eventValues != null) {
            EventContext eventContext = new EventContext();
            eventContext.setEngagementTracking(eventValues);
            setPayload(eventContext);
        }
    }

    static class EngagementEventBuilder extends PayloadBuilder<EngagementEvent, EngagementEventBuilder> {

        private final ValueMap eventValues = new ValueMap();

        /**
         * Extra properties are copied first, so engagement fields with the same keys overwrite
         * them. If copying throws, the constructor returns early and adds no engagement fields. A
         * null engagement also leaves only the extra properties.
         */
        EngagementEventBuilder(JSONObject engagement, Map<String, Object> extraProperties) {
            super();
            if (extraProperties != null) {
                try {
                    eventValues.putAll(extraProperties);
                } catch (Throwable e) {
                    return;
                }
            }
            if (engagement == null) {
                return;
            }
            try {
                // A missing executionTimestamp is stored as 0; missing string fields are stored as
                // empty strings.
                eventValues.put("executionDate", Long.valueOf(engagement.optLong("executionTimestamp")));
                eventValues.put("executionId", engagement.optString("executionId"));
                eventValues.put("contentLocale", engagement.optString("contentLocale"));
                // accountId is added only when the key is present.
                if (engagement.has("accountId")) {
                    eventValues.put("accountId", engagement.optString("accountId"));
                }
                JSONObject engagementPayload = engagement.optJSONObject("engagementPayload");
                if (engagementPayload != null) {
                    eventValues.put("engagementId", engagementPayload.optString("engagementId"));
                    // Without a content object this call throws; the catch below absorbs it, so
                    // contentId and contentType are left out while the keys already added stay.
                    eventValues.put("contentId", engagementPayload.optJSONObject("content").optString("id"));
                    JSONObject content = engagementPayload.optJSONObject("content");
                    if (content != null) {
                        String contentType = content.optString("contentType");
                        if (contentType != null) {
                            eventValues.put("contentType", contentType);
                        }
                    }
                }
            } catch (Throwable e) {
            }
        }

        /**
         * Called by PayloadBuilder with the shared message fields; the values collected in the
         * constructor are passed on as they are.
         */
        @Override
        protected EngagementEvent create(String messageId, Date timestamp, Map<String, Object> context, String brasarioId, String visitorId, String sessionId, boolean autoTracked) {
            return new EngagementEvent(messageId, timestamp, context, brasarioId, visitorId, sessionId, eventValues, autoTracked);
        }

        @Override
        EngagementEventBuilder self() {
            return this;
        }
    }
}
