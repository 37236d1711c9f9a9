/*
 * Application subclass that sets up the process on start and keeps shared state. onCreate first
 * publishes the instance for the static get(), then records screen width and density, opens the
 * "qq.db" database and hands resources and width to ImageUtils. It then restores login credentials
 * from the "config" preferences through authenticate(), and starts the location client.
 * Credentials come either from storage or from setAuthorized. Either way, initService builds the
 * authorized HTTP client and the user and file services only when the login is complete. The
 * location listener writes city, province and coordinates into this object's fields. logout clears
 * storage and memory and sends the user to LoginActivity.
 */
package com.selbenia.qq;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.selbenia.qq.activity.LoginActivity;
import com.selbenia.qq.listener.CustomActivityLifecycleCallbacks;
import com.selbenia.qq.listener.OnRefreshListener;
import com.selbenia.qq.service.FileService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ArrayUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.SQLTemplate;

import java.math.BigDecimal;

public class App extends Application {
    public static String HOST = "http://api.example:80";//服务器
    public static String IMAGE_HOST = "http://files.example:80";
    public static String FILE_HOST = "api.example";
    public static int File_PORT = 2000;
    /**
     * Assigned in onCreate, so get() returns null if it is called before the application is
     * created.
     */
    protected static App app;
    public static int screenWitdh;
    private String TAG = "App";
    private DisplayMetrics displayMetrics;
    private SharedPreferences preferences;
    private String xid;
    /**
     * Byte form of the hex "key" preference; it stays null until a key is stored or restored.
     */
    private byte[] keys;
    private String phone;
    /**
     * Defaults to 1 when no "state" preference exists.
     */
    private int state;
    /**
     * Set to true only when xid, keys and phone are all present, or by setAuthorized; logout
     * resets it to false.
     */
    private boolean authorized;
    private OnRefreshListener onRefreshListener;
    /**
     * Coordinates stay 0.0 until the first location callback arrives; city and province stay null
     * until then.
     */
    private double longitude = 0.0;
    private double latitude = 0.0;
    private double altitude = 0.0;
    private String city;
    private String province;
    private LocationClient mLocationClient;
    private MyLocationListener mMyLocationListener;

    public static App get() {
        return app;
    }

    @Deprecated
    public static App get(Activity activity) {
        return (App) activity.getApplication();
    }

    public String getXid() {
        return xid;
    }

    public byte[] getKeys() {
        return keys;
    }

    public String getPhone() {
        return phone;
    }

    public int getState() {
        return state;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public String getCity() {
        return city;
    }

    public String getProvince() {
        return province;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public LocationClient getLocationClient() {
        return mLocationClient;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that any later step in this method that calls App.get() sees this instance.
        app = this;
        displayMetrics = getResources().getDisplayMetrics();
        screenWitdh = displayMetrics.widthPixels;
        //密度
        Log.d(TAG, "xdpi " + displayMetrics.xdpi + " ydpi" + displayMetrics.ydpi);
        Log.d(TAG, "屏幕宽度 " + screenWitdh + " 高度 " + displayMetrics.heightPixels + " 屏幕密度 " + getScreenDensity() + " 屏幕密度DPI " + displayMetrics.densityDpi);
        // Must be loaded before authenticate(), which reads it.
        preferences = getSharedPreferences("config", MODE_PRIVATE);

        registerActivityLifecycleCallbacks(new CustomActivityLifecycleCallbacks());

        SQLTemplate.open(getApplicationContext(), "qq.db", null, 2);

        // ImageUtils keeps these in static fields, so they are set before any image work that runs
        // after startup.
        ImageUtils.resources = this.getResources();
        ImageUtils.screenWidth = getScreenWitdh();
        authenticate();
        initMap();
    }

    /**
     * Reads the stored credentials. It only ever sets authorized to true, and only when xid, key
     * and phone all exist. initService is called either way, but it builds services only when
     * authorized is true.
     */
    public void authenticate() {
        xid = preferences.getString("xid", null);
        String key = preferences.getString("key", null);
        phone = preferences.getString("phone", null);
        state = preferences.getInt("state", 1);
        if (key != null) {
            keys = ArrayUtils.hexToByte(key);
        }
        if (xid != null && keys != null && phone != null) {
            authorized = true;
        }
        initService();
    }

    /**
     * Writes the credentials with apply(), which saves in the background, and updates the
     * in-memory fields at once. "invited" is saved to preferences but is not kept in a field.
     */
    public void setAuthorized(String xid, String key, String phone, int state, int invited) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("xid", xid);
        editor.putString("key", key);
        editor.putString("phone", phone);
        editor.putInt("state", state);
        editor.putInt("invited", invited);
        editor.apply();
        this.xid = xid;
        keys = ArrayUtils.hexToByte(key);
        this.phone = phone;
        authorized = true;
        this.state = state;
        initService();
    }

    /**
     * One HttpRequest is shared by ImageUtils and UserService. The FileService is started before
     * it is registered with ServiceFactory.
     */
    private void initService() {
        if (authorized) {
            HttpRequest httpRequest = new HttpRequest(this);
            ImageUtils.httpRequest = httpRequest;
            ServiceFactory.create(UserService.class).init(phone, state, httpRequest);
            FileService fileService = new FileService(getApplicationContext());
            fileService.start();
            ServiceFactory.put(fileService);
        }
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    public OnRefreshListener getOnRefreshListener() {
        return this.onRefreshListener;
    }

    private void initMap() {
        // The SDK is initialized before the LocationClient is built, and the options are applied
        // before start().
        SDKInitializer.initialize(getApplicationContext());
        mLocationClient = new LocationClient(getApplicationContext());     //声明LocationClient类
        mMyLocationListener = new MyLocationListener();
        mLocationClient.registerLocationListener(mMyLocationListener);    //注册监听函数
        InitLocation();
        mLocationClient.start();
    }

    /**
     * Uses commit(), which writes synchronously, so the cleared preferences are on disk before the
     * login screen opens. NEW_TASK is needed because the activity is started from the application
     * context rather than from an activity.
     */
    public void logout() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
        xid = null;
        keys = null;
        phone = null;
        authorized = false;
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SQLTemplate.close();
    }

    //屏幕宽度
    public int getScreenWitdh() {
        return screenWitdh;
    }

    //屏幕密度
    public float getScreenDensity() {
        return displayMetrics.density;
    }

    //dp转像素
    public int dp2px(float dpValue) {
        // Adding 0.5 rounds to the nearest pixel for positive values; for example, a density of
        // 2.0 and 16 dp gives 0.5 + 32 = 32.5, which becomes 32.
        return (int) (0.5F + getScreenDensity() * dpValue);
    }

    //像素转dp
    public int px2dp(float pxValue) {
        // Rounds to the nearest dp for positive values; for example, 45 px at a density of 3.0
        // gives 15 + 0.5, which becomes 15.
        return (int) (pxValue / getScreenDensity() + 0.5f);
    }

    private void InitLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Battery_Saving);//设置定位模式
        option.setCoorType("gcj02");//返回的定位结果坐标系为gcj02
        // Requesting the address is what fills the city and province in the callback.
        option.setScanSpan(20000);//设置发起定位请求的间隔时间为20000ms
        option.setIsNeedAddress(true);
        mLocationClient.setLocOption(option);//设置locationClientOption
    }

    /**
     * 实现定位回调
     */
    public class MyLocationListener implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {
            // Each fix overwrites all the location fields. Once a fix carries both a city and a
            // province, the client is stopped, so no further updates arrive. Until then, updates
            // repeat every 20 seconds.
            city = location.getCity();
            province = location.getProvince();
            longitude = location.getLongitude();
            latitude = location.getLatitude();
            double al = location.getAltitude();
            BigDecimal b = new BigDecimal(al);
            altitude = b.doubleValue();
            if (city != null && province != null) {
                mLocationClient.stop();
            }
        }


    }

    /**
     * Returns false when there is no active network.
     */
    public boolean isConnectedOrConnecting() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        } else {
            return false;
        }
    }
}
