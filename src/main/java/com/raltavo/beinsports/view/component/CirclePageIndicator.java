/*
 * Draws page dots for a ViewPager: setViewPager records the current page and subscribes to page
 * changes, onPageSelected updates that page and redraws, and onDraw lays out one circle per
 * adapter item.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import unnamed.PagerPageListener;

/**
 * One circle per page of its ViewPager, the current one filled.
 */
public class CirclePageIndicator extends View implements PagerPageListener {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int current;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        current = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn before setViewPager runs or while the pager has no adapter.
        if (viewPager == null || viewPager.getAdapter() == null)
            return;
        int count = viewPager.getAdapter().getCount();
        // The radius is a quarter of the height, so circles are half the view tall, and centers
        // sit three radii apart around the middle. Example: height 40, width 200, 3 pages give
        // radius 10 and a first center at 100 - 2 * 10 * 1.5 = 70, so centers at 70, 100 and 130.
        float radius = getHeight() / 4f;
        float left = getWidth() / 2f - (count - 1) * radius * 1.5f;
        for (int i = 0; i < count; i++) {
            paint.setStyle(i == current ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(left + i * radius * 3, getHeight() / 2f, radius, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
