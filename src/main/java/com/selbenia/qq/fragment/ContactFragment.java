/*
 * Shows the locally stored contacts in an alphabetised list with pinned section headers, a letter
 * side bar and a search box, and lets the user add, edit, delete or invite contacts. onCreate
 * loads the contacts from userService and builds per-letter counts through initData, and initView
 * hands that list and those counts to the adapter. Whenever the rows change (after a delete, after
 * the edit screen returns, or as the search text changes), the code reloads or filters the list,
 * rebuilds counts, then passes both to updateListView. The counts field is shared by every path
 * and must be rebuilt before each adapter update so section sizes match the rows.
 */
package com.selbenia.qq.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.ContactEditActivity;
import com.selbenia.qq.activity.InvitationActivity;
import com.selbenia.qq.adapter.PinnedHeaderListAdapter;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.CharacterParser;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.PinnedHeaderListView;
import com.selbenia.qq.views.SearchEditText;
import com.selbenia.qq.views.SideBar;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends Fragment implements RefreshFragment {

    private ImageView search, add;                                  //搜索，添加
    private TextView title, cancel;                                 //顶栏，取消搜索
    private LinearLayout invitation;                                //新朋友

    private PinnedHeaderListView pinnedHeaderListView;              //联系人列表
    private PinnedHeaderListAdapter pinnedHeaderListAdapter;        //联系人列表适配器
    private SideBar sideBar;                                        //字母导航
    private TextView dialog;                                        //字母导航提示框

    private SearchEditText searchEditText;                          //搜索输入框

    /**
     * One slot per entry in CONSTANT.sections, holding how many users in the list last given to
     * initData fall under that section; initData replaces the whole array rather than editing it.
     */
    private int[] counts;                                           //联系人首字母数量
    /**
     * The full, unfiltered list as last read from userService; filterData only reads it, so
     * clearing the search brings back every contact.
     */
    private List<User> userList = new ArrayList<>();                //联系人列表
    private ProgressDialog progressDialog;                          //同步进度条
    private HttpRequest httpRequest;

    private UserService userService;
    private Context mContext;

    /**
     * Used by filterData to turn a username into a spelling for prefix matching.
     */
    private static CharacterParser characterParser = CharacterParser.getInstance();

    /**
     * Each value serves both as the request code and as the flags sent to ContactEditActivity;
     * onActivityResult compares the returned result code against UPDATE_CONTACT, SAVE_CONTACT and
     * SYN_CONTACT.
     */
    private int UPDATE_CONTACT = 1;
    private int SAVE_CONTACT = 2;
    private int CANCEL = 3;
    private int SYN_CONTACT = 4;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        userService = ServiceFactory.create(UserService.class);
        httpRequest = new HttpRequest(getActivity());

        // The list and counts are prepared here, before any view exists, because initView passes
        // both into the adapter constructor.
        userList = userService.list();
        initData(userList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        initView(view);
        pinnedHeaderListAdapter.notifyDataSetChanged();
        return view;
    }

    /**
     * 初始化通讯录界面，导航
     */

    private void initView(View view) {

        title = (TextView) view.findViewById(R.id.title_message);
        title.setVisibility(View.VISIBLE);
        search = (ImageView) view.findViewById(R.id.search_image);
        search.setVisibility(View.VISIBLE);
        add = (ImageView) view.findViewById(R.id.add_image);
        add.setVisibility(View.VISIBLE);

        searchEditText = (SearchEditText) view.findViewById(R.id.search_edit_text);
        searchEditText.setVisibility(View.GONE);
        cancel = (TextView) view.findViewById(R.id.cancel);
        cancel.setVisibility(View.GONE);

        //搜索
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering search mode hides the title and both icons and shows the search box and
                // cancel button; the cancel handler undoes these same five changes.
                title.setVisibility(View.GONE);
                search.setVisibility(View.GONE);
                add.setVisibility(View.GONE);
                searchEditText.setVisibility(View.VISIBLE);
                cancel.setVisibility(View.VISIBLE);
            }
        });

        //取消
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                title.setVisibility(View.VISIBLE);
                search.setVisibility(View.VISIBLE);
                add.setVisibility(View.VISIBLE);
                searchEditText.setVisibility(View.GONE);
                cancel.setVisibility(View.GONE);
                // Clearing the text fires the TextWatcher, which calls filterData with an empty
                // string and so restores the full list.
                searchEditText.setText("");

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        //添加联系人
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, ContactEditActivity.class);
                // A new contact is marked by sending 2 (SAVE_CONTACT) as flags, while the edit
                // path sends 1 (UPDATE_CONTACT) together with the contact id.
                intent.setFlags(SAVE_CONTACT);
                startActivityForResult(intent, SAVE_CONTACT);
            }
        });

        //联系人列表
        pinnedHeaderListView = (PinnedHeaderListView) view.findViewById(R.id.listview);

        //字母导航
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);

        //设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                //该字母首次出现的位置
                int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                // The letter's index in the string above is its section, so "#" is 0, "A" is 1 and
                // "C" is 3; the adapter maps that section to the first row of the group, and a
                // result of -1 leaves the list where it is.
                int position = pinnedHeaderListAdapter.getPositionForSection(section);
                if (position != -1) {
                    pinnedHeaderListView.setSelection(position);
                }
            }
        });


        // The adapter starts with the current userList and counts; later changes reach it only
        // through updateListView, because every update path passes the new list and counts to it.
        pinnedHeaderListAdapter = new PinnedHeaderListAdapter(mContext, userList, CONSTANT.sections, counts);

        pinnedHeaderListAdapter.setOnInviteClickListener(new PinnedHeaderListAdapter.OnInviteClickListener() {
            @Override
            public void onInviteClick(View view, int position) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // The contact's id is used as the phone number in the SMS address, matching the
                // "phone" value sent when a contact is removed.
                intent.setData(Uri.parse("sms:" + ((User) pinnedHeaderListAdapter.getItem(position)).getId()));
                intent.putExtra("sms_body", "我在使用“酷圈”，一起分享新鲜事吧。 http://app.example/");
                intent.putExtra("exit_on_sent", true);
                startActivityForResult(intent, 11);
            }
        });

        pinnedHeaderListAdapter.setOnContactLongClickListener(new PinnedHeaderListAdapter.OnContactLongClickListener() {
            @Override
            public void onContactLongClick(View view, final int position) {
                // The option's position picks the action: 0 opens the edit screen with this
                // contact's id, 1 asks for confirmation before deleting.
                String[] options = new String[]{"修改联系人", "删除联系人"};
                Dialog optionDialog = new AlertDialog.Builder(mContext).setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                Intent intent = new Intent(mContext, ContactEditActivity.class);
                                intent.setFlags(UPDATE_CONTACT);
                                intent.putExtra("id", ((User) pinnedHeaderListAdapter.getItem(position)).getId());
                                startActivityForResult(intent, UPDATE_CONTACT);
                                dialog.dismiss();
                                break;

                            case 1:
                                Dialog alertDialog = new AlertDialog.Builder(mContext).setMessage("确定删除该联系人吗").setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The contact is taken now, as the adapter may hold other
                                        // rows by the time the response arrives.
                                        final User user = (User) pinnedHeaderListAdapter.getItem(position);
                                        // The server removal comes first; the local record is
                                        // deleted, the list reloaded and the counts rebuilt only
                                        // after a successful response, so a failed request leaves
                                        // the list as it was.
                                        httpRequest.post(App.HOST + "/user/removeContact", ImmutableMap.of("phone", user.getId()), new ObjectListener<Void>() {
                                            @Override
                                            public void onResponse(Void response) {
                                                userService.delete(user.getId());
                                                userList = userService.list();
                                                initData(userList);
                                                Toast.makeText(mContext, "删除联系人成功", Toast.LENGTH_SHORT).show();
                                                pinnedHeaderListAdapter.updateListView(userList, counts);
                                            }

                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                super.onErrorResponse(error);
                                                Toast.makeText(mContext, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                        dialog.dismiss();
                                    }
                                }).setCancelable(true).create();
                                alertDialog.show();
                                // The options dialog is closed once the confirmation is showing;
                                // the confirmation keeps its own copy of position through the
                                // final parameter.
                                dialog.dismiss();
                                break;
                        }
                    }
                }).setCancelable(true).create();
                optionDialog.show();
            }
        });

        //设置适配器
        pinnedHeaderListView.setAdapter(pinnedHeaderListAdapter);
        // The adapter also serves as the list's scroll listener, and one inflated group row
        // becomes the pinned header view.
        pinnedHeaderListView.setOnScrollListener(pinnedHeaderListAdapter);
        pinnedHeaderListView.setPinnedHeaderView(LayoutInflater.from(mContext).inflate(R.layout.list_group_item, pinnedHeaderListView, false));

        //根据输入框输入值的改变来过滤搜索
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //当输入框内容改变的时候
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        invitation = (LinearLayout) view.findViewById(R.id.invitation);
        invitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, InvitationActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Counts users per section by finding each user's first character in the same "#A-Z" string
     * the side bar uses: a user whose character is "B" adds one to counts[2]. A fresh array is
     * made on every call, so totals never carry over from an earlier list, and an empty list gives
     * all zeros.
     */
    private void initData(List<User> userList) {
        counts = new int[CONSTANT.sections.length];
        for (User user : userList) {
            String character = user.getCharacter();
            int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(character);
            counts[section]++;
        }
    }

    /**
     * An empty filter shows the whole userList. Otherwise a user matches when the username
     * contains the text, or when its spelling from characterParser starts with the text ignoring
     * case, so "zh" matches any name whose spelling begins "Zh".
     */
    private void filterData(String filterStr) {
        List<User> filterDataList = new ArrayList<>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDataList = userList;
        } else {
            for (User user : userList) {
                String username = user.getUsername();
                if (username.indexOf(filterStr.toString()) != -1 || characterParser.getSpelling(username).toLowerCase().startsWith(filterStr.toString().toLowerCase())) {
                    filterDataList.add(user);
                }
            }
        }
        // From here counts describes the filtered rows rather than userList, until the next reload
        // or filter.
        initData(filterDataList);
        pinnedHeaderListAdapter.updateListView(filterDataList, counts);
    }


    /**
     * Both RefreshFragment calls are accepted and ignored here.
     */
    @Override
    public void scrollTop() {

    }

    @Override
    public void refresh() {

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloading depends on the result code, not the request code: a result of 1 or 2 reloads
        // and reports a save, 4 reloads and reports a sync, and any other result, including a
        // cancelled return, changes nothing.
        if (resultCode == UPDATE_CONTACT || resultCode == SAVE_CONTACT) {
            userList = userService.list();
            initData(userList);
            Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();
            pinnedHeaderListAdapter.updateListView(userList, counts);
        } else if (resultCode == SYN_CONTACT) {
            userList = userService.list();
            initData(userList);
            Toast.makeText(mContext, "同步成功", Toast.LENGTH_SHORT).show();
            pinnedHeaderListAdapter.updateListView(userList, counts);
        }
    }
}
