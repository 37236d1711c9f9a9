/*
 * Holds the time and content TextViews of one advice card, looked up once per inflated card so
 * that binding can skip findViewById.
 */
package com.selbenia.qq.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selbenia.qq.R;

public class AdviceVewHolder extends RecyclerView.ViewHolder {
    public TextView publicationView;
    public TextView contentView;
    public AdviceVewHolder(View view) {
        super(view);
        publicationView = (TextView) view.findViewById(R.id.publication);
        contentView = (TextView) view.findViewById(R.id.content);
    }
}
