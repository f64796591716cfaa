/*
 * Sizes an ImageView so its content keeps the drawable's intrinsic aspect ratio, and can limit the
 * space it uses to a fraction of a chosen ancestor's size. The constructor reads the flags, the
 * ancestor id and two ratios from styled attributes once. onMeasure removes padding from the
 * offered size, applies the ancestor limit, and then builds exact measure specs for the
 * superclass. With neither flag set, no drawable, or an unknown intrinsic size, the incoming specs
 * pass through unchanged.
 */
package com.Torravel.DjLaguDayakHaning;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * Set by bit 0x01 of the flags attribute. When adjustHeight is also set, the drawable is
	 * fitted inside both dimensions instead of deriving one side from the other.
	 */
	private final boolean adjustWidth;

	/**
	 * Set by bit 0x02 of the flags attribute. Used on its own, the height spec is kept and the
	 * width is derived from it.
	 */
	private final boolean adjustHeight;

	/**
	 * Id of the ancestor whose size caps this view. View.NO_ID turns the cap off.
	 */
	private final int relativeToViewId;

	/**
	 * Fraction of the ancestor's width this view may use. It defaults to 1, and with both ratios
	 * at 1 the ancestor search is skipped.
	 */
	private final double widthRatio;

	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read by index into the AspectRatioImageView styleable: 0 holds the flags,
		// 1 the height ratio, 2 the ancestor id and 3 the width ratio. The array must be recycled
		// afterwards.
		TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int aspectRatioFlags = array.getInt(0, 0);
		// For example, flags of 3 set both bits, so both adjustments apply.
		adjustWidth = (aspectRatioFlags & 0x01) == 0x01;
		adjustHeight = (aspectRatioFlags & 0x02) == 0x02;
		relativeToViewId = array.getResourceId(2, View.NO_ID);
		widthRatio = array.getFloat(3, 1f);
		heightRatio = array.getFloat(1, 1f);
		array.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Working sizes exclude padding, and padding is added back when the new specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// Limit the available size to a fraction of the given ancestor's size
		if (relativeToViewId != NO_ID
			&& (widthRatio != 1.0d || heightRatio != 1.0d)) {
			// Walks up the parent chain to the first view with the matching id, then stops.
			for (View view = (View) getParent(); view != null; view = (View) view.getParent()) {
				if (view.getId() == relativeToViewId) {
					ViewGroup.LayoutParams params = view.getLayoutParams();
					if (params != null) {
						double targetWidth = -1d;
						double targetHeight = -1d;
						// A fixed layout size is preferred; match_parent and wrap_content are not
						// positive, so the ancestor's last measured size is used instead. For
						// example, an ancestor 1000 wide with widthRatio 0.5 and padding 20 gives
						// a target of 480.
						if (params.width > 0) {
							targetWidth = params.width * widthRatio - horizontalPadding;
						} else {
							targetWidth = view.getMeasuredWidth() * widthRatio - horizontalPadding;
						}
						if (params.height > 0) {
							targetHeight = params.height * heightRatio - verticalPadding;
						} else {
							targetHeight = view.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						// The cap only shrinks the size, and a target of zero or less is ignored.
						if (targetWidth > 0 && width > targetWidth) {
							width = targetWidth;
						}
						if (targetHeight > 0 && height > targetHeight) {
							height = targetHeight;
						}
					}
					break;
				}
			}
		}

		Drawable d = getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				if (originalWidth > 0 && originalHeight > 0) {
					// For example, 300x300 of space and a 100x50 drawable give ratios 3 and 6. The
					// smaller, 3, yields 300x150, and the added 0.5 rounds to the nearest pixel.
					double widthRatio = Math.abs(width / originalWidth);
					double heightRatio = Math.abs(height / originalHeight);
					double ratio = Math.min(widthRatio, heightRatio);
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(originalWidth * ratio + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)(originalHeight * ratio + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double originalWidth = d.getIntrinsicWidth();
				if (originalWidth > 0) {
					// This keeps the given width spec, capped as above, and derives the height from
					// it. For example, a width of 200 and a 100x50 drawable give a ratio of 0.5 and
					// a height of 100 plus vertical padding.
					double ratio = (double)d.getIntrinsicHeight() / originalWidth;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)width + horizontalPadding, widthMode),
						MeasureSpec.makeMeasureSpec((int)(width * ratio + 0.5d) + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double originalHeight = d.getIntrinsicHeight();
				if (originalHeight > 0) {
					// This mirrors the branch above: it keeps the height spec, capped as above, and
					// derives the width from the drawable's width-to-height ratio.
					double ratio = (double)d.getIntrinsicWidth() / originalHeight;
					// For example, a height of 100 and a 100x50 drawable give a ratio of 2 and a
					// width of 200 plus horizontal padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(height * ratio + 0.5d) + horizontalPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int)height + verticalPadding, heightMode));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
