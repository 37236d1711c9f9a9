/*
 * Robolectric tests that walk the circle screens on a simulated phone holding three contacts. The
 * circle list opens from the main screen's fifth tab; circles are created through name entry and
 * member picking, then opened, renamed, given new members, stripped of members and deleted. The
 * tests check both the texts on screen and the members the server stores, read back through the
 * /group/list call. Most of them end by going offline to check the failure toast and that the
 * screen stays usable.
 */
package com.selbenia.qq;

import static com.selbenia.qq.Device.texts;
import static com.selbenia.qq.Device.type;
import static com.selbenia.qq.SocialSteps.assertShows;
import static com.selbenia.qq.SocialSteps.call;
import static com.selbenia.qq.SocialSteps.handBack;
import static com.selbenia.qq.SocialSteps.tap;
import static com.selbenia.qq.SocialSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.selbenia.qq.activity.GroupActivity;
import com.selbenia.qq.activity.GroupCreationActivity;
import com.selbenia.qq.activity.GroupDetailActivity;
import com.selbenia.qq.activity.GroupNameEditActivity;
import com.selbenia.qq.activity.GroupUserEditActivity;
import com.selbenia.qq.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TestRule;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class CirclesTest {

    /**
     * Contacts as name and number pairs; server-side members are numbers, so 张三, Lucy and 王五
     * appear there as 13800000002, 13800000003 and 13800000004.
     */
    @Rule
    public final TestRule phone = Device.phone("张三", "13800000002", "Lucy", "13800000003", "王五", "13800000004");

    private static GroupActivity openCircles() {
        MainActivity main = Device.signIn("13800000001");
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(4);
        Device.waitFor(() -> true);
        main.findViewById(R.id.group).performClick();
        return Device.next(GroupActivity.class);
    }

    /** J37 as the user does it: a name, then the members ticked in the picker. */
    private static void create(GroupActivity circles, String name, String... members) {
        // The circle is created through the same screens the user sees, ending with the
        // member-edit toast before both screens are returned from.
        tap(circles, R.id.add);
        GroupCreationActivity creation = Device.next(GroupCreationActivity.class);
        type(creation, R.id.groupName, name);
        tap(creation, R.id.confirm);
        GroupUserEditActivity pick = Device.next(GroupUserEditActivity.class);
        for (String member : members) {
            tapRow(pick.findViewById(R.id.selectquanzi), member);
        }
        tap(pick, R.id.confirm);
        handBack(creation, pick);
        assertEquals("编辑成员成功", ShadowToast.getTextOfLatestToast());
        handBack(circles, creation);
    }

    private static GroupDetailActivity open(GroupActivity circles, String name) {
        tapRow(circles.findViewById(R.id.groupList), name);
        return Device.next(GroupDetailActivity.class);
    }

    /** The circle's members as the server keeps them. */
    @SuppressWarnings("unchecked")
    private static Set<String> serverMembers(String name) {
        // Scans the server's circle list for an exact name match; null means no circle has that
        // name.
        for (Map<String, Object> group : (List<Map<String, Object>>) call(List.class, "/group/list")) {
            if (group.get("name").equals(name)) {
                // A set, so the comparisons ignore member order.
                return new HashSet<>((List<String>) group.get("members"));
            }
        }
        return null;
    }

    private static String title(GroupDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void j36j37CreateCirclesAndSeeThem() {
        GroupActivity circles = openCircles();
        // A new account starts with no circles.
        assertEquals(0, ((ListView) circles.findViewById(R.id.groupList)).getCount());
        tap(circles, R.id.add);
        GroupCreationActivity creation = Device.next(GroupCreationActivity.class);
        // A name of only spaces is rejected like an empty one.
        type(creation, R.id.groupName, "  ");
        tap(creation, R.id.confirm);
        assertEquals("圈子名不能为空", ShadowToast.getTextOfLatestToast());
        // 17 characters, one over the 16-character limit the toast names.
        type(creation, R.id.groupName, "一二三四五六七八九十一二三四五六七");
        tap(creation, R.id.confirm);
        assertEquals("圈子名不能超过16个字", ShadowToast.getTextOfLatestToast());
        type(creation, R.id.groupName, "家人");
        tap(creation, R.id.confirm);

        GroupUserEditActivity pick = Device.next(GroupUserEditActivity.class);
        assertEquals("家人", ((TextView) pick.findViewById(R.id.groupName)).getText().toString());
        AdapterView<?> contacts = pick.findViewById(R.id.selectquanzi);
        AdapterView<?> picked = pick.findViewById(R.id.selectedList);
        tapRow(contacts, "张三");
        tapRow(contacts, "Lucy");
        tapRow(contacts, "王五");
        // Tapping an entry in the picked list removes it: three ticked minus 王五 leaves 2 on the
        // confirm button.
        tapRow(picked, "王五");
        assertEquals("确定(2)", ((TextView) pick.findViewById(R.id.confirm)).getText().toString());
        tap(pick, R.id.confirm);
        handBack(creation, pick);
        assertEquals("编辑成员成功", ShadowToast.getTextOfLatestToast());
        handBack(circles, creation);

        create(circles, "我们的大学同学一起玩", "王五");
        // The list cuts a ten-character name to its first eight characters plus ... and shows the
        // member count in ASCII parentheses.
        assertEquals("家人(2人)\n我们的大学同学一...(1人)\n", Device.texts(circles.findViewById(R.id.groupList)));
        assertEquals(Set.of("13800000002", "13800000003"), serverMembers("家人"));
        assertEquals(Set.of("13800000004"), serverMembers("我们的大学同学一起玩"));

        tap(circles, R.id.add);
        creation = Device.next(GroupCreationActivity.class);
        SocialSteps.offline();
        type(creation, R.id.groupName, "同事");
        tap(creation, R.id.confirm);
        assertEquals("通讯失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        // After a failed request the confirm button is enabled again, so the user can retry.
        assertTrue("confirm can be tapped again", creation.findViewById(R.id.confirm).isEnabled());
    }

    @Test
    public void j38ViewCircleAndJ39RenameIt() {
        GroupActivity circles = openCircles();
        create(circles, "我们的大学同学一起玩", "王五", "张三");
        // The row is found by its shortened text.
        GroupDetailActivity detail = open(circles, "我们的大学同学一");
        // The detail title truncates the same way but uses full-width parentheses.
        assertEquals("我们的大学同学一...（2人）", title(detail));
        GridView grid = detail.findViewById(R.id.contacts);
        // The grid has two cells beyond the two members; only the member names appear in its
        // texts.
        assertEquals(4, grid.getCount());
        assertEquals("王五\n张三\n", Device.texts(grid));

        tap(detail, R.id.quanziname);
        GroupNameEditActivity rename = Device.next(GroupNameEditActivity.class);
        assertEquals("我们的大学同学一起玩", ((TextView) rename.findViewById(R.id.name)).getText().toString());
        type(rename, R.id.name, " ");
        tap(rename, R.id.confirm);
        assertEquals("圈子名不能为空", ShadowToast.getTextOfLatestToast());
        type(rename, R.id.name, "同学");
        tap(rename, R.id.confirm);
        handBack(detail, rename);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertEquals("同学（2人）", title(detail));
        // Renaming keeps the circle's members on the server.
        assertEquals(Set.of("13800000004", "13800000002"), serverMembers("同学"));
        tap(detail, R.id.back);
        handBack(circles, detail);
        assertEquals("同学(2人)\n", Device.texts(circles.findViewById(R.id.groupList)));

        detail = open(circles, "同学");
        tap(detail, R.id.quanziname);
        rename = Device.next(GroupNameEditActivity.class);
        SocialSteps.offline();
        type(rename, R.id.name, "老同学");
        tap(rename, R.id.confirm);
        // A rename failure uses different wording from the create and delete failures, and the
        // rename screen stays open.
        assertEquals("通讯错误，请稍后再试", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
    }

    @Test
    public void j40AddMembersKeepsTheOldOnes() {
        GroupActivity circles = openCircles();
        create(circles, "家人", "张三");
        GroupDetailActivity detail = open(circles, "家人");
        GridView grid = detail.findViewById(R.id.contacts);
        // With one member, position 1 is the cell right after the members, and it opens the
        // picker.
        grid.performItemClick(null, 1, 1);
        GroupUserEditActivity pick = Device.next(GroupUserEditActivity.class);
        AdapterView<?> contacts = pick.findViewById(R.id.selectquanzi);
        // An existing member's tick box is disabled, so the member cannot be dropped from this
        // screen.
        assertFalse(SocialSteps.row(contacts, "张三").findViewById(R.id.isSelected).isEnabled());
        tapRow(contacts, "Lucy");
        tapRow(contacts, "王五");
        tap(pick, R.id.confirm);
        handBack(detail, pick);
        assertEquals("家人（3人）", title(detail));
        assertEquals("Lucy\n王五\n张三\n", Device.texts(grid));
        // Old and new members together: 张三 is kept, and Lucy and 王五 are added.
        assertEquals(Set.of("13800000002", "13800000003", "13800000004"), serverMembers("家人"));
    }

    @Test
    public void j41RemoveMember() {
        GroupActivity circles = openCircles();
        create(circles, "家人", "张三", "Lucy", "王五");
        GroupDetailActivity detail = open(circles, "家人");
        GridView grid = detail.findViewById(R.id.contacts);
        // With three members, position 4 is the second cell after them; it is clicked before the
        // per-member delete buttons are used.
        grid.performItemClick(null, 4, 4);
        // Builds a fresh row view for 王五's position and clicks its delete button.
        grid.getAdapter().getView(SocialSteps.position(grid, "王五"), null, grid).findViewById(R.id.delete).performClick();
        Device.waitForToast("删除成功");
        assertEquals("Lucy\n张三\n", Device.texts(grid));
        assertEquals(Set.of("13800000002", "13800000003"), serverMembers("家人"));
        SocialSteps.offline();
        grid.getAdapter().getView(SocialSteps.position(grid, "Lucy"), null, grid).findViewById(R.id.delete).performClick();
        Device.waitForToast("通讯失败，请稍后再试");
        // Waits until the latest dialog has closed after the failure.
        Device.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The failed delete leaves both remaining members plus the two extra cells.
        assertEquals(4, grid.getAdapter().getCount());
        assertEquals("Lucy\n张三\n", Device.texts(grid));
        tap(detail, R.id.back);
        handBack(circles, detail);
        assertEquals("家人(2人)\n", Device.texts(circles.findViewById(R.id.groupList)));
    }

    @Test
    public void j42DeleteCircle() {
        GroupActivity circles = openCircles();
        create(circles, "家人", "张三");
        create(circles, "同事", "王五");
        GroupDetailActivity detail = open(circles, "家人");
        tap(detail, R.id.deletequanzi);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除后，将无法向圈子分享内容", shadowOf(confirm).getMessage().toString());
        // Cancel keeps both the circle and the detail screen.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(detail.isFinishing());
        tap(detail, R.id.deletequanzi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        handBack(circles, detail);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals("同事(1人)\n", Device.texts(circles.findViewById(R.id.groupList)));
        // The deleted circle is gone from the server list, so the lookup returns null.
        assertNull(serverMembers("家人"));

        detail = open(circles, "同事");
        SocialSteps.offline();
        tap(detail, R.id.deletequanzi);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitForToast("通讯失败，请稍后再试");
        assertFalse(detail.isFinishing());
        // The detail screen still shows the circle's name after the failed delete.
        assertShows("同事", texts(detail));
    }
}
