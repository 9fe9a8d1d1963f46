/*
 * TextView that switches to the built-in sans-serif typeface whenever the fontName XML attribute
 * is present. The attribute's value is only tested for presence and is never used to load a font.
 * All three constructors skip this setup in the layout editor's preview.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.raltelor.medpulse.R;

public class CustomFontTextView extends TextView
{

    String ttfName;
    int mTextStyle;

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // In the layout preview, styled-attribute handling is skipped and the view keeps its
        // default typeface.
        if (!isInEditMode())
        {
            init(attrs);
        }

    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(attrs);
        }

    }

    public CustomFontTextView(Context context)
    {
        super(context);
        if (!isInEditMode())
        {
            init(null);
        }

    }

    /**
     * Reads the CustomFontTextView fontName attribute and, when it is set, applies the sans-serif typeface.
     * 
     * @param attrs
     */
    private void init(AttributeSet attrs)
    {
        if (attrs != null)
        {
            // The TypedArray is recycled once fontName has been read, whether or not the typeface
            // changes.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

            String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
            if (fontName != null)
            {
                Typeface myTypeface = Typeface.SANS_SERIF;
                setTypeface(myTypeface);
            }
            a.recycle();
        }
    }

    @Override
    public void onDetachedFromWindow()
    {

        ViewTreeObserver observer = getViewTreeObserver();
        // TextView is itself an OnPreDrawListener, so this removes the view from its tree observer
        // before the normal detach runs.
        observer.removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }
}
