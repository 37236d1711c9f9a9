/*
 * Runs a camera screen: a pool thread opens the camera, and handler message 1 then sets the
 * preview size, picture size and flash and starts the preview. A shutter press focuses first if
 * the rear lens can autofocus, then captures. The JPEG is decoded, downsampled, rotated and cut to
 * a square of at most 720 pixels on a pool thread, then stored in PhotoBitmapFactory under a key
 * made from the capture time. Message 3 then opens the next activity with that key. The static
 * camera field is shared between the UI thread and pool threads. onStop and onDestroy release it
 * in the background, and onResume waits until it is null before opening again.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.PhotoBitmapFactory;
import com.selbenia.qq.utils.ThreadPoolUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TakePhotoActivity extends BaseActivity implements View.OnClickListener,
        SurfaceHolder.Callback {

    private Context mContext;
    /**
     * Static and volatile, so every instance of the activity and every pool thread sees the same
     * reference. The null written by releaseCamera on one thread becomes visible to the wait loop
     * in onResume on another.
     */
    private static volatile Camera camera;
    public static int REQUEST_EDITPHOTO = 20;
    private ProgressBar progressBar;
    private SurfaceHolder mHolder;
    private SurfaceView surfaceView;
    private ImageView takephoto, flash, showjiugongge, cancle, switchcamera;
    private boolean checkCamera = false;
    /**
     * Index of the mode switchFlash will apply on its next call, cycling 0, 1, 2.
     */
    private int isFlash = 0;
    /**
     * Flash mode applied most recently (0 off, 1 on, 2 auto). setFlash applies it again to a newly
     * opened camera, so the choice survives a reopen.
     */
    private int FLASHSTATE = 0;
    /**
     * Key of the last stored bitmap: the capture time in milliseconds, as text.
     */
    String bitmapKey = "";
    long photoTime = 0l;
    /**
     * Screen size in pixels, read once in initView. It sets view sizes and limits which picture
     * sizes are acceptable.
     */
    private int windowWidth, windowHight;
    private double longitude = 0.0f;
    private double latitude = 0.0f;
    private LinearLayout bottom;
    private Boolean isSupportAutoFocus = false;
    private View jiugongge;
    private boolean isShowJiu = true;// 是否显示九宫格
    private int cameraPosition = 0;// 0代表后置 1代表前置

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE); // 注意：添加的顺序，本句放到setContent的前面
        setContentView(R.layout.activity_take_photo);
        initView();
        ActivityUtils.getInstance().pushOneActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // checkCamera comes from FEATURE_CAMERA in initView. Without that feature only a toast is
        // shown, and the buttons stay disabled from initView.
        if (checkCamera) {
            progressBar.setVisibility(View.VISIBLE);
            // Buttons stay disabled until handler message 1 reports that the camera is open and
            // configured.
            enableButton(false);
            Runnable open = new Runnable() {
                @Override
                public void run() {
                    // 等待上一个相机实例释放
                    while (camera != null);
                    // getCameraInstance opens the camera on another pool thread and returns at
                    // once; that thread sets camera and sends message 1.
                    getCameraInstance();
                    handler.obtainMessage(OPENFINISH).sendToTarget();
                }
            };
            // The wait loop and the open run on a pool thread, so the UI thread never blocks while
            // a previous camera is still being released.
            ThreadPoolUtils.execute(open);
        } else {
            Toast.makeText(this, "无相机", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Both releases lock the class object, so the one from onStop and the one from onDestroy
        // never run releaseCamera at the same time.
        Runnable release = new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    synchronized (TakePhotoActivity.class) {
                        releaseCamera();
                    }
                }

            }
        };
        ThreadPoolUtils.execute(release);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Runnable release = new Runnable() {

            @Override
            public void run() {
                if (camera != null) {
                    synchronized (TakePhotoActivity.class) {
                        releaseCamera();
                    }
                }

            }
        };
        ThreadPoolUtils.execute(release);
        super.onDestroy();
    }

    /**
     * Reads the display size and camera features, sizes the preview, bottom bar and grid overlay
     * from the screen width, and wires the click listeners.
     */
    private void initView() {
        mContext = this;
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        windowWidth = dm.widthPixels;
        windowHight = dm.heightPixels;

        isSupportAutoFocus = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_AUTOFOCUS);
        checkCamera = getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
        surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        RelativeLayout.LayoutParams sufaceParams = (RelativeLayout.LayoutParams) surfaceView
                .getLayoutParams();
        sufaceParams.width = windowWidth;
        // Preview height is 1.3 times the width; a 1080-pixel-wide screen gives 1080 by 1404.
        sufaceParams.height = Math.round(windowWidth * 1.3f);
        surfaceView.setLayoutParams(sufaceParams);
        surfaceView.setOnClickListener(this);
        // Taps on the preview call reAutoFocus only after message 1 makes the view clickable.
        surfaceView.setClickable(false);
        mHolder = surfaceView.getHolder();
        mHolder.setKeepScreenOn(true);
        mHolder.addCallback(this);

        bottom = (LinearLayout) findViewById(R.id.bottom);
        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) bottom
                .getLayoutParams();
        bottomParams.width = windowWidth;
        // The bottom bar takes the height left below a square of screen width; on a 1080 by 1920
        // screen that is 840.
        bottomParams.height = windowHight - windowWidth;
        bottom.setLayoutParams(bottomParams);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        takephoto = (ImageView) findViewById(R.id.takephoto);
        takephoto.setOnClickListener(this);
        flash = (ImageView) findViewById(R.id.flash);
        flash.setOnClickListener(this);
        cancle = (ImageView) findViewById(R.id.cancle);
        cancle.setOnClickListener(this);
        showjiugongge = (ImageView) findViewById(R.id.grid);
        showjiugongge.setOnClickListener(this);
        jiugongge = findViewById(R.id.jiugongge);
        LinearLayout.LayoutParams jiugonggeParams = (LinearLayout.LayoutParams) jiugongge
                .getLayoutParams();
        jiugonggeParams.width = windowWidth;
        // The grid overlay is a square, one screen width on each side.
        jiugonggeParams.height = windowWidth;
        jiugongge.setLayoutParams(jiugonggeParams);
        switchcamera = (ImageView) findViewById(R.id.switch_camera);
        switchcamera.setOnClickListener(this);
        enableButton(false);

    }

    private void enableButton(boolean enable) {
        switchcamera.setEnabled(enable);
        flash.setEnabled(enable);
        takephoto.setEnabled(enable);
    }
    /**
     * Also disables cancel, which enableButton leaves alone. It is used while a capture is in
     * progress, and message 3 enables the buttons again.
     */
    private void enableButtonTakePhoto(boolean enable) {
        switchcamera.setEnabled(enable);
        flash.setEnabled(enable);
        takephoto.setEnabled(enable);
        cancle.setEnabled(enable);
    }

    /**
     * Runs on the UI thread and toggles cameraPosition between 0 (rear) and 1 (front). The current
     * camera is released before the other is opened. Preview and picture sizes chosen in message 1
     * are not applied again here; only the orientation and the preview are.
     */
    private void switchCamera() {
        if (cameraPosition == 0) {
            releaseCamera();
            cameraPosition = 1;
            openCamera(cameraPosition);
            try {
                camera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Toast.makeText(this, "无前置摄像头", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } else {
            releaseCamera();
            cameraPosition = 0;
            openCamera(cameraPosition);
            try {
                camera.setPreviewDisplay(mHolder);
            } catch (IOException e) {
                Toast.makeText(this, "无后置摄像头", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
                return;
            }
            camera.setDisplayOrientation(90);
            camera.startPreview();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * If the open fails, a toast is shown and switchCamera is called, which flips cameraPosition
     * and tries the other lens.
     */
    private void openCamera(int cameraposition) {
        try {
            camera = Camera.open(cameraposition);
            setFlash();
        } catch (Exception e) {
            if (cameraposition == 0) {
                Toast.makeText(this, "无后置摄像头", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "无前置摄像头", Toast.LENGTH_SHORT).show();
            }
            switchCamera();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /**
     * Sets JPEG output and starts the preview whenever the surface changes. Any exception is
     * swallowed; for example, if the pool thread has not opened the camera yet, the null camera
     * throws and is caught here.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        if (mHolder.getSurface() == null) {
            return;
        }
        try {
            setCameraParms();
            camera.setDisplayOrientation(90);
            camera.startPreview();
            reAutoFocus();
        } catch (Exception e) {

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Created as a field of the activity on the UI thread, so handleMessage runs there. Messages:
     * 1 camera opened, 2 open failed, 3 photo stored (key in obj), 4 out of memory, OPENFINISH (5)
     * takes no action.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                progressBar.setVisibility(View.GONE);
                enableButton(true);
                surfaceView.setClickable(true);
                try {
                    camera.setPreviewDisplay(mHolder);
                    camera.setDisplayOrientation(90);
                    Parameters cameraParameter = camera.getParameters();
                    List<Size> sie = cameraParameter.getSupportedPreviewSizes();
                    // Sorted widest first, so the loop takes the widest size whose height-to-width
                    // ratio is within 0.3 of 1. For example, 1920x1080 gives 0.5625, off by
                    // 0.4375, and is skipped; 1280x960 gives 0.75, off by 0.25, and is chosen.
                    Collections.sort(sie, new siComparator());
                    for (Size size : sie) {
                        if (Math.abs(((float) size.height / (float) size.width) - 1) < 0.3) {
                            cameraParameter.setPreviewSize(size.width,
                                    size.height);
                            break;
                        }
                    }
                    List<Size> camerSize = cameraParameter
                            .getSupportedPictureSizes();
                    Collections.sort(camerSize, new siComparator());
                    for (Size s : camerSize) {
                        float rate = (float) s.height / (float) s.width;
                        // Widest first again, but the height must also exceed the screen width. On
                        // a 1080-wide screen, 4000x3000 passes (height 3000, ratio 0.75). If
                        // nothing passes, the camera's default picture size stays.
                        if (windowWidth < s.height) {
                            if (Math.abs(rate - 1) < 0.3) {
                                cameraParameter.setPictureSize(s.width, s.height);
                                break;
                            }
                        }
                    }
                    camera.setParameters(cameraParameter);
                    setFlash();
                    camera.startPreview();
                    reAutoFocus();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    releaseCamera();
                    Toast.makeText(mContext, "无法获取摄像头，请检查是否已经打开摄像头权限",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else if (msg.what == 2) {
                Toast.makeText(mContext, "无法获取摄像头，请检查是否已经打开摄像头权限",
                        Toast.LENGTH_SHORT).show();
                finish();
            } else if (msg.what == OPENFINISH) {

            } else if (msg.what == 3) {
                progressBar.setVisibility(View.GONE);
                double longitude = App.get().getLongitude();
                double latitude = App.get().getLatitude();
                double altitudeDouble = App.get().getAltitude();
                // Altitude is rounded to a whole number through DecimalFormat "0" and parsed back;
                // 12.6 becomes "13" and then 13.
                int altitude = Integer.parseInt(new DecimalFormat("0")
                        .format(altitudeDouble));
                PhotoModel photoModel = new PhotoModel();
                photoModel.setPid((String) msg.obj);
                photoModel.setLatitude(latitude + "");
                photoModel.setLogitude(longitude + "");
                photoModel.setAltitude(altitude + "");
                photoModel.setTime(photoTime);
                Intent intent;
                // Expects the launching intent to carry a "type" extra. "avatar" leads to
                // ClipAvatarActivity; any other value leads to PhotoActivity, and the same type is
                // passed on.
                if (getIntent().getStringExtra("type").equals("avatar")) {
                    intent = new Intent(TakePhotoActivity.this, ClipAvatarActivity.class);
                } else {
                    intent = new Intent(TakePhotoActivity.this, PhotoActivity.class);
                }
                intent.putExtra("key", (String) msg.obj);
                intent.putExtra("type", getIntent().getStringExtra("type"));
                intent.putExtra("isFromCamera", true);
                intent.putExtra("photoModel", photoModel);
                // Request code 1. onActivityResult closes this screen when the returned result
                // code is 1.
                startActivityForResult(intent, 1);
                enableButtonTakePhoto(true);
            } else if (msg.what == 4) {
                Toast.makeText(mContext,"内存不足，请关闭一些应用程序后再试",Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Orders sizes by descending width, so the size loops in message 1 meet the largest candidates
     * first.
     */
    class siComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            return o1.width > o2.width ? -1 : 1;
        }
    }

    /**
     * Orders sizes by ascending width.
     */
    class sizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size o1, Size o2) {
            return o1.width > o2.width ? 1 : -1;
        }
    }

    /**
     * Sets JPEG output at quality 100. Face detection starts only when the hardware reports it can
     * detect at least one face.
     */
    private void setCameraParms() {
        Parameters myParam = camera.getParameters();
        myParam.setPictureFormat(ImageFormat.JPEG);
        myParam.setJpegQuality(100);
        camera.setParameters(myParam);
        if (myParam.getMaxNumDetectedFaces() > 0) {
            camera.startFaceDetection();
        }
    }

    /**
     * Focuses only with the rear camera (position 0) on a device with the autofocus feature; the
     * result of the focus is ignored.
     */
    public void reAutoFocus() {
        if (isSupportAutoFocus && cameraPosition == 0) {
            if (camera != null) {
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {

                    }
                });
            }
        }
    }

    /**
     * Starts the location client so that coordinates can be read in message 3. Only the JPEG
     * callback is passed to takePicture; the raw and postview callbacks are null.
     */
    private void takePhoto() {
        if (camera != null) {
            progressBar.setVisibility(View.VISIBLE);
            App.get().getLocationClient().start();
            camera.takePicture(this.shutterCallback, null, null,
                    this.MyPictureCallback);
        }
    }

    /**
     * Returns camera as it is at call time. When it was null, the open happens later on a pool
     * thread, so the value returned may still be null; the outcome arrives as handler message 1 or
     * 2.
     */
    public Camera getCameraInstance() {
        if (camera == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        camera = Camera.open(cameraPosition);
                        handler.obtainMessage(1).sendToTarget();
                    } catch (Exception e) {
                        handler.obtainMessage(2).sendToTarget();
                    }
                }
            };
            ThreadPoolUtils.execute(runnable);
        }
        return camera;
    }

    /**
     * With the rear camera and autofocus, the capture is deferred to autoFocusCallback; otherwise
     * it is taken at once.
     */
    public void takePicture() {
        if (camera != null) {
            if (cameraPosition == 0 && isSupportAutoFocus) {
                camera.autoFocus(autoFocusCallback);
            } else {
                takePhoto();
            }
        }
    }

    private ShutterCallback shutterCallback = new ShutterCallback() {
        public void onShutter() {
        }
    };

    /**
     * Registered only when autofocus is supported, so both branches capture: a failed focus still
     * takes the photo.
     */
    private AutoFocusCallback autoFocusCallback = new AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            if (success) {
                takePhoto();
            } else {
                if (isSupportAutoFocus) {
                    takePhoto();
                }
            }
        }
    };

    private PictureCallback MyPictureCallback = new PictureCallback() {
        // data holds the JPEG bytes. Decoding and saving run on a pool thread.
        public void onPictureTaken(final byte[] data, Camera camera) {
            Runnable savePicture = new Runnable() {
                @Override
                public void run() {
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass fills in only outWidth and outHeight, without allocating
                        // pixels.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(data, 0, data.length,
                                options);
                        float realWidth = options.outWidth;
                        float realHeight = options.outHeight;
                        float scale = realWidth > realHeight ? realWidth
                                : realHeight;
                        // The sample size is the longest side divided by 720, truncated, with a
                        // minimum of 1. A 4000x3000 photo gives 5.55, which becomes 5, about
                        // 800x600 decoded; a 640x480 photo gives 0, which is raised to 1.
                        scale = (int) (scale / 720f);
                        if (scale <= 0) {
                            scale = 1;
                        }
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = (int) scale;
                        Bitmap tempbitmap = BitmapFactory.decodeByteArray(data,
                                0, data.length, options);
                        // The rear image is rotated 90 degrees. The front image is rotated 270
                        // degrees and then passed through reverseBitmap with argument 0.
                        if (cameraPosition == 0) {
                            tempbitmap = ImageUtils
                                    .rotaingImageView(90, tempbitmap);
                        } else {
                            // fanzhuan
                            tempbitmap = ImageUtils.rotaingImageView(270,
                                    tempbitmap);
                            tempbitmap = ImageUtils.reverseBitmap(0, tempbitmap);
                        }
                        // Keeps a square of the width from the top-left corner, so rows below it
                        // are dropped; 600x800 becomes 600x600. The height must be at least the
                        // width here.
                        tempbitmap = Bitmap.createBitmap(tempbitmap,
                                0, 0, tempbitmap.getWidth(),
                                tempbitmap.getWidth());
                        // Squares wider than 720 are scaled down to exactly 720x720.
                        if (tempbitmap.getWidth() > 720) {
                            tempbitmap = ThumbnailUtils.extractThumbnail(
                                    tempbitmap, 720, 720);
                        }
                        // photoTime also goes into the PhotoModel built for message 3.
                        photoTime = System.currentTimeMillis();
                        bitmapKey = photoTime + "";
                        PhotoBitmapFactory.put(bitmapKey, tempbitmap);
                        handler.obtainMessage(3, bitmapKey).sendToTarget();
                    } catch (OutOfMemoryError e) {
                        handler.obtainMessage(4).sendToTarget();
                    }

                }
            };
            ThreadPoolUtils.execute(savePicture);
        }
    };

    /**
     * Applies FLASHSTATE to a freshly opened rear camera. For the front camera only the off icon
     * is shown and the parameters are left as they are.
     */
    private void setFlash() {
        if (cameraPosition == 0) {
            Parameters p = camera.getParameters();
            switch (FLASHSTATE) {
                case 0:
                    p.setFlashMode(Parameters.FLASH_MODE_OFF);
                    flash.setImageResource(R.drawable.flash_off);
                    break;
                case 1:
                    p.setFlashMode(Parameters.FLASH_MODE_ON);
                    flash.setImageResource(R.drawable.flash_on);
                    break;
                case 2:
                    p.setFlashMode(Parameters.FLASH_MODE_AUTO);
                    flash.setImageResource(R.drawable.flash_auto);
                    break;
            }
            camera.setParameters(p);
        } else {
            flash.setImageResource(R.drawable.flash_off);
        }

    }

    /**
     * Each tap applies the mode isFlash points to, then advances it. Starting from 0, the taps
     * give off, then on, then auto, then off again. The first tap therefore keeps off, the mode
     * setFlash applied at open.
     */
    private void switchFlash() {
        if (cameraPosition == 0) {
            Parameters p = camera.getParameters();
            switch (isFlash) {
                case 0:
                    p.setFlashMode(Parameters.FLASH_MODE_OFF);
                    FLASHSTATE = 0;
                    isFlash++;
                    flash.setImageResource(R.drawable.flash_off);
                    break;
                case 1:
                    p.setFlashMode(Parameters.FLASH_MODE_ON);
                    isFlash++;
                    FLASHSTATE = 1;
                    flash.setImageResource(R.drawable.flash_on);
                    break;
                case 2:
                    p.setFlashMode(Parameters.FLASH_MODE_AUTO);
                    isFlash = 0;
                    FLASHSTATE = 2;
                    flash.setImageResource(R.drawable.flash_auto);
                    break;
            }
            camera.setParameters(p);
        } else {
            flash.setImageResource(R.drawable.flash_off);
        }
    }

    /**
     * Sent by the open runnable in onResume after getCameraInstance returns.
     */
    private int OPENFINISH = 5;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 1) {
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.takephoto:
                // All buttons, cancel included, stay disabled until message 3 hands the photo on.
                enableButtonTakePhoto(false);
                takePicture();
                break;
            case R.id.surfaceView:
                reAutoFocus();
                break;
            case R.id.cancle:
                finish();
                break;
            case R.id.flash:
                switchFlash();
                break;
            case R.id.switch_camera:
                switchCamera();
                break;
            case R.id.grid:
                if (isShowJiu) {
                    // Only the overlay's alpha changes, not its visibility, so the layout does not
                    // move when the grid is toggled.
                    jiugongge.setAlpha(0.0f);
                    isShowJiu = false;
                } else {
                    jiugongge.setAlpha(1.0f);
                    isShowJiu = true;
                }
                break;

        }
    }
}
