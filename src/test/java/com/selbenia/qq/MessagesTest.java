/*
 * Tests the message tab against a server that the test itself fills. Each test first calls server
 * endpoints as different users through `call` and `switchUser`. It then signs back in as ME and
 * checks the screens: the notice list (comments, replies, likes) and the system-message list
 * (inviter rewards). Those checks cover paging, thumbnails, the reply dialog and clearing. The
 * `hike` and `camera` fields carry post ids from the setup helpers to the assertions that follow.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Device.switchUser;
import static com.selbenia.qq.SocialSteps.assertShows;
import static com.selbenia.qq.SocialSteps.call;
import static com.selbenia.qq.SocialSteps.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.adapter.EventVewHolder;
import com.selbenia.qq.fragment.AdviceFragment;
import com.selbenia.qq.fragment.NoticeFragment;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.ImageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Phone numbers double as user ids on the server; only ZHANG and LUCY are given names in the
     * phone rule below.
     */
    private static final String ME = "13800000001", ZHANG = "13800000002", LUCY = "13800000003", LI = "13800000004";
    /**
     * Post ids set by notices() or by the clear test, and read later to check comments or cancel a
     * post.
     */
    private String hike, camera;

    @Rule
    public final TestRule phone = Device.phone("张三", ZHANG, "Lucy", LUCY);

    /**
     * A post takes two calls: send returns its pid, and commit publishes it. Both posts in these
     * tests go to ZHANG and LUCY only.
     */
    private static String post(String content) {
        String pid = (String) ((Map<?, ?>) call(Map.class, "/post/send", "type", "b", "mime", "t", "content", content,
                "recipients", new String[]{ZHANG, LUCY})).get("pid");
        call(Void.class, "/post/commit", "pid", pid);
        return pid;
    }

    /**
     * I publish two posts; 张三 comments on one (and as often again as asked), likes the other and names me his inviter;
     * Lucy replies to 张三, comments on the second post and names me her inviter. Then I sign in again.
     */
    private MainActivity notices(int moreComments) {
        // The order of the calls below sets the order of the notices, which newest-first
        // assertions rely on; the like on camera is made first, so it is always the oldest notice.
        Device.signIn(ME);
        hike = post("周末去爬山");
        camera = post("新买的相机");
        switchUser(ZHANG);
        call(Void.class, "/post/like", "pid", camera);
        call(Map.class, "/comment/send", "pid", hike, "content", "我也去");
        // Each extra comment makes one more notice, so notices(9) gives 1 like + 10 comments by 张三
        // + 2 by Lucy = 13 notices.
        for (int i = 1; i <= moreComments; i++) {
            call(Map.class, "/comment/send", "pid", hike, "content", "第" + i + "条");
        }
        // Each updateInviter call naming ME makes one system message, two in all, which j29 and
        // j30 count.
        call(Map.class, "/user/updateInviter", "inviter", ME);
        switchUser(LUCY);
        call(Map.class, "/comment/send", "pid", hike, "content", "带上我", "recipient", ZHANG);
        call(Map.class, "/comment/send", "pid", camera, "content", "真好看");
        call(Map.class, "/user/updateInviter", "inviter", ME);
        return switchUser(ME);
    }

    /**
     * Tab 1 holds both NoticeFragment and AdviceFragment; the empty waitFor only lets pending
     * main-thread work run so the fragments exist before the search.
     */
    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        Device.waitFor(() -> true);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError(type + " not shown");
    }

    private static RecyclerView list(Fragment page) {
        return Device.recycler(page.getView());
    }

    /**
     * Relative times such as "12 秒前" or "3 分钟前" are stripped so the text does not depend on when
     * the test runs. Non-breaking spaces become plain spaces, and rows are joined with "|".
     */
    private static String texts(RecyclerView list) {
        StringBuilder texts = new StringBuilder();
        for (View row : rows(list)) {
            texts.append(Device.texts(row).replaceAll("\\d+ (秒|分钟)前\n", "").replace('\u00a0', ' ')).append("|");
        }
        return texts.toString();
    }

    @Test
    public void j27ReadNoticesNewestFirstAndOlderAtTheBottom() {
        MainActivity main = notices(9);
        Device.waitFor(() -> ((TextView) ReflectionHelpers.getField(main, "messageTextView")).getVisibility() == View.VISIBLE);
        // The badge counts unread items of both kinds: 13 notices from notices(9) plus 2 system
        // messages gives 15.
        assertEquals("15", ((TextView) ReflectionHelpers.getField(main, "messageTextView")).getText().toString());

        RecyclerView list = list(page(main, NoticeFragment.class));
        // The first page holds 10 of the 13 notices; the last 3 arrive only after scrolling to the
        // bottom.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(View.GONE, ((TextView) ReflectionHelpers.getField(main, "messageTextView")).getVisibility());
        assertTrue(texts(list), texts(list).startsWith("Lucy 评论了 我\n真好看\n新买的相机\n|Lucy 回复了 张三\n带上我\n周末去爬山\n|"
                + "张三 评论了 我\n第9条\n周末去爬山\n|"));
        list.scrollToPosition(9);
        Device.waitFor(() -> list.getAdapter().getItemCount() == 13);
        assertTrue(texts(list), texts(list).endsWith("|张三 评论了 我\n第1条\n周末去爬山\n|张三 评论了 我\n我也去\n周末去爬山\n|"
                + "张三 点赞了 我\n新买的相机\n|"));

        // Row 12 is the like, the oldest notice. A like has no comment button, its title opens the
        // liked post, and its description opens no reply dialog.
        View like = rows(list).get(12);
        assertEquals(View.INVISIBLE, like.findViewById(R.id.comment).getVisibility());
        like.findViewById(R.id.title).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(camera, open.getStringExtra("pid"));
        Dialog before = ShadowDialog.getLatestDialog();
        like.findViewById(R.id.description).performClick();
        assertTrue(ShadowDialog.getLatestDialog() == before);
    }

    /**
     * Assumes the row's photo is a BitmapDrawable, which holds both for the placeholder and for a
     * loaded thumbnail.
     */
    private static Bitmap shown(EventVewHolder row) {
        return ((BitmapDrawable) row.photoView.getDrawable()).getBitmap();
    }

    // A name is shown as written; a row shown again while a thumbnail loads shows the placeholder, then keeps its own.
    @Test
    public void j27NamesAsWrittenAndEachRowItsOwnThumbnail() throws Exception {
        // The angle brackets check that the contact name is shown as plain text.
        Device.addContact("小李<Li>", LI);
        String[] me = FeedTest.signIn(ME);
        Post one = FeedTest.publish(me, "b", "一", new String[][]{{null, null, null}}, LI);
        Post two = FeedTest.publish(me, "b", "二", new String[][]{{null, null, null}}, LI);
        FeedTest.signIn(LI);
        call(Void.class, "/post/like", "pid", one.getPid());
        call(Void.class, "/post/like", "pid", two.getPid());
        FeedTest.signIn(ME);
        RecyclerView list = list(page(FeedTest.main(), NoticeFragment.class));
        // Thumbnails are written under FileUtiles.MINPATH named by the photo's pid; waiting for
        // both files means both downloads are done.
        File first = new File(FileUtiles.MINPATH + one.getPhotos().get(0).getPid());
        File second = new File(FileUtiles.MINPATH + two.getPhotos().get(0).getPid());
        Device.waitFor(() -> list.getAdapter().getItemCount() == 2 && first.exists() && second.exists());
        assertEquals("小李<Li> 点赞了 我\n|小李<Li> 点赞了 我\n|", texts(list));

        // One holder is rebound by hand to mimic recycling. With newest first, position 0 is the
        // like on two and position 1 the like on one, whose file is deleted next.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        EventVewHolder row = (EventVewHolder) adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 0);
        assertTrue(first.delete());
        adapter.bindViewHolder(row, 1);
        // Position 1's thumbnail file is gone, so while it reloads the holder shows the shared
        // placeholder.
        assertSame(ImageUtils.getNullMin(), shown(row));
        adapter.bindViewHolder(row, 0);
        Bitmap now = shown(row);
        // Once the reload for position 1 finishes, the holder, now bound to position 0, must keep
        // the bitmap it had and not take the late one.
        Device.waitFor(first::exists);
        assertSame(now, shown(row));
    }

    @Test
    public void j27j30OlderNoticesComeOnceAndAgainAfterAClearAndClearingAfterTurningThePhone() {
        String[] zhang = FeedTest.signIn(ZHANG);
        FeedTest.signIn(ME);
        hike = post("周末去爬山");
        for (int i = 1; i <= 13; i++) {
            Device.request(zhang, Map.class, "/comment/send", "pid", hike, "content", "第" + i + "条");
        }
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, Device.started()).setup();
        Fragment page = page(screen.get(), NoticeFragment.class);
        RecyclerView list = list(page);
        // 13 comments give 13 notices: 10 on the first page and 3 on the next.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 10);
        // Nudged again at the bottom while the older page is on its way, the list asks for it once.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
        Device.waitFor(() -> list.getAdapter().getItemCount() == 13);
        list.scrollBy(0, 100000);
        // After the list settles at the bottom again, the count must stay 13, so no page was
        // fetched twice and no extra request was made.
        FeedTest.settle();
        assertEquals(13, list.getAdapter().getItemCount());

        // Cleared and filled again by a pull, the list pages to older notices again.
        clear(screen.get());
        Device.waitFor(() -> list.getAdapter().getItemCount() == 0);
        // 11 fresh notices: a first page of 10 plus one older, which proves paging works again
        // after the clear.
        for (int i = 1; i <= 11; i++) {
            Device.request(zhang, Map.class, "/comment/send", "pid", hike, "content", "又" + i);
        }
        // What a pull ends in; the spinner's animation that leads there is never drawn here.
        ((SwipeRefreshLayout.OnRefreshListener) page).onRefresh();
        Device.waitFor(() -> list.getAdapter().getItemCount() == 10);
        list.scrollBy(0, 100000);
        Device.waitFor(() -> list.getAdapter().getItemCount() == 11);

        // Turned, the screen shows the restored pages, and clearing empties the one shown.
        RuntimeEnvironment.setQualifiers("+land");
        screen.recreate();
        RecyclerView turned = list(page(screen.get(), NoticeFragment.class));
        Device.waitFor(() -> turned.getAdapter().getItemCount() == 10);
        clear(screen.get());
        Device.waitFor(() -> turned.getAdapter().getItemCount() == 0);
    }

    /**
     * Taps the clean button, then the button with the same id inside the confirm dialog.
     */
    private static void clear(MainActivity main) {
        main.findViewById(R.id.clean).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clean).performClick();
    }

    @Test
    public void j28ReplyToACommentFromItsNotice() {
        // notices(0) gives four notices, newest first: Lucy on camera, Lucy's reply to 张三, 张三's
        // comment, 张三's like. Row 2 is 张三's comment.
        MainActivity main = notices(0);
        RecyclerView list = list(page(main, NoticeFragment.class));
        Device.waitFor(() -> list.getAdapter().getItemCount() == 4);
        rows(list).get(2).findViewById(R.id.description).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView input = dialog.findViewById(R.id.comment_input);
        assertEquals("回复张三", input.getHint().toString());
        input.setText("山顶见");
        dialog.findViewById(R.id.comment_send).performClick();
        Device.waitFor(() -> !dialog.isShowing());
        // The newest comment on hike is the last in the post's comment list, and it must be from
        // ME to ZHANG.
        List<?> comments = (List<?>) ((Map<?, ?>) call(Map.class, "/post/get", "pid", hike)).get("comments");
        Map<?, ?> reply = (Map<?, ?>) comments.get(comments.size() - 1);
        assertEquals(List.of(ME, ZHANG, "山顶见"), List.of(reply.get("sender"), reply.get("recipient"), reply.get("content")));

        // A reply to a notice whose post is gone fails, and the dialog stays.
        call(Void.class, "/post/cancel", "pid", camera);
        rows(list).get(0).findViewById(R.id.comment).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("回复Lucy", ((TextView) again.findViewById(R.id.comment_input)).getHint().toString());
        ((TextView) again.findViewById(R.id.comment_input)).setText("谢谢");
        again.findViewById(R.id.comment_send).performClick();
        Device.waitForToast("发送失败或内容已删除");
        assertTrue(again.isShowing());
    }

    @Test
    public void j29ReadSystemMessages() {
        MainActivity main = notices(0);
        // right_title switches the shared tab to system messages before they are fetched.
        RecyclerView list = list(page(main, AdviceFragment.class));
        main.findViewById(R.id.right_title).performClick();
        Device.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Newest first: Lucy named her inviter after 张三. The sender shows as a number, not a
        // contact name.
        assertEquals(LUCY + " 设置您为邀请人，您获得500金币\n|" + ZHANG + " 设置您为邀请人，您获得500金币\n|", texts(list));
        assertShows(LUCY + " 设置您为邀请人", Device.texts(list));
    }

    @Test
    public void j30ClearAllNoticesOrAllSystemMessages() {
        MainActivity main = notices(0);
        RecyclerView notices = list(page(main, NoticeFragment.class));
        RecyclerView advices = list(page(main, AdviceFragment.class));
        Device.waitFor(() -> notices.getAdapter().getItemCount() == 4 && advices.getAdapter().getItemCount() == 2);

        // right_title shows system messages, so clean asks about those; cancel must leave both
        // lists untouched.
        main.findViewById(R.id.right_title).performClick();
        Device.waitFor(() -> true);
        main.findViewById(R.id.clean).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定清空所有的系统消息吗？", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(2, advices.getAdapter().getItemCount());
        main.findViewById(R.id.clean).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.clean).performClick();
        // Clearing system messages leaves the 4 notices alone and also empties the server's copy.
        Device.waitFor(() -> advices.getAdapter().getItemCount() == 0);
        assertEquals(4, notices.getAdapter().getItemCount());
        assertEquals(0, ((List<?>) call(List.class, "/advice/fetchLatest")).size());

        // left_title brings back notices, and the same clean button now clears them.
        main.findViewById(R.id.left_title).performClick();
        Device.waitFor(() -> true);
        main.findViewById(R.id.clean).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("确定清空所有的动态消息吗？", ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString());
        dialog.findViewById(R.id.clean).performClick();
        Device.waitFor(() -> notices.getAdapter().getItemCount() == 0);
        assertEquals(0, ((List<?>) call(List.class, "/notice/fetchLatest")).size());
    }
}
