package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Ticket;
import com.selbenia.qq.utils.DateUtils;

import java.util.List;

/**
 * The lottery records: what each draw won, who drew it, and when.
 */
public class PhoneListAdapter extends BaseAdapter {

    private List<Ticket> phoneList;
    private LayoutInflater inflater;

    public PhoneListAdapter(List<Ticket> phoneList, Context context) {
        this.phoneList = phoneList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return phoneList == null ? 0 : phoneList.size();
    }

    @Override
    public Object getItem(int position) {
        return phoneList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_ticket, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Ticket ticket = phoneList.get(position);
        holder.name.setText(ticket.getName());
        holder.description.setText(ticket.getUid());
        holder.time.setText(DateUtils.toString(ticket.getTime()));
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView description;
        TextView time;
    }
}
