/*
 * Lists the groups held by GroupService, showing each name with its member count, and opens
 * screens to create a group or view one. A row tap passes the group's id and its list position to
 * the detail screen. When that screen returns, a deletion removes the position from the list in
 * place, while a creation or an edit reloads the whole list from the service and hands it to the
 * adapter.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;

import java.util.List;

/**
 * Lists the locally stored groups; opens GroupCreationActivity (result 11) and GroupDetailActivity
 * (result 12, or 19 when the group at "position" was deleted) and refreshes on their results.
 */
public class GroupActivity extends BaseActivity implements View.OnClickListener {
    private TextView back;
    private TextView add;
    private ListView groupListView;
    private List<Group> groupList;
    private GroupListViewAdapter groupListViewAdapter;
    private GroupService groupService;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_group);
        initView();
    }

    private void initView() {
        context = this;
        groupService = ServiceFactory.create(GroupService.class);
        back = (TextView) findViewById(R.id.back);
        add = (TextView) findViewById(R.id.add);
        groupListView = (ListView) findViewById(R.id.groupList);
        back.setOnClickListener(this);
        add.setOnClickListener(this);

        // At this point the activity and the adapter share the same list, which is what lets the
        // deletion path change it and only redraw.
        groupList = groupService.list();
        groupListViewAdapter = new GroupListViewAdapter(groupList);
        groupListView.setAdapter(groupListViewAdapter);
        groupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, GroupDetailActivity.class);
                intent.putExtra("groupId", groupList.get(position).getGid());
                // Sent so the detail screen can hand it back with result 19, letting this screen
                // remove the row without searching by id.
                intent.putExtra("position", position);
                startActivityForResult(intent, 12);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add:
                Intent intent = new Intent(context, GroupCreationActivity.class);
                startActivityForResult(intent, 11);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11: a group was created; 12: members or name may have changed; 19: the group was deleted.
        if (resultCode == 19) {
            // The int extra selects List.remove(int), so this removes by index the position that
            // was sent when the row was tapped.
            groupList.remove(data.getIntExtra("position", -1));
            groupListViewAdapter.notifyDataSetChanged();
        } else if (resultCode == 11 || resultCode == 12) {
            // After a reload, the activity and the adapter share the fresh list again, so the
            // deletion path keeps working on the list being shown.
            groupList = groupService.list();
            groupListViewAdapter.updateListView(groupList);
        }
    }

    class GroupListViewAdapter extends BaseAdapter {
        private List<Group> groupList;

        public GroupListViewAdapter(List<Group> groupList) {
            this.groupList = groupList;
        }

        @Override
        public int getCount() {
            return groupList.size();
        }

        @Override
        public Object getItem(int position) {
            return groupList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_my_group, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            Group group = groupList.get(position);
            // Names longer than eight characters are cut to their first eight plus "...". The
            // member count is fetched from the service for each row on every bind.
            viewHolder.name.setText((group.getName().length() <= 8 ? group.getName() : group.getName().substring(0, 8) + "...")
                    + "(" + groupService.countByGid(group.getGid()) + "人)");
            return convertView;
        }

        /**
         * Swaps in the new list reference and redraws.
         */
        public void updateListView(List<Group> groupList) {
            this.groupList = groupList;
            this.notifyDataSetChanged();
        }

        class ViewHolder {
            TextView name;
        }
    }
}
