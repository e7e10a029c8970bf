/*
 * Wraps a backing map, delegating every Map method to it, and adds getters that coerce loosely
 * typed values such as those parsed from JSON. Nested maps are turned into ValueMap subclasses by
 * reflection on a constructor taking a Map, so each subclass needs one. The nested Cache stores a
 * map as JSON text in SharedPreferences and rebuilds it through the subclass's create.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A string-keyed map over a backing map, with typed getters that coerce numbers and strings.
 */
public class ValueMap implements Map<String, Object> {
    /**
     * Backing store; changes made through this object write straight into it, and the Map
     * constructor keeps the caller's map instead of copying it.
     */
    private final Map<String, Object> map;

    public ValueMap() {
        this.map = new LinkedHashMap<>();
    }

    ValueMap(Map<String, Object> map) {
        this.map = map;
    }

    static ValueMap getNestedMap(ValueMap map, String key, boolean create) {
        return getNestedMapAs(map, key, create, ValueMap.class);
    }

    /**
     * With create, a missing entry gives an empty map of the class; it is not stored in map.
     */
    static <T extends ValueMap> T getNestedMapAs(ValueMap map, String key, boolean create, Class<T> clazz) {
        T value = map.getValueMap(key, clazz);
        if (value == null && create) {
            value = wrap(new LinkedHashMap<String, Object>(), clazz);
        }
        return value;
    }

    private static <T extends ValueMap> T wrap(Map<String, Object> map, Class<T> clazz) {
        try {
            // Finds the declared constructor taking a Map, including non-public ones, and opens it
            // with setAccessible; a subclass without one, or one that throws, ends in an
            // AssertionError instead of a checked exception.
            Constructor<T> constructor = clazz.getDeclaredConstructor(Map.class);
            constructor.setAccessible(true);
            return constructor.newInstance(map);
        } catch (Exception e) {
            throw new AssertionError("Could not create " + clazz.getName() + ": " + e);
        }
    }

    /**
     * Returns this so calls can be chained, as ContextMap.create does to build nested sections.
     */
    public ValueMap putValue(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        // Non-string values go through String.valueOf, so 3 gives "3" and a nested map gives its
        // toString text.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Strings are parsed with BigDecimal, so "12.5" gives 12.5 while "abc" gives null, letting the
     * typed getters fall back to their defaults.
     */
    private Number getNumber(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            try {
                return new BigDecimal((String) value);
            } catch (NumberFormatException ignored) {
            }
        }
        return null;
    }

    public int getInt(String key, int defaultValue) {
        Number value = getNumber(key);
        // intValue truncates toward zero and wraps on overflow: "12.9" gives 12, and a long
        // 4294967297 gives 1.
        return value == null ? defaultValue : value.intValue();
    }

    public long getLong(String key, long defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.longValue();
    }

    public double getDouble(String key, double defaultValue) {
        Number value = getNumber(key);
        return value == null ? defaultValue : value.doubleValue();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any string other than "true", ignoring case, yields false, not defaultValue; a
            // number also yields defaultValue.
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public <T extends Enum<T>> T getEnum(Class<T> enumClass, String key) {
        Object value = get(key);
        if (enumClass.isInstance(value)) {
            return enumClass.cast(value);
        }
        if (value instanceof String) {
            // Enum.valueOf throws IllegalArgumentException when the string names no constant, so
            // null is returned only for a missing value or one that is neither a string nor the
            // enum.
            return Enum.valueOf(enumClass, (String) value);
        }
        return null;
    }

    public ValueMap getValueMap(String key) {
        return getValueMap(key, ValueMap.class);
    }

    /**
     * A nested plain Map is wrapped, not copied, in clazz through its Map constructor.
     */
    @SuppressWarnings("unchecked")
    public <T extends ValueMap> T getValueMap(String key, Class<T> clazz) {
        Object value = get(key);
        if (clazz.isInstance(value)) {
            return clazz.cast(value);
        }
        if (value instanceof Map) {
            return wrap((Map<String, Object>) value, clazz);
        }
        return null;
    }

    public String getNestedString(String key, String nestedKey) {
        ValueMap nested = getValueMap(key);
        // Null when key is absent or its value is not a map.
        return nested == null ? null : nested.getString(nestedKey);
    }

    public JSONObject toJsonObject() {
        return BrasarioUtils.toJson(this);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        return map.put(key, value);
    }

    @Override
    public Object remove(Object key) {
        return map.remove(key);
    }

    @Override
    public void putAll(Map<? extends String, ?> toCopy) {
        map.putAll(toCopy);
    }

    @Override
    public void clear() {
        map.clear();
    }

    @Override
    public Set<String> keySet() {
        return map.keySet();
    }

    @Override
    public Collection<Object> values() {
        return map.values();
    }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        return map.entrySet();
    }

    @Override
    public boolean equals(Object o) {
        // Compares the backing map to o, so a ValueMap equals a plain map with the same entries;
        // hashCode agrees with that.
        return o == this || map.equals(o);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return map.toString();
    }

    /**
     * Keeps the JSON of a T in the preferences named id, under key.
     */
    abstract static class Cache<T extends ValueMap> {
        private final SharedPreferences preferences;
        private final JsonSerializer serializer;
        private final String key;

        /**
         * Preferences are opened once here from id; key selects the single entry this cache reads
         * and writes.
         */
        Cache(Context context, JsonSerializer serializer, String key, String id, Class<T> clazz) {
            this.preferences = BrasarioUtils.getPreferences(context, id);
            this.serializer = serializer;
            this.key = key;
        }

        /**
         * Turns the parsed map into a T; get passes each freshly parsed map here.
         */
        public abstract T create(Map<String, Object> source);

        T get() {
            String json = preferences.getString(key, null);
            if (json == null) {
                return null;
            }
            try {
                return create(serializer.parse(json));
            } catch (JSONException e) {
                return null;
            }
        }

        void set(T value) {
            // apply writes to disk asynchronously, but later get calls on the same preferences see
            // the new value at once.
            preferences.edit().putString(key, serializer.toJson(value)).apply();
        }
    }
}
