/*
 * Abstract base for chart views: it consumes every touch event, and subclasses supply the series
 * data, the selection listener, the gap and the saturation.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public abstract class ChartView extends View implements CategorSeriesRenderer,
		CategorySelectionListener {

	long actionDown;

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public ChartView(Context context) {
		super(context);

	}

	/**
	 * Returning true claims each gesture, so the view keeps receiving the later events of every
	 * touch.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	public boolean interceptTouch() {
		return false;
	}

	public void onClick(float x, float y) {

	}

	public abstract void setGap(int start);

	public abstract void setSaturation(float sat);
}
