/*
 * Builds a focusable white popup around the given content view, wrapped in a padded ScrollView,
 * and places it near a screen point. The constructor sets everything up; showView then sizes and
 * positions the popup, remembers the overlay it was given and registers the popup as its own
 * dismiss listener, so onDismiss removes the overlay from the latest show. getClickableSpan is a
 * static helper that prepares reference text for such content: it uses HtmlSpanConverter first,
 * and if that fails it parses with Html.fromHtml and swaps each URLSpan for a ReferenceUrlSpan.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.ScrollView;

import com.raltelor.medpulse.Utils.HtmlSpanConverter;
import com.raltelor.medpulse.Utils.Spans.ReferenceUrlSpan;
import com.beltenex.logging.Trace;

/**
 * Popup listing article references next to the tapped reference. Dismissing it also removes its
 * parent overlay from the layout.
 */
public class ReferencePopUp extends PopupWindow implements PopupWindow.OnDismissListener {

    /**
     * Tag for the warning logged when getClickableSpan falls back to Html.fromHtml.
     */
    static String TAG = ReferencePopUp.class.getSimpleName();
    /**
     * The same 10dp value is used for the scroll view padding and for the gap kept from the screen
     * edges in showView.
     */
    private static final int MARGIN_DP = 10;

    /**
     * Overlay from the most recent showView; it stays null until then, so onDismiss does nothing
     * if the popup is dismissed before any show.
     */
    private View mParent;
    private final ScrollView mScrollView;
    private final float mDensity;

    public ReferencePopUp(final Context context, View content) {
        super(context);
        // Converts dp to px; at a density of 2.0 the 10dp margin becomes 20px.
        mDensity = context.getResources().getDisplayMetrics().density;
        setTouchable(true);
        setFocusable(true);
        // Outside touches must be delivered so the interceptor below receives ACTION_OUTSIDE.
        setOutsideTouchable(true);
        setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the outside touch; every other event returns false so
                // the popup handles it as usual.
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        // Long reference lists scroll inside the popup.
        mScrollView = new ScrollView(context);
        int padding = (int) (MARGIN_DP * mDensity);
        mScrollView.setPadding(padding, padding, padding, padding);
        mScrollView.addView(content);
        setContentView(mScrollView);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    /**
     * Turns stored reference HTML into text whose links are clickable ReferenceUrlSpans.
     */
    public static CharSequence getClickableSpan(Context context, String html) {
        // If the converter throws, the method falls through to platform parsing instead of
        // failing.
        try {
            return HtmlSpanConverter.convertString(html);
        } catch (Exception e) {
            Trace.w(TAG, "Reference not converted, using Html: " + e.getMessage());
        }
        Spanned spanned = Html.fromHtml(html);
        SpannableStringBuilder text = new SpannableStringBuilder(spanned);
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            // The URLSpan is removed before the ReferenceUrlSpan is set on the same range, so a
            // tap on the link finds only the reference span.
            text.removeSpan(span);
            text.setSpan(new ReferenceUrlSpan(span.getURL()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    /**
     * Shows the popup below (or, without room, above) the screen point x,y, centred on x and kept
     * on screen.
     *
     * @param parent overlay behind the popup; removed from its layout when the popup is dismissed
     */
    public void showView(View parent, int x, int y) {
        mParent = parent;
        DisplayMetrics metrics = parent.getResources().getDisplayMetrics();
        int margin = (int) (MARGIN_DP * mDensity);
        // Screen width minus both margins, capped at 500dp; at 1080px wide and density 3 this is
        // min(1080 - 60, 1500) = 1020.
        int width = Math.min(metrics.widthPixels - 2 * margin, (int) (500 * mDensity));
        int maxHeight = metrics.heightPixels / 2;

        // Measuring with an exact width and an unbounded height gives the content's full height;
        // it is then capped at half the screen, and taller content scrolls.
        mScrollView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.min(mScrollView.getMeasuredHeight(), maxHeight);
        setWidth(width);
        // A measured height of 0 falls back to WRAP_CONTENT.
        setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);

        // Centres the popup on x, then clamps it between the margins: with width 1020, screen
        // 1080, margin 30 and x = 100, x - 510 = -410 is raised to 30.
        int left = Math.max(margin, Math.min(x - width / 2, metrics.widthPixels - width - margin));
        int top = y;
        // If the popup would end past the bottom margin it moves above y: with screen height 1920,
        // margin 30, height 600 and y = 1500, 2100 > 1890, so top = max(30, 870) = 870.
        if (top + height > metrics.heightPixels - margin) {
            top = Math.max(margin, y - height - margin);
        }
        showAtLocation(parent, Gravity.NO_GRAVITY, left, top);
        setOnDismissListener(this);
    }

    @Override
    public void onDismiss() {
        // The overlay is removed only while it still has a ViewGroup parent, so a second dismiss
        // or an already detached overlay does nothing.
        if (mParent != null && mParent.getParent() instanceof ViewGroup) {
            ((ViewGroup) mParent.getParent()).removeView(mParent);
        }
    }
}
