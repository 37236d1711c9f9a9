/*
 * Keeps its own copy of the four compound drawables and rebuilds what is shown from that copy
 * whenever text, focus, the drawables or the hide flags change. When a hide rule applies, the
 * right drawable is dropped from display, not from the copy, so it comes back as soon as the rule
 * stops holding. A touch released over the shown right drawable goes to the listener instead of
 * the text field.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * An EditText whose right drawable (a clear icon) is tappable. With the hide flags set, the icon
 * shows only while the field has text and focus.
 */
public class CustomEditText extends EditText {

    public interface DrawableRightListener {
        void onDrawableRightClick(View view);
    }

    private Drawable[] drawables;
    private DrawableRightListener drawableRightListener;
    private boolean hideWhenEmpty;
    private boolean hideWhenUnfocused;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Cloning keeps the drawables from XML as the master set; the setCompoundDrawables calls
        // in updateDrawables change what the view reports but not this array.
        drawables = getCompoundDrawables().clone();
        updateDrawables();
    }

    public void setDrawableRightListener(DrawableRightListener listener, boolean hideWhenEmpty, boolean hideWhenUnfocused) {
        this.drawableRightListener = listener;
        this.hideWhenEmpty = hideWhenEmpty;
        this.hideWhenUnfocused = hideWhenUnfocused;
        updateDrawables();
    }

    /**
     * Sets the four compound drawables by resource id; 0 means none.
     */
    public void setDrawable(int left, int top, int right, int bottom) {
        int[] ids = {left, top, right, bottom};
        for (int i = 0; i < ids.length; i++) {
            // Index order is left, top, right, bottom, matching getCompoundDrawables; bounds are
            // set to intrinsic size because setCompoundDrawables does not size them.
            Drawable drawable = ids[i] == 0 ? null : getResources().getDrawable(ids[i]);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            drawables[i] = drawable;
        }
        updateDrawables();
    }

    private void updateDrawables() {
        // The TextView constructor can report text and focus changes before init has run.
        if (drawables == null) {
            return;
        }
        // Example: with hideWhenEmpty set and an empty field, show is false even while focused;
        // with both flags off, a present right drawable always shows.
        boolean show = drawables[2] != null
                && !(hideWhenEmpty && length() == 0)
                && !(hideWhenUnfocused && !isFocused());
        setCompoundDrawables(drawables[0], drawables[1], show ? drawables[2] : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        updateDrawables();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateDrawables();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reads the drawable being shown, not the master copy, so a hidden icon cannot be tapped.
        Drawable right = getCompoundDrawables()[2];
        if (right != null && event.getAction() == MotionEvent.ACTION_UP && drawableRightListener != null
                && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
            drawableRightListener.onDrawableRightClick(this);
            return true;
        }
        return super.onTouchEvent(event);
    }
}
