/*
 * Photo picker. It queries the media store for JPEG images whose width and height are both at
 * least the screen width, newest modified first. It groups their paths into one Volume per day,
 * split between the camera folder and everything else, and shows the two groups as tabs in a
 * ViewPager. The "type" extra selects the mode. In "avatar" mode, a single tap opens
 * ClipAvatarActivity with that photo. In any other mode, up to 9 photos are collected and post()
 * sends them to PhotoActivity. Selected paths live in pathSet, and setPhotoData turns them into
 * PhotoModel objects filled from each file's EXIF data.
 */
package com.selbenia.qq.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.fragment.AlbumFragment;
import com.selbenia.qq.listener.AlbumSelectListener;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.model.Volume;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class AlbumActivity extends AppCompatActivity {
    private String tag = "AlbumActivity";
    private ViewPager viewPager;
    private LinearLayout confirmLayout;
    private AlbumFragment cameraFragment;
    private AlbumFragment otherFragment;
    /**
     * A HashSet, so a repeated path is stored once. Its iteration order is not the tap order, so
     * the order of the built PhotoModel list is not the order in which photos were selected.
     */
    private Set<String> pathSet = new HashSet<>();
    private TextView number;
    private Context context;
    /**
     * Read from the "type" extra and later compared with type.equals, so the extra must be
     * present.
     */
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        context = this;
        // The same value bounds both width and height; for example, on a 1080 px wide screen only
        // photos of at least 1080 by 1080 are listed.
        int windowWidth = App.get().getScreenWitdh();
        ContentResolver mContentResolver = getContentResolver();
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        //查询宽高不小于屏幕宽度的jpeg照片
        Cursor mCursor = mContentResolver.query(mImageUri, null,
                MediaStore.Images.Media.MIME_TYPE + "=? and " + MediaStore.Images.Media.WIDTH + ">= ? and " + MediaStore.Images.Media.HEIGHT + ">= ?",
                new String[]{"image/jpeg", windowWidth + "", windowWidth + ""}, MediaStore.Images.Media.DATE_MODIFIED + " desc");

        // The DATA column holds the file path, which is later used for EXIF reading and for the
        // selection set.
        int pathIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATA);
        int dateIndex = mCursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);

        // The keys are "yyyy-MM-dd" dates, so comparing the text orders the days newest first.
        Map<String, Volume> cameraMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
        Map<String, Volume> otherMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        while (mCursor.moveToNext()) {
            String path = mCursor.getString(pathIndex);
            // DATE_MODIFIED is in seconds, so it is multiplied by 1000 to get milliseconds; for
            // example, 1500000000 becomes 1500000000000.
            String date = DateUtils.toDate(mCursor.getLong(dateIndex) * 1000L);
            // Because the cursor is sorted newest first, paths within each day's Volume are also
            // added newest first.
            if (path.contains("/DCIM/Camera/")) {
                if (!cameraMap.containsKey(date)) {
                    Volume volume = new Volume();
                    volume.setDate(date);
                    cameraMap.put(date, volume);
                }
                cameraMap.get(date).getPaths().add(path);
            } else {
                if (!otherMap.containsKey(date)) {
                    Volume volume = new Volume();
                    volume.setDate(date);
                    otherMap.put(date, volume);
                }
                otherMap.get(date).getPaths().add(path);
            }
        }
        mCursor.close();

        // The values are copied in map order, newest day first, because the fragments take lists.
        Collection<Volume> collection = cameraMap.values();
        List<Volume> cameraList = new ArrayList<>();
        Iterator<Volume> iterator = collection.iterator();
        while (iterator.hasNext()) {
            Volume volume = iterator.next();
            cameraList.add(volume);
        }

        collection = otherMap.values();
        List<Volume> otherList = new ArrayList<>();
        iterator = collection.iterator();
        while (iterator.hasNext()) {
            Volume volume = iterator.next();
            otherList.add(volume);
        }
        confirmLayout = (LinearLayout) findViewById(R.id.confirm);
        // In avatar mode, a tap completes the selection by itself, so the confirm bar is not
        // needed.
        if (type.equals("avatar")) {
            confirmLayout.setVisibility(View.GONE);
        }
        number = (TextView) findViewById(R.id.photo_number);

        AlbumSelectListener albumSelectListener = new AlbumSelectListener() {
            // selectedCount counts the photos selected in non-avatar mode and is shared by both
            // tabs' fragments, so the limit of 9 applies across both tabs together.
            private int selectedCount;

            @Override
            public boolean select(String path) {
                // Avatar mode keeps only the tapped path, opens the clipping screen without
                // waiting for a result, and returns false.
                if (type.equals("avatar")){
                    pathSet.clear();
                    pathSet.add(path);
                    List<PhotoModel> photoModelList = setPhotoData();
                    Intent intent = new Intent(context, ClipAvatarActivity.class);
                    intent.putParcelableArrayListExtra("photoModelList", (ArrayList<? extends Parcelable>) photoModelList);
                    intent.putExtra("type",type);
                    startActivity(intent);
                }else {
                    // Starting from 8, a selection is accepted and the count becomes 9. The next
                    // one returns false, and neither the count nor pathSet changes.
                    if (selectedCount < 9 ) {
                        selectedCount++;
                        pathSet.add(path);
                        number.setText(String.valueOf(selectedCount));
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }

            @Override
            public boolean cancel(String path) {
                // Decrements unconditionally and always reports success.
                selectedCount--;
                pathSet.remove(path);
                number.setText(String.valueOf(selectedCount));
                return true;
            }
        };

        // Both fragments get the same listener, so they share one selection count and one pathSet.
        cameraFragment = new AlbumFragment();
        cameraFragment.init(cameraList, albumSelectListener);
        otherFragment = new AlbumFragment();
        otherFragment.init(otherList, albumSelectListener);

        final TextView rightTitle = (TextView) findViewById(R.id.right_title);
        final View rightLine = findViewById(R.id.right_line);
        final TextView leftTitle = (TextView) findViewById(R.id.left_title);
        final View leftLine = findViewById(R.id.left_line);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new SectionPagerAdapter(getSupportFragmentManager()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.d(tag, "" + position);
                if (position == 0) {
                    leftTitle.setTextColor(Color.parseColor("#4cbfa4"));
                    leftLine.setVisibility(View.VISIBLE);
                    rightTitle.setTextColor(Color.parseColor("#333333"));
                    rightLine.setVisibility(View.INVISIBLE);
                } else {
                    leftTitle.setTextColor(Color.parseColor("#333333"));
                    leftLine.setVisibility(View.INVISIBLE);
                    rightTitle.setTextColor(Color.parseColor("#4cbfa4"));
                    rightLine.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Registers this screen with the ActivityUtils activity stack.
        ActivityUtils.getInstance().pushOneActivity(this);
    }


    //页面创建或恢复的时候配置
    @Override
    protected void onResume() {
        super.onResume();
        //友盟SDK
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        //友盟SDK
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 can only come from PhotoActivity, because ClipAvatarActivity is not
        // started for a result. The code is passed on to this screen's caller and this screen
        // closes.
        if (resultCode == 1) {
            this.setResult(1);
            finish();
        }
    }

    public void back(View view) {
        this.finish();
    }

    public void left(View view) {
        // Page 0 is the camera tab.
        viewPager.setCurrentItem(0);
    }

    public void right(View view) {
        viewPager.setCurrentItem(1);
    }

    public void post(View view) {
        // Nothing happens when no photo is selected. Request code 1 routes the child's result to
        // onActivityResult.
        if (pathSet.size() != 0) {
            List<PhotoModel> photoModelList = setPhotoData();
            Intent intent = new Intent(this, PhotoActivity.class);
            intent.putParcelableArrayListExtra("photoModelList", (ArrayList<? extends Parcelable>) photoModelList);
            intent.putExtra("type", type);
            this.startActivityForResult(intent, 1);
        }
    }

    /**
     * Each path becomes one PhotoModel. If the EXIF read throws, the coordinates and altitude stay
     * 0 and the time stays 0. If EXIF has no DateTime, the current time is used. Note, place and
     * label start as empty strings.
     */
    private List<PhotoModel> setPhotoData() {
        List<PhotoModel> photoModelList = new ArrayList<>();
        for (String path : pathSet) {
            PhotoModel photoModel = new PhotoModel();
            photoModel.setCutPhotoPath(path);
            ExifInterface ex;
            String timeString;
            double altitudeDouble = 0;
            double longitude = 0;
            double latitude = 0;
            long time = 0;
            try {
                ex = new ExifInterface(path);
                timeString = ex.getAttribute(ExifInterface.TAG_DATETIME);
                altitudeDouble = ex.getAltitude(0.0);
                float[] output = new float[2];
                // The coordinates are filled only when the file has a location; otherwise they
                // stay 0.
                if (ex.getLatLong(output)) {
                    latitude = output[0];
                    longitude = output[1];
                }
                if (timeString != null && !TextUtils.isEmpty(timeString)) {
                    time = DateUtils.DatatoMills(timeString);
                } else {
                    time = System.currentTimeMillis();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // DecimalFormat("0") rounds to a whole number before parsing; for example, an altitude
            // of 12.6 gives "13", and a negative altitude keeps its sign.
            int altitude = Integer.parseInt((new DecimalFormat("0")).format(altitudeDouble));
            photoModel.setLogitude(longitude + "");
            photoModel.setLatitude(latitude + "");
            photoModel.setAltitude(altitude + "");
            photoModel.setTime(time);
            photoModel.setNote("");
            photoModel.setPlace("");
            photoModel.setLabel("");
            photoModelList.add(photoModel);
        }
        return photoModelList;
    }

    /**
     * Returns the two fragments built in onCreate instead of creating new ones: position 0 is the
     * camera tab and any other position is the other tab.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {
        public SectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = cameraFragment;
                    break;
                default:
                    fragment = otherFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles follow the same mapping as getItem: 0 is camera photos and any other position
            // is other photos.
            String title;
            switch (position) {
                case 0:
                    title = "相机照片";
                    break;
                default:
                    title = "其他照片";
                    break;
            }
            return title;
        }
    }

}
