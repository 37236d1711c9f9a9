/*
 * Robolectric tests drive the post composer through its screens: signing in, picking a category,
 * adding photos from the album or camera, editing, reordering, adding a place and sending. They
 * then check toasts, the stored posts and the images the server returns. setUp prepares the device
 * and a second contact, and tearDown clears the static location and stops the device, so no test
 * sees state left by another. Camera behaviour is faked by a custom shadow and by calling the
 * camera's JPEG callback reflectively. Album decoding threads are counted from the JVM's live
 * threads.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Composer.*;
import static com.selbenia.qq.Device.started;
import static com.selbenia.qq.Device.switchUser;
import static com.selbenia.qq.Device.tapText;
import static com.selbenia.qq.Device.texts;
import static com.selbenia.qq.Device.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.view.DragEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.selbenia.qq.activity.AlbumActivity;
import com.selbenia.qq.activity.DragPhotoActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PhotoActivity;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.activity.TakePhotoActivity;
import com.selbenia.qq.adapter.AlbumAdapter;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.ImageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeTest {

    @Before
    public void setUp() throws Exception {
        start();
        // This second number is the account that switchUser later signs into, to read posts as a
        // contact of the first user.
        Device.addContact("Bob", "13800000002");
    }

    @After
    public void tearDown() {
        // LocationClient holds the location statically, so it is reset here; otherwise a location
        // set by one test would reach the next.
        LocationClient.setLocation(null);
        Device.stop();
    }

    // J16 in every category, B3: the photos go up the socket, the posts are committed and reach the contact.
    @Test
    public void publishesInEachCategoryAndTheContactSeesThePostsWithTheirPhotos() throws Exception {
        // Four photos on one day are enough for every row below, since the photo counts in the
        // table add up to 2+1+1 = 4.
        photos(4, LocalDate.of(2023, 5, 1));
        MainActivity main = Device.signIn("13800000001");
        // Each row holds the category title, the hint expected in the empty content box, and how
        // many album photos to attach, where "0" means text only.
        String[][] categories = {{"美食", "分享味蕾的快乐…", "2"}, {"风景", "描绘不可错过的风景…", "1"},
                {"亲子", "记录宝宝成长的里程碑…", "1"}, {"分享", "与好友分享新鲜事…", "0"}, {"活动", "发起一个活动吧…", "0"}};
        for (String[] category : categories) {
            SendActivity send = compose(main, category[0]);
            assertEquals(category[0], ((TextView) send.findViewById(R.id.title)).getText().toString());
            assertEquals(category[1], ((TextView) send.findViewById(R.id.content)).getHint().toString());
            ((TextView) send.findViewById(R.id.content)).setText(category[0] + "的新鲜事");
            if (!category[2].equals("0")) {
                addFromAlbum(send, Integer.parseInt(category[2]));
            }
            send(send);
            // The coin reward toast is checked only after the first post, the food one.
            if (category[0].equals("美食")) {
                assertEquals("恭喜您，今天第一次发布高质量内容获得金币20", ShadowToast.getTextOfLatestToast());
            }
        }
        uploaded();

        MainActivity bob = switchUser("13800000002");
        // Waiting until the last category's text shows in the contact's feed ensures all five
        // posts have arrived before the stored posts are read.
        Device.waitFor(() -> texts(bob).contains("活动的新鲜事"));
        List<Post> posts = posts();
        assertEquals(5, posts.size());
        for (int i = 0; i < 5; i++) {
            // Posts come back newest first, so index 0 is the last row sent (活动) and index 4 the
            // first (美食); hence categories[4 - i].
            assertEquals(categories[4 - i][0] + "的新鲜事", posts.get(i).getContent());
        }
        Post food = posts.get(4);
        assertEquals(2, food.getPhotos().size());
        // The sample points x=100 and x=300 fall in the left and right halves of the served image,
        // which must come back GRAY and black.
        Bitmap image = served(food.getPhotos().get(1).getPid());
        assertColor(GRAY, image.getPixel(100, 200));
        assertColor(Color.BLACK, image.getPixel(300, 200));
    }

    @Test
    public void composerNamesEachMistake() throws Exception {
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "美食");
        // An empty box and a box of only spaces both give the empty-content toast, so
        // whitespace-only text must count as empty.
        send.findViewById(R.id.send).performClick();
        assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) send.findViewById(R.id.content)).setText("  ");
        send.findViewById(R.id.send).performClick();
        assertEquals("分享内容不能为空", ShadowToast.getTextOfLatestToast());
        ((TextView) send.findViewById(R.id.content)).setText("只有字");
        send.findViewById(R.id.send).performClick();
        // With text but no photo, the 美食 category refuses and asks for at least one picture.
        assertEquals("至少发布一张图片", ShadowToast.getTextOfLatestToast());

        // In 分享 text alone is allowed, but sending first asks through a sheet, and cancelling it
        // must leave the composer open.
        send = compose(main, "分享");
        ((TextView) send.findViewById(R.id.content)).setText("只有字");
        send.findViewById(R.id.send).performClick();
        tapSheet("取消");
        assertFalse(send.isFinishing());
        // With the server stopped, confirming the sheet must end in the communication-failure
        // toast, and the composer stays open so the user can retry.
        Device.server.stop();
        later();
        send.findViewById(R.id.send).performClick();
        tapSheet("确定");
        Device.waitForToast("通讯失败，请稍后再试");
        assertFalse(send.isFinishing());
    }

    // J17 with the phone's camera; B4: the photo carries the location fix; S6: a shot after switching to the front camera.
    @Test
    public void takesPhotosWithTheCamera() throws Exception {
        BDLocation fix = new BDLocation();
        fix.setProvince("广东省");
        fix.setCity("深圳市");
        fix.setLatitude(22.54);
        fix.setLongitude(114.06);
        // The location is set before sign-in so it is in place when the photo is taken; the rear
        // photo below must carry its latitude and longitude.
        LocationClient.setLocation(fix);
        MainActivity main = Device.signIn("13800000001");
        idle(20);
        SendActivity send = compose(main, "分享");
        addPhoto(send, "拍照");
        // The camera feature is still off here, so the camera screen answers with the no-camera
        // toast; the feature is turned on only afterwards.
        Device.next(TakePhotoActivity.class);
        assertEquals("无相机", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Rear camera first, then front. Each pass builds a fresh TakePhotoActivity, waits for the
        // shutter to be enabled, shoots, confirms the edit and destroys the activity, so the
        // second pass starts with a new camera.
        for (boolean front : new boolean[]{false, true}) {
            addPhoto(send, "拍照");
            ActivityController<TakePhotoActivity> camera = Robolectric.buildActivity(TakePhotoActivity.class, started()).setup();
            View shutter = camera.get().findViewById(R.id.takephoto);
            Device.waitFor(shutter::isEnabled);
            if (front) {
                camera.get().findViewById(R.id.switch_camera).performClick();
            }
            shutter.performClick();
            // An 800x600 JPEG, red on the left half and blue on the right, is handed to the
            // picture callback.
            shoot(800, 600, Color.RED, Color.BLUE);
            confirm(edit(), send);
            camera.pause().stop().destroy();
        }
        AdapterView<?> grid = send.findViewById(R.id.photogridview);
        PhotoModel rear = (PhotoModel) grid.getItemAtPosition(0);
        assertEquals(22.54, Double.parseDouble(rear.getLatitude()), 1e-9);
        assertEquals(114.06, Double.parseDouble(rear.getLogitude()), 1e-9);
        // The saved cut is 600x600. At x=300, y=20 is red and y=580 is blue, so the rear shot's
        // left half has turned to the top and its right half to the bottom.
        Bitmap back = BitmapFactory.decodeFile(rear.getCutPhotoPath());
        assertEquals(600, back.getWidth());
        assertEquals(600, back.getHeight());
        assertColor(Color.RED, back.getPixel(300, 20));
        assertColor(Color.BLUE, back.getPixel(300, 580));
        // The front shot has the colours the other way round, blue on top and red below, so it is
        // turned the opposite way to the rear one.
        Bitmap selfie = BitmapFactory.decodeFile(((PhotoModel) grid.getItemAtPosition(1)).getCutPhotoPath());
        assertColor(Color.BLUE, selfie.getPixel(300, 20));
        assertColor(Color.RED, selfie.getPixel(300, 580));
    }

    // A camera held by another app: one that won't open, and one that opens but can't be set up, is named and let go.
    @Test
    @Config(shadows = BusyCamera.class)
    public void saysSoWhenTheCameraIsBusy() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SendActivity send = compose(Device.signIn("13800000001"), "分享");
        // Two cases. Either open throws and no camera exists, or open succeeds and setParameters
        // throws. Both must close the screen with the permission toast.
        for (boolean opens : new boolean[]{false, true}) {
            // The static fields persist across passes, so opened is cleared to make the release
            // check see only this pass's camera.
            BusyCamera.opened = null;
            BusyCamera.opens = opens;
            addPhoto(send, "拍照");
            TakePhotoActivity camera = Device.next(TakePhotoActivity.class);
            Device.waitFor(camera::isFinishing);
            assertEquals("无法获取摄像头，请检查是否已经打开摄像头权限", ShadowToast.getTextOfLatestToast());
            // The check is false when open failed and opened stayed null; when open succeeded, it
            // is true only if the camera was released.
            assertEquals(opens, BusyCamera.opened != null && shadowOf(BusyCamera.opened).isReleased());
        }
    }

    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        static boolean opens;
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            if (!opens) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Delegating to the stock shadow returns a shadowed Camera whose released state the
            // test can query.
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            throw new RuntimeException("setParameters failed");
        }
    }

    /** Hands the camera's picture callback a JPEG, as the camera does after the shutter. */
    private static void shoot(int width, int height, int left, int right) throws Exception {
        // The camera field is read with a null receiver, so it is static. The activity must
        // already have opened it, which the caller's wait for the enabled shutter ensures.
        Field open = TakePhotoActivity.class.getDeclaredField("camera");
        open.setAccessible(true);
        Camera camera = (Camera) open.get(null);
        // mJpegCallback is the private Camera field holding the JPEG callback, so shoot must run
        // after the shutter click has set it.
        Field callback = Camera.class.getDeclaredField("mJpegCallback");
        callback.setAccessible(true);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns left of width/2 get the left colour and the rest the right; for a width
                // of 800 that is x 0..399 against 400..799.
                bitmap.setPixel(x, y, x < width / 2 ? left : right);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        ((Camera.PictureCallback) callback.get(camera)).onPictureTaken(jpeg.toByteArray(), camera);
    }

    // J18, S15: days newest first across a new year; the tenth tick is refused.
    @Test
    @Config(qualifiers = "h2000dp")
    public void picksUpToNinePhotosFromTheAlbumByDay() throws Exception {
        // Twelve files are created over three dates and three folders, but the album is expected
        // to show 11 thumbnails under four day headers, with 2019-12-31 appearing twice.
        photos(4, LocalDate.of(2020, 1, 1));
        photos(4, LocalDate.of(2019, 12, 31));
        photos(2, LocalDate.of(2019, 12, 30));
        photo("Pictures", "saved.jpg", 400, 400, GRAY, Color.WHITE, millis(LocalDate.of(2019, 12, 31)));
        photo("DCIM/Camera", "small.jpg", 200, 200, GRAY, Color.WHITE, millis(LocalDate.of(2020, 1, 1)));
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "风景");
        addPhoto(send, "从相册选择");
        AlbumActivity album = Device.next(AlbumActivity.class);
        View screen = album.getWindow().getDecorView();
        List<String> days = new ArrayList<>();
        for (View day : views(screen, R.id.date, new ArrayList<>())) {
            days.add(((TextView) day).getText().toString());
        }
        assertEquals(List.of("2020-01-01", "2019-12-31", "2019-12-30", "2019-12-31"), days);
        List<View> photos = views(screen, R.id.id_index_album_item_image, new ArrayList<>());
        assertEquals(11, photos.size());
        // Clicking all 11 ticks the first nine; the tenth and eleventh clicks are refused, so the
        // counter stops at 9 and the last tick stays hidden.
        for (View photo : photos) {
            photo.performClick();
        }
        assertEquals("9", ((TextView) album.findViewById(R.id.photo_number)).getText().toString());
        List<View> ticks = views(screen, R.id.yes, new ArrayList<>());
        assertEquals(View.GONE, ticks.get(10).getVisibility());
        // Unticking the first photo frees a slot, so the eleventh can now be ticked, and the count
        // is back at 9.
        photos.get(0).performClick();
        assertEquals("8", ((TextView) album.findViewById(R.id.photo_number)).getText().toString());
        photos.get(10).performClick();
        assertEquals(View.VISIBLE, ticks.get(10).getVisibility());
        tapText(screen, "完成");
        PhotoActivity photo = edit();
        // The editor opens on the first of the nine picks.
        assertEquals("1/9", ((TextView) photo.findViewById(R.id.number)).getText().toString());
        confirm(photo, send);
        AdapterView<?> grid = send.findViewById(R.id.photogridview);
        assertEquals(9, grid.getCount());
        // The ninth photo in the composer is the one ticked last, the eleventh thumbnail, and its
        // cut is expected 400 wide.
        assertEquals(400, BitmapFactory.decodeFile(((PhotoModel) grid.getItemAtPosition(8)).getCutPhotoPath()).getWidth());
    }

    /**
     * Counts live JVM threads that are AlbumAdapter.AsyncImage instances. Compared with a count
     * taken earlier, it shows whether an album's decoders have ended.
     */
    private static long decoders() {
        return Thread.getAllStackTraces().keySet().stream().filter(AlbumAdapter.AsyncImage.class::isInstance).count();
    }

    // J18: every thumbnail of a day of 72 photos comes; the album's decoding threads end when it closes.
    @Test
    @Config(qualifiers = "h2000dp")
    public void showsEveryPhotoOfABigDayAndClosesCleanly() throws Exception {
        photos(72, LocalDate.of(2023, 5, 1));
        MainActivity main = Device.signIn("13800000001");
        addPhoto(compose(main, "风景"), "从相册选择");
        // The baseline is taken before this album is built, so decoders already running elsewhere
        // don't count against it.
        long before = decoders();
        ActivityController<AlbumActivity> album = Robolectric.buildActivity(AlbumActivity.class, started()).setup();
        List<View> photos = views(album.get().getWindow().getDecorView(), R.id.id_index_album_item_image, new ArrayList<>());
        assertEquals(72, photos.size());
        // A thumbnail still showing the placeholder bitmap from ImageUtils.getNullMin has not been
        // decoded; the wait ends once none of the 72 shows it.
        Device.waitFor(() -> photos.stream().noneMatch(photo ->
                ((BitmapDrawable) ((ImageView) photo).getDrawable()).getBitmap() == ImageUtils.getNullMin()));
        // Taking the album through pause, stop and destroy must end all its decoding threads,
        // bringing the count back to the baseline.
        album.pause().stop().destroy();
        Device.waitFor(() -> decoders() == before);
    }

    // J19: the first photo mirrored and toned ("烛光", green 128 -> 178), the second turned; both cut square.
    @Test
    public void editsThePhotosAndReturnsThemToTheComposer() throws Exception {
        photos(2, LocalDate.of(2023, 5, 1));
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "美食");
        addPhoto(send, "从相册选择");
        PhotoActivity photo = pick(2);
        // On the first photo: mirror it, open the filters and pick the one at position 1.
        photo.findViewById(R.id.reverse).performClick();
        photo.findViewById(R.id.filter).performClick();
        AdapterView<?> filters = photo.findViewById(R.id.filterListView);
        filters.performItemClick(null, 1, 1);
        // next moves to the second photo; the later next wraps back to 1/2.
        photo.findViewById(R.id.next).performClick();
        assertEquals("2/2", ((TextView) photo.findViewById(R.id.number)).getText().toString());
        // Clip, then rotate, the second photo before returning to the first.
        photo.findViewById(R.id.clip).performClick();
        photo.findViewById(R.id.rotate).performClick();
        photo.findViewById(R.id.next).performClick();
        assertEquals("1/2", ((TextView) photo.findViewById(R.id.number)).getText().toString());
        confirm(photo, send);

        AdapterView<?> grid = send.findViewById(R.id.photogridview);
        Bitmap toned = BitmapFactory.decodeFile(((PhotoModel) grid.getItemAtPosition(0)).getCutPhotoPath());
        assertEquals(400, toned.getWidth());
        assertEquals(400, toned.getHeight());
        // Mirroring swaps the halves, so black is now at x=100, and the toned sample is at x=300.
        assertColor(Color.BLACK, toned.getPixel(100, 200));
        assertColor(Color.rgb(128, 178, 128), toned.getPixel(300, 200));
        Bitmap turned = BitmapFactory.decodeFile(((PhotoModel) grid.getItemAtPosition(1)).getCutPhotoPath());
        assertEquals(400, turned.getHeight());
        // The rotation moves the halves from left and right to top and bottom: GRAY at y=100 and
        // black at y=300.
        assertColor(GRAY, turned.getPixel(200, 100));
        assertColor(Color.BLACK, turned.getPixel(200, 300));
    }

    // J20, B4: the city of the location fix goes on the post.
    @Test
    public void showsMyCityOnThePost() throws Exception {
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "分享");
        TextView place = send.findViewById(R.id.myplace);
        place.performClick();
        // With no location yet, tapping the place reports that none can be found.
        assertEquals("获取不到位置", ShadowToast.getTextOfLatestToast());
        BDLocation fix = new BDLocation();
        fix.setProvince("内蒙古自治区");
        fix.setCity("呼和浩特市");
        LocationClient.setLocation(fix);
        idle(20);
        // Tapping with a location shows the first 8 characters of province plus city and "...".
        // The full text 内蒙古自治区呼和浩特市 has 11 characters, so the label becomes 内蒙古自治区呼和....
        place.performClick();
        assertEquals("内蒙古自治区呼和...", place.getText().toString());
        // A second tap hides the place again, and the third turns it back on before sending; the
        // post stores the full, uncut text.
        place.performClick();
        assertEquals("显示位置", place.getText().toString());
        place.performClick();
        ((TextView) send.findViewById(R.id.content)).setText("草原");
        send(send);
        assertEquals("内蒙古自治区呼和浩特市", posts().get(0).getPlace());
    }

    // J21: a photo dragged from the first cell to the last.
    @Test
    public void reordersThePhotos() throws Exception {
        photos(3, LocalDate.of(2023, 5, 1));
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "亲子");
        addFromAlbum(send, 3);
        AdapterView<?> grid = send.findViewById(R.id.photogridview);
        List<String> before = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            before.add(((PhotoModel) grid.getItemAtPosition(i)).getPid());
        }
        // A long press on the first photo cell opens the drag screen.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        DragPhotoActivity drag = Device.next(DragPhotoActivity.class);
        Device.waitFor(() -> true);
        AdapterView<?> photos = drag.findViewById(R.id.photo_grid);
        // In the drag screen, a long press on cell 0 starts the drag. Started, location and ended
        // events are then dispatched 5 pixels inside the third cell, dropping the first photo
        // there.
        photos.getOnItemLongClickListener().onItemLongClick(photos, photos.getChildAt(0), 0, 0);
        View last = photos.getChildAt(2);
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DRAG_ENDED}) {
            photos.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setX(last.getLeft() + 5).setY(last.getTop() + 5).build());
        }
        Device.waitFor(() -> true);
        drag.findViewById(R.id.confirm).performClick();
        back(drag, send);
        // The grid holds 4 items although 3 photos were added, and only the first three are
        // checked. After the drop, their original order 0,1,2 reads 1,2,0.
        assertEquals(4, grid.getCount());
        assertEquals(before.get(1), ((PhotoModel) grid.getItemAtPosition(0)).getPid());
        assertEquals(before.get(2), ((PhotoModel) grid.getItemAtPosition(1)).getPid());
        assertEquals(before.get(0), ((PhotoModel) grid.getItemAtPosition(2)).getPid());
    }

    // B3, S8: a photo whose upload failed is sent when the user signs in again.
    @Test
    public void anInterruptedUploadIsSentAtTheNextSignIn() throws Exception {
        photos(1, LocalDate.of(2023, 5, 1));
        // File_PORT is static, so the old value is saved and restored below; pointing it one past
        // the server's HTTP port makes this upload fail.
        int port = App.File_PORT;
        App.File_PORT = Device.server.httpPort() + 1;
        MainActivity main = Device.signIn("13800000001");
        SendActivity send = compose(main, "风景");
        addFromAlbum(send, 1);
        send(send);
        // The FileService log line that the upload pass ended is awaited. Exactly one .raw file
        // then remains, named after the photo's pid, and it matches the photo on the stored post.
        Device.waitFor(() -> ShadowLog.getLogsForTag("FileService").stream().anyMatch(log -> log.msg.equals("全部上传完成")));
        assertEquals(1, leftover().length);
        String pid = leftover()[0].getName().replace(".raw", "");
        assertEquals(pid, posts().get(0).getPhotos().get(0).getPid());

        App.File_PORT = port;
        // With the right port restored, signing in again sends the leftover, after which the
        // server returns it with black on the right.
        switchUser("13800000001");
        uploaded();
        assertColor(Color.BLACK, served(pid).getPixel(300, 200));
    }
}
