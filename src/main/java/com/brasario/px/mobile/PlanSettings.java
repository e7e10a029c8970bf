/*
 * Wraps a settings map as read-only and exposes its "client", "engagement", "connection",
 * "session" and "tracking" sections as nested value maps. The client "enabled" flag, which
 * defaults to true, gates tracking, and tracking's own enabled flag in turn gates auto-track.
 * Switching off a higher level therefore switches off every check below it. PlanSettingsLoader
 * caches plans under a key built from an id.
 */
package com.brasario.px.mobile;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

class PlanSettings extends ValueMap {
    static PlanSettings create(Map<String, Object> map) {
        // create stamps the caller's map, which must be mutable, with the current time before
        // wrapping it. The constructor alone adds no timestamp, so getTimestamp returns 0 for a
        // map without one.
        map.put("timestamp", System.currentTimeMillis());
        return new PlanSettings(map);
    }

    PlanSettings(Map<String, Object> map) {
        super(Collections.unmodifiableMap(map));
    }

    long getTimestamp() {
        return getLong("timestamp", 0);
    }

    public ValueMap getClientSettings() {
        return ValueMap.getNestedMap(this, "client", true);
    }

    public ValueMap getEngagementSettings() {
        return ValueMap.getNestedMap(this, "engagement", true);
    }

    public ValueMap getConnectionSettings() {
        return ValueMap.getNestedMap(this, "connection", true);
    }

    public ValueMap getSessionSettings() {
        return ValueMap.getNestedMap(this, "session", true);
    }

    public TrackingSettings getTrackingSettings() {
        TrackingSettings settings = ValueMap.getNestedMapAs(this, "tracking", true, TrackingSettings.class);
        // Copies the client flag into the tracking section, so the section reports disabled
        // whenever the client is disabled.
        settings.active = isEnabled();
        return settings;
    }

    public boolean isEnabled() {
        return getClientSettings().getBoolean("enabled", true);
    }

    public static class AutoTrackSettings extends ValueMap {
        private boolean active = true;

        AutoTrackSettings(Map<String, Object> map) {
            super(Collections.unmodifiableMap(map));
        }

        public boolean isEnabled() {
            // Example: isClicksTracked is true only when the client, tracking, autoTrack and
            // clicks flags are each true or absent.
            return active && getBoolean("enabled", true);
        }

        public boolean isClicksTracked() {
            return isEnabled() && getBoolean("clicks", true);
        }

        public boolean isPagesTracked() {
            return isEnabled() && getBoolean("pages", true);
        }

        public boolean isAppTracked() {
            return isEnabled() && getBoolean("app", true);
        }
    }

    public static class TrackingSettings extends ValueMap {
        private boolean active = true;

        TrackingSettings(Map<String, Object> map) {
            super(Collections.unmodifiableMap(map));
        }

        public boolean isEnabled() {
            return active && getBoolean("enabled", true);
        }

        public ValueMap getFlushSettings() {
            return ValueMap.getNestedMap(this, "flush", true);
        }

        public AutoTrackSettings getAutoTrackSettings() {
            AutoTrackSettings settings = ValueMap.getNestedMapAs(this, "autoTrack", true, AutoTrackSettings.class);
            settings.active = isEnabled();
            return settings;
        }
    }

    static class PlanSettingsLoader extends ValueMap.Cache<PlanSettings> {
        PlanSettingsLoader(Context context, JsonSerializer serializer, String id) {
            // Each id gets its own cache key, "project-settings-plan-" followed by the id.
            super(context, serializer, "project-settings-plan-" + id, id, PlanSettings.class);
        }

        @Override
        public PlanSettings create(Map<String, Object> source) {
            return new PlanSettings(source);
        }
    }
}
