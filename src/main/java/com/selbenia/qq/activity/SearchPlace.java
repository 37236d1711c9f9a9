/*
 * Lets the user mark a place on a map and returns its latitude and longitude to the caller with
 * SendActivity.MAPBACK. The map opens on the location the App object last recorded; tapping the
 * keyword box opens SearchPlaceInputKey, whose result starts a city search whose hits are drawn as
 * an overlay. Tapping a hit or a map POI sets one marker and stores its coordinates in latitude
 * and longitude, which the send button returns. Both coordinates at zero mean nothing is marked,
 * so the send button refuses until a point is chosen.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.PoiOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.SearchPlaceModel;

/**
 * 地点搜索，选择
 */
public class SearchPlace extends BaseActivity implements OnGetPoiSearchResultListener,BaiduMap.OnMapClickListener,View.OnClickListener{

    private BaiduMap mBaiduMap = null;
    private PoiSearch mPoiSearch = null;
    private MapView mMapView = null;
    private Marker mMarker;
    private InfoWindow mInfoWindow;
    private TextView keyWorldsView = null;
    private Context mContext;
    /**
     * Chosen point; zero in both fields means no selection, both initially and right after a new
     * search.
     */
    private double latitude = 0.0;
    private double longitude = 0.0;
    private Button confirm;
    private ImageView back;

    /**
     * Marker icon shared by the overlay tap and the map POI tap paths.
     */
    BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.location);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_place);
        initView();
    }

    private void initView() {
        mContext = this;
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setOnMapClickListener(this);
        mPoiSearch = PoiSearch.newInstance();
        mPoiSearch.setOnGetPoiSearchResultListener(this);
        keyWorldsView = (TextView) findViewById(R.id.searchkey);
        keyWorldsView.setOnClickListener(this);
        confirm = (Button) findViewById(R.id.send);
        confirm.setOnClickListener(this);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(this);
        // Centres the map before any search, so the user starts at their own position.
        setLocation();
    }

    @Override
    protected void onPause() {
        // Map lifecycle calls are forwarded to the MapView, and onDestroy also releases the POI
        // search.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        mPoiSearch.destroy();
        super.onDestroy();
    }

    /**
     * 定位当前位置
     */
    private void setLocation() {
        // 开启定位
        App.get().getLocationClient().start(); // 重新定位
        MyLocationData locData = new MyLocationData.Builder()
                .latitude(App.get().getLatitude())
                .longitude(App.get().getLongitude()).build();
        mBaiduMap.setMyLocationData(locData);
        mBaiduMap.setMyLocationEnabled(true);
        // 定位到当前位置
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, false, null));
        // Zoom level 16, the same level used when a search result is tapped.
        MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(new LatLng(
                App.get().getLatitude(), App.get().getLongitude()), 16.0f);
        mBaiduMap.animateMapStatus(u);
    }

    /**
     * 获取地点详情后的回调
     */
    @Override
    public void onGetPoiDetailResult(PoiDetailResult result) {
    }

    /**
     * 获取检索地点结果之后的回调
     */
    @Override
    public void onGetPoiResult(PoiResult result) {
        // A null result or a not-found error shows a message; other error codes fall through and
        // are ignored.
        if (result == null
                || result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND) {
            Toast.makeText(mContext, "未找到结果", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (result.error == SearchResult.ERRORNO.NO_ERROR) {
            mBaiduMap.clear();
            // Clears the previous choice, since mBaiduMap.clear removed its marker, so the user
            // must tap a new result before sending.
            longitude = 0;
            latitude = 0;
            PoiOverlay overlay = new MyPoiOverlay(mBaiduMap);
            // The overlay receives marker taps and forwards them to onPoiClick with the hit's
            // index.
            mBaiduMap.setOnMarkerClickListener(overlay);
            overlay.setData(result);
            overlay.addToMap();
            overlay.zoomToSpan();

        }
    }

    private class MyPoiOverlay extends PoiOverlay {

        public MyPoiOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public boolean onPoiClick(int index) {
            super.onPoiClick(index);
            // The index refers to the list of hits from the last search, which supplies location
            // and address.
            PoiInfo poi = getPoiResult().getAllPoi().get(index);
            LatLng ll = poi.location;
            longitude = ll.longitude;
            latitude = ll.latitude;
            MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(ll, 16.0f);
            mBaiduMap.animateMapStatus(u);
            Toast.makeText(mContext, poi.address, Toast.LENGTH_SHORT).show();
            OverlayOptions ooA = new MarkerOptions().position(ll)
                    .icon(bdA).zIndex(9).draggable(true);
            // Only one marker exists at a time; the old one is removed before the new one is
            // added.
            if (mMarker != null) {
                mMarker.remove();
            }
            mMarker = (Marker) mBaiduMap.addOverlay(ooA);
            return true;
        }
    }

    /**
     * 接收输入的检索关键字，在所选城市内检索地点
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the input screen returned PLACEBACK with a "place" model.
        if (resultCode == SearchPlaceInputKey.PLACEBACK && data.getParcelableExtra("place") != null) {
            SearchPlaceModel sm = data.getParcelableExtra("place");
            // Searches within the model's city using its district followed by its key as one
            // keyword string.
            mPoiSearch.searchInCity((new PoiCitySearchOption()).city(sm.getCity()).keyword(sm.getDistrict() + sm.getKey()));
        }
    }

    /**
     * 地图点击事件
     */
    @Override
    public void onMapClick(LatLng point) {

    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        Toast.makeText(mContext, poi.getName(), Toast.LENGTH_SHORT).show();
        OverlayOptions ooA = new MarkerOptions().position(poi.getPosition())
                .icon(bdA).zIndex(9).draggable(true);
        if (mMarker != null) {
            mMarker.remove();
        }
        mMarker = (Marker) mBaiduMap.addOverlay(ooA);
        // Records this POI as the chosen point, replacing any result picked earlier.
        latitude = poi.getPosition().latitude;
        longitude = poi.getPosition().longitude;
        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.searchkey:
                Intent intent = new Intent(mContext, SearchPlaceInputKey.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.send:
                // Both coordinates exactly zero is treated as no selection, so the send button
                // does nothing but warn.
                if (longitude == 0 && latitude == 0) {
                    Toast.makeText(mContext, "请先标记地图", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent backintent = new Intent();
                backintent.putExtra("latitude", latitude);
                backintent.putExtra("longitude", longitude);
                setResult(SendActivity.MAPBACK, backintent);
                finish();
                break;
        }
    }
}
