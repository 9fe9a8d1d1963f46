/*
 * Shows a borderless popup holding a hint bubble image, centred horizontally on a given x. The
 * constructor builds the image and the touch handling, and showView then attaches the image and
 * places the popup. The parent passed to showView is kept in mParent and is shared by the
 * outside-touch interceptor and onDismiss. Both of these hide that parent when it is a
 * LinearLayout, so closing the hint also removes the area that hosted it.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.raltelor.medpulse.R;

public class AddSubscriptionPopUp extends PopupWindow implements PopupWindow.OnDismissListener
{
    private View mParent;
    private TextView mTextView;
    private ImageView mImageView;

    public AddSubscriptionPopUp(final Context context)
    {
        super(context);
        setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        setTouchable(true);
        setFocusable(true);
        // With outside touch enabled, taps beyond the popup reach the interceptor as
        // ACTION_OUTSIDE.
        setOutsideTouchable(true);

        // Set interceptor
        setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v, final MotionEvent event)
            {
                // An outside tap closes the popup and hides the parent, and returning true
                // consumes that tap; all other touches go on as normal.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    dismiss();
                    if (mParent != null && mParent instanceof LinearLayout)
                    {
                        mParent.setVisibility(View.GONE);
                    }
                    return true;
                }
                return false;
            }
        });

        // Set image view
        mImageView = new ImageView(context);
        mImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
        mImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.hint_bubble));
        setBackgroundDrawable(null);
    }

    @SuppressWarnings("deprecation")
    public void showView(final View parent, final int x, final int y)
    {
        // The parent is stored before display so that both dismissal paths can hide it later.
        mParent = parent;
        setContentView(mImageView);
        // Measuring with UNSPECIFIED gives the drawable's natural width, which the centring below
        // needs before the popup is laid out.
        mImageView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // x is the bubble's horizontal center. For example, x 400 and an image width of 100 give
        // a left edge of 350. y is used directly.
        showAtLocation(parent, Gravity.NO_GRAVITY, x - mImageView.getMeasuredWidth() / 2, y);
        // The listener is attached after showing, and from then on any dismissal hides a
        // LinearLayout parent.
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss()
    {
        if (mParent != null && mParent instanceof LinearLayout)
        {
            mParent.setVisibility(View.GONE);
        }

    }
}
