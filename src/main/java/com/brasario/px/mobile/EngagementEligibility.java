package com.brasario.px.mobile;

import android.text.format.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EngagementEligibility {

    /**
     * Applies an engagement's frequency and recurrence settings to its stored view history.
     *
     * @param sessionViews Stored view timestamps and counters of the engagement, or null if none are stored.
     * @param engagement   Engagement configuration data containing all the settings.
     * @param timestamp    current timestamp
     * @param engagementFlowType  type of the engagement
     * @return false if the frequency and recurrence checks allow showing the engagement, true otherwise.
     */
    static boolean isIneligible(JSONObject sessionViews, JSONObject engagement, long timestamp, String engagementFlowType) {
        // Any exception, including get(0) on an empty timestamp list or a mistyped setting, ends
        // in true and keeps the engagement hidden.
        try {
            // Frequency and recurrence limits not configured
            if(!hasRequiredKeys(engagement)) return true;

            // No stored views for this engagement
            if(sessionViews == null) return false;

            FrequencyConfig config = new FrequencyConfig(engagement, engagementFlowType);
            boolean completed = sessionViews.optBoolean("engagementCompleted");

            //collect all stored view timestamps, newest first
            ArrayList<Long> viewsTimeStamp = collectSessionTimes(sessionViews);
            int recurrenceCount = sessionViews.optInt("recurringCount", 0);
            int sessionViewsCount = sessionViews.optInt("sessionViewsCount", 0);

            //If repeat window has passed since last view & either engagement completed or max views reached
            boolean isRepeatWindow = (timestamp - viewsTimeStamp.get(0)) >= config.repeatWindowMillis &&
                    (completed || sessionViewsCount >= config.maxCrossSessionViews);
            //Increase recurrence count and reset cross session view count when repeat window has passed
            if(isRepeatWindow){
                // The counters are written back into sessionViews, so the caller sees the raised
                // recurrence count and the reset view count.
                recurrenceCount++;
                sessionViews.put("recurringCount", recurrenceCount);
                sessionViewsCount = 0;
                sessionViews.put("sessionViewsCount", sessionViewsCount);
            }

            // Max total recurrences exceeded
            if (config.maxTotalRecurrences != null && recurrenceCount >= config.maxTotalRecurrences) {
                // The count raised above already counts here: with a limit of 2 and a stored count
                // of 1, a passed window makes it 2 and blocks.
                return true;
            }

            // Too soon since last view check --> minimum wait check
            if((timestamp - viewsTimeStamp.get(0)) < config.minWaitMillis && sessionViewsCount > 0)
                return true;

            //If Engagement completed
            if (completed){
                // onComplete=QUIT
                if (config.quitOnComplete) return true;
                // A completed engagement stays hidden until a full repeat window has passed since
                // the newest view.
                if ((timestamp - viewsTimeStamp.get(0)) < config.repeatWindowMillis) return true;
                // Repeat window passed, allow re-show
                sessionViews.put("engagementCompleted", false);
            }

            // If in-session views less than max , show engagement
            if (sessionViewsCount < config.maxCrossSessionViews) return false;
            // In-app dialogs are not held back by the repeat window here
            if(engagementFlowType.equals("IN_APP_DIALOG")) return false;
            // If Repeat window is passed , show engagement
            return (timestamp - viewsTimeStamp.get(0)) < config.repeatWindowMillis;
        } catch (Exception ignored) {return true;}
    }

    /**
     * Reads the frequency settings; a missing or mistyped key throws JSONException.
     */
    private static class FrequencyConfig {
        final int maxCrossSessionViews;
        final long repeatWindowMillis;
        long minWaitMillis;
        final Integer maxTotalRecurrences;
        final boolean quitOnComplete;

        FrequencyConfig(JSONObject frequency, String engagementFlowType) throws JSONException {
            maxCrossSessionViews = frequency.getInt("maxCrossSessionViews");

            int minWaitValue = frequency.getInt("minimumWaitBetweenAttemptsValue");
            String minWaitUnit = frequency.getString("minimumWaitBetweenAttemptsUnit");
            // A long times an int, e.g. 2 DAYS gives 172,800,000 ms. An unknown unit gives 0, so
            // no wait applies.
            minWaitMillis = unitToMillis(minWaitUnit) * minWaitValue;

            int repeatValue = frequency.getInt("repeatValue");
            String repeatUnit = frequency.getString("repeatUnits");
            repeatWindowMillis = unitToMillis(repeatUnit) * repeatValue;

            quitOnComplete = frequency.getString("onComplete").equals("QUIT");
            // Null means there is no limit on recurrences.
            maxTotalRecurrences = frequency.has("maxTotalRecurrences")
                    ? frequency.getInt("maxTotalRecurrences")
                    : null;

            // In-app dialogs use the repeat window as their minimum wait, so the minimum-wait
            // check holds them back in place of the final repeat-window check.
            if(engagementFlowType.equals("IN_APP_DIALOG"))
                minWaitMillis = repeatWindowMillis;
        }

        private static long unitToMillis(String unit) {
            return switch (unit) {
                case "HOURS" -> DateUtils.HOUR_IN_MILLIS;
                case "DAYS" -> DateUtils.DAY_IN_MILLIS;
                case "WEEKS" -> DateUtils.WEEK_IN_MILLIS;
                case "MONTHS" -> 2592000000L;
                case "MINUTES" -> DateUtils.MINUTE_IN_MILLIS;
                // Unknown or differently cased units map to 0, which turns the matching window
                // off.
                default -> 0L;
            };
        }

    }

    private static boolean hasRequiredKeys(JSONObject configKeys) {
        return configKeys != null &&
        configKeys.has("maxCrossSessionViews") &&
        configKeys.has("minimumWaitBetweenAttemptsValue") &&
        configKeys.has("minimumWaitBetweenAttemptsUnit") &&
        configKeys.has("repeatValue") &&
        configKeys.has("repeatUnits") &&
        configKeys.has("onComplete");
    }

    private static ArrayList<Long> collectSessionTimes(JSONObject engagementResults) {
        ArrayList<Long> viewsTimeStamp = new ArrayList<>();
        try {
            Iterator<String> keys = engagementResults.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Any array under any other key is read as view timestamps; boolean and numeric
                // entries give no array and are skipped.
                if (key.equals("engagementCompleted")) continue;
                JSONArray array = engagementResults.optJSONArray(key);
                if (array != null) {
                    for (int i = 0; i < array.length(); i++)
                        viewsTimeStamp.add(array.getLong(i));
                }
            }
            // An ascending sort and then a reverse put the newest timestamp at index 0.
            Collections.sort(viewsTimeStamp);
            Collections.reverse(viewsTimeStamp);
        } catch (JSONException ignored) {}
        return viewsTimeStamp;
    }
}
