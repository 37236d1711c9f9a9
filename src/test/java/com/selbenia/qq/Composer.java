package com.selbenia.qq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.selbenia.qq.activity.AlbumActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PhotoActivity;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.service.DraftService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.PathUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

/** Steps of the composer shared by the compose, draft and tag tests. */
final class Composer {
    /**
     * Mid gray, the left half of every camera photo; assertColor allows 6 per channel either way,
     * so a JPEG round trip still matches.
     */
    static final int GRAY = Color.rgb(128, 128, 128);

    /** A fresh server; the app's photo folders on this test's storage (each test has its own); no drafts. */
    static void start() throws IOException {
        // Device.start goes first: it starts the server and sets the photo folders that the draft
        // clean-up then works on.
        Device.start();
        drafts().clean();
    }

    /** The user waits: the send buttons' 5-second guard against a double tap (real time) is over. */
    static void later() throws ReflectiveOperationException {
        // A static field, so setLong takes a null receiver; 0 makes the last tap look far in the
        // past, so the next tap is not taken as a double tap.
        Field last = ImageUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    /** Runs the main looper's clock on, e.g. for the location client's next fix (every 20 s). */
    static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Taps an option of the action sheet or dialog shown last. */
    static void tapSheet(String text) {
        Device.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Hands the finished screen's result back to the screen that started it. */
    static void back(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Tab 2, then the publish panel's button of the category. */
    static SendActivity compose(MainActivity main, String category) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        shadowOf(Looper.getMainLooper()).idle();
        Device.tapText(main.getWindow().getDecorView(), category);
        return Device.next(SendActivity.class);
    }

    /** The composer's add cell, then the sheet's choice ("拍照" or "从相册选择"). */
    static void addPhoto(SendActivity send, String choice) {
        AdapterView<?> grid = send.findViewById(R.id.photogridview);
        // The add cell is always the grid's last item: with two photos in the grid it is position
        // 2.
        grid.performItemClick(null, grid.getCount() - 1, 0);
        tapSheet(choice);
    }

    /** Ticks the first n photos the album shows and goes on to the photo editor. */
    static PhotoActivity pick(int n) {
        AlbumActivity album = Device.next(AlbumActivity.class);
        // Photos are ticked in layout order; n must not exceed the photos the album shows, or
        // get(i) throws.
        List<View> photos = Device.views(album.getWindow().getDecorView(), R.id.id_index_album_item_image, new ArrayList<>());
        for (int i = 0; i < n; i++) {
            photos.get(i).performClick();
        }
        Device.tapText(album.getWindow().getDecorView(), "完成");
        return edit();
    }

    /** The photo editor, once its photos are loaded. */
    static PhotoActivity edit() {
        PhotoActivity photo = Device.next(PhotoActivity.class);
        // The counter text is empty until the editor has loaded its photos.
        Device.waitFor(() -> ((TextView) photo.findViewById(R.id.number)).length() > 0);
        return photo;
    }

    /** The editor's confirm: the photos are saved as drafts and handed to the open composer. */
    static void confirm(PhotoActivity photo, SendActivity send) {
        photo.findViewById(R.id.confirm).performClick();
        // The confirm must start the composer again, and nothing else.
        Intent intent = Device.started();
        assertEquals(SendActivity.class.getName(), intent.getComponent().getClassName());
        // The intent goes to the composer already open, through onNewIntent, instead of building a
        // second composer.
        new Instrumentation().callActivityOnNewIntent(send, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks n album photos straight into the composer. */
    static void addFromAlbum(SendActivity send, int n) {
        addPhoto(send, "从相册选择");
        confirm(pick(n), send);
    }

    /** The send button, the "everyone" sheet if it comes, and the server's reply. */
    static void send(SendActivity send) throws ReflectiveOperationException {
        // Clears the guard first, so a tap from an earlier send in the same test does not swallow
        // this one.
        later();
        send.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The sheet shows only for some posts, so it is tapped only when a dialog is up.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            tapSheet("确定");
        }
        Device.waitFor(send::isFinishing);
    }

    /** A JPEG written to the phone's storage and listed in its media store: left and right halves in two colours. */
    static String photo(String folder, String name, int width, int height, int left, int right, long time) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(left);
        // Halves split at width / 2: for 400 px wide, left covers 0 to 200 and right 200 to 400.
        canvas.drawRect(0, 0, width / 2f, height, paint);
        paint.setColor(right);
        canvas.drawRect(width / 2f, 0, width, height, paint);
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps each half close to its colour for assertColor.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        // The media store keeps this column in seconds, the test's times are in milliseconds.
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time / 1000);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /** Several camera photos of one day, gray on the left and black on the right, a minute apart. */
    static void photos(int n, LocalDate day) throws IOException {
        for (int i = 0; i < n; i++) {
            // Each photo is a minute older than the one before: i = 0 at 12:00, i = 1 at 11:59, i
            // = 2 at 11:58, so the lowest index is the newest.
            photo("DCIM/Camera", "IMG_" + day + "_" + i + ".jpg", 400, 480, GRAY, Color.BLACK, millis(day) - i * 60000L);
        }
    }

    static long millis(LocalDate day) {
        // Noon in the device's zone keeps a run of up to 720 one-minute steps back on the same
        // day.
        return day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /** Photos still waiting in the draft folder for their upload (named by the server's photo id). */
    static File[] leftover() {
        // Only .raw files with names longer than 20 characters count; other files in the folder
        // are ignored.
        File[] files = new File(FileUtiles.DRAFTPATH).listFiles((dir, name) -> name.endsWith(".raw") && name.length() > 20);
        // listFiles gives null when the folder does not exist, which counts as nothing left.
        return files == null ? new File[0] : files;
    }

    static void uploaded() {
        Device.waitFor(() -> leftover().length == 0);
    }

    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 check blue, green and red; alpha is not compared. With GRAY expected,
        // 0x858080 passes (off by 5) and 0x878080 fails (off by 7).
        for (int shift = 0; shift <= 16; shift += 8) {
            int difference = Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff));
            if (difference > 6) {
                throw new AssertionError(String.format("expected #%06x but was #%06x", expected & 0xffffff, actual & 0xffffff));
            }
        }
    }

    /** The image the server's image host serves for a photo. */
    static Bitmap served(String pid) throws IOException {
        // The image host serves at /max/, then PathUtils.to(pid), then the id itself.
        try (InputStream in = new URL(App.IMAGE_HOST + "/max/" + PathUtils.to(pid) + "/" + pid).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /** The posts that the signed-in user can see on the server (the feed's own request). */
    @SuppressWarnings("unchecked")
    static List<Post> posts() {
        // A null session sends the request as the signed-in user.
        return (List<Post>) Device.request(null, new TypeToken<List<Post>>() {}.getType(), "/post/fetchLatest");
    }

    static DraftService drafts() {
        return ServiceFactory.create(DraftService.class);
    }
}
