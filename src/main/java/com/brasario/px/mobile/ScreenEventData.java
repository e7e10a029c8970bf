/*
 * Describes a screen view as a ValueMap keyed by the public SCREEN_* constants: a name set at
 * construction, plus an optional class, intent action, intent data and properties map. Setters
 * return this for chaining. The intent and properties setters remove their key on empty input
 * instead of storing an empty value, so the getters see no value rather than an empty string or
 * map.
 */
package com.brasario.px.mobile;

import android.text.TextUtils;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ScreenEventData extends ValueMap {
    public static final String SCREEN_ACTION_KEY = "action";
    public static final String SCREEN_CLASS_KEY = "screenClass";
    public static final String SCREEN_DATA_KEY = "intentData";
    public static final String SCREEN_NAME_KEY = "screenName";
    public static final String SCREEN_PROPERTIES_KEY = "properties";

    public ScreenEventData(String screenName) {
        putValue(SCREEN_NAME_KEY, screenName);
    }

    ScreenEventData(Map<String, Object> properties) {
        super(properties);
    }

    @Override
    public ScreenEventData putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    public String screenName() {
        return getString(SCREEN_NAME_KEY);
    }

    public ScreenEventData putScreenClass(String screenClass) {
        return putValue(SCREEN_CLASS_KEY, screenClass);
    }

    public String screenClass() {
        return getString(SCREEN_CLASS_KEY);
    }

    public ScreenEventData putIntentAction(String action) {
        // TextUtils.isEmpty is true for both null and "", so either one clears an action stored
        // earlier.
        if (TextUtils.isEmpty(action)) {
            remove(SCREEN_ACTION_KEY);
        } else {
            return putValue(SCREEN_ACTION_KEY, action);
        }
        return this;
    }

    public String intentAction() {
        return getString(SCREEN_ACTION_KEY);
    }

    public ScreenEventData putIntentData(String data) {
        if (TextUtils.isEmpty(data)) {
            remove(SCREEN_DATA_KEY);
        } else {
            return putValue(SCREEN_DATA_KEY, data);
        }
        return this;
    }

    public String intentData() {
        return getString(SCREEN_DATA_KEY);
    }

    public ScreenEventData putProperties(Map<String, Object> properties) {
        // When isEmptyMap holds, the key is removed. Otherwise a shallow snapshot in a read-only
        // wrapper is stored, so later edits to the caller's map don't show up here, though nested
        // values are still shared.
        if (BrasarioUtils.isEmptyMap(properties)) {
            remove(SCREEN_PROPERTIES_KEY);
        } else {
            putValue(SCREEN_PROPERTIES_KEY, Collections.unmodifiableMap(new LinkedHashMap<>(properties)));
        }
        return this;
    }

    public Map<String, Object> properties() {
        return getValueMap(SCREEN_PROPERTIES_KEY);
    }
}
