/*
 * A TextView that shrinks its font so the text fits the available width, using a binary search
 * between a ceiling and a floor. The ceiling is the text size at construction, the floor is 8 px,
 * and the search stops when the bounds are within 0.5 px. Text changes, width changes and every
 * measure pass all run autofit, which measures the text with a separate Paint and then sets the
 * chosen size in pixels.
 */
package com.raltavo.beinsports.view.component;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutofitTextView extends TextView {

    // Minimum text size in pixels
    private float minTextSize;
    // Maximum text size in pixels
    private float maxTextSize;
    // Pixel precision
    private float precision;
    private Paint textPaint;

    public AutofitTextView(Context context) {
        super(context);
        init();
    }

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        this.minTextSize = 8;
        // The constructor taking attrs has already applied the XML textSize, so that size becomes
        // the ceiling.
        this.maxTextSize = getTextSize();
        this.precision = 0.5f;

        // A separate Paint lets trial sizes be measured without changing the view's own paint.
        this.textPaint = new Paint();
    }

    public float getMinTextSize() {
        return this.minTextSize;
    }

    public void setMinTextSize(int minTextSize) {
        this.minTextSize = minTextSize;
    }

    public float getMaxTextSize() {
        return this.maxTextSize;
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }

    public float getPrecision() {
        return this.precision;
    }

    public void setPrecision(float precision) {
        this.precision = precision;
    }

    // Attempts to resize the text to fit the view's width
    private void autofit(final String text, final int maxWidth) {
        // A zero width before layout, or from an unspecified measure spec, leaves the text size as
        // it is.
        if (maxWidth > 0) {
            final int targetWidth = maxWidth - this.getPaddingLeft() - this.getPaddingRight();

            float hi = this.maxTextSize;
            float lo = this.maxTextSize;

            final Context context = this.getContext();
            Resources r = Resources.getSystem();
            if (context != null) {
                r = context.getResources();
            }

            // Copies the view's typeface and other paint settings so that the widths measured
            // match what is drawn.
            textPaint.set(this.getPaint());

            textPaint.setTextSize(hi);

            if (textPaint.measureText(text) > targetWidth) {
                lo = 0;

                // binary search for optimal font size
                float size = 0;
                // Halves the gap until it is under precision: with max 40 and precision 0.5 the
                // gap runs 40, 20, 10, 5, 2.5, 1.25, 0.625, 0.3125, which is seven passes, and lo
                // stays the largest size found to fit.
                while (hi - lo >= this.precision) {
                    size = (lo + hi) / 2;
                    // applyDimension with COMPLEX_UNIT_PX returns the value unchanged, so size
                    // stays in pixels.
                    textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                            size, r.getDisplayMetrics()));
                    final float w = textPaint.measureText(text);
                    if (w > targetWidth) {
                        hi = size;
                    } else if (w < targetWidth) {
                        lo = size;
                    } else {
                        // An exact fit is taken as it is and ends the search early.
                        lo = size;
                        break;
                    }
                }

                // The floor wins even when the text still overflows at that size.
                if (lo < minTextSize) {
                    lo = minTextSize;
                }
            }

            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
        }
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Before layout getWidth is 0, so autofit does nothing until onSizeChanged or onMeasure
        // gives it a width.
        autofit(text.toString(), getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a width change can change the fit; a change in height alone does nothing here.
        if (w != oldw) {
            autofit(getText().toString(), w);
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the offered width, not the measured width, so the fit is computed against the space
        // the parent allows.
        autofit(getText().toString(), MeasureSpec.getSize(widthMeasureSpec));
    }

}
