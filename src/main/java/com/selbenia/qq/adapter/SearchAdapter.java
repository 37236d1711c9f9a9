/*
 * Shows a list of tag strings, one item_search row each, recycling rows through a ViewHolder held
 * in the row tag. updateListView swaps in a new list and redraws whatever ListView uses this
 * adapter.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;

import java.util.List;

/**
 * The tag suggestions of the search screen, one text per row.
 */
public class SearchAdapter extends BaseAdapter {

    private List<String> tags;
    private LayoutInflater inflater;

    public SearchAdapter(Context context, List<String> tags) {
        this.tags = tags;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the given list itself, since the activity goes on changing it in place.
     */
    public void updateListView(List<String> list) {
        this.tags = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as no rows.
        return tags == null ? 0 : tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search, null);
            holder = new ViewHolder();
            holder.tag = (TextView) convertView.findViewById(R.id.tag);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The text is set on every call, because a recycled row still holds the tag of the
        // position it showed before.
        holder.tag.setText(tags.get(position));
        return convertView;
    }

    class ViewHolder {
        TextView tag;
    }
}
