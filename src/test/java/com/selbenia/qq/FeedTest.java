/*
 * Robolectric tests of the friends feed, users' home pages and a post's detail page, with likes,
 * comments, photos, deletion, reports and the background polling. Each test first creates its data
 * on the server as another user: signIn returns that user's xid and key, and call and publish send
 * requests under that session. publish sends /post/send, uploads each photo over the file socket
 * under the pid from the reply, then commits. The test then signs in as ME and drives
 * MainActivity, HomeActivity or PostActivity. It checks the views and reads the server's state
 * back through get, and the background tests advance the main looper so the polls run.
 */
package com.selbenia.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.selbenia.qq.activity.HomeActivity;
import com.selbenia.qq.activity.LoginActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.adapter.PostViewHolder;
import com.selbenia.qq.model.Comment;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UploadHandler;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.views.VerticalImageSpan;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/** The friends feed, home pages and a post's detail page, with the likes, comments and photos on them (J4-J15, B1-B8). */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * ZHANG and LUCY are registered as contacts by the rule below; STRANGER is not, which b6
     * relies on.
     */
    static final String ME = "13800000001", ZHANG = "13800000002", LUCY = "13800000003", STRANGER = "13900000009";
    /**
     * An empty photo list: publish then sends mime "t" and uploads nothing.
     */
    static final String[][] TEXT = {};
    /**
     * Gson type used to read /post/send and /post/get replies as a Post.
     */
    static final Type POST = new TypeToken<Post>() {}.getType();

    @Rule
    public final TestRule phone = Device.phone("张三", ZHANG, "Lucy", LUCY);

    // ---- steps ----

    /** Signs out whoever is signed in and signs in through the login screen and the first set-up; the session's xid and key. */
    static String[] signIn(String phone) {
        if (App.get().isAuthorized()) {
            Device.signOut();
        }
        Device.logIn(phone);
        // The pair {xid, key} is the session that call and publish take as their first argument;
        // the key is read from the "config" preferences and may be null.
        return new String[]{App.get().getXid(), App.get().getSharedPreferences("config", 0).getString("key", null)};
    }

    static MainActivity main() {
        return Device.next(MainActivity.class);
    }

    /** Calls the server the way the app does, as the given session (null: the signed-in user); the reply, or null on an error. */
    static Object call(String[] as, Type type, String path, Object... keysAndValues) {
        Object reply = Device.request(as, type, path, keysAndValues);
        // A failed request comes back as a VolleyError and is mapped to null, so get yields null
        // for a cancelled post.
        return reply instanceof VolleyError ? null : reply;
    }

    static Post get(String[] as, String pid) {
        return (Post) call(as, POST, "/post/get", "pid", pid);
    }

    static byte[] jpeg(int color, int width, int height) throws IOException {
        // A solid colour image in JPEG form; JPEG is lossy, so read-back pixels are only near this
        // colour.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Publishes as the session: photos given as {place, label, note}, uploaded over the socket as the app does, then committed. */
    static Post publish(String[] as, String type, String content, String[][] photos, String... recipients) throws IOException {
        // Each photo row is {place, label, note}, and any of the three may be null.
        List<Map<String, String>> list = new ArrayList<>();
        for (String[] photo : photos) {
            Map<String, String> map = new HashMap<>();
            map.put("place", photo[0]);
            map.put("label", photo[1]);
            map.put("note", photo[2]);
            list.add(map);
        }
        // The post is created before any upload; its reply lists one photo pid per row, in the
        // same order.
        Post post = (Post) call(as, POST, "/post/send", "type", type, "mime", photos.length == 0 ? "t" : "i", "content", content,
                "recipients", recipients, "photos", list);
        for (int i = 0; i < photos.length; i++) {
            File raw = File.createTempFile("photo", ".jpg");
            try (FileOutputStream out = new FileOutputStream(raw)) {
                // Photo i gets colour rgb(60·i, 120, 200) at 400×300; photo 2, for example, is
                // (120, 120, 200).
                out.write(jpeg(Color.rgb(60 * i, 120, 200), 400, 300));
            }
            // The test stops at once if any upload fails, before the commit.
            assertTrue(new UploadHandler(App.FILE_HOST, App.File_PORT).upload(as[0], post.getPhotos().get(i).getPid(), raw));
        }
        // Committed only after every photo is up. The Post returned is the /post/send reply, taken
        // before the commit.
        call(as, Void.class, "/post/commit", "pid", post.getPid());
        return post;
    }

    static RecyclerView feed(MainActivity main, int size) {
        // The feed's RecyclerView sits inside the pull-to-refresh layout; the call returns once
        // the list holds exactly size items.
        RecyclerView list = Device.recycler(main.findViewById(R.id.pull_to_refresh));
        Device.waitFor(() -> list.getAdapter().getItemCount() == size);
        return list;
    }

    /** The card at this position, scrolled into view. */
    static PostViewHolder card(RecyclerView list, int position) {
        // A holder exists only for laid-out positions, so the position is scrolled into view and
        // awaited first.
        list.scrollToPosition(position);
        Device.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (PostViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    /** Switches to the tab; its list. */
    static RecyclerView tab(MainActivity main, int tab) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab);
        Device.waitFor(() -> true);
        // My page (tab 4) keeps its list under home_layout, and every other tab under
        // pull_to_refresh.
        return Device.recycler(main.findViewById(tab == 4 ? R.id.home_layout : R.id.pull_to_refresh));
    }

    /** Pulls the list down from its top and lets go. */
    static void pull(View view) {
        // Down at y = 10, a drag to y = 300, then release, all with one timestamp: a 290 px pull
        // from the top.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
    }

    /** Waits a second for a reply that changes nothing one could wait for. */
    static void settle() {
        // Waits by the wall clock, giving a reply time to arrive when the assertion that follows
        // checks that nothing changed.
        long end = System.currentTimeMillis() + 1000;
        Device.waitFor(() -> System.currentTimeMillis() > end);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static View comment(PostViewHolder card, String text) {
        for (int i = 0; i < card.commentList.getChildCount(); i++) {
            // Matches a comment row's whole trimmed text exactly, so tests spell out each row's
            // format, with or without a space after the colon.
            if (Device.texts(card.commentList.getChildAt(i)).trim().equals(text)) {
                return card.commentList.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + Device.texts(card.commentList));
    }

    static void type(Dialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.comment_input)).setText(text);
        dialog.findViewById(R.id.comment_send).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    // ---- jobs ----

    @Test
    public void j4FeedShowsTheNewestTenThenOlderOnesAndRefreshes() throws Exception {
        String[] zhang = signIn(ZHANG);
        // 11 posts for ME and one more for LUCY only, which ME must never see.
        for (int i = 1; i <= 11; i++) {
            publish(zhang, "b", "动态" + i, TEXT, ME);
        }
        publish(zhang, "b", "不给我看", TEXT, LUCY);
        signIn(ME);
        MainActivity main = main();

        // The first page holds the newest 10, 动态11 down to 动态2.
        RecyclerView list = feed(main, 10);
        PostViewHolder first = card(list, 0);
        assertEquals("张三", first.username.getText().toString());
        // The time of publication is shown relative to now, so only "前" is checked.
        assertTrue(first.publication.getText().toString().contains("前"));
        assertEquals("动态11", first.content.getText().toString());
        // Nudged again at the bottom while the older page is on its way, the list asks for it once.
        list.scrollBy(0, 100000);
        list.scrollBy(0, -1);
        list.scrollBy(0, 1);
        assertEquals("动态2", card(list, 9).content.getText().toString());
        Device.waitFor(() -> list.getAdapter().getItemCount() == 11);
        settle();
        // After the wait, the count is still 11, so the older page was fetched once and not twice.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("动态1", card(list, 10).content.getText().toString());

        publish(zhang, "b", "最新", TEXT, ME);
        // The pull only works from the top, so the list is scrolled there and that is awaited
        // first.
        list.scrollToPosition(0);
        Device.waitFor(() -> !list.canScrollVertically(-1));
        pull(main.findViewById(R.id.pull_to_refresh));
        // A refresh resets the list to one page: 最新 plus 动态11 to 动态3 makes 10, so position 9 is
        // 动态3.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 10 && "最新".equals(card(list, 0).content.getText().toString()));
        assertEquals("动态3", card(list, 9).content.getText().toString());
        // The refreshed feed pages to its older posts again.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 12);
    }

    @Test
    public void j4j5TurningThePhoneOnMyEmptyPageWhileTheFeedGetsAPost() throws Exception {
        String[] zhang = signIn(ZHANG);
        signIn(ME);
        // Built by hand from the started intent, so the controller can recreate the screen below.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, Device.started()).setup();
        feed(screen.get(), 0);
        tab(screen.get(), 4);
        // The post arrives while my page is shown, just before the rotation.
        publish(zhang, "b", "转屏时的动态", TEXT, ME);
        RuntimeEnvironment.setQualifiers("+land");
        // Recreating after +land rebuilds the activity in landscape; the feed must still load the
        // new post.
        screen.recreate();
        // In landscape my page's header is taller than the list; scrolling to its end asks for no older posts.
        RecyclerView mine = tab(screen.get(), 4);
        mine.scrollBy(0, 1000);
        settle();
        assertFalse(mine.canScrollVertically(1));
        RecyclerView feed = tab(screen.get(), 0);
        Device.waitFor(() -> feed.getAdapter().getItemCount() == 1);
        assertEquals("转屏时的动态", card(feed, 0).content.getText().toString());
    }

    @Test
    public void j5MyPageShowsMyCountsAndMyPosts() throws Exception {
        String[] me = signIn(ME);
        MainActivity main = main();
        publish(me, "b", "我的第一条", TEXT, ZHANG);
        publish(me, "e", "我的风景", new String[][]{{"西湖", null, null}}, ZHANG, LUCY);
        RecyclerView list = tab(main, 4);
        // The header plus the two posts makes 3 items.
        Device.waitFor(() -> list.getAdapter().getItemCount() == 3);

        View header = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(ME, ((TextView) header.findViewById(R.id.username)).getText().toString());
        // The contact count reflects the two contacts registered by the rule.
        assertEquals("2", ((TextView) header.findViewById(R.id.contact_number)).getText().toString());
        assertEquals("0", ((TextView) header.findViewById(R.id.group_number)).getText().toString());
        // The coin count arrives after the header is first shown, so it is awaited through a fresh
        // holder lookup.
        Device.waitFor(() -> "20".equals(((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.coin_number)).getText().toString()));
        assertEquals("0", ((TextView) header.findViewById(R.id.draft_number)).getText().toString());
        assertEquals("我的风景", card(list, 1).content.getText().toString());
        // My own posts show "我" instead of my name, newest first.
        assertEquals("我", card(list, 1).username.getText().toString());
        assertEquals("我的第一条", card(list, 2).content.getText().toString());
    }

    @Test
    public void j6AnotherUsersPageFromTheirNameTheirAvatarOrALink() throws Exception {
        String[] zhang = signIn(ZHANG);
        publish(zhang, "b", "张三的动态", TEXT, ME);
        Post mine = publish(zhang, "b", "张三的第二条", TEXT, ME);
        call(zhang, Comment.class, "/comment/send", "pid", mine.getPid(), "content", "沙发");
        String[] me = signIn(ME);
        publish(me, "b", "我自己的", TEXT, ZHANG);
        MainActivity main = main();
        // My post is the newest, then ZHANG's two; card 1 is 张三的第二条, which holds the comment 沙发.
        RecyclerView list = feed(main, 3);

        card(list, 1).username.performClick();
        HomeActivity home = Device.next(HomeActivity.class);
        RecyclerView page = Device.recycler(home.findViewById(R.id.list));
        // ZHANG's page holds a header and his two posts; the header's info row is hidden on
        // another user's page.
        Device.waitFor(() -> page.getAdapter().getItemCount() == 3);
        assertEquals("张三", ((TextView) page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.username)).getText().toString());
        assertEquals(View.GONE, page.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.info).getVisibility());
        assertEquals("张三的第二条", card(page, 1).content.getText().toString());
        assertEquals("张三的动态", card(page, 2).content.getText().toString());
        home.findViewById(R.id.back).performClick();
        assertTrue(home.isFinishing());

        card(list, 2).avatar.performClick();
        assertEquals(ZHANG, Device.next(HomeActivity.class).getIntent().getStringExtra("uid"));

        TextView row = (TextView) comment(card(list, 1), "张三: 沙发").findViewById(R.id.comment);
        ((Spanned) row.getText()).getSpans(0, row.length(), URLSpan.class)[0].onClick(row);
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        home = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        RecyclerView linked = Device.recycler(home.findViewById(R.id.list));
        Device.waitFor(() -> linked.getAdapter().getItemCount() == 3);

        Intent lucy = new Intent(main, HomeActivity.class).putExtra("uid", LUCY);
        home = Robolectric.buildActivity(HomeActivity.class, lucy).setup().get();
        RecyclerView empty = Device.recycler(home.findViewById(R.id.list));
        // LUCY has no posts, so her page holds only the header.
        Device.waitFor(() -> empty.getAdapter().getItemCount() == 1);
        assertEquals("Lucy", ((TextView) empty.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void j6AnotherUsersPageAsksForOlderPostsOnceAtATime() throws Exception {
        String[] zhang = signIn(ZHANG);
        for (int i = 1; i <= 11; i++) {
            publish(zhang, "b", "动态" + i, TEXT, ME);
        }
        signIn(ME);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(App.get(), HomeActivity.class).putExtra("uid", ZHANG)).setup().get();
        RecyclerView page = Device.recycler(home.findViewById(R.id.list));
        // Header plus the first 10 posts gives 11; one older page adds 动态1 for 12.
        Device.waitFor(() -> page.getAdapter().getItemCount() == 11);
        page.scrollBy(0, 100000);
        page.scrollBy(0, -10);
        page.scrollBy(0, 10);
        Device.waitFor(() -> page.getAdapter().getItemCount() > 11);
        settle();
        // Still 12 after the wait, so the nudge at the end asked for the older page once.
        assertEquals(12, page.getAdapter().getItemCount());
    }

    @Test
    public void j7APostsDetailPageAndAPostDeletedMeanwhile() throws Exception {
        String[] zhang = signIn(ZHANG);
        // One photo row carrying only a note, which the detail page must show.
        Post event = publish(zhang, "a", "周末活动", new String[][]{{null, null, "活动说明"}}, ME);
        call(zhang, Void.class, "/post/like", "pid", event.getPid());
        call(zhang, Comment.class, "/comment/send", "pid", event.getPid(), "content", "欢迎参加");
        Post gone = publish(zhang, "a", "已删的活动", TEXT, ME);
        signIn(ME);
        MainActivity main = main();
        // gone is newer, so it sits at position 0 and the event at position 1.
        RecyclerView list = feed(main, 2);

        card(list, 1).content.performClick();
        PostActivity detail = Device.next(PostActivity.class);
        Device.waitFor(() -> Device.texts(detail.findViewById(R.id.rootview)).contains("欢迎参加"));
        String shown = Device.texts(detail.findViewById(R.id.rootview));
        assertTrue(shown, shown.contains("活动说明") && shown.contains("张三: 欢迎参加"));

        PostViewHolder card = card(list, 1);
        // The pager's page exists once the photo is loaded; tapping it opens the detail page for
        // the same pid.
        Device.waitFor(() -> card.mViewPager.getChildCount() == 1);
        card.mViewPager.getChildAt(0).performClick();
        assertEquals(event.getPid(), Device.next(PostActivity.class).getIntent().getStringExtra("pid"));

        // Cancelled after the feed loaded, so the detail page learns of the deletion from the
        // server.
        call(zhang, Void.class, "/post/cancel", "pid", gone.getPid());
        card(list, 0).content.performClick();
        PostActivity deleted = Device.next(PostActivity.class);
        Device.waitFor(() -> Device.texts(deleted.findViewById(R.id.rootview)).contains("内容已经删除"));
    }

    @Test
    public void j8PhotosOfAPostFollowTheThumbnailsAndAreCached() throws Exception {
        String[] zhang = signIn(ZHANG);
        // Three photos: all fields set, a null label, and all fields null.
        Post trip = publish(zhang, "e", "旅行", new String[][]{{"西湖", "断桥", "雪"}, {"黄山", null, "云海"}, {null, null, null}}, ME);
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);

        assertEquals(3, card.mGallery.getChildCount());
        assertEquals(3, card.mViewPager.getAdapter().getCount());
        // With all three fields the note reads "西湖 断桥 雪"; the second photo, with no label, reads
        // "黄山.云海", and the third, with nothing set, hides the note.
        assertEquals("西湖 断桥 雪", card.note.getText().toString());
        card.mGallery.getChildAt(1).performClick();
        assertEquals(1, card.mViewPager.getCurrentItem());
        // The selected thumbnail's background turns #4CBFA4 while the others stay white.
        assertEquals(Color.parseColor("#4CBFA4"), ((ColorDrawable) card.mGallery.getChildAt(1).getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) card.mGallery.getChildAt(0).getBackground()).getColor());
        assertEquals("黄山.云海", card.note.getText().toString());
        card.mGallery.getChildAt(2).performClick();
        assertEquals(View.GONE, card.note.getVisibility());

        for (int i = 0; i < 3; i++) {
            // Every thumbnail is cached under MINPATH by pid; only the third, which was viewed, is
            // awaited under MAXPATH.
            File min = new File(FileUtiles.MINPATH + trip.getPhotos().get(i).getPid());
            Device.waitFor(min::exists);
        }
        File max = new File(FileUtiles.MAXPATH + trip.getPhotos().get(2).getPid());
        Device.waitFor(max::exists);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void j9SaveAPostPhotoToTheGallery() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "e", "一张", new String[][]{{"西湖", null, null}}, ME);
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);
        File max = new File(FileUtiles.MAXPATH + post.getPhotos().get(0).getPid());
        // Saving copies the cached full-size image, so it must exist first.
        Device.waitFor(max::exists);

        card.mViewPager.getChildAt(0).performLongClick();
        Dialog sheet = dialog();
        Device.tapText(sheet.getWindow().getDecorView(), "保存到相册");
        assertTrue(toast(), toast().startsWith("保存成功，图片保存在："));
        // The toast ends with the saved path, and that file must be non-empty.
        assertTrue(new File(toast().substring("保存成功，图片保存在：".length())).length() > 0);
        assertFalse(sheet.isShowing());

        // Cleared so that the next toast() reads the failure toast, not the earlier success.
        ShadowToast.reset();
        // With the cached image gone, saving fails, yet the sheet still closes.
        assertTrue(max.delete());
        card.mViewPager.getChildAt(0).performLongClick();
        Dialog again = dialog();
        Device.tapText(again.getWindow().getDecorView(), "保存到相册");
        assertFalse(again.isShowing());
        assertEquals("保存失败", toast());
    }

    @Test
    public void j10LikeAndUnlike() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "点个赞", TEXT, ME);
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);
        // The like row is hidden while a post has no likes.
        assertEquals(View.GONE, card.likeHolder.getVisibility());

        card.likeCommentButton.performClick();
        assertEquals("已赞", card.likeTextVew.getText().toString());
        assertEquals(View.VISIBLE, card.likeHolder.getVisibility());
        // The liker list ends with " 我" and holds one image span, the like icon.
        assertTrue(card.likerList.getText().toString().endsWith(" 我"));
        assertEquals(1, ((Spanned) card.likerList.getText()).getSpans(0, card.likerList.length(), VerticalImageSpan.class).length);
        // The like reaches the server, read back as ZHANG.
        Device.waitFor(() -> get(zhang, post.getPid()).getLikers().contains(ME));

        card.likeCommentButton.performClick();
        assertEquals("点赞", card.likeTextVew.getText().toString());
        assertEquals(View.GONE, card.likeHolder.getVisibility());
        Device.waitFor(() -> get(zhang, post.getPid()).getLikers().isEmpty());
    }

    @Test
    public void j11CommentOnAPostButNotBlankAndNotOnADeletedOne() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "说点什么", TEXT, ME);
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);

        card.addCommentButton.performClick();
        Dialog input = dialog();
        // A blank comment is not sent and the dialog stays open.
        type(input, "   ");
        assertTrue(input.isShowing());
        type(input, "好看");
        Device.waitFor(() -> !input.isShowing());
        comment(card, "我:好看");
        Comment sent = get(zhang, post.getPid()).getComments().get(0);
        assertEquals(ME, sent.getSender());
        assertEquals("好看", sent.getContent());
        // A comment on the post itself has no recipient.
        assertNull(sent.getRecipient());

        // Cancelling the post makes the next comment fail; the dialog stays open with send enabled
        // again, so the text can be retried.
        call(zhang, Void.class, "/post/cancel", "pid", post.getPid());
        card.addCommentButton.performClick();
        Dialog again = dialog();
        type(again, "还在吗");
        Device.waitForToast("发送失败或内容已删除");
        assertTrue(again.isShowing());
        assertTrue(again.findViewById(R.id.comment_send).isEnabled());
    }

    @Test
    public void j12ReplyToAComment() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "求推荐", TEXT, ME);
        call(zhang, Comment.class, "/comment/send", "pid", post.getPid(), "content", "有人吗");
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);

        comment(card, "张三: 有人吗").performClick();
        Dialog input = dialog();
        // Tapping another user's comment opens a reply addressed to its sender.
        assertEquals("回复张三", ((EditText) input.findViewById(R.id.comment_input)).getHint().toString());
        type(input, "我在");
        Device.waitFor(() -> !input.isShowing());
        comment(card, "我 回复 张三:我在");
        // The reply is the second comment on the post, and its recipient is ZHANG.
        Comment reply = get(zhang, post.getPid()).getComments().get(1);
        assertEquals(ZHANG, reply.getRecipient());
        assertEquals("我在", reply.getContent());
    }

    @Test
    public void j13DeleteMyComment() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "评论区", TEXT, ME);
        String[] me = signIn(ME);
        call(me, Comment.class, "/comment/send", "pid", post.getPid(), "content", "说错了");
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);

        comment(card, "我: 说错了").performClick();
        Dialog sheet = dialog();
        // Tapping my own comment opens a sheet; cancel closes it and leaves the comment.
        sheet.findViewById(R.id.cancel).performClick();
        assertFalse(sheet.isShowing());
        comment(card, "我: 说错了").performClick();
        Dialog delete = dialog();
        delete.findViewById(R.id.comment_delete).performClick();
        Device.waitFor(() -> card.commentList.getChildCount() == 0);
        assertFalse(delete.isShowing());
        assertTrue(get(zhang, post.getPid()).getComments().isEmpty());
    }

    @Test
    public void j14DeleteMyPostFromTheFeedOrItsPageButNotSomeoneElses() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post his = publish(zhang, "b", "张三的", TEXT, ME);
        String[] me = signIn(ME);
        // Newest first, the feed reads 我的活动, 我的一条, 张三的.
        Post first = publish(me, "b", "我的一条", TEXT, ZHANG);
        Post second = publish(me, "a", "我的活动", TEXT, ZHANG);
        MainActivity main = main();
        feed(main, 3);
        // My page must be loaded too, so the check below shows a deletion reaching it as well: the
        // header plus my 2 posts makes 3.
        RecyclerView mine = tab(main, 4);
        Device.waitFor(() -> mine.getAdapter().getItemCount() == 3);
        tab(main, 0);
        RecyclerView feed = feed(main, 3);

        card(feed, 1).moreButton.performClick();
        Dialog more = dialog();
        // For my own post the sheet hides report.
        assertEquals(View.GONE, more.findViewById(R.id.report).getVisibility());
        more.findViewById(R.id.delete).performClick();
        Device.waitFor(() -> feed.getAdapter().getItemCount() == 2);
        // Deleting from the feed also drops the post from my page, leaving the header and one
        // post.
        assertEquals(2, mine.getAdapter().getItemCount());
        assertFalse(more.isShowing());
        assertNull(get(me, first.getPid()));

        card(feed, 0).content.performClick();
        PostActivity detail = Device.next(PostActivity.class);
        // The detail page's 更多 appears only after it loads, and deleting there finishes the page
        // and updates both lists.
        Device.waitFor(() -> Device.texts(detail.findViewById(R.id.rootview)).contains("更多"));
        Device.tapText(detail.findViewById(R.id.rootview), "更多");
        dialog().findViewById(R.id.delete).performClick();
        Device.waitFor(detail::isFinishing);
        assertEquals(1, feed.getAdapter().getItemCount());
        assertEquals(1, mine.getAdapter().getItemCount());
        assertNull(get(me, second.getPid()));

        // Card 0 is now ZHANG's; delete in its sheet leaves it in the list and on the server.
        card(feed, 0).moreButton.performClick();
        dialog().findViewById(R.id.delete).performClick();
        settle();
        assertEquals(1, feed.getAdapter().getItemCount());
        assertNotNull(get(zhang, his.getPid()));
    }

    @Test
    public void j15ReportSomeoneElsesPost() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "广告", TEXT, ME);
        signIn(ME);
        MainActivity main = main();
        RecyclerView feed = feed(main, 1);

        card(feed, 0).moreButton.performClick();
        Dialog more = dialog();
        // For someone else's post the sheet hides the scope entry; report closes the sheet and
        // keeps the post.
        assertEquals(View.GONE, more.findViewById(R.id.scope).getVisibility());
        more.findViewById(R.id.report).performClick();
        assertFalse(more.isShowing());
        assertEquals(1, feed.getAdapter().getItemCount());
        assertNotNull(get(zhang, post.getPid()));
    }

    // ---- background work ----

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void b1b2b5BadgesContactStatesAndAvatarsFollowTheServer() throws Exception {
        String[] zhang = signIn(ZHANG);
        // The avatar goes up as URL-safe Base64 JPEG data.
        call(zhang, Void.class, "/avatar/upload", "file", Base64.encodeToString(jpeg(Color.RED, 200, 200), Base64.URL_SAFE));
        publish(zhang, "b", "换了头像", TEXT, ME);
        signIn(ME);
        MainActivity main = main();
        RecyclerView feed = feed(main, 1);
        UserService users = ServiceFactory.create(UserService.class);
        // ZHANG's state reaches 2 on this device while LUCY's stays 0.
        Device.waitFor(() -> users.get(ZHANG).getState() == 2);
        assertEquals(0, users.get(LUCY).getState());

        File avatar = new File(FileUtiles.AVAPATH + ZHANG);
        pull(main.findViewById(R.id.pull_to_refresh));
        // The avatar file for a number is cached under AVAPATH once the feed is refreshed.
        Device.waitFor(avatar::exists);

        // The new-post badge is a private field of MainActivity, read by reflection.
        TextView badge = ReflectionHelpers.getField(main, "postTextView");
        call(zhang, Void.class, "/avatar/upload", "file", Base64.encodeToString(jpeg(Color.BLUE, 300, 300), Base64.URL_SAFE));
        publish(zhang, "b", "又一条", TEXT, ME);
        // Advancing the main looper by 30 seconds lets the badge poll run; it shows one new post
        // and drops ZHANG's cached avatar, which has changed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Device.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertFalse(avatar.exists());

        pull(main.findViewById(R.id.pull_to_refresh));
        // A pull loads the new post and hides the badge; bringing card 1 into view caches the
        // avatar again.
        Device.waitFor(() -> feed.getAdapter().getItemCount() == 2 && badge.getVisibility() == View.GONE);
        card(feed, 1);
        Device.waitFor(avatar::exists);

        // a saved avatar that no longer decodes shows the default one
        java.nio.file.Files.write(avatar.toPath(), new byte[] {1, 2, 3});
        // The in-memory cache is emptied, so the rebind reads the damaged file from disk.
        ImageUtils.avatarCache.evictAll();
        feed.getAdapter().notifyItemChanged(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ImageUtils.getDefaultAvatar(), ((BitmapDrawable) card(feed, 1).avatar.getDrawable()).getBitmap());
    }

    @Test
    public void b1TheBadgePollEndsWithTheMainScreen() throws Exception {
        String[] zhang = signIn(ZHANG);
        signIn(ME);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Device.started()).setup();
        TextView badge = ReflectionHelpers.getField(main.get(), "postTextView");
        settle();
        // The screen is destroyed before the post is made, so the poll must not run after it.
        main.pause().stop().destroy();
        publish(zhang, "b", "又一条", TEXT, ME);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
        // Still hidden after 30 seconds on the looper, so no poll updated the badge.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void b6AStrangerIsLookedUpAndShownByNumber() throws Exception {
        String[] zhang = signIn(ZHANG);
        Post post = publish(zhang, "b", "大家好", TEXT, ME, STRANGER);
        String[] stranger = signIn(STRANGER);
        call(stranger, Comment.class, "/comment/send", "pid", post.getPid(), "content", "路过");
        signIn(ME);
        MainActivity main = main();
        PostViewHolder card = card(feed(main, 1), 0);
        // A commenter who is not a contact is shown by number.
        comment(card, STRANGER + ": 路过");
        settle();
        // The lookup leaves the stranger unknown to the local user service.
        assertFalse(ServiceFactory.create(UserService.class).checkUserExist(STRANGER));
    }

    @Test
    public void b8TheServerForgettingMeLogsMeOutButTheBadgePollOnlyStops() throws Exception {
        signIn(ME);
        MainActivity main = main();
        feed(main, 0);
        // The device is stopped and started again while ME is still signed in.
        Device.stop();
        Device.start();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The failing poll turns the schedule off but keeps the sign-in.
        Device.waitFor(() -> !(Boolean) ReflectionHelpers.getField(main, "enableSchedule"));
        assertTrue(App.get().isAuthorized());

        // A refresh after that goes to the login screen, signs out, and removes the xid from the
        // config preferences.
        pull(main.findViewById(R.id.pull_to_refresh));
        Device.next(LoginActivity.class);
        assertFalse(App.get().isAuthorized());
        assertNull(App.get().getSharedPreferences("config", 0).getString("xid", null));
    }
}
