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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contacts to share a post with, each with a checkbox; the tick of a row comes from the checked
 * map, keyed by list position, which the fragment writes.
 */
public class ShareQuanxianContactAdapter extends SectionUserListAdapter {

    private Map<Integer, Boolean> checkedMap = new HashMap<>();

    public ShareQuanxianContactAdapter(Context context, List<User> contacts, String[] sections, int[] counts) {
        super(context, contacts, sections, counts);
        for (int i = 0; i < getCount(); i++) {
            checkedMap.put(i, false);
        }
    }

    public Map<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_sharequanxian_contact, null);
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
        holder.checkBox.setChecked(checkedMap.get(position));
        return convertView;
    }

    private class ViewHolder {
        TextView catalog;
        CheckBox checkBox;
        ImageView avatar;
        TextView name;
    }
}
