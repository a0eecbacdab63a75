/*
 * Draws a downward-pointing triangle as wide as the view: a white fill with a 1 dp outline in the
 * paint colour on its two slanted sides. onMeasure stores the measured width in viewWidth, and
 * onDraw uses that width for both the triangle's width and its height. The measured height follows
 * the width unless an exact height is given.
 */
package com.zalsano.emerceupdate2voice.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalsano.emerceupdate2voice.utils.LFUtils;

public class MapTriangleView extends ImageView {
	
	private int viewWidth;
	private int viewHeight;
	private Paint paint;
	private int color = 0;
	
	public MapTriangleView(Context context) {
		super(context);
		setup();
	}
	
	public MapTriangleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}
	
	public MapTriangleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup();
	}
	
	/**
	 * The outline paint starts white with a 1 dp stroke; setPaintColor changes only this outline,
	 * since onDraw fills with its own white paint.
	 */
	private void setup() {
        paint = new Paint();
        paint.setAntiAlias(true);
        setPaintColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(LFUtils.getPixelsFromDp(getContext(), 1));
        setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
	}
	
	/**
	 * Called before the paint exists, the colour is ignored but the view is still invalidated.
	 */
	public void setPaintColor(int color) {
		if (this.paint != null) {
			this.paint.setColor(color);
		}
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	public void onDraw(Canvas canvas) {
		
		// The outline's upper ends start one stroke width below the top edge, and no line is drawn
		// along the top side.
		int strokeWidth = LFUtils.getPixelsFromDp(getContext(), 1);
		
        Path mPath = new Path();
        
        mPath.reset();
        mPath.moveTo(0, 0);
        // The apex sits at y = viewWidth: with width 20 the points are (0,0), (10,20), (20,0),
        // regardless of the measured height.
        mPath.lineTo(viewWidth / 2, viewWidth);
        mPath.lineTo(viewWidth, 0);
        mPath.lineTo(0, 0);
        
        Paint paint2 = new Paint();
        paint2.setAntiAlias(true);
        paint2.setColor(Color.WHITE);
        paint2.setStyle(Paint.Style.FILL_AND_STROKE);
        
        canvas.drawPath(mPath, paint2);
        
        // outline of the two slanted sides
        canvas.drawLine(0, strokeWidth*1, viewWidth / 2, viewWidth, paint);
        canvas.drawLine(viewWidth / 2, viewWidth, viewWidth, strokeWidth*1, paint);
        
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureWidth(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec, widthMeasureSpec);

		viewWidth = width;
		viewHeight = height;

		setMeasuredDimension(width, height);
	}

	/**
	 * Only an exact spec sets the width; otherwise the previous viewWidth is returned, which
	 * starts at 0.
	 */
	private int measureWidth(int measureSpec) {

		int result = 0;

		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		result = viewWidth;

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			return specSize;
		}

		return result;
	}

	private int measureHeight(int measureSpec, int widthMeasureSpec) {

		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// The height without an exact spec follows the width, matching the triangle drawn in onDraw.
		result = measureWidth(widthMeasureSpec);
		
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		}

		return result;
	}
}
