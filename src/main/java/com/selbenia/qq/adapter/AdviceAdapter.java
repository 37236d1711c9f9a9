/*
 * Feeds a list of Advice items into a RecyclerView, one card per item. onCreateViewHolder inflates
 * the card and wraps it in an AdviceVewHolder, and onBindViewHolder writes the item's formatted
 * time and its text into that holder's two views. The adapter keeps the caller's list itself
 * rather than a copy, so later changes show up only once the caller notifies the adapter.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.Advice;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.HttpRequest;

import java.util.List;

public class AdviceAdapter extends RecyclerView.Adapter {
    private String tag = "AdviceAdapter";

    private List<Advice> list;
    private HttpRequest httpRequest;
    private Activity activity;
    private UserService userService;
    private int minWitdh;

    /**
     * The list must be non-null, because getItemCount calls size on it without a check. The
     * activity is also passed to App.get to take a fifth of the screen width.
     */
    public AdviceAdapter(Activity activity,List<Advice> list) {
        this.list = list;
        this.httpRequest = new HttpRequest(activity);
        this.activity = activity;
        this.userService = ServiceFactory.create(UserService.class);
        this.minWitdh = App.get(activity).getScreenWitdh() / 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_advice,parent,false);
        return new AdviceVewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdviceVewHolder viewHolder = (AdviceVewHolder) holder;
        // RecyclerView passes a position from 0 to getItemCount()-1, so it indexes the list
        // directly.
        Advice advice = list.get(position);
        viewHolder.publicationView.setText(DateUtils.toString(advice.getTime()));
        String content = advice.getContent();
        viewHolder.contentView.setText(content);

    }

    @Override
    public int getItemCount() {
        return this.list.size();
    }

}
