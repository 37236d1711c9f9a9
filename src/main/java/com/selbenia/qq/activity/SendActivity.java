/*
 * Lets the user write a post of a given type, attach photos, choose who may see it and an optional
 * place, then send it to the server or keep it as a local draft. onCreate builds the screen
 * through initView, loads photos and text passed in the intent, and restores the recipients last
 * used for this post type unless the post came from the drafts box. Recipient choice lives in
 * shared state: isAll, phones, checkedQuanziId and checkedSet are updated by the authority
 * screen's results and merged into checkedSet before sending. A send runs setDataBeforeSend first,
 * which fills mime, place and checkedSet, and then sendQuanquan, which posts the data and maps the
 * server's photo ids to the local ones. Backing out goes through cancelAlert, which either deletes
 * the draft photo files or saves a draft.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.SharePhotoAdapter;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.DraftService;
import com.selbenia.qq.service.FileService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ActivityUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.CustomActionSheet;
import com.selbenia.qq.views.MyGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SendActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result codes that onActivityResult compares against resultCode; SELECTALL is also passed as
     * the intent flags when the authority screen is opened in everyone mode.
     */
    public static int FENGXIANG = 19;
    public static int QUANXIANBACK = 20;
    public static int SELECTALL = 21;
    public static int MAPBACK = 24;
    private Button send, back, quanxian, myplace;
    private EditText content;
    private MyGridView photoView;
    private SharePhotoAdapter adapter;
    /**
     * Receives the "path" extras, but the grid adapter is built on photos, not on this list.
     */
    List<String> phototPath;
    Context mContext;
    private TextView title;
    private HttpRequest httpRequest;
    private UserService userService;
    private DraftService draftService;
    private GeoCoder mSearch = null; // 搜索模块
    private BaiduMap mBaiduMap = null;
    private boolean showCity = false;
    /**
     * Replaced in initView before the adapter is created, so the adapter and later additions share
     * that list until a drag result replaces it.
     */
    List<PhotoModel> photos = new ArrayList<PhotoModel>();
    private Marker mMarker;
    BitmapDescriptor bdA;

    // 已选好有权限看了人
    ArrayList<String> checkedQuanziId = new ArrayList<String>();
    /**
     * Starts as the id of every known user (initView); it is cleared and refilled when recipients
     * come from the intent, saved preferences or the authority screen.
     */
    ArrayList<String> phones = new ArrayList<String>();

    /**
     * Result code given to the caller after a successful send.
     */
    private final int SENDFINISH = 1;

    private String receiverPhones = "";
    private int shareNum = 0;
    /**
     * True means the post goes to everyone; it becomes false as soon as a non-empty recipient list
     * is restored or a selection comes back from the authority screen.
     */
    private boolean isAll = true;

    /**
     * Post type code from the intent; it picks the title and hint, the photo rule on send, and the
     * prefix of the preference keys that remember recipients.
     */
    private String type = "";

    private boolean showKeyboard = true;

    /**
     * City from a reverse geocode of a picked map point; when non-empty it overrides province plus
     * city as the posted place.
     */
    String placeString = "";

    /**
     * Final recipient ids sent with the post: the chosen phones plus members of each chosen group,
     * or every user when isAll is set.
     */
    Set<String> checkedSet = new HashSet<String>();
    /**
     * Both are filled by setDataBeforeSend just before sendQuanquan reads them.
     */
    private String mime = "";
    private String place = "";

    /**
     * Order matters: initView must run first because it creates the lists, the adapter and the
     * type that the later steps use. An intent recipient list sets the selection, but when the
     * post is not from a draft getLastRecipient then replaces checkedSet with the saved one, and
     * if that is non-empty also replaces phones.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send);
        initView();
        httpRequest = new HttpRequest(this);
        userService = ServiceFactory.create(UserService.class);
        draftService = ServiceFactory.create(DraftService.class);
        // The path only goes into phototPath; the grid shows photos.
        if (null != getIntent().getStringExtra("path")) {
            phototPath.add(getIntent().getStringExtra("path"));
            adapter.notifyDataSetChanged();
        }

        if (getIntent().getParcelableExtra("photo") != null) {
            photos.add((PhotoModel) getIntent().getParcelableExtra("photo"));
        }

        // Photos passed as one list (for example from an album or a draft) are appended after any
        // single "photo" extra.
        if (null != getIntent().getParcelableArrayListExtra("photoModelList")) {
            List<PhotoModel> list = getIntent().getParcelableArrayListExtra(
                    "photoModelList");
            for (PhotoModel p : list) {
                photos.add(p);
            }
        }
        if (getIntent().getStringExtra("content") != null) {
            content.setText(getIntent().getStringExtra("content"));
        }

        if (getIntent().getStringArrayListExtra("recipientList") != null) {
            List<String> phoneList = getIntent().getStringArrayListExtra("recipientList");

            if (phoneList.size() > 0) {
                phones.clear();
                for (String phone : phoneList) {
                    checkedSet.add(phone);
                    phones.add(phone);
                }
                // A recipient list switches to selected mode; the button shows the number of
                // distinct ids, so a list with a repeated id counts it once.
                isAll = false;
                StringBuilder sb = new StringBuilder(checkedSet.size() + "");
                sb.append("好友可见");
                quanxian.setText(sb.toString());
            }
        }

        // 获取上次选好的好友权限 (a draft keeps its own recipients)
        if (!getIntent().getBooleanExtra("isFromDraft", false))
            getLastRecipient();

        // 设置点击事件
        photoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only a tap on the position just past the last photo opens the add sheet; taps on
                // photos do nothing here.
                if (position == photos.size()) {
                    List<String> optionList = new ArrayList<String>();
                    optionList.add("拍照");
                    optionList.add("从相册选择");
                    CustomActionSheet customActionSheet = new CustomActionSheet.Builder(
                            mContext)
                            .setCancelButtonClickListener("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setOptionItemClickListener(
                                    optionList,
                                    new CustomActionSheet.Builder.OptionItemClickListener() {
                                        @Override
                                        public void onItemClick(
                                                DialogInterface dialog,
                                                int itemPosition) {
                                            // The camera screen is started without a result, so
                                            // its photo comes back through onNewIntent; the album
                                            // uses startActivityForResult.
                                            if (itemPosition == 0) {

                                                Intent intent = new Intent(
                                                        mContext,
                                                        TakePhotoActivity.class);
                                                intent.putExtra("type",
                                                        getIntent()
                                                                .getStringExtra(
                                                                        "type"));
                                                dialog.dismiss();
                                                startActivity(intent);
                                            } else if (itemPosition == 1) {
                                                Intent intent = new Intent(
                                                        mContext,
                                                        AlbumActivity.class);
                                                intent.putExtra("type",
                                                        getIntent()
                                                                .getStringExtra(
                                                                        "type"));
                                                intent.putExtra("onCamera",
                                                        true);
                                                dialog.dismiss();
                                                // Every screen is started with request code 1;
                                                // onActivityResult tells the replies apart only by
                                                // resultCode.
                                                startActivityForResult(intent,
                                                        1);
                                            }
                                        }
                                    }).create();
                    customActionSheet.show();

                }
            }
        });
    }

    /**
     * Sets up the geocoder, the buttons, the photo grid and the type-based title and hint. It
     * reads the "type" extra and calls equals on it, so that extra is expected to be present.
     */
    private void initView() {
        mContext = this;
        // The geocoder listener is set once here and reused for every map result; onDestroy
        // releases it.
        mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new GeoListenter());
        // Fills phones with every user id so that, before any selection, the list covers all
        // friends.
        phones = new ArrayList<String>();
        List<User> userList = ServiceFactory.create(UserService.class).list();
        for (User user : userList) {
            phones.add(user.getId());
        }

        send = (Button) findViewById(R.id.send);
        send.setOnClickListener(this);
        quanxian = (Button) findViewById(R.id.quanxian);
        quanxian.setOnClickListener(this);
        back = (Button) findViewById(R.id.back);
        back.setOnClickListener(this);

        myplace = (Button) findViewById(R.id.myplace);
        myplace.setOnClickListener(this);

        content = (EditText) findViewById(R.id.content);
        content.setOnClickListener(this);

        photoView = (MyGridView) findViewById(R.id.photogridview);
        phototPath = new ArrayList<String>();
        photos = new ArrayList<PhotoModel>();

        title = (TextView) findViewById(R.id.title);

        type = getIntent().getStringExtra("type");
        if (type.equals("b")) {
            title.setText("分享");
        } else if (type.equals("c")) {
            title.setText("求助");
        } else if (type.equals("d")) {
            title.setText("美食");
        } else if (type.equals("e")) {
            title.setText("风景");
        } else if (type.equals("f")) {
            title.setText("亲子");
        } else if (type.equals("g")) {
            title.setText("活动");
        }

        // Types "b" and "c" share the same hint; any other code keeps the layout's title and hint.
        if (type.equals("b")) {
            content.setHint("与好友分享新鲜事…");
        } else if (type.equals("c")) {
            content.setHint("与好友分享新鲜事…");
        } else if (type.equals("d")) {
            content.setHint("分享味蕾的快乐…");
        } else if (type.equals("e")) {
            content.setHint("描绘不可错过的风景…");
        } else if (type.equals("f")) {
            content.setHint("记录宝宝成长的里程碑…");
        } else if (type.equals("g")) {
            content.setHint("发起一个活动吧…");
        }
        adapter = new SharePhotoAdapter(photos, mContext);
        photoView.setAdapter(adapter);
        photoView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                // A long press hands the whole photo list to the reorder screen; its DRAGFINISH
                // result replaces photos in onActivityResult.
                Intent intent = new Intent(mContext, DragPhotoActivity.class);

                intent.putParcelableArrayListExtra("photos",
                        (ArrayList<? extends Parcelable>) photos);
                startActivityForResult(intent, 1);
                return false;
            }

        });
    }

    /**
     * Handles photos delivered to this already running screen, for example by the camera screen,
     * appending them to the current list and refreshing the grid.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs before the photos are added, so the activity stack that ActivityUtils tracks is
        // cleared even when the intent carries nothing.
        ActivityUtils.getInstance().popAllActivity();
        if (null != intent.getStringExtra("path")) {
            phototPath.add(intent.getStringExtra("path"));
            adapter.notifyDataSetChanged();
        }

        if (intent.getParcelableExtra("photo") != null) {
            photos.add((PhotoModel) intent.getParcelableExtra("photo"));
            adapter.notifyDataSetChanged();
        }

        List<PhotoModel> list = intent.getParcelableArrayListExtra("photoModelList");
        if (null != list) {

            for (PhotoModel p : list) {
                photos.add(p);
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Posts the type, mime, recipient ids, text, photos and place to /post/send. A text-only post
     * ("t") is confirmed with a second call to /post/commit; a photo post instead records, for
     * each returned photo, the link between the post id, the local photo id and the server photo
     * id. Either way a draft that this post came from is deleted, and the screen closes with
     * SENDFINISH.
     */
    private void sendQuanquan(final String type, final String mime,
                              String[] recipient, final String content, List<PhotoModel> photo,
                              String place) {

        // The whole request is skipped when ImageUtils.isFastClick() returns true, so a quick
        // repeat tap on send does not post twice.
        if (!ImageUtils.isFastClick()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("type", type);
            map.put("mime", mime);
            map.put("content", content);
            map.put("recipients", recipient);
            map.put("photos", photo);
            map.put("place", place);
            httpRequest.post(App.HOST + "/post/send", map, new ObjectListener<Post>() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);
                    Toast.makeText(mContext, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onResponse(Post response) {
                    FileService fileService = ServiceFactory.create(FileService.class);
                    // For a text post the draft is deleted only inside the commit callback, which
                    // runs after this screen has already finished below.
                    if (mime.equals("t")) {
                        httpRequest.post(App.HOST + "/post/commit", ImmutableMap.of("pid", response.getPid()), new ObjectListener<Void>() {
                            @Override
                            public void onResponse(Void response) {

                                if (getIntent().getBooleanExtra("isFromDraft", false)) {
                                    draftService.delete(getIntent().getStringExtra("pid"));
                                }
                            }
                        });
                    } else {

                        // Pairs by index: server photo i is matched with local photo i, so the
                        // server's list is taken to be in the same order as photos, and it must
                        // not be longer than photos.
                        for (int i = 0; i < response.getPhotos().size(); i++) {

                            fileService.put(response.getPid(), photos.get(i).getPid(), response.getPhotos().get(i).getPid());
                        }

                        //若当前草稿是从草稿箱打开的，则删除草稿
                        if (getIntent().getBooleanExtra("isFromDraft", false)) {
                            draftService.delete(getIntent().getStringExtra("pid"));
                        }

                    }
                    // A positive coin count in the response shows a reward toast; zero or less
                    // shows nothing.
                    if (response.getCoin() > 0) {
                        Toast.makeText(mContext, "恭喜您，今天第一次发布高质量内容获得金币" + response.getCoin(), Toast.LENGTH_SHORT).show();
                    }
                    // Closes the tracked screens, asks the app-wide refresh listener to reload
                    // page 1, then finishes with SENDFINISH.
                    ActivityUtils.getInstance().popAllActivity();
                    App.get().getOnRefreshListener().refresh(1);
                    setResult(SENDFINISH);
                    finish();
                }
            });
        }

    }

    /**
     * Dispatches every button on the screen. Send checks the content, then either asks for
     * confirmation (everyone mode) or sends straight to the selected recipients.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                cancelAlert();
                break;
            case R.id.send:
                final String con = content.getText().toString().trim();
                // Rejects a post with neither photos nor text; types "d", "e" and "f" also need at
                // least one photo even when there is text.
                if ((photos == null
                        || photos.size() == 0)
                        && TextUtils.isEmpty(con)) {
                    Toast.makeText(mContext, "分享内容不能为空", Toast.LENGTH_SHORT)
                            .show();
                    return;
                } else if ((type.equals("d") || type.equals("f") || type.equals("e"))
                        && photos.size() < 1) {

                    Toast.makeText(mContext, "至少发布一张图片", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
                // In everyone mode postToAllAlert asks first and then runs the same two steps as
                // below.
                if (isAll) {

                    postToAllAlert(con);
                    return;
                }

                // setDataBeforeSend must come first: it sets mime and place and, in everyone mode,
                // fills checkedSet.
                setDataBeforeSend();
                sendQuanquan(getIntent().getStringExtra("type"), mime, checkedSet.toArray(new String[checkedSet.size()]), con, photos, place);
                break;
            case R.id.content:
                toggleSoftInput();
                break;
            // Opens the place search for a result with the shared request code 1.
            case R.id.location:
                Intent placeintent = new Intent(mContext, SearchPlace.class);
                startActivityForResult(placeintent, 1);
                break;
            case R.id.myplace:
                // Toggles the place. Turning it off also clears placeString; turning it on shows
                // province plus city from App, cut to 8 characters plus "..." when longer, so a
                // 10-character name shows its first 8 characters followed by "...".
                if (showCity) {
                    myplace.setText("显示位置");
                    showCity = false;
                    placeString = "";
                } else {
                    // When App has no city or province the place stays off and a toast is shown.
                    String city = App.get().getCity();
                    String province = App.get().getProvince();
                    if (city != null && province != null) {
                        String place = province + city;
                        if (place.length() > 8) {
                            place = place.substring(0, 8) + "...";
                        }
                        myplace.setText(place);
                        showCity = true;
                    } else {
                        Toast.makeText(this, "获取不到位置", Toast.LENGTH_SHORT).show();
                    }
                }

                break;

            case R.id.quanxian:
                Intent intent = new Intent(mContext,
                        SendAuthorityActivity.class);
                // In everyone mode nothing is preselected; otherwise the current groups and phones
                // are passed so the authority screen can show them as checked.
                if (isAll) {
                    intent.setFlags(SELECTALL);
                } else {

                    if (checkedQuanziId.size() > 0) {
                        intent.putExtra("checkQuanziId", checkedQuanziId);
                    }
                    if (phones.size() > 0) {
                        intent.putStringArrayListExtra("phoneList", phones);
                    }
                }
                startActivityForResult(intent, 1);
                break;

            default:
                break;
        }
    }

    /**
     * The back key opens the save-or-discard sheet; every key, back included, returns false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            cancelAlert();
        return false;
    }

    /**
     * Handles replies from the reorder, authority and map screens by resultCode only; data is read
     * without a null check in each branch, so each of those screens must return an intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A drag result replaces the photo list with the reordered one and hands it to the
        // adapter.
        if (resultCode == DragPhotoActivity.DRAGFINISH) {
            if (null != data.getParcelableArrayListExtra("backphoto")) {
                photos = data.getParcelableArrayListExtra("backphoto");
                adapter.updateListView(photos);
            }

        } else if (resultCode == QUANXIANBACK) {
            // A selection result replaces both the groups and the phones and rebuilds checkedSet
            // and the button label from them.
            isAll = false;
            checkedQuanziId = data.getStringArrayListExtra("checkedQuanziId");
            phones = data.getStringArrayListExtra("phoneList");
            setQuanxinButtontext();
        } else if (resultCode == SELECTALL) {
            // Choosing everyone clears the groups; checkedSet keeps its old ids until
            // setDataBeforeSend refills it with every user.
            isAll = true;
            checkedQuanziId = null;
            quanxian.setText("所有人可见");
        } else if (resultCode == MAPBACK) {
            // Both coordinates default to 0, and a 0,0 pair is taken as no point picked, so the
            // app's stored position is geocoded instead.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);
            LatLng ll;
            if (latitude == 0 && longitude == 0) {
                ll = new LatLng(App.get().getLatitude(), App.get().getLongitude());
            } else {
                ll = new LatLng(latitude, longitude);
            }

            // The city of the picked point is shown on the place button and posted (GeoListenter).
            mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
        }

    }

    /**
     * Rebuilds checkedSet as the union of phones and the members of every chosen group, then shows
     * its size. Example: phones a and b plus a group holding a and c give the set a, b, c and a
     * count of 3.
     */
    private void setQuanxinButtontext() {

        // Cleared first so ids dropped from the selection do not stay in the set.
        checkedSet.clear();
        for (String phone : phones) {
            checkedSet.add(phone);
        }
        UserService userService = ServiceFactory.create(UserService.class);
        // Group members are added one by one; the set removes duplicates with the phone list and
        // between groups.
        for (String gid : checkedQuanziId) {
            List<User> userList = userService.findByGroup(gid);
            for (User user : userList) {
                checkedSet.add(user.getId());
            }

        }
        StringBuilder sb = new StringBuilder(checkedSet.size() + "");
        sb.append("好友可见");
        quanxian.setText(sb.toString());
    }

    // 搜索功能
    class GeoListenter implements OnGetGeoCoderResultListener {
        /**
         * Only reverse geocoding is requested in this screen, so forward results are ignored.
         */
        @Override
        public void onGetGeoCodeResult(GeoCodeResult result) {
        }

        /**
         * Receives the reverse geocode started for a picked map point.
         */
        @Override
        public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
            // A null result or any error code leaves the place unchanged and shows a toast.
            if (result == null
                    || result.error != SearchResult.ERRORNO.NO_ERROR) {
                Toast.makeText(
                        mContext,
                        "抱歉，未能定位到当前位置", Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Turns the place on and stores the city, which setDataBeforeSend later prefers over
            // province plus city.
            showCity = true;
            placeString = result.getAddressDetail().city;
            myplace.setText(placeString);
        }

    }

    /**
     * Prepares the fields that sendQuanquan reads: mime from whether photos exist, place when the
     * place is on, and checkedSet as every user in everyone mode. It then saves the recipient
     * choice for this type.
     */
    private void setDataBeforeSend() {
        //没有图片时类型为t
        if (photos.size() < 1) {
            mime = "t";
        } else {
            mime = "i";
        }
        //在上传数据的时候要将地址取出
        if (showCity) {
            // Province plus city is the default place; a non-empty placeString from the map
            // overrides it, and if neither is set place keeps its earlier value.
            String city = App.get().getCity();
            String province = App.get().getProvince();
            if (city != null && province != null) {
                place = province + city;
            }
            if (!placeString.equals("")) {
                place = placeString;
            }
        }

        // In everyone mode the recipients are every user known to UserService, so an empty user
        // list sends the post to no one.
        if (isAll) {
            // 好友列表
            checkedSet.clear();
            List<User> userList = ServiceFactory.create(UserService.class).list();
            for (User user : userList) {
                checkedSet.add(user.getId());
            }
        }
        send.setEnabled(true);
        // Stores the selection now so the next post of this type starts with the same recipients.
        saveCurrentRecipient();
    }

    //如果选择所有人可见，在发送前提示一下
    private void postToAllAlert(final String con) {
        // Asks for confirmation before a post goes to everyone; only the first option sends, and
        // it runs the same two steps as a direct send.
        List<String> optionList = new ArrayList<String>();
        optionList.add("确定");
        CustomActionSheet customActionSheet = new CustomActionSheet.Builder(
                mContext)
                .setTitle("确定分享给所有人吗?")
                .setOptionItemClickListener(
                        optionList,
                        new CustomActionSheet.Builder.OptionItemClickListener() {
                            @Override
                            public void onItemClick(
                                    DialogInterface dialog, int itemPosition) {
                                // The dialog is dismissed before sending, so a failed request
                                // leaves the screen open without the sheet.
                                if (itemPosition == 0) {
                                    dialog.dismiss();
                                    setDataBeforeSend();
                                    sendQuanquan(getIntent().getStringExtra("type"), mime, checkedSet.toArray(new String[checkedSet.size()]), con, photos, place);
                                }
                            }
                        })
                .setCancelButtonClickListener("取消",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
        customActionSheet.show();

    }

    /**
     * With text or photos present, offers discard or save draft; with neither it just finishes.
     * Either option then closes the tracked screens and finishes this one; cancel only dismisses
     * the sheet.
     */
    private void cancelAlert() {
        // trim never returns null here, so the test comes down to non-empty text or at least one
        // photo.
        if ((content.getText().toString().trim() != null && !""
                .equals(content.getText().toString().trim()))
                || photos.size() != 0) {
            List<String> optionList = new ArrayList<String>();
            optionList.add("不保存");
            optionList.add("保存草稿箱");
            CustomActionSheet customActionSheet = new CustomActionSheet.Builder(
                    mContext)
                    .setOptionItemClickListener(
                            optionList,
                            new CustomActionSheet.Builder.OptionItemClickListener() {
                                @Override
                                public void onItemClick(
                                        DialogInterface dialog, int itemPosition) {
                                    // Discarding a post that did not come from the drafts box
                                    // deletes the three local files kept for each photo id; a
                                    // draft opened from the box keeps its files.
                                    if (itemPosition == 0) {
                                        //不是从草稿箱打开且不保存时，删除草稿文件夹中的图片
                                        if (!getIntent().getBooleanExtra("isFromDraft", false)) {
                                            //删除本地草稿文件夹中对应的草稿照片
                                            String DRAFT_PATH = Environment.getExternalStorageDirectory() + "/quanquan/photos/draft/";
                                            for (PhotoModel p : photos) {
                                                File file = new File(DRAFT_PATH + p.getPid() + ".raw");
                                                if (file.exists() && file.isFile()) {
                                                    file.delete();
                                                }
                                                file = new File(DRAFT_PATH + p.getPid() + ".max");
                                                if (file.exists() && file.isFile()) {
                                                    file.delete();
                                                }
                                                file = new File(DRAFT_PATH + p.getPid() + ".min");
                                                if (file.exists() && file.isFile()) {
                                                    file.delete();
                                                }
                                            }

                                        }
                                    } else if (itemPosition == 1) {
                                        // The draft gets its own mime and place; place here is
                                        // built only from province and city, and placeString is
                                        // not consulted.
                                        String mime = "";
                                        if (photos.size() < 1) {
                                            mime = "t";
                                        } else {
                                            mime = "i";
                                        }
                                        String place = "";
                                        if (showCity) {
                                            String city = App.get().getCity();
                                            String province = App.get().getProvince();
                                            if (city != null && province != null) {
                                                place = province + city;
                                            }
                                        }
                                        //保存草稿
                                        List<Photo> photoList = new ArrayList<Photo>();
                                        // Each photo is copied into a Photo; altitude is parsed as
                                        // an int and latitude and longitude as doubles, so a value
                                        // that is not numeric makes the save throw
                                        // NumberFormatException.
                                        for (PhotoModel photoModel : photos) {
                                            Photo photo = new Photo();
                                            photo.setTime(photoModel.getTime());
                                            photo.setAltitude(Integer.parseInt(photoModel.getAltitude()));
                                            photo.setLabel(photoModel.getLabel());
                                            photo.setLatitude(Double.parseDouble(photoModel.getLatitude()));
                                            photo.setLongitude(Double.parseDouble(photoModel.getLogitude()));
                                            photo.setNote(photoModel.getNote());
                                            photo.setPid(photoModel.getPid());
                                            photo.setPlace(photoModel.getPlace());
                                            photoList.add(photo);
                                        }
                                        //若草稿从草稿箱打开，传递draftId至当前，再进行保存，可以覆盖之前的草稿数据，不用删除原草稿数据再保存
                                        Post post = new Post();
                                        // A draft opened from the box reuses its pid so the save
                                        // overwrites it; a new draft gets the current time in
                                        // milliseconds as its pid.
                                        if(getIntent().getBooleanExtra("isFromDraft", false)){
                                            post.setPid(getIntent().getStringExtra("pid"));
                                        }else{
                                            post.setPid(System.currentTimeMillis() + "");
                                        }
                                        post.setType(type);
                                        post.setMime(mime);
                                        post.setContent(content.getText().toString().trim());
                                        post.setTime(System.currentTimeMillis());
                                        post.setPhotos(photoList);
                                        post.setPlace(place);
                                        // Saves the current checkedSet. In "everyone" mode this
                                        // set is only filled during sending, so the draft keeps
                                        // none, which the drafts box sends to everyone.
                                        post.setRecipients(checkedSet);
                                        // Recipients saved with the draft are whatever checkedSet
                                        // holds at this point.
                                        draftService.save(post);
                                    }
                                    // Runs for both options, so discarding and saving both close
                                    // this screen.
                                    ActivityUtils.getInstance().popAllActivity();
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                    .setCancelButtonClickListener("取消",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            customActionSheet.show();
        } else {
            finish();
        }
    }

    private void toggleSoftInput() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
            }
        }, 0L);
    }

    /**
     * Deletes the saved recipients for this type, then writes new ones only in selected mode, so
     * sending to everyone leaves this type with nothing remembered.
     */
    private void saveCurrentRecipient() {
        deleteOldRecipient();

        // Groups are written only when some are chosen; the phone key stores checkedSet, which
        // already includes the group members.
        if (!isAll) {
            SharedPreferences mySharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
            SharedPreferences.Editor editor = mySharedPreferences.edit();
            if (checkedQuanziId.size() > 0) {
                Set<String> groupSet = new HashSet<String>();
                for (String gid : checkedQuanziId) {
                    groupSet.add(gid);
                }
                // Keys are prefixed with the post type, so each type remembers its own recipients.
                editor.putStringSet(type + "_group", groupSet);
            }
            editor.putStringSet(type + "_phone", checkedSet);
            editor.commit();
        }
    }

    /**
     * Removes both recipient keys for the current type and commits at once, so the write in
     * saveCurrentRecipient lands after the removal.
     */
    private void deleteOldRecipient() {
        SharedPreferences mySharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        if (mySharedPreferences.getStringSet(type + "_phone", null) != null) {
            editor.remove(type + "_phone");
        }
        if (mySharedPreferences.getStringSet(type + "_group", null) != null) {
            editor.remove(type + "_group");
        }

        editor.commit();
    }

    /**
     * Restores the recipients saved for this type. A non-empty saved phone set switches to
     * selected mode, replaces phones and refreshes the button; saved groups alone are added to
     * checkedQuanziId but leave everyone mode on.
     */
    private void getLastRecipient() {
        SharedPreferences mySharedPreferences = getSharedPreferences("config", MODE_PRIVATE);

        // 复制一份，避免修改SharedPreferences返回的集合
        checkedSet = new HashSet<String>(mySharedPreferences.getStringSet(type + "_phone",
                new HashSet<String>()));
        // The group set is only read, so it is used as returned.
        Set<String> groupSet = mySharedPreferences.getStringSet(type + "_group",
                new HashSet<String>());
        if (groupSet.size() > 0) {
            for (String gid : groupSet) {
                checkedQuanziId.add(gid);
            }
        }

        // phones still holds every user id from initView, so it is cleared before the saved ids
        // are copied in.
        if (checkedSet.size() > 0) {
            phones.clear();
            isAll = false;
        }

        for (String phone : checkedSet) {
            phones.add(phone);
        }

        // Recomputes checkedSet from phones and the restored groups, which gives the same ids
        // because the saved set already held the group members.
        if (checkedSet.size() > 0) {
            setQuanxinButtontext();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        showKeyboard = true;
        toggleSoftInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases the geocoder before the activity is torn down; mSearch is always created in
     * initView, so it is non-null here.
     */
    @Override
    protected void onDestroy() {
        mSearch.destroy();
        super.onDestroy();
    }
}
