/*
 * Tests EngagementRuleEngine against a clock the test controls. Engagement payloads, written as
 * single-quoted JSON, go through updateEngagements into one shared root object. The tests then
 * check its "triggers" map, keyed by event type, and its "metaData" map, keyed by engagement id,
 * and ask getEligibleEngagementId which engagement an event selects. The field now is the time the
 * engine reads, so a test moves time by changing it. The last two tests call evaluateRule for each
 * type and operator pair, and EngagementEligibility.isIneligible for repeat-frequency scopes.
 */
package com.brasario.px.mobile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngagementRuleEngineTest {
    /**
     * HOME matches screen events whose screenName is Home. CART matches custom events named Cart
     * whose amount property is greater than 50.
     */
    private static final String HOME = "{'id':'screenEvents','rules':[{'id':'screenName','type':'string','operator':'is','value':['Home']}]}";
    private static final String CART = "{'id':'customEvents','rules':[{'id':'aptrinsicInternalEventName','value':'Cart'},"
            + "{'id':'amount','type':'number','operator':'greaterThan','value':50}]}";
    /**
     * Logging is switched off so the tests print nothing.
     */
    private final Logger logger = Logger.with(LogLevel.NONE);
    /**
     * Starts at 1,000,000 ms, so an engagement fetched before any change records an arrivalTime of
     * 1_000_000, as the sync test expects.
     */
    private long now = 1_000_000L;
    /**
     * The anonymous Clock reads the field on each call, so a later change to now is seen by the
     * engine without rebuilding it.
     */
    private final EngagementRuleEngine engine = new EngagementRuleEngine(new Clock() {
        @Override
        long now() {
            return now;
        }
    });
    /**
     * Shared by all engine calls in a test: the engine writes "triggers" and "metaData" into it,
     * and tests write "history" into it to stand for past views.
     */
    private final JSONObject root = new JSONObject();

    private static JSONObject json(String text) throws JSONException {
        // Turns every single quote into a double quote so JSON can be written in Java strings
        // without escapes. A value holding an apostrophe would therefore break.
        return new JSONObject(text.replace('\'', '"'));
    }

    /** An engagement payload with its rule sets and more keys (such as ",'ttl':60" for the wrapper's fields). */
    private static JSONObject payload(String id, String version, String ruleSets, String more) throws JSONException {
        // more is appended inside the outer object, so it must be empty or start with a comma.
        // ruleEngineVersion is always 0.1 here; the first test sets 0.2 to show such a payload is
        // left out.
        return json("{'engagementId':'" + id + "','engagementVersion':'" + version + "','ruleEngineVersion':'0.1',"
                + "'content':{'id':'c'},'rules':{'ruleSets':[" + ruleSets + "]}" + more + "}");
    }

    private void fetched(JSONObject... payloads) throws JSONException {
        JSONArray engagements = new JSONArray();
        // Each payload is wrapped as engagementPayload with the wrapper's ttl copied from the
        // payload's own ttl (optLong gives 0 when it has none). The null last argument means no
        // engagements are deleted.
        for (JSONObject payload : payloads) engagements.put(new JSONObject().put("engagementPayload", payload).put("ttl", payload.optLong("ttl")));
        engine.updateEngagements(logger, engagements, root, null);
    }

    private JSONObject triggers(String type) {
        // Precondition: a fetch has already created root's "triggers"; otherwise optJSONObject
        // returns null and the chained call fails.
        return root.optJSONObject("triggers").optJSONObject(type);
    }

    private String eligible(Payload.PayloadBuilder<?, ?> builder, boolean canView) {
        // Every event gets visitor v and session s, and s is also passed as the current session.
        // History stored under s therefore counts as a view in this session.
        return engine.getEligibleEngagementId(logger, builder.withVisitorId("v").withSessionId("s").build(), root, "s", canView);
    }

    private static ScreenPayload.ScreenPayloadBuilder screen(String name) {
        return new ScreenPayload.ScreenPayloadBuilder().screenEventData(new ScreenEventData(name));
    }

    private static CustomEvent.Builder cart(String name, int amount) {
        // Only the amount property is set; the first argument is the event name that the Cart rule
        // checks.
        Map<String, Object> properties = new HashMap<>();
        properties.put("amount", amount);
        return new CustomEvent.Builder(name).withProperties(properties);
    }

    @Test
    public void updateFilesRuleSetsByEventTypeAndLeavesOutOtherPlatformsAndEngineVersions() throws Exception {
        // Five payloads: home carries the same screen rule set twice, cart has a custom rule set,
        // opened has an APP_OPENED type rule, ios targets the IOS platform, and old is moved to
        // rule engine version 0.2.
        fetched(payload("home", "1", HOME + "," + HOME, ""), payload("cart", "1", CART, ""),
                payload("opened", "1", "{'id':'x','rules':[{'id':'type','value':'APP_OPENED'}]}", ""),
                payload("ios", "1", "{'id':'screenEvents','rules':[{'id':'platform','type':'string','operator':'is','value':['IOS']}]}", ""),
                payload("old", "1", HOME, "").put("ruleEngineVersion", "0.2"));
        // A second rule set of one engagement is filed under the id with a $_1 suffix, so home
        // gets two SCREEN triggers.
        assertEquals("[\"home\",\"home$_1\"]", triggers("SCREEN").names().toString());
        // For custom events, the rule on the event name becomes a key under propertiesContainer,
        // and the remaining property rules (here amount) are listed under it.
        assertEquals("amount", triggers("CUSTOM").getJSONObject("cart").getJSONObject("propertiesContainer").getJSONArray("Cart").getJSONObject(0).getString("id"));
        // The APP_OPENED trigger is expected to carry a fromBackground condition first.
        assertEquals("fromBackground", triggers("APP_OPENED").getJSONObject("opened").getJSONArray("conditions").getJSONObject(0).getString("id"));
        // The ios engagement is still stored in metaData; the payload with engine version 0.2 is
        // not stored at all.
        assertTrue(root.getJSONObject("metaData").has("ios"));
        assertFalse(root.getJSONObject("metaData").has("old"));
    }

    @Test
    public void syncReplacesUpdatedPayloadsKeepingTheirArrivalAndRemovesDeletedOnes() throws Exception {
        fetched(payload("home", "1", HOME + "," + HOME, ""), payload("cart", "1", CART, ""));
        now += 5000;
        // At now plus 5000 ms, home arrives again as version 2 with one rule set, and cart is
        // named in the deletion list.
        engine.updateEngagements(logger, new JSONArray().put(payload("home", "2", HOME, "")), root, new JSONArray().put("cart"));
        JSONObject home = root.getJSONObject("metaData").getJSONObject("home");
        // arrivalTime stays at the first fetch's 1,000,000 and not 1,005,000; the update replaces
        // the payload but keeps its arrival.
        assertEquals(1_000_000L, home.getLong("arrivalTime"));
        assertEquals("2", home.getJSONObject("engagement").getJSONObject("engagementPayload").getString("engagementVersion"));
        // Version 2 has a single rule set, so the home$_1 trigger from version 1 is removed.
        assertEquals("[\"home\"]", triggers("SCREEN").names().toString());
        assertFalse(root.getJSONObject("metaData").has("cart"));
        // names() gives null for an empty JSONObject: the CUSTOM map remains but no longer holds
        // cart.
        assertNull(triggers("CUSTOM").names());
    }

    @Test
    public void eligibilityFollowsRulesFrequencyThrottlingTtlAndPriority() throws Exception {
        // home may be shown once per session; cart has a ttl of 60 seconds.
        fetched(payload("home", "1", HOME, ",'qualificationScope':{'type':'ONCE_PER_SESSION'}"), payload("cart", "1", CART, ",'ttl':60"));
        assertEquals("home", eligible(screen("Home"), true));
        assertNull(eligible(screen("Cart"), true));
        // 80 is greater than 50, so cart qualifies.
        assertEquals("cart", eligible(cart("Cart", 80), true));
        assertNull(eligible(cart("Cart", 20), true));
        // An event without an amount property does not satisfy the amount rule.
        assertNull(eligible(new CustomEvent.Builder("Cart"), true));
        // The event name must be exactly Cart.
        assertNull(eligible(cart("Other", 80), true));
        // throttled: only engagements that ignore throttling go on
        assertNull(eligible(screen("Home"), false));
        // frequency: once per session, so a view in another session does not count
        root.put("history", json("{'home':{'other':[1]}}"));
        assertEquals("home", eligible(screen("Home"), true));
        root.put("history", json("{'home':{'s':[1]}}"));
        assertNull(eligible(screen("Home"), true));
        // ttl (seconds) over: skipped and its trigger dropped
        now += 61_000;
        assertNull(eligible(cart("Cart", 80), true));
        assertFalse(triggers("CUSTOM").has("cart"));
        // priority: the lower priority number wins, then the lower rank
        root.put("history", new JSONObject());
        // p1 and p1b share priority 1 and beat p2's priority 2. Between them, p1b's rank 2 beats
        // p1's rank 5. Only p1 ignores throttling.
        fetched(payload("p2", "1", HOME, ",'engagementPriority':{'rank':1,'priorityGroup':{'priority':2}}"),
                payload("p1", "1", HOME, ",'engagementPriority':{'rank':5,'priorityGroup':{'priority':1}},'ignoreThrottling':true"),
                payload("p1b", "1", HOME, ",'engagementPriority':{'rank':2,'priorityGroup':{'priority':1}}"));
        // Not throttled: priority 1 first, then the lower rank, gives p1b.
        assertEquals("p1b", eligible(screen("Home"), true));
        // Throttled: only p1 may go on, so it is chosen despite its higher rank.
        assertEquals("p1", eligible(screen("Home"), false));
    }

    @Test
    public void rulesCompareByTypeAndOperator() throws Exception {
        // Each case holds the rule type, the operator, the rule's value as JSON, the attribute
        // text and the expected result.
        String[][] cases = {
                {"string", "is", "['a','b']", "b", "true"}, {"string", "in", "['a']", "c", "false"},
                {"string", "startsWith", "['Ho']", "Home", "true"}, {"string", "endsWith", "['me']", "Home", "true"},
                {"string", "contains", "['om']", "Home", "true"}, {"string", "isNot", "['Home']", "Home", "false"},
                {"string", "notStartsWith", "['X']", "Home", "true"}, {"string", "notEndsWith", "['me']", "Home", "false"},
                {"string", "notContains", "['z']", "Home", "true"}, {"string", "isEmpty", "null", "", "true"},
                {"string", "isNotEmpty", "null", "", "false"}, {"string", "isEmpty", "['a']", "", "false"},
                {"number", "equals", "5", "5", "true"}, {"number", "notEquals", "5", "5", "false"},
                {"number", "greaterThan", "5", "6", "true"}, {"number", "smallerThan", "5", "6", "false"},
                {"boolean", "equals", "false", "false", "true"}, {"unknown", "is", "['a']", "a", "false"},
                {"datetime", "on", "[1000]", "1000", "true"}, {"datetime", "before", "[1000]", "999", "true"},
                {"datetime", "after", "[1000]", "1000", "false"}, {"datetime", "between", "[1000,2000]", "1500", "true"},
                {"datetime", "moreThan", "[3]", "1", "false"}, {"datetime", "lessThan", "[3]", "900000", "true"},
                {"datetime", "exactly", "[2]", "900000", "true"}, {"datetime", "before", "[946684800001]", "2000-01-01T00:00:00.000+0000", "true"},
        };
        // 3 days, or 259,200,000 ms; the datetime cases that count in days (moreThan, lessThan,
        // exactly) are judged against this time.
        now = 3 * 86_400_000L;
        for (String[] c : cases) {
            // The attribute becomes an Integer for number and a Boolean for boolean. For datetime
            // it becomes a Long, unless the text contains T, in which case it stays an ISO string.
            // Every other case keeps the string.
            Object attribute = c[0].equals("number") ? (Object) Integer.valueOf(c[3]) : c[0].equals("boolean") ? (Object) Boolean.valueOf(c[3])
                    : c[0].equals("datetime") && !c[3].contains("T") ? (Object) Long.valueOf(c[3]) : c[3];
            JSONObject rule = json("{'type':'" + c[0] + "','operator':'" + c[1] + "','value':" + c[2] + "}");
            // The message is the whole case joined by spaces, so a failure names the case that
            // failed.
            assertEquals(String.join(" ", c), Boolean.valueOf(c[4]), engine.evaluateRule(rule, attribute));
        }
        // A number rule does not match the string "5": the attribute is not converted from text.
        assertFalse(engine.evaluateRule(json("{'type':'number','operator':'equals','value':5}"), "5"));
    }

    @Test
    public void repeatFrequencyHoldsBackUntilItsWaitAndWindowPass() throws Exception {
        // The scope allows one view per session, needs at least one hour between attempts, repeats
        // every day, continues after completion and allows at most two recurrences.
        JSONObject scope = json("{'maxCrossSessionViews':1,'minimumWaitBetweenAttemptsValue':1,'minimumWaitBetweenAttemptsUnit':'HOURS',"
                + "'repeatValue':1,'repeatUnits':'DAYS','onComplete':'CONTINUE','maxTotalRecurrences':2}");
        long hour = 3_600_000L, day = 24 * hour;
        // A missing view history with an empty scope is ineligible for IN_APP_DIALOG. With this
        // scope, a SURVEY that was never seen is eligible.
        assertTrue(EngagementEligibility.isIneligible(null, json("{}"), now, "IN_APP_DIALOG"));
        assertFalse(EngagementEligibility.isIneligible(null, scope, now, "SURVEY"));
        // Session s saw the engagement at time 0, and one view is counted in the session.
        JSONObject views = json("{'s':[0],'sessionViewsCount':1}");
        // Half an hour is still inside the one-hour wait.
        assertTrue(EngagementEligibility.isIneligible(views, scope, hour / 2, "SURVEY"));
        // At two hours the wait has passed, but the one-day repeat window has not.
        assertTrue(EngagementEligibility.isIneligible(views, scope, 2 * hour, "SURVEY"));
        // At one day the engagement is eligible again, and the call updates views: recurringCount
        // becomes 1 and sessionViewsCount is reset to 0.
        assertFalse(EngagementEligibility.isIneligible(views, scope, day, "SURVEY"));
        assertEquals(1, views.getInt("recurringCount"));
        assertEquals(0, views.getInt("sessionViewsCount"));
        // With one recurrence already recorded and a view counted, it stays ineligible at one day.
        assertTrue(EngagementEligibility.isIneligible(json("{'s':[0],'sessionViewsCount':1,'recurringCount':1}"), scope, day, "SURVEY"));
        // a month is 30 days
        JSONObject monthly = json(scope.toString().replace("DAYS", "MONTHS"));
        // With MONTHS, 29 days is still inside the 30-day window, and 31 days is past it.
        assertTrue(EngagementEligibility.isIneligible(json("{'s':[0],'sessionViewsCount':1}"), monthly, 29 * day, "SURVEY"));
        assertFalse(EngagementEligibility.isIneligible(json("{'s':[0],'sessionViewsCount':1}"), monthly, 31 * day, "SURVEY"));
        // With onComplete QUIT, a completed engagement stays ineligible even though no view is
        // counted.
        assertTrue(EngagementEligibility.isIneligible(json("{'s':[0],'sessionViewsCount':0,'engagementCompleted':true}"),
                json(scope.toString().replace("CONTINUE", "QUIT")), 2 * hour, "SURVEY"));
    }
}
