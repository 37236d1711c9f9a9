/*
 * Feeds a ViewPager with full-screen images from a list of photos. instantiateItem builds a fresh
 * ImageView for each page. It shows the locally cached large image, or fetches it from the /max/
 * path and caches it. A tap opens PostActivity when a post id was given, and a long press offers
 * to save the cached original to the system gallery. Bitmaps read from the cache are recorded by
 * photo pid so that destroy can recycle them once the owner is done with the pager.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selbenia.qq.App;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PathUtils;
import com.selbenia.qq.views.CustomActionSheet;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gallery查看全屏图片适配器
 */
public class GalleryAdapter extends PagerAdapter {

    private String TAG = "GalleryAdapter";
    //图片列表
    private List<Photo> photos;

    private Activity activity;

    //网络请求器
    private HttpRequest httpRequest;

    //帖子Id
    private String postId;

    //缓存图片
    private Map<String, Bitmap> map = new HashMap<String, Bitmap>();

    //屏幕宽度
    private int screenWitdh;

    /**
     * pid may be null, in which case pages get no tap listener.
     */
    public GalleryAdapter(Activity activity, HttpRequest httpRequest, List<Photo> photos, String pid) {
        this.photos = photos;
        this.activity = activity;
        this.httpRequest = httpRequest;
        this.screenWitdh = App.get(activity).getScreenWitdh();
        this.postId = pid;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its ImageView, so a view matches only itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        final String pid = photos.get(position).getPid();
        Log.d(TAG, "加载图片 " + pid + " 位置 " + position);
        // A new ImageView for every page, never reused. destroyItem removes it from the container.
        final ImageView imageView = new ImageView(activity);

        //跳转到帖子页面
        if (postId != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PostActivity.class);
                    intent.putExtra("pid", postId);
                    activity.startActivity(intent);
                }
            });
        }
        //长按保存到相册
        imageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // There is only one option, so item position 0 is the only one acted on.
                List<String> optionList = new ArrayList<String>();
                optionList.add("保存到相册");
                CustomActionSheet customActionSheet = new CustomActionSheet.Builder(activity)
                        .setCancelButtonClickListener("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setOptionItemClickListener(optionList, new CustomActionSheet.Builder.OptionItemClickListener() {
                            @Override
                            public void onItemClick(DialogInterface dialog, int itemPosition) {
                                if (itemPosition == 0) {
                                    // The original is read from the FileUtiles.MAXPATH cache file,
                                    // so saving needs the full-size image to have been stored
                                    // first. A missing file, or an insertImage that fails and
                                    // returns null, is reported, and then the dialog closes.
                                    String pid = photos.get(position).getPid();
                                    String path = FileUtiles.MAXPATH + pid;
                                    try {
                                        String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(), path, "", "");
                                        if (uri == null) {
                                            Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                                            dialog.dismiss();
                                            return;
                                        }
                                        // The content uri returned by insertImage is turned back
                                        // into a file path for the media-scanner broadcast and the
                                        // success message.
                                        String filePath = ImageUtils.getFilePathByUri(activity, Uri.parse(uri));
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(new File(filePath)));
                                        activity.sendBroadcast(intent);
                                        Toast.makeText(activity, "保存成功，图片保存在：" + filePath, Toast.LENGTH_SHORT).show();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        Toast.makeText(activity, "保存失败", Toast.LENGTH_SHORT).show();
                                    }
                                    // Reached after both the success and the FileNotFoundException
                                    // paths, so the sheet always closes after a save attempt.
                                    dialog.dismiss();
                                }
                            }
                        })
                        .create();
                customActionSheet.show();
                // Returning true consumes the long press, so no tap fires after it.
                return true;
            }
        });
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // This light grey fills the page until a bitmap arrives or the error placeholder is set.
        imageView.setBackgroundColor(0xFFEEEEEE);

        Bitmap bitmap = ImageUtils.readMax(pid);
        if (bitmap == null) {
            httpRequest.loadImage(App.IMAGE_HOST + "/max/" + PathUtils.to(pid) + "/" + pid, new ObjectListener<Bitmap>() {
                @Override
                public void onResponse(Bitmap bitmap) {
                    // An image wider than the screen is centre-cropped to a square with sides
                    // equal to the screen width. On a 1080 px screen, 1600×1200 becomes 1080×1080,
                    // while a 900 px wide image is kept as it is.
                    if (bitmap.getWidth() > screenWitdh) {
                        bitmap = ThumbnailUtils.extractThumbnail(bitmap, screenWitdh, screenWitdh);
                    }
                    Log.d(TAG, "大图片" + bitmap.getByteCount() / 1024 + "KB 宽度" + bitmap.getWidth());
                    imageView.setImageBitmap(bitmap);
                    // The bitmap that is shown, cropped or not, is the one saved, so later readMax
                    // calls for this pid return that size.
                    ImageUtils.saveMax(bitmap, pid);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the page keeps the null-image placeholder. No retry is made here.
                    imageView.setImageBitmap(ImageUtils.getNullMax());
                }
            });
        } else {
            imageView.setImageBitmap(bitmap);
        }
        container.addView(imageView, 0);
        // This is the local variable read above, so a page loaded from the network records null
        // here. A pid seen twice overwrites its earlier entry.
        map.put(pid, bitmap);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view is removed. Any bitmap it shows stays in the map until destroy.
        container.removeView((ImageView) object);
        System.gc();
    }

    public void destroy() {
        // Recycles every non-null bitmap in the map and then clears it. Recycled bitmaps can no
        // longer be drawn, so this belongs after the pager stops showing its pages.
        Collection<Bitmap> collection = map.values();
        for (Bitmap bitmap : collection) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        map.clear();
        System.gc();
    }
}
