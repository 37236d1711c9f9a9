/*
 * Lets the user drag and pinch-zoom a bitmap inside a square as wide as the screen, then draws
 * that square into a new bitmap. setOriginBitmap must run first, because it sets the bitmap, the
 * midpoint holder and the starting fit. onTouch builds each candidate transform in matrix1 from
 * the matrix saved when the gesture began. matrixCheck rejects that transform or shifts it to
 * cover the edges, and only then is it copied into matrix, which both the screen and clip use.
 */
package com.selbenia.qq.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selbenia.qq.utils.ScreenUtils;

public class ClipAvatarImageView extends ImageView implements View.OnTouchListener {
    private static final int NONE = 1;
    private static final int DRAG = 2;
    private static final int ZOOM = 3;
    /**
     * Current gesture: DRAG after the first finger goes down, ZOOM after a second one, and NONE
     * after any finger lifts.
     */
    private int mode;

    /**
     * Screen width in pixels, set by setScaledMatrix; it is the side of the crop square and the
     * base of the zoom limits.
     */
    private int windowWidth;

    private float lastX;
    private float lastY;

    private double lastDistance;
    private float lastRotation;
    private PointF mid;

    private Bitmap originBitmap;

    /**
     * Accepted transform, shown on screen and used by clip.
     */
    private Matrix matrix = new Matrix();
    /**
     * Candidate transform that matrixCheck tests and may adjust before it replaces matrix.
     */
    private Matrix matrix1 = new Matrix();
    /**
     * Matrix at the start of the gesture; each move rebuilds from it, so offsets and scales are
     * totals since the gesture began.
     */
    private Matrix savedMatrix = new Matrix();

    private Context context;

    public ClipAvatarImageView(Context context) {
        super(context);
    }

    public ClipAvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ImageView.ScaleType.MATRIX);
        this.setOnTouchListener(this);
    }

    public ClipAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ClipAvatarImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            //单指按下, 进入拖动模式
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                //记录ImageView当前的移动位置
                lastX = event.getX();
                lastY = event.getY();
                savedMatrix.set(matrix);
                break;
            //第二个触点按下, 进入缩放模式
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                lastDistance = getDistance(event);
                savedMatrix.set(matrix);
                // The pinch zooms around the midpoint of the two fingers at the moment the second
                // one went down.
                setMid(mid, event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    matrix1.set(savedMatrix);
                    matrix1.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    if (matrixCheck()) {
                        matrix.set(matrix1);
                        setImageMatrix(matrix);
                    }
                } else if (mode == ZOOM) {
                    matrix1.set(savedMatrix);
                    double disNew = getDistance(event);
                    // Scale is relative to the finger distance at the second touch: fingers moving
                    // from 200 to 300 pixels apart give 1.5 times the saved matrix.
                    float scale = (float) (disNew / lastDistance);
                    matrix1.postScale(scale, scale, mid.x, mid.y);
                    if (matrixCheck()) {
                        matrix.set(matrix1);
                        setImageMatrix(matrix);
                    }
                }
                break;
            //手指抬起, 结束当前操作
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; later moves do nothing until a new
                // first-finger down.
                mode = NONE;
                break;
        }
        return true;
    }

    public void setOriginBitmap(Bitmap originBitmap, Context context) {
        this.originBitmap = originBitmap;
        this.context = context;
        mode = NONE;
        mid = new PointF();
        setImageBitmap(originBitmap);
        setScaledMatrix();
    }

    private void setScaledMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        windowWidth = ScreenUtils.getScreenWidth(context);
        int drawableWidth = drawable.getIntrinsicWidth(), drawableHeight = drawable.getIntrinsicHeight();
        float scale = 1.0f;
        // Scales so the shorter side equals the screen width and the square is covered: a
        // 4000x3000 image on a 1080-pixel screen gets 0.36 and shows as 1440x1080.
        if (drawableWidth >= drawableHeight) {
            scale = windowWidth * 1.0f / drawableHeight;
        } else {
            scale = windowWidth * 1.0f / drawableWidth;
        }

        matrix = new Matrix();
        matrix.postTranslate(0, 0);
        matrix.postScale(scale, scale, 0f, 0f);
        setImageMatrix(matrix);
    }

    private boolean matrixCheck() {
        float[] f = new float[9];
        matrix1.getValues(f);
        float x1 = f[0] * 0 + f[1] * 0 + f[2];
        float y1 = f[3] * 0 + f[4] * 0 + f[5];
        float x2 = f[0] * originBitmap.getWidth() + f[1] * 0 + f[2];
        float y2 = f[3] * originBitmap.getWidth() + f[4] * 0 + f[5];
        float x3 = f[0] * 0 + f[1] * originBitmap.getHeight() + f[2];
        float y3 = f[3] * 0 + f[4] * originBitmap.getHeight() + f[5];
        float x4 = f[0] * originBitmap.getWidth() + f[1] * originBitmap.getHeight() + f[2];
        float y4 = f[3] * originBitmap.getWidth() + f[4] * originBitmap.getHeight() + f[5];

        /**
         * 图片缩放大小限制
         */
        double distanceWidth = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        // The top edge, between the first two mapped corners, gives the shown width. Transforms
        // narrower than the window or wider than three times it are rejected, so on a 1080 screen
        // widths from 1080 to 3240 pass.
        if (distanceWidth < windowWidth) {
            return false;
        } else if (distanceWidth > windowWidth*3) {
            return false;
        }

        /**
         * 图片移动限制
         */
        RectF rect = new RectF();
        Drawable drawable = getDrawable();
        float deltaX = 0, deltaY = 0;
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            matrix1.mapRect(rect);
        }
        int width = getWidth();
        // The 0.01 margin lets a side that equals the view width after float rounding still count
        // as covering it.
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
        // The correction goes into matrix1, which the caller then copies.
        matrix1.postTranslate(deltaX, deltaY);
        return true;
    }

    /**
     * 当有两个触点触摸到屏幕时, 两个触点的距离
     */
    private double getDistance(MotionEvent motionEvent) {
        double distance = 0;
        float x = motionEvent.getX(0) - motionEvent.getX(1);
        float y = motionEvent.getY(0) - motionEvent.getY(1);
        distance = Math.sqrt(x * x + y * y);
        return distance;
    }

    private float getRotation(MotionEvent event) {
        double delta_x = (event.getX(0) - event.getX(1));
        double delta_y = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * 计算两个触点的中点，用于缩放手势操作
     *
     * @param point     储存中点值的PointF
     */
    private void setMid(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    public Bitmap clip() {
        // Draws the bitmap with the accepted matrix onto a windowWidth square, so the result is
        // exactly what sits in the view's top-left square. RGB_565 has no alpha channel.
        Bitmap cut = Bitmap.createBitmap(windowWidth, windowWidth, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(cut);
        canvas.drawBitmap(originBitmap, matrix, null);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return cut;
    }
}
