/*
 * Shows one group's name and members, read from local storage through GroupService and
 * UserService. From here the user can rename the group, add members, remove them, or delete the
 * group. The group id comes from the "groupId" extra. refreshList must run before the views are
 * built, because the title and the grid adapter read group and userList. Member removal and group
 * deletion post to the server first. Local storage changes only in the success callbacks. Child
 * screens answer with result codes: 12 after editing members and 10 after a rename, and each
 * reloads local data and redraws the title. Leaving sets result 12; deleting the group sets 19.
 */
package com.selbenia.qq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.NoSlideGripViewAdapter;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.NoSlideGridView;

import java.util.List;

public class GroupDetailActivity extends BaseActivity {
    private NoSlideGridView gridView;
    private NoSlideGripViewAdapter groupUserGripViewAdapter;
    private TextView back;
    /**
     * Set once from the "groupId" extra and used as the key for every local and server call.
     */
    private String gid;
    private Group group;
    private TextView title;
    private TextView groupName;
    private Button deleteQuanzi;
    /**
     * Handed to the grid adapter at construction; removals change this list directly before the
     * server call.
     */
    private List<User> userList;
    private PopupWindow popupWindow;
    Context mContext;
    GroupService groupService;
    UserService userService;
    SharedPreferences preferences;
    ProgressDialog progressDialog;
    /**
     * Id of the member removed last, so the success callback can remove the same member from local
     * storage.
     */
    private String delUid;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_detail);
        httpRequest = new HttpRequest(this);
        initView();
    }


    private void initView() {
        mContext = this;
        userService = ServiceFactory.create(UserService.class);
        groupService = ServiceFactory.create(GroupService.class);
        preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
        //获取圈子id
        Intent intent = getIntent();
        gid = intent.getStringExtra("groupId");
        //获取圈子信息
        refreshList();

        //标题栏
        title = (TextView) findViewById(R.id.title);
        groupName = (TextView) findViewById(R.id.quanziname);
        // Example: a trimmed name "ABCDEFGHIJ" (10 chars) shows as "ABCDEFGH..."; names of 8 or
        // fewer chars show whole.
        groupName.setText(group.getName().trim().length() > 8 ? group.getName().trim().substring(0, 8) + "..." : group.getName().trim());
        // The title adds the stored member count, for example "Friends（5人）", truncating the name
        // the same way.
        title.setText(group.getName().trim().length() > 8 ? (group.getName().trim().substring(0, 8) + "..." + "（" + groupService.countByGid(gid) + "人）") : group.getName().trim() + "（" + groupService.countByGid(gid) + "人）");
        //返回
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 12 is also set by onKeyDown, so both exits report the same code.
                setResult(12);
                finish();
            }
        });
        //修改圈子名
        groupName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GroupNameEditActivity.class);
                // Passes the displayed, possibly truncated, name, which GroupNameEditActivity
                // shows as its title. That screen loads the full name from storage by "id".
                intent.putExtra("name", groupName.getText().toString());
                intent.putExtra("id", gid);
                startActivityForResult(intent, 10);
            }
        });
        //成员列表，末尾两项为添加和删除按钮
        gridView = (NoSlideGridView) findViewById(R.id.contacts);
        groupUserGripViewAdapter = new NoSlideGripViewAdapter(userList, this);
        gridView.setAdapter(groupUserGripViewAdapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions 0 to size-1 are members, size is the add cell and size+1 the
                // remove toggle. Example: with 3 members, position 3 opens the editor and 4
                // toggles remove mode.
                if (position == userList.size()) {

                    // Remove mode is switched off before the member editor opens.
                    if (groupUserGripViewAdapter.isRemoved) {
                        groupUserGripViewAdapter.isRemoved = !groupUserGripViewAdapter.isRemoved;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("groupId", gid);
                    // Flags and request code are both 12, matching the result code handled in
                    // onActivityResult.
                    intent.setFlags(12);
                    intent.setClass(GroupDetailActivity.this, GroupUserEditActivity.class);
                    startActivityForResult(intent, 12);
                } else if (position == userList.size() + 1) {
                    // Flips the adapter's remove flag and redraws the grid with it.
                    groupUserGripViewAdapter.isRemoved = !groupUserGripViewAdapter.isRemoved;
                    groupUserGripViewAdapter.notifyDataSetChanged();
                }
            }
        });
        //删除成员
        groupUserGripViewAdapter.setOnDeleteClickListener(new NoSlideGripViewAdapter.onDeleteClickListener() {
            @Override
            public void onDeleteClick(View v, int position) {
                // The member is removed from the list before the server call, and reloaded from
                // local storage if it fails. delete then sends the remaining ids as the full new
                // member list.
                delUid = userList.get(position).getId();
                userList.remove(position);
                showProgressDialog(delete, "正在删除");
            }
        });
        //退出并删除圈子
        deleteQuanzi = (Button) findViewById(R.id.deletequanzi);
        deleteQuanzi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new AlertDialog.Builder(mContext).setMessage("删除后，将无法向圈子分享内容").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog(deleteQuanziRunnable, "正在删除");
                        dialog.dismiss();
                    }
                }).setCancelable(true).create();
                dialog.show();
            }
        });
    }

    //获取群数据
    private void refreshList() {
        group = groupService.get(gid);
        userList = userService.findByGroup(gid);
    }

    //删除群成员身份
    Runnable delete = new Runnable() {
        @Override
        public void run() {

            // Built from userList after the removal, so the server gets the full remaining
            // membership. Example: [a, b, c] with b deleted sends ["a", "c"].
            String[] members = new String[userList.size()];
            for (int i = 0; i < userList.size(); i++) {
                members[i] = userList.get(i).getId();
            }
            httpRequest.post(App.HOST + "/group/updateMembers",
                    ImmutableMap.of("gid", gid, "members", members),
                    new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            closeProgressDiaog();
                            groupUserGripViewAdapter.notifyDataSetChanged();
                            // Local storage loses the member only once the server accepted the new
                            // list.
                            groupService.removeUser(gid, delUid);
                            Toast.makeText(GroupDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            closeProgressDiaog();
                            // Rolls back by reloading from local storage, which still holds the
                            // member because removeUser runs only on success.
                            userList.clear();
                            userList.addAll(userService.findByGroup(gid));
                            Toast.makeText(mContext, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    };

    //删除群
    Runnable deleteQuanziRunnable = new Runnable() {
        @Override
        public void run() {
            httpRequest.post(App.HOST + "/group/delete",
                    ImmutableMap.of("gid", gid),
                    new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            closeProgressDiaog();
                            groupUserGripViewAdapter.notifyDataSetChanged();
                            groupService.delete(gid);
                            Toast.makeText(GroupDetailActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            // Hands back the caller's own "position" extra, or -1 if none was
                            // given, with result 19.
                            intent.putExtra("position", getIntent().getIntExtra("position", -1));
                            setResult(19, intent);
                            finish();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            closeProgressDiaog();
                            Toast.makeText(mContext, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(12);
            finish();
        }
        // Other keys are neither handled nor passed to super.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the result code is checked: 12 reloads the members and 10 reloads the name.
        if (resultCode == 12) {
            // userList now refers to a new list, so it is given to the adapter through
            // updateAdapter to keep both in step.
            userList = userService.findByGroup(gid);
            title.setText(group.getName().trim().length() > 8 ? (group.getName().trim().substring(0, 8) + "..." + "（" + groupService.countByGid(gid) + "人）") : group.getName().trim() + "（" + groupService.countByGid(gid) + "人）");
            groupUserGripViewAdapter.updateAdapter(userList);
        } else if (resultCode == 10) {
            group = groupService.get(gid);
            // Unlike initView, the name field gets the full stored name here, without truncation.
            groupName.setText(group.getName());
            title.setText(group.getName().trim().length() > 8 ? (group.getName().trim().substring(0, 8) + "..." + "（" + groupService.countByGid(gid) + "人）") : group.getName().trim() + "（" + groupService.countByGid(gid) + "人）");
        }

    }

}
