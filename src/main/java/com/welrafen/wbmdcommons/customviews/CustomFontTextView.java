/*
 * Text view that loads a typeface from the app's assets and applies it, taking the file name
 * either from the fontName XML attribute or from a constructor argument. Every constructor ends in
 * init, which calls setFont when a name is present. Loading is skipped in the layout editor, and a
 * missing or bad font file is logged rather than thrown, so the view falls back to its default
 * typeface.
 */
package com.welrafen.wbmdcommons.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import com.welrafen.wbmdcommons.R;
import com.welrafen.wbmdcommons.extensions.StringExtensions;
import com.welrafen.wbmdcommons.logging.Trace;

/**
 * TextView with the capability to set a custom font as an XML attribute.
 *
 * <p>
 * Usage example:
 * <com.welrafen.wbmdcommons.customviews.CustomFontTextView
 * android:id="@+id/some_id"
 * android:text="@string/some_text"
 * android:layout_width="wrap_content"
 * android:layout_height="wrap_content"
 * app:fontName="myCustomFont.otf"/>
 * <p>
 * Project: WBMDCommons
 */

public class CustomFontTextView extends AppCompatTextView {
    private static final String TAG = CustomFontTextView.class.getSimpleName();
    private String fontName;

    public CustomFontTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    public CustomFontTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CustomFontTextView(final Context context) {
        super(context);
        init(null);
    }

    /**
     * The name is stored before init(null) runs, so init's no-attributes branch finds it and
     * applies it.
     */
    public CustomFontTextView(final Context context, final String fontNameFile) {
        super(context);
        this.fontName = fontNameFile;
        init(null);
    }

    protected void init(final AttributeSet attrs) {
        // The layout editor preview skips font loading, so the view shows its default typeface
        // there.
        if (!isInEditMode()) {
            if (attrs != null) {
                TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs,
                        R.styleable.CustomFontTextView);
                // The XML attribute replaces any stored name. When the attribute is absent, this
                // is null and no font is applied.
                fontName = styledAttrs.getString(R.styleable.CustomFontTextView_fontName);
                if (fontName != null)
                    setFont(fontName);

                // A TypedArray must be recycled after use, so this runs whether or not a font was
                // found.
                styledAttrs.recycle();
            } else {
                if (!StringExtensions.isNullOrEmpty(fontName))
                    setFont(fontName);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        ViewTreeObserver vto = getViewTreeObserver();
        // This view is removed as a pre-draw listener before the base class finishes detaching.
        vto.removeOnPreDrawListener(this);
        super.onDetachedFromWindow();
    }

    public void setFont(final String fontNameFile) {
        try {
            // The name is resolved under the assets "font/" folder, so "myCustomFont.otf" loads
            // "font/myCustomFont.otf".
            Typeface typeface = Typeface.createFromAsset(this.getContext()
                    .getAssets(), "font/" + fontNameFile);
            this.setTypeface(typeface);
        } catch (RuntimeException runtimeException) {
            // A file that cannot be loaded is only logged here, and the current typeface stays in
            // place.
            Trace.e(TAG, runtimeException.getMessage() +
                    "  Fonts directory must be added to the apps res folder");
        } catch (Exception e) {
            Trace.e(TAG, e.getMessage());
        }

    }
}
