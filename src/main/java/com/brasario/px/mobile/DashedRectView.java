/*
 * Overlay view that draws outlined rectangles given in screen coordinates. addHighlight copies a
 * rect with an optional stroke style into a list, using the list itself as the lock, and then
 * invalidates the view. onDraw walks the same list under that lock and sets one shared Paint for
 * each highlight from its own style or the default style. It shifts each rect up by the view's
 * global visible top before drawing. clear empties the list, and setDashStyle replaces the default
 * used by highlights that have no color.
 */
package com.brasario.px.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class DashedRectView extends View {

    /**
     * Every read and write synchronizes on this list, so drawing never sees it halfway through a
     * change.
     */
    private final List<Highlight> rects = new ArrayList<>();

    private Paint paint = null;
    /**
     * -1 means not read yet; getDensity fills it from the display metrics on first use and keeps
     * it.
     */
    private float density = -1;

    /**
     * The width is in dp and is multiplied by density when drawn, e.g. 2 on a density-3 screen
     * gives a 6-pixel stroke.
     */
    private StrokeStyle defaultStyle = new StrokeStyle("#2F72EE", 2, true);

    /**
     * Dash pattern of 30 pixels drawn, 10 skipped, repeated, starting at phase 0.
     */
    private DashPathEffect dashEffect = new DashPathEffect(new float[]{30, 10, 30, 10}, 0);
    private final Rect visibleRect;
    private final Rect drawRect;

    public DashedRectView(Context context) {
        super(context);


        visibleRect = new Rect();
        drawRect = new Rect();
    }

    private float getDensity() {
        if (0 > density) {
            density = getResources().getDisplayMetrics().density;
        }
        return density;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        getGlobalVisibleRect(visibleRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Refreshed on every draw because its top is the offset applied to each rect below.
        getGlobalVisibleRect(visibleRect);

        if (paint == null) {
            paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);

            // Called only for its side effect of caching density, since the stroke width below
            // reads the field directly.
            getDensity();
        }

        synchronized (rects) {
            for (Highlight highlight : rects) {
                StrokeStyle style = highlight.style;
                // A highlight added without a color takes the default style at draw time, so a
                // later setDashStyle also changes highlights already added.
                if (style == null) {
                    style = defaultStyle;
                    if (style != null) {
                        paint.setColor(style.color);
                        paint.setStrokeWidth(defaultStyle.width * density);
                        if (defaultStyle.dashed == false) {
                            paint.setPathEffect(null);
                        } else {
                            paint.setPathEffect(dashEffect);
                        }
                    }
                } else {
                    paint.setColor(style.color);
                    paint.setStrokeWidth(highlight.style.width * density);
                    if (highlight.style.dashed == false) {
                        paint.setPathEffect(null);
                    } else {
                        paint.setPathEffect(dashEffect);
                    }
                }

                if (highlight.rect.left < 0 && highlight.rect.top < 0 &&
                        highlight.rect.width() < 0 && highlight.rect.height() < 0) {
                    continue;
                }

                drawRect.set(highlight.rect);
                // Rects are in screen coordinates and only the vertical offset is removed, e.g. a
                // rect with top 300 in a view whose visible area starts at 80 is drawn at 220.
                drawRect.offset(0, -visibleRect.top);
                canvas.drawRect(drawRect, paint);
            }
        }
    }

    void setDashStyle(String color, int width, boolean dashed) {
        // Color.parseColor throws on an unparseable string.
        this.defaultStyle = new StrokeStyle(color, width, dashed);
    }

    void addHighlight(Rect rect, String color, int width, boolean dashed) {
        // Copies the rect so that later changes by the caller do not move the highlight.
        rect = new Rect(rect);
        synchronized (rects) {
            // A null or empty color stores a null style, meaning the default. Any other color is
            // parsed now, so an unparseable color throws before anything is added.
            if (TextUtils.isEmpty(color)) {
                rects.add(new Highlight(rect, null));
            } else {
                rects.add(new Highlight(rect, new StrokeStyle(color, width, dashed)));
            }
        }

        // Schedules a redraw so onDraw picks up the new entry.
        invalidate();
    }

    void clear() {
        synchronized (rects) {
            rects.clear();
        }
        invalidate();
    }

    static class Highlight {
        final Rect rect;
        final StrokeStyle style;

        Highlight(Rect rect, StrokeStyle style) {
            this.rect = rect;
            this.style = style;
        }
    }

    static final class StrokeStyle {
        final int color, width;
        final boolean dashed;

        StrokeStyle(String color, int width, boolean dashed) {
            // Color.parseColor takes strings in the form "#RRGGBB", as in the default style above.
            this.color = Color.parseColor(color);
            this.width = width;
            this.dashed = dashed;
        }
    }
}
