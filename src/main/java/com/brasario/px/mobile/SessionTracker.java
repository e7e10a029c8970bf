package com.brasario.px.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.brasario.px.mobile.internal.BrasarioUtils;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the session, visitor, identify and brasario ids, mirrored in SharedPreferences. A session
 * ends after sessionTimeoutMs pass without a getSessionId call.
 */
class SessionTracker {
    private static final long DEFAULT_TIMEOUT_SECONDS = TimeUnit.MINUTES.toSeconds(30);
    private static final String PX_VISITOR_ID_KEY = "px-visitor-id";
    private static final String PX_IDENTIFY_ID_KEY = "px-identify-id";
    private static final String PX_BRASARIO_ID_KEY = "px-brasario-id";
    private static final String PX_SESSION_ID_KEY = "px-session-id";
    private static final String PX_SESSION_TIMESTAMP_KEY = "px-session-timestamp";
    private static final String ACCOUNT_BRASARIO_ID = "aptrinsicId";
    public static final SessionTrackerFactory FACTORY = new SessionTrackerFactory() {
        @Override
        public SessionTracker create(Context context, String sharedPrefsName, String accountId) {
            return SessionTracker.create(context, sharedPrefsName, accountId);
        }
    };
    private final SharedPreferences prefs;
    private final Clock clock;
    private final String accountId;
    interface SessionTrackerFactory {
        SessionTracker create(Context context, String sharedPrefsName, String accountId);
    }
    interface SessionListener {
        /**
         * Called when a new session id has been generated.
         * @param sessionId the new session id.
         * @param oldSessionId previous session id.
         */
        void onSessionChanged(String sessionId, String oldSessionId);

        /**
         * Called when brasario id changes or set for the first time.
         * @param brasarioId the new brasario id.
         * @param oldBrasarioId the previous brasario id.
         */
        void onBrasarioIdChanged(String brasarioId, String oldBrasarioId);
    }

    private boolean persistence = true;

    private String sessionId;
    private long sessionTimestamp;
    private long sessionTimeoutMs = TimeUnit.SECONDS.toMillis(DEFAULT_TIMEOUT_SECONDS);

    private String brasarioId;
    private String identifyId;
    private String visitorId;

    private SessionListener listener;

    SessionTracker(SharedPreferences prefs, String accountId, Clock clock) {
        this.prefs = prefs;
        this.clock = clock;
        // 0 means the persisted session has not been read yet. It must be set before
        // parseVisitorId, which sets -1 on an account change. -1 stops getSessionId from restoring
        // the other account's session.
        this.sessionTimestamp = 0L;
        this.accountId = accountId;
        this.visitorId = parseVisitorId(prefs.getString(PX_VISITOR_ID_KEY, null), accountId);
        this.identifyId = prefs.getString(PX_IDENTIFY_ID_KEY, null);
        this.brasarioId = prefs.getString(PX_BRASARIO_ID_KEY, null);
    }

    static SessionTracker create(@NonNull Context context, @NonNull String sharedPrefsName, @NonNull String accountId) {
        return new SessionTracker(BrasarioUtils.getPreferences(context, sharedPrefsName), accountId, new Clock());
    }

    private void setBrasarioId(String brasarioId) {
        // Null or unchanged ids are ignored, so the listener hears only real changes, after the
        // edit is applied.
        if (brasarioId != null && !brasarioId.equals(this.brasarioId)) {
            String oldBrasarioId = this.brasarioId;
            this.brasarioId = brasarioId;
            prefs.edit().putString(PX_BRASARIO_ID_KEY, this.brasarioId).apply();
            if (listener != null) {
                listener.onBrasarioIdChanged(this.brasarioId, oldBrasarioId);
            }
        }
    }

    /**
     * Parses a stored visitor id of the form {@code visitorId:accountId}.
     * @param visitorId the stored visitor id.
     * @param accountId the current account id.
     * @return visitor id, or null if it belongs to another account
     */
    String parseVisitorId(String visitorId, String accountId) {
        if(visitorId != null && accountId != null) {
            // The stored form is "visitor:account". With accountId "acc1", "v1:acc1" gives "v1"
            // and "v1:acc2" gives null. A bare "v1" gives "v1" and is rewritten as "v1:acc1".
            String[] str = visitorId.split(":");
            String vId = str.length > 0 ? str[0] : visitorId;
            if(str.length > 1) {
                if (!accountId.equals(str[1])) { // this ensures that when the account changes, reset visitor id
                    vId = null;
                    sessionTimestamp = -1;
                }
            } else { // update
                prefs.edit().putString(PX_VISITOR_ID_KEY, visitorId + ":" + accountId).apply();
            }
            return vId;
        }
        // With no stored id or no account id, the value is returned unchanged and nothing is
        // rewritten.
        return visitorId;
    }

    /**
     * Returns a session id, will be the same if the session timeout has not occurred yet.
     */
    public String getSessionId() {
        final String oldSessionId = sessionId;
        final long currentTS = clock.now();
        if(persistence) {
            // Prefs are read at most once, while nothing is held in memory.
            if (sessionId == null && sessionTimestamp == 0) {
                sessionId = prefs.getString(PX_SESSION_ID_KEY, null);
                sessionTimestamp = prefs.getLong(PX_SESSION_TIMESTAMP_KEY, 0L);
            }
        }
        // A timeout of zero or less disables expiry. With a 1,800,000 ms timeout, last use at
        // 1,000,000 and now at 2,900,000, the gap of 1,900,000 exceeds it and a new id is made.
        if (sessionTimeoutMs > 0 && ((currentTS - sessionTimestamp) > sessionTimeoutMs)) {
            sessionId = null;
        }

        boolean sessionIdChanged = false;
        SharedPreferences.Editor edit = null;
        if (persistence) {
            edit = prefs.edit();
        }
        if (sessionId == null) {
            synchronized (this) {
                // Rechecked under the lock so a caller that waited does not replace an id another
                // caller just created.
                if (sessionId == null) {
                    sessionId = UUID.randomUUID().toString();
                    sessionIdChanged = true;
                    if (persistence && edit != null) {
                        edit.putString(PX_SESSION_ID_KEY, sessionId);
                    }
                }
            }
        }
        // Every call refreshes the timestamp, so the timeout counts from the last call, not from
        // the start of the session.
        sessionTimestamp = currentTS;
        // oldSessionId may be null. The listener runs before the edit is applied.
        if (sessionIdChanged && listener != null) {
            listener.onSessionChanged(sessionId, oldSessionId);
        }
        if (persistence && edit != null) {
            edit.putLong(PX_SESSION_TIMESTAMP_KEY, sessionTimestamp);
            edit.apply();
        }
        return sessionId;
    }

    public void reset() {
        sessionId = null;
        brasarioId = null;
        identifyId = null;
        SharedPreferences.Editor edit = prefs.edit();
        edit.remove(PX_SESSION_ID_KEY)
            .remove(PX_SESSION_TIMESTAMP_KEY)
            .remove(PX_BRASARIO_ID_KEY)
            .remove(PX_IDENTIFY_ID_KEY)
            .remove(PX_VISITOR_ID_KEY);
        visitorId = UUID.randomUUID().toString();
        // Stored without the ":account" suffix; parseVisitorId appends it on the next load.
        edit.putString(PX_VISITOR_ID_KEY, visitorId);
        edit.apply();
    }

    public SessionTracker setListener(SessionListener listener) {
        this.listener = listener;
        return this;
    }

    void applyConfig(PlanSettings configuration) {
        if(configuration != null) {
            long timeoutMs = sessionTimeoutMs;
            boolean persistence = this.persistence;
            ValueMap sessionSettings = configuration.getSessionSettings();
            if(sessionSettings.containsKey("timeout")) {
                // The config timeout is in seconds, so 600 becomes 600,000 ms.
                timeoutMs = TimeUnit.SECONDS.toMillis(sessionSettings.getLong("timeout", DEFAULT_TIMEOUT_SECONDS));
            }
            persistence = sessionSettings.getBoolean("persistence", persistence);

            // Reconfigures only when a value changed. Missing keys keep the current values.
            if(timeoutMs != sessionTimeoutMs || persistence != this.persistence) {
                configure(timeoutMs, persistence);
            }
        }
    }

    SessionTracker configure(long timeoutMs, boolean persistence) {
        this.sessionTimeoutMs = timeoutMs;
        this.persistence = persistence;
        return this;
    }

    /**
     * Stores the brasario id from the given values once a user has been identified.
     */
    public void syncBrasarioId(ValueMap valueMap) {
        // Values are ignored until an identify id has been set.
        if (!BrasarioUtils.isBlank(this.identifyId) && valueMap.containsKey(ACCOUNT_BRASARIO_ID)) {
            setBrasarioId(valueMap.getString(ACCOUNT_BRASARIO_ID));
        }
    }

    String getVisitorId() {
        if(visitorId == null) {
            synchronized (this) {
                if(visitorId == null) {
                    visitorId = UUID.randomUUID().toString();
                    prefs.edit().putString(PX_VISITOR_ID_KEY, visitorId + ":" + accountId).apply();
                }
            }
        }
        return visitorId;
    }

    String getBrasarioId() {
        return brasarioId;
    }

    /**
     * Returns if the identify id has changed and session was reset.
     * @param identifyId the identified id of the user.
     * @return if the identify id has changed and session was reset.
     */
    boolean setIdentifyId(String identifyId) {
        boolean sessionReset = false;
        // identifyId must not be null. A different id replaces the session and visitor ids; the
        // brasario id is kept.
        if (!identifyId.equals(this.identifyId)) {
            this.identifyId = identifyId;
            this.sessionId = null;

            final SharedPreferences.Editor editor = this.prefs.edit();
            editor.remove(PX_SESSION_ID_KEY)
                .remove(PX_SESSION_TIMESTAMP_KEY)
                .remove(PX_IDENTIFY_ID_KEY)
                .remove(PX_VISITOR_ID_KEY);
            visitorId = UUID.randomUUID().toString();
            editor.putString(PX_VISITOR_ID_KEY, visitorId);
            editor.putString(PX_IDENTIFY_ID_KEY, this.identifyId);
            editor.apply();
            sessionReset = true;
        }
        return sessionReset;
    }
}
