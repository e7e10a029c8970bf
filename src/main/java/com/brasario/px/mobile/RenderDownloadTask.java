/*
 * Fetches the render zip for one version with up to six GET attempts, five seconds apart, saves it
 * into the manager's filesDir and extracts it to cacheDir/render. The ConfigurationUpdateTask it
 * holds serves only to reach that task's manager, with its HTTP client, directories and
 * preferences. On success it sets the manager's cached version and stores the version, the ETag
 * and a zero ETag-check count, which ConfigurationUpdateTask and fetchRenderEtag read later.
 */
package com.brasario.px.mobile;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import com.brasario.px.mobile.internal.BrasarioUtils;

/**
 * Downloads the render zip on the executor and records its version and ETag only after it has been
 * saved and extracted.
 */
class RenderDownloadTask extends SafeTask.VoidSafeTask {

    final String url;
    final String version;
    final ConfigurationUpdateTask task;

    RenderDownloadTask(ConfigurationUpdateTask task, Logger logger, String url, String version) {
        super(logger);
        this.task = task;
        this.url = url;
        this.version = version;
    }

    @Override
    protected String getTaskName() {
        return "EngagementsManager - Download Render version";
    }

    @Override
    public void runTask() {
        // The flag turns true only after extraction, so an IOException while saving or unzipping
        // counts as a failed attempt and leads to a retry.
        boolean successfullyDownloaded = false;
        HttpRequester.HttpCall call = null;
        boolean shouldFetch = true;
        int fetchCount = 0;
        while (shouldFetch) {
            try {
                call = task.manager.apiClient.get(url, HttpRequester.HttpCall.RequestType.DOWNLOAD_REMOTE_VERSION);
                HttpURLConnection connection = call.connection;
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String renderEtag = connection.getHeaderField("ETag");

                    if (!task.manager.filesDir.setWritable(true)) {
                        logger.debug("Unable to get write permission on files dir");
                    }

                    // copy zip render to file
                    File renderFile = new File(task.manager.filesDir, "zipRender");
                    // The zip is kept in the files directory and then extracted to cacheDir/render,
                    // the directory the presenter is given.
                    BrasarioUtils.copyStream(call.input, renderFile);
                    logger.debug("zipped render file saved successfully");

                    // unzip render to cache dir
                    BrasarioUtils.unzipFile(task.manager.filesDir + File.separator + "zipRender", task.manager.cacheDir + File.separator + "render");
                    successfullyDownloaded = true;

                    // updated cache render version
                    task.manager.cachedRenderVersion = version;
                    SharedPreferences.Editor editor = task.manager.preferences.edit();
                    editor.putString("brasario_render_version", version);
                    editor.putString("brasario_render_ETag", renderEtag);
                    // Resetting the count means fetchRenderEtag must count five more calls before
                    // it sends its next HEAD check.
                    editor.putInt("brasario_render_ETag_interval", 0);
                    editor.apply();
                } else {
                    logger.debug("Unable to fetch render file from network");
                }
            } catch (IOException e) {
                logger.debug("Unable to fetch render files. %s", e);
            } finally {
                BrasarioUtils.closeQuietly(call);
            }
            // fetchCount counts failures: failures 1 to 5 each wait 5 seconds and retry, and the
            // sixth ends the loop, giving six attempts over at least 25 seconds.
            if (!successfullyDownloaded) {
                fetchCount++;
                if (fetchCount > 5) {
                    shouldFetch = false;
                } else {
                    logger.debug("retrying to download render file");
                    try {
                        Thread.sleep(TimeUnit.SECONDS.toMillis(5));
                    } catch (InterruptedException iEx) {
                        // Cancelled: no more tries, and the thread keeps its interrupt.
                        Thread.currentThread().interrupt();
                        return;
                    }
                    shouldFetch = true;
                }
            } else {
                shouldFetch = false;
            }
        }
    }
}
