package com.brasario.px.mobile;

import org.json.JSONObject;

/**
 * Shows an engagement preview sent by the editor; returns whether it was handled.
 */
interface PreviewHandler {
    boolean handle(JSONObject json);
}
