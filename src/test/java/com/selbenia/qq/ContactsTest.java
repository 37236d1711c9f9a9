/*
 * Drives the contacts screens end to end under Robolectric: each test signs in through Device
 * against a fresh server, opens the contact list from the main screen, and then taps, types and
 * answers dialogs as a user would. The phone rule seeds the same three phone contacts before every
 * test and stops the server after it, so every test starts from that state. Checks read the texts
 * a screen shows, the latest toast and the started intents, and some also ask the server for the
 * user's contact numbers.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Device.texts;
import static com.selbenia.qq.Device.type;
import static com.selbenia.qq.Device.waitForToast;
import static com.selbenia.qq.SocialSteps.assertShows;
import static com.selbenia.qq.SocialSteps.call;
import static com.selbenia.qq.SocialSteps.handBack;
import static com.selbenia.qq.SocialSteps.row;
import static com.selbenia.qq.SocialSteps.tap;
import static com.selbenia.qq.SocialSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.ContactActivity;
import com.selbenia.qq.activity.ContactEditActivity;
import com.selbenia.qq.activity.ContactInvitationActivity;
import com.selbenia.qq.activity.InvitationActivity;
import com.selbenia.qq.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    /**
     * Arguments are read in pairs (name, then number) by Device.phone, whose before() starts a
     * fresh server and adds the three contacts, and whose after() stops the server.
     */
    @Rule
    public final TestRule phone = Device.phone("张三", "13800000002", "Lucy", "13800000003", "王五", "13800000004");

    /**
     * Tab index 4 is the main screen's fifth tab; the contact entry is tapped only after the
     * switch has been let run.
     */
    private static ContactActivity openContacts(MainActivity main) {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        // The condition already holds, so waitFor skips its loop and only idles the main looper
        // once, running what the tab switch posted.
        Device.waitFor(() -> true);
        main.findViewById(R.id.contact).performClick();
        // The click only records the start; next asserts that the last started intent targets
        // ContactActivity and builds that screen from it.
        return Device.next(ContactActivity.class);
    }

    /** The letter on the list's pinned bar; fails when the bar leaves it no room to be drawn. */
    private static String pinnedLetter(ListView list) {
        // The pinned bar is held in a private field of the list, so it is read by reflection.
        View header = ReflectionHelpers.getField(list, "headerView");
        TextView title = header.findViewById(R.id.group_title);
        String letter = title.getText().toString();
        // The title must be laid out with a positive width at least as wide as the letter measured
        // in its own paint; a title of zero width fails even when the letter is empty.
        assertTrue("no room for " + letter + " on the pinned bar", title.getWidth() > 0 && title.getWidth() >= title.getPaint().measureText(letter));
        return letter;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void j31BrowseContactsByLetterAndSearchThem() {
        // With the three seeded contacts this makes ten, the adapter count checked after the
        // search is cancelled.
        String[][] more = {{"Anna", "13800000011"}, {"Bob", "13800000012"}, {"陈一", "13800000013"}, {"丁二", "13800000014"},
                {"Eve", "13800000015"}, {"Zoe", "13800000016"}, {"周六", "13800000017"}};
        for (String[] contact : more) {
            Device.addContact(contact[0], contact[1]);
        }
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        assertShows("A\nAnna\n邀请\nB\nBob\n邀请\nC\n陈一\n邀请\nD\n丁二\n", texts(contacts));

        // The letter bar jumps to the first contact of a letter.
        ListView list = contacts.findViewById(R.id.listview);
        assertEquals("A", pinnedLetter(list));
        View sideBar = contacts.findViewById(R.id.sidebar);
        // The sidebar is split into 27 bands of equal height; a touch at 4.5 bands lands in the
        // middle of the fifth band, which the test expects to stand for D.
        float letter = sideBar.getHeight() / 27f;
        sideBar.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, letter * 4.5f, 0));
        Device.waitFor(() -> true);
        assertEquals("D", ((TextView) contacts.findViewById(R.id.dialog)).getText().toString());
        // Positions count contacts, not letter headers: Anna, Bob and 陈一 take 0 to 2, so 丁二 is at
        // 3.
        assertEquals(3, list.getFirstVisiblePosition());
        assertShows("丁二", Device.texts(list.getChildAt(0)));
        assertEquals("D", pinnedLetter(list));

        tap(contacts, R.id.search_image);
        TextView search = contacts.findViewById(R.id.search_edit_text);
        search.setText("zh");
        Device.waitFor(() -> true);
        // Latin input is expected to match Chinese names by their pinyin, so "zh" finds both Z
        // names; below, 王 matches by character and "lu" finds Lucy whatever the case.
        assertEquals("Z\n周六\n邀请\n张三\n邀请\n", Device.texts(list));
        search.setText("王");
        Device.waitFor(() -> true);
        assertEquals("W\n王五\n邀请\n", Device.texts(list));
        search.setText("lu");
        Device.waitFor(() -> true);
        assertEquals("L\nLucy\n邀请\n", Device.texts(list));
        tap(contacts, R.id.cancel);
        // Cancelling brings all ten contacts back and hides the search field.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals(View.GONE, search.getVisibility());
    }

    @Test
    public void j32AddContactWithSpacesInTheNumber() {
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        tap(contacts, R.id.add_image);
        ContactEditActivity edit = Device.next(ContactEditActivity.class);
        assertEquals("保存联系人", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        type(edit, R.id.name, "赵六");
        // The spaced number is expected on the server as 13800000005, without its spaces.
        type(edit, R.id.phone, "138 0000 0005");
        tap(edit, R.id.confirm);
        handBack(contacts, edit);
        assertEquals("保存成功", toast());
        assertShows("Z\n张三\n邀请\n赵六\n邀请\n", texts(contacts));
        assertTrue(((List<?>) call(List.class, "/user/getContacts")).contains("13800000005"));

        // The same number, however spaced, is refused; so are mistakes in the form, and a failed request keeps the screen.
        tap(contacts, R.id.add_image);
        edit = Device.next(ContactEditActivity.class);
        tap(edit, R.id.confirm);
        assertEquals("名字不能为空", toast());
        type(edit, R.id.name, "赵六");
        type(edit, R.id.phone, "2380000000");
        tap(edit, R.id.confirm);
        assertEquals("请输入正确的手机号码", toast());
        type(edit, R.id.phone, "13800000005");
        tap(edit, R.id.confirm);
        assertEquals("该手机号已加为联系人", toast());
        // The signed-in user's own number with spaces is refused as the user's own, so spaces are
        // dropped before this comparison too.
        type(edit, R.id.phone, "138 0000 0001");
        tap(edit, R.id.confirm);
        assertEquals("不能添加自己为联系人", toast());
        SocialSteps.offline();
        type(edit, R.id.phone, "13800000009");
        tap(edit, R.id.confirm);
        waitForToast("通讯失败，请稍后再试");
        assertFalse(edit.isFinishing());
        tap(edit, R.id.cancel);
        handBack(contacts, edit);
        // Four entries: the three seeded contacts and 赵六; the number tried while the request
        // failed is not added.
        assertEquals(4, ((ListView) contacts.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void j33ImportNewPhoneContacts() {
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        // Added after the list was opened, so only the sync below can bring them in.
        Device.addContact("钱七", "138 0000 0006");
        Device.addContact("座机", "02112345678");
        tap(contacts, R.id.add_image);
        ContactEditActivity edit = Device.next(ContactEditActivity.class);
        tap(edit, R.id.synchronize);
        // Waits until the latest dialog, opened by the sync, is no longer shown.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tap(edit, R.id.cancel);
        handBack(contacts, edit);
        assertEquals("同步成功", toast());
        assertShows("Q\n钱七\n邀请\nW\n王五\n", texts(contacts));
        assertFalse(texts(contacts).contains("座机"));
        List<?> server = (List<?>) call(List.class, "/user/getContacts");
        // The three seeded numbers plus 钱七's, stripped of spaces; the landline 座机 is not imported.
        assertEquals(4, server.size());
        assertTrue(server.contains("13800000006"));
    }

    @Test
    public void j34RenameContact() {
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        row(contacts.findViewById(R.id.listview), "张三").findViewById(R.id.contact).performLongClick();
        // Item 0 of the long-press menu edits; item 1, used in the delete test, deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ContactEditActivity edit = Device.next(ContactEditActivity.class);
        assertEquals("修改联系人", ((TextView) edit.findViewById(R.id.title)).getText().toString());
        assertEquals("13800000002", ((TextView) edit.findViewById(R.id.phone)).getText().toString());
        assertEquals(View.GONE, edit.findViewById(R.id.synchronize).getVisibility());
        // A name of only a space counts as empty.
        type(edit, R.id.name, " ");
        tap(edit, R.id.confirm);
        assertEquals("名字不能为空", toast());
        type(edit, R.id.name, "阿三");
        tap(edit, R.id.confirm);
        handBack(contacts, edit);
        assertEquals("保存成功", toast());
        // The renamed contact moves from Z to A.
        assertShows("A\n阿三\n邀请\nL\nLucy\n邀请\nW\n王五\n邀请\n", texts(contacts));
        assertFalse(texts(contacts).contains("张三"));
    }

    @Test
    public void j35DeleteContact() {
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        ListView list = contacts.findViewById(R.id.listview);
        tap(contacts, R.id.search_image);
        row(list, "Lucy").findViewById(R.id.contact).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除该联系人吗", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A search typed before the server answers still removes the one asked for.
        new Handler(Looper.getMainLooper()).post(() -> type(contacts, R.id.search_edit_text, "王"));
        waitForToast("删除联系人成功");
        assertEquals("W\n王五\n邀请\nZ\n张三\n邀请\n", Device.texts(list));
        assertFalse(((List<?>) call(List.class, "/user/getContacts")).contains("13800000003"));

        SocialSteps.offline();
        row(list, "王五").findViewById(R.id.contact).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("通讯失败，请稍后再试");
        // A failed delete leaves the contact in the list.
        assertShows("王五", Device.texts(list));
    }

    @Test
    public void j71InviteSeveralContactsBySms() {
        ContactActivity contacts = openContacts(Device.signIn("13800000001"));
        tap(contacts, R.id.invitation);
        InvitationActivity invitation = Device.next(InvitationActivity.class);
        tap(invitation, R.id.contact_invitation);
        ContactInvitationActivity invite = Device.next(ContactInvitationActivity.class);
        ListView list = invite.findViewById(R.id.listview);
        // Each row shows a contact's name and number under its letter.
        assertEquals("L\nLucy\n13800000003\nW\n王五\n13800000004\nZ\n张三\n13800000002\n", Device.texts(list));
        tap(invite, R.id.invitation);
        assertEquals("请选择手机联系人", toast());
        tapRow(list, "张三");
        tapRow(list, "Lucy");
        tapRow(list, "王五");
        // Tapping Lucy a second time clears her, leaving 张三 and 王五 selected, hence the count of 2.
        tapRow(list, "Lucy");
        TextView button = invite.findViewById(R.id.invitation);
        assertEquals("邀请好友(2)", button.getText().toString());
        tap(invite, R.id.invitation);
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Numbers follow the order they were tapped, 张三 before 王五, not the list's order, each
        // followed by a semicolon.
        assertEquals("sms:13800000002;13800000004;", sms.getDataString());
        assertEquals("我在使用“酷圈”，一起分享新鲜事吧。 http://app.example/", sms.getStringExtra("sms_body"));
        // Stands for the SMS app returning; the screen answers with a toast.
        shadowOf(invite).receiveResult(sms, Activity.RESULT_OK, null);
        assertEquals("短信回调", toast());
    }

    @Test
    public void j72InviteOneContactOnlyIfNotOnTheApp() {
        // Lucy signs in first so that the server knows her as a user of the app.
        Device.signIn("13800000003");
        ContactActivity contacts = openContacts(Device.switchUser("13800000001"));
        ListView list = contacts.findViewById(R.id.listview);
        // A contact who already uses the app gets no invite button.
        assertEquals(View.GONE, row(list, "Lucy").findViewById(R.id.invite).getVisibility());
        row(list, "张三").findViewById(R.id.invite).performClick();
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // A single invite sends to one number with no trailing semicolon.
        assertEquals("sms:13800000002", sms.getDataString());
        assertEquals("我在使用“酷圈”，一起分享新鲜事吧。 http://invite.example/", sms.getStringExtra("sms_body"));
    }
}
