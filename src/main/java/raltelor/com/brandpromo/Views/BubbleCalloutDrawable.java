package raltelor.com.brandpromo.Views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

/**
 * Drawable that paints a rounded callout box with a pointer and a border.
 */
public class BubbleCalloutDrawable extends Drawable {
    public static final int LEFT = 0;
    public static final int CENTER = 1;
    public static final int RIGHT = 2;


    Path border;
    private Direction mBubbleDirection;
    private Paint mPaint;
    private int mPointerWidth;
    private int mPointerHeight;
    private RectF mBoxRect;
    private float mCornerRad;
    private Rect mBoxPadding = new Rect();
    private Path mPointer;
    private int mBoxWidth;
    private int mBoxHeight;
    private int mPointerAlignment = LEFT;
    private View mAnchorView;

    //fill and border colors, border thickness
    private int mColor;
    private int mBorderColor;
    int borderSize = 2;

    public BubbleCalloutDrawable(Direction direction) {
        mBubbleDirection = direction;
        initBubble();
    }


    /**
     * set bubble padding
     *
     * @param left   left padding
     * @param top    top padding
     * @param right  right padding
     * @param bottom bottom padding
     */
    public void setPadding(int left, int top, int right, int bottom) {
        mBoxPadding.left = left;
        mBoxPadding.top = top;
        mBoxPadding.right = right;
        mBoxPadding.bottom = bottom;
    }

    /**
     * Bubble corner radius
     *
     * @param cornerRad corner radius
     */
    public void setCornerRadius(float cornerRad) {
        mCornerRad = cornerRad;
    }

    /**
     * Bubble pointer alignment
     *
     * @param pointerAlignment LEFT, CENTER or RIGHT
     * @param anchor           view on which the bubble will be anchored
     */
    public void setPointerAlignment(View anchor, int pointerAlignment) {
        // An out-of-range value is logged and the previous alignment is kept. A null anchor also
        // leaves the current anchor in place.
        if (pointerAlignment < 0 || pointerAlignment > 3)
            Log.e("BubbleDrawable", "Invalid pointerAlignment argument");
        else
            mPointerAlignment = pointerAlignment;

        if (anchor != null)
            mAnchorView = anchor;

    }

    /**
     * pointer width
     *
     * @param w pointer width
     */
    public void setPointerWidth(int w) {
        mPointerWidth = w;
    }

    /**
     * pointer height
     *
     * @param h pointer height
     */
    public void setPointerHeight(int h) {
        mPointerHeight = h;
    }

    private void initBubble() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mColor = Color.parseColor("#fbfbfb");
        mBorderColor = Color.parseColor("#FF005982");
        mPaint.setColor(mColor);
        mCornerRad = 0;
        setPointerWidth(20);
        setPointerHeight(20);
    }

    private void updatePointerPath() {
        mPointer = new Path();
        mPointer.setFillType(Path.FillType.EVEN_ODD);
        // With an anchor, the start is taken from the anchor's position relative to the view the
        // drawable is set on, the same coordinates the box uses.
        mPointer.moveTo(pointerHorizontalStart(), pointerVerticalStart());

        if (mBubbleDirection == Direction.BOTTOM) {
            // The pointer starts one width to the right, runs to the apex half a width back, then
            // back to the start x. Integer division drops the odd pixel of an odd width (21 gives
            // 10 + 10), and close() joins the gap.
            mPointer.rMoveTo(mPointerWidth, 0);
            mPointer.rLineTo(-mPointerWidth / 2, -mPointerHeight + borderSize);
            mPointer.rLineTo(-mPointerWidth / 2, mPointerHeight + borderSize);
        } else {
            mPointer.rMoveTo(mPointerWidth, 0);
            mPointer.rLineTo(-mPointerWidth / 2, mPointerHeight + borderSize);
            mPointer.rLineTo(-mPointerWidth / 2, -mPointerHeight + borderSize);
        }
        mPointer.close();
    }

    private void drawBorder(Canvas canvas) {
        //border for the pointer
        border = new Path();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(borderSize);
        mPaint.setColor(mBorderColor);

        border.setFillType(Path.FillType.EVEN_ODD);
        border.moveTo(pointerHorizontalStart(), pointerVerticalStart());
        if (mBubbleDirection == Direction.BOTTOM) {
            border.rMoveTo(mPointerWidth, 0);
            border.rLineTo(-mPointerWidth / 2, -mPointerHeight);
            border.rLineTo(-mPointerWidth / 2, mPointerHeight);
        } else {
            border.rMoveTo(mPointerWidth, 0);
            border.rLineTo(-mPointerWidth / 2, mPointerHeight);
            border.rLineTo(-mPointerWidth / 2, -mPointerHeight);
        }

        canvas.drawPath(border, mPaint);

        //border for the rectangle
        if (mBubbleDirection == Direction.BOTTOM)
            mBoxRect =
                    new RectF(
                            0 + borderSize / 2,
                            mPointerHeight,
                            mBoxWidth - borderSize / 2,
                            mBoxHeight + borderSize);
        else
            mBoxRect = new RectF(0 + borderSize / 2, 0, mBoxWidth - borderSize / 2, mBoxHeight + borderSize);

        canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);

        //2nd stroke(same color as bg)
        border = new Path();
        border.moveTo(pointerHorizontalStart(), pointerVerticalStart());
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        if (mBubbleDirection == Direction.BOTTOM) {
            border.rMoveTo(mPointerWidth, 0);
            border.rLineTo(-(mPointerWidth - borderSize / 2), 0);
        } else {
            border.rMoveTo(mPointerWidth, 0);
            border.rMoveTo(mPointerWidth, 0);
        }
        canvas.drawPath(border, mPaint);
    }

    //vertical start of the pointer path: bottom of the anchor when the bubble points from the bottom, else its top
    private float pointerVerticalStart() {
        float vertical;
        if (mAnchorView != null) {
            int[] location = new int[2];
            mAnchorView.getLocationOnScreen(location);
            int[] origin = new int[2];
            if (getCallback() instanceof View)
                ((View) getCallback()).getLocationOnScreen(origin);
            location[1] -= origin[1];
            if (mBubbleDirection == Direction.BOTTOM)
                vertical = location[1] + mAnchorView.getHeight();
            else
                vertical = location[1];
        } else vertical = mPointerHeight;


        return vertical;

    }


    //horizontal start of the pointer path
    private float pointerHorizontalStart() {
        float start;
        if (mAnchorView != null) {
            int locations[] = new int[2];
            mAnchorView.getLocationOnScreen(locations);
            int[] origin = new int[2];
            if (getCallback() instanceof View)
                ((View) getCallback()).getLocationOnScreen(origin);
            locations[0] -= origin[0];

            if (mPointerAlignment == LEFT) {
                // LEFT is offset by the corner radius so the pointer clears the rounded corner.
                start = locations[0] + mCornerRad;
            } else if (mPointerAlignment == CENTER) {
                start = locations[0] + mAnchorView.getWidth() / 2;
            } else {
                start = locations[0] + mAnchorView.getWidth();
            }
        } else {
            start = defaultPointerHorizontalStart();
        }

        return start;
    }

    private float defaultPointerHorizontalStart() {
        float start = 0;

        switch (mPointerAlignment) {
            case LEFT:
                start = mCornerRad;
                break;
            case CENTER:
                // For example, a 200 px box with a 20 px pointer gives 90, so the pointer spans 90
                // to 110.
                start = mBoxWidth / 2 - mPointerWidth / 2;
                break;
            case RIGHT:
                // For example, with a 200 px box, radius 8 and width 20, the start is 172 and the
                // pointer ends 8 px from the right edge.
                start = (mBoxWidth - mCornerRad - mPointerWidth);
                break;
        }

        return start;
    }


    public enum Direction {TOP, BOTTOM}

    @Override
    public void draw(Canvas canvas) {
        //creates round rect box
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(mColor);
        if (mBubbleDirection == Direction.BOTTOM)
            mBoxRect = new RectF(0, mPointerHeight, mBoxWidth, mBoxHeight);
        else
            mBoxRect = new RectF(0, 0, mBoxWidth, mBoxHeight);


        canvas.drawRoundRect(mBoxRect, mCornerRad, mCornerRad, mPaint);

        //pointer path
        updatePointerPath();
        // The pointer is filled with the same paint as the box so the two join seamlessly.
        canvas.drawPath(mPointer, mPaint);

        //draws the border
        drawBorder(canvas);
    }

    @Override
    public void setAlpha(int alpha) {
        // nothing for now
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // nothing for now
    }

    @Override
    public int getOpacity() {
        return 255;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mBoxPadding);
        // The pointer height is added to the bottom padding for either direction, and to the top
        // padding for BOTTOM, whose pointer strip is at the top, so content keeps clear of it.
        if (mBubbleDirection == Direction.BOTTOM)
            padding.top += mPointerHeight;
        padding.bottom += mPointerHeight;
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBoxWidth = bounds.width();
        // The box height leaves out the pointer strip, e.g. bounds 200x120 with a 20 px pointer
        // give a 200x100 box. The pointer height is read only here, so later changes take effect
        // on the next bounds change.
        mBoxHeight = getBounds().height() - mPointerHeight;
        super.onBoundsChange(bounds);
    }
}
