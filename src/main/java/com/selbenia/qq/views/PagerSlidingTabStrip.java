/*
 * Builds one text tab per page title of a ViewPager inside a horizontally scrolling strip, then
 * draws a grey baseline and a coloured indicator under the current tab. setViewPager must be
 * called once the pager has its adapter: it fills tabsContainer and registers pageListener. As the
 * pager scrolls, pageListener stores the page and the fraction in currentPosition and
 * currentPositionOffset, scrolls the strip to centre the tab and redraws. onDraw reads those two
 * fields to slide the indicator between neighbouring tabs. Selecting a page only recolours the
 * titles.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
 * A row of tabs, one per page title of a ViewPager, with an underline that follows the pager.
 * Tapping a tab switches to its page.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * Colour of the selected title and of the indicator; TEXT colours every other title.
     */
    private static final int ACCENT = Color.parseColor("#4cbfa4");
    private static final int TEXT = Color.parseColor("#333333");

    private LinearLayout tabsContainer;
    private ViewPager pager;
    /**
     * Page index from the latest scroll callback; with currentPositionOffset, the fraction from 0
     * up to 1 toward the next page, onDraw places the indicator.
     */
    private int currentPosition;
    private float currentPositionOffset;
    private final Paint paint = new Paint();
    private int indicatorHeight;
    private int underlineHeight;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPosition = position;
            currentPositionOffset = positionOffset;
            scrollToTab(position, positionOffset);
            invalidate();
        }

        @Override
        public void onPageSelected(int position) {
            updateTabColors(position);
        }
    };

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Stretches the tab container to the strip's width, so the weight-1 tabs share that width
        // instead of measuring to zero.
        setFillViewport(true);
        // A ViewGroup skips onDraw while this flag is set; without clearing it, the baseline and
        // the indicator would never be drawn.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 1.5, 2 dp gives (int) 3.5 = 3 px and 1
        // dp gives (int) 2.0 = 2 px.
        indicatorHeight = (int) (2 * density + 0.5f);
        underlineHeight = (int) (1 * density + 0.5f);
    }

    public void setViewPager(ViewPager pager) {
        PagerAdapter adapter = pager.getAdapter();
        // Tabs come from the adapter's count and titles, so a pager without an adapter is rejected
        // before any field changes.
        if (adapter == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }
        this.pager = pager;
        pager.addOnPageChangeListener(pageListener);
        tabsContainer.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Copied into a final local so each click listener keeps its own page index.
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tab.setSingleLine();
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 splits the container evenly among the tabs.
            tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Starts the indicator and the colours on the pager's current page rather than on page 0.
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0;
        updateTabColors(currentPosition);
        invalidate();
    }

    private void updateTabColors(int selected) {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            ((TextView) tabsContainer.getChildAt(i)).setTextColor(i == selected ? ACCENT : TEXT);
        }
    }

    private void scrollToTab(int position, float offset) {
        // getChildAt returns null for an index outside the tabs, for example before setViewPager
        // has built them.
        View tab = tabsContainer.getChildAt(position);
        if (tab == null) {
            return;
        }
        // Scrolls so the point offset of the way into the tab sits where a centred tab would: tab
        // left 200, width 100, strip width 400 and offset 0.5 give 200 + 50 - 150 = 100.
        int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
        scrollTo(x, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        paint.setColor(Color.parseColor("#e0e0e0"));
        // Grey baseline across the whole container width at the bottom of the view, drawn under
        // the indicator.
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);

        View current = tabsContainer.getChildAt(currentPosition);
        if (current == null) {
            return;
        }
        float left = current.getLeft();
        float right = current.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // On the last page there is no next tab, so the indicator stays exactly under the current
        // one.
        if (next != null && currentPositionOffset > 0f) {
            // Linear interpolation toward the next tab: current 0 to 100, next 100 to 200 and
            // offset 0.25 give an indicator from 25 to 125.
            left = left + currentPositionOffset * (next.getLeft() - left);
            right = right + currentPositionOffset * (next.getRight() - right);
        }
        paint.setColor(ACCENT);
        canvas.drawRect(left, height - indicatorHeight, right, height, paint);
    }
}
