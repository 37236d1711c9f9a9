/*
 * Shows a bitmap fitted so its shorter side matches the screen width and lets the user pan it,
 * without zoom, inside a square of the view's width. clip then crops the bitmap to the square
 * starting at the view's top-left. The starting matrix comes from setOriginBitmap's fit or from
 * setOriginBitmapWithMatrix. onTouch translates scaleMatrix, checkBorder clamps it, and clip turns
 * its offset back into bitmap pixels.
 */
package com.selbenia.qq.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selbenia.qq.utils.ScreenUtils;

public class ClipPhotoImageView extends ImageView implements View.OnTouchListener{
    /**
     * Pointer count at the previous event; a change resets the reference point, so adding or
     * lifting a finger causes no jump.
     */
    private int lastPointerCount = 0;

    private float lastX;
    private float lastY;

    private Bitmap originBitmap;

    private Matrix scaleMatrix;

    /**
     * Fit scale from setScaleMatrix or from the caller. Touches only translate, so it stays the
     * matrix's scale and clip can divide by it.
     */
    private float scale;

    private Context context;

    public ClipPhotoImageView(Context context) {
        super(context);
    }

    public ClipPhotoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
        this.setOnTouchListener(this);
    }

    public ClipPhotoImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipPhotoImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setOriginBitmap(Bitmap originBitmap, Context context) {
        this.originBitmap = originBitmap;
        this.context = context;
        setImageBitmap(originBitmap);
        setScaleMatrix();
    }

    public void setOriginBitmapWithMatrix(Bitmap originBitmap, Context context, Matrix matrix, float scale) {
        this.originBitmap = originBitmap;
        this.context = context;
        // The caller's Matrix object is kept, not copied, so later panning changes it in place.
        this.scaleMatrix = matrix;
        this.scale = scale;
        setImageBitmap(originBitmap);
        setImageMatrix(scaleMatrix);
    }

    private void setScaleMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        int windowWidth = ScreenUtils.getScreenWidth(context);
        int drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();
        scale = 1f;
        if (drawableWidth >= drawableHeight) {
            // A 3000x4000 image on a 1080 screen gets 0.36 and shows as 1080x1440.
            scale = windowWidth * 1.0f / drawableHeight;
        } else {
            scale = windowWidth * 1.0f / drawableWidth;
        }

        scaleMatrix = new Matrix();
        scaleMatrix.postTranslate(0, 0);
        scaleMatrix.postScale(scale, scale, 0f, 0f);
        checkBorder();
        setImageMatrix(scaleMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float currentX = 0;
        float currentY = 0;
        int pointerCount = event.getPointerCount();
        // Tracks the centroid of all fingers, so one finger or several pan alike.
        for (int i = 0; i < pointerCount; i++) {
            currentX += event.getX(i);
            currentY += event.getY(i);
        }
        currentX /= pointerCount;
        currentY /= pointerCount;

        if (pointerCount != lastPointerCount) {
            lastX = currentX;
            lastY = currentY;
        }
        lastPointerCount = pointerCount;

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float deltaX = lastX - currentX;
                float deltaY = lastY - currentY;
                if (getDrawable() != null) {
                    RectF rectF = getMatrixRectF();
                    int windowWidth = ScreenUtils.getScreenWidth(context);
                    // An axis no larger than the screen width cannot move. Deltas are last minus
                    // current, hence the negation when translating.
                    if (rectF.width() <= windowWidth) {
                        deltaX = 0;
                    }
                    if (rectF.height() <= windowWidth) {
                        deltaY = 0;
                    }
                    scaleMatrix.postTranslate(-deltaX, -deltaY);
                    checkBorder();
                    setImageMatrix(scaleMatrix);
                }
                lastX = currentX;
                lastY = currentY;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Zeroing makes the next touch reset the reference point.
                lastPointerCount = 0;
                break;
        }
        return true;
    }

    public RectF getMatrixRectF() {
        Matrix matrix = scaleMatrix;
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(rect);
        }
        return rect;
    }

    public float getScale() {
        return scale;
    }

    public Matrix getScaleMatrix() {
        return scaleMatrix;
    }

    /**
     * On each axis where the image spans the view width (0.01 allows for float rounding), closes
     * any gap at either edge. The view width also bounds the height. Example: top 40, bottom 1480
     * in a 1080 view gives deltaY -40.
     */
    private void checkBorder() {
        RectF rect = getMatrixRectF();
        float deltaX = 0;
        float deltaY = 0;
        int width = getWidth();

        if (rect.width() + 0.01 >= width) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < width) {
                deltaX = width - rect.right;
            }
        }
        if (rect.height() + 0.01 >= width) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < width) {
                deltaY = width - rect.bottom;
            }
        }

        scaleMatrix.postTranslate(deltaX, deltaY);
    }

    public Bitmap clip() {
        // Converts the image's offset past the view's left and top back into bitmap pixels: left
        // -360 at scale 0.36 gives x 1000.
        int x = (int)(Math.abs(getMatrixRectF().left)/scale);
        int y = (int)(Math.abs(getMatrixRectF().top)/scale);
        int widthX = originBitmap.getWidth()-x;
        int widthY = originBitmap.getHeight()-y;
        // The crop is square and sized to the shorter remaining run: a 4000x3000 bitmap at x 1500,
        // y 0 leaves 2500 and 3000, so the crop is 2500.
        int width = widthX > widthY ? widthY : widthX;
        try {
            // originBitmap is replaced by the crop, so a second clip cuts from the already cropped
            // bitmap. If creation throws, the trace is printed and the unchanged bitmap is
            // returned.
            originBitmap = Bitmap.createBitmap(originBitmap, x, y, width, width);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return originBitmap;
    }

}
