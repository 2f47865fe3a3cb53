/*
 * A horizontal bar that fills a fraction of its width with one color, can paint the unfilled rest
 * with a second color, and outlines the filled part with a thin translucent border. The filled
 * width is cached in fillWidth and recomputed by onSizeChanged, setProgress and setScale; onDraw
 * only reads it.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selrivik.android.billsbudgetplanner.R;

public class BorderProgressView extends View {

	private Paint paint;
	private Paint fillPaint;

	private int fillColor;
	private int borderColor;

	/**
	 * Starts at 0.75, but when XML attributes are present they replace it with their value, or
	 * with 0.5 if the attribute is missing.
	 */
	private float fillProgress = 0.75f;
	private int fillWidth = 0;
	private int overAllWidth = 0;

	private int strokeWidth = 2;

	private int alpha = 30;
	private float scale = 1.0f;
	private boolean showBorders = true;

	private int fillUpColor = 0;

	public BorderProgressView(Context context) {
		super(context);
		init(context, null);
	}

	public BorderProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public BorderProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Reads the styleable values by position: 0 is the fill color, 1 the unfilled color, 2 the
	 * progress and 3 the border flag. Without attributes, both colors stay 0.
	 */
	private void init(Context context, AttributeSet attrs) {

		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);

		paint = new Paint();
		paint.setStrokeWidth(strokeWidth);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor = Color.argb(alpha, 0, 0, 0));

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.BorderProgressView, 0, 0);

			fillColor = a.getColor(0, 0);
			fillUpColor = a.getColor(1, 0);
			fillProgress = a.getFloat(2, 0.5f);
			showBorders = a.getBoolean(3, true);

			a.recycle();
		}

	}

	public int getBackgroundColor() {
		return fillColor;
	}

	public float getProgress() {
		return fillProgress;
	}

	public float getScale() {
		return scale;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// A fillUpColor of 0 turns off painting of the unfilled span from fillWidth to the full
		// width.
		if (fillUpColor != 0 && fillWidth < overAllWidth) {
			fillPaint.setColor(fillUpColor);
			canvas.drawRect(fillWidth, 0, overAllWidth, getHeight(), fillPaint);
		}
		if (fillWidth <= 0)
			return;

		fillPaint.setColor(fillColor);

		canvas.drawRect(0, 0, fillWidth, getHeight(), fillPaint);
		int strokeHalf = strokeWidth / 2;

		// The outline is inset by half the stroke so it stays inside the fill. It is skipped when
		// the fill is too narrow, e.g. with a stroke of 2 at a fill of 4 pixels or less.
		if (showBorders && fillWidth > strokeWidth * 2)
			canvas.drawRect(strokeHalf, strokeHalf, fillWidth - strokeHalf,
					getHeight() - strokeHalf, paint);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		fillWidth = (int) (fillProgress * w);
		overAllWidth = w;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.fillColor = backgroundColor;
		fillPaint.setColor(fillColor);
	}

	/**
	 * Values above 1 are clamped, and values below 0 are kept as they are. Before layout
	 * getWidth() is 0, so fillWidth stays 0 until onSizeChanged applies the stored progress.
	 */
	public void setProgress(float progress) {
		if (progress > 1.0f)
			progress = 1.0f;
		fillProgress = progress;
		fillWidth = (int) (fillProgress * getWidth());
		invalidate();
	}

	/**
	 * Multiplies the filled width, e.g. scale 0.5 with progress 0.8 on 200 pixels gives 80. A
	 * later setProgress or size change recomputes the width without this factor.
	 */
	public void setScale(float scale) {
		this.scale = scale;
		fillWidth = (int) (scale * fillProgress * getWidth());
		invalidate();
	}

	public void setShowBorders(boolean showBorders) {
		this.showBorders = showBorders;
	}
}
