/*
 * Package-private contract for inspecting and observing the app's view hierarchy: finding the view
 * at a point, getting a view's on-screen rectangle from its JSON description, building a JSON tree
 * of the screen, and watching scrolls and taps. Results come back through Callback, as onResponse
 * or onError, rather than as return values. The DOM builder and the scroll listener each have a
 * stop method that pairs with their start.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

import org.json.JSONObject;

interface UIDelegate {

    public interface Callback<T> {
        void onError(Exception error);

        void onResponse(T response);
    }

    public interface InteractionReport {
        public static final String TAP = "TAP";

        void onInteractionHappened(String interactionType, TreeBuilder treeBuilder, int touchPoints);
    }

    public interface TreeBuilder {
        Rect getFrame();

        String getTopViewClass();

        List<ValueMap> build();
    }

    String getContainerViewClass();

    void getViewAtPosition(Point point, Callback<TreeBuilder> callback);

    void getViewPosition(JSONObject viewJson, Callback<Rect> callback);

    void startDomBuilder(Callback<JSONObject> callback);

    void startScrollListener(Callback<Boolean> callback);

    void startTrackingUserInteractions(InteractionReport interactionReport, Activity activity);

    void stopDomBuilder();

    void stopScrollListener();
}
