/*
 * Lets the user tick contacts to add to a group. Local users are counted per index letter, shown
 * in a sectioned list with a side letter bar, and mirrored in a horizontal strip of ticked users.
 * On confirm, the group's full membership is posted to the server. The two item-click listeners
 * keep checkedUserList and the adapter's checkedMap in step, and the confirm button's label and
 * enabled state follow how many users are ticked. The result code always echoes the launch mode:
 * 12 when the intent's flags equal 12, otherwise 11.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.CheckedUserListAdapter;
import com.selbenia.qq.adapter.UserListAdapter;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.HorizontalListView;
import com.selbenia.qq.views.PinnedHeaderListView;
import com.selbenia.qq.views.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupUserEditActivity extends BaseActivity {
    private TextView groupName;
    UserService userService;
    private TextView confirm;
    private TextView cancel;
    private PinnedHeaderListView pinnedHeaderListView;
    private HorizontalListView checkedList;
    Context mContext = null;
    Intent intent;
    private TextView dialog;
    private SideBar sideBar;
    GroupService groupService;
    /**
     * All local users in display order; a list position is used directly as an index into this
     * list and as the key into checkedMap.
     */
    private List<User> userList;
    /**
     * Users ticked on this screen, in the order they were ticked; it backs the horizontal strip
     * and is the only list written to the local group table on success.
     */
    private List<User> checkedUserList;
    /**
     * Current group members, loaded only when the flags equal 12; otherwise it stays empty, so the
     * update posts just the ticked users.
     */
    private List<User> existedUserList;
    private UserListAdapter userListAdapter;
    private CheckedUserListAdapter checkedUserListAdapter;
    private HttpRequest httpRequest;
    /**
     * Number of users per section, filled by initData; it must be filled before the list adapter
     * is built because the adapter receives it.
     */
    private int[] counts;
    /**
     * Tick state per list position, owned by the list adapter; the listeners write to it and then
     * call notifyDataSetChanged so the checkboxes redraw.
     */
    Map<Integer, Boolean> checkedMap;
    Group group;
    private LinearLayout list_layout;
    String gid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_user_edit);
        httpRequest = new HttpRequest(this);

        initView();
    }

    private void initView() {
        pinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.selectquanzi);
        checkedList = (HorizontalListView) findViewById(R.id.selectedList);
        confirm = (TextView) findViewById(R.id.confirm);
        cancel = (TextView) findViewById(R.id.cancel);

        mContext = this;
        intent = getIntent();

        // 选择好友
        list_layout = (LinearLayout) findViewById(R.id.list_layout);
        int mWindowWidth = ScreenUtils.getScreenWidth(mContext);
        // The strip's height is one fifth of the screen width plus 25dp, e.g. a 1080px-wide screen
        // gives 216px plus 25dp converted to pixels.
        list_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mWindowWidth / 5 + ScreenUtils.dip2px(mContext, 25)));

        groupService = ServiceFactory.create(GroupService.class);
        userService = ServiceFactory.create(UserService.class);
        checkedUserList = new ArrayList<>();
        existedUserList = new ArrayList<User>();
        // The users are loaded and counted here, ahead of the adapter construction below, because
        // the adapter is given the counts array.
        userList = userService.list();
        initData(userList);

        groupName = (TextView) findViewById(R.id.groupName);
        gid = intent.getStringExtra("groupId");

        // With flags equal to 12, the current members are fetched and passed to the adapter;
        // otherwise the adapter is built without a member list.
        if (intent.getFlags() == 12) {
            existedUserList = userService.findByGroup(gid);
            userListAdapter = new UserListAdapter(mContext, userList, existedUserList, CONSTANT.sections, counts, 11);
        } else {
            userListAdapter = new UserListAdapter(mContext, userList, CONSTANT.sections, counts, 11);
        }

        group = groupService.get(gid);
        checkedUserListAdapter = new CheckedUserListAdapter(mContext, checkedUserList);
        groupName = (TextView) findViewById(R.id.groupName);
        // Trimmed names longer than 8 characters are cut and given an ellipsis, e.g. "ABCDEFGHIJ"
        // shows as "ABCDEFGH..."; names of 8 or fewer characters show whole.
        groupName.setText(group.getName().trim().length()>8?group.getName().trim().substring(0,8) + "..." : group.getName().trim());
        pinnedHeaderListView.setAdapter(userListAdapter);
        pinnedHeaderListView.setOnScrollListener(userListAdapter);
        // Taken after the adapter exists so both click listeners below edit the same map the
        // adapter draws from.
        checkedMap = userListAdapter.getCheckedMap();
        pinnedHeaderListView.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.list_group_item, pinnedHeaderListView, false));

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The update runs through the progress dialog helper, which is given the
                // updateMembers Runnable defined at the end of the class.
                showProgressDialog(updateMembers, "正在更新圈子成员");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (intent.getFlags() == 12) {
                    setResult(12);
                } else {
                    setResult(11);
                }
                finish();
            }
        });

        checkedList.setAdapter(checkedUserListAdapter);
        pinnedHeaderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current tick state is read from the row's checkbox (second child layout,
                // then its first child), so the toggle depends on that row layout.
                User user = userList.get(position);
                LinearLayout layout = (LinearLayout) view;
                LinearLayout checkLayout = (LinearLayout) layout.getChildAt(1);
                CheckBox ckb = (CheckBox) checkLayout.getChildAt(0);
                if (ckb.isChecked()) {
                    checkedMap.put(position, false);
                    checkedUserList.remove(user);
                    checkedUserListAdapter.notifyDataSetChanged();
                } else {
                    checkedMap.put(position, true);
                    checkedUserList.add(user);
                    checkedUserListAdapter.notifyDataSetChanged();
                    // Scrolls the strip to its last entry so the user just ticked is visible.
                    checkedList.setSelection(checkedUserListAdapter.getCount() - 1);
                }
                // With no ticks, confirm is disabled; otherwise it shows the count, e.g. three
                // ticked users give "确定(3)".
                if (checkedUserList.size() == 0) {
                    confirm.setText("确定");
                    confirm.setEnabled(false);
                } else {
                    confirm.setText("确定(" + checkedUserList.size() + ")");
                    confirm.setEnabled(true);
                }
                userListAdapter.notifyDataSetChanged();

            }
        });

        checkedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = checkedUserList.get(position);
                // The list position is recovered with userList.indexOf, so clearing the right
                // checkbox relies on the same User object being in both lists; both adapters are
                // then refreshed.
                checkedMap.put(userList.indexOf(user), false);
                checkedUserList.remove(user);
                userListAdapter.notifyDataSetChanged();
                checkedUserListAdapter.notifyDataSetChanged();
                if (checkedUserList.size() == 0) {
                    confirm.setText("确定");
                    confirm.setEnabled(false);
                } else {
                    confirm.setText("确定(" + checkedUserList.size() + ")");
                    confirm.setEnabled(true);
                }
            }
        });

        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter to a section index: "#" is 0, "A" is 1, and so on to "Z"
                // at 26. A position of -1 from the adapter means there is no row to jump to.
                int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                int position = userListAdapter.getPositionForSection(section);
                if (position != -1) {
                    pinnedHeaderListView.setSelection(position);
                }
            }
        });
    }

    private void initData(List<User> users) {
        // The index comes from the same letter string the sidebar uses, so a user whose character
        // is "B" increments counts[2]; two such users leave counts[2] at 2.
        counts = new int[CONSTANT.sections.length];
        // 用统计每个section映射数量
        for (User user : users) {
            String character = user.getCharacter();
            int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character);
            counts[index]++;
        }
    }

    /**
     * The server gets the whole new membership, the existing members and the ticked users; only
     * the ticked users are added locally. On failure the screen stays open so the user can retry.
     */
    Runnable updateMembers = new Runnable() {

        @Override
        public void run() {
            // Copying existedUserList keeps the member list itself unchanged; existing members
            // come first, then ticked users, and only their ids are sent.
            List<User> memberList = new ArrayList<>(existedUserList);
            memberList.addAll(checkedUserList);
            String[] members = new String[memberList.size()];

            for(int i=0;i<memberList.size();i++) {
                members[i] = memberList.get(i).getId();
            }

            httpRequest.post(App.HOST + "/group/updateMembers", ImmutableMap.of("gid", gid,
                            "members", members), new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            // The dialog is closed before the local writes; the group table is
                            // touched only after the server has accepted the new membership.
                            closeProgressDiaog();

                            for(int i=0;i<checkedUserList.size();i++) {
                                groupService.addUser(gid, checkedUserList.get(i).getId());
                            }

                            Toast.makeText(GroupUserEditActivity.this,"编辑成员成功", Toast.LENGTH_SHORT).show();
                            if (intent.getFlags() == 12) {
                                setResult(12);
                            } else {
                                setResult(11);
                            }
                            finish();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // After the base handling, the dialog is dismissed and a toast shown,
                            // and finish() is not called.
                            super.onErrorResponse(error);
                            closeProgressDiaog();
                            Toast.makeText(GroupUserEditActivity.this, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }
    };
}
