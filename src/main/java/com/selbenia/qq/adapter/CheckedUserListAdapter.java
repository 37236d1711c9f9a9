/*
 * Shows a list of User objects as fixed-size cells, each with a username and an avatar chosen by
 * the user's state. getView builds a new cell on every call, with a ViewHolder tag holding its two
 * views, and sizes it from the screen width measured once in the constructor.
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
import com.selbenia.qq.model.User;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.List;

public class CheckedUserListAdapter extends BaseAdapter {
    private List<User> checkedUserList;
    private Context mContext;
    private int mWindowWidth;
    LayoutInflater inflater;

    public CheckedUserListAdapter(Context mContext, List<User> checkedUserList) {
        this.checkedUserList = checkedUserList;
        this.mContext = mContext;
        inflater = LayoutInflater.from(mContext);
        mWindowWidth = ScreenUtils.getScreenWidth(mContext);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view asks for no items. getItem and getView still
        // index the list without a check.
        return checkedUserList == null ? 0 : checkedUserList.size();
    }

    @Override
    public Object getItem(int position) {
        return checkedUserList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so ids are not stable when the list changes.
        return position;
    }

    class ViewHolder {
        TextView name;
        ImageView touxiang;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        View view = inflater.inflate(R.layout.item_checked_user_no_delete, null);
        // Each cell is one fifth of the screen wide. For example, on a 1080 px screen it is 216 px
        // wide, and 216 px plus 15 dp, converted to pixels, tall to leave room for the name.
        view.setLayoutParams(new ViewGroup.LayoutParams(mWindowWidth / 5, mWindowWidth / 5
                + ScreenUtils.dip2px(mContext, 15)));

        holder.name = (TextView) view.findViewById(R.id.select_name);
        holder.touxiang = (ImageView) view.findViewById(R.id.select_touxiang);
        view.setTag(holder);

        User user = checkedUserList.get(position);
        holder.name.setText(user.getUsername());
        // States 0 and 1 both show the default avatar; state 2 loads the saved avatar by user id.
        // Any other state leaves the layout's own image.
        switch (user.getState()) {
            case 0:
                holder.touxiang.setImageResource(R.drawable.avatar);
                break;
            case 1:
                holder.touxiang.setImageResource(R.drawable.avatar);
                break;
            case 2:
                holder.touxiang.setImageBitmap(ImageUtils.readAvatar(user.getId()));
                break;
        }

        return view;
    }
}
