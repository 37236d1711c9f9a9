/*
 * Draws the strings of CONSTANT.sections in equal horizontal bands from top to bottom and maps
 * touches to a band index. choose holds the touched band, and onDraw highlights that band in
 * colour and bold. When the band under the finger changes, dispatchTouchEvent updates choose,
 * calls the listener and fills the optional dialog TextView. On release or cancel it clears the
 * highlight and hides the dialog.
 */
package com.selbenia.qq.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selbenia.qq.CONSTANT.CONSTANT;

/**
 * The letter index on the right of a contact list: draws "#" and A-Z top to bottom and reports the
 * letter under the finger, showing it in the dialog TextView while touched.
 */
public class SideBar extends View {

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private TextView dialog;
    /**
     * Index of the touched letter, -1 while nothing is pressed.
     */
    private int choose = -1;
    private Paint paint = new Paint();

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextView(TextView dialog) {
        this.dialog = dialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String[] letters = CONSTANT.sections;
        int width = getWidth();
        // Integer division, so any leftover pixels collect below the last letter.
        int singleHeight = getHeight() / letters.length;
        paint.setAntiAlias(true);
        // Text size is 70% of the smaller of band height and width, so letters fit a tall band and
        // a narrow one alike.
        paint.setTextSize(Math.min(singleHeight, width) * 0.7f);
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#4cbfa4") : Color.parseColor("#666666"));
            paint.setFakeBoldText(i == choose);
            float x = width / 2f - paint.measureText(letters[i]) / 2f;
            // The baseline sits at the bottom of band i, so letter i is drawn inside band i.
            float y = singleHeight * i + singleHeight;
            canvas.drawText(letters[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        String[] letters = CONSTANT.sections;
        int action = event.getAction();
        // Scales the touch position onto the bands in float: with 27 sections and height 540, y =
        // 100 gives 100 / 540 * 27 = 5.0, so index 5. Touches outside the bar give indexes the
        // range check below filters out.
        int index = (int) (event.getY() / getHeight() * letters.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (dialog != null) {
                    dialog.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // Acts only when the finger enters a new band, so moving within one letter does
                // not call the listener again.
                if (index != choose && index >= 0 && index < letters.length) {
                    choose = index;
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(letters[index]);
                    }
                    if (dialog != null) {
                        dialog.setText(letters[index]);
                        dialog.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Consumes every event, so the later moves and the release of the gesture keep arriving
        // here.
        return true;
    }
}
