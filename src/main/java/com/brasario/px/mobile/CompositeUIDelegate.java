/*
 * Fans each UIDelegate call out to a list of child delegates and merges their answers into one.
 * Children report interactions to this object, which drops those whose top view is a child's
 * container before passing the rest to the report given at startTrackingUserInteractions. The
 * report and the DOM and scroll callbacks are kept, so a child added later is started with them,
 * but only while the screen tracker holds an activity. Position queries count down one answer per
 * child and call the caller's callback once, after the last answer.
 */
package com.brasario.px.mobile;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

class CompositeUIDelegate implements UIDelegate, UIDelegate.InteractionReport {

    /**
     * Children in the order they were added; addDelegate keeps at most one per container view
     * class name.
     */
    private List<UIDelegate> delegates;
    private final ScreenTracker screenTracker;

    /**
     * Set by the start methods and read by addDelegate to bring a late child up to the same state;
     * the stop methods leave these fields as they are.
     */
    private InteractionReport interactionReport;
    private Callback<JSONObject> domCallback;
    private Callback<Boolean> scrollCallback;

    CompositeUIDelegate(ScreenTracker screenTracker) {
        this.delegates = new LinkedList<>();
        this.screenTracker = screenTracker;
    }

    /**
     * True when any child reports exactly this container class name; a null name gives false. The
     * loop runs over every child, but once res is true the || keeps it true.
     */
    private boolean hasDelegateFor(String delegateClassName) {
        boolean res = false;
        if (delegateClassName != null) {
            for (UIDelegate d : delegates) {
                res = res || delegateClassName.equals(d.getContainerViewClass());
            }
        }
        return res;
    }

    @Override
    public void startTrackingUserInteractions(InteractionReport report, Activity activity) {
        // Children get this object, not the caller's report, so their interactions pass through
        // the filter in onInteractionHappened.
        this.interactionReport = report;
        for (UIDelegate d : delegates) {
            d.startTrackingUserInteractions(this, activity);
        }
    }

    @Override
    public String getContainerViewClass() {
        return "wrapper";
    }

    @Override
    public void getViewPosition(final JSONObject target, final Callback<Rect> callback) {
        Callback<Rect> c = new Callback<Rect>() {
            // Sized when the query starts; it drops by one on each answer, success or error, and
            // the caller hears back only when it reaches zero.
            private int pending = delegates.size();
            private Rect rect = null;
            private Exception error;

            private void finishOne() {
                pending--;
                // With three children answering a rect, an error and an empty rect, pending goes
                // 2, 1, 0 and the caller gets the rect. A non-empty rect wins over any error; if
                // no child gives a rect or an error, the caller is not called.
                if (pending == 0) {
                    if (rect != null) {
                        callback.onResponse(rect);
                    } else if (error != null) {
                        callback.onError(error);
                    }
                }
            }

            @Override
            public void onResponse(Rect value) {
                if (value != null && !value.isEmpty()) {
                    // A later non-empty rect overwrites an earlier one, so the last non-empty
                    // answer is the one sent.
                    rect = value;
                }
                finishOne();
            }

            @Override
            public void onError(Exception e) {
                // Only the most recent error is kept, and it is sent only if no rect arrived.
                error = e;
                finishOne();
            }
        };
        for (UIDelegate d : delegates) {
            d.getViewPosition(target, c);
        }
    }

    @Override
    public void getViewAtPosition(Point target, final Callback<TreeBuilder> callback) {
        Callback<TreeBuilder> c = new Callback<TreeBuilder>() {
            private int pending = delegates.size();
            private TreeBuilder result = null;
            private Exception error = null;

            // Same count-down as in getViewPosition: a result wins over any error, and with
            // neither the caller is not called.
            private void finishOne() {
                pending--;
                if (pending == 0) {
                    if (result != null) {
                        callback.onResponse(result);
                    } else if (error != null) {
                        callback.onError(error);
                    }
                }
            }

            @Override
            public void onResponse(TreeBuilder value) {
                // Replace an earlier result only with one whose top view is not a child delegate's container.
                if (value != null && (result == null || !hasDelegateFor(value.getTopViewClass()))) {
                    result = value;
                }
                finishOne();
            }

            @Override
            public void onError(Exception e) {
                error = e;
                finishOne();
            }
        };
        for (UIDelegate d : delegates) {
            d.getViewAtPosition(target, c);
        }
    }

    @Override
    public void startDomBuilder(Callback<JSONObject> callback) {
        // Kept for addDelegate; children get the caller's callback directly, so DOM output is not
        // merged here.
        domCallback = callback;
        for (UIDelegate d : delegates) {
            d.startDomBuilder(callback);
        }
    }

    @Override
    public void stopDomBuilder() {
        for (UIDelegate d : delegates) {
            d.stopDomBuilder();
        }
    }

    @Override
    public void startScrollListener(Callback<Boolean> callback) {
        scrollCallback = callback;
        for (UIDelegate d : delegates) {
            d.startScrollListener(callback);
        }
    }

    @Override
    public void stopScrollListener() {
        for (UIDelegate d : delegates) {
            d.stopScrollListener();
        }
    }

    /**
     * A second delegate with the same container class name is ignored without notice. The new
     * child is started only for the tracking, DOM building and scrolling already begun, and only
     * if an activity is present.
     */
    public void addDelegate(UIDelegate delegate) {
        if (delegate != null && !hasDelegateFor(delegate.getContainerViewClass())) {
            delegates.add(delegate);
            if (interactionReport != null && screenTracker.getScreenState().getActivity() != null) {
                delegate.startTrackingUserInteractions(this, screenTracker.getScreenState().getActivity());
            }
            if (domCallback != null && screenTracker.getScreenState().getActivity() != null) {
                delegate.startDomBuilder(domCallback);
            }
            if (scrollCallback != null && screenTracker.getScreenState().getActivity() != null) {
                delegate.startScrollListener(scrollCallback);
            }
        }
    }

    public void removeDelegate(UIDelegate delegate) {
        if (delegate != null) {
            // Only removes the child from later fan-outs; no stop call is sent to it here.
            delegates.remove(delegate);
        }
    }

    /**
     * treeBuilder must not be null, since its top view class is read first. Interactions before
     * startTrackingUserInteractions are dropped because no report is set yet.
     */
    @Override
    public void onInteractionHappened(String interactionType, TreeBuilder treeBuilder, int touchPoints) {
        // Interactions on a child delegate's container view are not forwarded
        if (!hasDelegateFor(treeBuilder.getTopViewClass())) {
            if (interactionReport != null) {
                interactionReport.onInteractionHappened(interactionType, treeBuilder, touchPoints);
            }
        }
    }
}
