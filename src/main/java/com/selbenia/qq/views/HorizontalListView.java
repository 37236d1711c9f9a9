/*
 * Measures every adapter item once to build a prefix-sum table of left edges, then on each layout
 * works out which items overlap the window [currentX, currentX + width) and keeps exactly those
 * attached. Children that leave the window go into a recycle queue, and new ones are taken from it
 * through adapter.getView. Drags change currentX directly, and flings drive a Scroller; both only
 * request layout, and onLayout reads the scroll state, clamps it and places the children. During a
 * fling, scrollStep re-requests layout each frame until the Scroller finishes. The fields
 * firstPosition, currentX, offsets and recycled are shared between the gesture callbacks and
 * onLayout, all on the UI thread.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its adapter's views out in a row and scrolls sideways. Only the visible items
 * are attached; the others are recycled as convert views. Taps go to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;
    // offsets[i] is the left edge of item i in the row; the last entry is the row's total width.
    private int[] offsets = new int[1];
    /**
     * Tallest measured item, used as the content height when the height is not exact.
     */
    private int maxChildHeight;
    /**
     * Adapter position of child 0; the attached children always cover a contiguous run of
     * positions starting here.
     */
    private int firstPosition;
    /**
     * Scroll offset in pixels from the start of the row; onLayout clamps it to 0..getMaxX().
     */
    private int currentX;
    /**
     * Position waiting to be scrolled into view at the next layout; -1 means none.
     */
    private int pendingSelection = -1;
    /**
     * When true, the next measure or layout rebuilds offsets through measureItems.
     */
    private boolean dataChanged = true;
    /**
     * Content width the offsets were built for; -1 forces measuring on the first pass.
     */
    private int measuredForWidth = -1;
    /**
     * Height spec for items without an exact height, refreshed in each onMeasure.
     */
    private int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    private final Queue<View> recycled = new LinkedList<View>();
    private Scroller scroller;
    private GestureDetector gestureDetector;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change keeps the scroll position and the attached children; only the offsets are
            // rebuilt.
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            // Each run triggers a layout that reads the Scroller's next position, and onLayout
            // posts this again while the fling lasts, forming the animation loop.
            requestLayout();
        }
    };

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops a running fling so a touch catches it; returning true is needed for the
                // detector to deliver the scroll, fling and tap that follow.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Keeps a parent such as a vertical list from taking over the gesture once a
                    // sideways scroll has started.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is positive when the finger moves left, which advances the row; going
                // past the ends is clamped in onLayout.
                currentX += (int) distanceX;
                requestLayout();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a leftward fling has negative velocityX but must
                // increase currentX; the fling is bounded to 0..getMaxX().
                scroller.fling(currentX, 0, (int) -velocityX, 0, 0, getMaxX(), 0, 0);
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
                            && e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
                        // Children are contiguous from firstPosition, so child index i is adapter
                        // position firstPosition + i.
                        int position = firstPosition + i;
                        performItemClick(child, position, adapter.getItemId(position));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            // The old adapter is unregistered so its changes stop triggering layouts here.
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
        requestLayout();
    }

    /**
     * Drops all children and the recycle queue, stops any fling and returns to the start, with
     * offsets re-measured on the next pass.
     */
    private void reset() {
        removeAllViewsInLayout();
        recycled.clear();
        scroller.forceFinished(true);
        currentX = 0;
        firstPosition = 0;
        offsets = new int[1];
        dataChanged = true;
    }

    @Override
    public View getSelectedView() {
        // No selected view is tracked; setSelection only scrolls.
        return null;
    }

    /**
     * Scrolls just far enough that the item at this position is fully in view.
     */
    @Override
    public void setSelection(int position) {
        pendingSelection = position;
        requestLayout();
    }

    private int getMaxX() {
        // Farthest scroll: total row width minus the inner width. Example: total 900 in a 320-px
        // view with 10-px side padding gives 900 - 300 = 600; a row that fits gives 0.
        return Math.max(0, offsets[offsets.length - 1] - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private void measureItem(View child, int availableWidth) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // A fixed layout width is used exactly; wrap and match widths are measured up to the
        // available width.
        int widthSpec = lp != null && lp.width >= 0
                ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        int heightSpec = lp != null && lp.height >= 0
                ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                : childHeightSpec;
        child.measure(widthSpec, heightSpec);
    }

    // Measures every item once per data change to know where each one starts in the row.
    private void measureItems(int availableWidth) {
        // Attached children go into the recycle queue and are detached, so onLayout re-adds them
        // fresh against the new offsets.
        for (int i = 0; i < getChildCount(); i++) {
            recycled.offer(getChildAt(i));
        }
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getCount();
        offsets = new int[count + 1];
        maxChildHeight = 0;
        // One scrap view is reused for every item, since only the measured sizes are kept.
        // Example: widths 100, 150, 80 give offsets {0, 100, 250, 330}.
        View scrap = recycled.poll();
        for (int i = 0; i < count; i++) {
            scrap = adapter.getView(i, scrap, this);
            measureItem(scrap, availableWidth);
            offsets[i + 1] = offsets[i] + scrap.getMeasuredWidth();
            maxChildHeight = Math.max(maxChildHeight, scrap.getMeasuredHeight());
        }
        // The last view from getView goes back to the queue for onLayout to reuse.
        if (scrap != null) {
            recycled.offer(scrap);
        }
        dataChanged = false;
        measuredForWidth = availableWidth;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Set before measureItems, which reads it through measureItem; an unspecified height lets
        // items take any height.
        childHeightSpec = heightMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - verticalPadding), MeasureSpec.AT_MOST);
        int availableWidth = Math.max(0, widthSize - getPaddingLeft() - getPaddingRight());
        if (dataChanged || availableWidth != measuredForWidth) {
            measureItems(availableWidth);
        }
        int height = heightSize;
        // A non-exact height becomes the tallest item plus padding, capped at the AT_MOST size;
        // the width always takes the given size.
        if (heightMode != MeasureSpec.EXACTLY) {
            height = maxChildHeight + verticalPadding;
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, heightSize);
            }
        }
        setMeasuredDimension(widthSize, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (adapter == null) {
            return;
        }
        // The real width can differ from the one measured for, so offsets are rebuilt when it
        // does.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (dataChanged || width != measuredForWidth) {
            measureItems(width);
        }
        int count = offsets.length - 1;
        // Scrolls the least needed: with item 2 at 250..330, currentX 0 and width 200, its right
        // edge 330 passes 200, so currentX becomes 130. The fling is stopped so it does not
        // override this.
        if (pendingSelection >= 0 && count > 0) {
            int position = Math.min(pendingSelection, count - 1);
            if (offsets[position] < currentX) {
                currentX = offsets[position];
            } else if (offsets[position + 1] > currentX + width) {
                currentX = offsets[position + 1] - width;
            }
            scroller.forceFinished(true);
        }
        pendingSelection = -1;
        // While a fling runs, the Scroller's current position replaces currentX.
        if (scroller.computeScrollOffset()) {
            currentX = scroller.getCurrX();
        }
        int maxX = getMaxX();
        // Clamping also ends the fling, so it does not keep pushing against an end.
        if (currentX < 0 || currentX > maxX) {
            currentX = Math.max(0, Math.min(currentX, maxX));
            scroller.forceFinished(true);
        }

        int first = 0;
        // first is the first item whose right edge lies past currentX, last the last item whose
        // left edge lies before the window's right edge. With offsets {0, 100, 250, 330}, currentX
        // 130 and width 200, first is 1 and last is 2.
        while (first < count - 1 && offsets[first + 1] <= currentX) {
            first++;
        }
        int last = first;
        while (last < count - 1 && offsets[last + 1] < currentX + width) {
            last++;
        }
        // With no items, last = -1 makes the loops below detach every child and add none.
        if (count == 0) {
            last = -1;
        }

        // Detaches leading children before first; if the whole block lies past last, this ends up
        // detaching every child.
        while (getChildCount() > 0 && (firstPosition < first || firstPosition > last)) {
            View child = getChildAt(0);
            removeViewInLayout(child);
            recycled.offer(child);
            firstPosition++;
        }
        // Detaches trailing children past last.
        while (getChildCount() > 0 && firstPosition + getChildCount() - 1 > last) {
            View child = getChildAt(getChildCount() - 1);
            removeViewInLayout(child);
            recycled.offer(child);
        }
        // With nothing left attached, the block restarts at first so the append loop fills it
        // forward.
        if (getChildCount() == 0) {
            firstPosition = first;
        }
        while (firstPosition > first) {
            firstPosition--;
            // Index 0 prepends, keeping children in position order.
            addItem(firstPosition, 0, width);
        }
        while (count > 0 && firstPosition + getChildCount() - 1 < last) {
            // Index -1 appends at the end.
            addItem(firstPosition + getChildCount(), -1, width);
        }

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Left edge from the item's offset in the row minus the scroll; children sit at the
            // top padding with their measured height.
            int childLeft = getPaddingLeft() + offsets[firstPosition + i] - currentX;
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }

        // The fling is not over, so another layout is queued for the next frame.
        if (!scroller.isFinished()) {
            post(scrollStep);
        }
    }

    private void addItem(int position, int index, int availableWidth) {
        View child = adapter.getView(position, recycled.poll(), this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        if (lp == null) {
            // An adapter view without layout params is wrapped to its width and matched to the
            // list's height.
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        // addViewInLayout attaches without requesting another layout; the child is measured right
        // away because onLayout places it by its measured size.
        addViewInLayout(child, index, lp, true);
        measureItem(child, availableWidth);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        // The gesture detector sees every event even when a child consumed it, so scrolls and taps
        // work over clickable items; the event counts as handled if either side handled it.
        handled |= gestureDetector.onTouchEvent(ev);
        return handled;
    }
}
