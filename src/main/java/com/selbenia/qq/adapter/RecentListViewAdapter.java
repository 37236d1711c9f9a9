/*
 * Adapts a list of Recent entries to list rows that each show a single name line. Row views are
 * inflated once and reused through a ViewHolder stored as the view's tag. On every bind, the name
 * is looked up through services obtained from ServiceFactory: type 0 shows a user's username, and
 * any other type shows a group's name followed by its countByGid result. A checkMap keyed by row
 * position, seeded false for each entry at construction, is handed out to callers through
 * getCheckMap.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Recent;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentListViewAdapter extends BaseAdapter {
    private List<Recent> recentList;
    private Context context;
    /**
     * The constructor seeds only positions 0 to size-1 that exist at construction time, so entries
     * added to the list afterwards start with no key.
     */
    private Map<Integer, Boolean> checkMap;

    public RecentListViewAdapter(List<Recent> recentList, Context context) {
        this.recentList = recentList;
        this.context = context;
        checkMap = new HashMap<>();
        for (int i = 0; i < recentList.size(); i++) {
            checkMap.put(i, false);
        }
    }

    public Map<Integer, Boolean> getCheckMap() {
        return checkMap;
    }

    @Override
    public int getCount() {
        return recentList.size();
    }

    @Override
    public Object getItem(int position) {
        return recentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means there is no view to reuse: inflate one and cache its TextView
        // in a holder, so recycled views skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recent, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Recent recent = recentList.get(position);

        // Type 0 is read as a user id; every other type value is read as a group id.
        if (recent.getType() == 0) {
            UserService userService = ServiceFactory.create(UserService.class);
            viewHolder.name.setText(userService.get(recent.getRid()).getUsername());
        } else {
            GroupService groupService = ServiceFactory.create(GroupService.class);
            // Both calls take the same rid; for example, a group named Team with a count of 5 is
            // shown as Team(5人).
            viewHolder.name.setText(groupService.get(recent.getRid()).getName() + "(" + groupService.countByGid(recent.getRid()) + "人)");
        }

        return convertView;
    }

    class ViewHolder {
        TextView name;
    }
}
