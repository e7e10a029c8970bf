/*
 * Keeps a JSON store of engagement rules and picks which engagement, if any, an incoming event
 * should show. updateEngagements writes two maps into rootJson. "metaData" is keyed by engagement
 * id and holds the engagement, its throttling flag, ttl and arrival time. "triggers" is keyed by
 * event type name, then by engagement id plus any "$_" suffix, and holds the conditions to check.
 * getEligibleEngagementId reads those maps with a "history" map, filters by frequency, throttling
 * and expiry, evaluates conditions through allConditionsMet and evaluateRule, and ranks matches
 * with Candidate. Both methods change the same rootJson in place, so lookups find nothing until
 * updateEngagements has filled it.
 */
package com.brasario.px.mobile;

import android.text.format.DateUtils;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EngagementRuleEngine {

    /**
     * Parsed from qualificationScope.type in getEligibleEngagementId; a missing or unrecognised
     * type falls back to ONCE there.
     */
    enum Frequency {
        STICKY,
        ONCE_PER_SESSION,
        ONCE,
        REPEAT
    }

    /**
     * A matching engagement with its ordering keys; lower priority and rank numbers win, and
     * Integer.MAX_VALUE marks a key that was not set.
     */
    static class Candidate {

        /**
         * One generator shared by every Candidate, used only to break ties between two engagements
         * that both lack a priority.
         */
        static final Random random = new Random();

        final String engagementId;
        final int priority;
        final int rank;

        /**
         * Used when the engagement has no engagementPriority, so both keys take the not-set value
         * and the candidate loses to any prioritised one.
         */
        Candidate(String engagementId) {
            this.engagementId = engagementId;
            this.priority = Integer.MAX_VALUE;
            this.rank = Integer.MAX_VALUE;
        }

        /**
         * priority comes from priorityGroup.priority and rank from engagementPriority.rank; either
         * may still be Integer.MAX_VALUE when its field is absent.
         */
        Candidate(String engagementId,  int priority, int rank) {
            this.engagementId = engagementId;
            this.priority = priority;
            this.rank = rank;
        }

        /**
         * Decides whether this candidate should replace otherCandidate as the current best.
         * Examples: priority 2 against 5 returns true; priority 3 rank 1 against priority 3 rank 4
         * returns true; priority 3 against no priority returns true, while no priority against
         * priority 3 returns false. Equal priority and equal rank return false, so the earlier
         * candidate is kept.
         */
        boolean precedesOver(Candidate otherCandidate) {
            // Without a priority on either side, pick one at random
            if (Integer.MAX_VALUE == this.priority) {
                // A false here keeps the existing candidate, so each later unprioritised match
                // replaces the current one with probability one half.
                return Integer.MAX_VALUE == otherCandidate.priority && random.nextBoolean();
            } else if (Integer.MAX_VALUE == otherCandidate.priority || this.priority < otherCandidate.priority) {
                return true;
            } else if (this.priority == otherCandidate.priority) {
                // Rank only matters within one priority group; a lower rank wins and a tie keeps
                // the existing candidate.
                return this.rank < otherCandidate.rank;
            }
            return false;
        }
    }

    /**
     * Source of the current time, treated as milliseconds for arrival times, TTL expiry and
     * relative datetime rules.
     */
    private final Clock clock;

    EngagementRuleEngine(Clock clock) {
        this.clock = clock;
    }

    /**
     * Deletes every trigger entry of one engagement from a single event type's map. The plain
     * engagementId key is always removed. The "$_<i>" keys are removed for i from 0 up to the
     * number of rule sets in the stored payload. That covers every suffix updateEngagements can
     * write, since it uses the rule set index as the suffix. If metaRuleSet is null or lacks the
     * payload, only the plain key goes.
     */
    private void removeRuleSetEntries(JSONObject metaRuleSet, JSONObject eventTriggers, String engagementId) throws JSONException {
        if (eventTriggers != null) {
            eventTriggers.remove(engagementId);
            JSONObject engagement;
            JSONObject engagementPayload;
            Object rulesObject;
            JSONObject rules = null;
            if (metaRuleSet != null && (engagement = metaRuleSet.optJSONObject("engagement")) != null
                    && (engagementPayload = engagement.optJSONObject("engagementPayload")) != null) {
                // get throws JSONException when "rules" is absent, which ends the caller's whole
                // try block. Rules may be stored either as a JSON string, parsed here, or as an
                // object.
                if ((rulesObject = engagementPayload.get("rules")) instanceof String) {
                    rules = new JSONObject(engagementPayload.optString("rules"));
                } else if (rulesObject instanceof JSONObject) {
                    rules = engagementPayload.optJSONObject("rules");
                }
                JSONArray ruleSets = rules != null ? rules.optJSONArray("ruleSets") : null;
                if (ruleSets != null && ruleSets.length() > 0) {
                    for (int i = 0; i < ruleSets.length(); i++) {
                        eventTriggers.remove(engagementId + "$_" + i);
                    }
                }
            }
        }
    }

    /**
     * Returns true when every condition holds, or as soon as one condition marked "or" holds. Each
     * condition's id names a key in attributes; a missing or null attribute counts as not met and
     * is never passed to evaluateRule. An empty array returns true, since 0 equals 0. Example:
     * with three conditions where only the second, an "or", holds, conditionsMet jumps to 3, the
     * loop stops and the result is true. With no "or" and one failure, 2 != 3 gives false.
     */
    private boolean allConditionsMet(JSONArray conditions, Map attributes) throws JSONException {
        int conditionsLength = conditions.length();
        int conditionsMet = 0;
        for (int i = 0; i < conditionsLength && conditionsMet < conditionsLength; i++) {
            JSONObject condition = conditions.optJSONObject(i);
            // getString throws JSONException for a condition without an id, and that exception
            // propagates to the caller.
            Object attributeValue = attributes.get(condition.getString("id"));
            if (attributeValue != null && evaluateRule(condition, attributeValue)) {
                conditionsMet = condition.optString("condition").equals("or")
                        ? conditionsLength : conditionsMet + 1;
            }
        }

        return conditionsMet == conditionsLength;
    }

    /**
     * Merges updated engagements into rootJson and then drops deleted ones. The mode depends on
     * deletedEngagements. When it is non-null, each updated item is a new payload: stored trigger
     * entries for its id are cleared, the old arrival time is kept, and the stored engagement gets
     * the item as its engagementPayload. When it is null, each item is taken as an engagement that
     * holds its own engagementPayload. Any JSONException stops processing silently and leaves the
     * changes already made in rootJson.
     */
    void updateEngagements(Logger logger, JSONArray updatedEngagements, JSONObject rootJson, JSONArray deletedEngagements) {
        if (rootJson == null) return;

        try {
            JSONObject metaData = rootJson.optJSONObject("metaData");
            JSONObject triggers = rootJson.optJSONObject("triggers");

            // The containers are created and attached first, so rootJson holds both maps even when
            // there is nothing to update.
            if (metaData == null) {
                metaData = new JSONObject();
                rootJson.putOpt("metaData", metaData);
            }
            if (triggers == null) {
                triggers = new JSONObject();
                rootJson.putOpt("triggers", triggers);
            }

            // One timestamp for the whole batch; engagements seen for the first time all get this
            // arrival time.
            long defaultArrivalTime = clock.now();
            if (updatedEngagements == null) {
                return;
            }

            for (int i = 0; i < updatedEngagements.length(); i++) {
                JSONObject modifiedEngagement = updatedEngagements.optJSONObject(i);
                long arrivalTime = defaultArrivalTime;
                String engagementId;
                JSONObject currentMetaRuleSet;
                if (deletedEngagements != null) {
                    currentMetaRuleSet = metaData.optJSONObject(engagementId = modifiedEngagement.optString("engagementId"));
                    // This must run before the stored payload is replaced and before metaData.remove,
                    // because currentMetaRuleSet decides how many "$_" keys are cleared.
                    for (Iterator<String> it = triggers.keys(); it.hasNext(); ) {
                        removeRuleSetEntries(currentMetaRuleSet, triggers.optJSONObject(it.next()), engagementId);
                    }
                    if (currentMetaRuleSet != null) {
                        // Keeping the first arrival time means an update does not restart the TTL
                        // countdown.
                        arrivalTime = currentMetaRuleSet.optLong("arrivalTime", arrivalTime);
                        modifiedEngagement = currentMetaRuleSet.optJSONObject("engagement");
                        modifiedEngagement.put("engagementPayload", updatedEngagements.optJSONObject(i));
                    }
                    // The entry is rebuilt below under the payload's engagementId.
                    metaData.remove(engagementId);
                }
                JSONObject engagementPayload = modifiedEngagement.optJSONObject("engagementPayload");
                if (engagementPayload == null) {
                    logger.verbose("Cannot update engagement");
                    continue;
                }
                JSONArray ruleSets;
                JSONObject eventTriggers;
                // From here the id comes from the payload, which is the key used for both metaData
                // and the trigger maps.
                engagementId = engagementPayload.optString("engagementId");
                String version;
                // Only rule engine version "0.1" is stored; any other version, including a missing
                // one, adds no metaData or trigger entry for this item. On the deletedEngagements
                // path the old entries were already removed above, so such an update leaves the
                // engagement unregistered.
                if (!(version = engagementPayload.optString("ruleEngineVersion", "")).equals("0.1")) {
                    logger.verbose("Not supported evaluation engine version");
                    continue;
                }
                // This is the metaData record read back by getEligibleEngagementId. Its ttl is in
                // seconds, multiplied by 1000 there, and is read from the engagement rather than
                // the payload.
                JSONObject currentRuleSet = new JSONObject();
                currentRuleSet.put("engagement", modifiedEngagement);
                currentRuleSet.put("ruleEngineVersion", version);
                currentRuleSet.put("ignoreThrottling", engagementPayload.optBoolean("ignoreThrottling"));
                currentRuleSet.put("ttl", modifiedEngagement.optLong("ttl", 0));
                currentRuleSet.put("arrivalTime", arrivalTime);

                Object rulesObject;
                JSONObject rules = null;
                if ((rulesObject = engagementPayload.get("rules")) instanceof String) {
                    rules = new JSONObject(engagementPayload.optString("rules"));
                } else if (rulesObject instanceof JSONObject) {
                    rules = engagementPayload.optJSONObject("rules");
                }

                if (rules != null) {
                    ruleSets = rules.optJSONArray("ruleSets");
                    // Each rule set becomes at most one trigger entry. It is filed under an event
                    // type that starts from the rule set id and may be overridden by a type rule
                    // inside it.
                    for (int j = 0; j < ruleSets.length(); j++) {
                        JSONObject ruleSet = ruleSets.optJSONObject(j);
                        JSONArray innerRuleSet = ruleSet.optJSONArray("rules");
                        JSONObject triggerRuleSet = new JSONObject();
                        JSONArray conditions = new JSONArray();
                        JSONArray propertiesConditions = new JSONArray();
                        JSONObject propertiesContainer = new JSONObject();
                        String eventType;
                        // Other rule set ids give no event type unless an inner rule supplies one;
                        // without one the rule set is dropped.
                        switch (ruleSet.optString("id")) {
                            case "customEvents":
                                eventType = Payload.EventType.CUSTOM.name();
                                break;
                            case "screenEvents":
                                eventType = Payload.EventType.SCREEN.name();
                                break;
                            case "clickEvents":
                                eventType = Payload.EventType.TAP.name();
                                break;
                            default:
                                eventType = null;
                                break;
                        }

                        boolean mobilePlatformMatchRule = true;
                        boolean hasFromBackgroundRule = false;
                        if (innerRuleSet != null) {
                            // The loop stops at the first platform rule that does not accept
                            // "ANDROID", and the whole rule set is then not registered.
                            for (int k = 0; k < innerRuleSet.length() && mobilePlatformMatchRule; k++) {
                                JSONObject customRule = innerRuleSet.optJSONObject(k);
                                switch (customRule.optString("id")) {
                                    case "platform":
                                    case "mobilePlatform":
                                        if (!evaluateRule(customRule, "ANDROID")) {
                                            mobilePlatformMatchRule = false;
                                        }
                                        break;
                                    case "type":
                                    case "eventType":
                                    case "applicationEventsTypes":
                                        // A later type rule overwrites an earlier one; the value
                                        // must equal a Payload.EventType name for
                                        // getEligibleEngagementId to look it up.
                                        eventType = customRule.optString("value");
                                        break;
                                    case "screenName":
                                    case "screenClass":
                                    case "version":
                                        // These ids match the attribute names
                                        // getEligibleEngagementId builds from the event, so
                                        // allConditionsMet checks them.
                                        conditions.put(customRule);
                                        break;
                                    case "fromBackground":
                                        // Remembered so the default cold-start condition below is
                                        // not added on top of an explicit one.
                                        hasFromBackgroundRule = true;
                                        conditions.put(customRule);
                                        break;
                                    default:
                                        // The internal event name rule keys the property
                                        // conditions by event name. Because the same JSONArray
                                        // object is stored, property rules on either side of it in
                                        // the list end up in that array.
                                        if (customRule.optString("id").equals("aptrinsicInternalEventName")) {
                                            propertiesContainer.put(customRule.optString("value"), propertiesConditions);
                                        } else {
                                            propertiesConditions.put(customRule);
                                        }
                                        break;
                                }
                            }
                        }

                        // App-opened engagements without an explicit background rule only fire on a cold start
                        if (eventType != null && (eventType.equals(Payload.EventType.APP_OPENED.name()) && !hasFromBackgroundRule)) {
                            // Built in the same shape as an incoming rule. optBoolean in
                            // evaluateRule reads the string "false" as false, so this matches only
                            // when the event's fromBackground attribute is false.
                            JSONObject customRule = new JSONObject();
                            customRule.put("id", "fromBackground");
                            customRule.put("operator", "equals");
                            customRule.put("value", "false");
                            customRule.put("condition", "and");
                            customRule.put("ruleGroupIndex", 0);
                            customRule.put("type", "boolean");
                            conditions.put(customRule);
                        }
                        // propertiesContainer stays empty when no event-name rule was present, and
                        // then a CUSTOM event can never match this rule set.
                        triggerRuleSet.put("propertiesContainer", propertiesContainer);
                        triggerRuleSet.put("conditions", conditions);
                        if (mobilePlatformMatchRule && eventType != null) {
                            eventTriggers = triggers.optJSONObject(eventType);
                            if (eventTriggers == null) {
                                eventTriggers = new JSONObject();
                                triggers.put(eventType, eventTriggers);
                            }
                            // Within an event type, an engagement's first rule set takes the plain
                            // id and later ones take "<id>$_<j>". Example: if rule sets 0 and 1
                            // both map to CUSTOM, the keys are "e1" and "e1$_1". If rule set 1
                            // maps to SCREEN instead, it gets plain "e1" in the SCREEN map.
                            if (eventTriggers.optJSONObject(engagementId) == null) {
                                eventTriggers.put(engagementId, triggerRuleSet);
                            } else {
                                eventTriggers.put(engagementId + "$_" + j, triggerRuleSet);
                            }
                        }
                    }
                }
                // Stored even when no rule set produced a trigger; such an engagement can never be
                // selected.
                metaData.put(engagementId, currentRuleSet);
            }

            // Deletions run after updates, so an id in both lists ends up removed.
            if (deletedEngagements != null && deletedEngagements.length() > 0) {
                for (int i = 0; i < deletedEngagements.length(); i++) {
                    String engagementId = deletedEngagements.optString(i);
                    for (Iterator<String> it = triggers.keys(); it.hasNext(); ) {
                        // Each event type's map is cleared while the metaData entry still exists,
                        // and only then is that entry dropped.
                        removeRuleSetEntries(metaData.optJSONObject(engagementId), triggers.optJSONObject(it.next()), engagementId);
                    }
                    metaData.remove(engagementId);
                }
            }
        } catch (JSONException ignored) {}
    }

    /**
     * Returns the id of the best matching engagement for payload, or null when nothing matches or
     * a JSONException occurs. Only the trigger map for the payload's event type is scanned. Each
     * key must pass the frequency check against its engagement's history, then the throttling and
     * TTL checks, then its conditions. Matches are compared with Candidate.precedesOver and the
     * best is kept. Expired keys are removed from rootJson as a side effect, unless the scan ends
     * in a JSONException.
     */
    String getEligibleEngagementId(Logger logger, Payload payload, JSONObject rootJson, String sessionId, boolean canViewEngagement) {
        Candidate retVal = null;
        try {
            JSONObject triggers = rootJson.optJSONObject("triggers");
            JSONObject history = rootJson.optJSONObject("history");
            JSONObject metaData = rootJson.optJSONObject("metaData");
            // Missing maps are replaced with empty local ones that are not attached to rootJson;
            // an empty triggers map means nothing can match.
            if (history == null) history = new JSONObject();
            if (metaData == null) metaData = new JSONObject();
            if (triggers == null) triggers = new JSONObject();
            JSONObject eventTriggers = triggers.optJSONObject(payload.getType().name());
            if (eventTriggers != null) {
                List<String> expiredKeys = new ArrayList<>();
                Map attributes = new HashMap();
                String payloadAppVersion = null;
                // -1 means "not found yet" and lets appInfo supply the build below.
                int payloadAppBuild = -1;
                boolean payloadAppFromBackground = false;
                ValueMap payloadData;
                if ((payloadData = payload.getPayload()) != null) {
                    payloadAppVersion = payloadData.getString("version");
                    // With the 0 default, a payload without a build never falls back to appInfo
                    // for it; -1 survives only when there is no payload data or the payload says
                    // -1.
                    payloadAppBuild = payloadData.getInt("build", 0);
                    payloadAppFromBackground = payloadData.getBoolean("fromBackground", false);
                    ValueMap screenEventData;
                    if ((screenEventData = payloadData.getValueMap("screenEventData")) != null) {
                        attributes.put("screenName", screenEventData.getString("screenName"));
                        attributes.put("screenClass", screenEventData.getString("screenClass"));
                    }
                }
                ValueMap configMapData;
                // appInfo fills in only the values the event payload did not give.
                if (payloadAppVersion == null || payloadAppBuild == -1) {
                    if ((configMapData = payload.getValueMap("appInfo")) != null) {
                        if (payloadAppVersion == null) {
                            payloadAppVersion = configMapData.getString("version");
                        }
                        if (payloadAppBuild == -1) {
                            payloadAppBuild = configMapData.getInt("build", payloadAppBuild);
                        }
                    }
                }
                // These keys are the attribute names conditions can test. screenName and
                // screenClass are only present for events with screenEventData, so their
                // conditions fail on other events.
                attributes.put("version", payloadAppVersion);
                attributes.put("build", payloadAppBuild);
                attributes.put("fromBackground", payloadAppFromBackground);
                long now = clock.now();
                for (Iterator<String> it = eventTriggers.keys(); it.hasNext(); ) {
                    boolean continueFlow = false;
                    String ruleSetKey = it.next();
                    String engagementId = ruleSetKey;
                    // Additional rule sets of one engagement are keyed "<engagementId>$_<index>"
                    if (ruleSetKey.contains("$_")) {
                        // Example: key "e1$_2" maps back to engagement "e1", whose metaData and
                        // history all its rule sets share.
                        engagementId = ruleSetKey.substring(0, ruleSetKey.indexOf("$_"));
                    }
                    JSONObject currentMetaData;
                    // Trigger keys whose engagement has no metaData are skipped and left in place.
                    if ((currentMetaData = metaData.optJSONObject(engagementId)) == null) {
                        continue;
                    }
                    JSONObject engagementData = currentMetaData.optJSONObject("engagement");
                    JSONObject customEngagementPayload = engagementData.optJSONObject("engagementPayload");
                    JSONObject customHistory = history.optJSONObject(engagementId);
                    JSONObject content = customEngagementPayload.optJSONObject("content");
                    JSONObject qualificationScope = customEngagementPayload.optJSONObject("qualificationScope");
                    Frequency frequency;
                    try {
                        // A null qualificationScope or a type outside the enum throws, and the
                        // catch turns either into ONCE.
                        frequency = EngagementRuleEngine.Frequency.valueOf(qualificationScope.optString("type"));
                    } catch (Exception ignored) {
                        frequency = Frequency.ONCE;
                    }
                    // continueFlow true skips this key. ONCE_PER_SESSION skips after a record for
                    // this session, ONCE after any history, and STICKY never; REPEAT skips
                    // whenever isIneligible returns true.
                    switch (frequency) {
                        case ONCE_PER_SESSION:
                            continueFlow = customHistory != null && customHistory.has(sessionId);
                            break;
                        case REPEAT:
                            // The decision is delegated to EngagementEligibility with this
                            // engagement's history, qualification scope, the current time and the
                            // content type.
                            continueFlow = EngagementEligibility
                                    .isIneligible(customHistory, qualificationScope, now,
                                            content.optString("contentType"));
                            break;
                        case STICKY:
                            break;
                        case ONCE:
                        default:
                            continueFlow = customHistory != null;
                            break;
                    }

                    if (!continueFlow) {
                        // Without canViewEngagement, only engagements that ignore throttling go on
                        // to be matched.
                        if (!canViewEngagement) {
                            continueFlow = !currentMetaData.optBoolean("ignoreThrottling", false);
                        }

                        long arrivalTime;
                        // ttl is in seconds and arrivalTime in milliseconds. Example: arrivalTime
                        // 1,000,000 with ttl 60 expires once now passes 1,060,000. A zero arrival
                        // time or zero ttl never expires. The key is queued for removal even when
                        // throttling already skips it, but only after the frequency check has
                        // passed.
                        if ((arrivalTime = currentMetaData.optLong("arrivalTime", 0L)) > 0) {
                            long ttl = currentMetaData.optLong("ttl", 0L);
                            if (ttl > 0 && arrivalTime + (ttl * 1000L) < now) {
                                expiredKeys.add(ruleSetKey);
                                continueFlow = true;
                            }
                        }

                        if (continueFlow) continue;

                        // This is the trigger rule set stored by updateEngagements, holding both
                        // "conditions" and "propertiesContainer".
                        JSONObject conditions = eventTriggers.optJSONObject(ruleSetKey);
                        boolean conditionsMet = allConditionsMet(conditions.optJSONArray("conditions"), attributes);
                        // A CUSTOM event also needs its name to match the rule set's event-name
                        // key, so conditionsMet is reset and only that check can set it again.
                        if (payload.getType() == Payload.EventType.CUSTOM && conditionsMet) {
                            conditionsMet = false;
                            ValueMap customEventData;
                            String eventName;
                            JSONObject customEvents;
                            JSONArray customEventConditions;
                            if ((customEventData = payload.getPayload().getValueMap("customEventData")) != null) {
                                eventName = customEventData.getString("name");
                                ValueMap properties = customEventData.getValueMap("properties");
                                customEvents = conditions.optJSONObject("propertiesContainer");
                                Iterator<String> propertiesEventNames = customEvents.keys();
                                String propertiesEventName;
                                // Only the first key of propertiesContainer is compared with the
                                // event name. If that key matches and has property conditions, the
                                // event must carry properties that satisfy them. With no property
                                // conditions, the name match alone is enough.
                                if (propertiesEventNames.hasNext() && (propertiesEventName = propertiesEventNames.next()).equals(eventName)) {
                                    conditionsMet = true;
                                    customEventConditions = customEvents.optJSONArray(propertiesEventName);
                                    if (customEventConditions != null && customEventConditions.length() > 0) {
                                        conditionsMet = false;
                                        if (properties != null) {
                                            conditionsMet = allConditionsMet(customEventConditions, properties);
                                        }
                                    }
                                }
                            }
                        }

                        if (conditionsMet) {
                            Candidate candidate;
                            // Ordering keys come from engagementPriority; without it the candidate
                            // has no priority and loses to any prioritised match.
                            JSONObject engagementPriority = customEngagementPayload.optJSONObject("engagementPriority");
                            if (engagementPriority == null) {
                                candidate = new Candidate(engagementId);
                            } else {
                                int priorityGroupRank = Integer.MAX_VALUE;
                                int priorityObjectRank = engagementPriority.optInt("rank", Integer.MAX_VALUE);
                                JSONObject priorityGroup = engagementPriority.optJSONObject("priorityGroup");
                                if (priorityGroup != null) {
                                    priorityGroupRank = priorityGroup.optInt("priority", priorityGroupRank);
                                }
                                candidate = new Candidate(engagementId,  priorityGroupRank, priorityObjectRank);
                            }
                            // The first match is taken as is. Later matches, including further
                            // rule sets of the same engagement, replace it only when precedesOver
                            // says so.
                            if (null == retVal || candidate.precedesOver(retVal)) {
                                retVal = candidate;
                            }
                        }
                    }
                }

                Iterator<String> it;
                // Removal waits until iteration over the eventTriggers keys has finished.
                if (expiredKeys.size() > 0) {
                    it = expiredKeys.iterator();
                    while (it.hasNext()) {
                        eventTriggers.remove(it.next());
                    }
                }
            }
        } catch (JSONException jex) {
            // Expired keys gathered so far are not removed on this path.
            return null;
        }

        return null == retVal ? null : retVal.engagementId;
    }

    /**
     * Tests one rule against one attribute value, chosen by the rule's type and operator. Any
     * failure gives false: an attribute of the wrong Java type, a missing value array or an
     * unparsable date. Unknown types and operators also give false. updateEngagements uses it too,
     * to test platform rules against "ANDROID".
     */
    boolean evaluateRule(JSONObject customRule, Object attributeValue) {
        boolean evaluationResult = false;
        try {
            switch (customRule.optString("type")) {
                case "boolean":
                    // The attribute must be a Boolean; optBoolean reads both JSON booleans and the
                    // strings "true" and "false".
                    evaluationResult = customRule.optBoolean("value") == (Boolean)attributeValue;
                    break;
                case "number":
                    // Operators read as "attribute is greaterThan expected". Example: expected 5
                    // and attribute 7 give greaterThan true and smallerThan false. Only Integer
                    // attributes work; a Long or String attribute fails the cast.
                    int expectedNumber = customRule.optInt("value");
                    int attributeNumber = (Integer)attributeValue;
                    switch (customRule.optString("operator")) {
                        case "equals":
                            evaluationResult = expectedNumber == attributeNumber;
                            break;
                        case "notEquals":
                            evaluationResult = expectedNumber != attributeNumber;
                            break;
                        case "greaterThan":
                            evaluationResult = expectedNumber < attributeNumber;
                            break;
                        case "smallerThan":
                            evaluationResult = expectedNumber > attributeNumber;
                            break;
                    }
                    break;
                case "datetime":
                    JSONArray expectedDateTimeArray = customRule.optJSONArray("value");
                    // A String is parsed as a date and a Long is used as epoch milliseconds; any
                    // other type leaves 0, which returns false below.
                    long attributeTimestamp = 0;
                    if (attributeValue instanceof String) {
                        attributeTimestamp = BrasarioUtils.parseDate((String)attributeValue).getTime();
                    } else if (attributeValue instanceof Long) {
                        attributeTimestamp = (long)attributeValue;
                    }

                    // get throws when "value" is missing or empty, so the operators below are
                    // reached only with at least one element.
                    if (attributeTimestamp <= 0 || !(expectedDateTimeArray.get(0) instanceof Object) ) {
                        return evaluationResult;
                    }

                    switch (customRule.optString("operator")) {
                        case "on":
                            evaluationResult = attributeTimestamp == expectedDateTimeArray.optLong(0);
                            break;
                        case "before":
                            evaluationResult = attributeTimestamp < expectedDateTimeArray.optLong(0);
                            break;
                        case "after":
                            evaluationResult = attributeTimestamp > expectedDateTimeArray.optLong(0);
                            break;
                        case "between":
                            long rangeStart = expectedDateTimeArray.optLong(0);
                            long rangeEnd = expectedDateTimeArray.optLong(1);
                            // Both bounds are exclusive: a timestamp equal to rangeStart or
                            // rangeEnd does not count as between.
                            evaluationResult = rangeStart < attributeTimestamp && attributeTimestamp < rangeEnd;
                            break;
                        case "moreThan":
                            // moreThan N means older than N days before now; lessThan N means
                            // within the last N days. Example: N = 7 puts the cut-off at now minus
                            // 604,800,000 ms. DAY_IN_MILLIS is a long, so the product is computed
                            // in long arithmetic.
                            evaluationResult = attributeTimestamp < clock.now() - (expectedDateTimeArray.optInt(0) * DateUtils.DAY_IN_MILLIS);
                            break;
                        case "lessThan":
                            evaluationResult = attributeTimestamp > clock.now() - (expectedDateTimeArray.optInt(0) * DateUtils.DAY_IN_MILLIS);
                            break;
                        case "exactly":
                            // exactly N accepts timestamps strictly between N+1 and N days ago.
                            // Example: N = 2 keeps values older than two days but newer than three
                            // days.
                            long lessThanRound = clock.now() - ((expectedDateTimeArray.optInt(0) + 1) * DateUtils.DAY_IN_MILLIS);
                            long moreThanRound = clock.now() - (expectedDateTimeArray.optInt(0) * DateUtils.DAY_IN_MILLIS);
                            evaluationResult = attributeTimestamp > lessThanRound && attributeTimestamp < moreThanRound;
                            break;
                    }
                    break;
                case "positiveMultiValueSelector":
                case "string":
                    JSONArray expectedArray = customRule.optJSONArray("value");
                    // A non-String attribute fails this cast and gives false; a null attribute
                    // passes the cast.
                    String attributeString = (String)attributeValue;
                    // With a non-empty value array, positive operators are true when any element
                    // matches and negated ones only when none do. The break below then skips
                    // isEmpty and isNotEmpty. An empty array makes get throw, giving false.
                    if (expectedArray != null && expectedArray.get(0) instanceof Object) {
                        switch (customRule.optString("operator")) {
                            case "is":
                            case "in":
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (expectedArray.optString(l).equals(attributeString)) {
                                        evaluationResult = true;
                                        break;
                                    }
                                }
                                break;
                            case "startsWith":
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    // A null attribute throws here and in the other string-method
                                    // loops, giving false. "is" and "isNot" compare with equals,
                                    // so with null they give false and true without throwing.
                                    if (attributeString.startsWith(expectedArray.optString(l))) {
                                        evaluationResult = true;
                                        break;
                                    }
                                }
                                break;
                            case "endsWith":
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (attributeString.endsWith(expectedArray.optString(l))) {
                                        evaluationResult = true;
                                        break;
                                    }
                                }
                                break;
                            case "contains":
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (attributeString.contains(expectedArray.optString(l))) {
                                        evaluationResult = true;
                                        break;
                                    }
                                }
                                break;
                            case "isNot":
                                evaluationResult = true;
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (expectedArray.optString(l).equals(attributeString)) {
                                        evaluationResult = false;
                                        break;
                                    }
                                }
                                break;
                            case "notStartsWith":
                                evaluationResult = true;
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (attributeString.startsWith(expectedArray.optString(l))) {
                                        evaluationResult = false;
                                        break;
                                    }
                                }
                                break;
                            case "notEndsWith":
                                evaluationResult = true;
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (attributeString.endsWith(expectedArray.optString(l))) {
                                        evaluationResult = false;
                                        break;
                                    }
                                }
                                break;
                            case "notContains":
                                evaluationResult = true;
                                for (int l = 0; l < expectedArray.length(); l++) {
                                    if (attributeString.contains(expectedArray.optString(l))) {
                                        evaluationResult = false;
                                        break;
                                    }
                                }
                                break;
                        }
                        break;
                    }

                    // Reached only when "value" is not an array, so these operators suit rules
                    // without a value list. A null attribute counts as empty here, though
                    // allConditionsMet never passes one.
                    switch (customRule.optString("operator")) {
                        case "isEmpty":
                            evaluationResult = attributeString == null || attributeString.length() == 0;
                            break;
                        case "isNotEmpty":
                            evaluationResult = attributeString != null && attributeString.length() > 0;
                            break;
                    }
                    break;
            }
        } catch (Exception evaluationException) {
            return false;
        }

        return evaluationResult;
    }
}
