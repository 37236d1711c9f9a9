/*
 * Holds the views of one event card, looked up once when the holder is built so that EventAdapter
 * can bind them without further findViewById calls.
 */
package com.selbenia.qq.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.qq.R;

/**
 * 微博活动的控件
 */
public class EventVewHolder extends RecyclerView.ViewHolder{

    //头像
    public ImageView avatarView;

    //描述
    public TextView descriptionVew;

    //发布时间
    public TextView publicationView;

    //缩略图
    public ImageView photoView;

    //微博标题
    public TextView titleView;

    //评论
    public TextView commentView;

    //头像
    public ImageView avatar;

    //点击
    public LinearLayout middle;

    public EventVewHolder(View view) {
        super(view);
        // avatarView and avatar are both found by R.id.avatar, so both fields point to the same
        // ImageView. EventAdapter uses avatar.
        avatarView = (ImageView) view.findViewById(R.id.avatar);
        descriptionVew = (TextView) view.findViewById(R.id.description);
        publicationView= (TextView) view.findViewById(R.id.publication);
        photoView = (ImageView) view.findViewById(R.id.photo);
        titleView = (TextView) view.findViewById(R.id.title);
        commentView= (TextView) view.findViewById(R.id.comment);
        avatar=(ImageView) view.findViewById(R.id.avatar);
        // middle is the area to which EventAdapter gives the reply dialog listener on type 0
        // notices.
        middle=(LinearLayout)view.findViewById(R.id.middle);
    }
}
