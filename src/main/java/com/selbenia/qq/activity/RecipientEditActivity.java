/*
 * Lets the user pick more recipients for the post given by the "pid" extra from the full local
 * user list, and returns the picked ids to RecipientActivity. initData loads all users, counts
 * them per index symbol for the sectioned list and resolves the ids already chosen, which reach
 * the adapter as existedUserList. Tapping a row flips its entry in the adapter's checkedMap and
 * adds or removes the user in checkedUserList, shown in the horizontal strip; tapping a strip item
 * unpicks it. Confirm posts one addRecipient request per picked user, then polls until all have
 * succeeded before returning the ids with result code ADD_RECIPIENT.
 */
package com.selbenia.qq.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.selbenia.qq.model.User;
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

public class RecipientEditActivity extends BaseActivity {
    private Context context;      // 上下文
    private HttpRequest httpRequest;
    private UserService userService;
    private CheckedUserListAdapter checkedUserListAdapter;
    private UserListAdapter userListAdapter;
    /**
     * Obtained from userListAdapter.getCheckedMap(); keyed by a user's position in userList, true
     * while that row is picked.
     */
    private Map<Integer, Boolean> checkedMap;

    /**
     * Users who are already recipients, resolved from the "recipients" extra and handed to the
     * list adapter.
     */
    private List<User> existedUserList = new ArrayList<>();
    private List<User> checkedUserList = new ArrayList<>();
    private List<User> userList = new ArrayList<>();
    /**
     * Ids sent back in the result; rebuilt from checkedUserList on each confirm.
     */
    private List<String> addList = new ArrayList<>();

    private SideBar sideBar;
    private TextView dialog;
    private PinnedHeaderListView userListView;
    private TextView confirm;
    private TextView cancel;
    private HorizontalListView checkedUserListView;
    private LinearLayout checkedUserListViewLayout;

    /**
     * Users per section, sized by CONSTANT.sections but indexed by a symbol's position in the
     * literal "#A…Z" string; filled by initData.
     */
    private int[] counts = new int[CONSTANT.sections.length];
    private String pid = "";
    /**
     * Number of addRecipient requests that succeeded for the current confirm.
     */
    private int sum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient_edit);

        context = this;
        this.httpRequest = new HttpRequest(context);
        this.userService = ServiceFactory.create(UserService.class);

        // Must run before the adapters are built: it replaces userList and fills counts and
        // existedUserList, which the UserListAdapter constructor takes.
        initData();

        userListAdapter = new UserListAdapter(context, userList, existedUserList, CONSTANT.sections, counts, 11);
        checkedUserListAdapter = new CheckedUserListAdapter(context, checkedUserList);
        checkedMap = userListAdapter.getCheckedMap();

        initView();
    }

    private void initView() {
        sideBar = (SideBar) findViewById(R.id.sidebar);
        dialog = (TextView) findViewById(R.id.dialog);

        confirm = (TextView) findViewById(R.id.confirm);
        cancel = (TextView) findViewById(R.id.cancel);

        checkedUserListViewLayout = (LinearLayout) findViewById(R.id.list_layout);
        checkedUserListView = (HorizontalListView) findViewById(R.id.checked_user_list);
        userListView = (PinnedHeaderListView) findViewById(R.id.user_list);

        int windowWidth = ScreenUtils.getScreenWidth(context);
        // Strip height is a fifth of the screen width plus 25 dp as converted by
        // ScreenUtils.dip2px; on a 1080 px wide screen the first part is 216 px.
        checkedUserListViewLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                windowWidth / 5 + ScreenUtils.dip2px(context, 25)));      // 设置列表高度

        sideBar.setTextView(dialog);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                int position = userListAdapter.getPositionForSection(section);
                // When the adapter returns -1 the list is left where it is.
                if (position != -1) {
                    userListView.setSelection(position);
                }
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ProgressDialog progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("");
                progressDialog.setMessage("正在添加可见的好友");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(true);
                progressDialog.show();

                // One request is sent per chosen user, and every id is queued into addList whether
                // or not its request succeeds. A new try counts and queues afresh.
                sum = 0;
                addList.clear();
                for (User user : checkedUserList) {
                    addList.add(user.getId());
                    httpRequest.post(App.HOST + "/post/addRecipient", ImmutableMap.of("pid", pid, "recipient", user.getId()),
                            new ObjectListener<Void>() {
                                @Override
                                public void onResponse(Void response) {
                                    sum++;
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
                                }
                            });
                }

                // Requests finish asynchronously, so this runnable first runs right away and then
                // checks again every second, while the screen is open, until every chosen user has
                // succeeded; only then is the result returned. A failed request keeps sum below
                // the chosen count, so the screen stays open.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Compared against the current size of checkedUserList; confirm is only
                        // enabled by setConfirm when at least one user is picked.
                        if (sum == checkedUserList.size()) {
                            progressDialog.dismiss();
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("addList", (ArrayList<String>) addList);
                            setResult(RecipientActivity.ADD_RECIPIENT, intent);
                            finish();
                        } else if (!isFinishing()) {
                            handler.postDelayed(this, 1000);
                        }
                    }
                }, 0);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkedUserListView.setAdapter(checkedUserListAdapter);
        checkedUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                User user = checkedUserList.get(position);
                // A strip position differs from a list position, so the user's index in userList
                // gives the checkedMap key.
                checkedMap.put(userList.indexOf(user), false);
                checkedUserList.remove(user);
                userListAdapter.notifyDataSetChanged();
                checkedUserListAdapter.notifyDataSetChanged();
                // Updates the confirm label and enabled state for the new count.
                setConfirm();
            }
        });

        userListView.setAdapter(userListAdapter);
        userListView.setOnScrollListener(userListAdapter);
        userListView.setPinnedHeaderView(LayoutInflater.from(context).inflate(
                R.layout.list_group_item, userListView, false));
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position serves both as the index into userList and as the checkedMap
                // key.
                User user = userList.get(position);

                // The checkbox is found by layout shape: the row's second child must be a
                // LinearLayout whose first child is the CheckBox, so a change to the row layout
                // breaks these casts.
                LinearLayout linearLayout = (LinearLayout) view;
                linearLayout = (LinearLayout) linearLayout.getChildAt(1);

                CheckBox ckb = (CheckBox) linearLayout.getChildAt(0);
                // The row's current checkbox state decides the toggle: a checked row is unpicked,
                // an unchecked one is picked.
                if (ckb.isChecked()) {
                    checkedMap.put(position, false);
                    checkedUserList.remove(user);
                    checkedUserListAdapter.notifyDataSetChanged();
                } else {
                    checkedMap.put(position, true);
                    checkedUserList.add(user);
                    checkedUserListAdapter.notifyDataSetChanged();
                    // Scrolls the strip to the user just appended at its end.
                    checkedUserListView.setSelection(checkedUserListAdapter.getCount() - 1);
                }

                setConfirm();
                userListAdapter.notifyDataSetChanged();
            }
        });
    }

    private void initData() {
        userList = userService.list();
        for (User user : userList) {
            String character = user.getCharacter();
            int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character);
            // Each user's character must be one of the 27 symbols in the string, since its index
            // picks the counter; for example "B" is at index 2 and adds to counts[2].
            counts[index]++;
        }

        List<String> recipientList = getIntent().getStringArrayListExtra("recipients");
        // RecipientActivity supplies this list along with the pid.
        for (String recipient : recipientList) {
            User user = userService.get(recipient);
            existedUserList.add(user);
        }

        pid = getIntent().getStringExtra("pid");
    }

    /**
     * With nothing picked, confirm shows its plain label and is disabled; otherwise it shows the
     * count, for example 3 picked gives "确定(3)".
     */
    private void setConfirm() {
        if (checkedUserList.size() == 0) {
            confirm.setText("确定");
            confirm.setEnabled(false);
        } else {
            confirm.setText("确定(" + checkedUserList.size() + ")");
            confirm.setEnabled(true);
        }
    }
}
