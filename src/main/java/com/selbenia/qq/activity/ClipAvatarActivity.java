/*
 * Lets the user transform and crop a photo in a square ClipAvatarImageView. Depending on the
 * "type" extra, it then either uploads the crop as the avatar or stores it and opens
 * FilterPhotoActivity. When isFromCamera is set, the photo comes from PhotoBitmapFactory under the
 * "key" extra. Otherwise a LoadFromPath thread loads it from the first PhotoModel's cut path; that
 * thread writes targetViewBitmap and bitmapKey, then posts a message to handler. The handler runs
 * on the UI thread, shows the bitmap and re-enables the buttons, which stay disabled while loading
 * or saving. Each edit replaces targetViewBitmap and hands the result back to the view.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PhotoBitmapFactory;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.ClipAvatarImageView;

import java.util.List;

public class ClipAvatarActivity extends BaseActivity {

    private int windowWidth;
    private ClipAvatarImageView target;
    private ProgressBar progressbar;
    private Bitmap targetViewBitmap;
    private ImageView reverse;
    private ImageView rotate;
    private ImageView confirm;
    private ImageView cancel;
    private boolean isNineRectangleGridShowed = true;
    private Context context;
    public static int FROM_ALBUM = 20;
    public static int FROM_CAMERA = 21;
    private String bitmapKey;
    private String filePath;
    /**
     * Message codes for handler: the load thread sends LOAD_PHOTO_FINISH or LOAD_PHOTO_FAIL, and
     * the confirm button sends CLIP_PHOTO_FINISH.
     */
    private static int LOAD_PHOTO_FINISH = 22;
    private static int CLIP_PHOTO_FINISH = 23;
    private static int LOAD_PHOTO_FAIL = 24;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clip_avatar);
        initView();
    }

    private void initView() {

        context = this;
        windowWidth = ScreenUtils.getScreenWidth(context);

        target = (ClipAvatarImageView) findViewById(R.id.target);

        // Width and height are both set to the value from ScreenUtils.getScreenWidth, so the crop
        // area is a square as wide as the screen, e.g. 1080 by 1080 when that value is 1080.
        RelativeLayout.LayoutParams targetParams = (RelativeLayout.LayoutParams) target.getLayoutParams();
        targetParams.width = windowWidth;
        targetParams.height = windowWidth;
        target.setLayoutParams(targetParams);

        progressbar = (ProgressBar) findViewById(R.id.progressbar);

        reverse = (ImageView) findViewById(R.id.reverse);
        rotate = (ImageView) findViewById(R.id.rotate);

        confirm = (ImageView) findViewById(R.id.confirm);
        cancel = (ImageView) findViewById(R.id.cancel);

        boolean isFromCamera = getIntent().getBooleanExtra("isFromCamera", false);
        if (isFromCamera) {
            // On the camera path the incoming key is kept, so a non-avatar confirm later
            // overwrites the original bitmap in PhotoBitmapFactory under that same key.
            bitmapKey = getIntent().getStringExtra("key");
            targetViewBitmap = PhotoBitmapFactory.get(bitmapKey);
            target.setOriginBitmap(targetViewBitmap, context);
        } else {
            List<PhotoModel> photoModelList = getIntent().getParcelableArrayListExtra("photoModelList");
            // Only the first PhotoModel in the list is used.
            filePath = photoModelList.get(0).getCutPhotoPath();
            progressbar.setVisibility(View.VISIBLE);
            // Buttons stay disabled until handler receives LOAD_PHOTO_FINISH; on LOAD_PHOTO_FAIL
            // the activity finishes instead.
            setAllButtonState(false);
            new LoadFromPath().start();
        }


        reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap transforms the current bitmap and stores the result, so repeated taps
                // build on earlier edits, and the view is given the new bitmap every time.
                targetViewBitmap = ImageUtils.reverseBitmap(0, targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap,context);
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotates by 90 on each tap, starting from any earlier edits.
                targetViewBitmap = ImageUtils.rotaingImageView(90, targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap, context);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressbar.setVisibility(View.VISIBLE);
                // Buttons stay disabled on the avatar path until the activity finishes; after an
                // out-of-memory error or an upload failure, they are enabled again.
                setAllButtonState(false);
                try {
                    Bitmap cutPhoto = target.clip();
                    if (getIntent().getStringExtra("type").equals("avatar")) {
                        // Only the width is checked, and the result is always 240 by 240: a
                        // 1080-wide crop becomes 240 by 240, while a 200-wide crop is kept as it
                        // is.
                        if (cutPhoto.getWidth() > 240) {
                            cutPhoto = Bitmap.createScaledBitmap(cutPhoto, 240, 240, false);
                        }
                        // The phone number from App keys the locally saved avatar file.
                        String id = ((App)getApplication()).getPhone();
                        ImageUtils.saveAvatar(cutPhoto, id);
                        String base64 = ImageUtils.bitmapToBase64(cutPhoto);
                        // Recycled only after both the local save and the Base64 encoding, since
                        // the upload needs just the string.
                        cutPhoto.recycle();
                        new SaveCutPhotoForAvatar(base64).run();
                    } else {
                        // Non-avatar crops are capped the same way at 720 by 720, then stored
                        // under bitmapKey, because FilterPhotoActivity receives only the key.
                        if (cutPhoto.getWidth() > 720) {
                            cutPhoto = Bitmap.createScaledBitmap(cutPhoto, 720, 720, false);
                        }
                        PhotoBitmapFactory.put(bitmapKey,cutPhoto);
                        handler.obtainMessage(CLIP_PHOTO_FINISH).sendToTarget();
                    }
                }catch (OutOfMemoryError e){
                    progressbar.setVisibility(View.GONE);
                    setAllButtonState(true);
                    Toast.makeText(context,"内存不足，请关闭一些应用程序后再试",Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Created in a field initializer, so it binds to the looper of the thread that builds the
     * activity, the UI thread; this lets LoadFromPath hand its results to views.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == LOAD_PHOTO_FINISH){
                progressbar.setVisibility(View.GONE);
                setAllButtonState(true);
                target.setOriginBitmap(targetViewBitmap,context);
            }else if(msg.what == CLIP_PHOTO_FINISH){
                progressbar.setVisibility(View.GONE);
                setAllButtonState(true);
                Intent intent = new Intent(context,FilterPhotoActivity.class);
                intent.putExtra("key",bitmapKey);
                intent.putExtra("type",getIntent().getStringExtra("type"));
                intent.putExtra("longitude",getIntent().getDoubleExtra("longitude",0));
                intent.putExtra("latitude",getIntent().getDoubleExtra("latitude",0));
                intent.putExtra("altitude",getIntent().getDoubleExtra("altitude",0));
                intent.putExtra("time",getIntent().getLongExtra("time",System.currentTimeMillis()));
                startActivityForResult(intent,1);
            }else if(msg.what == LOAD_PHOTO_FAIL){
                progressbar.setVisibility(View.GONE);
                Toast.makeText(context,"内存不足，请关闭一些应用程序后再试",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private void setAllButtonState(boolean state){
        reverse.setEnabled(state);
        rotate.setEnabled(state);
        confirm.setEnabled(state);
        cancel.setEnabled(state);
    }

    /**
     * Decodes the file off the UI thread and reports the outcome only through handler messages,
     * turning an out-of-memory error into LOAD_PHOTO_FAIL.
     */
    private class LoadFromPath extends Thread{
        @Override
        public void run() {
            try {
                targetViewBitmap = ImageUtils.loadResizedBitmap(filePath);
                // Album photos get a fresh key: the current time in milliseconds as a decimal
                // string.
                bitmapKey = System.currentTimeMillis()+"";
                handler.obtainMessage(LOAD_PHOTO_FINISH).sendToTarget();
            }catch (OutOfMemoryError e){
                handler.obtainMessage(LOAD_PHOTO_FAIL).sendToTarget();
            }
        }
    }

    /**
     * Run on the UI thread: it only starts the request; the HTTP call itself is asynchronous, and
     * its callbacks and the offline toast touch views.
     */
    private class SaveCutPhotoForAvatar extends Thread{

        private String base64;

        public SaveCutPhotoForAvatar(String base64){
            this.base64 = base64;
        }

        @Override
        public void run() {
            HttpRequest httpRequest = new HttpRequest(ClipAvatarActivity.this);
            httpRequest.post(App.HOST + "/avatar/upload", ImmutableMap.of("file", base64), new ObjectListener<Void>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The activity stays open with its buttons enabled, so the user can confirm
                    // again.
                    super.onErrorResponse(error);
                    progressbar.setVisibility(View.GONE);
                    setAllButtonState(true);
                    Toast.makeText(context,"通讯错误，请稍后再试",Toast.LENGTH_SHORT).show();
                }
                @Override
                public void onResponse(Void response) {
                    progressbar.setVisibility(View.GONE);
                    // The value 2 is written to the config preferences, to the user held by
                    // UserService and to the refresh listener alike, so all three agree.
                    // popAllActivity runs before this activity finishes.
                    SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("state",2);
                    editor.apply();
                    UserService userService = ServiceFactory.create(UserService.class);
                    userService.get(App.get().getPhone()).setState(2);
                    ActivityUtils.getInstance().popAllActivity();
                    App.get().getOnRefreshListener().refresh(2);
                    finish();
                }
            });
        }
    }

}
