/*
 * Collects global context attributes in a nested ValueMap, which the constructor registers under
 * the attributes key of this map. Each typed setter, removal, lookup and key listing works on that
 * nested map rather than on the outer map's own entries. put(key, value) and put(Map) route values
 * by runtime type to the typed setters. Dates are kept as strings rather than Date objects.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Date;
import java.util.Map;
import java.util.Set;

public class GlobalContextData extends ValueMap {
    private ValueMap attributes;

    public GlobalContextData() {
        this.attributes = new ValueMap();
        putValue("attributes", attributes);
    }

    public GlobalContextData putString(String key, String value) {
        // A null value removes the key instead of storing null.
        if (value != null) {
            this.attributes.put(key, value);
        } else {
            removeKey(key);
        }
        return this;
    }

    public GlobalContextData putNumber(String key, int value) {
        this.attributes.put(key, Integer.valueOf(value));
        return this;
    }

    public GlobalContextData putNumber(String key, long value) {
        this.attributes.put(key, Long.valueOf(value));
        return this;
    }

    public GlobalContextData putNumber(String key, double value) {
        this.attributes.put(key, Double.valueOf(value));
        return this;
    }

    public GlobalContextData putBoolean(String key, boolean value) {
        this.attributes.put(key, Boolean.valueOf(value));
        return this;
    }

    public GlobalContextData putDate(String key, Date date) {
        if (date != null) {
            // Stored with BrasarioUtils.formatDate, as the long overload does.
            this.attributes.put(key, BrasarioUtils.formatDate(date));
        } else {
            removeKey(key);
        }
        return this;
    }

    public GlobalContextData putDate(String key, String date) {
        if (date != null) {
            try {
                // Only stored when the string parses as a date
                BrasarioUtils.parseDate(date);
                this.attributes.put(key, date);
            } catch (Throwable th) {
            }
        } else {
            // A null string removes the key, the same as putString does.
            removeKey(key);
        }
        return this;
    }

    public GlobalContextData putDate(String key, long date) {
        // Any exception from formatting is swallowed, which leaves the previous value for the key
        // in place.
        try {
            this.attributes.put(key, BrasarioUtils.formatDate(new Date(date)));
        } catch (Throwable th) {
        }
        return this;
    }

    @Override
    public GlobalContextData put(String key, Object value) {
        // A null key is ignored. Values are matched in the order String, Long, Integer, Double,
        // Boolean, and anything else is dropped. For example, put("n", 3) reaches putNumber(int),
        // while put("n", 3f) stores nothing. A null value is also dropped, so unlike putString it
        // does not remove the key.
        if (key != null) {
            if (value instanceof String) {
                putString(key, (String) value);
            } else if (value instanceof Long) {
                putNumber(key, ((Long) value).longValue());
            } else if (value instanceof Integer) {
                putNumber(key, ((Integer) value).intValue());
            } else if (value instanceof Double) {
                putNumber(key, ((Double) value).doubleValue());
            } else if (value instanceof Boolean) {
                putBoolean(key, ((Boolean) value).booleanValue());
            }
        }
        return this;
    }

    public GlobalContextData put(Map<? extends String, ?> toCopy) {
        if (toCopy != null) {
            // Each entry goes through put(key, value), so the same type filter applies. A null map
            // is ignored.
            for (Map.Entry<? extends String, ?> entry : toCopy.entrySet()) {
                put(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    public boolean hasKey(String key) {
        return this.attributes.containsKey(key);
    }

    public void removeKey(String... keys) {
        if (keys != null) {
            for (String key : keys) {
                this.attributes.remove(key);
            }
        }
    }

    public Set<String> getKeys() {
        // Returns the attributes map's key set directly; no copy is made here.
        return this.attributes.keySet();
    }
}
