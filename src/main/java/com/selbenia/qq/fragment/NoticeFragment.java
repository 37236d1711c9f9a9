/*
 * Shows a notice list in a RecyclerView wrapped by a SwipeRefreshLayout and fills it from three
 * server endpoints. onCreate loads the newest notices. A pull-to-refresh asks for notices newer
 * than the first one held and prepends them. Scrolling to the bottom asks for notices older than
 * the last one held and appends them. All three paths change the one notices list the adapter was
 * built on and then call notifyDataSetChanged, the isBottom and loading flags gate paging, and
 * clear() resets the list so the next refresh falls back to the newest-notices request.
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
import com.selbenia.qq.adapter.EventAdapter;
import com.selbenia.qq.model.Notice;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class NoticeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "NoticeFragment";

    private MainActivity mainActivity;
    private View view;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Kept newest-first: index 0 supplies the nid for newer requests and the last index supplies
     * it for older ones. The adapter holds this same list, so it must be changed in place and
     * never reassigned.
     */
    private ArrayList<Notice> notices = new ArrayList<Notice>();
    private EventAdapter eventAdapter;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private HttpRequest httpRequest;
    /**
     * Set once an older-page request returns nothing, which stops further bottom paging until
     * clear() resets it.
     */
    private boolean isBottom = false;
    /**
     * True while an older-page request is in flight, so repeated onScrolled calls at the bottom
     * send only one request.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = ((MainActivity) getActivity());
        eventAdapter = new EventAdapter(getActivity(), notices);
        httpRequest = new HttpRequest(getActivity());
        // First load, started before any view exists; the result is appended to the still-empty
        // list.
        httpRequest.post(App.HOST + "/notice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Notice>>() {
            @Override
            public void onResponse(List<Notice> response) {
                if (response.size() > 0) {
                    notices.addAll(response);
                    recyclerView.scrollToPosition(0);
                    eventAdapter.notifyDataSetChanged();
                }
                mainActivity.setMessage(0);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The RecyclerView and its scroll listener are built only on the first call and reused
        // when the view is recreated, so the adapter and scroll listener carry over across view
        // teardown.
        if (view == null) {
            layoutManager = new LinearLayoutManager(getActivity());
            recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_event_list, null);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setHasFixedSize(true);
            recyclerView.setAdapter(eventAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // canScrollVertically(1) is false once the list cannot move further down, that
                    // is, when the last row has been reached.
                    if (!recyclerView.canScrollVertically(1) && !isBottom && !loading) {
                        int size = notices.size();
                        // With no notices there is no last nid to page from, so nothing is
                        // requested.
                        if (size > 0) {
                            loading = true;
                            httpRequest.post(App.HOST + "/notice/fetchEarlier", ImmutableMap.of("nid", notices.get(notices.size() - 1).getNid()), new ObjectListener<List<Notice>>() {
                                @Override
                                public void onResponse(List<Notice> response) {
                                    loading = false;
                                    if (response.size() > 0) {
                                        notices.addAll(response);
                                        eventAdapter.notifyDataSetChanged();
                                        // Moves the list 380 pixels down so the appended rows come
                                        // into sight.
                                        NoticeFragment.this.recyclerView.smoothScrollBy(0, 380);
                                    } else {
                                        isBottom = true;
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    loading = false;
                                }
                            });
                        }
                    }
                }
            });
        }
        // The outer layout is inflated fresh on every call, while the reused RecyclerView is
        // attached to it further down.
        view = inflater.inflate(R.layout.fragment_event, null);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.event_layout);
        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.addView(recyclerView);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the reused RecyclerView from the old SwipeRefreshLayout; a view can have only
        // one parent, so without this the addView in the next onCreateView would throw.
        swipeLayout.removeAllViews();
    }

    @Override
    public void onRefresh() {
        int size = notices.size();
        // An empty list has no nid to compare against, for example after clear(), so the newest
        // notices are loaded instead.
        if (size == 0) {
            httpRequest.post(App.HOST + "/notice/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Notice>>() {
                @Override
                public void onResponse(List<Notice> response) {
                    if (response.size() > 0) {
                        notices.addAll(response);
                        recyclerView.scrollToPosition(0);
                        eventAdapter.notifyDataSetChanged();
                    }
                    // The spinner is stopped on both success and error so it does not stay on.
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    swipeLayout.setRefreshing(false);
                }
            });
        } else {
            httpRequest.post(App.HOST + "/notice/fetchLater", ImmutableMap.of("nid", notices.get(0).getNid()), new ObjectListener<List<Notice>>() {
                @Override
                public void onResponse(List<Notice> response) {
                    if (response.size() > 0) {
                        // Newer notices are inserted in front, which keeps the list newest-first.
                        notices.addAll(0, response);
                        recyclerView.scrollToPosition(0);
                        eventAdapter.notifyDataSetChanged();
                    }
                    swipeLayout.setRefreshing(false);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    swipeLayout.setRefreshing(false);
                }
            });
        }
        mainActivity.setMessage(0);
    }

    /**
     * Empties the list and re-enables bottom paging; the next onRefresh then takes the fetchLatest
     * branch because the size is zero.
     */
    public void clear() {
        notices.clear();
        isBottom = false;
        eventAdapter.notifyDataSetChanged();
    }
}
