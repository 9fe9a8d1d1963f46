/*
 * Draws a filled triangle in the bottom-right corner of the view, then puts a check mark on it
 * when subscribed or a plus sign when not. setIsSubscribed stores the flag and invalidates the
 * view, so the next onDraw picks the mark. onDraw builds a fresh Paint on each pass and hands it
 * first to drawClippedPath and then to one of the mark builders. Each of them sets its own color,
 * style and stroke width on that shared Paint before drawing.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.raltelor.medpulse.R;

/**
 * View that draws a subscription marker in its bottom-right corner.
 */
public class SubscriptionView extends View{

	Paint paint;
	Path path;
	boolean isSubscribed;
	public SubscriptionView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SubscriptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SubscriptionView(Context context) {
		super(context);
	}
	
	public void setIsSubscribed(boolean isSubscribed)
	{
		this.isSubscribed = isSubscribed;
		// Without invalidate the old mark would stay on screen until something else redraws the
		// view.
		invalidate();
	}
	
	public boolean getIsSubscribed()
	{
		return isSubscribed;
	}
		

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getMeasuredWidth();
		int h =  getMeasuredHeight();
		
		paint = new Paint();
		paint.setStrokeWidth(6f);
	
		drawSubscription(canvas, w, h);
		
	}

	private void drawSubscription(Canvas canvas, float w, float h){	
		
		drawClippedPath(canvas, w, h);	//draw corner 
		
		// The plus centre sits at 2.65/3 of the width and 2.5/3 of the height. For a 300x300 view
		// that is (265, 250), which lies inside the corner triangle.
		float plusCenterX = (float)(2.65 * w)/3f;
		float plusCenterY = (float)(2.5 * h)/3f;
		
		if(isSubscribed)				//if subscribed place a green check mark
		{
			path = checkMarkWithColor(paint, w, h);
			canvas.drawPath(path, paint);
		}
		else							//place a + mark
		{
			path = plusMarkWithColor(paint,plusCenterX,plusCenterY);
			canvas.drawPath(path, paint);
		}
	}																						
	
	private Path plusMarkWithColor(Paint paint, float x, float y){

		paint.setColor(getResources().getColor(R.color.medscapeblue));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8f);

		Path path = new Path();

		// Each arm is a fixed 20 units from the centre whatever the view size, so the plus spans
		// 40 units in each direction.
		path.moveTo(x, y);			//draw a +
		path.lineTo(x, y+20);
		path.lineTo(x, y-20);
		
		path.moveTo(x, y);
		path.lineTo(x+20, y);
		path.lineTo(x-20, y);
		
		return path;
	}
	
	private Path checkMarkWithColor(Paint paint,float w,float h){

		paint.setColor(getResources().getColor(R.color.medscapegreen));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8f);

		Path path = new Path();
		
		
		// Both branches share the first two points and differ only in the x of the short stroke's
		// end: 0.84 of the width on phone, 0.86 otherwise.
		if(getResources().getBoolean(R.bool.isPhone))		//phone and tablet use different coordinates
		{
			path.moveTo(0.95f*w, 0.73f*h);			//draw |/
			path.lineTo(0.88f*w, 0.88f*h);
			path.lineTo(0.84f*w, 0.84f*h);
		}
		else
		{
			path.moveTo(0.95f*w, 0.73f*h);			//draw |/
			path.lineTo(0.88f*w, 0.88f*h);
			path.lineTo(0.86f*w, 0.84f*h);
		}
		
		return path;
	}
	
	private void drawClippedPath(Canvas canvas, float w, float h){

		paint.setStrokeWidth(4f);
		paint.setColor(getResources().getColor(R.color.comment_action_backcolor));
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);

		path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		// The triangle runs from 65% of the width on the bottom edge, to the bottom-right corner,
		// then up to half the height. For 300x300 that is (195,300), (300,300) and (300,150).
		path.moveTo((float)(0.65 * w), h);
		path.lineTo(w, h);
		path.lineTo(w, h/2);
		path.close();			//close the corner path
		
		canvas.drawPath(path, paint);
	}
	
}
