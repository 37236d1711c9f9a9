/*
 * Adapts a list of goods to rows showing each name and price, reusing row views through a holder.
 * A null list is treated as empty.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Goods;

import java.util.List;

/**
 * The priced goods under a category, each with its name and price in coins.
 */
public class GoodsListAdapter extends BaseAdapter {

    private List<Goods> menuList;
    private LayoutInflater inflater;

    public GoodsListAdapter(List<Goods> menuList, Context context) {
        this.menuList = menuList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list yields zero rows, so the list view asks for no item or row view at all.
        return menuList == null ? 0 : menuList.size();
    }

    @Override
    public Object getItem(int position) {
        return menuList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the layout parameters on the item layout's root are
            // not applied and the list supplies its own.
            convertView = inflater.inflate(R.layout.item_goods, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.price = (TextView) convertView.findViewById(R.id.price);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Goods goods = menuList.get(position);
        holder.name.setText(goods.getName());
        // The price is followed by the coin unit, e.g. a price of 50 shows "50金币".
        holder.price.setText(goods.getPrice() + "金币");
        return convertView;
    }

    class ViewHolder {
        TextView name;
        TextView price;
    }
}
