/*
 * Holds an account's profile as string-keyed entries in a ValueMap, with a typed put/get pair for
 * each field. Each putX writes one key through putValue and returns this so calls can be chained,
 * and the matching getter reads the same key back through ValueMap's typed accessors. Some keys
 * differ from the method names, so code that reads the raw map must use the stored keys, not the
 * accessor names. An instance starts either from an id, through the public constructor, or from a
 * ready map, through the package-private constructor that unmodifiableCopy uses.
 */
package com.brasario.px.mobile;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Account extends ValueMap {
    /**
     * Overridden to narrow the return type to Account, so a chain that starts with putValue can
     * still call the Account setters.
     */
    @Override
    public Account putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    /**
     * Copies the current entries into a new LinkedHashMap, which keeps their insertion order, and
     * wraps it read-only before passing it to the map constructor. Later puts on this Account
     * don't change that snapshot, but values such as the customAttributes map are shared, not
     * copied.
     */
    public Account unmodifiableCopy() {
        return new Account(Collections.unmodifiableMap(new LinkedHashMap<>(this)));
    }

    public String id() {
        return getString("id");
    }

    public Account putName(String name) {
        putValue("name", name);
        return this;
    }

    public String name() {
        return getString("name");
    }

    public Account putSubscriptionId(String subscriptionId) {
        // Stored under trackedSubscriptionId, the key subscriptionId() reads, so raw-map readers
        // must look there rather than under subscriptionId.
        putValue("trackedSubscriptionId", subscriptionId);
        return this;
    }

    public String subscriptionId() {
        return getString("trackedSubscriptionId");
    }

    public Account putIndustry(String industry) {
        putValue("industry", industry);
        return this;
    }

    public String industry() {
        return getString("industry");
    }

    public Account putEmployees(long employees) {
        // Boxed as a Long; employees() reads it with 0L as the default argument.
        putValue("numberOfEmployees", Long.valueOf(employees));
        return this;
    }

    public long employees() {
        return getLong("numberOfEmployees", 0L);
    }

    public Account putSicCode(String sicCode) {
        putValue("sicCode", sicCode);
        return this;
    }

    public String sicCode() {
        return getString("sicCode");
    }

    public Account putNaicsCode(String naicsCode) {
        putValue("naicsCode", naicsCode);
        return this;
    }

    public String naicsCode() {
        return getString("naicsCode");
    }

    public Account putWebsite(String website) {
        putValue("website", website);
        return this;
    }

    public String website() {
        return getString("website");
    }

    public Account putPlan(String plan) {
        putValue("plan", plan);
        return this;
    }

    public String plan() {
        return getString("plan");
    }

    public Account putSfdcContactId(String sfdcContactId) {
        // Kept under sfdcId, while User stores its field of the same name under sfdcContactId.
        putValue("sfdcId", sfdcContactId);
        return this;
    }

    public String sfdcContactId() {
        return getString("sfdcId");
    }

    public Account putCountryCode(String countryCode) {
        putValue("countryCode", countryCode);
        return this;
    }

    public String countryCode() {
        return getString("countryCode");
    }

    public Account putCountryName(String countryName) {
        putValue("countryName", countryName);
        return this;
    }

    public String countryName() {
        return getString("countryName");
    }

    public Account putStateCode(String stateCode) {
        putValue("stateCode", stateCode);
        return this;
    }

    public String stateCode() {
        return getString("stateCode");
    }

    public Account putStateName(String stateName) {
        putValue("stateName", stateName);
        return this;
    }

    public String stateName() {
        return getString("stateName");
    }

    public Account putCity(String city) {
        putValue("city", city);
        return this;
    }

    public String city() {
        return getString("city");
    }

    public Account putStreet(String street) {
        putValue("street", street);
        return this;
    }

    public String street() {
        return getString("street");
    }

    public Account putContinent(String continent) {
        putValue("continent", continent);
        return this;
    }

    public String continent() {
        return getString("continent");
    }

    public Account putPostalCode(String postalCode) {
        putValue("postalCode", postalCode);
        return this;
    }

    public String postalCode() {
        return getString("postalCode");
    }

    public Account putRegionName(String regionName) {
        putValue("regionName", regionName);
        return this;
    }

    public String regionName() {
        return getString("regionName");
    }

    public Account putTimeZone(String timeZone) {
        putValue("timeZone", timeZone);
        return this;
    }

    public String timeZone() {
        return getString("timeZone");
    }

    public Account putLatitude(double latitude) {
        // Latitude and longitude are boxed as Double and read back with a 0.0 default, so a stored
        // 0.0 and the default look the same to callers.
        putValue("latitude", Double.valueOf(latitude));
        return this;
    }

    public double latitude() {
        return getDouble("latitude", 0.0d);
    }

    public Account putLongitude(double longitude) {
        putValue("longitude", Double.valueOf(longitude));
        return this;
    }

    public double longitude() {
        return getDouble("longitude", 0.0d);
    }

    public Account putCustomAttributes(Map<String, Object> customAttributes) {
        // The caller's map is passed to putValue as is; unlike ScreenEventData.putProperties, no
        // copy or read-only wrap is made here.
        putValue("customAttributes", customAttributes);
        return this;
    }

    public Map<String, Object> customAttributes() {
        return getValueMap("customAttributes");
    }

    Account(Map<String, Object> properties) {
        super(properties);
    }

    public Account(String id) {
        // The id goes under the key that id() reads, and there is no putId setter, so this
        // constructor is where the id gets set.
        putValue("id", id);
    }
}
