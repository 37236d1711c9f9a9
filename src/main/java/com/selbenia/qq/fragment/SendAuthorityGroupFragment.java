/*
 * Shows the user's groups in a checkable list and records which group ids are chosen. Groups are
 * read synchronously from GroupService while the view is built, and ids passed through newIntance
 * pre-tick the matching rows. Clicks and selectAll update both the adapter's position-to-ticked
 * map and the checkedQuanziId list, which is edited in place.
 */
package com.selbenia.qq.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.SendAuthorityActivity;
import com.selbenia.qq.adapter.ShareQuanxianAdapter;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SendAuthorityGroupFragment extends Fragment {
    SendAuthorityActivity sendAuthorityActivity;
    ArrayList<String> checkedQuanziId;
    Map<Integer, Boolean> checkedMap;

    public static SendAuthorityGroupFragment newIntance(ArrayList<String> checkedQuanziId) {

        SendAuthorityGroupFragment f = new SendAuthorityGroupFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("checkedQuanziId", checkedQuanziId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when no arguments were set, in which case preselection is skipped.
        checkedQuanziId = getArguments() != null ? getArguments().getStringArrayList("checkedQuanziId") : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quanxianquanzi, container, false);
        initViews(view);

        return view;
    }

    private ListView listView;
    private List<Group> mQuanzi;
    private ShareQuanxianAdapter adapter;

    private Context mContext;
    private String TAG = "SendAuthorityGroupFragment";

    private void initViews(View view) {
        mContext = getActivity();
        sendAuthorityActivity = (SendAuthorityActivity) getActivity();

        listView = (ListView) view.findViewById(R.id.quanzilist);
        GroupService groupService = ServiceFactory.create(GroupService.class);
        // Loaded on the calling thread, unlike the contact list, so the adapter can be built right
        // away.
        mQuanzi = groupService.list();

        adapter = new ShareQuanxianAdapter(mQuanzi, mContext);
        checkedMap = adapter.getCheckedMap();

        // Ticks row i when group i's gid is in the passed list; rows that do not match keep
        // whatever state the adapter gave them.
        if (checkedQuanziId != null) {
            for (int i = 0; i < mQuanzi.size(); i++) {
                String id = mQuanzi.get(i).getGid();
                if (checkedQuanziId.contains(id)) {
                    checkedMap.put(i, true);
                    adapter.notifyDataSetChanged();
                }
            }
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new itemClickListener());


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

    /**
     * Ticks or unticks positions 0 to checkedMap.size()-1; only deselection clears
     * checkedQuanziId, while selection leaves the list as it was.
     */
    public void selectAll(boolean isSelect) {

        for (int i = 0; i < checkedMap.size(); i++) {
            checkedMap.put(i, isSelect);
        }

        if (!isSelect) {
            checkedQuanziId.clear();
        }
        adapter.notifyDataSetChanged();

    }

    class itemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            LinearLayout layout = (LinearLayout) view;
            // The checkbox is the row's first child; its state before the click decides which way
            // the row toggles.
            CheckBox ckb = (CheckBox) layout.getChildAt(0);
            // A single click while the activity is in select-all mode takes it out of that mode
            // first.
            if (sendAuthorityActivity.isAll) {
                sendAuthorityActivity.setCheckBox();
                sendAuthorityActivity.setSelectAll(false);
            }
            if (ckb.isChecked()) {

                checkedMap.put(position, false);
                // Removes by gid value, so an id that is not in the list leaves it unchanged.
                checkedQuanziId.remove(mQuanzi.get(position).getGid());


            } else {

                checkedMap.put(position, true);
                checkedQuanziId.add(mQuanzi.get(position).getGid());

            }

            // Tells the activity to refresh its button after the selection changed.
            sendAuthorityActivity.handler.obtainMessage(sendAuthorityActivity.REFRESHBUTTON).sendToTarget();
            adapter.notifyDataSetChanged();
        }

    }

}
