/*
 * CheckedTextView that reads the same fontName attribute as CustomFontTextView and switches to
 * sans-serif when the attribute is present. When the view is built from XML attributes outside the
 * layout preview, it also gets the btn_check_buttonless_on check mark.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.raltelor.medpulse.R;

public class FontCheckedTextView extends CheckedTextView
{

    String ttfName;
    int mTextStyle;

    public FontCheckedTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
        if (!isInEditMode())
        {
            init(attrs);
        }

    }

    public FontCheckedTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        if (!isInEditMode())
        {
            init(attrs);
        }

    }

    public FontCheckedTextView(final Context context)
    {
        super(context);
        if (!isInEditMode())
        {
            init(null);
        }

    }

    private void init(final AttributeSet attrs)
    {
        if (attrs != null)
        {
            // It reuses the CustomFontTextView styleable, so both views accept the same fontName
            // attribute.
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CustomFontTextView);

            String fontName = a.getString(R.styleable.CustomFontTextView_fontName);
            if (fontName != null)
            {
                Typeface myTypeface = Typeface.SANS_SERIF;
                setTypeface(myTypeface);
            }
            a.recycle();
            // Because this sits inside the attrs check, views created in code keep the default
            // check mark.
            setCheckMarkDrawable(getResources().getDrawable(R.drawable.btn_check_buttonless_on));
        }
    }

}
