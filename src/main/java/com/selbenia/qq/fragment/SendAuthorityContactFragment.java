/*
 * Lists contacts in an alphabetically sectioned list with a pinned header and a letter side bar,
 * and lets the user tick which contacts are chosen. The id list passed through newIntance holds
 * the contacts already chosen; it seeds the ticks and is then edited in place by clicks and
 * selectAll. Contacts load on a pool thread in task, and handler case 8 builds the adapter once
 * loading is done. checkedMap, taken from the adapter, maps row position to ticked state and has
 * to stay in step with phoneList.
 */
package com.selbenia.qq.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.CONSTANT.CONSTANT;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.SendAuthorityActivity;
import com.selbenia.qq.adapter.ShareQuanxianContactAdapter;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ThreadPoolUtils;
import com.selbenia.qq.views.PinnedHeaderListView;
import com.selbenia.qq.views.SideBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendAuthorityContactFragment extends Fragment {

    private PinnedHeaderListView listview;
    private SideBar sideBar;
    private TextView dialog;
    private ShareQuanxianContactAdapter adapter;

    private List<User> mContacts;
    private int[] counts;
    private Context mContext;
    /**
     * Ids of the chosen contacts; its entries are compared with User.getId().
     */
    private ArrayList<String> phoneList;
    SendAuthorityActivity sendAuthorityActivity;
    Map<Integer, Boolean> checkedMap;
    private String TAG = "SendAuthorityContactFragment";

    /**
     * Stores the list in the arguments so it is kept with the fragment; onCreate reads it back.
     */
    public static SendAuthorityContactFragment newIntance(ArrayList<String> phoneList) {

        SendAuthorityContactFragment f = new SendAuthorityContactFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("phoneList", phoneList);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().getStringArrayList("phoneList") == null) {
            phoneList = null;
        } else {
            phoneList = getArguments().getStringArrayList("phoneList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quanxiancontact, container, false);
        initViews(view);
        // initViews runs first so listview and sideBar exist before the handler uses them.
        ThreadPoolUtils.execute(task);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void initViews(View view) {
        mContext = getActivity();
        sendAuthorityActivity = (SendAuthorityActivity) getActivity();
        mContacts = new ArrayList<User>();
        listview = (PinnedHeaderListView) view.findViewById(R.id.listview);
        sideBar = (SideBar) view.findViewById(R.id.sidrbar);
        dialog = (TextView) view.findViewById(R.id.dialog);
        sideBar.setTextView(dialog);
        // Called on the still-empty list here, so every count starts at zero; the real counts are
        // computed after loading.
        initData(mContacts);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Maps the touched letter to its section index, so "#" gives 0 and "B" gives 2; a
                // position of -1 means the adapter has no row for that section.
                int section = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(s);
                int position = adapter.getPositionForSection(section);
                if (position != -1) {
                    listview.setSelection(position);
                }
            }
        });
    }

    /**
     * Runs on a thread-pool thread. query() replaces mContacts with a new list, and the message
     * then hands control to the handler to build the list UI.
     */
    Runnable task = new Runnable() {

        @Override
        public void run() {
            mContacts.clear();
            query();
            handler.obtainMessage(8).sendToTarget();
        }
    };

    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 8:
                    // Counts must be recomputed from the loaded contacts before the adapter
                    // receives them.
                    initData(mContacts);
                    adapter = new ShareQuanxianContactAdapter(mContext,
                            mContacts, CONSTANT.sections, counts);
                    listview.setAdapter(adapter);

                    listview.setOnScrollListener(adapter);
                    listview.setPinnedHeaderView(LayoutInflater.from(mContext)
                            .inflate(R.layout.list_group_item, listview, false));

                    checkedMap = adapter.getCheckedMap();

                    // Each row is first marked unticked, then ticked if the contact's id is
                    // already in phoneList; with phoneList ["7"], only the row whose contact id is
                    // "7" ends up true.
                    if (phoneList.size() > 0) {
                        for (int i = 0; i < mContacts.size(); i++) {
                            User contact = mContacts.get(i);
                            checkedMap.put(i, false);
                            adapter.notifyDataSetChanged();
                            String id = contact.getId();
                            if (phoneList.contains(id)) {
                                checkedMap.put(i, true);
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    listview.setOnItemClickListener(new itemClickListener());
                    sendAuthorityActivity.setContactAll();
                    break;

                default:
                    break;
            }


        }
    };

    private void initData(List<User> list) {

        // One counter per section; a contact whose character is "C" lands at index 3 of
        // "#ABCDEFGHIJKLMNOPQRSTUVWXYZ" and adds one there.
        counts = new int[CONSTANT.sections.length];
        for (User contact : list) {
            String firstCharater = contact.getCharacter();
            int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(firstCharater);
            counts[index]++;
        }
    }

    public void query() {

        UserService userService = ServiceFactory.create(UserService.class);
        mContacts = userService.list();


    }

    /**
     * Sets every position from 0 to checkedMap.size()-1, then rebuilds phoneList: empty when
     * deselecting, every contact id when selecting.
     */
    public void selectAll(boolean isSelect) {


        for (int i = 0; i < checkedMap.size(); i++) {
            checkedMap.put(i, isSelect);
        }

        phoneList.clear();
        if (isSelect) {
            for (User contact : mContacts) {
                phoneList.add(contact.getId());
            }
        }
        adapter.notifyDataSetChanged();

    }

    class itemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            LinearLayout layout = (LinearLayout) view;
            LinearLayout layout1 = (LinearLayout) layout.getChildAt(1);
            // The checkbox is the first child of the row's second child; its state before the
            // click decides whether the click unticks or ticks.
            CheckBox ckb = (CheckBox) layout1.getChildAt(0);
            sendAuthorityActivity.setCheckBox();
            if (ckb.isChecked()) {

                checkedMap.put(position, false);
                // If no entry matches, remove is called with an empty string, which removes
                // nothing unless the list holds one.
                String removeC = "";
                for (String phone : phoneList) {
                    if (phone.equals(mContacts.get(position).getId())) {
                        removeC = phone;
                        break;
                    }

                }
                phoneList.remove(removeC);

            } else {

                checkedMap.put(position, true);
                phoneList.add(mContacts.get(position).getId());
            }

            // Tells the activity to refresh its button after the selection changed.
            sendAuthorityActivity.handler.obtainMessage(sendAuthorityActivity.REFRESHBUTTON).sendToTarget();
            adapter.notifyDataSetChanged();
        }

    }

}
