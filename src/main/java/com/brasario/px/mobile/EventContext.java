package com.brasario.px.mobile;

import static com.brasario.px.mobile.internal.BrasarioUtils.requireNonNull;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The event specific context data for a track event, such as the user, the account,
 * custom event data or screen event data.
 * <p/>
 * Some specific helpers have been added to make certain context data easier to add.
 *
 * @see ValueMap
 */
public class EventContext extends ValueMap {

    /**
     * See {@link #setGlobalContextData(GlobalContextData)}.
     */
    static final String GLOBAL_CONTEXT_DATA = "globalContextData";

    /**
     * See {@link #setEngagementTracking(ValueMap)}.
     */
    static final String ENGAGEMENT_TRACKING = "engagementTracking";
    /**
     * See {@link #setScreenEventData(ScreenEventData)}.
     */
    static final String SCREEN_EVENT_DATA = "screenEventData";
    /**
     * See {@link #setCustomEventData(CustomEventData)}
     */
    static final String CUSTOM_EVENT_DATA = "customEventData";
    private static final String PREVIOUS_VERSION = "previousVersion";
    private static final String PREVIOUS_BUILD = "previousBuild";
    private static final String USER = "user";
    private static final String ACCOUNT = "account";

    public EventContext() {
    }

    EventContext(@Nullable Map<String, Object> map) {
        super(map);
    }

    /**
     * Overridden only to return EventContext so setters can be chained.
     */
    @Override
    public EventContext putValue(@NonNull String key, @Nullable Object value) {
        super.putValue(key, value);
        return this;
    }

    public EventContext setUser(@NonNull User user) {
        requireNonNull(user, USER);
            String email = null;
            // fall back to any key named "email" (case-insensitive) when no "usem" entry exists
            if (!user.containsKey("usem")) {
                for (String key : user.keySet()) {
                    if ("email".equalsIgnoreCase(key)) {
                        email = user.getString(key);
                        break;
                    }
                }
            }

        // The copy keeps later edits to the User out of the stored context. LinkedHashMap keeps
        // the key order and puts "usem" last.
        Map<String, Object> map = new LinkedHashMap<>(user);
        if(email != null) {
            map.put("usem", email);
        }
        return putValue(USER,Collections.unmodifiableMap(map));
    }

    public User getUser() {
        return getValueMap(USER, User.class);
    }

    /**
     * Same copying as setUser, without the email handling.
     */
    public EventContext setAccount(@NonNull Account account) {
        requireNonNull(account, ACCOUNT);
        return putValue(ACCOUNT, Collections.unmodifiableMap(new LinkedHashMap<>(account)));
    }

    /**
     * The custom event data, holding a name and properties.
     *
     * @param customEventData the event specific data.
     */
    public EventContext setCustomEventData(@NonNull CustomEventData customEventData) {
        requireNonNull(customEventData, "customEventData");
        return putValue(CUSTOM_EVENT_DATA, Collections.unmodifiableMap(new LinkedHashMap<>(customEventData)));
    }

    public CustomEventData getCustomEventData() {
        return getValueMap(CUSTOM_EVENT_DATA, CustomEventData.class);
    }

    public EventContext setGlobalContextData(@NonNull GlobalContextData globalContextData) {
        requireNonNull(globalContextData, "globalContextData");
        // Passed to putValue as given, unlike user, account and custom event data, which are
        // wrapped in unmodifiable copies.
        return putValue(GLOBAL_CONTEXT_DATA, globalContextData);
    }

    /**
     * The engagement data.
     *
     * @param engagementTrackingData the engagement data.
     */
    public EventContext setEngagementTracking(@NonNull ValueMap engagementTrackingData) {
        requireNonNull(engagementTrackingData, "engagementTrackingData");
        return putValue(ENGAGEMENT_TRACKING, engagementTrackingData);
    }

    public EventContext setScreenEventData(@NonNull ScreenEventData screenEventData) {
        requireNonNull(screenEventData, "screenEventData");
        return putValue(SCREEN_EVENT_DATA, screenEventData);
    }

    public EventContext setPreviousVersion(String previousVersion) {
        return putValue(PREVIOUS_VERSION, previousVersion);
    }

    public EventContext setPreviousBuild(int previousBuild) {
        // Stored as a string, so 42 is kept as "42".
        return putValue(PREVIOUS_BUILD, String.valueOf(previousBuild));
    }

    /**
     * {@link ValueMap} implementation for a track event's custom event data
     */
    public static class CustomEventData extends ValueMap {

        private static final String NAME = "name";

        public CustomEventData() {
        }

        CustomEventData(@Nullable Map<String, Object> map) {
            super(map);
        }

        @Override
        public CustomEventData putValue(@NonNull String key, @Nullable Object value) {
            super.putValue(key, value);
            return this;
        }

        public CustomEventData setName(@Nullable String name) {
            return putValue(NAME, name);
        }

        public String name() {
            return getString(NAME);
        }

        /**
         * Copied into an unmodifiable map under "properties", so later edits to the passed map do
         * not reach it.
         */
        public CustomEventData setProperties(@NonNull Map<String, Object> properties) {
            requireNonNull(properties, "properties");
            return putValue("properties", Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
        }
    }
}
