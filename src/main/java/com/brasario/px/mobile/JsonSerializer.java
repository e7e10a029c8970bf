package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Writes maps as JSON text and reads JSON text back as maps.
 */
class JsonSerializer {
    static final JsonSerializer INSTANCE = new JsonSerializer();

    String toJson(Map<String, ?> map) {
        return BrasarioUtils.toJson(map).toString();
    }

    Map<String, Object> parse(String json) throws JSONException {
        return BrasarioUtils.toValueMap(new JSONObject(json));
    }
}
