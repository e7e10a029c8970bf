/*
 * Represents a custom named event as a Payload of type CUSTOM, built through the nested Builder.
 * The builder holds a non-blank name and an optional read-only copy of the properties.
 * PayloadBuilder supplies the message id, timestamp, context and identity values to create, which
 * passes them on to the constructor. The constructor attaches an EventContext only when a name or
 * properties are present, so getEventName returns null when no payload was set.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class CustomEvent extends Payload {

    CustomEvent(String messageId, Date timestamp, Map<String, Object> context, String brasarioId,
                String visitorId, String sessionId,
                String eventName, Map<String, Object> properties, boolean autoTracked) {
        super(EventType.CUSTOM, messageId, timestamp, context, brasarioId, visitorId, sessionId, autoTracked);

        // customEventData stays null until a non-blank name or a non-empty map appears; if both
        // are missing, no payload is set at all.
        EventContext.CustomEventData customEventData = null;
        if (BrasarioUtils.isBlank(eventName) == false) {
            customEventData = new EventContext.CustomEventData();
            customEventData.setName(eventName);
        }
        if (BrasarioUtils.isEmptyMap(properties) == false) {
            // Properties alone still create the data object, so an event with a blank name keeps
            // its properties and has a null name.
            if (customEventData == null) {
                customEventData = new EventContext.CustomEventData();
            }
            customEventData.setProperties(properties);
        }
        if (customEventData != null) {
            EventContext payload = new EventContext();
            payload.setCustomEventData(customEventData);
            setPayload(payload);
        }
    }

    public String getEventName() {
        // A payload set by this constructor always carries custom data, so the inner call is
        // reached only when that data exists.
        return getPayload() == null ? null : getPayload().getCustomEventData().name();
    }

    @Override
    public String toString() {
        return "CustomPayload{" +
                "event=\"" + getEventName() + "\"" +
                '}';
    }

    public static class Builder extends PayloadBuilder<CustomEvent, CustomEvent.Builder> {
        private String eventName;
        private Map<String, Object> properties;

        /**
         * Create an event with a given name and empty properties.
         *
         * @param event the name of the event, must not be null or empty.
         */
        public Builder(String event) {
            // Rejects a null or blank name here, so a builder never holds an invalid name.
            this.eventName = BrasarioUtils.requireNotBlank(event, "event");
        }

        /**
         * Set the properties of the event.
         *
         * @param properties the properties, must not be null.
         * @return the builder.
         */
        public Builder withProperties(Map<String, ?> properties) {
            BrasarioUtils.requireNonNull(properties, "properties");
            // Copies into a LinkedHashMap, so later changes to the caller's map do not reach the
            // event and insertion order is kept, then wraps the copy read-only.
            this.properties = Collections.unmodifiableMap(new LinkedHashMap<String, Object>(properties));
            return this;
        }

        @Override
        protected CustomEvent create(String messageId, Date timestamp, Map<String, Object> context,
                                     String brasarioId, String visitorId, String sessionId, boolean autoTracked) {
            BrasarioUtils.requireNotBlank(eventName, "event");
            // Stays null when withProperties was never called.
            Map<String, Object> properties = this.properties;
            return new CustomEvent(messageId, timestamp, context, brasarioId, visitorId, sessionId, eventName,
                    properties, autoTracked);
        }

        @Override
        Builder self() {
            return this;
        }
    }
}
