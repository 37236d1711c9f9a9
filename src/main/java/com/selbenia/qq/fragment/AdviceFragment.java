/*
 * Shows an advice feed in a RecyclerView placed inside a pull-to-refresh layout, filled from three
 * server endpoints. onCreate asks for the latest items; a pull asks for items newer than the first
 * one, or for the latest again when the list is empty, and puts them in front; reaching the end of
 * the list asks for items older than the last one and appends them. Every path changes the shared
 * advices list that the adapter reads, then calls notifyDataSetChanged. The RecyclerView is built
 * once and added again to a newly inflated refresh layout on each onCreateView.
 */
package com.selbenia.qq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.adapter.AdviceAdapter;
import com.selbenia.qq.model.Advice;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class AdviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "NoticeFragment";
    private View view;
    private SwipeRefreshLayout swipeLayout;
    private AdviceAdapter adviceAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    /**
     * The first item's aid is sent to fetchLater, and the last item's aid is sent to fetchEarlier.
     */
    private ArrayList<Advice> advices = new ArrayList<>();
    private MainActivity mainActivity;
    private HttpRequest httpRequest;
    // Set once an empty older page comes back; clear() resets it for the refilled feed.
    private boolean isBottom = false;
    // Set while a request for older items is pending.
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        adviceAdapter = new AdviceAdapter(getActivity(), advices);
        httpRequest = new HttpRequest(getActivity());
        // The first load sends an empty body; setMessage(0) runs after any successful response,
        // even when it holds no items.
        httpRequest.post(App.HOST + "/advice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Advice>>() {
            @Override
            public void onResponse(List<Advice> response) {
                if (response.size() > 0) {
                    advices.addAll(response);
                    recyclerView.scrollToPosition(0);
                    adviceAdapter.notifyDataSetChanged();
                }
                mainActivity.setMessage(0);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view stays null only until the first call, since it is assigned below, so the
        // RecyclerView, its adapter and its scroll listener are set up once and then reused.
        if (view == null) {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_event_list, null);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(adviceAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // This runs when the list cannot scroll further down; once an empty page comes
                    // back, isBottom stops further requests, and loading holds them while one is
                    // pending.
                    if (!recyclerView.canScrollVertically(1) && !isBottom && !loading) {
                        final int size = advices.size();
                        if (size > 0) {
                            loading = true;
                            // The oldest item's aid is the cursor, so each page continues from
                            // wherever the list currently ends.
                            httpRequest.post(App.HOST + "/advice/fetchEarlier", ImmutableMap.of("aid", advices.get(advices.size() - 1).getAid()), new ObjectListener<List<Advice>>() {
                                @Override
                                public void onResponse(List<Advice> response) {
                                    loading = false;
                                    if (response.size() > 0) {
                                        advices.addAll(response);
                                        adviceAdapter.notifyDataSetChanged();
                                        // Scrolls 380 pixels down so that part of the newly
                                        // appended items comes into view.
                                        AdviceFragment.this.recyclerView.smoothScrollBy(0, 380);
                                    } else {
                                        isBottom = true;
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    // Only the loading flag is reset on error, so the next scroll
                                    // to the end sends the same request again.
                                    loading = false;
                                }
                            });
                        }
                    }
                }
            });
        }

        view = inflater.inflate(R.layout.fragment_event, null);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_layout);

        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);
        // The reused RecyclerView is attached to the fresh refresh layout; onDestroyView detaches
        // it first, because adding a view that already has a parent throws IllegalStateException.
        swipeLayout.addView(recyclerView);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the RecyclerView here frees it to be added to the layout that the next
        // onCreateView inflates.
        swipeLayout.removeAllViews();
    }

    @Override
    public void onRefresh() {
        int size = advices.size();
        // With nothing to use as a cursor, a pull falls back to the same latest request that
        // onCreate sends.
        if (size == 0) {
            httpRequest.post(App.HOST + "/advice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Advice>>() {
                @Override
                public void onResponse(List<Advice> response) {
                    if (response.size() > 0) {
                        advices.addAll(response);
                        recyclerView.scrollToPosition(0);
                        adviceAdapter.notifyDataSetChanged();
                    }
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    swipeLayout.setRefreshing(false);
                }
            });
        } else {
            // Items newer than the first aid are inserted at index 0 in the order received; the
            // spinner stops on success or error.
            httpRequest.post(App.HOST + "/advice/fetchLater", ImmutableMap.of("aid", advices.get(0).getAid()), new ObjectListener<List<Advice>>() {
                @Override
                public void onResponse(List<Advice> response) {
                    if (response.size() > 0) {
                        advices.addAll(0, response);
                        recyclerView.scrollToPosition(0);
                        adviceAdapter.notifyDataSetChanged();
                    }
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    swipeLayout.setRefreshing(false);
                }
            });
        }
        // Runs as soon as the request is sent, before any response arrives.
        mainActivity.setMessage(0);

    }

    /**
     * Empties the feed. Scroll paging then does nothing until a refresh fills it again, and then
     * loads older items anew.
     */
    public void clear() {
        advices.clear();
        isBottom = false;
        // Redraws immediately, so the empty list is shown at once.
        adviceAdapter.notifyDataSetChanged();
    }

}
