/*
 * Defines the callback through which a shown engagement reports each action, as an
 * EngagementAction with the engagement's JSON and extra properties, and its dismissal by id.
 */
package com.brasario.px.mobile;

import org.json.JSONObject;

/**
 * Receives what happens in a shown engagement.
 */
interface EngagementTracker {
    enum EngagementAction {
        ENGAGEMENTVIEWED,
        ENGAGEMENTCOMPLETED,
        TRACKSURVEY,
        CLOSEWEBVIEW,
        OPENEXTERNALLINK,
        TOUCH_AREA,
        START_DOM_PARSER,
        STOP_DOM_PARSER,
        ENGAGEMENTCALLBACK
    }

    void reportEngagementEvent(JSONObject engagement, EngagementAction action, JSONObject properties);

    void onDismiss(String id);
}
