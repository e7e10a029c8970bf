package com.brasario.px.mobile.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.brasario.px.mobile.R;
import com.brasario.px.mobile.ValueMap;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class BrasarioUtils {

    /**
     * Both fields are package-visible and non-final, so other code in this package can replace
     * them.
     */
    static ViewHolderLookup viewHelper = ViewHolderLookup.INSTANCE;
    static CustomTabsLauncher linkOpener = new CustomTabsLauncher();

    /**
     * Read a file as string
     * @param file to read
     * @return string content of the given file param, or null if it could not be read
     */
    public static String readFileToString(File file) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            inputStreamReader = new InputStreamReader(new FileInputStream(file));
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so lines are joined with nothing between them;
                // "a\nb" reads as "ab".
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (FileNotFoundException ignored) {
        } catch (IOException ignored) {
        } finally {
            // Restores the policy relaxed above. This runs on every exit path, including the early
            // return.
            StrictMode.setThreadPolicy(policy);
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    /* ignored */
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only when opening or reading the file failed.
        return null;
    }



    /**
     * Converts a date to the API's String format.
     * @param date Date to format.
     * @return String representation of the date, or null.
     */
    public static String formatDate(Date date) {
        return DateFormatter.format(date);
    }

    /**
     * Parses a String value from the API into a Date.
     * @param dateString from the server or local storage
     * @return Date object for the given dateString param
     */
    public static Date parseDate(String dateString) {
        return DateFormatter.parse(dateString);
    }

    /**
     * Dates as ISO-8601 text, like BuildConfig.BUILD_DATE ("2023-03-15T12:04:43.043+0200").
     */
    private static final class DateFormatter {
        private static final String[] PATTERNS =
                {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd"};

        static String format(Date date) {
            if (date == null) {
                return null;
            }
            SimpleDateFormat formatter = new SimpleDateFormat(PATTERNS[0], Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter.format(date);
        }

        /**
         * Reads ISO-8601 text with or without milliseconds; "Z" and "+hh:mm" offsets are accepted.
         * Throws IllegalArgumentException when the text is not such a date.
         */
        static Date parse(String text) {
            String s = text.trim().replaceFirst("Z$", "+0000")
                    .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
            for (String pattern : PATTERNS) {
                SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                parser.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = parser.parse(s, position);
                if (date != null && position.getIndex() == s.length()) {
                    return date;
                }
            }
            throw new IllegalArgumentException("Not an ISO-8601 date: " + text);
        }
    }

    /**
     * Returns float value of the given Object param or returnDefault value
     * @param object
     * @param returnDefault
     * @return float value of the param, if it is a number or a parsable string
     */
    public static float toFloat(final Object object, final float returnDefault) {
        // Strings go through Float.valueOf, so "1.5" gives 1.5f and "abc" gives returnDefault.
        // Null and other types, such as Boolean, also give returnDefault.
        if (object instanceof Float) {
            return (Float) object;
        } else if (object instanceof Number) {
            return ((Number) object).floatValue();
        } else if (object instanceof String) {
            try {
                return Float.valueOf((String) object);
            } catch (NumberFormatException ignored) {
            }
        }
        return returnDefault;
    }

    /**
     * Checks whether the caller has the given permission or not
     *
     * @param context
     * @param permission
     * @return true, if the caller has the given permission
     */
    public static boolean hasPermission(Context context, String permission) {
        // While handling an IPC call, this checks the calling process as well as this app.
        return context
                .checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks whether the given system feature exists
     *
     * @param context
     * @param feature
     * @return returns true if the given system feature exists
     */
    public static boolean hasSystemFeature(Context context, String feature) {
        return context.getPackageManager().hasSystemFeature(feature);
    }

    /**
     * Reads the app's compiled manifest through a context for its own package. Any failure reads
     * as false.
     */
    public static boolean manifestDeclaresScheme(Context context, String scheme) {
        boolean manifestDeclaresScheme = false;
        try {
            Context packageContext = context.createPackageContext(context.getPackageName(), 0);
            XmlResourceParser parser = packageContext.getAssets().openXmlResourceParser(0, "AndroidManifest.xml");
            manifestDeclaresScheme = manifestHasScheme(parser, scheme);
            parser.close();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return manifestDeclaresScheme;
    }

    static boolean manifestHasScheme(XmlPullParser parser, String scheme) {
        // A blank scheme or a missing parser reads as not declared. Parse and read errors below
        // also give false.
        if (isBlank(scheme) || parser == null) {
            return false;
        }
        try {
            int tokenType = parser.getEventType();
            // Interpreting the XML
            while (tokenType != XmlPullParser.END_DOCUMENT) {
                if (tokenType == XmlPullParser.START_TAG &&
                        "intent-filter".equals(parser.getName())) {

                    // Searching for the intent-filter end tag
                    while (parser.nextToken() != XmlPullParser.END_TAG
                            || !"intent-filter".equals(parser.getName())) {
                        // getName() also matches the data end tag, but getAttributeCount() returns
                        // -1 outside a start tag. So attributes are only read from data start tags
                        // inside an intent-filter.
                        if ("data".equals(parser.getName())) {
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                if (parser.getAttributeName(i).equals("scheme") && scheme.equals(parser.getAttributeValue(i))) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                tokenType = parser.nextToken();
            }
            return false;
        } catch (XmlPullParserException e) {
            return false;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries to get system service for context passed as arg. and the given (1st) service param
     *
     * @param context
     * @param service
     * @param <T>
     * @return system service
     */
    public static <T> T getSystemService(Context context, String service) {
        // Unchecked cast: if T is wrong, a ClassCastException surfaces at the caller's assignment.
        return (T) context.getSystemService(service);
    }

    /**
     * Returns true if the {@link CharSequence} is null, empty or contains only whitespace.
     */
    public static boolean isBlank(CharSequence string) {
        return isNullOrEmpty(string) || trimmedLength(string) == 0;
    }

    private static boolean isNullOrEmpty(CharSequence string) {
        return string == null || string.length() == 0;
    }

    private static int trimmedLength(CharSequence string) {
        int length = string.length();
        int startIndex = 0;
        while (startIndex < length) {
            // Every char at or below ' ' counts as whitespace, including control characters. "  ab
            // \n" has a trimmed length of 2.
            if (string.charAt(startIndex) > ' ') {
                break;
            }
            startIndex++;
        }
        while (startIndex < length) {
            if (string.charAt(length - 1) > ' ') {
                break;
            }
            length--;
        }
        return length - startIndex;
    }

    /**
     * Extracts the zip archive at the source path into the destination directory.
     * A missing or corrupt archive, or a failed write, throws.
     *
     * @param srcFilePath Source zip file.
     * @param destFilePath Destination directory.
     * @throws IOException
     */
    public static void unzipFile(final String srcFilePath,
                               final String destFilePath)
            throws IOException {
        unzipFile(new File(srcFilePath), new File(destFilePath));
    }

    /**
     * Extracts the zip archive src into the dest directory.
     * @param src Source zip file.
     * @param dest Destination directory.
     * @throws IOException
     */
    public static void unzipFile(File src, File dest) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(src);
            unzip(inputStream, dest);
        } catch (Throwable e) {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Throwable closeError) {
                }
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    /**Extracts the zip entries of the inputStream into the destination directory,
     * flattening entry paths to their file names.
     *
     * @param inputStream zip data to extract.
     * @param destFile destination directory for the extracted files.
     * @throws IOException
     */
    public static void unzip(final InputStream inputStream, final File destFile) throws IOException {
        ZipInputStream is = null;
        try {
            is = new ZipInputStream(inputStream);
            ZipEntry ze;
            // mkdir() creates only the last path level. If a parent is missing, the
            // FileOutputStream below throws.
            if (!destFile.exists()) {
                destFile.mkdir();
            }
            while ((ze = is.getNextEntry()) != null) {
                // Directories and entries containing MACOSX/ are skipped. Entries are written by
                // file name alone, so two entries with the same name in different folders
                // overwrite each other in destFile.
                if (!(ze.getName().contains("MACOSX/") || ze.isDirectory())) {
                    String[] arr = ze.getName().split("/");
                    String fileName = arr[arr.length - 1];
                    FileOutputStream fout = new FileOutputStream(new File(destFile, fileName));

                    BufferedOutputStream bout = new BufferedOutputStream(fout, 2048);
                    try {
                        byte[] buffer = new byte[2048];
                        int size;
                        while ((size = is.read(buffer, 0, 2048)) != -1) {
                            bout.write(buffer, 0, size);
                        }
                        bout.flush();
                    } finally {
                        // Closing the buffered stream also closes fout, also when a read or write
                        // failed. The zip stream stays open for the next entry.
                        bout.close();
                    }
                }
                is.closeEntry();
            }
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Only the output file is closed here. inputStream stays open and remains the caller's to
     * close.
     */
    public static void copyStream(InputStream inputStream, File destFile) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destFile);

            byte[] buffer = new byte[1024];

            int length;

            length = inputStream.read(buffer);
            while (length != -1) {
                outputStream.write(buffer, 0, length);
                length = inputStream.read(buffer);
            }
        } finally {
            closeQuietly(outputStream);
        }
    }

    public static void openLink(final JSONObject action, final Context context) {
        final String link = action.optString("link");
        // A missing "link" reads as "" and is ignored.
        if (isBlank(link) || context == null) {
            return;
        }

        final Uri uri = Uri.parse(link);

        /**
         * First let the link opener handle the uri.
         * Fall back to a plain VIEW intent
         */
        if (!linkOpener.launch(context, uri)) {
            // Reached when linkOpener declines the uri.
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmptyMap(Map map) {
        return map == null || map.size() == 0;
    }

    /**
     * True for null and for JSONObject.NULL.
     */
    public static boolean isNull(Object object) {
        return object == null || object == JSONObject.NULL;
    }

    public static String requireNotBlank(String object, String name) {
        if (!isBlank(object)) {
            return object;
        }
        // A whitespace-only string is rejected like null, with a NullPointerException.
        throw new NullPointerException(name + " cannot be null or empty");
    }

    public static <T> T requireNonNull(T object, String name) {
        if (object != null) {
            return object;
        }
        throw new NullPointerException(name + " == null");
    }

    /**
     * Returns a device id.
     *
     * @param context
     * @param useSystemAndroidId Set to false if you want a device id that is resettable.
     * @param preferences preferences where a generated device id is stored
     * @return
     */
    public static String getDeviceId(Context context, boolean useSystemAndroidId, SharedPreferences preferences) {
        String androidId;
        // Fallback order: ANDROID_ID, Build.SERIAL, the telephony id (only with READ_PHONE_STATE
        // and the telephony feature), then a stored random id. With useSystemAndroidId false, only
        // the stored id is used.
        if (useSystemAndroidId) {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // some non phones sometimes return a constant string for all devices
            if (!isBlank(androidId)
                    && !"9774d56d682e549c".equals(androidId)
                    && !"unknown".equals(androidId)
                    && !"000000000000000".equals(androidId)) {
                return androidId;
            }
            final String serial = Build.SERIAL;
            if (!isBlank(serial)) {
                return serial;
            }
            if (hasPermission(context, "android.permission.READ_PHONE_STATE")
                    && hasSystemFeature(context, PackageManager.FEATURE_TELEPHONY)) {
                TelephonyManager telephonyManager = getSystemService(context, Context.TELEPHONY_SERVICE);
                String telephonyId = telephonyManager.getDeviceId();
                if (!isBlank(telephonyId)) {
                    return telephonyId;
                }
            }
        }
        // Fall back to a random id kept in the preferences
        String deviceId = null;
        // Without preferences, a new random id is made on every call. apply() writes
        // asynchronously, so the id is readable at once but may not be on disk yet.
        if (preferences != null) {
            deviceId = preferences.getString("brasario_device_id", null);
        }
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            if (preferences != null) {
                preferences.edit().putString("brasario_device_id", deviceId).apply();
            }
        }
        return deviceId;
    }

    public static SharedPreferences getPreferences(Context context, String key) {
        // Reading preferences touches the disk. The thread policy is relaxed so this may run on
        // the main thread, and it is restored before returning.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        String preferencesName = "brasario-px-android-" + key;

        // Pre-N, device protected storage didn't exist, so always call getSharedPreferences on context.
        Context newContext =
                Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                        ? context
                        // Create a new device protected storage context so we can access SharedPreferences before decryption
                        : context.createDeviceProtectedStorageContext();

        // Ensure the new shared pref location has data from the old one
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Device protected storage is readable before the user unlocks the device. The move
            // also succeeds when nothing exists at the old location, so it is repeated on every
            // call.
            newContext.moveSharedPreferencesFrom(context, preferencesName);
        }
        SharedPreferences pref = null;
        try {
            // If this throws, null is returned, so callers must handle a null result.
            pref = newContext.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        } catch (Throwable ignored) {
        }
        StrictMode.setThreadPolicy(policy);
        return pref;
    }

    public static int getIntegerResource(Context context, String key) {
        final int resourceId = getResourceId(context, "integer", key);
        // A missing resource also yields 0, so 0 cannot tell an absent key from a real zero.
        if (resourceId != 0) {
            return context.getResources().getInteger(resourceId);
        }
        return 0;
    }

    private static int getResourceId(Context context, String type, String key) {
        return context.getResources().getIdentifier(key, type, context.getPackageName());
    }

    public static boolean isNetworkAvailable(Context context) {
        // Without the permission the network state can't be read, so the device is assumed to be
        // online.
        if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE")) {
            return true;
        }

        ConnectivityManager connectivityManager = getSystemService(context, Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static boolean isClassAvailable(String className) {
        try {
            // forName also initializes the class, which runs its static initializers.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public static class BackgroundThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            return new BackgroundThread(runnable);
        }
    }

    public static class BackgroundExecutor extends ThreadPoolExecutor {
        public BackgroundExecutor() {
            // With an unbounded queue, the pool only grows past its core size when the queue
            // refuses a task. That never happens here, so one thread runs the tasks in submission
            // order.
            super(1, 2, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), new BackgroundThreadFactory());
        }
    }

    private static class BackgroundThread extends Thread {
        private static final AtomicInteger threadCounter = new AtomicInteger(1);

        public BackgroundThread(Runnable runnable) {
            super(runnable, "Brasario-" + threadCounter.getAndIncrement());
        }

        @Override
        public void run() {
            // Set inside run() because setThreadPriority(int) applies to the calling thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // The stats tag and the thread name draw from the same counter, so a thread's tag and
            // the number in its name differ.
            TrafficStats.setThreadStatsTag(threadCounter.getAndIncrement());
            super.run();
        }
    }

    /**
     * Returns a concurrent map that silently ignores null keys or values.
     *
     * @param <T> map value type
     * @return map that does not store null keys or values
     */
    public static <T> Map<String, T> newNullSafeMap() {
        return new NullSafeConcurrentMap<>();
    }

    /**
     * A null-safe ConcurrentHashMap. Puts with a null key or value are ignored.
     * @param <K> map key type
     * @param <V> map value type
     */
    public static class NullSafeConcurrentMap<K, V> extends ConcurrentHashMap<K, V> {

        @Override
        public V put(K key, V value) {
            // ConcurrentHashMap throws on null keys and values. Here they are dropped, and null is
            // returned just as for a new key. Only put and putAll are guarded; putIfAbsent and
            // other writes keep the parent's behavior.
            if (key == null || value == null) {
                return null;
            }
            return  super.put(key, value);
        }

        @Override
        public void putAll(Map<? extends K, ? extends V> map) {
            for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
                // Each entry goes through put so it gets the null check.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Will create directory and parent directories at the given {@link File}.
     * The given file must point to a folder and not a file,
     * or a {@link IOException} will be thrown
     *
     * @param directory file path to create
     * @throws IOException If a directory could not be made at the specified location.
     */
    public static void ensureDirectory(File directory)
            throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            // mkdirs() may have returned false because the directory already exists
            if (!directory.isDirectory()) {
                throw new IOException("Could not create directory at " + directory);
            }
        }
    }

    /**
     * Copy from one to other
     * @param from prefs
     * @param to prefs
     */
    public static void copyPreferences(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor toEditor = to.edit();
        Map<String, ?> raw = from.getAll();
        // Only the six types SharedPreferences can hold are copied. Keys already in to stay unless
        // overwritten, and apply() commits asynchronously.
        for (Map.Entry<String, ?> entry : raw.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            if (value instanceof String) {
                toEditor.putString(key, (String) value);
            } else if (value instanceof Set) {
                //noinspection unchecked
                toEditor.putStringSet(key, (Set<String>) value);
            } else if (value instanceof Integer) {
                toEditor.putInt(key, (int) value);
            } else if (value instanceof Long) {
                toEditor.putLong(key, (long) value);
            } else if (value instanceof Float) {
                toEditor.putFloat(key, (float) value);
            } else if (value instanceof Boolean) {
                toEditor.putBoolean(key, (boolean) value);
            }
        }
        toEditor.apply();
    }

    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable == null) {
                return;
            }

            closeable.close();
        } catch (final IOException ignored) {
        }
    }

    public static BufferedReader newReader(InputStream stream) {
        return new BufferedReader(new InputStreamReader(stream));
    }

    public static String readStream(InputStream stream) throws IOException {
        return readAll(newReader(stream));
    }

    public static String readAll(BufferedReader in) throws IOException {
        StringBuilder sb = new StringBuilder();
        String current;
        while ((current = in.readLine()) != null) {
            sb.append(current);
        }
        return sb.toString();
    }

    public static InputStream getResponseStream(HttpURLConnection conn) throws IOException {
        InputStream is;
        try {
            is = conn.getInputStream();
        } catch (IOException ignored) {
            is = conn.getErrorStream();
        }
        return is;
    }

    public static long clampTimeout(long time, TimeUnit timeUnit, long minTime, TimeUnit minTimeUnit, long maxTime, TimeUnit maxTimeUnit) {
        // toMillis saturates at Long.MAX_VALUE instead of overflowing. For example, 2 SECONDS with
        // bounds 500 MILLISECONDS and 1 MINUTES gives 2000.
        final long timeInMillis = timeUnit.toMillis(time);
        final long minTimeInMillis = minTimeUnit.toMillis(minTime);
        final long maxTimeInMillis = maxTimeUnit.toMillis(maxTime);
        return clamp(timeInMillis, minTimeInMillis, maxTimeInMillis);
    }

    /**
     * Return the value in the range [min, max] that's closest to value.
     *
     * <p>Examples:</p>
     *
     * <pre>
     *     clamp(5, 10, 15)  // Returns 10.  5 is not in the range [10, 15].
     *     clamp(2, 3, 10)   // Returns 3.  2 is not in the range [3, 10].
     *     clamp(30, 15, 25) // Returns 25. 30 is not in the range [15, 25].
     *     clamp(17, 15, 25) // Returns 17. 17 is already in the range [15, 25].
     * </pre>
     *
     * @param value  Any {@code long} value.
     * @param min    The smallest {@code long} value allowed in the range.
     * @param max    The largest {@code long} value allowed in the range.
     * @return If {@code min} is greater than {@code max}, this
     *         returns the same value as {@code max}; otherwise the closest value
     *         between {@code min} and {@code max}, inclusive.
     */
    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * Merge two maps with nested maps
     *
     * If a value is null in map1, use the value for the corresponding key from map2
     * if it exists.  If both values aren't null, use the value in map1.
     *
     * If both values are a map, merge them using the same algorithm.
     *
     * @param map1 Map with updated values taking precedence over map2.
     * @param map2 Map with default values if the values in map1 are null.
     * @return
     */
    public static Map<String,Object> mergeMaps(Map<String,Object> map1, Map<String,Object> map2) {

        // When either side is null, the other map is returned itself, not a new LinkedHashMap.
        if (map1 == null) {
            return map2;
        }

        if (map2 == null) {
            return map1;
        }

        Map<String, Object> output = new LinkedHashMap<String, Object>();
        for (Map.Entry<String,Object> entry : map1.entrySet()) {

            // A null in map1 takes map2's value. Keys found only in map2 are dropped, and the
            // output keeps map1's key order. For example, map1 {a:null, b:{c:1}} and map2 {a:5,
            // b:{c:2, d:3}, e:7} give {a:5, b:{c:1}}.
            Object o = (entry.getValue() == null) ? map2.get(entry.getKey()) : entry.getValue();

            if (o instanceof Map) {
                Map<String,Object> mapOutput = mergeMaps((Map<String,Object>) o, (Map<String,Object>) map2.get(entry.getKey()));
                output.put(entry.getKey(), mapOutput);
            } else {
                output.put(entry.getKey(), o);
            }

        }

        return output;
    }

    /**
     * Checks that a view is visible or not, based on its visibility status and alpha value.
     *
     * @param view to check its visibility
     * @return visibility status of the view
     */
    public static boolean isVisible(View view) {
        if(view == null) {
            return false;
        }

        // Only the view's own visibility flag and alpha are checked, not those of its ancestors.
        return view.getVisibility() == View.VISIBLE && view.getAlpha() > 0;
    }

    /**
     * Checks that a view is attached, shown, and that its visible rect lies at least partly on the
     * screen.
     */
    public static boolean isOnScreen(View view) {
        if (view == null || !view.isAttachedToWindow() || !view.isShown()) {
            return false;
        }
        Rect rect = new Rect();
        DisplayMetrics metrics = view.getResources().getDisplayMetrics();
        return view.getGlobalVisibleRect(rect)
                && Rect.intersects(rect, new Rect(0, 0, metrics.widthPixels, metrics.heightPixels));
    }

    /**
     * Checks that a view has background or not
     * Only view groups are checked; a missing or fully transparent color background counts as none.
     * @param view
     * @return true, if the view param has background
     */
    public static boolean hasBackground(View view) {
        // Views that are not ViewGroups always count as having a background.
        if (view instanceof ViewGroup) {
            Drawable bg = view.getBackground();
            if (bg == null) {
                // no background
                return false;
            } else if (bg instanceof ColorDrawable) {
                // For transparent background
                if (((ColorDrawable) bg).getColor() == Color.TRANSPARENT) {
                    return false;

                }
            } // Bitmaps, other drawable, clippers means page has some sort of background.
        }
        return true;
    }

    /**
     * Returns a View found in the viewTreeObserver using the path provided.
     *
     * @param path is an array of json objects that describe the path from the root View to the view to find.
     * @param rootView is the base from where the search should start.
     * @return a view that matches a given path, from the rootView given.
     */
    public static View findViewByPath(JSONArray path, ViewGroup rootView) {

        View child = rootView;

        if (path == null || child == null) {
            return child;
        }

        // Element 0 describes the root itself, so each step reads element i+1, and a path of n
        // elements takes n-1 steps. itemIndex and childN are 1-based. A missing field reads as 0,
        // which means not set. For example, the path [root, {childN:2, className:"TextView"}]
        // returns the root's second child only if it is a TextView.
        for (int i = 0; i < path.length()-1; i++) {

            // Visibility is checked on the view being descended from, so the view finally returned
            // is not checked.
            if (!isVisible(child)) {
                return null;
            }

            JSONObject step = path.optJSONObject(i+1);
            int itemIndex = step.optInt("itemIndex");
            int childN = step.optInt("childN");
            String className = step.optString("className");

            if (itemIndex > 0) {
                // Is listview
                if (viewHelper.isRecyclerView(child)) {
                    child = viewHelper.findViewHolderForPosition(child, itemIndex - 1);
                } else if (child instanceof AdapterView) {
                    child = ((AdapterView<?>) child).getChildAt(itemIndex - 1);
                }
            } else if (child instanceof ViewGroup) {
                if (childN > 0) {
                    child = ((ViewGroup) child).getChildAt(childN - 1);
                } else {
                    // Missing metadata
                    return null;
                }
            } else if (path.length() - i > 1) {
                // More steps to go, but there are no views. Then the view did change and we can't report.
                return null;
            }

            if (child == null) {
                return null;
            }

            // Simple class names are compared ignoring case. A step without className reads as ""
            // and never matches.
            if (!child.getClass().getSimpleName().equalsIgnoreCase(className)) {
                return null; // View changed, don't report
            }

        }

        return child;

    }

    /**
     * Parse areas from json when it contains "areas" parameter.
     *
     * @param json
     * @param offsetY
     * @param scale
     * @return
     */
    public static List<Rect> parseAreas(JSONObject json, int offsetY, float scale) {
        List<Rect> parsedRectList = new ArrayList<Rect>();

        if (json == null) return parsedRectList;

        try {

            // Parse areas
            JSONArray areas = json.optJSONArray("areas");

            if (areas == null) return parsedRectList;

            // Add each area to a list.
            for (int i = 0, size = areas.length(); i < size; i++) {

                // If the json object contains a rect obj, retrieve that object instead.
                JSONObject currentObject = areas.getJSONObject(i);
                // An area may be the rectangle itself or may wrap it under "rect". Missing fields
                // read as 0.
                JSONObject rectSource = (!currentObject.has("rect")) ?
                        currentObject : currentObject.optJSONObject("rect");

                // The Rect constructor takes left, top, right, bottom, so right and bottom hold
                // width and height until the block below turns them into edges. An area with all
                // four values negative is kept as is, unscaled and unshifted.
                Rect rect = new Rect(
                        rectSource.optInt("x"),
                        rectSource.optInt("y"),
                        rectSource.optInt("width"),
                        rectSource.optInt("height"));

                // Scale and offset unless all coordinates are negative.
                if ((rect.left >= 0 || rect.top >=0 || rect.right >=0 || rect.bottom >=0)) {

                    rect.top = (int) (rect.top * scale);
                    rect.left = (int) (rect.left * scale);
                    // Bottom and right still hold the raw height and width here. They become edges
                    // by adding the already scaled top and left, so top and left must be scaled
                    // first. With x=10, y=20, width=100, height=50, scale 2 and offsetY 30, the
                    // result is left 20, top 70, right 220, bottom 170.
                    rect.bottom = (int) (rect.bottom * scale) + rect.top;
                    rect.right = (int) (rect.right * scale) + rect.left;

                    rect.offset(0, offsetY);

                }

                parsedRectList.add(rect);

            }

        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return parsedRectList;
    }

    public static void hideKeyboard(Activity activity) {

        if (activity == null) return;

        View view = activity.getCurrentFocus();
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && view != null) {
            view.clearFocus();
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * Returns the deepest view found in the x and y coordinates.
     * Children are searched from the top-most one down.
     *
     * @param v
     * @param x coordinate x
     * @param y coordinate y
     * @param maxLevels limit for the search: each level down gets one less, and views below
     *                  the limit are not searched.
     * @return the view found at the x and y coordinates.
     */
    private static View findDeepestViewAt(View v, int x, int y, int maxLevels) {

        if (maxLevels <= 0 || v == null) return null;

        Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        if (!rect.contains(x, y)) {
            // Not included
            return null;
        }

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Return first view found, start from last child (top-most)
            for (int i = vg.getChildCount() -1; i >= 0; i--) {
                View child = vg.getChildAt(i);
                // The SDK's web view container is never hit-tested.
                if (R.id.gpx_web_view_container == child.getId()) {
                    continue;
                }
                View result = findDeepestViewAt(child, x, y, maxLevels - 1);
                if (result != null) {
                    return result;
                }
            }

            // If none of the children have any result, then return self
            return v;
        }

        return v;
    }

    /**
     * Collects views at this level and his children if they match the x and y coordinates.
     *
     * @param v root view to collect views
     * @param x coordinate x
     * @param y coordinate y
     * @param maxLevels number of recursion levels to check.
     * @param views List where to collect all the children in x y
     */
    private static void collectViewsAt(View v, int x, int y, int maxLevels, ArrayList<View> views) {

        if (maxLevels <= 0 || v == null) return;

        Rect rect = new Rect();
        v.getGlobalVisibleRect(rect);
        // Views outside the point, invisible views, the SDK's own views and the web view container
        // are all excluded, along with their children.
        if (!rect.contains(x, y)
                || !isVisible(v)
                || v.getClass().getName().startsWith("com.brasario.px.mobile.")
                || R.id.gpx_web_view_container == v.getId()) {
            return;
        }

        boolean isLeaf = true;

        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // Start from last child (top-most)
            for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                View child = vg.getChildAt(i);
                Rect childRect = new Rect();
                child.getGlobalVisibleRect(childRect);

                if (childRect.contains(x, y) && isVisible(child)) {
                    // A visible child is inside the x, y coordinates, so this view is not the content
                    isLeaf = false;
                    collectViewsAt(child, x, y, maxLevels - 1, views);
                }
            }
        }

        // Only views with no visible child over the point are collected. Children are visited last
        // to first, so the list starts from the top-most branch.
        if (isLeaf) {
            views.add(v);
        }
    }

    /**
     * Get the top view found at a certain x and y coordinate with levels.
     *
     * @param root
     * @param x coordinate x
     * @param y coordinate y
     * @param maxLevels number of recursion levels to check.
     * @return the top view found at certain x and y coordinate
     */
    private static View findTopViewAt(View root, int x, int y, int maxLevels) {

        ArrayList<View> views = new ArrayList<>();
        collectViewsAt(root, x, y, maxLevels, views);

        if (views.size() == 0) {
            return null;
        }

        // Return the first collected view that has a background.
        for(int i = 0; i < views.size(); i++) {
            View child = views.get(i);
            if (hasBackground(child)) {
                return child;
            }

        }

        // If none has a background, return the last collected view
        return views.get(views.size() -1);

    }

    public static View findViewAt(View v, int x, int y, int maxLevels, boolean findTopView) {
        return findTopView ?
                findTopViewAt(v, x, y, maxLevels) : findDeepestViewAt(v, x, y, maxLevels);
    }

    /***
     * Returns to which position a view belongs in an adapter view like listView, recyclerview, etc.
     *
     * @param parent to find the position
     * @param view with one to find the position
     * @return the position of view in given adapter param or -1
     */
    public static int getViewPosition(ViewParent parent, View view) {

        // The view helper handles view holder containers; AdapterView is handled directly.
        int position = -1;
        // Stays -1 when parent is neither a view holder parent nor an AdapterView.
        if (viewHelper.isRecyclerView(parent)) {
            position = viewHelper.getChildPosition(parent, view);
        } else if (parent instanceof AdapterView) {
            position = ((AdapterView<?>) parent).getPositionForView(view);
        }

        return position;
    }

    /**
     * Converts a json object into a valuemap
     *
     * @param object to convert to valuemap
     * @return an object with the same parameters and keys
     */
    public static ValueMap toValueMap(JSONObject object) {
        ValueMap map = new ValueMap();

        if (object == null) {
            return map;
        }

        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns JSONObject.NULL for JSON nulls, and that value is stored as is.
            // JSONArrays are stored unconverted.
            Object value = object.opt(key);
            if (value instanceof  JSONObject) {
                value = toValueMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static Handler getViewHandler(View v) {
        Handler handler = null;
        if (v != null) {
            // getHandler() is null while the view is detached.
            handler = v.getHandler();
        }

        // If View is not attached to windows, Try to use the main thread handler instead
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /**
     * Converts a Map into a JsonObject
     *
     * @param map
     * @return corresponding JsonObject of map param(with same parameters and keys)
     */
    public static JSONObject toJson(Map<String, ?> map) {
        JSONObject json = new JSONObject();

        for (Map.Entry<String, ?> entry: map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            Object jsonValue = toJsonValue(value);
            try {
                // put throws for non-finite doubles such as NaN, so such entries are left out.
                json.put(key, jsonValue);
            } catch (JSONException e) {
                /* Swallowed */
            }
        }

        return json;
    }

    /**
     * Converts Object to JsonObject with some validations and exception handling
     *
     * @param value
     * @return corresponding jsonValue of the object param or JSONObject.NULL
     */
    private static Object toJsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }

        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }

        if (value.equals(JSONObject.NULL)) {
            return value;
        }

        try {
            if (value instanceof Collection) {
                // The JSONArray constructor wraps the elements itself, whereas arrays are
                // converted element by element below.
                return new JSONArray((Collection) value);
            } else if (value.getClass().isArray()) {
                final int length = Array.getLength(value);
                final JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < length; i++) {
                    jsonArray.put(toJsonValue(Array.get(value, i)));
                }
                return jsonArray;
            } else if (value instanceof Map) {
                return toJson((Map<String, ?>) value);
            } else if (value instanceof Boolean) {
                return value;
            } else if (value instanceof Byte) {
                return value;
            } else if (value instanceof Character) {
                return value;
            } else if (value instanceof Double) {
                return value;
            } else if (value instanceof Float) {
                return value;
            } else if (value instanceof Integer) {
                return value;
            } else if (value instanceof Long) {
                return value;
            } else if (value instanceof Short) {
                return value;
            } else if (value instanceof String) {
                return value;
            } else {
                // Any other type is sent as its toString() text.
                return value.toString();
            }

        } catch (Exception e) {
            return JSONObject.NULL;
        }
    }

    public static String optStringValue(JSONObject json, String key) {
        return optStringWithDefault(json, key, null);
    }

    public static String optStringWithDefault(JSONObject json, String key, String defaultValue) {
        String v = null;
        if (json != null && key != null && json.has(key) && !json.isNull(key)) {
            // Missing keys and JSON null both give defaultValue. Other values are coerced, so
            // {"n":5} gives "5".
            v = json.optString(key, defaultValue);
        } else {
            v = defaultValue;
        }
        return v;
    }

}
