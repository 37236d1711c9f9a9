package com.selbenia.qq.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.model.Profile;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.DraftService;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.ImageUtils;

import java.util.List;

/**
 * A user's home page: row 0 is the profile header, whatever the post list holds there; the other
 * rows are that user's posts, shown as in the feed but without the links back to this page.
 */
public class HomeAdapter extends PostListAdapter {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_POST = 1;

    private Activity activity;
    private String uid;
    private UserService userService;

    /**
     * A null uid means the page of the logged-in user, whose header row is a Profile.
     */
    public HomeAdapter(Activity activity, List<Post> posts, PostChangeListener postChangeListener,
                       List<PostChangeListener> postChangeListeners, String uid) {
        super(activity, posts, postChangeListener, postChangeListeners);
        this.activity = activity;
        this.uid = uid;
        // Posts on this page do not link back to a home page, which would be this same page.
        this.disableUserLink = true;
        userService = ServiceFactory.create(UserService.class);
    }

    @Override
    public int getItemViewType(int position) {
        // Row 0 is always the header, so position 0 of posts is taken by the header entry and
        // never shown as a post.
        return position == 0 ? TYPE_HEADER : TYPE_POST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_home_header, viewGroup, false);
            return new HomeViewHolder(view);
        }
        return super.onCreateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {
            bindHeader((HomeViewHolder) holder);
        } else {
            super.onBindViewHolder(holder, position);
        }
    }

    private void bindHeader(HomeViewHolder holder) {
        String phone = App.get().getPhone();
        // The page is one's own when no uid is given or the uid equals the logged-in phone, so
        // uids are compared with phone numbers here.
        boolean isLoginUser = uid == null || uid.equals(phone);
        if (isLoginUser) {
            Post header = posts.get(0);
            if (header instanceof Profile) {
                Profile profile = (Profile) header;
                holder.init(activity, true, profile.getUsername());
                // getContract supplies the contact count.
                holder.contactNumber.setText(String.valueOf(profile.getContract()));
                holder.groupNumber.setText(String.valueOf(profile.getGroup()));
                holder.coinNumber.setText(String.valueOf(profile.getCoin()));
            } else {
                // Opened from a link to one's own page: there is no Profile, so the counts come
                // from the local stores and the coin balance stays unknown.
                holder.init(activity, true, userService.getUsername(phone));
                holder.contactNumber.setText(String.valueOf(userService.count()));
                holder.groupNumber.setText(String.valueOf(ServiceFactory.create(GroupService.class).count()));
            }
            // The draft count and the avatar always come from local stores on one's own page, with
            // or without a Profile.
            holder.draftNumber.setText(String.valueOf(ServiceFactory.create(DraftService.class).count()));
            holder.avatar.setImageBitmap(ImageUtils.readAvatar(phone));
        } else {
            holder.init(activity, false, userService.getUsername(uid));
            User user = userService.get(uid);
            // Only users in state 2 have their own avatar read; the rest get the default picture.
            if (user.getState() == 2) {
                holder.avatar.setImageBitmap(ImageUtils.readAvatar(uid));
            } else {
                holder.avatar.setImageResource(R.drawable.avatar);
            }
        }
    }
}
