/*
 * MediaController that adds a right-aligned fullscreen ImageButton whenever it is anchored. On
 * each click the button tells the supplied listener the current fullscreen state and then flips
 * that state.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.raltelor.medpulse.R;

public class CustomMediaController extends MediaController
{
    IVideoClickListner mClickListener;
    ImageButton mFullscreenButton;
    /**
     * Starts false, so the first click reports false, the second true, and so on.
     */
    boolean isFullscreen = false;
    Context mContext;

    public CustomMediaController(final Context context, final IVideoClickListner clickListener)
    {
        super(context);
        mContext = context;
        mClickListener = clickListener;
    }

    @Override
    public void setAnchorView(final View view)
    {
        super.setAnchorView(view);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.FILL_PARENT);
        // Right-aligned at full height with a 50 px bottom margin.
        frameParams.gravity = Gravity.RIGHT;
        frameParams.setMargins(0, 0, 0, 50);
        // Each call to setAnchorView builds and adds a new button, and mFullscreenButton refers to
        // the newest one.
        View v = makeFullscreenButton();
        addView(v, frameParams);
    }

    private View makeFullscreenButton()
    {
        mFullscreenButton = new ImageButton(mContext);
        mFullscreenButton.setImageResource(R.drawable.ic_media_fullscreen_stretch);
        mFullscreenButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        mFullscreenButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The listener is called without a null check, so one must be supplied at
                // construction. It receives the state as it was before this click's toggle.
                mClickListener.onClick(isFullscreen);
                isFullscreen = !isFullscreen;
            }
        });

        return mFullscreenButton;
    }
    
    public interface IVideoClickListner
    {

        void onClick(boolean isFullScreen);
    }
}
