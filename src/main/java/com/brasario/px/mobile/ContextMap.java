/*
 * Builds the nested map of app, device, OS, screen, locale, timezone and library details from
 * Android and build values. Each section is its own ValueMap put into a ContextMap backed by a
 * LinkedHashMap, so keys keep insertion order when written out.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The device and app context that every payload carries under "context".
 */
class ContextMap extends ValueMap {
    ContextMap(Map<String, Object> map) {
        super(map);
    }

    static ContextMap create(Context context) {
        ContextMap contextMap = new ContextMap(new LinkedHashMap<String, Object>());

        ValueMap app = new ValueMap();
        PackageManager packageManager = context.getPackageManager();
        // If the package lookup fails, the exception is swallowed and "app" holds only
        // "namespace", so readers must allow name, version and build to be absent.
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            app.putValue("name", packageInfo.applicationInfo.loadLabel(packageManager).toString());
            app.putValue("version", packageInfo.versionName);
            app.putValue("build", packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        app.putValue("namespace", context.getPackageName());
        contextMap.putValue("app", app);

        contextMap.putValue("device", new ValueMap()
                .putValue("manufacturer", Build.MANUFACTURER)
                .putValue("model", Build.MODEL)
                .putValue("name", Build.DEVICE));

        contextMap.putValue("os", new ValueMap()
                .putValue("name", "Android")
                .putValue("version", Build.VERSION.RELEASE)
                .putValue("sdk", Build.VERSION.SDK_INT));

        // Width and height are in pixels, and density is the display scale factor from
        // DisplayMetrics.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        contextMap.putValue("screen", new ValueMap()
                .putValue("density", metrics.density)
                .putValue("width", metrics.widthPixels)
                .putValue("height", metrics.heightPixels));

        // Locale is written as a BCP 47 language tag, such as en-US, and the timezone as its ID,
        // such as Europe/Paris.
        contextMap.putValue("locale", Locale.getDefault().toLanguageTag());
        contextMap.putValue("timezone", TimeZone.getDefault().getID());

        contextMap.putValue("library", new ValueMap()
                .putValue("name", BuildConfig.LIBRARY_PACKAGE_NAME)
                .putValue("version", BuildConfig.VERSION_NAME));
        return contextMap;
    }
}
