/*
 * Routes clicks on links by URL. URLs containing the openreference or disclosure localhost markers
 * are handled in place: the span's on-screen position is computed and passed to a
 * ReferencePopupClickListener. Any other URL opens in CustomWebViewActivity. For local references,
 * the listener must be set through setReferencePopupClickListener before the click, or only a
 * trace log results. Links are drawn with the inherited link style but without underline.
 */
package com.raltelor.medpulse.Utils.Spans;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Parcel;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.raltelor.medpulse.Activities.CustomWebViewActivity;
import com.raltelor.medpulse.Utils.Constants;
import com.beltenex.logging.Trace;

public class ReferenceUrlSpan extends URLSpan {
    static String TAG = ReferenceUrlSpan.class.getSimpleName();
    public ReferencePopupClickListener mReferencePopupClickListener;

    public void setReferencePopupClickListener(ReferencePopupClickListener referencePopupClickListener) {
        mReferencePopupClickListener = referencePopupClickListener;
    }

    public interface ReferencePopupClickListener {
        /**
         * referenceId receives the span's full URL; the coordinates are screen pixels.
         */
        void onreferenceClicked(View textView, String referenceId, int locationX, int locationY);
    }

    public ReferenceUrlSpan(String url) {
        super(url);
    }

    public ReferenceUrlSpan(Parcel src) {
        super(src);
    }

    @Override
    public void onClick(View widget) {
        // The tests use contains, so a marker may appear anywhere in the URL, and both markers
        // take the same path.
        if (getURL().contains("openreference://localhost")) {
            onLocalReferenceClicked(widget);

        } else if (getURL().contains("disclosure://localhost")) {
            onLocalReferenceClicked(widget);
        } else if (widget.getContext() != null) {
            Intent intent = new Intent(widget.getContext(), CustomWebViewActivity.class);
            intent.putExtra(Constants.BUNDLE_PAGE_URL, getURL());
            widget.getContext().startActivity(intent);
        } else
            super.onClick(widget);

    }

    /**
     * The widget must be a TextView whose text is a SpannableString holding this span, and it must
     * already be laid out, because getLayout supplies the character positions.
     */
    public void onLocalReferenceClicked(View widget) {
        int startOffset = 0, endOffset = 0;
        double xCoordinate = 0;
        TextView mSpannableTextView = (TextView) widget;
        Rect rect = new Rect();
        SpannableString buffer = (SpannableString) mSpannableTextView.getText();
        Layout layout = mSpannableTextView.getLayout();
        startOffset = buffer.getSpanStart(this);
        endOffset = buffer.getSpanEnd(this);
        xCoordinate = layout.getPrimaryHorizontal(startOffset);
        double xCoordinateRight = layout.getPrimaryHorizontal(endOffset);
        int currentLine = layout.getLineForOffset(startOffset);
        // Only the line where the span starts is measured, even when the span wraps.
        boolean wrapsToNextLine = currentLine != layout.getLineForOffset(endOffset);
        layout.getLineBounds(currentLine, rect);
        int[] loc = new int[2];
        mSpannableTextView.getLocationOnScreen(loc);
        // Line bounds are view-relative, so the view's screen position, scroll and compound
        // padding shift them to screen pixels. Example: the view is at (100,500), scroll is 0, top
        // and left padding are 10, and the line spans 40..80 with left 0. For x 30..90 this gives
        // top 550, bottom 590, left 140 and right 200.
        int textTop = loc[1] - mSpannableTextView.getScrollY() + mSpannableTextView.getCompoundPaddingTop();
        rect.top = rect.top + textTop;
        rect.bottom = rect.bottom + textTop;
        rect.left = (int) (rect.left + loc[0] + xCoordinate + mSpannableTextView.getCompoundPaddingLeft() - mSpannableTextView.getScrollX());
        rect.right = (int) (rect.left + xCoordinateRight - xCoordinate);

        // The popup anchors below the line at the span's centre; in the example that is (170,590).
        int mPopupWindowX = (rect.left + rect.right) / 2;
        int mPopupWindowY = rect.bottom;
        if (wrapsToNextLine) {
            // A wrapped span's end x lies on another line, so the midpoint would be meaningless
            // and the left edge is used.
            mPopupWindowX = rect.left;
        }
        Trace.d(TAG, mPopupWindowX + "," + mPopupWindowY);
        if(mReferencePopupClickListener!=null){
            mReferencePopupClickListener.onreferenceClicked(widget,getURL(),mPopupWindowX,mPopupWindowY);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        // Keeps the colour set by the superclass and drops only the underline.
        ds.setUnderlineText(false);
    }
}
