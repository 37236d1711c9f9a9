/*
 * A grid adapter for the users already selected, plus two trailing cells: an add cell and a remove
 * cell. getCount() reports list size + 2. getView() fills the user cells from the list and draws
 * the extra cells with fixed icons. The public isRemoved flag shows or hides each user's delete
 * icon. Taps on a delete icon go to the registered onDeleteClickListener with the cell position.
 * updateAdapter() swaps the list and redraws.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.List;

/**
 * Title:已选择联系人列表的适配器
 */
public class NoSlideGripViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    public boolean isRemoved=false;//是否移除情况
    private List<User> list;
    Context mContext;
    /**
     * Usable width for the grid: screen width less ScreenUtils.dip2px(mContext, 32). getView()
     * splits it into cells of one fifth each.
     */
    private int mWindowWidth;
    private onDeleteClickListener mListener = null;

    public NoSlideGripViewAdapter(List<User> list, Context mContext) {
        this.list = list;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        mWindowWidth = (ScreenUtils.getScreenWidth(mContext)
                - ScreenUtils.dip2px(mContext, 32));
    }

    @Override
    public int getCount() {
        // The +2 is for the add and remove cells after the users. A null list gives 0, so getView
        // never runs on it.
        return list == null ? 0 : list.size() + 2;
    }

    @Override
    public Object getItem(int i) {
        // Only valid for i < list.size(). The two extra cells have no User, and asking for them
        // throws IndexOutOfBoundsException.
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_checked_user, null);
            // Cell size uses integer division. Example: a width of 984 gives cells 196 wide, and
            // the height is 196 plus dip2px(15).
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                    mWindowWidth / 5, mWindowWidth / 5
                    + ScreenUtils.dip2px(mContext, 15));
            convertView.setLayoutParams(param);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.select_name);//名字
            holder.touxiang = (ImageView) convertView.findViewById(R.id.select_touxiang);//头像
            holder.del = (ImageView) convertView.findViewById(R.id.delete);//删除符号
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is reattached on every bind because a recycled view may have served another
        // position, and the click must report the current one.
        holder.del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteClick(v, position);
                }
            }
        });

        if(position<list.size()) {
            User user = list.get(position);
            holder.name.setText(user.getUsername());
            // States 0 and 1 use the same stock avatar, and state 2 loads a stored bitmap by user
            // id. Any other state sets no image, so the cell keeps whatever the recycled view last
            // showed.
            switch (user.getState()) {
                case 1://1在线
                    holder.touxiang.setImageResource(R.drawable.avatar);
                    break;
                case 0://0离线
                    holder.touxiang.setImageResource(R.drawable.avatar);
                    break;
                case 2://2本地
                    holder.touxiang.setImageBitmap(ImageUtils.readAvatar(user.getId()));
                    break;
            }
            //设置是否要移除按钮
            if (isRemoved) {
                holder.del.setVisibility(View.VISIBLE);
            } else {
                holder.del.setVisibility(View.GONE);
            }
        }else if(position == list.size()) {
            holder.del.setVisibility(View.GONE);
            holder.touxiang.setImageResource(R.drawable.jia);
            holder.name.setText("");
        }else if(position == list.size()+1){
            holder.del.setVisibility(View.GONE);
            holder.touxiang.setImageResource(R.drawable.jian);
            holder.name.setText("");
        }
        return convertView;
    }

    private class ViewHolder {
        TextView name;
        ImageView touxiang;
        ImageView del;
    }

    //更新适配器
    public void updateAdapter(List<User> selectList) {
        // The new list replaces the old one without copying, so later edits to selectList show on
        // the next redraw.
        this.list = selectList;
        notifyDataSetChanged();
    }

    public interface onDeleteClickListener {
        void onDeleteClick(View v, int position);
    }

    public void setOnDeleteClickListener(onDeleteClickListener listener) {
        this.mListener = listener;
    }
}
