/*
 * Holds the views of one draft card, found by id once when the card is inflated so that
 * DraftListAdapter can refill them on every bind. The pager's height is set to the width passed
 * in, which the adapter gives as the screen width, so the photo area is as tall as the screen is
 * wide.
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

public class DraftViewHolder extends RecyclerView.ViewHolder {

    public ImageView avatar;

    public TextView username;

    public TextView type;

    public TextView time;

    public TextView content;

    public TextView publication;

    public LinearLayout mGallery;

    public ViewPager mViewPager;

    public HorizontalScrollView scrollView;

    public TextView note;

    public RelativeLayout photoList;

    public View delete;

    public View edit, send;

    public DraftViewHolder(View v, int maxWidth) {

        super(v);
        type = (TextView) v.findViewById(R.id.type);
        time = (TextView) v.findViewById(R.id.time);
        content = (TextView) v.findViewById(R.id.content);
        mGallery = (LinearLayout) v.findViewById(R.id.id_gallery);
        mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
        scrollView = (HorizontalScrollView) v.findViewById(R.id.id_scroll);
        note = (TextView) v.findViewById(R.id.note);
        photoList = (RelativeLayout) v.findViewById(R.id.photo_list);
        //自适应大小
        ViewGroup.LayoutParams layoutParams = mViewPager.getLayoutParams();
        // The params object is changed in place without setLayoutParams; this works because it
        // runs before the card is first measured.
        layoutParams.height = maxWidth;

        delete = v.findViewById(R.id.delete);
        edit = v.findViewById(R.id.edit);
        send = v.findViewById(R.id.send);
    }

}
