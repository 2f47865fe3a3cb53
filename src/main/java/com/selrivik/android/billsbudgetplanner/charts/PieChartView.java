/*
 * Draws category shares as a ring of stroked arcs and reports which category the user touches.
 * setChartData copies a CategorySeries into data, and compile turns each positive item into a Pie
 * arc. Arcs start at 180 degrees and are sized by the item's share of the sum, less half the gap.
 * onSizeChanged derives stroke widths, radius and bounding rectangles from the view width, and
 * onDraw strokes each arc into tempRect. A touch is converted to an angle in the same 180-based
 * range and matched to the first arc that reaches it. The pies list is read and rebuilt only
 * inside synchronized blocks, because drawing, touch handling and data updates all use it.
 */
package com.selrivik.android.billsbudgetplanner.charts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selrivik.android.billsbudgetplanner.R;

import java.util.ArrayList;

public class PieChartView extends ChartView{

	/**
	 * Final, so its contents are replaced in place, keeping one stable object to lock on.
	 */
	final CategorySeries data = new CategorySeries(0, new ArrayList<CategoryData>());
	final ArrayList<Pie> pies = new ArrayList<Pie>();
	
	int width, height, radius;
	Point center;
	RectF tempRect, tempRect2, tempRect3;
	float insetAngle;
	float scale;
	float x = 0, y = 0;
	CategorySelectionListener selectionListener;
	
	int padding = 10;
	
	Paint fillPaint, borderPaint, outLinePaint, debugPaint;
	Pie selectedPie, lastSelectedPie;
	
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
		this.invalidate();
	}
	/**
	 * The gap is in degrees and is read only in compile, so a new gap changes the arcs only at the
	 * next setChartData.
	 */
	int gap = 4;
	int inset = 4;
	int shadowWidth = 0;
	public int getShadowWidth() {
		return shadowWidth;
	}
	public void setShadowWidth(int shadowWidth) {
		// The view is only redrawn when the value actually changes.
		if (shadowWidth != this.shadowWidth){
			this.shadowWidth = shadowWidth;
			invalidate();
		}
	}
	@Override
	public void setGap(int gap){
		this.gap = gap;
		this.invalidate();
	}
	@Override
	public void setSaturation(float saturation){
	}
	/**
	 * Border stroke is the fill stroke less inset on each side, and the outline stroke is a
	 * quarter of that; for d 70 and inset 4, the border stroke is 62 and the outline stroke 15.5.
	 */
	private void updatePieChartSizes(int d){
		fillPaint.setStrokeWidth(d);
		borderPaint.setStrokeWidth(fillPaint.getStrokeWidth() - (float)(inset*2));
		outLinePaintStrokeSize = (fillPaint.getStrokeWidth() - (float)(inset*2))/4;
		outLinePaint.setStrokeWidth(outLinePaintStrokeSize);
	}
	private float outLinePaintStrokeSize = 0;
	
	public PieChartView(Context context) {
		super(context);
		init(context, null);
	}
	
	public PieChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	public PieChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/**
	 * All three drawing paints stroke, so arcs render as a ring; a styleable value of 1 at index 0
	 * switches the fill paint to fill-and-stroke. The dimension size applies until onSizeChanged
	 * supplies the real one.
	 */
	public void init(Context parentContext, AttributeSet attrs){
		
		fillPaint  = new Paint();
		fillPaint.setStyle(Paint.Style.STROKE);
		fillPaint.setAntiAlias(true);
		
		borderPaint  = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setAntiAlias(true);
		borderPaint.setColor(Color.argb(75, 255, 255, 255));
		
		outLinePaint  = new Paint();
		outLinePaint.setStyle(Paint.Style.STROKE);
		outLinePaint.setAntiAlias(true);
		outLinePaint.setColor(Color.argb(75, 255, 255, 255));
		
		debugPaint  = new Paint();
		debugPaint.setColor(Color.RED);
		debugPaint.setStrokeWidth(0.5f);
		debugPaint.setTextSize(24);
		debugPaint.setTextAlign(Paint.Align.CENTER);
		
		tempRect = new RectF();
		tempRect2 = new RectF();
		tempRect3 = new RectF();

		if (attrs != null){
			TypedArray a = parentContext.obtainStyledAttributes(
				attrs,
				R.styleable.PieChartView,
				0, 0);
			
			// first attribute of the styleable: paint style
			int paintstyle = a.getInt(0, 0);
			if (paintstyle == 1){
				fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			}
			// A TypedArray must be recycled after use.
			a.recycle();
		}
		updatePieChartSizes(getResources().getDimensionPixelSize(R.dimen.pie_chart_size));
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);
	    // In the layout editor, only a full circle is drawn.
	    if(isInEditMode()) {
	    	canvas.drawArc(tempRect, 0, 360, false, fillPaint);
	    	return;
	    }
	    boolean singlePie = false;
	    synchronized (pies) {
	    	// With no data, a translucent black full ring is drawn as a placeholder.
	    	if(pies.size() == 0){
	    		this.fillPaint.setColor(Color.argb(100, 0, 0, 0));
	    		canvas.drawArc(tempRect, 0, 360, false, fillPaint);
	    		return;
	    	}
	    	singlePie = (pies.size() == 1);
	    	for (Pie pie : pies){
		    	fillPaint.setColor(pie.color);
				outLinePaint.setColor(pie.color);
				// When nothing has been selected, the first arc drawn becomes the selection.
				if(selectedPie == null) {
					selectedPie = pie;
				}
				
		    	// A lone arc spans 360 minus half the gap, for example 358, so it is drawn as a
		    	// full circle to close the ring.
		    	if (singlePie){
		    		canvas.drawArc(tempRect, 0, 360, false, fillPaint);
		        }else{
		        	canvas.drawArc(tempRect, pie.startAngle, pie.angle, false, fillPaint);
		        }
			}
		}
    }
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    // Forces a square, taking the smaller measured side.
	    int desiredSize = Math.min(this.getMeasuredWidth(), this.getMeasuredHeight());
	    setMeasuredDimension(desiredSize, desiredSize);
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		updatePieChartSizes(width/14);
		padding = ((int)fillPaint.getStrokeWidth())/2;
		center = new Point(width / 2, height / 2);
		// For a width of 700: the stroke is 50, padding is 25, the outline stroke is 10.5 (10
		// after the int cast), and the radius is 350 − 50 − 10 = 290.
		radius = (Math.min(center.x, center.y) - padding*2) - ((int)outLinePaint.getStrokeWidth());
		
		tempRect.left = center.x - radius;
		tempRect.right = center.x + radius;
		tempRect.top = center.y - radius;
		tempRect.bottom = center.y + radius;
		
		tempRect2.left = tempRect.left;
		tempRect2.right = tempRect.right;
		tempRect2.top = tempRect.top;
		tempRect2.bottom = tempRect.bottom;
		float outLineDiff = (float) (outLinePaint.getStrokeWidth() * 4);
		tempRect3.set(tempRect);
		// tempRect3 grows outward by four outline strokes on every side, 42 pixels in the example
		// above.
		tempRect3.inset(-outLineDiff, -outLineDiff);
		insetAngle = (float)Math.toDegrees(Math.atan(inset / radius));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a listener, touches get the default handling.
		if (selectionListener == null) {
	        return super.onTouchEvent(event);
	    }
		switch (event.getAction()) {
	    case MotionEvent.ACTION_DOWN:
	    	
	    	x = event.getX();
	    	y = event.getY();
	    	double touchAngle = Math.atan2(y-center.y, x-center.x);
	    	// atan2 gives -180..180 with 0 at 3 o'clock, clockwise as drawn. Wrapping values below
	    	// 180 gives 180..539, matching the slice angles.
	    	int touchDegrees = (int) Math.toDegrees(touchAngle);
	    	if(touchDegrees<180){
	    		touchDegrees += 360;
	    	}
	    	
	    	synchronized (pies) {
		    	for(Pie pie: pies) {
		    		// The first pie whose end angle reaches the touch angle is taken. This
		    		// relies on pies being ordered by ascending start angle.
		    		if((pie.startAngle + pie.angle) >= touchDegrees) {
		    			//selected
						if (lastSelectedPie != pie){
							// The listener fires only when the touched arc differs from the last
							// one picked, so repeated taps on the same slice send nothing.
							selectionListener.onCategorySelected(pie.categoryData);
							selectedPie = pie;
							lastSelectedPie = pie;
							invalidate();
						}
		    			// Returning false from ACTION_DOWN means this view receives no further
		    			// events from the same gesture.
		    			return false;
		    		}
		    	}
	    	}
	    	return false;
	    	
	    default:
	    	return super.onTouchEvent(event);
		}
	}
	
	@Override
	public void setCategorySelectionListener(CategorySelectionListener listener) {
		selectionListener = listener;
	}
	
	@Override
	public void setChartData(CategorySeries newData) {
		synchronized (data) {
			data.sum = newData.sum;
			data.items.clear();
			// Only the item references are copied, so later changes to newData's list do not
			// affect this chart.
			data.items.addAll(newData.items);
			compile();
			invalidate();
		}
	}
	/**
	 * With gap 4 (so gap/2 is 2) and items of 30 and 70 out of 100, the first arc starts at 180
	 * and sweeps 106. The second starts at 288 and sweeps 250, reaching 538. Items with a value of
	 * zero or below get no arc.
	 */
	private void compile(){
		synchronized (pies) {
			pies.clear();
			float angle = 180, runningAngle = 0;
			
			for (CategoryData item : data.items){
				if (item.value > 0){
					runningAngle = (float) (item.value / data.sum) * 360f - gap/2;
					pies.add(new Pie(angle, runningAngle, item.color, item));
					angle = angle + runningAngle + gap/2;
				}
			}
		}
	}
	
	/**
	 * Matches the item by reference and only redraws; the listener is not called, so a selection
	 * made in the list does not bounce back.
	 */
	@Override
	public void onCategorySelected(CategoryData item) {
		synchronized (pies) {
			for (Pie pie : pies){
				if (pie.categoryData == item){
					selectedPie = pie;
					invalidate();
				}
			}
		}
	}
	
	/**
	 * Holds one arc: its start in degrees counted from 180, its sweep, its colour and the category
	 * it represents.
	 */
	class Pie{
		float startAngle;
		float angle;
		int color;
		CategoryData categoryData;
		
		public Pie(float startAngle, float angle, int color, CategoryData categoryData){
			this.startAngle = startAngle;
			this.angle = angle;
			this.color = color;
			this.categoryData = categoryData;
		}
	}
}
