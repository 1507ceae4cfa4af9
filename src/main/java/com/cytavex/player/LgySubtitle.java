/*
 * Describes one subtitle, drawn from a bitmap or from text, and its placement as fractions of a
 * host FrameLayout's size. Each instance starts from the static defaults, and setters change its
 * own copy. show builds a fresh ImageView or TextView, sizes it against the container's current
 * pixel size and adds it. hide removes that view again.
 */
package com.cytavex.player;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class LgySubtitle {

	/**
	 * Margins and extents are fractions of the container's width or height, not pixels.
	 */
	public static double sDefaultLeftMargin         = 0.1;
	public static double sDefaultTopMargin          = 0.1;
	public static int    sDefaultVerticalAlignment = Gravity.BOTTOM;
	public static int    sDefaultHorizontalAlignment = Gravity.CENTER_HORIZONTAL;
	public static double sDefaultVerticalExtent = 0.8;
	public static double sDefaultHorizontalExtent = 0.8;
	public static int sDefaultColor = 0xffffffff;
	/**
	 * Text size is a fraction of the container height, so 0.05 on a 500 px tall container gives 25
	 * px text.
	 */
	public static float sDefaultTextSize = 0.05f;
	
	private double mLeftMargin;
	private double mTopMargin;
	private int mVerticalAlignment;
	private int mHorizontalAlignment;
	private double mVerticalExtent;
	private double mHorizontalExtent;
	private int mColor;
	private float mTextSize;
	private Bitmap mBitmap;
	private long mDuration;
	private int mId;
	/**
	 * The view created by the latest show, kept so hide can remove it from mContainer.
	 */
	private View mView;
	private FrameLayout mContainer;
	private String mText;

	/**
	 * Copies the current static defaults, so changing a default later affects only subtitles
	 * created after it.
	 */
	public LgySubtitle(int id) {
		mLeftMargin = sDefaultLeftMargin;
		mTopMargin = sDefaultTopMargin;
		mVerticalAlignment = sDefaultVerticalAlignment;
		mHorizontalAlignment = sDefaultHorizontalAlignment;
		mVerticalExtent = sDefaultVerticalExtent;
		mHorizontalExtent = sDefaultHorizontalExtent;
		mColor = sDefaultColor;
		mTextSize = sDefaultTextSize;
		mId = id;
	}
	
	public LgySubtitle(int id, String text) {
		mLeftMargin = sDefaultLeftMargin;
		mTopMargin = sDefaultTopMargin;
		mVerticalAlignment = sDefaultVerticalAlignment;
		mHorizontalAlignment = sDefaultHorizontalAlignment;
		mVerticalExtent = sDefaultVerticalExtent;
		mHorizontalExtent = sDefaultHorizontalExtent;
		mColor = sDefaultColor;
		mTextSize = sDefaultTextSize;
		mId = id;
		mText = text;
	}
	
	public View getView() {
		return mView;
	}

	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Bitmap getBitmap(Bitmap bitmap) {
		return mBitmap;
	}

	public long getDuration() {
		return mDuration;
	}

	public void setDuration(long duration) {
		mDuration = duration;
	}

	public int getId() {
		return mId;
	}

	public String getText() {
		return mText;
	}

	public void setText(String text) {
		mText = text;
	}

	public double getLeftMargin() {
		return mLeftMargin;
	}

	public void setLeftMargin(double leftMargin) {
		mLeftMargin = leftMargin;
	}

	public double getTopMargin() {
		return mTopMargin;
	}

	public void setTopMargin(double topMargin) {
		mTopMargin = topMargin;
	}

	public int getVerticalAlignment() {
		return mVerticalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		mVerticalAlignment = verticalAlignment;
	}

	public int getHorizontalAlignment() {
		return mHorizontalAlignment;
	}

	public void setHorizontalAlignment(int horizontalAlignment) {
		mHorizontalAlignment = horizontalAlignment;
	}

	public double getVerticalExtent() {
		return mVerticalExtent;
	}

	public void setVerticalExtent(double verticalExtent) {
		mVerticalExtent = verticalExtent;
	}

	public double getHorizontalExtent() {
		return mHorizontalExtent;
	}

	public void setHorizontalExtent(double horizontalExtent) {
		mHorizontalExtent = horizontalExtent;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getColor() {
		return mColor;
	}
	
	public void show(FrameLayout f) {
		if (f == null)
			return;

		// Removes the view added by an earlier show, so repeated calls do not stack views in the
		// container.
		hide();
		mContainer = f;
		// Before the container has been laid out, its width and height are 0, so the subtitle gets
		// zero size.
		int l = mContainer.getWidth();
		int h = mContainer.getHeight();
		// A bitmap takes priority over text. With neither set, nothing is added, though the
		// previous view has already been removed.
		if (mBitmap != null) {
			ImageView i = new ImageView(f.getContext());
			i.setImageBitmap(mBitmap);
			i.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mView = i;
		}
		else if (mText != null) {
			TextView t = new TextView(f.getContext());
			t.setText(mText);
			t.setTextColor(mColor);
			// Alignment within the TextView's own box, separate from lp.gravity, which places the
			// box in the frame.
			t.setGravity(mVerticalAlignment | mHorizontalAlignment);
			t.setTypeface(null, Typeface.BOLD);
			t.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize*h);
			t.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			mView = t;
		}
		else {
			return;
		}
		// With width 1000, leftMargin 0.1 and horizontalExtent 0.8, the view is 800 px wide with a
		// 100 px left margin. The right margin is the remaining tenth, cut down to a whole pixel.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (l * mHorizontalExtent), (int) (h * mVerticalExtent));
		lp.leftMargin = (int) (l * mLeftMargin);
		lp.topMargin = (int) (h * mTopMargin);
		lp.rightMargin = (int) (l * (1.0 - mLeftMargin - mHorizontalExtent));
		lp.bottomMargin = (int) (h * (1.0 - mTopMargin - mVerticalExtent));
		lp.gravity = mHorizontalAlignment | mVerticalAlignment;
		mContainer.addView(mView, lp);
	}

	public void hide() {
		if (mContainer != null && mView != null)
			mContainer.removeView(mView);
	}
}
