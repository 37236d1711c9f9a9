package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.views.PinnedHeaderListView;

import java.util.Arrays;
import java.util.List;

/**
 * The section logic shared by the user lists shown on a PinnedHeaderListView, as in
 * InviterListAdapter: counts holds the users per section, and each section starts at the running
 * sum of the counts before it. The caller's list is kept as it is, since callers index it with
 * the click position.
 */
public abstract class SectionUserListAdapter extends BaseAdapter
        implements PinnedHeaderListView.PinnedHeaderAdapter, AbsListView.OnScrollListener, SectionIndexer {

    protected Context context;
    protected List<User> userList;
    private String[] sections;
    private int[] positions;
    private int count;

    /**
     * Throws on null arrays or arrays of different lengths before any field is set.
     */
    public SectionUserListAdapter(Context context, List<User> userList, String[] sections, int[] counts) {
        if (sections == null || counts == null)
            throw new NullPointerException();
        if (sections.length != counts.length)
            throw new IllegalArgumentException("The sections and counts arrays must have the same length");
        this.context = context;
        this.userList = userList;
        this.sections = sections;
        for (int i = 0; i < sections.length; i++) {
            // This rewrites the caller's array in place: a null name becomes empty and the others
            // are trimmed.
            sections[i] = sections[i] == null ? "" : sections[i].trim();
        }
        setCounts(counts);
    }

    /**
     * Builds the section starts as running sums. For example, counts {2,0,3} give positions
     * {0,2,2} and a count of 5.
     */
    protected void setCounts(int[] counts) {
        positions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++) {
            positions[i] = position;
            position += counts[i];
        }
        // Only section lookups use this total, while getCount uses the list size. The two must
        // agree, or the rows past the total get no section.
        count = position;
    }

    @Override
    public int getCount() {
        return userList == null ? 0 : userList.size();
    }

    @Override
    public Object getItem(int position) {
        return userList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // The section letter is shown only on the first user of its section.
    protected void bindCatalog(TextView catalog, int position) {
        // The row is the first of its section when the section's start is the row itself.
        if (getPositionForSection(getSectionForPosition(position)) == position) {
            catalog.setVisibility(View.VISIBLE);
            // The letter comes from the user, not from the sections array.
            catalog.setText(userList.get(position).getCharacter());
        } else {
            catalog.setVisibility(View.GONE);
        }
    }

    // Only a user in state 2 has an avatar of their own.
    protected void bindAvatar(ImageView avatar, User user) {
        if (user.getState() == 2) {
            avatar.setImageBitmap(ImageUtils.readAvatar(user.getId()));
        } else {
            avatar.setImageResource(R.drawable.avatar);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only the pinned list has a header to move. Other lists ignore the scroll.
        if (view instanceof PinnedHeaderListView) {
            ((PinnedHeaderListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    // 0 hides the pinned header, 1 shows it, 2 lets the next section push it up.
    @Override
    public int getPinnedHeaderState(int position) {
        if (getCount() == 0 || position < 0) {
            return 0;
        }
        // Empty sections share their start with the next one, so look for the first later start.
        for (int s = getSectionForPosition(position) + 1; s >= 1 && s < positions.length; s++) {
            if (positions[s] > position) {
                // With positions {0,3}, position 2 gives 2, so the next section pushes the header.
                return positions[s] == position + 1 ? 2 : 1;
            }
        }
        return 1;
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // Out-of-range positions leave the header text as it was.
        if (position < 0 || position >= getCount()) {
            return;
        }
        TextView title = (TextView) header.findViewById(R.id.group_title);
        title.setText(userList.get(position).getCharacter());
    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections return -1 instead of throwing.
        if (section < 0 || section >= sections.length) {
            return -1;
        }
        return positions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        if (position < 0 || position >= count) {
            return -1;
        }
        // Positions never decrease while the counts are not negative, so binary search works. A
        // hit is a section start.
        int index = Arrays.binarySearch(positions, position);
        if (index < 0) {
            // On a miss the result is -(insertion point) - 1, so this is the last section starting
            // before the position. With positions {0,2,2}, position 1 gives -2, which maps to
            // section 0.
            return -index - 2;
        }
        return index;
    }
}
