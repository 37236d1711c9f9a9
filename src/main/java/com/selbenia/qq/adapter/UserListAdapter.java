/*
 * A checkable user list built on SectionUserListAdapter's sections. Each row shows the section
 * letter on the first user of its section, plus an avatar, the username and a checkbox. A user
 * whose id appears in existedUserList is forced ticked and disabled. Every other row takes its
 * tick from checkedMap, which the constructor fills with false for each position and which callers
 * change through getCheckedMap.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks users to add to a group or to a post's recipients. The tick of each row comes from the
 * checked map, keyed by list position, which the activity writes. Users already in the group (or
 * among the recipients) show ticked and disabled.
 */
public class UserListAdapter extends SectionUserListAdapter {

    /**
     * Users to show as already chosen; the shorter constructor passes an empty list, so then no
     * row is locked.
     */
    private List<User> existedUserList;
    /**
     * Keyed by list position, not by user, so it only stays meaningful while userList keeps the
     * same order.
     */
    private Map<Integer, Boolean> checkedMap = new HashMap<>();

    public UserListAdapter(Context context, List<User> userList, List<User> existedUserList, String[] sections, int[] counts, int flag) {
        super(context, userList, sections, counts);
        this.existedUserList = existedUserList;
        // Runs after super has stored userList, since getCount reads it; a null list gives zero
        // entries.
        for (int i = 0; i < getCount(); i++) {
            checkedMap.put(i, false);
        }
    }

    public UserListAdapter(Context context, List<User> userList, String[] sections, int[] counts, int flag) {
        this(context, userList, new ArrayList<User>(), sections, counts, flag);
    }

    /**
     * Returns the live map, so a caller's puts change what the next getView shows once the list is
     * redrawn.
     */
    public Map<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    // Existing members are separate User objects, so they are matched by id.
    private boolean isExisted(User user) {
        // A linear scan on every bind, so each row costs one pass over existedUserList.
        for (User existed : existedUserList) {
            if (existed.getId().equals(user.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_with_check, null);
            holder = new ViewHolder();
            holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = userList.get(position);
        bindCatalog(holder.catalog, position);
        bindAvatar(holder.avatar, user);
        holder.name.setText(user.getUsername());
        if (isExisted(user)) {
            holder.checkBox.setChecked(true);
            holder.checkBox.setEnabled(false);
        } else {
            // A missing entry, as for a position added after construction, reads as unticked.
            Boolean checked = checkedMap.get(position);
            holder.checkBox.setChecked(checked != null && checked);
            // Enabling it again matters because a recycled row may have shown an existing user and
            // been disabled.
            holder.checkBox.setEnabled(true);
        }
        return convertView;
    }

    private class ViewHolder {
        TextView catalog;
        CheckBox checkBox;
        ImageView avatar;
        TextView name;
    }
}
