/*
 * Holds the view references of one post card so the adapter and its click listeners can fill them
 * in and react to taps. The constructor looks up every view once and makes the photo pager as tall
 * as the screen is wide. recycle undoes what a bind adds: thumbnails, comment rows, page listeners
 * and hidden states. It also releases the pager's gallery adapter, so the same card can be bound
 * to another post.
 */
package com.selbenia.qq.adapter;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.views.LikeTextView;

/**
 * Fields are public because the adapter and the comment and like listeners it creates write to
 * them directly.
 */
public class PostViewHolder extends RecyclerView.ViewHolder implements RecycleHolder {
    public TextView username;
    public TextView publication;
    public View moreButton;
    public TextView content;
    public ViewPager mViewPager;
    public LinearLayout mGallery;
    public HorizontalScrollView scrollView;
    public LinearLayout commentList;
    public LinearLayout addCommentButton;
    public LinearLayout likeHolder;
    public LinearLayout likeCommentButton;
    public TextView likeTextVew;
    public TextView note;
    public RelativeLayout photoList;
    public ImageView avatar;
    public LikeTextView likerList;
    public ImageView likeCount;

    public PostViewHolder(View view, int screenWidth) {
        super(view);

        username = (TextView) view.findViewById(R.id.username);
        publication = (TextView) view.findViewById(R.id.publication);
        moreButton = view.findViewById(R.id.more);

        content = (TextView) view.findViewById(R.id.content);

        mGallery = (LinearLayout) view.findViewById(R.id.id_gallery);
        mViewPager = (ViewPager) view.findViewById(R.id.viewPager);

        scrollView = (HorizontalScrollView) view.findViewById(R.id.id_scroll);

        commentList = (LinearLayout) view.findViewById(R.id.commentList);

        addCommentButton = (LinearLayout) view.findViewById(R.id.add_comment);
        likeHolder = (LinearLayout) view.findViewById(R.id.likeholder);
        likeCommentButton = (LinearLayout) view.findViewById(R.id.like);
        likeTextVew = (TextView) view.findViewById(R.id.likeTextVew);
        note = (TextView) view.findViewById(R.id.note);
        photoList = (RelativeLayout) view.findViewById(R.id.photo_list);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        // The layout params are changed in place before the first layout pass, so no
        // setLayoutParams call is needed here.
        ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
        layoutParams.height = screenWidth;

        likerList = (LikeTextView) view.findViewById(R.id.likers);
        likeCount = (ImageView) view.findViewById(R.id.liker_count);
    }

    @Override
    public void recycle() {
        // These views are appended on every bind; without clearing them here, a reused card would
        // keep the previous post's thumbnails and comments.
        mGallery.removeAllViews();
        commentList.removeAllViews();
        // Removes the page listener added by the last bind, so it cannot act on this card once it
        // shows a different post.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.removeAllViews();
        // Restores views that the last bind may have hidden, since the next bind only hides and
        // never shows these two.
        mViewPager.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
        // Relies on a GalleryAdapter having been set; onBindViewHolder always sets one before a
        // holder can be recycled.
        GalleryAdapter galleryAdapter = (GalleryAdapter) mViewPager.getAdapter();
        galleryAdapter.destroy();
    }
}
