/*
 * Robolectric tests that tag a photo of a new post in the photo editor's mark mode and check the
 * tags on the published photo. setUp starts the server, adds an album photo with GPS data in its
 * EXIF, and signs in. Each test composes a post of a category, opens tag screens from the editor,
 * returns through back, and publishes. The place lists of GeoCoder and PoiSearch are static and
 * set by the tests, so tearDown empties them before stopping the device.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Composer.*;
import static com.selbenia.qq.Device.tapText;
import static com.selbenia.qq.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.AdapterView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PhotoActivity;
import com.selbenia.qq.activity.SearchActivity;
import com.selbenia.qq.activity.SearchPlace;
import com.selbenia.qq.activity.SearchPlaceInputKey;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.model.Baby;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TagTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        start();
        // The modified time is the epoch millis of 2023-05-01.
        String photo = photo("DCIM/Camera", "IMG_1.jpg", 400, 480, GRAY, Color.BLACK, millis(LocalDate.of(2023, 5, 1)));
        ExifInterface exif = new ExifInterface(photo);
        // EXIF GPS values are degree, minute and second rationals: 22°32'0" N and 114°3'0" E,
        // about 22.533 and 114.05.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "22/1,32/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "114/1,3/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Writes the GPS tags back into the JPEG file.
        exif.saveAttributes();
        main = Device.signIn("13800000001");
    }

    @After
    public void tearDown() {
        // Empties the static place lists, so no test inherits places set by another.
        GeoCoder.setPlaces(List.of());
        PoiSearch.setPlaces(List.of());
        Device.stop();
    }

    /** The photo editor's mark mode for one album photo of a new post of this category. */
    private PhotoActivity mark(SendActivity send) {
        addPhoto(send, "从相册选择");
        PhotoActivity photo = pick(1);
        // The editor opens in another mode; mark shows the tag fields.
        photo.findViewById(R.id.mark).performClick();
        return photo;
    }

    /** Opens a tag screen from the editor's view with this id. */
    private SearchActivity open(PhotoActivity photo, int id, String title) {
        photo.findViewById(id).performClick();
        SearchActivity search = Device.next(SearchActivity.class);
        // Each tag screen has its own title, which confirms that the right one opened.
        assertEquals(title, ((TextView) search.findViewById(R.id.title)).getText().toString());
        return search;
    }

    /** Types a new tag and keeps it with 添加, back in the editor. */
    private void add(SearchActivity search, PhotoActivity photo, String tag) {
        ((TextView) search.findViewById(R.id.search_view)).setText(tag);
        // 添加 keeps the typed text, and back returns to the editor with it.
        search.findViewById(R.id.add).performClick();
        back(search, photo);
    }

    private Photo publish(PhotoActivity photo, SendActivity send) throws Exception {
        confirm(photo, send);
        send(send);
        // Returns the first photo of the first post after publishing.
        return posts().get(0).getPhotos().get(0);
    }

    private static PoiInfo place(String name, String city, double latitude, double longitude) {
        PoiInfo place = new PoiInfo();
        place.name = name;
        place.city = city;
        // The address is city, name and 路1号, for example 杭州市咖啡馆路1号, which the map test expects as
        // the marker toast.
        place.address = city + name + "路1号";
        place.location = new LatLng(latitude, longitude);
        return place;
    }

    // J56, J57: a remark made from the typed text, a shop and a dish; the texts are cut to their limits.
    @Test
    public void tagsAFoodPhotoWithARemarkItsShopAndItsDish() throws Exception {
        SendActivity send = compose(main, "美食");
        PhotoActivity photo = mark(send);
        SearchActivity search = open(photo, R.id.remark, "添加备注");
        // A new remark screen offers five preset remarks.
        assertTrue(texts(search).contains("口味不错\n性价比高\n食材新鲜\n服务热情\n环境不错"));
        search.findViewById(R.id.add).performClick();
        assertEquals("请输入新备注", ShadowToast.getTextOfLatestToast());
        TextView text = search.findViewById(R.id.search_view);
        // Seventeen characters raise the limit toast, and the field keeps only the first 16.
        text.setText("一二三四五六七八九十一二三四五六七");
        assertEquals("不能超过16个字", ShadowToast.getTextOfLatestToast());
        assertEquals(16, text.length());
        text.setText("好吃到哭");
        AdapterView<?> list = search.findViewById(R.id.lv);
        // The last row offers to create the typed remark, prefixed with 创建新备注:.
        assertEquals("创建新备注:好吃到哭", list.getItemAtPosition(list.getCount() - 1));
        list.performItemClick(null, list.getCount() - 1, 0);
        back(search, photo);
        assertEquals("好吃到哭", ((TextView) photo.findViewById(R.id.remark)).getText().toString());

        search = open(photo, R.id.shop, "添加店铺");
        ((TextView) search.findViewById(R.id.search_view)).setText("一二三四五六七八九十一");
        assertEquals("不能超过10个字", ShadowToast.getTextOfLatestToast());
        add(search, photo, "老王家");
        add(open(photo, R.id.food, "添加菜名"), photo, "红烧肉");
        search = open(photo, R.id.shop, "添加店铺");
        list = search.findViewById(R.id.lv);
        // Reopening the shop screen lists the shop added before in its first row.
        assertEquals("老王家", list.getItemAtPosition(0));
        list.performItemClick(null, 0, 0);
        back(search, photo);
        assertEquals("老王家", ((TextView) photo.findViewById(R.id.shop_name)).getText().toString());
        assertEquals("红烧肉", ((TextView) photo.findViewById(R.id.food_name)).getText().toString());

        Photo posted = publish(photo, send);
        // The remark is published as the note, the shop as the place and the dish as the label.
        assertEquals("好吃到哭", posted.getNote());
        assertEquals("老王家", posted.getPlace());
        assertEquals("红烧肉", posted.getLabel());
    }

    // J58; a second photo reached in another mode shows its own (empty) spot in mark mode.
    @Test
    public void tagsASceneryPhotoWithItsScenicSpot() throws Exception {
        photo("DCIM/Camera", "IMG_2.jpg", 400, 480, GRAY, Color.BLACK, millis(LocalDate.of(2023, 5, 1)));
        SendActivity send = compose(main, "风景");
        addPhoto(send, "从相册选择");
        // Picks the second album photo, IMG_2.
        PhotoActivity photo = pick(2);
        photo.findViewById(R.id.mark).performClick();
        add(open(photo, R.id.view_spot, "添加景点"), photo, "西湖");
        TextView spot = photo.findViewById(R.id.view_spot_name);
        assertEquals("西湖", spot.getText().toString());
        // Clip, next and mark move to the other photo and back into mark mode, where its spot
        // shows the placeholder 景点; last returns to the tagged photo.
        for (int id : new int[]{R.id.clip, R.id.next, R.id.mark}) {
            photo.findViewById(id).performClick();
        }
        assertEquals("景点", spot.getText().toString());
        photo.findViewById(R.id.last).performClick();
        assertEquals("西湖", publish(photo, send).getPlace());
    }

    // J59, S13: two of my babies (the last one too), and J60: the city where the photo was taken.
    @Test
    public void tagsAParentingPhotoWithMyBabiesAndWhereItWasTaken() throws Exception {
        for (String name : new String[]{"大宝", "二宝", "三宝"}) {
            List<Baby> saved = new ArrayList<>();
            // Each baby is saved straight through the server with an empty bid, and the loop waits
            // for each reply before the next, so the three are saved in order.
            new HttpRequest(App.get()).post(App.HOST + "/baby/save", ImmutableMap.of("bid", "", "name", name, "birthday", "2020-01-01", "sex", 0),
                    new ObjectListener<Baby>() {
                        @Override
                        public void onResponse(Baby response) {
                            saved.add(response);
                        }
                    });
            Device.waitFor(() -> !saved.isEmpty());
        }
        SendActivity send = compose(main, "亲子");
        PhotoActivity photo = mark(send);
        SearchActivity search = open(photo, R.id.baby, "添加宝宝");
        AdapterView<?> list = search.findViewById(R.id.lv);
        Device.waitFor(() -> list.getChildCount() == 3);
        search.findViewById(R.id.confirm).performClick();
        assertEquals("请选择宝宝", ShadowToast.getTextOfLatestToast());
        // Taps rows 0, 2 and 1. The third tap hits the two-baby limit, which leaves 大宝 and 三宝.
        for (int row : new int[]{0, 2, 1}) {
            list.performItemClick(list.getChildAt(row), row, row);
            Device.waitFor(() -> true);
        }
        assertEquals("最多只能选两个宝宝", ShadowToast.getTextOfLatestToast());
        search.findViewById(R.id.confirm).performClick();
        back(search, photo);
        assertEquals("大宝,三宝", ((TextView) photo.findViewById(R.id.baby_name)).getText().toString());

        TextView where = photo.findViewById(R.id.place_name);
        photo.findViewById(R.id.place).performClick();
        // With no places set, looking up the photo's location fails.
        Device.waitForToast("获取不到位置");
        GeoCoder.setPlaces(List.of(place("市民中心", "深圳市", 22.54, 114.06), place("天安门", "北京市", 39.9, 116.4)));
        photo.findViewById(R.id.place).performClick();
        // A second tap while the lookup runs only gets the in-progress toast.
        photo.findViewById(R.id.place).performClick();
        assertEquals("正在查询照片地址，请稍候", ShadowToast.getTextOfLatestToast());
        // 深圳市 is the listed place next to the photo's EXIF coordinates.
        Device.waitFor(() -> where.getText().toString().equals("深圳市"));
        // Tapping place again hides the city and shows 显示位置; tapping once more looks it up again.
        photo.findViewById(R.id.place).performClick();
        assertEquals("显示位置", where.getText().toString());
        photo.findViewById(R.id.place).performClick();
        Device.waitFor(() -> where.getText().toString().equals("深圳市"));

        Photo posted = publish(photo, send);
        // The babies are published as the label and the city as the place.
        assertEquals("大宝,三宝", posted.getLabel());
        assertEquals("深圳市", posted.getPlace());
    }

    // J61, S1: a place searched and marked on the map is shown on the composer and posted.
    @Test
    public void picksAPlaceOnTheMapForThePost() throws Exception {
        List<PoiInfo> places = List.of(place("咖啡馆", "杭州市", 30.26, 120.17), place("咖啡店", "上海市", 31.23, 121.47));
        // The same two places serve both the keyword search and the geocoder.
        PoiSearch.setPlaces(places);
        GeoCoder.setPlaces(places);
        SendActivity send = compose(main, "分享");
        ((TextView) send.findViewById(R.id.content)).setText("喝咖啡");
        tapText(send.getWindow().getDecorView(), "地图选点");
        SearchPlace map = Device.next(SearchPlace.class);
        map.findViewById(R.id.send).performClick();
        assertEquals("请先标记地图", ShadowToast.getTextOfLatestToast());

        // 奶茶 finds nothing; 咖啡 with 杭州市 as the city finds a place.
        for (String key : new String[]{"奶茶", "咖啡"}) {
            map.findViewById(R.id.searchkey).performClick();
            SearchPlaceInputKey input = Device.next(SearchPlaceInputKey.class);
            ((TextView) input.findViewById(R.id.key)).setText(key);
            ((TextView) input.findViewById(R.id.city)).setText("杭州市");
            input.findViewById(R.id.confirm).performClick();
            back(input, map);
            if (key.equals("奶茶")) {
                assertEquals("未找到结果", ShadowToast.getTextOfLatestToast());
            }
        }
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        List<Overlay> markers = baiduMap.getOverlays();
        // Both places contain 咖啡, but only one is in 杭州市, so one marker is expected.
        assertEquals(1, markers.size());
        baiduMap.tapMarker((Marker) markers.get(0));
        assertEquals("杭州市咖啡馆路1号", ShadowToast.getTextOfLatestToast());
        map.findViewById(R.id.send).performClick();
        back(map, send);
        Device.waitFor(() -> true);
        // The city of the marked place is shown on the composer and published as the post's place.
        assertEquals("杭州市", ((TextView) send.findViewById(R.id.myplace)).getText().toString());
        send(send);
        assertEquals("杭州市", posts().get(0).getPlace());
    }
}
