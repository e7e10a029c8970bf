/*
 * Opens a URI in a Custom Tab through whichever Custom Tabs library is on the classpath, reached
 * only by reflection. The constructor resolves the intent class, its nested Builder, build,
 * launchUrl and the optional setToolbarColor once and keeps them in final fields. launch then
 * creates a builder, tints it when it can, builds the intent and calls launchUrl on it, returning
 * false instead of throwing whenever a piece is missing or a call fails.
 */
package com.brasario.px.mobile.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;

import java.lang.reflect.Method;

public class CustomTabsLauncher {

    /**
     * Non-null only when the builder class, build and launchUrl were all resolved, so launch uses
     * it as its one readiness check.
     */
    private final Class<?> builderClass;
    private final Method buildMethod;
    private final Method launchUrlMethod;
    /**
     * Optional: when absent the tab still opens, just without a tinted toolbar.
     */
    private final Method setToolbarColorMethod;

    // Looks up Custom Tabs reflectively so that either the support or the AndroidX library may be used.
    CustomTabsLauncher() {
        Class<?> tabsIntentClass = null;
        Class<?> builderClass = null;
        Method buildMethod = null;
        Method launchUrlMethod = null;
        Method setToolbarColorMethod = null;
        try {
            // The support class is tried first, so if both libraries are present the support one
            // is used.
            tabsIntentClass = Class.forName("android.support.customtabs.CustomTabsIntent");
        } catch (ClassNotFoundException ignored) {
            try {
                tabsIntentClass = Class.forName("androidx.browser.customtabs.CustomTabsIntent");
            } catch (ClassNotFoundException ignored2) {
            }
        }
        try {
            if (tabsIntentClass != null) {
                // A nested class is loaded by its binary name, which joins the outer and inner
                // names with a dollar sign.
                builderClass = Class.forName(tabsIntentClass.getCanonicalName() + "$Builder");
                try {
                    buildMethod = builderClass.getMethod("build");
                } catch (NoSuchMethodException e) {
                    buildMethod = null;
                    // Clearing tabsIntentClass skips the launchUrl lookup and makes the final
                    // assignment store a null builderClass, which turns launch into a no-op.
                    tabsIntentClass = null;
                }
                try {
                    // Integer.TYPE is the primitive int, matching a setToolbarColor(int) signature
                    // rather than one taking Integer.
                    setToolbarColorMethod = builderClass.getMethod("setToolbarColor", Integer.TYPE);
                } catch (NoSuchMethodException ignored2) {
                }
            }
            if (tabsIntentClass != null) {
                launchUrlMethod = tabsIntentClass.getMethod("launchUrl", Context.class, Uri.class);
            }
        } catch (ClassNotFoundException ignored) {
            tabsIntentClass = null;
            builderClass = null;
            buildMethod = null;
        } catch (NoSuchMethodException ignored) {
            tabsIntentClass = null;
            launchUrlMethod = null;
            builderClass = null;
            buildMethod = null;
        }
        this.builderClass = tabsIntentClass != null ? builderClass : null;
        this.buildMethod = buildMethod;
        this.launchUrlMethod = launchUrlMethod;
        this.setToolbarColorMethod = setToolbarColorMethod;
    }

    public boolean launch(Context context, Uri uri) {
        if (builderClass != null) {
            try {
                // Needs a public no-argument constructor; any failure here or below lands in the
                // outer catch and yields false.
                Object builder = builderClass.newInstance();
                if (setToolbarColorMethod != null) {
                    // Tints the toolbar with the app's accent color; failures are ignored.
                    try {
                        int attr = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                                android.R.attr.colorAccent :
                                context.getResources().getIdentifier("colorAccent", "attr",
                                        context.getPackageName());

                        TypedValue typedValue = new TypedValue();
                        TypedArray a = context.obtainStyledAttributes(typedValue.data, new int[]{
                                attr
                        });
                        // If the attribute does not resolve, the default 0 is what gets passed to
                        // setToolbarColor.
                        int color = a.getColor(0, 0);
                        // The color is read before recycle, since a recycled TypedArray must not
                        // be used again.
                        a.recycle();

                        setToolbarColorMethod.invoke(builder, color);
                    } catch (Throwable ignored) {
                    }
                }

                Object customTabsIntent = buildMethod.invoke(builder);
                // launchUrl is an instance method, so it is invoked on the built intent with the
                // context and URI as arguments.
                launchUrlMethod.invoke(customTabsIntent, context, uri);
                return true;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }
}
