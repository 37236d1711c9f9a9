/*
 * Binds a list of Goods into rows, each with a title, a description and an icon chosen by the
 * item's key, plus a tappable help image. Taps on the icon and on the help image are passed,
 * together with the row position, to two optional listeners set through the setters. While a
 * listener is unset, its tap does nothing. A null list counts as zero rows, so the adapter can be
 * created before data exists.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Goods;

import java.util.List;

public class RevenueAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Goods> revenueList;
    /**
     * Both listener fields may stay null; they are read when a tap happens, not when the row is
     * bound, so a listener set after rows are shown still receives taps.
     */
    private OnLeftClickListener onLeftClickListener;
    private OnHelpClickListener onHelpClickListener;

    public void setOnHelpClickListener(OnHelpClickListener onHelpClickListener) {
        this.onHelpClickListener = onHelpClickListener;
    }

    public void setOnLeftClickListener(OnLeftClickListener onLeftClickListener) {
        this.onLeftClickListener = onLeftClickListener;
    }

    public RevenueAdapter(List<Goods> revenueList, Context context) {
        this.revenueList = revenueList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of throwing; getItem and getView are only reached
        // for positions below this count.
        return revenueList == null ? 0 : revenueList.size();
    }

    @Override
    public Object getItem(int position) {
        return revenueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflate and look up all five child views only for a new row; reused rows get their
        // holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_revenue, null);
            holder = new ViewHolder();
            holder.parent = (LinearLayout) convertView.findViewById(R.id.parent);
            holder.label = (ImageView) convertView.findViewById(R.id.label);
            holder.title = (TextView) convertView.findViewById(R.id.title);
            holder.description = (TextView) convertView.findViewById(R.id.description);
            holder.help = (ImageView) convertView.findViewById(R.id.help);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Goods revenue = revenueList.get(position);

        // Only the three keys below set the title, description and icon; the strings and drawables
        // are fixed per key, not read from the Goods item.
        switch (revenue.getKey()) {
            case "sign":
                holder.title.setText("我的签到记录");
                holder.description.setText("连续签到可获得更多奖励哦");
                holder.label.setImageResource(R.drawable.sign);
                break;
            case "post":
                holder.title.setText("发布高质量内容");
                holder.description.setText("每天第1条高质量的美食、风景、亲子、分享  +20金币");
                holder.label.setImageResource(R.drawable.post);
                break;
            case "invite":
                holder.title.setText("邀请好友获得奖励");
                holder.description.setText("成功邀请1位好友加入酷圈，可获得500金币奖励");
                holder.label.setImageResource(R.drawable.inviter);
                break;
        }


        // Click listeners are replaced on every bind because a view is reused across positions;
        // each new listener captures the current final position, so a view first bound at position
        // 2 and later reused at position 7 reports 7.
        holder.label.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLeftClickListener != null) {
                    onLeftClickListener.onLeftClick(v, position);
                }
            }
        });

        // Same per-bind replacement as the icon listener, so the help tap always reports the
        // position the view currently shows.
        holder.help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onHelpClickListener != null) {
                    onHelpClickListener.onHelpClick(v, position);
                }
            }
        });


        return convertView;
    }

    /**
     * Receives taps on a row's help image, together with the view tapped and the row position.
     */
    public static interface OnHelpClickListener {
        public void onHelpClick(View view, int position);
    }

    /**
     * Receives taps on a row's left-hand icon, together with the view tapped and the row position.
     */
    public static interface OnLeftClickListener {
        public void onLeftClick(View view, int position);
    }

}
