/*
 * Forwards every scroll of a horizontal scroll view, with its new and old offsets, to one
 * LayoutChangeListener so another view can follow it; only the most recently set listener is told.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import unnamed.LayoutChangeListener;

/**
 * A HorizontalScrollView that tells its listener each time it scrolls.
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    private LayoutChangeListener listener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(LayoutChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // With no listener set, scrolling behaves as in the plain HorizontalScrollView.
        if (listener != null)
            listener.onLayoutChange(this, x, y, oldX, oldY);
    }
}
