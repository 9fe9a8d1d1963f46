/*
 * Fills the view with the addsubscription colour and outlines a fixed 300 px square. A small
 * downward point in its bottom edge, centred at x 150, makes the shape look like a speech bubble.
 * None of the coordinates depend on the view's size.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.raltelor.medpulse.R;

public class AddTilesView extends View
{
    Paint paint = new Paint();
    Path path = new Path();

    public AddTilesView(final Context context)
    {
        super(context);
    }

    public AddTilesView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AddTilesView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }
 
    @Override
    protected void onDraw(final Canvas canvas)
    {
        // This local Paint hides the field of the same name, so a new grey 5 px paint is made on
        // every draw.
        Paint paint = new Paint();
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(5f);
        canvas.drawColor(getResources().getColor(R.color.addsubscription));
        canvas.drawLine(0, 0, 300, 0, paint);
        canvas.drawLine(0, 0, 0, 300, paint);
        canvas.drawLine(300, 0, 300, 300, paint);
        canvas.drawLine(0, 300, 138, 300, paint);
        
        // The tail runs from x 138 to 162 and dips to y 320, so it is 24 px wide and 20 px deep
        // below the square's bottom edge.
        canvas.drawLine(138, 300, 150, 320, paint);
        canvas.drawLine(150, 320, 162, 300, paint);
        canvas.drawLine(162, 300, 300, 300, paint);

    }

}
