/*
 * Draws an extra header view over the top rows of a list without adding it as a child. The header
 * is measured in onMeasure and laid out at the top in onLayout. configureHeaderView then asks the
 * adapter, if it implements PinnedHeaderAdapter, for the header state at a position, lets it fill
 * the header with an alpha, and moves the header up while the next section pushes it. dispatchDraw
 * paints the header after the rows, and only while headerVisible is set.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that keeps a section header pinned at its top; the adapter says, per first visible
 * row, whether the header is hidden, shown, or being pushed up by the next section.
 */
public class PinnedHeaderListView extends ListView {

    /**
     * Implemented by the list's adapter to drive the header; getPinnedHeaderState returns one of
     * the three PINNED_HEADER constants, and configurePinnedHeader receives an alpha from 0 to
     * MAX_ALPHA.
     */
    public interface PinnedHeaderAdapter {
        // 0: hidden, 1: shown at the top, 2: pushed up by the next section
        int getPinnedHeaderState(int position);

        void configurePinnedHeader(View header, int position, int alpha);
    }

    private static final int PINNED_HEADER_GONE = 0;
    private static final int PINNED_HEADER_VISIBLE = 1;
    private static final int PINNED_HEADER_PUSHED_UP = 2;
    private static final int MAX_ALPHA = 255;

    private PinnedHeaderAdapter adapter;
    private View headerView;
    /**
     * Set by configureHeaderView and read by dispatchDraw to decide whether the header is painted.
     */
    private boolean headerVisible;
    private int headerWidth;
    private int headerHeight;

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPinnedHeaderView(View view) {
        headerView = view;
        if (headerView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter leaves this null, which turns configureHeaderView into a no-op.
        this.adapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (headerView != null) {
            // The header is not among the list's children, so it has to be measured here by hand
            // with the list's own specs.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (headerView != null) {
            // Placed at the top first; configureHeaderView then moves it if the current state
            // pushes it up.
            headerView.layout(0, 0, headerWidth, headerHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /**
     * Places the pinned header for the given first visible position. Does nothing until both a
     * header view and a pinned-header adapter are set.
     */
    public void configureHeaderView(int position) {
        if (headerView == null || adapter == null) {
            return;
        }
        int state = adapter.getPinnedHeaderState(position);
        switch (state) {
            case PINNED_HEADER_GONE:
                headerVisible = false;
                break;
            case PINNED_HEADER_VISIBLE:
                adapter.configurePinnedHeader(headerView, position, MAX_ALPHA);
                // Lays the header out again only if an earlier push moved it off the top.
                if (headerView.getTop() != 0) {
                    headerView.layout(0, 0, headerWidth, headerHeight);
                }
                headerVisible = true;
                break;
            case PINNED_HEADER_PUSHED_UP:
                // With no rows on screen, y stays 0 and alpha stays full.
                View firstView = getChildAt(0);
                int y = 0;
                int alpha = MAX_ALPHA;
                if (firstView != null) {
                    int bottom = firstView.getBottom();
                    // The header slides only while the first row's bottom is above the header's
                    // bottom: headerHeight 40 and bottom 30 give y = -10 and alpha = 255 * 30 / 40
                    // = 191.
                    if (bottom < headerHeight) {
                        y = bottom - headerHeight;
                        alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
                    }
                }
                adapter.configurePinnedHeader(headerView, position, alpha);
                if (headerView.getTop() != y) {
                    headerView.layout(0, y, headerWidth, headerHeight + y);
                }
                headerVisible = true;
                break;
        }
        // Also redraws for a state outside the three constants, which leaves headerVisible as it
        // was.
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible && headerView != null) {
            // drawChild paints the header at the bounds set by its layout call, although it is not
            // in the child list.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }
}
