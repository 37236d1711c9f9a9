/*
 * Shows a list of Goods as grid cells, each with an icon chosen by the goods key and its name.
 * getView inflates a cell only when no view is offered for reuse and keeps its two views in a
 * ViewHolder tag, so scrolling rebinds existing cells. Cell size comes from the screen width
 * measured once in the constructor.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.List;

public class ConsumeAdapter extends BaseAdapter {

    private List<Goods> consumeList;
    private LayoutInflater inflater;
    private Context context;
    private int windowWidth;

    public ConsumeAdapter(List<Goods> consumeList, Context context){

        this.consumeList=consumeList;
        this.context=context;
        inflater=LayoutInflater.from(context);
        windowWidth= ScreenUtils.getScreenWidth(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty; getItem and getView still assume a non-null list.
        return consumeList==null?0:consumeList.size();
    }

    @Override
    public Object getItem(int position) {
        return consumeList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when items move.
        return position;
    }

    class ViewHolder{
        ImageView image;
        TextView name;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;


        // A recycled view already has its holder tag and its size, so only new views are inflated,
        // sized and tagged.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_consume,null);
            // A quarter of the screen width square, plus 28 dp of height for the name. For
            // example, on a 1080 px screen that is 270 px wide and 270 px plus 28 dp tall.
            convertView.setLayoutParams(new ViewGroup.LayoutParams(windowWidth / 4, windowWidth / 4 + ScreenUtils.dip2px(context,28)));
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Goods goods = consumeList.get(position);
        // A null key throws here; an unknown key shows the layout's placeholder, so a reused view
        // does not keep the previous item's icon.
        switch (goods.getKey()) {
            case "phone":
                holder.image.setImageResource(R.drawable.phone);
                break;
            case "fee":
                holder.image.setImageResource(R.drawable.fee);
                break;
            case "cash":
                holder.image.setImageResource(R.drawable.cash);
                break;
            default:
                holder.image.setImageResource(R.drawable.null_min);
                break;
        }
        // Set on every call, so a reused cell never shows the previous item's name.
        holder.name.setText(goods.getName());
        return convertView;
    }

}
