/*
 * Draws a grey filled circle with a light plus sign at the centre of the view. The circle scales
 * with the view, but the arms of the plus are a fixed 60 px each way. For example, a 200×300 view
 * gives a centre of (100,150) and a circle radius of 100 − 20 = 80.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AddSubscriptionView extends View
{
    Paint circlePaint;
    Paint addpaint;
    Path mPath;

    public AddSubscriptionView(final Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        circlePaint = new Paint();
        circlePaint.setColor(Color.parseColor("#B3B3B3"));
        circlePaint.setStyle(Paint.Style.FILL);

        addpaint = new Paint();
        addpaint.setColor(Color.parseColor("#E6E6E6"));
        addpaint.setStyle(Paint.Style.STROKE);
        addpaint.setStrokeWidth(5f);

        mPath = new Path();
    }

    private int centerX;
    private int centerY;
    private int outerRadius;

    public AddSubscriptionView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        centerX = (getMeasuredWidth()) / 2;
        centerY = getMeasuredHeight() / 2;
        // Half of the smaller side, so the circle fits both dimensions; the 20 px subtracted at
        // draw time leaves a margin.
        outerRadius = Math.min(getMeasuredWidth(), getMeasuredHeight()) / 2;
        canvas.drawCircle(centerX, centerY, outerRadius - 20, circlePaint);

        // The path is cleared and rebuilt on each draw from the current size, so it never collects
        // strokes from earlier frames.
        mPath.reset();
        mPath.moveTo(centerX, centerY);
        mPath.lineTo(centerX, centerY + 60);
        mPath.lineTo(centerX, centerY - 60);

        mPath.moveTo(centerX, centerY);
        mPath.lineTo(centerX + 60, centerY);
        mPath.lineTo(centerX - 60, centerY);
        canvas.drawPath(mPath, addpaint);

    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Forces a redraw so that the centre and radius are recomputed for the new size.
        invalidate();

    }

}
