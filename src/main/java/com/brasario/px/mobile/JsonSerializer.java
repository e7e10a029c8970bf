package com.brasario.px.mobile;

/**
 * The SDK's one SettingsStore, under the name the JSON callers use.
 */
class JsonSerializer extends SettingsStore {
    static final JsonSerializer INSTANCE = new JsonSerializer();
}
