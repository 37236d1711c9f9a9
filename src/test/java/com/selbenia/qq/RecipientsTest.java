/*
 * Tests who can see a post, both when it is written and after it is published. While writing,
 * SendAuthorityActivity lets the user pick circles and contacts; the test checks the share count,
 * that the choice is remembered, and that "select all" works. After publishing, RecipientActivity
 * and RecipientEditActivity add and remove viewers, including while offline. Circles and posts are
 * set up through server calls, and the results are checked against /post/getRecipients as sets, so
 * order does not matter.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Device.tapText;
import static com.selbenia.qq.Device.type;
import static com.selbenia.qq.SocialSteps.call;
import static com.selbenia.qq.SocialSteps.handBack;
import static com.selbenia.qq.SocialSteps.tap;
import static com.selbenia.qq.SocialSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.RecipientActivity;
import com.selbenia.qq.activity.RecipientEditActivity;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.activity.SendAuthorityActivity;
import com.selbenia.qq.utils.ImageUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RecipientsTest {
    private static final String ME = "13800000001", ZHANG = "13800000002", LUCY = "13800000003", WANG = "13800000004",
            ZHAO = "13800000005";

    /**
     * Four named contacts, so "everyone" means 4 people; ME has no entry.
     */
    @Rule
    public final TestRule phone = Device.phone("张三", ZHANG, "Lucy", LUCY, "王五", WANG, "赵六", ZHAO);

    /** Signs in with the circles 家人 (张三, Lucy) and 同事 (王五, 赵六) kept on the server, as a new phone loads them. */
    private static MainActivity signInWithCircles() {
        Device.signIn(ME);
        String family = (String) ((Map<?, ?>) call(Map.class, "/group/save", "name", "家人")).get("gid");
        call(Void.class, "/group/updateMembers", "gid", family, "members", new String[]{ZHANG, LUCY});
        String work = (String) ((Map<?, ?>) call(Map.class, "/group/save", "name", "同事")).get("gid");
        call(Void.class, "/group/updateMembers", "gid", work, "members", new String[]{WANG, ZHAO});
        return Device.switchUser(ME);
    }

    /**
     * Tab 2 holds the 分享 entry, which starts SendActivity; the empty waitFor lets the tab build
     * its views first.
     */
    private static SendActivity compose(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        Device.waitFor(() -> true);
        tapText(main.getWindow().getDecorView(), "分享");
        return Device.next(SendActivity.class);
    }

    /**
     * The audience screen loads its contacts in the background; a non-null list adapter means they
     * have arrived.
     */
    private static SendAuthorityActivity audience(SendActivity send) {
        tap(send, R.id.quanxian);
        SendAuthorityActivity authority = Device.next(SendAuthorityActivity.class);
        Device.waitFor(() -> ((AdapterView<?>) authority.findViewById(R.id.listview)).getAdapter() != null);
        return authority;
    }

    private static void publish(SendActivity send, String text) {
        // lastClickTime is a static field, so it is zeroed before each send tap; otherwise a value
        // left by earlier taps in the same run remains.
        ReflectionHelpers.setStaticField(ImageUtils.class, "lastClickTime", 0L);
        type(send, R.id.content, text);
        tap(send, R.id.send);
        Device.waitFor(send::isFinishing);
    }

    /** Who can see my newest post, as the server keeps it. */
    private static Set<?> recipients() {
        // Takes the first post from fetchLatest as the newest one.
        Object pid = ((Map<?, ?>) ((List<?>) call(List.class, "/post/fetchLatest", "uid", ME)).get(0)).get("pid");
        return new HashSet<>((List<?>) call(List.class, "/post/getRecipients", "pid", pid));
    }

    private static String label(SendActivity send) {
        return ((TextView) send.findViewById(R.id.quanxian)).getText().toString();
    }

    private static String button(SendAuthorityActivity authority) {
        return ((TextView) authority.findViewById(R.id.fenxiang)).getText().toString();
    }

    @Test
    public void j43ChooseACircleAndContactsForANewPost() {
        SendActivity send = compose(signInWithCircles());
        SendAuthorityActivity authority = audience(send);
        // The everyone box starts ticked, and the count covers all 4 contacts.
        assertTrue(((CheckBox) authority.findViewById(R.id.checkbox)).isChecked());
        assertEquals("分享(4人)", button(authority));

        // Ticking a circle unticks everyone and counts only its members: 家人 has 张三 and Lucy, so 2.
        tapRow(authority.findViewById(R.id.quanzilist), "家人(2人)");
        assertFalse(((CheckBox) authority.findViewById(R.id.checkbox)).isChecked());
        assertEquals("分享(2人)", button(authority));
        tapText(authority.findViewById(R.id.tabs), "联系人");
        tapRow(authority.findViewById(R.id.listview), "Lucy");
        tapRow(authority.findViewById(R.id.listview), "王五");
        // Lucy is already in 家人, so she is counted once: {张三, Lucy} plus 王五 gives 3.
        assertEquals("分享(3人)", button(authority));
        tap(authority, R.id.fenxiang);
        handBack(send, authority);
        assertEquals("3好友可见", label(send));
        publish(send, "周末去爬山");
        assertEquals(Set.of(ZHANG, LUCY, WANG), recipients());
    }

    @Test
    public void j43TheChoiceIsRememberedAndEveryoneClearsIt() {
        MainActivity main = signInWithCircles();
        SendActivity send = compose(main);
        SendAuthorityActivity authority = audience(send);
        tapRow(authority.findViewById(R.id.quanzilist), "同事(2人)");
        tap(authority, R.id.fenxiang);
        handBack(send, authority);
        publish(send, "加班");
        assertEquals(Set.of(WANG, ZHAO), recipients());

        // The next post of the kind starts with the same audience; everyone ticks all contacts and drops the circles.
        send = compose(main);
        assertEquals("2好友可见", label(send));
        // The screen is made anew, as when the phone is turned, before the choice.
        tap(send, R.id.quanxian);
        // The screen is built from the started intent and then recreated, so the ticked circle
        // must survive being rebuilt.
        SendAuthorityActivity turned = Robolectric.buildActivity(SendAuthorityActivity.class, Device.started()).setup().recreate().get();
        Device.waitFor(() -> ((AdapterView<?>) turned.findViewById(R.id.listview)).getAdapter() != null);
        authority = turned;
        assertTrue(((CheckBox) SocialSteps.row(authority.findViewById(R.id.quanzilist), "同事").findViewById(R.id.isSelected)).isChecked());
        // Select all jumps to the contacts page (item 1), unticks the circle and counts all 4
        // contacts.
        tap(authority, R.id.selectall);
        assertEquals(1, ((ViewPager) authority.findViewById(R.id.viewPager)).getCurrentItem());
        assertFalse(((CheckBox) SocialSteps.row(authority.findViewById(R.id.quanzilist), "同事").findViewById(R.id.isSelected)).isChecked());
        assertEquals("分享(4人)", button(authority));
        tap(authority, R.id.fenxiang);
        handBack(send, authority);
        assertEquals("所有人可见", label(send));
        ReflectionHelpers.setStaticField(ImageUtils.class, "lastClickTime", 0L);
        type(send, R.id.content, "大家好");
        tap(send, R.id.send);
        // A send to everyone asks for confirmation in a dialog, unlike the earlier sends to chosen
        // people.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        Device.waitFor(send::isFinishing);
        assertEquals(Set.of(ZHANG, LUCY, WANG, ZHAO), recipients());
        // The everyone choice is remembered for the next post too.
        assertEquals("所有人可见", label(compose(main)));
    }

    @Test
    public void j44SeeJ45AddAndJ46RemoveWhoCanSeeMyPost() throws InterruptedException {
        Device.signIn(ME);
        String pid = (String) ((Map<?, ?>) call(Map.class, "/post/send", "type", "b", "mime", "t", "content", "周末去爬山",
                "recipients", new String[]{ZHANG, LUCY})).get("pid");
        call(Void.class, "/post/commit", "pid", pid);
        MainActivity main = Device.switchUser(ME);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        Device.waitFor(() -> true);
        // The post is the second row of the home list.
        RecyclerView home = Device.recycler(main.getSupportFragmentManager().findFragmentByTag("home").getView());
        Device.waitFor(() -> home.getAdapter().getItemCount() == 2);
        SocialSteps.rows(home).get(1).findViewById(R.id.more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scope).performClick();
        RecipientActivity seen = Device.next(RecipientActivity.class);
        GridView grid = seen.findViewById(R.id.recipients);
        // Besides the two names, the grid has two more cells, so its count is 4 and position 2 is
        // the first cell after the names, which opens the edit screen.
        Device.waitFor(() -> grid.getCount() == 4);
        assertEquals("张三\nLucy\n", Device.texts(grid));

        grid.performItemClick(null, 2, 2);
        RecipientEditActivity add = Device.next(RecipientEditActivity.class);
        AdapterView<?> contacts = add.findViewById(R.id.user_list);
        // 张三 already sees the post, so his box is disabled and only new people count: 确定(2).
        assertFalse(SocialSteps.row(contacts, "张三").findViewById(R.id.isSelected).isEnabled());
        tapRow(contacts, "王五");
        tapRow(contacts, "赵六");
        assertEquals("确定(2)", ((TextView) add.findViewById(R.id.confirm)).getText().toString());
        // A try that fails, then one once online again, adds each chosen user once.
        ConnectivityManager network = (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        SocialSteps.offline();
        tap(add, R.id.confirm);
        Device.waitForToast("通讯错误，请稍后再试");
        // The dialog left open by the failed try is cancelled before the retry.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(network).setActiveNetworkInfo(online);
        tap(add, R.id.confirm);
        // Each check moves the main looper one second forward so delayed work can finish the
        // screen.
        Device.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return add.isFinishing();
        });
        handBack(seen, add);
        // Four names now fill the grid, so position 5 is the last extra cell, after which each
        // name shows a delete view.
        assertEquals("张三\nLucy\n王五\n赵六\n", Device.texts(grid));
        assertEquals(Set.of(ZHANG, LUCY, WANG, ZHAO), new HashSet<>((List<?>) call(List.class, "/post/getRecipients", "pid", pid)));

        grid.performItemClick(null, 5, 5);
        Device.waitFor(() -> true);
        // getView with a null view builds a fresh row from the adapter, so each tap acts on the
        // adapter's current data.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).performClick();
        // The second is tapped once the first is answered, before that answer is handled.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.delete).performClick();
        // Both removals count: 2 names plus the 2 extra cells gives 4.
        Device.waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals("王五\n赵六\n", Device.texts(grid));
        assertEquals(Set.of(WANG, ZHAO), new HashSet<>((List<?>) call(List.class, "/post/getRecipients", "pid", pid)));

        SocialSteps.offline();
        // An offline delete must leave the names, the server's list and the delete view as they
        // were.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).performClick();
        Device.waitForToast("通讯错误，请稍后再试");
        assertEquals("王五\n赵六\n", Device.texts(grid));
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.delete).getVisibility());
    }
}
