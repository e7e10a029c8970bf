package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Date;
import java.util.Map;

/**
 * Fired in conjunction with a screen call to indicate that your user has viewed a particular
 * screen.
 */
@SuppressWarnings("unused")

class ScreenPayload extends Payload {

    /**
     * Package-private. Instances come from ScreenPayloadBuilder.create, which has already checked
     * the screen name.
     */
    ScreenPayload(String messageId,Date timestamp,Map<String, Object> context, String aptrinsicId,
                  String visitorId, String sessionId, ScreenEventData screenEventData, boolean autoTracked) {
        super(EventType.SCREEN,messageId,timestamp,context,aptrinsicId, visitorId,sessionId,autoTracked);

        // screenEventData is stored under the key that getScreenEventData reads only when
        // isNull returns false, that is when the data is present; otherwise the payload stays null.
        EventContext payload = null;
        if (!BrasarioUtils.isNull(screenEventData)) {
            payload = new EventContext();
            payload.put("screenEventData", screenEventData);
        }

        setPayload(payload);
    }

    /**
     * The screen event data
     * @return the screen event data
     */
    public ValueMap getScreenEventData() {
        // Returns null when no payload was set.
        return getPayload() == null ? null : getPayload().getValueMap("screenEventData", ScreenEventData.class);
    }

    @Override
    public String toString() {
        return "ScreenPayload{" +
            "payload=\"" + ((ScreenEventData) getScreenEventData()).screenName()+ "\"" +
            '}';
    }

    /**
     * A fluent API to help build {@link ScreenPayload} instances.
     */
    public static class ScreenPayloadBuilder extends PayloadBuilder<ScreenPayload, ScreenPayloadBuilder> {
        private ScreenEventData screenEventData;

        public ScreenPayloadBuilder() {
        }

        /**
         * Sets the data of the viewed screen
         * @param screenEventData the screen event data
         * @return the builder itself
         */
        public ScreenPayloadBuilder screenEventData(ScreenEventData screenEventData) {
            BrasarioUtils.requireNonNull(screenEventData, "ScreenEventData");
            this.screenEventData = screenEventData;
            return this;
        }

        @Override
        protected ScreenPayload create(String messageId, Date timestamp, Map<String, Object> context, String aptrinsicId,
                                       String visitorId, String sessionId, boolean autoTracked) {
            // Checked at build time, not in the setter, so a builder without screenEventData or
            // with a blank screen name fails here with NullPointerException.
            if(screenEventData == null || BrasarioUtils.isBlank(screenEventData.screenName())) {
                throw new NullPointerException("Name is required");
            }
            return new ScreenPayload(messageId, timestamp, context, aptrinsicId,
                visitorId, sessionId, screenEventData, autoTracked);
        }

        @Override
        ScreenPayloadBuilder self() {
            return this;
        }
    }
}
