/*
 * Takes the full offered width and derives its height from the drawable's intrinsic proportions.
 * It falls back to normal measuring when the drawable, its width or the offered width is missing.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A full-width photo whose height follows the picture's aspect ratio.
 */
public class PhotoView extends UrlImageView {

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = getDrawable();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (drawable != null && drawable.getIntrinsicWidth() > 0 && width > 0) {
			// E.g. width 1080 and a 400 x 300 picture give 1080 * 300 / 400 = 810; integer
			// division drops any fraction.
			setMeasuredDimension(width, width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth());
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
