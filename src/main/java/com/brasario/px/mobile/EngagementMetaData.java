/*
 * Carries the details of one engagement action in public final fields: the engagement's name and
 * id, the screen scope it belongs to, the action's text, data and type, and extra params.
 */
package com.brasario.px.mobile;

public class EngagementMetaData {
    public final String actionData;
    public final String actionText;
    public final String actionType;
    public final String engagementId;
    public final String engagementName;
    public final ValueMap params;
    public final ScreenEventData scope;

    /**
     * The arguments come in a different order from the field declarations: name before id, and
     * scope before the three action strings.
     */
    EngagementMetaData(String engagementName, String engagementId, ScreenEventData scope, String actionText, String actionData, String actionType, ValueMap params) {
        this.engagementName = engagementName;
        this.engagementId = engagementId;
        this.scope = scope;
        this.actionText = actionText;
        this.actionData = actionData;
        this.actionType = actionType;
        this.params = params;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, and scope and params use their own toString;
        // a null field prints as null.
        return "EngagementMetaData{engagementId='" + this.engagementId + '\'' + ", engagementName='" + this.engagementName + '\'' + ", scope=" + this.scope + ", actionText='" + this.actionText + '\'' + ", actionData='" + this.actionData + '\'' + ", actionType='" + this.actionType + '\'' + ", params=" + this.params + '}';
    }
}
