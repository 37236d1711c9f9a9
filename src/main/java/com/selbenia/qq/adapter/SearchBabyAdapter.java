/*
 * Lists babies in item_search_baby rows, each with a gender icon, the name, the birthday and a
 * checkbox. The checkbox reflects a second list of checked babies that only updateListView
 * supplies, together with a fresh baby list. Rows are recycled through a ViewHolder kept in each
 * row's tag.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.Baby;

import java.util.List;

/**
 * The babies to pick for a photo, each with a checkbox ticked when the baby is among the checked
 * ones.
 */
public class SearchBabyAdapter extends BaseAdapter {

    private List<Baby> babyList;
    /**
     * Null until updateListView is first called, so every box shows unticked until then.
     */
    private List<Baby> checkedBaby;
    private LayoutInflater inflater;

    public SearchBabyAdapter(Context context, List<Baby> babyList) {
        this.babyList = babyList;
        this.inflater = LayoutInflater.from(context);
    }

    public void updateListView(List<Baby> babyList, List<Baby> checkedBaby) {
        this.babyList = babyList;
        this.checkedBaby = checkedBaby;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return babyList == null ? 0 : babyList.size();
    }

    @Override
    public Object getItem(int position) {
        return babyList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_baby, null);
            holder = new ViewHolder();
            holder.gender = (ImageView) convertView.findViewById(R.id.gender);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.birthday = (TextView) convertView.findViewById(R.id.birthday);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Baby baby = babyList.get(position);
        holder.name.setText(baby.getName());
        holder.birthday.setText(baby.getBirthday());
        // Sex 1 gets the female icon; 0, 2 or any other value gets the male one.
        holder.gender.setImageResource(baby.getSex() == 1 ? R.drawable.ic_female : R.drawable.ic_male);
        // Baby does not override equals, so contains matches by identity: the checked list must
        // hold the same Baby objects as babyList for a row to show ticked.
        holder.checkBox.setChecked(checkedBaby != null && checkedBaby.contains(baby));
        return convertView;
    }

    class ViewHolder {
        ImageView gender;
        TextView name;
        TextView birthday;
        CheckBox checkBox;
    }
}
