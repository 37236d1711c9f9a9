/*
 * A sectioned list adapter for choosing users to invite. Each row shows a name, a phone field
 * taken from the user id and a check box, and each section has a pinned title. Sections are stored
 * as start offsets: positions[i] is the sum of counts before i. getSectionForPosition() and
 * getPositionForSection() convert between rows and sections. getView() and the pinned-header
 * callbacks use these to decide where a title shows. updateListView() swaps in new data, rebuilds
 * the offsets and toggles one user's check mark.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;
import com.selbenia.qq.views.PinnedHeaderListView;

import java.util.Arrays;
import java.util.List;

public class InviterListAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener,SectionIndexer {
    //分类首字母
    private String[] sections;
    /**
     * Start row of each section. Example: counts {2,3,1} gives {0,2,5}.
     */
    private int[] positions;
    /**
     * Total rows covered by the counts. Section lookups are correct only when this equals
     * userList.size(), which is what getCount() reports.
     */
    private int count;
    private List<User> userList;
    private Context context;
    private int locationPosition = -1;
    /**
     * The value from the last updateListView() call with pos >= 0, not whether any user is
     * currently checked.
     */
    private boolean isChecked;
    public InviterListAdapter(Context context, List<User> userList, String[] sections, int[] counts) {
        // The arrays must be non-null and of equal length. userList must also be non-null here
        // because the reset loop calls size().
        if (sections == null || counts == null)
            throw new NullPointerException();
        if (sections.length != counts.length)
            throw new IllegalArgumentException("The sections and counts arrays must have the same length");
        this.context = context;
        this.userList = userList;
        this.sections = sections;
        positions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            // The trim and the null-to-"" replacement write back into the caller's array, since
            // sections is the same array object.
            if (sections[i] == null)
                sections[i] = "";
            else
                sections[i] = sections[i].trim();
            positions[i] = position;
            position += counts[i];
        }
        count = position;
        // Every user starts unchecked, whatever flags the list arrived with.
        for (int i = 0; i < userList.size(); i++) {
            userList.get(i).setChecked(false);
        }
        isChecked=false;
    }

    /**
     * 更新通讯录数据
     * @param userList 新的通讯录数据
     * @param pos 勾选的人的位置
     * @param counts 各类别的人数
     * @param isChecked 邀请人是否勾选
     */
    public void updateListView(List<User> userList, int pos,int[] counts, boolean isChecked) {
        this.userList = userList;
        int position = 0;
        // This loop indexes sections and positions by counts' index, so counts must not be longer
        // than the array given to the constructor. A longer one throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < counts.length; i++) {
            if (sections[i] == null)
                sections[i] = "";
            else
                sections[i] = sections[i].trim();
            positions[i] = position;
            position += counts[i];
        }
        count = position;
        // A negative pos rebuilds the offsets without touching any check flag.
        if(pos>=0) {
            userList.get(pos).setChecked(isChecked);
            this.isChecked=isChecked;
        }
        notifyDataSetChanged();
    }

    public List<User> getUserList() {
        return userList;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public int getCount() {
        return userList == null ? 0 : userList.size();
    }

    public Object getItem(int position) {
        return userList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_user_with_check_and_phone_and_name_without_avatar, null);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.title = (TextView) convertView.findViewById(R.id.catalog);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.isSelected);
            viewHolder.phone=(TextView) convertView.findViewById(R.id.phone);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        int section = getSectionForPosition(position);
        // A title is shown only on the first row of its section, with text from that row's user.
        // Example: with offsets {0,2,5}, rows 0, 2 and 5 show titles.
        if (getPositionForSection(section) == position) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(userList.get(position).getCharacter());
        } else {
            viewHolder.title.setVisibility(View.GONE);
        }

        User contact = userList.get(position);
        viewHolder.name.setText(contact.getUsername());
        viewHolder.checkBox.setChecked(contact.isChecked());
        // The phone view shows the user's id.
        viewHolder.phone.setText(contact.getId());

        return convertView;
    }

    //滑动的时候调用的方法
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    //滚动的时候停留在顶部的view调用此方法
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a PinnedHeaderListView can reposition its header, so other list types are ignored.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    //此方法返回停留在顶部的view的状态：0隐藏，1显示，2被推上去
    @Override
    public int getPinnedHeaderState(int position) {
        if ((userList.size() == 0) || (position < 0)) {
            return 0;
        }
        // locationPosition is only ever -1 in this class, so this always resets it and continues.
        if (locationPosition == -1 || locationPosition != position) {
            locationPosition = -1;
        } else {
            return 0;
        }
        int section = getSectionForPosition(position);
        int nextSectionPositon = getPositionForSection(section + 1);
        // Returns 2 on the last row of a section so the header gets pushed up. Example: offsets
        // {0,2,5}, row 1 is in section 0, the next section starts at 2, and 1 == 2-1. The last
        // section has no next start (-1), so it always returns 1.
        if (nextSectionPositon != -1 && position == nextSectionPositon - 1) {
            return 2;
        }
        return 1;
    }

    //设置顶部悬停标题的文本
    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        String titleText = null;
        if (userList.size() == 0) {
            return;
        }
        // The header text is taken from the user at position, so that user's character must match
        // its section.
        titleText = userList.get(position).getCharacter();
        final TextView title = (TextView) header.findViewById(R.id.group_title);
        title.setText(titleText);
    }
    //将所有分组标签作为对象返回
    @Override
    public Object[] getSections() {
        return sections;
    }
    //返回指定分组标题的第一个实体所在的位置
    @Override
    public int getPositionForSection(int section) {
        if (section < 0 || section >= sections.length) {
            return -1;
        }
        return positions[section];
    }
    //返回指定位置的项目的分组号
    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= count) {
            return -1;
        }
        // A miss returns -(insertionPoint)-1. Subtracting 2 more gives the section that starts
        // before position. Example: offsets {0,2,5} and position 3 give insertion point 2, a
        // return of -3, and a result of 3-2 = 1.
        int index = Arrays.binarySearch(positions, position);
        if (index < 0) {
            return -index - 2;
        }
        return index;
    }

    private class ViewHolder {
        TextView title;
        TextView name;
        CheckBox checkBox;
        TextView phone;
    }

}
