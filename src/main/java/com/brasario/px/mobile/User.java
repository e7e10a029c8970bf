/*
 * Holds a user's identity and profile as string-keyed entries in a ValueMap, with chainable put
 * methods and typed getters for each field. The public constructor stores the identify id, and the
 * package-private map constructor backs unmodifiableCopy. Dates are stored as epoch milliseconds
 * whether they arrive as a Date, an ISO 8601 string or a long, and are rebuilt as a Date on read,
 * with 0 meaning unset. Several fields live under keys that differ from their method names, such
 * as ide, usem and continent, so code that reads the raw map must use those keys.
 */
package com.brasario.px.mobile;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class User extends ValueMap {

    /**
     * Maps a gender to the string stored under the gender key. NOT_SET carries an empty string and
     * is never stored, because putGender removes the key for it.
     */
    public enum Gender {
        NOT_SET(""),
        MALE("MALE"),
        FEMALE("FEMALE"),
        OTHER("OTHER");
        
        private final String value;

        Gender(String value) {
            this.value = value;
        }

        public static Gender getGender(String value) {
            // Matching is exact and case-sensitive: "FEMALE" gives FEMALE, but "female", "", null
            // or any other text falls through to NOT_SET.
            if (MALE.value.equals(value)) {
                return MALE;
            }
            if (FEMALE.value.equals(value)) {
                return FEMALE;
            }
            if (OTHER.value.equals(value)) {
                return OTHER;
            }
            return NOT_SET;
        }
    }

    @Override
    public User putValue(String key, Object value) {
        super.putValue(key, value);
        return this;
    }

    @Override
    public void putAll(Map<? extends String, ?> toCopy) {
        // A plain "email" entry is also stored under the email key
        if (toCopy.get("email") != null && (toCopy.get("email") instanceof String)) {
            putEmail((String) toCopy.get("email"));
        }
        // super.putAll runs after putEmail, so if toCopy holds both email and usem, the usem entry
        // wins. toCopy must not be null, since get is called on it first.
        super.putAll(toCopy);
    }

    public User unmodifiableCopy() {
        // Uses the same snapshot pattern as Account: a fresh LinkedHashMap keeps the insertion
        // order and is wrapped read-only before it reaches the map constructor, and later puts on
        // this User don't change it.
        return new User(Collections.unmodifiableMap(new LinkedHashMap<>(this)));
    }

    public String identifyId() {
        // Reads the ide key set by the public constructor; there is no setter for it.
        return getString("ide");
    }

    public User putIdentifyIdHash(String hash) {
        putValue("userHash", hash);
        return this;
    }

    public String identifyIdHash() {
        return getString("userHash");
    }

    public User putRole(String role) {
        putValue("role", role);
        return this;
    }

    public String role() {
        return getString("role");
    }

    public User putSignUpDate(Date date) {
        // A null Date leaves any existing signUpDate untouched rather than clearing it. The stored
        // value is the Date's epoch milliseconds, boxed as a Long.
        if (date != null) {
            putValue("signUpDate", date.getTime());
        }
        return this;
    }

    public User putSignUpDate(String iso8601Date) {
        if (iso8601Date != null) {
            // The string is parsed with parseDate and reduced to epoch milliseconds, so signUpDate
            // keeps one numeric form whichever overload set it.
            putValue("signUpDate", BrasarioUtils.parseDate(iso8601Date).getTime());
        }
        return this;
    }

    public User putSignUpDate(long epochTimestamp) {
        return putValue("signUpDate", epochTimestamp);
    }

    public Date signUpDate() {
        long time = getLong("signUpDate", 0L);
        // 0 doubles as the unset marker, so a date at exactly the epoch, as set by
        // putSignUpDate(0L), reads back as null, the same as a missing key.
        if (time == 0) {
            return null;
        }
        // Calendar only rebuilds the instant: setTimeInMillis(time) followed by getTime() yields a
        // Date with the same milliseconds. For example, 86400000 gives one day after the epoch.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.getTime();
    }

    public User putSubscriptionId(String subscriptionId) {
        putValue("subscriptionId", subscriptionId);
        return this;
    }

    public String subscriptionId() {
        return getString("subscriptionId");
    }

    public User putAccountId(String accountId) {
        putValue("accountId", accountId);
        return this;
    }

    public String accountId() {
        return getString("accountId");
    }

    public User putFirstVisitDate(Date date) {
        if (date != null) {
            putValue("firstVisitDate", date.getTime());
        }
        return this;
    }

    public User putFirstVisitDate(String iso8601Date) {
        if (iso8601Date != null) {
            putValue("firstVisitDate", BrasarioUtils.parseDate(iso8601Date).getTime());
        }
        return this;
    }

    public User putFirstVisitDate(long epochTimestamp) {
        return putValue("firstVisitDate", epochTimestamp);
    }

    public Date firstVisitDate() {
        long time = getLong("firstVisitDate", 0L);
        // Same rule as signUpDate: 0 means unset and returns null.
        if (time == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.getTime();
    }

    public User putLeadDate(Date date) {
        if (date != null) {
            putValue("leadDate", date.getTime());
        }
        return this;
    }

    public User putLeadDate(String iso8601Date) {
        if (iso8601Date != null) {
            putValue("leadDate", BrasarioUtils.parseDate(iso8601Date).getTime());
        }
        return this;
    }

    public User putLeadDate(long epochTimestamp) {
        return putValue("leadDate", epochTimestamp);
    }

    public Date leadDate() {
        long time = getLong("leadDate", 0L);
        // Same rule as signUpDate: 0 means unset and returns null.
        if (time == 0) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.getTime();
    }

    public User putScore(int score) {
        // Boxed as an Integer; score() reads it with 0 as the default.
        putValue("score", score);
        return this;
    }

    public int score() {
        return getInt("score", 0);
    }

    public User putSfdcContactId(String sfdcId) {
        // Stored under sfdcContactId, while Account keeps its field of the same name under sfdcId.
        putValue("sfdcContactId", sfdcId);
        return this;
    }

    public String sfdcContactId() {
        return getString("sfdcContactId");
    }

    public User putRegionName(String regionName) {
        putValue("regionName", regionName);
        return this;
    }

    public String regionName() {
        return getString("regionName");
    }

    public User putTimeZone(String timeZone) {
        putValue("timeZone", timeZone);
        return this;
    }

    public String timeZone() {
        return getString("timeZone");
    }

    public User putLatitude(double latitude) {
        putValue("latitude", Double.valueOf(latitude));
        return this;
    }

    public double latitude() {
        return getDouble("latitude", 0.0d);
    }

    public User putLongitude(double longitude) {
        putValue("longitude", Double.valueOf(longitude));
        return this;
    }

    public double longitude() {
        return getDouble("longitude", 0.0d);
    }

    public User putOrganizationName(String name) {
        putValue("organization", name);
        return this;
    }

    public String organizationName() {
        return getString("organization");
    }

    public User putOrganizationEmployees(String organizationEmployees) {
        putValue("organizationEmployees", organizationEmployees);
        return this;
    }

    public String organizationEmployees() {
        return getString("organizationEmployees");
    }

    public User putOrganizationRevenue(String organizationRevenue) {
        putValue("organizationRevenue", organizationRevenue);
        return this;
    }

    public String organizationRevenue() {
        return getString("organizationRevenue");
    }

    public User putOrganizationIndustry(String organizationIndustry) {
        putValue("organizationIndustry", organizationIndustry);
        return this;
    }

    public String organizationIndustry() {
        return getString("organizationIndustry");
    }

    public User putOrganizationSicCode(String organizationSicCode) {
        putValue("organizationSicCode", organizationSicCode);
        return this;
    }

    public String organizationSicCode() {
        return getString("organizationSicCode");
    }

    public User putOrganizationDuns(long organizationDuns) {
        // Boxed as a Long and read back with 0L as the default.
        putValue("organizationDuns", organizationDuns);
        return this;
    }

    public long organizationDuns() {
        return getLong("organizationDuns", 0L);
    }

    public User putFirstName(String name) {
        putValue("firstName", name);
        return this;
    }

    public String firstName() {
        return getString("firstName");
    }

    public User putLastName(String name) {
        putValue("lastName", name);
        return this;
    }

    public String lastName() {
        return getString("lastName");
    }

    public User putTitle(String title) {
        putValue("title", title);
        return this;
    }

    public String title() {
        return getString("title");
    }

    public User putGender(Gender gender) {
        // gender must not be null, because a null argument fails the NOT_SET check and then throws
        // on gender.value. NOT_SET removes the key, and a missing key makes gender() return
        // NOT_SET.
        if (gender == Gender.NOT_SET) {
            remove("gender");
        } else {
            putValue("gender", gender.value);
        }
        return this;
    }

    public Gender gender() {
        return Gender.getGender(getString("gender"));
    }

    public User putPhone(String phone) {
        putValue("phone", phone);
        return this;
    }

    public String phone() {
        return getString("phone");
    }

    public User putCountryName(String countryName) {
        putValue("countryName", countryName);
        return this;
    }

    public String countryName() {
        return getString("countryName");
    }

    public User putCountryCode(String countryCode) {
        putValue("countryCode", countryCode);
        return this;
    }

    public String countryCode() {
        return getString("countryCode");
    }

    public User putStateName(String stateName) {
        putValue("stateName", stateName);
        return this;
    }

    public String stateName() {
        return getString("stateName");
    }

    public User putStateCode(String stateCode) {
        putValue("stateCode", stateCode);
        return this;
    }

    public String stateCode() {
        return getString("stateCode");
    }

    public User putCity(String city) {
        putValue("city", city);
        return this;
    }

    public String city() {
        return getString("city");
    }

    public User putStreet(String street) {
        putValue("street", street);
        return this;
    }

    public String street() {
        return getString("street");
    }

    public User putContinentCode(String continentCode) {
        // Stored under continent, the same key Account.putContinent uses.
        putValue("continent", continentCode);
        return this;
    }

    public String continentCode() {
        return getString("continent");
    }

    public User putPostalCode(String postalCode) {
        putValue("postalCode", postalCode);
        return this;
    }

    public String postalCode() {
        return getString("postalCode");
    }

    public User putEmail(String email) {
        // Stored under usem, not email; putAll also copies a plain email entry here.
        putValue("usem", email);
        return this;
    }

    public String email() {
        return getString("usem");
    }

    public Map<String, Object> customAttributes() {
        return getValueMap("customAttributes");
    }

    public User putCustomAttributes(Map<String, Object> customAttributes) {
        // The caller's map is stored as given, with no copy or read-only wrap made here.
        putValue("customAttributes", customAttributes);
        return this;
    }

    User(Map<String, Object> properties) {
        super(properties);
    }

    public User(String identifyId) {
        // The identify id is the only entry this constructor writes.
        putValue("ide", identifyId);
    }
}
