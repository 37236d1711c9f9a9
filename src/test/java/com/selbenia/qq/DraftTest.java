/*
 * Robolectric tests of the composer's back sheet and of the drafts box reached from tab 4 of the
 * main screen, where drafts are listed, deleted, edited and published. setUp starts the device,
 * adds the two contacts and two album photos, then signs in, and tearDown stops it again after
 * each test. Each test builds drafts through leave, opens the box through draftsBox and presses
 * card buttons through tapCard. It then checks the views together with the stored drafts, their
 * photo files and what the server returns, including the recipient list that recipients fetches
 * over HTTP.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Composer.*;
import static com.selbenia.qq.Device.started;
import static com.selbenia.qq.Device.switchUser;
import static com.selbenia.qq.Device.tapText;
import static com.selbenia.qq.Device.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.activity.DraftActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.adapter.DraftViewHolder;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The h2000dp qualifier makes the screen 2000dp tall, so the drafts list can lay out every card a
 * test makes; tapCard only searches laid-out children. Native graphics let photo pixels be read
 * back from the server's copies.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
public class DraftTest {
    /**
     * Set by setUp from the sign-in; every compose and the drafts box start from this screen.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The device is started before anything is added to it, and signing in comes last, after
        // the contacts and the album photos exist.
        start();
        Device.addContact("Bob", "13800000002");
        Device.addContact("Carol", "13800000003");
        photos(2, LocalDate.of(2023, 5, 1));
        main = Device.signIn("13800000001");
    }

    @After
    public void tearDown() {
        // Stops what setUp started, so each test begins from a fresh start.
        Device.stop();
    }

    /** Writes a post in the composer and leaves it through the back sheet's choice. */
    private SendActivity leave(String category, String text, int photos, String choice) {
        // Returns the composer so a caller can check whether the chosen sheet item closed it. Text
        // is set straight on the content view, without typing.
        SendActivity send = compose(main, category);
        ((TextView) send.findViewById(R.id.content)).setText(text);
        // With zero photos the album is never opened, which makes text-only drafts.
        if (photos > 0) {
            addFromAlbum(send, photos);
        }
        // Once something is written, the back button opens the sheet instead of closing the
        // composer; the first test shows that an empty composer closes at once.
        send.findViewById(R.id.back).performClick();
        tapSheet(choice);
        return send;
    }

    /** The drafts box, from the draft entry of my page (tab 4). */
    private DraftActivity draftsBox() {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // Switching to tab 4 builds my page, so the draft entry is awaited before it is read or
        // tapped.
        Device.waitFor(() -> main.findViewById(R.id.draft) != null);
        // Each opening also checks that the draft badge shows the number of stored drafts. For
        // example, it shows "2" after two saves.
        assertEquals(String.valueOf(drafts().count()), ((TextView) main.findViewById(R.id.draft_number)).getText().toString());
        main.findViewById(R.id.draft).performClick();
        // The activity that the tap started; the test drives it from here on.
        DraftActivity box = Device.next(DraftActivity.class);
        Device.waitFor(() -> true);
        return box;
    }

    /** The card's button (删除, 编辑 or 发布) of the draft with this text. */
    private void tapCard(DraftActivity box, String text, String button) {
        // Only the cards currently laid out are searched, and the first one whose texts contain
        // the string wins. Draft texts in a test are therefore kept distinct.
        ViewGroup list = box.findViewById(R.id.draftList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (Device.texts(card).contains(text)) {
                tapText(card, button);
                return;
            }
        }
        // No laid-out card holds the text; the test fails and names it.
        throw new AssertionError(text);
    }

    private static List<String> recipients(String pid) {
        // A list serves as a box that the anonymous listener can fill, because a local it captures
        // must stay effectively final.
        List<List<String>> reply = new ArrayList<>();
        new HttpRequest(App.get()).post(App.HOST + "/post/getRecipients", ImmutableMap.of("pid", pid), new ObjectListener<List<String>>() {
            @Override
            public void onResponse(List<String> response) {
                reply.add(response);
            }
        });
        // The request is asynchronous, so the first reply is awaited before it is returned.
        Device.waitFor(() -> !reply.isEmpty());
        return reply.get(0);
    }

    // J22: an empty composer just closes; 取消 keeps writing; 保存草稿箱 keeps text and photos; 不保存 drops the photos.
    @Test
    public void savesAnUnfinishedPostAsADraftOrDiscardsIt() {
        // An untouched composer: back closes it with no sheet.
        SendActivity send = compose(main, "分享");
        send.findViewById(R.id.back).performClick();
        assertTrue(send.isFinishing());

        // The text has spaces around it and one photo; choosing 取消 leaves the composer open.
        send = leave("美食", "  未完的美食 ", 1, "取消");
        assertFalse(send.isFinishing());
        send.findViewById(R.id.back).performClick();
        tapSheet("保存草稿箱");
        assertTrue(send.isFinishing());
        // Saved drafts are stored with type "d" and their content trimmed, so "  未完的美食 " becomes
        // "未完的美食".
        Post draft = drafts().list().get(0);
        assertEquals("d", draft.getType());
        assertEquals("未完的美食", draft.getContent());
        assertEquals(1, draft.getPhotos().size());
        // A draft's photo is kept as a file in the draft folder, named by the photo's pid plus
        // ".raw".
        assertTrue(new File(FileUtiles.DRAFTPATH + draft.getPhotos().get(0).getPid() + ".raw").exists());

        send = compose(main, "风景");
        addFromAlbum(send, 1);
        String photo = ((PhotoModel) ((AdapterView<?>) send.findViewById(R.id.photogridview)).getItemAtPosition(0)).getCutPhotoPath();
        // The hardware back key reaches onKeyDown and brings up the same sheet as the back button.
        send.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // 不保存 deletes the cropped photo file and adds no draft; the count stays at 1 from the
        // draft saved above.
        tapSheet("不保存");
        assertTrue(send.isFinishing());
        assertFalse(new File(photo).exists());
        assertEquals(1, drafts().count());
    }

    // J23, J26: the drafts box shows each draft's kind and text; 删除 takes one away.
    @Test
    public void theDraftsBoxListsTheDraftsAndDeletesOne() {
        // One draft without a photo and one with a photo, so both kinds of card are shown.
        leave("分享", "草稿一", 0, "保存草稿箱");
        leave("亲子", "草稿二", 1, "保存草稿箱");
        DraftActivity box = draftsBox();
        String shown = texts(box);
        // Each card shows its category followed by a line break, then its text; the whole screen
        // text is the failure message.
        assertTrue(shown, shown.contains("分享\n") && shown.contains("草稿一") && shown.contains("亲子\n") && shown.contains("草稿二"));
        // 删除 removes both the card and the stored draft.
        tapCard(box, "草稿一", "删除");
        assertFalse(texts(box).contains("草稿一"));
        assertEquals(1, drafts().count());
    }

    // J23: one card shown in turn for drafts of 0 to 3 photos, as scrolling reuses it, shows each one's own pager, strip and pages.
    @Test
    public void aReusedCardShowsEachDraftsOwnPhotos() throws Exception {
        // Adds a third album photo to the two from setUp, so a draft can hold 3 photos.
        photos(1, LocalDate.of(2023, 5, 2));
        // Saved from 3 photos down to 0, so with the newest draft first, position n holds the
        // draft with n photos.
        for (int n = 3; n >= 0; n--) {
            leave("分享", n + "张", n, "保存草稿箱");
        }
        RecyclerView list = draftsBox().findViewById(R.id.draftList);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // One holder is created by hand and bound to each position in turn, as the list does when
        // it recycles a card while scrolling.
        DraftViewHolder card = (DraftViewHolder) adapter.createViewHolder(list, 0);
        for (int n = 0; n <= 3; n++) {
            adapter.bindViewHolder(card, n);
            // The pager is hidden only with no photos. The thumbnail strip appears from 2 photos
            // on and then holds one child per photo: n = 1 gives a visible pager, a hidden strip
            // and 0 thumbnails, while n = 3 gives 3.
            assertEquals(n == 0 ? View.GONE : View.VISIBLE, card.mViewPager.getVisibility());
            assertEquals(n < 2 ? View.GONE : View.VISIBLE, card.scrollView.getVisibility());
            assertEquals(n < 2 ? 0 : n, card.mGallery.getChildCount());
            // Leaves the pager on this draft's last page before the next bind; for n = 0 the index
            // passed is -1.
            card.mViewPager.setCurrentItem(n - 1);
        }
    }

    // J24, S35: the draft keeps its chosen recipient when it is edited and sent; its photo goes up too.
    @Test
    public void editsADraftAndPublishesItToItsRecipient() throws Exception {
        SendActivity send = compose(main, "分享");
        ((TextView) send.findViewById(R.id.content)).setText("给Bob的");
        addFromAlbum(send, 1);
        // Opens the recipient chooser; its answer is fed back by hand below.
        send.findViewById(R.id.quanxian).performClick();
        Intent chosen = new Intent().putStringArrayListExtra("phoneList", new ArrayList<>(List.of("13800000002")))
                .putStringArrayListExtra("checkedQuanziId", new ArrayList<>());
        // The chooser's result arrives under SendActivity.QUANXIANBACK, carrying Bob's number and
        // no circles, and the label then counts one friend.
        shadowOf(send).receiveResult(started(), SendActivity.QUANXIANBACK, chosen);
        assertEquals("1好友可见", ((TextView) send.findViewById(R.id.quanxian)).getText().toString());
        send.findViewById(R.id.back).performClick();
        tapSheet("保存草稿箱");

        DraftActivity box = draftsBox();
        // 编辑 opens a new composer filled from the draft, with both its text and its recipient
        // label restored.
        tapCard(box, "给Bob的", "编辑");
        SendActivity edit = Device.next(SendActivity.class);
        assertEquals("给Bob的", ((TextView) edit.findViewById(R.id.content)).getText().toString());
        assertEquals("1好友可见", ((TextView) edit.findViewById(R.id.quanxian)).getText().toString());
        ((TextView) edit.findViewById(R.id.content)).setText("给Bob的新话");
        // Sending the edited draft removes it from the drafts box.
        send(edit);
        assertEquals(0, drafts().count());
        uploaded();
        Post post = posts().get(0);
        assertEquals("给Bob的新话", post.getContent());
        // The server holds exactly the recipient that was chosen before the draft was saved.
        assertEquals(List.of("13800000002"), recipients(post.getPid()));
        assertColor(Color.BLACK, served(post.getPhotos().get(0).getPid()).getPixel(300, 200));
    }

    // J25, S9, S10, S11: a food draft needs a photo; a failed send keeps the draft; text and photo drafts reach the contacts.
    @Test
    public void publishesDraftsFromTheDraftsBox() throws Exception {
        // The food draft has no photo, and the other two drafts are saved after it.
        leave("美食", "没有图的美食", 0, "保存草稿箱");
        leave("分享", "大家好", 0, "保存草稿箱");
        leave("风景", "山", 1, "保存草稿箱");
        DraftActivity box = draftsBox();
        tapCard(box, "没有图的美食", "发布");
        // A food draft without a photo is refused with a toast before any request is made.
        assertEquals("至少发布一张图片", ShadowToast.getTextOfLatestToast());

        String host = App.HOST;
        // Points the app at the port just above the test server's, so the send fails with a
        // connection error while the draft stays.
        App.HOST = "http://127.0.0.1:" + (Device.server.httpPort() + 1);
        tapCard(box, "大家好", "发布");
        Device.waitForToast("通讯失败，请稍后再试");
        assertEquals(3, drafts().count());
        // The real host is restored before the next publish.
        App.HOST = host;

        tapCard(box, "大家好", "发布");
        // The first publish of the day shows a 20-coin toast; the second shows only 发布成功.
        Device.waitForToast("恭喜您，今天第一次发布高质量内容获得金币20");
        tapCard(box, "山", "发布");
        Device.waitForToast("发布成功");
        assertFalse(texts(box).contains("大家好"));
        // Only the food draft is left after the two publishes.
        assertEquals(1, drafts().count());
        uploaded();

        // As Bob, the photo post 山 comes first and 大家好 second.
        switchUser("13800000002");
        List<Post> posts = posts();
        assertEquals(2, posts.size());
        assertEquals("大家好", posts.get(1).getContent());
        assertColor(GRAY, served(posts.get(0).getPhotos().get(0).getPid()).getPixel(100, 200));
    }
}
