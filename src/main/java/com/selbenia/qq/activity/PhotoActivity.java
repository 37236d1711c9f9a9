/*
 * Lets the user step through one or more photos and, for each, crop a square region, pick a
 * tone-curve filter and attach text marks, then writes the edited images as drafts and passes the
 * models on to SendActivity. Photos arrive either as one camera bitmap, fetched by key from
 * PhotoBitmapFactory, or as a list of models whose cut files are loaded inside a progress-dialog
 * task. Each photo becomes JPEG bytes plus a matrix, a scale and a filter index, kept in parallel
 * lists addressed by targetIndex. The clip, filter and mark modes switch which views are visible,
 * and every redraw decodes the stored bytes again through loadCurrentBitmap. Changing photo first
 * saves the current mode's edits, and load and save completion come back as Handler messages that
 * drive the UI.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.FilterAdapter;
import com.selbenia.qq.gpuimage.GPUImage;
import com.selbenia.qq.gpuimage.GPUImageFilter;
import com.selbenia.qq.gpuimage.GPUImageFilterTools;
import com.selbenia.qq.gpuimage.GPUImageToneCurveFilter;
import com.selbenia.qq.gpuimage.GPUImageView;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.PhotoBitmapFactory;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.ClipPhotoImageView;
import com.selbenia.qq.views.HorizontalListView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends BaseActivity {

    /**
     * Sent once every photo has an entry in the parallel lists; until then no listeners are wired
     * and nothing is drawn.
     */
    private final static int LOAD_PHOTO_DATA_FINISH = 1;

    /**
     * Values of currentOperateState; they decide which views loadCurrentViewFunction shows and
     * which loader loadCurrentBitmap uses.
     */
    private final static int CURRENT_STATE_CLIP = 2;
    private final static int CURRENT_STATE_FILTER = 3;
    private final static int CURRENT_STATE_MARK = 4;

    /**
     * Arguments to changeCurrentPhoto from the last and next buttons.
     */
    private final static int CHANGE_DIRECTION_LAST = 5;
    private final static int CHANGE_DIRECTION_NEXT = 6;

    /**
     * Sent after savePhoto has handed every photo to ImageUtils.saveDraft and updated its model.
     */
    private final static int SAVE_PHOTO_DATA_FINISH = 7;

    /**
     * Tone-curve raw resources for type "e"; getFilterInputStream maps filter list position p (1
     * to 8) to entry p - 1, because position 0 is the unfiltered choice.
     */
    private final static int[] ATTRACTION_FILTER = {R.raw.fengjing_1, R.raw.fengjing_2,
            R.raw.fengjing_3, R.raw.fengjing_4, R.raw.fengjing_5, R.raw.fengjing_6,
            R.raw.fengjing_7, R.raw.fengjing_8};

    /**
     * Tone-curve resources for type "f", indexed the same way.
     */
    private final static int[] CHILD_FILTER = {R.raw.qinzi_1, R.raw.qinzi_2, R.raw.qinzi_3,
            R.raw.qinzi_4, R.raw.qinzi_5, R.raw.qinzi_6, R.raw.qinzi_7, R.raw.qinzi_8};

    /**
     * Tone-curve resources for type "d", indexed the same way.
     */
    private final static int[] DELICACY_FILTER = {R.raw.meishi_1, R.raw.meishi_2, R.raw.meishi_3,
            R.raw.meishi_4, R.raw.meishi_5, R.raw.meishi_6, R.raw.meishi_7, R.raw.meishi_8};

    /**
     * Tone-curve resources for type "b", indexed the same way.
     */
    private final static int[] SHARE_FILTER = {R.raw.fenxiang_1, R.raw.fenxiang_2,
            R.raw.fenxiang_3, R.raw.fenxiang_4, R.raw.fenxiang_5, R.raw.fenxiang_6,
            R.raw.fenxiang_7, R.raw.fenxiang_8};

    /**
     * Starts as clip because initView enters clip mode; changed only by loadCurrentViewFunction.
     */
    private int currentOperateState;

    private Context context;

    /**
     * Created in onCreate and destroyed in onDestroy; its listener writes the found city into the
     * model at targetIndex.
     */
    private GeoCoder geoCoder = null;

    /**
     * Starts true so the grid, made visible on entering clip mode, matches the toggle.
     */
    private boolean isNineRectangleShowed;

    /**
     * Set when a reverse geocode starts and cleared by the listener on every outcome, so a second
     * tap meanwhile only shows a toast.
     */
    private boolean isLocationSearching;

    /**
     * Screen width in pixels; it sizes the square frame and sets each photo's initial scale.
     */
    private int windowWidth;

    /**
     * Index of the shown photo in photoModelList and in all four parallel lists.
     */
    private int targetIndex;

    /**
     * Type code from the intent ("b", "d", "e" or "f"); it picks the filter set and which mark
     * options appear.
     */
    private String type;

    private FilterAdapter filterAdapter;

    /**
     * Bitmap on screen; decoded again on each loadCurrentBitmap and replaced by flip, rotate, crop
     * and filter results.
     */
    private Bitmap targetViewBitmap;

    /**
     * Entry i of this list and of the four below all belong to photo i; initPhotoSourceToLocal
     * appends one entry to each of the four per photo, in the same order as the models.
     */
    private List<PhotoModel> photoModelList = new ArrayList<PhotoModel>();
    /**
     * JPEG bytes of each photo; flip and rotate overwrite the entry, so those edits survive
     * reloads and photo switches.
     */
    private List<byte[]> photoBytesList = new ArrayList<byte[]>();
    /**
     * Crop transform per photo; starts as a pure scale from the origin and is replaced by the clip
     * view's matrix when leaving the photo in clip mode.
     */
    private List<Matrix> photoMatrixList = new ArrayList<Matrix>();
    private List<Float> photoScaleList = new ArrayList<Float>();
    /**
     * 0 means no filter; any other value is the position chosen in the filter list.
     */
    private List<Integer> photoFilterIndexList = new ArrayList<Integer>();

    /**
     * View used only in clip mode; it takes a bitmap with a matrix and scale and reports both
     * back.
     */
    private ClipPhotoImageView target;

    private View nineRectangleGrid;

    /**
     * GPU view used in filter and mark modes to show the cropped, filtered bitmap.
     */
    private GPUImageView photo;

    private FrameLayout frame;

    private HorizontalListView filterListView;
    private LinearLayout clipLayout;
    private ImageView showNineRectangleGrid;
    private ImageView reverse;
    private ImageView rotate;
    private ImageView cancel;
    private ImageView confirm;
    private TextView clip;
    private TextView filter;
    private TextView mark;
    private TextView number;
    private TextView last;
    private TextView next;

    private TextView remark;

    // 景点游记
    private LinearLayout attraction;
    private RelativeLayout viewSpot;
    private TextView viewSpotName;

    private LinearLayout detail;
    private LinearLayout delicacy;
    private RelativeLayout shop;
    private TextView shopName;
    private RelativeLayout food;
    private TextView foodName;

    // 育子经验
    private LinearLayout child;
    private RelativeLayout baby;
    private TextView babyName;
    private RelativeLayout place;
    private TextView placeName;


    /**
     * Built with the no-argument constructor while the activity is created, so messages are
     * handled on that thread's looper, where views may be touched.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // Listeners and the first bitmap are set up only now, because before this message the
            // parallel lists are empty.
            if (msg.what == LOAD_PHOTO_DATA_FINISH) {
                loadGlobalViewFunction();
                closeProgressDiaog();
            } else if (msg.what == SAVE_PHOTO_DATA_FINISH) {
                closeProgressDiaog();
                // Confirm is turned off after one save has finished and the send screen is
                // opening.
                confirm.setEnabled(false);
                // After savePhoto this holds the last processed photo's bitmap, which is released
                // before leaving.
                targetViewBitmap.recycle();
                targetViewBitmap = null;
                System.gc();
                Intent intent = new Intent(context, SendActivity.class);
                intent.putExtra("type", type);
                // savePhoto has already set each model's pid and cutPhotoPath, so the send screen
                // receives the draft locations.
                intent.putParcelableArrayListExtra("photoModelList",
                        (ArrayList<? extends android.os.Parcelable>) photoModelList);
                startActivity(intent);
            }
        };
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        context = this;
        // Read before initView because it sizes the frame.
        windowWidth = ScreenUtils.getScreenWidth(context);
        targetIndex = 0;
        isNineRectangleShowed = true;

        type = getIntent().getStringExtra("type");
        filterAdapter = new FilterAdapter(context, type);

        // The listener is attached before any reverseGeoCode call can be made from the place
        // button.
        geoCoder = GeoCoder.newInstance();
        OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
            // 获取地理编码结果
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {

            }

            // 获取反向地理编码结果
            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A null result or any error code clears the busy flag so the user can tap again.
                if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
                    Toast.makeText(context, "获取不到位置", Toast.LENGTH_SHORT).show();
                    isLocationSearching = false;
                } else {
                    String searchlocation = result.getAddressDetail().city;
                    // A blank city is treated the same as a failed lookup.
                    if (searchlocation.trim().equals("")) {
                        Toast.makeText(context, "获取不到位置", Toast.LENGTH_SHORT).show();
                        isLocationSearching = false;
                        return;
                    }

                    // Only type "f" shows the place label, but the model's place is set for any
                    // type.
                    if (type.equals("f")) {
                        placeName.setText(searchlocation);
                    }
                    // Written to the photo at targetIndex when the answer arrives.
                    photoModelList.get(targetIndex).setPlace(searchlocation);
                    isLocationSearching = false;
                }
            }
        };
        geoCoder.setOnGetGeoCodeResultListener(listener);
        // initView must run first so the load task's completion message finds views; it enters
        // clip mode without drawing, since no bitmap exists yet.
        initView();
        // Decoding and encoding every photo runs inside the progress dialog;
        // LOAD_PHOTO_DATA_FINISH marks the end.
        showProgressDialog(new Runnable() {
            @Override
            public void run() {
                boolean isFromCamera = getIntent().getBooleanExtra("isFromCamera", false);
                if (isFromCamera) {
                    PhotoModel photoModel = getIntent().getParcelableExtra("photoModel");
                    photoModelList.add(photoModel);
                    String key = getIntent().getStringExtra("key");
                    // The camera bitmap is stored in PhotoBitmapFactory under the passed key; it
                    // is copied into bytes, then its entry is removed.
                    initPhotoSourceToLocal(PhotoBitmapFactory.get(key));
                    PhotoBitmapFactory.remove(key);
                } else {
                    // The intent's model list replaces the field; each cut file is loaded resized,
                    // encoded into bytes and recycled, since only the bytes are kept.
                    photoModelList = getIntent().getParcelableArrayListExtra("photoModelList");
                    for (PhotoModel photoModel : photoModelList) {
                        Bitmap bitmap = ImageUtils.loadResizedBitmap(photoModel
                                .getCutPhotoPath());
                        initPhotoSourceToLocal(bitmap);
                        bitmap.recycle();
                    }
                }
                handler.obtainMessage(LOAD_PHOTO_DATA_FINISH).sendToTarget();
            }
        }, "图片处理中，请稍候");
        // Registers this screen with the ActivityUtils activity stack.
        ActivityUtils.getInstance().pushOneActivity(this);
    }

    @Override
    protected void onDestroy() {
        geoCoder.destroy();
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 10 is handled; any other result leaves labels and models unchanged.
        if (resultCode == 10) {
            String value = data.getStringExtra("tag");
            // The request code selects the target: remark sets the note, shop and view spot set
            // the place, food and baby set the label.
            if (requestCode == SearchActivity.FROM_REMARK) {
                remark.setText(value);
                photoModelList.get(targetIndex).setNote(value);
            } else if (requestCode == SearchActivity.FROM_SHOP) {
                shopName.setText(value);
                photoModelList.get(targetIndex).setPlace(value);
            } else if (requestCode == SearchActivity.FROM_FOOD) {
                foodName.setText(value);
                photoModelList.get(targetIndex).setLabel(value);
            } else if (requestCode == SearchActivity.FROM_VIEW_SPOT) {
                viewSpotName.setText(value);
                photoModelList.get(targetIndex).setPlace(value);
            } else if (requestCode == SearchActivity.FROM_BABY) {
                babyName.setText(value);
                photoModelList.get(targetIndex).setLabel(value);
            }
        }
    }

    private void initView() {
        frame = (FrameLayout) findViewById(R.id.frame);
        // Makes the editing area a square as wide as the screen, for example 1080 × 1080 on a
        // 1080-pixel screen.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) frame.getLayoutParams();
        params.width = windowWidth;
        params.height = windowWidth;
        frame.setLayoutParams(params);
        target = (ClipPhotoImageView) findViewById(R.id.target);
        nineRectangleGrid = findViewById(R.id.nineRectangleGrid);
        photo = (GPUImageView) findViewById(R.id.photo);

        cancel = (ImageView) findViewById(R.id.cancel);
        confirm = (ImageView) findViewById(R.id.confirm);
        clip = (TextView) findViewById(R.id.clip);
        filter = (TextView) findViewById(R.id.filter);
        mark = (TextView) findViewById(R.id.mark);
        last = (TextView) findViewById(R.id.last);
        next = (TextView) findViewById(R.id.next);
        number = (TextView) findViewById(R.id.number);

        showNineRectangleGrid = (ImageView) findViewById(R.id.showNineRectangleGrid);
        reverse = (ImageView) findViewById(R.id.reverse);
        rotate = (ImageView) findViewById(R.id.rotate);
        clipLayout = (LinearLayout) findViewById(R.id.clip_function_area);

        filterListView = (HorizontalListView) findViewById(R.id.filterListView);
        remark = (TextView) findViewById(R.id.remark);

        detail = (LinearLayout) findViewById(R.id.detail);
        delicacy = (LinearLayout) findViewById(R.id.delicacy);
        shop = (RelativeLayout) findViewById(R.id.shop);
        shopName = (TextView) findViewById(R.id.shop_name);
        food = (RelativeLayout) findViewById(R.id.food);
        foodName = (TextView) findViewById(R.id.food_name);

        attraction = (LinearLayout) findViewById(R.id.attraction);
        viewSpot = (RelativeLayout) findViewById(R.id.view_spot);
        viewSpotName = (TextView) findViewById(R.id.view_spot_name);

        child = (LinearLayout) findViewById(R.id.child);
        baby = (RelativeLayout) findViewById(R.id.baby);
        place = (RelativeLayout) findViewById(R.id.place);
        placeName = (TextView) findViewById(R.id.place_name);

        baby = (RelativeLayout) findViewById(R.id.baby);
        babyName = (TextView) findViewById(R.id.baby_name);

        // isRefresh is false because the lists are still empty and loadCurrentBitmap would find no
        // photo.
        loadCurrentViewFunction(CURRENT_STATE_CLIP, false);
    }

    private void loadGlobalViewFunction() {
        // Shows the photo at index 0 once loading has filled the lists.
        loadCurrentBitmap();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel empties PhotoBitmapFactory before closing, unlike confirm.
                PhotoBitmapFactory.popAll();
                finish();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }

        });

        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrentPhoto(CHANGE_DIRECTION_LAST);
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeCurrentPhoto(CHANGE_DIRECTION_NEXT);
            }
        });

        // Tapping the active mode does nothing, so the bitmap is not reloaded needlessly.
        clip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentOperateState != CURRENT_STATE_CLIP) {
                    loadCurrentViewFunction(CURRENT_STATE_CLIP, true);
                }
            }
        });

        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentOperateState != CURRENT_STATE_FILTER) {
                    loadCurrentViewFunction(CURRENT_STATE_FILTER, true);
                }
            }
        });

        mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentOperateState != CURRENT_STATE_MARK) {
                    loadCurrentViewFunction(CURRENT_STATE_MARK, true);
                }
            }
        });
    }

    /**
     * Records the mode, shows its views and binds its listeners; with isRefresh the current photo
     * is decoded again and drawn in the new mode's form.
     */
    private void loadCurrentViewFunction(int operateState, boolean isRefresh) {
        currentOperateState = operateState;
        switch (operateState) {
        case CURRENT_STATE_CLIP:
            target.setVisibility(View.VISIBLE);
            nineRectangleGrid.setVisibility(View.VISIBLE);
            clipLayout.setVisibility(View.VISIBLE);
            photo.setVisibility(View.GONE);
            filterListView.setVisibility(View.GONE);
            remark.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);

            reverse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each flip is written back as bytes at once and then reloaded, so the clip
                    // view always shows what is stored.
                    targetViewBitmap = ImageUtils.reverseBitmap(0, targetViewBitmap);
                    photoBytesList.set(targetIndex, bitmapToBytes(targetViewBitmap));
                    loadCurrentBitmap();
                }
            });

            rotate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap turns 90 degrees, so four taps come back to the start; the result
                    // is stored as bytes the same way.
                    targetViewBitmap = ImageUtils.rotaingImageView(90, targetViewBitmap);
                    photoBytesList.set(targetIndex, bitmapToBytes(targetViewBitmap));
                    loadCurrentBitmap();
                }
            });

            // Only the grid's visibility changes; the photo data is untouched.
            showNineRectangleGrid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isNineRectangleShowed = !isNineRectangleShowed;
                    if (isNineRectangleShowed) {
                        nineRectangleGrid.setVisibility(View.VISIBLE);
                    } else {
                        nineRectangleGrid.setVisibility(View.GONE);
                    }
                }
            });
            break;
        case CURRENT_STATE_FILTER:
            target.setVisibility(View.GONE);
            nineRectangleGrid.setVisibility(View.GONE);
            clipLayout.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            filterListView.setVisibility(View.VISIBLE);
            remark.setVisibility(View.GONE);
            detail.setVisibility(View.GONE);
            // The adapter is attached again each time filter mode is entered.
            filterListView.setAdapter(filterAdapter);

            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 uses the normal filter; any other position loads the curve file
                    // for that position from the type's array.
                    photo.setImage(targetViewBitmap);
                    GPUImageFilter gpuImageFilter;
                    if (position != 0) {
                        gpuImageFilter = new GPUImageToneCurveFilter();
                        InputStream inputStream = getFilterInputStream(position);
                        ((GPUImageToneCurveFilter) gpuImageFilter)
                                .setFromCurveFileInputStream(inputStream);
                    } else {
                        gpuImageFilter = GPUImageFilterTools.chooseFilter(context,
                                GPUImageFilterTools.FilterType.NORMAL);
                    }
                    photo.setFilter(gpuImageFilter);
                    photo.requestRender();
                    filterAdapter.setSelection(position);
                    filterAdapter.notifyDataSetChanged();
                    // The choice is recorded immediately so a later photo switch or mode reload
                    // keeps it.
                    saveCurrentPhotoFilter();
                }
            });
            break;
        case CURRENT_STATE_MARK:
            target.setVisibility(View.GONE);
            nineRectangleGrid.setVisibility(View.GONE);
            clipLayout.setVisibility(View.GONE);
            photo.setVisibility(View.VISIBLE);
            filterListView.setVisibility(View.GONE);
            remark.setVisibility(View.VISIBLE);
            detail.setVisibility(View.VISIBLE);
            // Shows the option group for the current type and binds its buttons.
            loadMarkOptionByType();
            remark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(SearchActivity.FROM_REMARK);
                    intent.putExtra("type", type);
                    startActivityForResult(intent, SearchActivity.FROM_REMARK);
                }
            });
            break;
        }

        if (isRefresh) {
            loadCurrentBitmap();
        }
    }

    private void loadMarkOptionByType() {
        // Type "b" gets no extra options, only the remark.
        switch (type) {
        case "b":
            break;
        case "e":
            attraction.setVisibility(View.VISIBLE);
            viewSpot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(SearchActivity.FROM_VIEW_SPOT);
                    startActivityForResult(intent, SearchActivity.FROM_VIEW_SPOT);
                }
            });
            break;
        case "d":
            delicacy.setVisibility(View.VISIBLE);
            shop.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(SearchActivity.FROM_SHOP);
                    startActivityForResult(intent, SearchActivity.FROM_SHOP);
                }
            });
            food.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(SearchActivity.FROM_FOOD);
                    startActivityForResult(intent, SearchActivity.FROM_FOOD);
                }
            });
            break;
        case "f":
            child.setVisibility(View.VISIBLE);
            place.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While the label shows its placeholder a tap starts a reverse geocode from
                    // the model's latitude and longitude strings, which must parse as numbers;
                    // otherwise a tap clears the place and restores the placeholder.
                    if (placeName.getText().toString().equals("显示位置")) {
                        if (!isLocationSearching) {
                            LatLng latLng = new LatLng(Double.parseDouble(photoModelList.get(
                                    targetIndex).getLatitude()), Double.parseDouble(photoModelList
                                    .get(targetIndex).getLogitude()));
                            // Set before the request so a tap while it runs takes the toast
                            // branch.
                            isLocationSearching = true;
                            geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
                        } else {
                            Toast.makeText(context, "正在查询照片地址，请稍候", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    } else {
                        placeName.setText("显示位置");
                        photoModelList.get(targetIndex).setPlace("");
                    }
                }
            });
            baby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, SearchActivity.class);
                    intent.setFlags(SearchActivity.FROM_BABY);
                    startActivityForResult(intent, SearchActivity.FROM_BABY);
                }
            });
            break;
        }
    }

    /**
     * Decodes the stored bytes, then draws by mode: clip gets the whole bitmap with its saved
     * matrix, filter and mark get the cropped, filtered image; running out of memory shows a toast
     * instead of ending the app.
     */
    private void loadCurrentBitmap() {
        try {
            targetViewBitmap = bytesToBitmap(photoBytesList.get(targetIndex));
            int index = photoFilterIndexList.get(targetIndex);
            switch (currentOperateState) {
            case CURRENT_STATE_CLIP:
                loadClipBitmap();
                break;
            case CURRENT_STATE_FILTER:
                loadFilterBitmap(index);
                break;
            case CURRENT_STATE_MARK:
                loadFilterBitmap(index);
                break;
            }
            // Shown one-based, for example "2/5" for targetIndex 1 of five photos.
            number.setText((targetIndex + 1) + "/" + photoModelList.size());
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, "内存不足，请关闭一些应用程序后再试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Passing the stored matrix and scale lets the user resume the crop where it was left.
     */
    private void loadClipBitmap() {
        target.setOriginBitmapWithMatrix(targetViewBitmap, context,
                photoMatrixList.get(targetIndex), photoScaleList.get(targetIndex));
    }

    /**
     * Crops with the stored matrix and applies the filter for index in the same way as a filter
     * list click, then moves the adapter's highlight to match.
     */
    private void loadFilterBitmap(int index) {
        targetViewBitmap = clip(photoMatrixList.get(targetIndex), targetViewBitmap,
                photoScaleList.get(targetIndex));
        photo.setImage(targetViewBitmap);
        GPUImageFilter gpuImageFilter;
        if (index != 0) {
            gpuImageFilter = new GPUImageToneCurveFilter();
            InputStream inputStream = getFilterInputStream(index);
            ((GPUImageToneCurveFilter) gpuImageFilter).setFromCurveFileInputStream(inputStream);
        } else {
            gpuImageFilter = GPUImageFilterTools.chooseFilter(context,
                    GPUImageFilterTools.FilterType.NORMAL);
        }
        photo.setFilter(gpuImageFilter);
        photo.requestRender();
        filterAdapter.setSelection(index);
        filterAdapter.notifyDataSetChanged();
    }

    /**
     * Copies the clip view's current scale and matrix into the lists; called only while in clip
     * mode before targetIndex changes.
     */
    private void saveCurrentPhotoData() {
        float scale = target.getScale();
        Matrix matrix = target.getScaleMatrix();

        photoScaleList.set(targetIndex, scale);
        photoMatrixList.set(targetIndex, matrix);
    }

    /**
     * Stores the adapter's highlighted position as the photo's filter index.
     */
    private void saveCurrentPhotoFilter() {
        int index = filterAdapter.getSelection();
        photoFilterIndexList.set(targetIndex, index);
    }

    /**
     * Saves the state of the mode being left before targetIndex changes, so the edits land on the
     * photo that was being edited. Moving past either end wraps around. The labels of mark mode
     * are refreshed from the new photo's model in every mode, with placeholder text when a value
     * is null or empty.
     */
    private void changeCurrentPhoto(int changeDirection) {
        switch (currentOperateState) {
        case CURRENT_STATE_CLIP:
            saveCurrentPhotoData();
            break;
        case CURRENT_STATE_FILTER:
            saveCurrentPhotoFilter();
            break;
        }

        // With three photos, last from index 0 gives -1 and wraps to 2, and next from 2 wraps to
        // 0; with one photo both stay at 0.
        switch (changeDirection) {
        case CHANGE_DIRECTION_LAST:
            targetIndex--;
            if (targetIndex < 0) {
                targetIndex = photoModelList.size() - 1;
            }
            break;
        case CHANGE_DIRECTION_NEXT:
            targetIndex++;
            if (targetIndex > photoModelList.size() - 1) {
                targetIndex = 0;
            }
            break;
        }

        String markValue;
        if (photoModelList.get(targetIndex).getNote() != null
                && !"".equals(photoModelList.get(targetIndex).getNote())) {
            markValue = photoModelList.get(targetIndex).getNote();
        } else {
            markValue = "添加备注······";
        }
        remark.setText(markValue);

        // Labels per type: "d" fills shop from place and food from label, "e" fills view spot from
        // place, "f" fills place from place and baby from label.
        switch (type) {
        case "d":
            String placeValue;
            if (photoModelList.get(targetIndex).getPlace() != null
                    && !"".equals(photoModelList.get(targetIndex).getPlace())) {
                placeValue = photoModelList.get(targetIndex).getPlace();
            } else {
                placeValue = "店铺";
            }
            shopName.setText(placeValue);
            String labelValue;
            if (photoModelList.get(targetIndex).getLabel() != null
                    && !"".equals(photoModelList.get(targetIndex).getLabel())) {
                labelValue = photoModelList.get(targetIndex).getLabel();
            } else {
                labelValue = "菜名";
            }
            foodName.setText(labelValue);
            break;

        case "e":
            String viewSpotValue;
            if (photoModelList.get(targetIndex).getPlace() != null
                    && !"".equals(photoModelList.get(targetIndex).getPlace())) {
                viewSpotValue = photoModelList.get(targetIndex).getPlace();
            } else {
                viewSpotValue = "景点";
            }
            viewSpotName.setText(viewSpotValue);
            break;
        case "f":
            String placevalue;
            if (photoModelList.get(targetIndex).getPlace() != null
                    && !"".equals(photoModelList.get(targetIndex).getPlace())) {
                placevalue = photoModelList.get(targetIndex).getPlace();
            } else {
                placevalue = "显示位置";
            }
            placeName.setText(placevalue);
            if (photoModelList.get(targetIndex).getLabel() != null
                    && !"".equals(photoModelList.get(targetIndex).getLabel())) {
                labelValue = photoModelList.get(targetIndex).getLabel();
            } else {
                labelValue = "宝宝";
            }
            babyName.setText(labelValue);
            break;
        case "b":
            break;
        }
        // Draws the new photo in the current mode.
        loadCurrentBitmap();
    }

    /**
     * Encodes as JPEG at quality 100; these bytes are what all later loads decode.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * An empty array gives null instead of being decoded.
     */
    private Bitmap bytesToBitmap(byte[] currentBytes) {
        return currentBytes.length > 0 ? BitmapFactory.decodeByteArray(currentBytes, 0,
                currentBytes.length) : null;
    }

    /**
     * Turns the matrix translation into a pixel offset by dividing by scale, then cuts the largest
     * square from there. Example: scale 2, translation (-200, -100) gives origin (100, 50); an 800
     * × 600 bitmap leaves 700 × 550, so a 550-pixel square is cut.
     */
    private Bitmap clip(Matrix matrix, Bitmap bitmap, float scale) {
        float[] values = new float[9];
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        int originX = (int) (Math.abs(x) / scale);
        int originY = (int) (Math.abs(y) / scale);

        int width = bitmap.getWidth() - originX;
        int height = bitmap.getHeight() - originY;

        // The smaller of the remaining width and height keeps the square inside the bitmap.
        int physicsSize = width > height ? height : width;
        // If createBitmap throws, the uncropped bitmap is returned.
        try {
            bitmap = Bitmap.createBitmap(bitmap, originX, originY, physicsSize, physicsSize);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns the curve file for a filter list position; an unknown type gives null.
     */
    private InputStream getFilterInputStream(int position) {
        InputStream inputStream;
        // Position 0 is the unfiltered entry, so curve files start at position 1.
        int index = position - 1;
        switch (type) {
        case "e":
            inputStream = getResources().openRawResource(ATTRACTION_FILTER[index]);
            break;
        case "f":
            inputStream = getResources().openRawResource(CHILD_FILTER[index]);
            break;
        case "d":
            inputStream = getResources().openRawResource(DELICACY_FILTER[index]);
            break;
        case "b":
            inputStream = getResources().openRawResource(SHARE_FILTER[index]);
            break;
        default:
            inputStream = null;
            break;
        }
        return inputStream;
    }

    /**
     * For each photo in list order, decodes its bytes, crops, applies the filter unless its index
     * is 0, gives the model a time-based key and draft path, and saves the bitmap through
     * ImageUtils.saveDraft; SAVE_PHOTO_DATA_FINISH follows the loop.
     */
    private void savePhoto() {
        showProgressDialog(new Runnable() {
            @Override
            public void run() {
                // Each model's cutPhotoPath is this folder plus the key plus ".raw"; the same key
                // goes to ImageUtils.saveDraft.
                final String DRAFT_PATH = Environment.getExternalStorageDirectory()
                        + "/quanquan/photos/draft/";
                // Walks the parallel lists in step with the model loop.
                int i = 0;
                for (PhotoModel photoModel : photoModelList) {
                    targetViewBitmap = bytesToBitmap(photoBytesList.get(i));
                    targetViewBitmap = clip(photoMatrixList.get(i), targetViewBitmap,
                            photoScaleList.get(i));

                    GPUImage gpuImage = new GPUImage(context);
                    gpuImage.setImage(targetViewBitmap);

                    // Index 0 saves the cropped bitmap without a filter pass.
                    int index = photoFilterIndexList.get(i);
                    if (index != 0) {
                        GPUImageToneCurveFilter gpuImageFilter = new GPUImageToneCurveFilter();
                        InputStream inputStream = getFilterInputStream(index);
                        gpuImageFilter.setFromCurveFileInputStream(inputStream);
                        gpuImage.setFilter(gpuImageFilter);
                        targetViewBitmap = gpuImage.getBitmapWithFilterApplied();
                    }

                    // The key is the current time in milliseconds as text and serves as both pid
                    // and file name.
                    String key = System.currentTimeMillis() + "";
                    photoModel.setPid(key);
                    photoModel.setCutPhotoPath(DRAFT_PATH + key + ".raw");
                    ImageUtils.saveDraft(key, targetViewBitmap);
                    i++;
                }
                handler.obtainMessage(SAVE_PHOTO_DATA_FINISH).sendToTarget();
            }
        }, "图片处理中，请稍候");
    }

    /**
     * Appends one entry to each parallel list for a new photo: bytes, scale, matrix and a filter
     * index of 0.
     */
    private void initPhotoSourceToLocal(Bitmap bitmap) {
        photoBytesList.add(bitmapToBytes(bitmap));

        int imageWidth = bitmap.getWidth();
        int imageHeight = bitmap.getHeight();

        float scale;
        // Scale makes the shorter side fill the square frame: a 4000 × 3000 photo on a 1080-pixel
        // screen gets 1080 / 3000 = 0.36, so its height becomes exactly 1080.
        if (imageWidth >= imageHeight) {
            scale = (windowWidth * 1.0f) / imageHeight;
        } else {
            scale = (windowWidth * 1.0f) / imageWidth;
        }
        photoScaleList.add(scale);

        Matrix matrix = new Matrix();
        matrix.postTranslate(0, 0);
        // Scaling about the origin leaves no offset, so clip() starts at the top-left corner.
        matrix.postScale(scale, scale, 0, 0);
        photoMatrixList.add(matrix);

        // New photos start with no filter.
        photoFilterIndexList.add(0);
    }
}
