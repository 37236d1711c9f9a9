/*
 * Lists groups as rows, each with a checkbox, a shortened group name and the count that
 * GroupService.countByGid returns. Checked state lives in checkedMap, keyed by row position and
 * seeded false for each group in the constructor. Binding reads a box's state from that map, so a
 * recycled row never keeps an old row's check. The adapter never writes to the map itself; callers
 * change it through getCheckedMap or the public field.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Group;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareQuanxianAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Group> mQuanzi;
    public Map<Integer, Boolean> checkedMap;

    public ShareQuanxianAdapter(List<Group> quanzi, Context mContext) {
        this.mQuanzi = quanzi;
        inflater = LayoutInflater.from(mContext);
        checkedMap = new HashMap<>();
        // The list must be non-null here even though getCount allows null, because size() is
        // called on it at construction.
        for (int i = 0; i < quanzi.size(); i++) {
            checkedMap.put(i, false);
        }
    }

    public Map<Integer, Boolean> getCheckedMap() {
        return checkedMap;
    }

    @Override
    public int getCount() {
        return mQuanzi == null ? 0 : mQuanzi.size();
    }

    @Override
    public Object getItem(int position) {
        return mQuanzi.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_sharequanxian_quanzi, null);
            holder = new ViewHolder();
            holder.quanziName = (TextView) convertView.findViewById(R.id.quanziname);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Group quanzi = mQuanzi.get(position);
        GroupService groupService = ServiceFactory.create(GroupService.class);
        // Names longer than 8 characters are cut to their first 8 plus ...; for example,
        // ABCDEFGHIJ with a count of 3 shows as ABCDEFGH...(3人).
        holder.quanziName.setText((quanzi.getName().length() <= 8 ? quanzi.getName() : quanzi.getName().substring(0, 8) + "...") + "(" + groupService.countByGid(quanzi.getGid()) + "人)");
        // The map must hold a key for every shown position, because the stored Boolean is unboxed
        // into setChecked.
        holder.checkBox.setChecked(checkedMap.get(position));

        return convertView;
    }

    class ViewHolder {
        TextView quanziName;
        CheckBox checkBox;
    }

}
