/*
 * ScrollView that watches drags and taps to tell an IScrollCallback when to hide or show a
 * toolbar. When the host context is an ArticleActivity, the current toolbar state is read from it.
 * An upward drag of more than 120 px asks to hide a visible toolbar through onScrollDown. A
 * downward drag of more than 200 px asks to show a hidden one through onScrollUp. A touch that
 * moves no more than 20 px toggles the toolbar. Every event is still passed to ScrollView, so
 * normal scrolling is unaffected.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.raltelor.medpulse.Activities.ArticleActivity;
import com.raltelor.medpulse.Interfaces.IScrollCallback;

public class CustomScrollView extends ScrollView
{

    private IScrollCallback mScrollCallBack;
    private float mLastMotionY = 0;
    private boolean mIsScrolling = false;
    private Context mContext;

    public CustomScrollView(final Context context)
    {
        super(context);
        mContext = context;
    }

    public CustomScrollView(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);
        mContext = context;
    }

    public CustomScrollView(final Context context, final AttributeSet attributeSet, final int defStyle)
    {
        super(context, attributeSet, defStyle);
        mContext = context;
    }

    public void setOnScrollCallBack(final IScrollCallback onScrollCallBack)
    {
        mScrollCallBack = onScrollCallBack;
    }

    /**
     * For any other context the toolbar counts as shown, so taps and upward drags only ever call
     * onScrollDown.
     */
    private boolean isToolBarHidden()
    {
        if (mContext != null && mContext instanceof ArticleActivity)
        {
            return ((ArticleActivity) mContext).isToolBarHidden();
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev)
    {
        // Raw screen Y is used so the distances are not thrown off by the content moving while it
        // scrolls.
        final float y = ev.getRawY();
        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN:
        {
            // The reference point is set only on down, so every later distance is measured from
            // where the gesture began.
            mLastMotionY = y;
            break;
        }
        case MotionEvent.ACTION_MOVE:
        {
            // Once a gesture has moved more than 20 px, it stays marked as scrolling until the
            // finger lifts.
            if (Math.abs(mLastMotionY - y) > 20)
            {
                mIsScrolling = true;
            }

            // Example: down at y 800 and a move to 650 gives 150 > 120, so onScrollDown fires.
            // Later move events can fire it again while the toolbar still reads as shown.
            if (mLastMotionY - y > 120)
            {
                if (!isToolBarHidden())
                {
                    if (mScrollCallBack != null)
                    {
                        mScrollCallBack.onScrollDown();
                    }
                }
            }
            else if (y - mLastMotionY > 200)
            {
                if (isToolBarHidden())
                {
                    if (mScrollCallBack != null)
                    {
                        mScrollCallBack.onScrollUp();
                    }
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        {
            // A tap without scrolling toggles the toolbar
            if (!mIsScrolling)
            {
                if (!isToolBarHidden())
                {
                    if (mScrollCallBack != null)
                    {
                        mScrollCallBack.onScrollDown();
                    }
                }
                else
                {
                    if (mScrollCallBack != null)
                    {
                        mScrollCallBack.onScrollUp();
                    }
                }
            }
            // Cleared after each lift so the next gesture starts out counted as a tap.
            mIsScrolling = false;
            break;
        }
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }
}
