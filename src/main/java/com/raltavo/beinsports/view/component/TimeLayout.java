/*
 * Positions children on a time axis: addSlot keeps each child's start and end instants as Slot
 * params, onMeasure sizes the child to the pixel span between them, and onLayout places it at the
 * pixel of its start. setBounds must come before any child is measured or any time is converted,
 * since every conversion reads start. A factor must also be set, because it begins at 0 and then
 * every x is 0.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * A row of the guide's time grid: each child stands from the x of its start time to the x of its
 * end time. The scale, in pixels per millisecond, is shared by every row, so that the caption's
 * slots and the channels' events line up.
 */
public class TimeLayout extends ViewGroup {

    /**
     * Static, so setting it on any row rescales every TimeLayout, though each call only requests
     * layout of its own row.
     */
    private static float factor;

    private Calendar start;
    private Calendar end;

    public TimeLayout(Context context) {
        super(context);
    }

    public TimeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFactor(float pixelsPerMillisecond) {
        factor = pixelsPerMillisecond;
        requestLayout();
    }

    public void setBounds(Calendar start, Calendar end) {
        this.start = start;
        this.end = end;
        requestLayout();
    }

    /** Where a child stands: its start and end, in milliseconds. */
    static final class Slot extends ViewGroup.LayoutParams {
        final long from;
        final long to;

        Slot(long from, long to) {
            super(0, 0);
            this.from = from;
            this.to = to;
        }
    }

    public void addSlot(View view, Calendar from, Calendar to) {
        addView(view, new Slot(from.getTimeInMillis(), to.getTimeInMillis()));
    }

    public int timeToX(Calendar time) {
        return millisToX(time.getTimeInMillis());
    }

    public Calendar xToTime(int x) {
        Calendar time = (Calendar) start.clone();
        // Example: with factor 0.01, one pixel per 100 ms, x = 300 gives start plus 30000 ms; the
        // cast drops any fraction of a millisecond.
        time.setTimeInMillis(start.getTimeInMillis() + (long) (x / factor));
        return time;
    }

    private int millisToX(long millis) {
        // Rounds to the nearest pixel: with factor 0.01, 12345 ms after start gives 123.45 and so
        // 123; times before start give a negative x.
        return Math.round((millis - start.getTimeInMillis()) * factor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = start == null ? 0 : millisToX(end.getTimeInMillis());
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Slot slot = (Slot) child.getLayoutParams();
            // The width is the difference of the two rounded edges, so neighbouring slots meet
            // without gaps; a slot that ends before it starts gets width 0.
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, millisToX(slot.to) - millisToX(slot.from)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int left = millisToX(((Slot) child.getLayoutParams()).from);
            child.layout(left, 0, left + child.getMeasuredWidth(), b - t);
        }
    }
}
