/*
 * Robolectric tests that drive the settings screen of a signed-in user and the screens it opens:
 * the babies list and its editor, the avatar album and clip screen, feedback, the about page,
 * store rating, the app-lock password and logout. Each test signs in as ME and opens settings
 * through helpers shared with other tests. Robolectric does not pass activity results between
 * screens, so the tests deliver each finished screen's result by hand with receiveResult.
 * Assertions read the "config" shared preferences and the intents the application records as
 * started. The photo tests add their pictures to MediaStore before the album is opened.
 */
package com.selbenia.qq;

import static com.selbenia.qq.CoinsTest.settings;
import static com.selbenia.qq.CoinsTest.tap;
import static com.selbenia.qq.Device.texts;
import static com.selbenia.qq.Device.type;
import static com.selbenia.qq.Device.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TabHost;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import com.selbenia.qq.activity.AboutUsActivity;
import com.selbenia.qq.activity.AdviceActivity;
import com.selbenia.qq.activity.AlbumActivity;
import com.selbenia.qq.activity.ClipAvatarActivity;
import com.selbenia.qq.activity.BabyActivity;
import com.selbenia.qq.activity.BabyEditActivity;
import com.selbenia.qq.activity.LoginActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.SelfPasswordActivity;
import com.selbenia.qq.activity.SettingsActivity;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.utils.FileUtiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Phone number of the signed-in user; the avatar test also expects the avatar file to be named
     * after it under FileUtiles.AVAPATH.
     */
    private static final String ME = "13800000001";

    /**
     * Called with no contacts, unlike SignInTest, which passes name and number pairs.
     */
    @Rule
    public final TestRule phone = Device.phone();

    /**
     * Mode 0 is MODE_PRIVATE. The tests read "state" and "self_password" from these preferences
     * and expect them all to be gone after logout.
     */
    private static SharedPreferences config() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("config", 0);
    }

    /**
     * Takes the next recorded intent off the application shadow's queue, so each intent is seen
     * once; null means no activity was started since the last call.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    // J55
    @Test
    public void addsAndEditsMyBabies() {
        SettingsActivity settings = settings(Device.signIn(ME));
        settings.findViewById(R.id.baby_layout).performClick();
        BabyActivity babies = Device.next(BabyActivity.class);
        AdapterView<?> list = babies.findViewById(R.id.babyList);
        // The count is only checked once the latest dialog has closed, so a list that is still
        // loading cannot pass as an empty one.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, list.getCount());

        // The month is zero-based, as in DatePickerDialog.updateDate: 5 is June, so the row shows
        // 2014-06-01, and 0 on the next line gives 2016-01-09.
        saveBaby(babies, null, "豆豆", 2014, 5, 1, false);
        saveBaby(babies, null, "朵朵", 2016, 0, 9, true);
        Device.waitFor(() -> list.getChildCount() == 2);
        // texts joins the shown strings with newlines, so this checks both the order of the rows
        // and each name followed by its birthday.
        assertTrue(texts(babies), texts(babies).contains("豆豆\n2014-06-01\n朵朵\n2016-01-09\n"));

        // Edits the row shown as 朵朵: renames it and moves the day from 9 to 10. The count still
        // being 2 afterwards shows that the existing baby was replaced, not added again.
        saveBaby(babies, "朵朵", "朵朵儿", 2016, 0, 10, true);
        Device.waitFor(() -> texts(babies).contains("豆豆\n2014-06-01\n朵朵儿\n2016-01-10\n"));
        assertEquals(2, list.getCount());
    }

    /** Adds a baby, or edits the one shown as name, through BabyEditActivity, and hands its result back. */
    private static void saveBaby(BabyActivity babies, String name, String newName, int year, int month, int day, boolean girl) {
        // A null name takes the add path through the add button; otherwise the row with that text
        // is tapped to edit it.
        if (name == null) {
            babies.findViewById(R.id.add).performClick();
        } else {
            tap(babies.findViewById(R.id.babyList), name);
        }
        BabyEditActivity edit = Device.next(BabyEditActivity.class);
        // On edit the screen title changes and the name field starts with the current name; on add
        // the name field starts empty.
        assertEquals(name == null ? "添加宝宝" : "编辑宝宝", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        assertEquals(name == null ? "" : name, ((TextView) edit.findViewById(R.id.name)).getText().toString());
        // The empty-field checks are only exercised when adding. An edited baby already has a name
        // and a birthday, so confirming would save at once.
        if (name == null) {
            edit.findViewById(R.id.confirm).performClick();
            waitForToast("宝宝名字不能为空");
        }
        type(edit, R.id.name, newName);
        if (name == null) {
            edit.findViewById(R.id.confirm).performClick();
            waitForToast("请选择宝宝生日");
        }
        edit.findViewById(R.id.birthday).performClick();
        // The birthday field opens a DatePickerDialog, found as the latest dialog; its positive
        // button commits the date.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition is already true, so this call is made only for its side effect before the
        // sex is chosen.
        Device.waitFor(() -> true);
        edit.findViewById(girl ? R.id.sex_female : R.id.sex_male).performClick();
        // Clears the toasts recorded so far, so the save toast waited for next can only have been
        // shown by this confirm.
        ShadowToast.reset();
        edit.findViewById(R.id.confirm).performClick();
        waitForToast("保存成功");
        // The editor is expected to finish with result code 20 on a successful save.
        assertEquals(20, shadowOf(edit).getResultCode());
        // Hands the result to the list screen by hand, using the editor's own intent as the
        // request. The caller's waits for the updated list rely on this delivery.
        shadowOf(babies).receiveResult(edit.getIntent(), 20, shadowOf(edit).getResultIntent());
    }

    // J62, and S14: the first photo picked is left in the clip screen, the second one becomes the avatar
    @Test
    public void changesMyAvatarToThePhotoPickedLast() throws Exception {
        // Photos go under the app's external files directory in DCIM/Camera.
        File camera = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera");
        // The modified time is in seconds, as MediaStore's DATE_MODIFIED expects; the first photo
        // is 60 seconds newer than the second.
        String first = photo(camera, "first.jpg", 1700000060);
        // the second photo is named so that a set of both paths lists the first one first
        String second = null;
        // A HashSet's iteration order follows the hash codes, so the loop tries second0.jpg,
        // second1.jpg and so on until a set of the two paths yields the first path first. The
        // initial null forces at least one try.
        for (int i = 0; second == null || !new HashSet<>(Arrays.asList(first, second)).iterator().next().equals(first); i++) {
            second = new File(camera, "second" + i + ".jpg").getPath();
        }
        // Only the file named by the loop is written, with the older time.
        photo(camera, new File(second).getName(), 1700000000);
        List<View> photos = new ArrayList<>();
        AlbumActivity album = album(Device.signIn(ME), photos);
        // The first pick is cancelled and the second is confirmed. clipped shows which path each
        // clip screen was opened with.
        ClipAvatarActivity clip = pick(photos.get(0));
        assertEquals(first, clipped(clip));
        clip.findViewById(R.id.cancel).performClick();
        clip = pick(photos.get(1));
        assertEquals(second, clipped(clip));
        clip.findViewById(R.id.confirm).performClick();
        Device.waitFor(clip::isFinishing);

        // Confirming the clip closes the album too. The saved "state" becomes 2, whereas the
        // offline test leaves it at 1.
        assertTrue(album.isFinishing());
        assertEquals(2, config().getInt("state", 0));
        assertTrue(new File(FileUtiles.AVAPATH + ME).exists());
    }

    @Test
    public void avatarUploadOfflineSaysSo() throws Exception {
        photo(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "DCIM/Camera"), "photo.jpg", 1700000000);
        List<View> photos = new ArrayList<>();
        album(Device.signIn(ME), photos);
        ClipAvatarActivity clip = pick(photos.get(0));
        ConnectivityManager connectivity = (ConnectivityManager) clip.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the connectivity shadow reports no connection for the
        // upload that follows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clip.findViewById(R.id.confirm).performClick();
        waitForToast("通讯错误，请稍后再试");
        // A failed upload keeps the clip screen open with confirm usable again, and "state" stays
        // 1.
        assertFalse(clip.isFinishing());
        assertTrue(clip.findViewById(R.id.confirm).isEnabled());
        assertEquals(1, config().getInt("state", 0));
    }

    /** Opens the album from my avatar on tab 4 and lists its photos. */
    private static AlbumActivity album(MainActivity main, List<View> photos) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // The condition is already true, so this call is made only for its side effect, letting
        // the tab switch settle before the fragment is looked up.
        Device.waitFor(() -> true);
        // The fragment tagged "home" is the one shown on tab 4.
        View home = main.getSupportFragmentManager().findFragmentByTag("home").getView();
        Device.waitFor(() -> home.findViewById(R.id.avatar) != null);
        home.findViewById(R.id.avatar).performClick();
        // Tapping the avatar opens a dialog, and its album entry is chosen by its text.
        Device.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        AlbumActivity album = Device.next(AlbumActivity.class);
        // Each attempt refills photos with the album's item image views, so the caller's list
        // holds the views from the attempt that ended the wait.
        Device.waitFor(() -> !find(album.getWindow().getDecorView(), R.id.id_index_album_item_image, photos).isEmpty());
        return album;
    }

    private static ClipAvatarActivity pick(View photo) {
        photo.performClick();
        ClipAvatarActivity clip = Device.next(ClipAvatarActivity.class);
        // An enabled confirm button is taken as the sign that the clip screen has finished loading
        // the photo.
        Device.waitFor(() -> clip.findViewById(R.id.confirm).isEnabled());
        return clip;
    }

    /** The photo that the clip screen shows. */
    private static String clipped(ClipAvatarActivity clip) {
        // The clip screen receives its photo as the first PhotoModel of the "photoModelList"
        // extra; its cut path is compared with the file path.
        return clip.getIntent().<PhotoModel>getParcelableArrayListExtra("photoModelList").get(0).getCutPhotoPath();
    }

    /**
     * Writes a 400 by 400 JPEG at quality 90, then registers it in MediaStore with its path, type,
     * size and modified time, so the album can list it. Returns the file path.
     */
    private static String photo(File dir, String name, long modified) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.WIDTH, 400);
        values.put(MediaStore.Images.Media.HEIGHT, 400);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /**
     * Empties the list before each search, so repeated calls made by a wait do not leave views
     * from earlier calls.
     */
    private static List<View> find(View view, int id, List<View> found) {
        found.clear();
        return Device.views(view, id, found);
    }

    // J55, J64 offline
    @Test
    public void babiesAndFeedbackSayWhenTheyCannotReachTheServer() {
        SettingsActivity settings = settings(Device.signIn(ME));
        ConnectivityManager connectivity = (ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switches to offline before any server call, so both the baby list and feedback fail.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        settings.findViewById(R.id.baby_layout).performClick();
        BabyActivity babies = Device.next(BabyActivity.class);
        // The list load fails with a toast, and its dialog must not be left showing.
        waitForToast("通讯失败，请稍后再试");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowToast.reset();
        babies.findViewById(R.id.add).performClick();
        BabyEditActivity edit = Device.next(BabyEditActivity.class);
        type(edit, R.id.name, "豆豆");
        ((TextView) edit.findViewById(R.id.birthday)).setText("2014-06-01");
        edit.findViewById(R.id.confirm).performClick();
        waitForToast("通讯失败，请稍后再试");
        // After the failure, confirm is enabled again so the user can retry.
        assertTrue(edit.findViewById(R.id.confirm).isEnabled());

        ShadowToast.reset();
        settings.findViewById(R.id.advice_layout).performClick();
        AdviceActivity advice = Device.next(AdviceActivity.class);
        type(advice, R.id.advice, "希望能按城市筛选动态");
        advice.findViewById(R.id.confirm).performClick();
        waitForToast("通讯失败，请稍后再试");
        assertFalse(advice.isFinishing());
    }

    // J64
    @Test
    public void sendsFeedbackButNotABlankOne() {
        SettingsActivity settings = settings(Device.signIn(ME));
        settings.findViewById(R.id.advice_layout).performClick();
        AdviceActivity advice = Device.next(AdviceActivity.class);
        CheckBox contactMe = advice.findViewById(R.id.isChecked);

        advice.findViewById(R.id.confirm).performClick();
        waitForToast("请填写问题和意见");
        ShadowToast.reset();
        // A blank of spaces gets the same toast as an empty field, so the text is checked without
        // its whitespace.
        type(advice, R.id.advice, "   ");
        advice.findViewById(R.id.confirm).performClick();
        waitForToast("请填写问题和意见");

        type(advice, R.id.advice, "希望能按城市筛选动态");
        contactMe.performClick();
        advice.findViewById(R.id.confirm).performClick();
        AlertDialog sent = waitForDialog("意见已发送");
        // Item 0 of the sent dialog keeps the screen open but clears the text and unticks the
        // contact box; item 1, used below, closes the screen.
        shadowOf(sent).clickOnItem(0);
        assertEquals("", ((TextView) advice.findViewById(R.id.advice)).getText().toString());
        assertFalse(contactMe.isChecked());

        type(advice, R.id.advice, "再提一条");
        advice.findViewById(R.id.confirm).performClick();
        shadowOf(waitForDialog("意见已发送")).clickOnItem(1);
        assertTrue(advice.isFinishing());
    }

    private static AlertDialog waitForDialog(String title) {
        // Forgets the dialogs shown so far, so the wait only ends on a dialog that appears after
        // this call.
        ShadowAlertDialog.reset();
        Device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    // J65, J67
    @Test
    public void showsAboutUsAndOpensTheStoreToRateTheApp() throws Exception {
        SettingsActivity settings = settings(Device.signIn(ME));
        settings.findViewById(R.id.about_us_layout).performClick();
        // The expected version line is built from the installed package's versionName, so the test
        // does not depend on a fixed version.
        String version = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertTrue(texts(Device.next(AboutUsActivity.class)).contains("酷圈\n版本 " + version));

        settings.findViewById(R.id.score_layout).performClick();
        Intent rate = nextStarted();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a market details link for this package through ACTION_VIEW.
        assertEquals("market://details?id=com.selbenia.qq", rate.getDataString());
    }

    // J66
    @Test
    public void setsAndRemovesTheAppLockPassword() {
        MainActivity main = Device.signIn(ME);
        SettingsActivity settings = settings(main);
        Switch lock = settings.findViewById(R.id.password_switch);
        assertFalse(lock.isChecked());

        lock.performClick();
        SelfPasswordActivity password = Device.next(SelfPasswordActivity.class);
        // Four digits end one entry: after the first entry the screen asks for the password again.
        // A mismatch, as on the next line, starts over with an error.
        keys(password, "1234");
        assertEquals("请再次输入密码", text(password, R.id.notice_message));
        keys(password, "1235");
        assertEquals("请输入密码", text(password, R.id.notice_message));
        assertEquals("两次密码输入不匹配，请重新输入", text(password, R.id.error_message));
        keys(password, "1234");
        keys(password, "1234");
        assertTrue(password.isFinishing());
        // The result is delivered with no data. Settings then shows the success toast, turns the
        // switch on and stores the password.
        shadowOf(settings).receiveResult(password.getIntent(), shadowOf(password).getResultCode(), null);
        assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
        assertTrue(lock.isChecked());
        assertEquals("1234", config().getString("self_password", ""));

        // A new settings screen reads the stored password, so its switch starts on.
        settings = settings(main);
        lock = settings.findViewById(R.id.password_switch);
        assertTrue(lock.isChecked());
        lock.performClick();
        password = Device.next(SelfPasswordActivity.class);
        // Going back without a password leaves the switch on, and nothing else is started.
        password.findViewById(R.id.back).performClick();
        shadowOf(settings).receiveResult(password.getIntent(), shadowOf(password).getResultCode(), null);
        assertTrue(lock.isChecked());
        assertNull(nextStarted());

        lock.performClick();
        password = Device.next(SelfPasswordActivity.class);
        keys(password, "9999");
        assertEquals("密码错误，请重新输入", text(password, R.id.error_message));
        assertEquals("如果忘记密码，将圈圈卸载重新安装即可", text(password, R.id.forget_message));
        // Typing 1, 2, pressing keyboard12 and then 2, 3, 4 finishes the screen, so keyboard12
        // must remove the last digit, leaving 1234.
        keys(password, "12");
        password.findViewById(R.id.keyboard12).performClick();
        keys(password, "234");
        assertTrue(password.isFinishing());
        shadowOf(settings).receiveResult(password.getIntent(), shadowOf(password).getResultCode(), null);
        assertEquals("取消密码成功", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());
        // The default here is null, so the key must still exist, holding an empty string.
        assertEquals("", config().getString("self_password", null));
        assertNull(nextStarted());
    }

    private static void keys(SelfPasswordActivity password, String digits) {
        for (char digit : digits.toCharArray()) {
            // Digit 0 is on keyboard11; any other digit maps to the id named "keyboard" plus that
            // digit, for example '7' to keyboard7.
            int id = digit == '0' ? R.id.keyboard11 : password.getResources().getIdentifier("keyboard" + digit, "id", password.getPackageName());
            password.findViewById(id).performClick();
        }
    }

    private static String text(SelfPasswordActivity password, int id) {
        return ((TextView) password.findViewById(id)).getText().toString();
    }

    // J68
    @Test
    public void logsOutOnlyOnceConfirmed() {
        SettingsActivity settings = settings(Device.signIn(ME));
        settings.findViewById(R.id.logout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定退出登录吗", shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog; the user stays authorized.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.waitFor(() -> true);
        assertFalse(dialog.isShowing());
        assertTrue(App.get().isAuthorized());

        settings.findViewById(R.id.logout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> true);
        assertFalse(App.get().isAuthorized());
        // Confirming clears every key in config and starts the login screen in a new task.
        assertTrue(config().getAll().isEmpty());
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
