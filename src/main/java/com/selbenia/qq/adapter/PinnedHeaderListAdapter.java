/*
 * Binds each contact row with its section letter, avatar and name, and shows an invite button only
 * for contacts in state 0. Taps on the invite button and long presses on the contact area are
 * passed, with the row position, to listeners the screen registers. updateListView swaps the list
 * and the section counts together before redrawing, and each reported position refers to the list
 * shown at bind time.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.User;

import java.util.List;

/**
 * The contact list: section letter, avatar and name, and an invite button for contacts that are
 * not on the app (state 0). A long press on a contact reports its position.
 */
public class PinnedHeaderListAdapter extends SectionUserListAdapter {

    /**
     * Optional; while none is set, taps on invite do nothing.
     */
    private OnInviteClickListener onInviteClickListener;
    /**
     * Optional; while none is set, long presses are not consumed.
     */
    private OnContactLongClickListener onContactLongClickListener;

    public PinnedHeaderListAdapter(Context context, List<User> userList, String[] sections, int[] counts) {
        super(context, userList, sections, counts);
    }

    public void setOnInviteClickListener(OnInviteClickListener onInviteClickListener) {
        this.onInviteClickListener = onInviteClickListener;
    }

    public void setOnContactLongClickListener(OnContactLongClickListener onContactLongClickListener) {
        this.onContactLongClickListener = onContactLongClickListener;
    }

    /**
     * Shows a new list; counts must describe that list, section by section.
     */
    public void updateListView(List<User> userList, int[] counts) {
        this.userList = userList;
        setCounts(counts);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_contact_invite, null);
            holder = new ViewHolder();
            holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
            holder.contact = convertView.findViewById(R.id.contact);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.invite = (TextView) convertView.findViewById(R.id.invite);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User user = userList.get(position);
        bindCatalog(holder.catalog, position);
        bindAvatar(holder.avatar, user);
        holder.name.setText(user.getUsername());
        // GONE rather than INVISIBLE, so rows of contacts already on the app reserve no space for
        // the button.
        holder.invite.setVisibility(user.getState() == 0 ? View.VISIBLE : View.GONE);

        // Set again on every bind so that a recycled row reports its current position.
        holder.invite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onInviteClickListener != null) {
                    onInviteClickListener.onInviteClick(v, position);
                }
            }
        });
        // Attached to the contact area view, not to the whole row.
        holder.contact.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onContactLongClickListener != null) {
                    onContactLongClickListener.onContactLongClick(v, position);
                    // Returning true consumes the long press; without a listener, false lets the
                    // view carry on with its default handling.
                    return true;
                }
                return false;
            }
        });
        return convertView;
    }

    /**
     * Receives the tapped button and the row position, which indexes the user list currently
     * shown.
     */
    public interface OnInviteClickListener {
        void onInviteClick(View view, int position);
    }

    public interface OnContactLongClickListener {
        void onContactLongClick(View view, int position);
    }

    /**
     * Keeps the looked-up child views so a recycled row can skip findViewById.
     */
    private class ViewHolder {
        TextView catalog;
        View contact;
        ImageView avatar;
        TextView name;
        TextView invite;
    }
}
