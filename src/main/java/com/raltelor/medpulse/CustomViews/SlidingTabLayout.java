/*
 * Keeps a scrollable row of TextView tabs in step with a ViewPager. setViewPager clears the row,
 * registers a page-change listener and rebuilds the tabs from the adapter's count and page titles.
 * The listener passes each scroll position and fraction to the inner TabStrip and scrolls the row
 * so the current tab stays in view. TabStrip keeps the selected position and offset as state:
 * onPageScrolled writes them, and onDraw reads them to place and colour the indicator, using the
 * optional TabColorizer. Tabs are only built inside setViewPager, so a change in the adapter's
 * pages needs another setViewPager call.
 */
package com.raltelor.medpulse.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page title of a ViewPager's adapter, with a coloured indicator under the
 * selected tab that follows the page scroll. Tapping a tab selects its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /**
     * Supplies the indicator colour for a tab position.
     */
    public interface TabColorizer {
        /**
         * Called on every indicator draw for the selected position, and also for the next position
         * while the pager is between pages.
         */
        int getIndicatorColor(int position);
    }

    /**
     * Opaque colour, with an alpha of FF, used when no colorizer is set.
     */
    private static final int DEFAULT_INDICATOR_COLOR = 0xFF33B5E5;
    private static final int INDICATOR_HEIGHT_DP = 3;
    private static final int TAB_PADDING_DP = 16;

    /**
     * The only child of this scroll view; it holds the tabs in the order of the adapter positions.
     */
    private final TabStrip mTabStrip;
    /**
     * Used by tab clicks and by populateTabs to read the adapter and the current item; it is null
     * after setViewPager(null).
     */
    private ViewPager mViewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Tabs share the full width when they fit.
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        // Sets the strip's package-visible field directly; invalidate makes the next draw use the
        // new colours.
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    /**
     * Builds the tabs from the pager's adapter and follows its page changes.
     */
    public void setViewPager(ViewPager viewPager) {
        // Old tabs are removed first, so a repeated call, or a call with null, leaves no stale
        // tabs.
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager == null) {
            return;
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // positionOffset runs from 0 at position to 1 at position + 1; the strip uses it
                // to slide the indicator, and scrollToTab uses it to move the row.
                mTabStrip.onPageScrolled(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                // On selection the offset is reset to 0, so the indicator settles under the
                // selected tab; the loop then marks only that tab as selected.
                mTabStrip.onPageScrolled(position, 0f);
                scrollToTab(position, 0f);
                for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                    mTabStrip.getChildAt(i).setSelected(i == position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Runs after the listener is registered; populateTabs also places the indicator under the
        // current item.
        populateTabs();
    }

    private void populateTabs() {
        PagerAdapter adapter = mViewPager.getAdapter();
        // Without an adapter no tabs exist, and onDraw draws nothing because getChildAt returns
        // null.
        if (adapter == null) {
            return;
        }
        int padding = dpToPx(TAB_PADDING_DP);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tab.setTypeface(Typeface.DEFAULT_BOLD);
            tab.setAllCaps(true);
            tab.setPadding(padding, padding, padding, padding);
            tab.setText(adapter.getPageTitle(i));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            // A weight of 1 shares any spare width equally when fillViewport stretches the strip;
            // if the tabs need more width than that, the row scrolls.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f);
            mTabStrip.addView(tab, params);
            // Sets the starting selection, because the listener has not fired for the page that is
            // already showing.
            tab.setSelected(i == mViewPager.getCurrentItem());
        }
        mTabStrip.onPageScrolled(mViewPager.getCurrentItem(), 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        // This is null when the position has no tab, for example before any tabs are built.
        View tab = mTabStrip.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Scrolls to the tab's left edge plus the scrolled share of its width, less 32dp so part
        // of the previous tab stays visible, and never below 0; with left 400, width 200, offset
        // 0.5 and density 2 this gives 400 + 100 - 64 = 436.
        int offset = (int) (positionOffset * tab.getWidth());
        scrollTo(Math.max(0, tab.getLeft() + offset - dpToPx(TAB_PADDING_DP) * 2), 0);
    }

    private int dpToPx(int dp) {
        // The cast truncates; 3dp at density 1.5 gives 4px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Holds the tabs and draws the indicator under the selected one.
     */
    private class TabStrip extends LinearLayout {

        private final Paint mIndicatorPaint = new Paint();
        TabColorizer mColorizer;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default; the indicator is drawn there, so drawing must
            // be turned on.
            setWillNotDraw(false);
        }

        void onPageScrolled(int position, float positionOffset) {
            // The values are stored, then invalidate schedules the onDraw that reads them.
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        private int getIndicatorColor(int position) {
            return mColorizer != null ? mColorizer.getIndicatorColor(position) : DEFAULT_INDICATOR_COLOR;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            int color = getIndicatorColor(mSelectedPosition);
            View next = getChildAt(mSelectedPosition + 1);
            // Between two pages the indicator slides and blends towards the next tab.
            if (mSelectionOffset > 0f && next != null) {
                // Linear interpolation between the two tabs; with offset 0.25, left 0 and a next
                // left of 200, the left edge is 50.
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
                // The next tab's colour gets the weight ratio, so the colour becomes the next
                // tab's colour as the offset nears 1.
                color = blendColors(getIndicatorColor(mSelectedPosition + 1), color, mSelectionOffset);
            }
            mIndicatorPaint.setColor(color);
            int height = getHeight();
            // The bar spans the bottom INDICATOR_HEIGHT_DP of the strip.
            canvas.drawRect(left, height - dpToPx(INDICATOR_HEIGHT_DP), right, height, mIndicatorPaint);
        }

        private int blendColors(int color1, int color2, float ratio) {
            // Mixes each channel separately, and Color.rgb returns an opaque colour, so alpha is
            // dropped; red 255 and 0 at a ratio of 0.25 give 63.75, which truncates to 63.
            float inverse = 1f - ratio;
            float r = Color.red(color1) * ratio + Color.red(color2) * inverse;
            float g = Color.green(color1) * ratio + Color.green(color2) * inverse;
            float b = Color.blue(color1) * ratio + Color.blue(color2) * inverse;
            return Color.rgb((int) r, (int) g, (int) b);
        }
    }
}
