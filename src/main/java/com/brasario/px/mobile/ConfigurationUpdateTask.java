/*
 * Applies a plan's engagement settings to an EngagementsManager when run on the manager's handler
 * thread, where attach posts it. It first recomputes the enabled flag. While the manager is ready,
 * it creates the storage directories, copies sync and throttling values, and chooses between
 * downloading the render zip through RenderDownloadTask and counting towards an ETag check. On a
 * run where the manager was not enabled before, it sets the render paths, loads the stored
 * engagements file, and starts fetching and periodic syncing. While history is still null, it
 * builds the newest-first viewRecords list from the stored history, trimmed to throttlingSize.
 */
package com.brasario.px.mobile;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.BrasarioUtils;

class ConfigurationUpdateTask extends SafeTask.VoidSafeTask {
    final EngagementsManager manager;
    final PlanSettings settings;

    ConfigurationUpdateTask(EngagementsManager manager, Logger logger, PlanSettings settings) {
        super(logger);
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    protected String getTaskName() {
        return "EngagementsManager - onConfigurationUpdated";
    }

    @Override
    public void runTask() {
        // wasEnabled is read before the settings can change the flag, so the setup block further
        // down runs only when the manager was not enabled before this run and is ready now; a
        // later run that finds the flag already true skips it.
        boolean wasEnabled = manager.enabled;
        // When settings or their engagement section is absent, enabled keeps its previous value;
        // otherwise both the plan flag and the section's "enabled" key (default false) must be
        // true.
        ValueMap engagements = settings == null ? null : settings.getEngagementSettings();
        if (engagements != null) {
            manager.enabled = settings.isEnabled() && engagements.getBoolean("enabled", false);
        }

        // isReady combines the module's own readiness with enabled, so a plan that disables
        // engagements leaves every field below untouched.
        if (manager.isReady()) {
            // Each directory is created only once; a failed mkdir is only logged and the File is
            // still kept on the manager.
            if (manager.filesDir == null) {
                manager.filesDir = new File(manager.context.getFilesDir(), "gpx_eng");
                if (!manager.filesDir.exists() && !manager.filesDir.mkdir()) {
                    logger.debug("unable to create files dir");
                }
            }

            if (manager.cacheDir == null) {
                manager.cacheDir = new File(manager.context.getCacheDir(), "gpx_eng");
                if (!manager.cacheDir.exists() && !manager.cacheDir.mkdir()) {
                    logger.debug("unable to create cache dir");
                }
            }

            if (engagements != null) {
                // Each value falls back to the manager's current one, so a key missing from the
                // section leaves the constructor default (300 seconds, 1000 ms) or an earlier
                // plan's value in place.
                manager.syncIntervalSec = engagements.getLong("syncIntervalInSec", manager.syncIntervalSec);
                manager.delayAfterFlushMillis = engagements.getLong("delayAfterFlushInMillis", manager.delayAfterFlushMillis);

                manager.throttlingTime = engagements.getLong("throttlingTime", manager.throttlingTime);
                manager.throttlingSize = engagements.getInt("throttlingSize", manager.throttlingSize);
                // evaluateEvent reads viewRecords at index throttlingSize - 1, so a zero or
                // negative size from the plan would give an invalid index.
                if (manager.throttlingSize <= 0) {
                    manager.throttlingSize = 1; // we must always allow min of 1 engagement
                }

                // Both values are the ones RenderDownloadTask stores after its last complete
                // download; each is null before the first.
                manager.cachedRenderVersion = manager.preferences.getString("brasario_render_version", null);
                manager.cachedRenderEtag = manager.preferences.getString("brasario_render_ETag", null);

                ValueMap renderSettings = engagements.getValueMap("render");
                if (!BrasarioUtils.isEmptyMap(renderSettings)) {
                    String fileUrl = renderSettings.getString("fileLocation");
                    String version = renderSettings.getString("version");
                    File renderFile = new File(manager.filesDir, "zipRender");

                    // A missing zip or a missing ETag clears the cached version, so the comparison
                    // below differs and a download is submitted; fetchRenderEtag removes the
                    // stored ETag when the server's ETag has changed, which leads here on the next
                    // configuration update.
                    if (!renderFile.exists()) {
                        logger.debug("render zipped file is missing - downloading it");
                        manager.cachedRenderVersion = null;
                    }

                    if (manager.cachedRenderEtag == null) {
                        manager.cachedRenderVersion = null;
                        logger.debug("ETag in shared preferences is null, reset cachedVersion and fetch render");
                    }
                    // With version "2" cached and "2" in the plan, only fetchRenderEtag is called,
                    // which counts calls and sends a HEAD request once five have been counted;
                    // with "3" in the plan, the zip is downloaded on the executor.
                    if (!version.equals(manager.cachedRenderVersion)) {
                        manager.executor.submit(new RenderDownloadTask(this, logger, fileUrl, version));
                    } else {
                        manager.fetchRenderEtag(fileUrl);
                    }
                }
            }

            if (!wasEnabled) {
                // These are the paths displayEngagement hands to the presenter: the zip in
                // filesDir and its extracted copy under cacheDir/render.
                manager.renderDir = new File(manager.cacheDir, "render");
                manager.zipRenderFile = new File(manager.filesDir, "zipRender");
                manager.renderIndexFile = new File(manager.renderDir, "index.html");
                File engagementsFile = new File(manager.filesDir, manager.engagementsFileName);
                try {
                    String engagementsFileStr = BrasarioUtils.readFileToString(engagementsFile);
                    // A missing or empty file leaves a skeleton with empty metaData and triggers,
                    // the same shape reset restores.
                    if (engagementsFileStr != null && engagementsFileStr.length() > 0) {

                        JSONObject engagementsJSON = new JSONObject(engagementsFileStr);
                        Iterator<String> engagementKeys = engagementsJSON.keys();
                        while (engagementKeys.hasNext()) {
                            String key = engagementKeys.next();
                            // Stored keys are copied into the existing engagementData object,
                            // because that object is final and is also the lock the manager's
                            // other methods take.
                            manager.engagementData.put(key, engagementsJSON.opt(key));
                        }
                    } else {
                        manager.engagementData.put("metaData", new JSONObject());
                        manager.engagementData.put("triggers", new JSONObject());
                    }
                    // The fetch runs on the executor, while syncEngagements sends its own request
                    // and then reschedules itself every syncIntervalSec on the handler.
                    manager.fetchEngagements();
                } catch (JSONException ex) {
                    // An unreadable file: the fetch gives the engagements again.
                    logger.error(ex, "unable to read the stored engagements");
                    manager.fetchEngagements();
                }
                manager.syncEngagements();
            }

            // history stays null until this block first runs while ready, so viewRecords is built
            // from the persisted history only that once.
            if (manager.history == null) {
                manager.history = manager.engagementData.optJSONObject("history");
                if (manager.history == null) {
                    manager.history = new JSONObject();
                    try {
                        manager.engagementData.put("history", manager.history);
                    } catch (JSONException e) {
                        //Ignore
                    }
                }

                // history maps an engagement id to an object whose session-id keys hold arrays of
                // view timestamps; keys such as sessionViewsCount or engagementCompleted are not
                // arrays, so the null check skips them.
                Iterator<String> iterator = manager.history.keys();
                while (iterator.hasNext()) {
                    String engagementId = iterator.next();
                    JSONObject engagementObject = manager.history.optJSONObject(engagementId);
                    if (engagementObject != null) {
                        Iterator<String> sessionKeys = engagementObject.keys();
                        while (sessionKeys.hasNext()) {
                            String sessionKey = sessionKeys.next();
                            JSONArray views = engagementObject.optJSONArray(sessionKey);
                            if (views != null) {
                                for (int index = 0; index < views.length(); index++) {
                                    manager.viewRecords.add(new EngagementsManager.EngagementViewRecord(engagementId, sessionKey, views.optLong(index)));
                                }
                            }
                        }
                    }
                }

                // sort views
                Collections.sort(manager.viewRecords);
                // With 150 stored timestamps, the 100 newest records are kept and history is
                // rebuilt from those records alone, so the stored history shrinks to match the
                // list.
                if (manager.viewRecords.size() > 100) {
                    manager.viewRecords.subList(100, manager.viewRecords.size()).clear();

                    try {
                        manager.history = new JSONObject();
                        for (EngagementsManager.EngagementViewRecord record : manager.viewRecords) {
                            JSONObject engagementObject = manager.history.optJSONObject(record.engagementId);
                            if (engagementObject == null) {
                                engagementObject = new JSONObject();
                            }
                            JSONArray views = engagementObject.optJSONArray(record.sessionId);
                            if (views == null) {
                                views = new JSONArray();
                            }
                            views.put(record.timestamp);
                            engagementObject.put(record.sessionId, views);
                            manager.history.put(record.engagementId, engagementObject);
                        }
                        manager.engagementData.put("history", manager.history);

                    } catch (JSONException e) {
                        //Ignore
                    }
                }

                // cleanup by session views
                if (manager.viewRecords.size() > manager.throttlingSize) {
                    // The list is then cut to throttlingSize; with a size of 1 only the newest
                    // view remains, which is the record evaluateEvent compares against
                    // throttlingTime.
                    manager.viewRecords.subList(manager.throttlingSize, manager.viewRecords.size()).clear();
                }
            }
        }
    }
}
