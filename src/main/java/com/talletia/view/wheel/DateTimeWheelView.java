/*
 * Lays five number wheels side by side for year, month, day, hour and minute. It converts between
 * them and epoch milliseconds in the default time zone. Every wheel reports to onValueChange,
 * which resizes the day wheel to the length of the chosen month.
 */
package com.talletia.view.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Wheels for year, month, day, hour and minute.
 */
public class DateTimeWheelView extends LinearLayout implements NumberPicker.OnValueChangeListener {
	private final NumberPicker mYear, mMonth, mDay, mHour, mMinute;

	public DateTimeWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Years outside 1970 to 2100 cannot be chosen.
		mYear = addWheel(1970, 2100);
		mMonth = addWheel(1, 12);
		mDay = addWheel(1, 31);
		mHour = addWheel(0, 23);
		mMinute = addWheel(0, 59);
		setTime(System.currentTimeMillis());
	}

	private NumberPicker addWheel(int min, int max) {
		NumberPicker wheel = new NumberPicker(getContext());
		wheel.setMinValue(min);
		wheel.setMaxValue(max);
		wheel.setOnValueChangedListener(this);
		// Width 0 with weight 1 gives every wheel an equal share.
		addView(wheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return wheel;
	}

	/** Keeps the day within the chosen month. */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		// Clearing first leaves no stray time fields. Calendar months are zero-based, so e.g.
		// February 2024 becomes month 1 with a maximum of 29.
		Calendar month = Calendar.getInstance();
		month.clear();
		month.set(mYear.getValue(), mMonth.getValue() - 1, 1);
		mDay.setMaxValue(month.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setTime(long millis) {
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(millis);
		mYear.setValue(time.get(Calendar.YEAR));
		mMonth.setValue(time.get(Calendar.MONTH) + 1);
		// Runs before the day is set, so the day wheel's maximum already fits the new month.
		onValueChange(mMonth, 0, 0);
		mDay.setValue(time.get(Calendar.DAY_OF_MONTH));
		mHour.setValue(time.get(Calendar.HOUR_OF_DAY));
		mMinute.setValue(time.get(Calendar.MINUTE));
	}

	public long getTime() {
		Calendar time = Calendar.getInstance();
		time.clear();
		// Seconds and milliseconds stay zero because of the clear.
		time.set(mYear.getValue(), mMonth.getValue() - 1, mDay.getValue(), mHour.getValue(), mMinute.getValue());
		return time.getTimeInMillis();
	}
}
