/*
 * Builds a JSON snapshot of the current activity's view hierarchy and hands it to a callback,
 * rebuilding it whenever the decor view lays out or scrolls. onActivityChanged moves the layout
 * and scroll listeners to the new decor view and schedules an immediate build. Each listener event
 * moves the pending build to 300 ms later on the supplied handler. The build walks the tree
 * recursively and records each view's class, resource id name, list position and density-scaled
 * frame, measured from the web view container's origin. release detaches the listeners, cancels a
 * pending build and clears the handler and callback.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.brasario.px.mobile.internal.BrasarioUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DomTreeBuilder implements ScreenTracker.ActivityListener {
    /**
     * When true, hidden or off-screen views report zero width and height, and invisible groups are
     * not walked into.
     */
    private final boolean filterHidden;
    private String containerId;
    private ViewGroup rootView;
    private Handler handler;
    private UIDelegate.Callback<JSONObject> callback;
    private final Runnable updateTask ;
    /**
     * Screen offsets of the web view container, subtracted from every frame. They keep their
     * previous value, starting at 0, when the container is not found.
     */
    private float originTop = 0;
    private float originLeft = 0;
    /**
     * Pixels per density-independent unit, used to scale every coordinate and size.
     */
    private final float density;

    private final ViewTreeObserver.OnScrollChangedListener scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override public void onScrollChanged() {
                    // A burst of scroll events leads to one build, 300 ms after the last event.
                    scheduleUpdate(300);
                }
            };
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    scheduleUpdate(300);
                }
            };

    DomTreeBuilder(Handler handler, UIDelegate.Callback<JSONObject> callback, Activity activity, String containerId, boolean filterHidden) {
        this.callback = callback;
        this.filterHidden = filterHidden;
        this.containerId = containerId;
        this.handler = handler;
        updateTask = new SafeTask.VoidSafeTask(null) {
            @Override protected String getTaskName() {
                return "NativeDomBuilder - Dom Builder tracking";
            }

            @Override public void runTask() {
                // Once release has cleared the callback, a build that still runs does nothing.
                if (DomTreeBuilder.this.callback == null) {
                    return;
                }
                JSONObject dom = new JSONObject();
                try {
                    JSONObject component = new JSONObject();
                    component.put("className", rootView.getClass().getSimpleName());

                    View webViewContainer = rootView.findViewById(R.id.gpx_web_view_container);
                    if(webViewContainer != null) {
                        Rect boundaries = new Rect();
                        // The container's visible bounds give its top-left corner, which becomes
                        // the origin for every frame in this build.
                        webViewContainer.getGlobalVisibleRect(boundaries);
                        originTop = boundaries.top;
                        originLeft = boundaries.left;
                    }

                    component.put("children", filterHidden
                            ? buildFilteredChildren(rootView)
                            : buildChildren(rootView));
                    // The root component goes into a one-element array under componentTree, tagged
                    // with containerId.
                    dom.put("componentTree", new JSONArray().put(component));
                    dom.put("id", containerId);
                } catch (JSONException e) {
                    // A JSON failure drops this snapshot, and the callback is not called for it.
                    return;
                }
                DomTreeBuilder.this.callback.onResponse(dom);
            }
        };
        this.density = activity.getResources().getDisplayMetrics().density;
        // Called last so that the density, handler and task are all set before the first build is
        // scheduled.
        onActivityChanged(activity);
    }

    private void scheduleUpdate(int time) {
        if (handler != null && updateTask != null) {
            // Removing before posting keeps at most one build pending, so each new event pushes
            // the build back instead of queueing another.
            handler.removeCallbacks(updateTask);
            handler.postDelayed(updateTask, time);
        }
    }

    private JSONArray buildFilteredChildren(ViewGroup root) {
        JSONArray childrenNodes = new JSONArray();
        final Resources res = root.getResources();
        final int n = root.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = root.getChildAt(i);
            // the SDK's own views are left out of the tree
            if (child == null || child.getClass().getName().startsWith("com.brasario.px.mobile.")) {
                continue;
            }

            try {
                boolean offScreen = !BrasarioUtils.isOnScreen(child);
                boolean hidden = !BrasarioUtils.isVisible(child);

                JSONObject childNode = new JSONObject();
                childNode.put("className", child.getClass().getSimpleName());
                JSONObject rect = new JSONObject();
                int[] buffer = new int[2];
                // The buffer gets the view's top-left in screen pixels. The frame adds the
                // measured size, so it reflects the last measure pass.
                child.getLocationOnScreen(buffer);
                child.getLocationOnScreen(buffer);
                Rect frame = new Rect(buffer[0], buffer[1],
                        buffer[0] + child.getMeasuredWidth(), buffer[1] + child.getMeasuredHeight());

                // Example: a view at screen y 500, with originTop 200 and density 2.0, gets y 150.
                rect.put("y", (frame.top - originTop) / density);
                rect.put("x", (frame.left - originLeft) / density);
                // A hidden or off-screen view keeps its position but reports zero size.
                rect.put("h", hidden || offScreen? 0 : frame.height() / density);
                rect.put("w", hidden || offScreen? 0 : frame.width() / density);
                childNode.put("rect", rect);

                int viewId = child.getId();
                if (viewId != View.NO_ID) {
                    try {
                        // getResourceName gives the package:type/entry form. Any failure, such as
                        // an id with no resource name, just leaves the id out.
                        String viewIdName = res.getResourceName(viewId);
                        childNode.put("id", viewIdName);
                    } catch (Throwable ignored) {
                    }
                }

                // -1 means no list position. Other values are stored 1-based, so position 0
                // becomes itemIndex 1.
                int itemIndex = BrasarioUtils.getViewPosition(root, child);
                if(-1 != itemIndex) {
                    childNode.put("itemIndex", itemIndex + 1);
                }

                if (child instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup)child;
                    // Children of an invisible group are not walked, so they are missing from the
                    // tree rather than listed with zero size.
                    if(childGroup.getChildCount() > 0 && BrasarioUtils.isVisible(child)) {
                        childNode.put("children", buildFilteredChildren(childGroup));
                    }
                }

                childrenNodes.put(childNode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return childrenNodes;
    }

    /**
     * Produces the same node shape as buildFilteredChildren, but with real sizes for every view
     * and recursion into every non-empty group.
     */
    private JSONArray buildChildren(ViewGroup root) {
        JSONArray childrenNodes = new JSONArray();
        final Resources res = root.getResources();
        final int n = root.getChildCount();
        for (int i = 0; i < n; i++) {
            View child = root.getChildAt(i);
            // the SDK's own views are left out of the tree
            if (child == null || child.getClass().getName().startsWith("com.brasario.px.mobile.")) {
                continue;
            }

            try {
                JSONObject childNode = new JSONObject();
                childNode.put("className", child.getClass().getSimpleName());
                JSONObject rect = new JSONObject();
                int[] buffer = new int[2];
                child.getLocationOnScreen(buffer);
                child.getLocationOnScreen(buffer);
                Rect frame = new Rect(buffer[0], buffer[1],
                        buffer[0] + child.getMeasuredWidth(), buffer[1] + child.getMeasuredHeight());
                rect.put("y", (frame.top - originTop) / density);
                rect.put("x", (frame.left - originLeft) / density);
                rect.put("h", frame.height() / density);
                rect.put("w", frame.width() / density);
                childNode.put("rect", rect);

                int viewId = child.getId();
                if (viewId != View.NO_ID) {
                    try {
                        String viewIdName = res.getResourceName(viewId);
                        childNode.put("id", viewIdName);
                    } catch (Throwable ignored) {
                    }
                }

                int itemIndex = BrasarioUtils.getViewPosition(root, child);
                if(-1 != itemIndex) {
                    childNode.put("itemIndex", itemIndex + 1);
                }

                if (child instanceof ViewGroup) {
                    ViewGroup childGroup = (ViewGroup)child;
                    if(childGroup.getChildCount() > 0) {
                        childNode.put("children", buildChildren(childGroup));
                    }
                }

                childrenNodes.put(childNode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return childrenNodes;
    }

    private void unregisterListeners() {
        // The whole removal is skipped below API 16, where removeOnGlobalLayoutListener is not
        // available.
        if (this.rootView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        ViewTreeObserver target = rootView.getViewTreeObserver();
        target.removeOnGlobalLayoutListener(layoutListener);
        target = rootView.getViewTreeObserver();
        target.removeOnScrollChangedListener(scrollListener);
    }

    private void registerListeners() {
        if (this.rootView == null) {
            return;
        }

        ViewTreeObserver target = rootView.getViewTreeObserver();
        target.addOnGlobalLayoutListener(layoutListener);
        target = rootView.getViewTreeObserver();
        target.addOnScrollChangedListener(scrollListener);
    }

    void release() {
        unregisterListeners();
        if(null != handler && null != updateTask) {
            handler.removeCallbacks(updateTask);
            handler = null;
            callback = null;
        }
        rootView = null;
    }

    @Override public void onActivityChanged(Activity activity) {
        unregisterListeners();
        // The old listeners are removed first so that the previous window no longer triggers
        // builds once the new decor view is tracked.
        rootView = (ViewGroup)activity.getWindow().getDecorView();
        registerListeners();
        // A delay of 0 gives an immediate snapshot of the new screen.
        scheduleUpdate(0);
    }
}
