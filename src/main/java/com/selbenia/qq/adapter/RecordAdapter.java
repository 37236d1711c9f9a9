/*
 * Binds a list of Record entries to item_record rows, reusing recycled rows through a ViewHolder
 * kept in each row's tag. getView fills the name, the time as formatted by DateUtils, and the coin
 * amount, whose text and colour depend on its sign.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Record;
import com.selbenia.qq.utils.DateUtils;

import java.util.List;

/**
 * The coin ledger: what each gain or spend was for, the signed amount, and when.
 */
public class RecordAdapter extends BaseAdapter {

    private List<Record> recordList;
    private LayoutInflater inflater;

    public RecordAdapter(List<Record> recordList, Context context) {
        this.recordList = recordList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as no rows, so the ListView asks getItem and getView for nothing.
        return recordList == null ? 0 : recordList.size();
    }

    @Override
    public Object getItem(int position) {
        return recordList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its three views are looked up once. A recycled row gets them
        // back from the tag set below, so findViewById does not run again on every scroll.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_record, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.coin = (TextView) convertView.findViewById(R.id.coin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Record record = recordList.get(position);
        holder.name.setText(record.getName());
        holder.time.setText(DateUtils.toString(record.getTime()));
        // Gains show with a plus sign in the accent colour, spends with their minus sign in grey.
        if (record.getCoin() > 0) {
            holder.coin.setText("+" + record.getCoin());
            holder.coin.setTextColor(Color.parseColor("#4cbfa4"));
        } else {
            // Zero also lands here: 0 coins shows as "0" in grey, while 5 shows as "+5" and -3 as
            // "-3", because the minus sign comes from the number itself.
            holder.coin.setText(String.valueOf(record.getCoin()));
            holder.coin.setTextColor(Color.parseColor("#999999"));
        }
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView time;
        TextView coin;
    }
}
