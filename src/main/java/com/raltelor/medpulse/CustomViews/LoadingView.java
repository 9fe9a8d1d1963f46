/*
 * Draws a heartbeat-shaped line across the view and sweeps a highlight of the reflection colour
 * along it without end. init sets up the paint and colours. onSizeChanged then builds a gradient
 * sized to the width, marks the view as set up and starts an ObjectAnimator that drives gradientX.
 * Each onDraw rebuilds the line and shifts the gradient by twice gradientX. Detaching cancels the
 * animator, and a later reattach starts it again.
 */
package com.raltelor.medpulse.CustomViews;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.raltelor.medpulse.R;

public class LoadingView extends View
{
    static final String TAG = "LoadingView";

    /**
     * Length of one sweep in milliseconds.
     */
    private static final long DEFAULT_DURATION = 1600;
    private static final long DEFAULT_START_DELAY = 0;

    /**
     * Becomes true at the first onSizeChanged. It lets the colour setters rebuild the gradient and
     * lets onAttachedToWindow restart the animation.
     */
    private boolean isSetUp;
    private boolean isShimmering;
    /**
     * ObjectAnimator reaches this value by reflection through the "gradientX" name via
     * getGradientX/setGradientX, so renaming those methods breaks the animation.
     */
    private float gradientX;

    private int primaryColor;
    private int reflectionColor;
    private long duration;
    private long startDelay;

    private LinearGradient linearGradient;
    private Matrix linearGradientMatrix;

    private ObjectAnimator animator;

    private Path mPath;
    private Paint mLinePaint;

    public float getGradientX()
    {
        return gradientX;
    }

    public void setGradientX(final float value)
    {
        // Invalidating on each set is what turns every animator frame into a redraw.
        gradientX = value;
        invalidate();
    }

    public boolean isShimmering()
    {
        return isShimmering;
    }

    public void setShimmering(final boolean isShimmering)
    {
        this.isShimmering = isShimmering;
    }

    public void setPrimaryColor(final int color)
    {
        primaryColor = color;
        // Before setup the view has no width yet, so the colour is only stored, and onSizeChanged
        // builds the gradient later.
        if (isSetUp)
        {
            resetLinearGradient();
        }
    }

    public void setReflectionColor(final int color)
    {
        reflectionColor = color;
        if (isSetUp)
        {
            resetLinearGradient();
        }
    }

    private void init(AttributeSet attrs)
    {
        mPath = new Path();
        mLinePaint = new Paint();
        mLinePaint.setColor(getResources().getColor(android.R.color.darker_gray));
        mLinePaint.setStrokeWidth(8);
        mLinePaint.setStyle(Paint.Style.STROKE);

        // This is called while isSetUp is still false, so it only stores the colour.
        setPrimaryColor(getResources().getColor(android.R.color.darker_gray));
        reflectionColor = getResources().getColor(R.color.medscapeblue);
        linearGradientMatrix = new Matrix();
        duration = DEFAULT_DURATION;
        startDelay = DEFAULT_START_DELAY;
    }

    private void resetLinearGradient()
    {
        // The gradient runs from −width to 0, with the highlight in the middle and CLAMP extending
        // the primary colour beyond both ends. For a width of 400, the highlight starts at −200.
        // Shifting by 2·gradientX over 0..800 moves it to 600, so it crosses the whole view.
        linearGradient = new LinearGradient(-getWidth(), 0, 0, 0, new int[] { primaryColor, reflectionColor,
            primaryColor }, new float[] { 0, 0.5f, 1 }, Shader.TileMode.CLAMP);
        mLinePaint.setShader(linearGradient);
    }

    public LoadingView(final Context context)
    {
        super(context);
        init(null);
    }

    public LoadingView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs);
    }

    public LoadingView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient's span depends on the width, so it is rebuilt on every resize. If an
        // animation is already running, start() returns early and the sweep keeps its old range.
        resetLinearGradient();
        if (!isSetUp)
        {
            isSetUp = true;
        }
        start();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // A view attached again after a detach sweeps again; the first start waits for
        // onSizeChanged.
        if (isSetUp)
        {
            start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // The endless animator would otherwise keep running and hold this view and its activity.
        cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(final Canvas canvas)
    {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // The path is rebuilt from the current size on every draw.
        drawPath(measuredWidth, measuredHeight);
        // The line is drawn before the matrix below is updated, so each frame uses the shift set
        // during the previous onDraw.
        canvas.drawPath(mPath, mLinePaint);
        if (isShimmering)
        {
            // This puts the shader back after an earlier draw without shimmering removed it.
            if (mLinePaint.getShader() == null)
            {
                mLinePaint.setShader(linearGradient);
            }
            linearGradientMatrix.setTranslate(gradientX * 2, 0);
            linearGradient.setLocalMatrix(linearGradientMatrix);
        }
        else
        {
            // Without shimmering the line is drawn in plain grey.
            mLinePaint.setShader(null);
        }

        super.onDraw(canvas);

    }

    /**
     * For example, with width 100 and height 40 the line goes flat from (0,20) to (30,20), drops
     * to (40,36), rises to (60,4), returns to (70,20) and runs flat to (100,20).
     */
    private void drawPath(int measuredWidth, int measuredHeight)
    {
        mPath.reset();
        mPath.moveTo(0, measuredHeight / 2);
        mPath.lineTo(0.3f * measuredWidth, measuredHeight / 2);
        mPath.lineTo(0.4f * measuredWidth, measuredHeight - 4);
        mPath.lineTo(0.6f * measuredWidth, 4);
        mPath.lineTo(0.7f * measuredWidth, measuredHeight / 2);
        mPath.lineTo(measuredWidth, measuredHeight / 2);

    }

    public void cancel()
    {
        if (animator != null)
        {
            // ObjectAnimator also sends onAnimationEnd after a cancel, so the end listener below
            // clears the shimmer and the animator reference.
            animator.cancel();
        }
    }

    public boolean isAnimating()
    {
        return animator != null && animator.isRunning();
    }

    public void start()
    {
        // This guard stops repeated resizes or attaches from stacking several animators on one
        // view.
        if (isAnimating())
        {
            return;
        }

        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                setShimmering(true);
                // The width is read once here, and it is 0 if the view has not been measured yet.
                final float width = getMeasuredWidth();
                animator = ObjectAnimator.ofFloat(LoadingView.this, "gradientX", new float[] { 0, width });
                // The repeat count is infinite, so the animation ends only through cancel().
                animator.setRepeatCount(ObjectAnimator.INFINITE);
                animator.setDuration(duration);
                animator.setStartDelay(startDelay);
                animator.addListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(final Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationEnd(final Animator animation)
                    {
                        setShimmering(false);
                        // postInvalidateOnAnimation is only available from Jelly Bean onward, so
                        // older versions fall back to postInvalidate. The redraw lets onDraw
                        // remove the shader.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                            postInvalidate();
                        }
                        else
                        {
                            postInvalidateOnAnimation();
                        }
                        // Clearing the reference lets the next start() build a fresh animator.
                        animator = null;
                    }

                    @Override
                    public void onAnimationCancel(final Animator animation)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(final Animator animation)
                    {
                    }
                });
                animator.start();
            }
        };

        // The task runs at once on the calling thread and is not posted.
        task.run();
    }
}
