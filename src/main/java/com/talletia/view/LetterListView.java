/*
 * Draws 27 index labels in equal horizontal bands and turns a touch's vertical position into one
 * of them. The listener hears only when the band under the finger changes. Lifting or cancelling
 * forgets the choice, so the next touch reports again even on the same label.
 */
package com.talletia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical index bar of "#" and A to Z that reports the letter under the finger.
 */
public class LetterListView extends View {
	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchingLetterChangedListener mListener;
	/**
	 * Index of the last reported label; -1 means none, so any band reports on a new touch.
	 */
	private int mChoose = -1;

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.DKGRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Each label gets an equal band, e.g. a 540 px tall view gives 20 px bands.
		float height = (float) getHeight() / LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits three quarters down the band, which roughly centres the text
			// vertically.
			canvas.drawText(LETTERS[i], getWidth() / 2f, height * i + height * 0.75f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			return true;
		}
		// Uses the same bands as drawing: y 100 on a 540 px view gives 100 / 540 * 27 = 5, the
		// label "E".
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Clamped because the finger can drag above or below the view while the touch goes on.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		if (index != mChoose) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		return true;
	}
}
