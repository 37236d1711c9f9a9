/*
 * Renders contacts as rows of section letter, checkbox, name and phone number on top of the
 * sectioned base adapter. The caller supplies the visible list, the ticked users and the section
 * counts together through updateListView. getView ticks a row only when its user is in the checked
 * list.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;

import java.util.List;

/**
 * Contacts that are not on the app, to tick for an SMS invitation; rows show name and phone.
 */
public class InvitationUserListAdapter extends SectionUserListAdapter {

    /**
     * Null until the first updateListView call, and while it is null no row is ticked.
     */
    private List<User> checkedUserList;

    public InvitationUserListAdapter(Context context, List<User> userList, String[] sections, int[] counts) {
        super(context, userList, sections, counts);
    }

    /**
     * The list shown now, which is the filtered one while searching.
     */
    public List<User> getContactList() {
        return userList;
    }

    public void updateListView(List<User> userList, List<User> checkedUserList, int[] counts) {
        this.userList = userList;
        this.checkedUserList = checkedUserList;
        // Set before the redraw so the section data matches the rows about to be bound.
        setCounts(counts);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_with_check_and_phone_and_name_without_avatar, null);
            holder = new ViewHolder();
            holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.phone = (TextView) convertView.findViewById(R.id.phone);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = userList.get(position);
        bindCatalog(holder.catalog, position);
        holder.name.setText(user.getUsername());
        // The user's id is what is shown as the phone number.
        holder.phone.setText(user.getId());
        // The tick is recomputed on every bind, since a recycled row's checkbox would otherwise
        // keep another user's state; contains relies on User equality.
        holder.checkBox.setChecked(checkedUserList != null && checkedUserList.contains(user));
        return convertView;
    }

    private class ViewHolder {
        TextView catalog;
        CheckBox checkBox;
        TextView name;
        TextView phone;
    }
}
