/*
 * Implements UIDelegate for native Android screens, resolving views against the decor view of the
 * activity the ScreenTracker currently reports. It turns taps into interaction reports that carry
 * the tapped view's ancestor path, and maps hierarchy selectors back to on-screen rectangles. It
 * also finds the view under a point, and starts or stops a DomTreeBuilder and a ScrollWatcher,
 * each on its own handler thread and registered with the tracker for activity changes.
 * ViewTreeBuilder turns one view into a list of nodes running from the top of its parent chain
 * down to the view itself.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.brasario.px.mobile.internal.BrasarioUtils;
import com.brasario.px.mobile.tracker.InputListener;
import com.brasario.px.mobile.tracker.WindowHooks;

class NativeUIDelegate implements UIDelegate {

    /**
     * A single shared coordinate array. Every use locks on it, so concurrent calls do not
     * overwrite each other's coordinates.
     */
    static final int[] locationBuffer = new int[2];
    private final ScreenTracker registry;
    private DomTreeBuilder domBuilder;
    private ScrollWatcher scrollWatcher;
    /**
     * Passed on to hit tests, WindowHooks and DomTreeBuilder.
     */
    private boolean filterHidden;

    public NativeUIDelegate(ScreenTracker registry, boolean filterHidden) {
        this.registry = registry;
        this.filterHidden = filterHidden;
    }

    /**
     * True when target is parent itself, or is the first view in parent's subtree that
     * findViewWithTag returns for a temporary tag. The target's own tag is put back before
     * returning. A null target is never the parent's.
     */
    private boolean isTargetView(View parent, View target) {
        if (parent instanceof ViewGroup && ((ViewGroup)parent).getChildCount() > 0 && parent != target && target != null) {
            Object tag = target.getTag();
            target.setTag("px-tmp-tag");
            // findViewWithTag compares tags with equals, so another view found earlier that
            // already carries the same string makes the check fail.
            View child = ((ViewGroup)parent).findViewWithTag("px-tmp-tag");
            target.setTag(tag);
            return child == target;
        } else {
            return parent == target;
        }
    }

    @Override public void startTrackingUserInteractions(final InteractionReport report, Activity activity) {
        final List<InputListener> listeners = new ArrayList<>();
        listeners.add(new TouchGestureListener(new TouchGestureListener.GestureDetectorFactory(activity), new TouchGestureListener.InteractionListener() {
            @Override public void onInteraction(Payload.EventType type, View view, int touchPoints) {
                // Only TAP is mapped. Any other event type is reported with a null type name.
                String typeName = null;
                switch (type) {
                    case TAP:
                        typeName = InteractionReport.TAP;
                        break;
                }
                // The builder only holds the view. The ancestor path is computed when the report
                // calls build.
                report.onInteractionHappened(typeName, new ViewTreeBuilder(view), touchPoints);
            }
        }));
        WindowHooks.attachCallbacks(activity, listeners, filterHidden);
    }

    @Override public String getContainerViewClass() {
        return "native";
    }

    @Override public void getViewPosition(JSONObject selector, Callback<Rect> response) {
        Activity activity = registry.getScreenState().getActivity();
        // A missing selector, activity, window or decor view all answer null instead of a
        // rectangle.
        if (selector == null || activity == null || activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
            response.onResponse(null);
            return;
        }
        ViewGroup root = (ViewGroup)activity.getWindow().getDecorView();
        String type = null;
        try {
            // getString throws when the key is missing. The exception is swallowed, so type stays
            // null and the answer is null.
            type = selector.getString("type");
        } catch (JSONException ignore) {
        }
        if (type == null) {
            response.onResponse(null);
            return;
        }
        switch (type) {
            // Only "hierarchy" selectors are handled; every other type answers null.
            case "hierarchy":
                View found = BrasarioUtils.findViewByPath(selector.optJSONArray("viewElements"), root);
                if (found != null) {
                    synchronized (locationBuffer) {
                        found.getLocationOnScreen(locationBuffer);
                        // Hit-tests the centre of the found view. Example: a 200x100 view at (40,
                        // 300) is probed at (140, 350).
                        View selected = BrasarioUtils.findViewAt(root, locationBuffer[0] + found.getMeasuredWidth() / 2, locationBuffer[1] + found.getMeasuredHeight() / 2, 100, filterHidden);
                        // The view counts as visible only if the view hit at its centre is the
                        // view itself or lies inside it.
                        if (isTargetView(found, selected)) {
                            response.onResponse(new Rect(locationBuffer[0], locationBuffer[1],
                                    locationBuffer[0] + found.getMeasuredWidth(), locationBuffer[1] + found.getMeasuredHeight()));
                        } else {
                            // A covered view, or a path that finds no view, yields a 1x1 rectangle
                            // at the origin. This differs from the null given for bad or
                            // unsupported selectors.
                            response.onResponse(new Rect(0, 0, 1, 1));
                        }
                    }
                } else {
                    response.onResponse(new Rect(0, 0, 1, 1));
                }
                break;
            default:
                response.onResponse(null);
        }
    }

    @Override public void getViewAtPosition(Point position, Callback<TreeBuilder> response) {
        Activity activity = registry.getScreenState().getActivity();
        TreeBuilder builder = null;
        if(activity != null) {
            // The hit test starts from the root view of the decor view's hierarchy.
            View found = BrasarioUtils.findViewAt(activity.getWindow().getDecorView().getRootView(),
                    position.x, position.y, 100, filterHidden);
            if(found != null) {
                builder = new ViewTreeBuilder(found);
            }
        }
        // Answers null when there is no activity or no view at the point.
        response.onResponse(builder);
    }

    @Override public void startDomBuilder(UIDelegate.Callback<JSONObject> callback) {
        HandlerThread thread = new HandlerThread("scroll-handler");
        thread.start();
        // getContainerViewClass, "native", becomes the snapshot's id. The new thread's looper runs
        // the builder's delayed snapshots.
        domBuilder = new DomTreeBuilder(new Handler(thread.getLooper()), callback,
                registry.getScreenState().getActivity(), getContainerViewClass(), filterHidden);
        registry.addListener(domBuilder);
    }

    @Override public void stopDomBuilder() {
        // Repeated calls, or calls before a start, do nothing.
        if(null != domBuilder) {
            // The builder is unregistered before release, so the tracker cannot hand it a new
            // activity after its listeners are gone.
            registry.removeListener(domBuilder);
            domBuilder.release();
            domBuilder = null;
        }
    }

    @Override public void startScrollListener(UIDelegate.Callback<Boolean> callback) {
        HandlerThread thread = new HandlerThread("scroll-handler");
        thread.start();
        // Each start replaces the previous watcher field without stopping it.
        scrollWatcher = new ScrollWatcher(new Handler(thread.getLooper()), callback,
                registry.getScreenState().getActivity());
        registry.addListener(scrollWatcher);
    }

    @Override public void stopScrollListener() {
        if(null != scrollWatcher) {
            registry.removeListener(scrollWatcher);
            scrollWatcher.release();
            scrollWatcher = null;
        }
    }

    static class ViewTreeBuilder implements TreeBuilder {
        private final View view;
        private Resources resources;

        public ViewTreeBuilder(View view) {
            this.view = view;
        }

        /**
         * Walks upward from child and prepends one node per ancestor level, so the list runs from
         * the outermost parent down to the view. It stops at a parent that is not a ViewGroup, or
         * after levels steps.
         */
        private void collectNodes(List<ValueMap> outNodes, View child, int levels) {
            if (child == null || outNodes == null) {
                return;
            }
            if (resources == null) {
                // The resources come from the first view seen and are reused for every ancestor.
                resources = child.getResources();
            }
            if (levels <= 0) {
                return;
            }
            ViewParent viewParent = child.getParent();
            if (viewParent instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup)viewParent;
                ValueMap childNode;
                Class<?> clazz = child.getClass();

                try {
                    int count = parent.getChildCount();
                    // Both counters are 1-based. childN counts all earlier siblings; childClassN
                    // counts only earlier siblings that are instances of the child's class,
                    // subclasses included. Example: siblings TextView, ImageView, then the
                    // TextView child give childN 3 and childClassN 2.
                    int childN = 1;
                    int childClassN = 1;

                    childNode = new ValueMap();

                    for (int i = 0; i < count; i++) {
                        View sibling = parent.getChildAt(i);
                        if (sibling == child) {
                            break;
                        }
                        childN++;
                        if (clazz.isInstance(sibling)) {
                            childClassN++;
                        }
                    }

                    ValueMap attrs = new ValueMap();
                    int viewId = child.getId();
                    if (viewId != View.NO_ID) {
                        try {
                            String viewIdName = resources.getResourceName(viewId);
                            attrs.putValue("id", viewIdName);
                        } catch (Throwable ignored) {
                        }
                    }

                    int itemIndex = BrasarioUtils.getViewPosition(viewParent, child);
                    if(-1 != itemIndex) {
                        childNode.putValue("itemIndex", itemIndex + 1);
                    }

                    childNode.putValue("className", clazz.getSimpleName());
                    childNode.putValue("childN", childN);
                    childNode.putValue("childClassN", childClassN);

                    if (attrs.size() != 0) {
                        childNode.putValue("attributes", attrs);
                    }
                    // Prepending keeps the outermost ancestor first, since the walk goes upward.
                    outNodes.add(0, childNode);


                    collectNodes(outNodes, parent, levels - 1);
                } catch (Throwable ignored) {
                }
            }
        }

        @Override public List<ValueMap> build() {
            List<ValueMap> result = new ArrayList<>();
            // 100 caps the number of ancestor levels recorded.
            collectNodes(result, view, 100);
            return result;
        }

        @Override public String getTopViewClass() {
            // Gives the fully qualified name, while the nodes carry simple names.
            return view.getClass().getName();
        }

        @Override
        public Rect getFrame() {
            synchronized (locationBuffer) {
                view.getLocationOnScreen(locationBuffer);
                return new Rect(locationBuffer[0], locationBuffer[1], locationBuffer[0] + view.getMeasuredWidth(), locationBuffer[1] + view.getMeasuredHeight());
            }
        }
    }
}
