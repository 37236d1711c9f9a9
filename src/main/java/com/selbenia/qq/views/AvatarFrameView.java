/*
 * Draws a white square outline, 4 pixels thick, with its corners at one tenth and nine tenths of
 * the view's width from the top-left; the view's height is not used.
 */
package com.selbenia.qq.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class AvatarFrameView extends View {
    public AvatarFrameView(Context context) {
        super(context);
    }

    public AvatarFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        int width = this.getWidth();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(4);
        // Integer division runs first, so a width of 1005 puts the corners at 100 and 900, not
        // 904. The four lines are the top, right, left and bottom edges.
        canvas.drawLine(width/10, width/10, width/10*9, width/10, paint);
        canvas.drawLine(width/10*9, width/10, width/10*9, width/10*9, paint);
        canvas.drawLine(width/10, width/10, width/10, width/10*9, paint);
        canvas.drawLine(width/10, width/10*9, width/10*9, width/10*9, paint);
    }
}
