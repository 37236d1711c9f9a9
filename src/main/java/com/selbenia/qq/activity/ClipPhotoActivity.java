/*
 * Lets the user crop a photo to a square. The photo is either loaded on a worker thread from an
 * album path or taken from PhotoBitmapFactory under a key the caller supplies. The working bitmap
 * lives in targetViewBitmap and is set on the ClipPhotoImageView after each load, flip or
 * rotation, while bitmapKey names the shared PhotoBitmapFactory entry. On confirm, an avatar clip
 * is shrunk, saved, Base64-encoded and posted to the server; any other clip is shrunk, stored
 * under bitmapKey and handed to FilterPhotoActivity. Work that finishes off the click path reports
 * to the handler by message code, which updates the progress bar, the buttons and navigation.
 */
package com.selbenia.qq.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PhotoBitmapFactory;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.ClipPhotoImageView;

public class ClipPhotoActivity extends Activity {

    /**
     * Compared with the whole getFlags() value of the launching intent, not tested as a bit, so
     * the flags must equal one of these exactly.
     */
    public static int FROM_ALBUM=20;
    public static int FROM_CAMERA=21;
    /**
     * Message codes for the handler; they only need to differ from each other and from the public
     * source codes.
     */
    private static int LOAD_PHOTO_FINISH=22;
    private static int CLIP_PHOTO_FINISH=23;
    private static int LOAD_PHOTO_FAIL=24;
    private View nineRectangleGrid;
    private ImageView showNineRectangleGrid;
    private ClipPhotoImageView target;
    private ImageView reverse;
    private ImageView rotate;
    private ImageView confirm;
    private ImageView cancel;
    private String filePath;
    /**
     * Starts true, so the first tap on the toggle sets the grid's alpha to 0; each later tap flips
     * alpha and this flag together.
     */
    private boolean isNineRectangleGridShowed=true;
    private Context context;
    /**
     * Working copy of the photo; flip and rotate replace it with a new bitmap, so each edit builds
     * on the last one.
     */
    private Bitmap targetViewBitmap;
    private int windowWidth;
    /**
     * Key of the shared PhotoBitmapFactory entry: supplied by the caller for camera photos,
     * generated on the load thread for album photos, and passed on to FilterPhotoActivity.
     */
    private String bitmapKey;
    private ProgressBar progressbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_clip_photo);
        initView();
        // Registering here lets popAllActivity after an avatar upload close this screen along with
        // the others.
        ActivityUtils.getInstance().pushOneActivity(ClipPhotoActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1 is the FilterPhotoActivity launch; when it comes back with result 2, the
        // current bitmap is set on the view again so the user can clip anew.
        if(requestCode==1 && resultCode==2){
            target.setOriginBitmap(targetViewBitmap,context);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    private void initView(){
        context=ClipPhotoActivity.this;
        windowWidth=ScreenUtils.getScreenWidth(context);
        target=(ClipPhotoImageView) findViewById(R.id.target);
        // The clip view and the grid overlay are both set to a square as wide as the screen, so
        // the grid covers the same area as the view.
        RelativeLayout.LayoutParams targetParams=(RelativeLayout.LayoutParams) target.getLayoutParams();
        targetParams.width=windowWidth;
        targetParams.height=windowWidth;
        target.setLayoutParams(targetParams);
        nineRectangleGrid=findViewById(R.id.nineRectangleGrid);
        RelativeLayout.LayoutParams nineRectangleGridParams=(RelativeLayout.LayoutParams) nineRectangleGrid.getLayoutParams();
        nineRectangleGridParams.width=windowWidth;
        nineRectangleGridParams.height=windowWidth;
        nineRectangleGrid.setLayoutParams(nineRectangleGridParams);
        progressbar=(ProgressBar) findViewById(R.id.progressbar);
        showNineRectangleGrid=(ImageView) findViewById(R.id.showNineRectangleGrid);
        reverse=(ImageView) findViewById(R.id.reverse);
        rotate=(ImageView) findViewById(R.id.rotate);
        confirm=(ImageView) findViewById(R.id.confirm);
        cancel=(ImageView) findViewById(R.id.cancel);

        //如果是从相册获取，则先显示进度条并禁用按钮，在后台线程中加载图片，加载完成后在handler中隐藏进度条
        if(getIntent().getFlags()==FROM_ALBUM){
            filePath=getIntent().getStringExtra("path");
            progressbar.setVisibility(View.VISIBLE);
            setAllButtonState(false);
            new LoadFromPath().start();
        }else if(getIntent().getFlags()==FROM_CAMERA){
            bitmapKey=getIntent().getStringExtra("key");
            targetViewBitmap=PhotoBitmapFactory.get(bitmapKey);
            target.setOriginBitmap(targetViewBitmap,context);
        }

        showNineRectangleGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isNineRectangleGridShowed){
                    nineRectangleGrid.setAlpha(0f);
                    isNineRectangleGridShowed=false;
                }else{
                    nineRectangleGrid.setAlpha(1f);
                    isNineRectangleGridShowed=true;
                }
            }
        });

        reverse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is replaced before the view is updated, so a later flip, rotation or
                // clip works on this result.
                targetViewBitmap=ImageUtils.reverseBitmap(0,targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap,context);
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap passes 90 to rotaingImageView on the current bitmap, so repeated taps
                // add up.
                targetViewBitmap=ImageUtils.rotaingImageView(90,targetViewBitmap);
                target.setOriginBitmap(targetViewBitmap,context);
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Controls are disabled first so a second tap cannot start another clip; the
                // OutOfMemoryError catch turns them back on.
                progressbar.setVisibility(View.VISIBLE);
                setAllButtonState(false);
                try{
                    Bitmap cutPhoto=target.clip();
                    // The intent must carry a type extra, because equals is called on it directly;
                    // avatar is the only value handled differently.
                    if(getIntent().getStringExtra("type").equals("avatar")){
                        // Only the width is checked, and the thumbnail is 240 by 240: a 600-wide
                        // clip becomes 240x240, while a 200-wide clip is kept as is.
                        if(cutPhoto.getWidth()>240){
                            cutPhoto=ThumbnailUtils.extractThumbnail(cutPhoto,240,240);
                        }
                        String id=((App)getApplication()).getPhone();
                        ImageUtils.saveAvatar(cutPhoto,id);
                        String base64=ImageUtils.bitmapToBase64(cutPhoto);
                        // Recycled only after both the save and the Base64 encoding have used it.
                        cutPhoto.recycle();
                        new SaveCutPhotoForAvatar(base64).run();
                    }else{
                        // Same width-only rule with a 720 limit: a 1080-wide clip becomes a
                        // 720x720 thumbnail.
                        if(cutPhoto.getWidth()>720) {
                            //进度条在handler中置为不可见，此处只是先跳转到filterActivity
                            cutPhoto = ThumbnailUtils.extractThumbnail(cutPhoto, 720, 720);
                        }
                        // Overwrites the entry under bitmapKey, so FilterPhotoActivity reads the
                        // clipped image through the same key.
                        PhotoBitmapFactory.put(bitmapKey, cutPhoto);
                        handler.obtainMessage(CLIP_PHOTO_FINISH).sendToTarget();
                    }
                }catch(OutOfMemoryError e){
                    progressbar.setVisibility(View.GONE);
                    setAllButtonState(true);
                    Toast.makeText(context, "内存不足，请关闭一些应用程序后再试", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the shared entry so the bitmap is not left in PhotoBitmapFactory after
                // leaving without a clip.
                PhotoBitmapFactory.remove(bitmapKey);
                finish();
            }
        });
    }

    /**
     * Built on the main thread with the default constructor, so messages posted from LoadFromPath
     * are handled on the UI thread, where views may be touched.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == LOAD_PHOTO_FINISH) {
                progressbar.setVisibility(View.GONE);
                setAllButtonState(true);
                target.setOriginBitmap(targetViewBitmap,context);
            }else if(msg.what== CLIP_PHOTO_FINISH){
                progressbar.setVisibility(View.GONE);
                setAllButtonState(true);
                Intent intent=new Intent(context,FilterPhotoActivity.class);
                intent.putExtra("key",bitmapKey);
                intent.putExtra("type",getIntent().getStringExtra("type"));
                intent.putExtra("longitude",getIntent().getDoubleExtra("longitude", 0));
                intent.putExtra("latitude",getIntent().getDoubleExtra("latitude", 0));
                intent.putExtra("altitude",getIntent().getDoubleExtra("altitude", 0));
                intent.putExtra("time",getIntent().getLongExtra("time", System.currentTimeMillis()));

                // Request code 1 is the value onActivityResult checks for.
                startActivityForResult(intent,1);

            }else if(msg.what== LOAD_PHOTO_FAIL){
                progressbar.setVisibility(View.GONE);
                Toast.makeText(context,"内存不足，请关闭一些应用程序后再试",Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    };

    private void setAllButtonState(boolean state){
        showNineRectangleGrid.setEnabled(state);
        reverse.setEnabled(state);
        rotate.setEnabled(state);
        confirm.setEnabled(state);
        cancel.setEnabled(state);
    }

    /**
     * Loads and resizes the album file off the UI thread. The bitmap, the new key and the factory
     * entry are all set before LOAD_PHOTO_FINISH is posted, so the handler sees them when it shows
     * the photo.
     */
    private class LoadFromPath extends Thread{

        @Override
        public void run() {
            try {
                targetViewBitmap=ImageUtils.loadResizedBitmap(filePath);
                // The key is the current time in milliseconds written as decimal text.
                bitmapKey=System.currentTimeMillis()+"";
                PhotoBitmapFactory.put(bitmapKey,targetViewBitmap);
                handler.obtainMessage(LOAD_PHOTO_FINISH).sendToTarget();
            }catch(OutOfMemoryError e){
                handler.obtainMessage(LOAD_PHOTO_FAIL).sendToTarget();
            }
        }
    }

    private class SaveCutPhotoForAvatar extends Thread{

        /**
         * Base64 text of the clipped avatar, sent as the file field.
         */
        private String base64;

        public SaveCutPhotoForAvatar(String base64){
            this.base64=base64;
        }

        public void run(){
            HttpRequest request=new HttpRequest(context);
            // Posts a single file field to App.HOST plus /avatar/upload; the two callbacks below
            // do all the follow-up UI work.
            request.post(App.HOST+"/avatar/upload", ImmutableMap.of("file",base64), new ObjectListener<Void>() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the progress bar is hidden and the controls are turned back on,
                    // so the user can confirm again.
                    super.onErrorResponse(error);
                    progressbar.setVisibility(View.GONE);
                    setAllButtonState(true);
                    Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Void response) {
                    // On success, state 2 is written to the config preferences and to the user
                    // that UserService returns for the current phone. The activity stack kept by
                    // ActivityUtils is then cleared, and the refresh listener is told 2 before
                    // this screen finishes.
                    progressbar.setVisibility(View.GONE);
                    SharedPreferences sp=getSharedPreferences("config", MODE_PRIVATE);
                    android.content.SharedPreferences.Editor editor=sp.edit();
                    editor.putInt("state", 2);
                    editor.apply();
                    UserService service= ServiceFactory.create(UserService.class);
                    service.get(App.get().getPhone()).setState(2);
                    ActivityUtils.getInstance().popAllActivity();
                    App.get().getOnRefreshListener().refresh(2);
                    finish();
                }
            });
        }
    }
}
