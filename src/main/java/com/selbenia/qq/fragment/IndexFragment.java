/*
 * Shows the public post list with pull-to-refresh, paging of older posts at the bottom, and a
 * cache of up to ten posts under "posts". onCreate makes the adapter and fills the list, from the
 * cache when it has posts, otherwise from fetchLatest. Because the list and adapter exist before
 * any view, onCreateView only builds a recycler and attaches it to them. HomeFragment joins
 * postChangeListeners through register, and that list goes to PostListAdapter. refresh() only sets
 * a flag; the next onResume scrolls to the top, shows the spinner and reloads 2000 ms later.
 */
package com.selbenia.qq.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.yalantis.phoenix.PullToRefreshView;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.adapter.PostListAdapter;
import com.selbenia.qq.listener.ListenerFactory;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.GsonUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class IndexFragment extends Fragment implements RefreshFragment, PullToRefreshView.OnRefreshListener, PostChangeListener {
    private String TAG = "IndexFragment";

    private PullToRefreshView mPullToRefreshView;

    /**
     * The adapter is built on this same list in onCreate, so changes made in place need a notify
     * call before they show.
     */
    private List<Post> posts = new ArrayList<>();

    private PostListAdapter postListAdapter;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private MainActivity mainActivity;

    private View view;

    private HttpRequest httpRequest;

    /**
     * Filled through register, such as by HomeFragment.onCreate, and given to the adapter.
     */
    private List<PostChangeListener> postChangeListeners = new ArrayList<>();

    /**
     * Set by refresh() and consumed by the next onResume, which clears it.
     */
    private boolean refresh;

    // Set once an empty older page comes back; a refresh that replaces the posts resets it.
    private boolean isBottom = false;

    // Set while a request for older posts is pending.
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // Makes this instance available to ListenerFactory.get(IndexFragment.class), which
        // HomeFragment uses to find it.
        ListenerFactory.register(this);
        // The adapter is made before any view exists, so network callbacks can notify it while the
        // fragment has no view.
        postListAdapter = new PostListAdapter(getActivity(), posts, this, postChangeListeners);
        mainActivity = (MainActivity) getActivity();
        httpRequest = new HttpRequest(getActivity());

        // This local list shadows the field; it is the cached page saved by serialize.
        List<Post> posts = GsonUtils.deserialize("posts", new TypeToken<List<Post>>() {}.getType());
        // The network is asked only when the cache is absent or empty; otherwise the cached posts
        // are shown and new ones wait for a refresh.
        if (posts == null || posts.isEmpty()) {
            httpRequest.post(App.HOST + "/post/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Post>>() {
                @Override
                public void onResponse(List<Post> response) {
                    if (response.size() > 0) {
                        // A response of exactly 10 posts replaces whatever the list holds. A
                        // shorter one is put in front, so posts already there, such as one added
                        // through insertPost, stay after it.
                        if (response.size() == 10) {
                            IndexFragment.this.posts.clear();
                        }
                        IndexFragment.this.posts.addAll(0, response);
                        // This callback can run before onCreateView has set recyclerView, e.g.
                        // when the screen is rebuilt while another tab is shown.
                        if (recyclerView != null) {
                            recyclerView.scrollToPosition(0);
                        }
                        postListAdapter.notifyDataSetChanged();

                        serialize();
                    }

                    // Called after each successful response, even when it had no posts.
                    mainActivity.setPost(0);
                }
            });
        } else {
            this.posts.addAll(posts);
        }
    }

    /**
     * With 11 or more posts, subList(0, 10) saves the first ten, a page. With 10 or fewer, the
     * whole list is saved.
     */
    private void serialize() {
        if (posts.size() > 10) {
            GsonUtils.serialize("posts", posts.subList(0, 10));
        } else {
            GsonUtils.serialize("posts", posts);
        }
    }

    /**
     * Has no duplicate check, so registering the same listener twice adds it twice.
     */
    public void register(PostChangeListener postChangeListener) {
        postChangeListeners.add(postChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        layoutManager = new LinearLayoutManager(getActivity());
        // A new recycler is made on each onCreateView and attached to the existing adapter, so the
        // list survives view rebuilds.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_index_list, null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        recyclerView.setAdapter(postListAdapter);

        //上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 已经滚动到底部，并且还没有加载完所有数据。
                if (!recyclerView.canScrollVertically(1) && !isBottom && !loading) {
                    int size = posts.size();
                    // There is no header here, so any non-empty list has a last post whose pid can
                    // anchor the page.
                    if (size > 0) {
                        loading = true;
                        httpRequest.post(App.HOST + "/post/fetchEarlier",
                                ImmutableMap.of("pid", posts.get(posts.size() - 1).getPid()),
                                new ObjectListener<List<Post>>() {
                            @Override
                            public void onResponse(List<Post> response) {
                                loading = false;
                                if (response.size() > 0) {
                                    posts.addAll(response);
                                    postListAdapter.notifyDataSetChanged();

                                    IndexFragment.this.recyclerView.smoothScrollBy(0, 380);
                                } else {
                                    // An empty page marks the end; a non-empty onRefresh resets
                                    // it.
                                    isBottom = true;
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                // Clearing the flag on error lets the next scroll to the bottom
                                // retry.
                                loading = false;
                            }
                        });
                    }
                }
            }
        });

        view = inflater.inflate(R.layout.fragment_index, null);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.id_toolbar);
        toolbar.setLogo(R.drawable.icon);

        mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(this);
        // The recycler is placed inside the pull-to-refresh container, so pulling it down calls
        // onRefresh.
        mPullToRefreshView.addView(recyclerView);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);

        // The flag is cleared right away, so one refresh() call causes one reload.
        if (refresh) {
            refresh = false;
            recyclerView.scrollToPosition(0);
            mPullToRefreshView.setRefreshing(true);
            // The Handler is created on the thread running onResume, and onRefresh runs on it 2000
            // ms later while the spinner is showing.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    IndexFragment.this.onRefresh();
                }
            }.sendEmptyMessageDelayed(0, 2000);
        }

        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Takes the recycler out of the container when the view goes away; the next onCreateView
        // makes and adds a new one.
        mPullToRefreshView.removeAllViews();
        Log.d(TAG, "onDestroyView");
    }

    @Override
    public void onRefresh() {
        // A non-empty response replaces all posts, resets isBottom, scrolls to the top and saves
        // the first ten. An empty response keeps the list. The spinner stops in both cases and on
        // error.
        httpRequest.post(App.HOST + "/post/fetchLatest", ImmutableMap.of(), new ObjectListener<List<Post>>() {
            @Override
            public void onResponse(List<Post> response) {
                if (response.size() > 0) {
                    posts.clear();
                    isBottom = false;
                    posts.addAll(0, response);
                    recyclerView.scrollToPosition(0);
                    postListAdapter.notifyDataSetChanged();

                    serialize();
                }


                mPullToRefreshView.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mPullToRefreshView.setRefreshing(false);
            }
        });

        // Runs as soon as the request is sent, not when it answers.
        mainActivity.setPost(0);
    }

    @Override
    public void scrollTop() {
        // A tap while the list is fully at the top starts a refresh instead of scrolling. Example:
        // first item at position 0 with top 0 gives the refresh; top at -120 means it is partly
        // scrolled off, so it falls through to scrollToPosition(0).
        int position = layoutManager.findFirstVisibleItemPosition();
        // An empty list reports a position other than 0, so it falls through to the plain scroll.
        if (position == 0) {
            View firstVisiableChildView = layoutManager.findViewByPosition(position);
            int itemHeight = firstVisiableChildView.getTop();
            if (itemHeight == 0) {
                mPullToRefreshView.setRefreshing(true);
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        IndexFragment.this.onRefresh();
                    }
                }.sendEmptyMessageDelayed(0, 2000);

                return;
            }
        }

        recyclerView.scrollToPosition(0);
    }

    @Override
    public void refresh() {
        // Nothing is fetched here; the reload happens in the next onResume.
        refresh = true;
        Log.d(TAG, "开始刷新了");
    }

    @Override
    public synchronized void insertPost(Post post) {
        // There is no header in this list, so the new post goes to index 0, whereas HomeFragment
        // uses index 1.
        posts.add(0, post);
        postListAdapter.notifyItemInserted(0);
    }

    @Override
    public synchronized void insertPost(List<Post> posts) {
        // Inserts at the top without notifying the adapter; refreshView does the redraw.
        this.posts.addAll(0, posts);
    }

    @Override
    public synchronized void appendPost(List<Post> posts) {
        // Does not notify the adapter either.
        this.posts.addAll(posts);
    }

    @Override
    public synchronized void updatePost(Post post) {
        // Matching relies on Post's equals; a post not in the list is ignored.
        int i = posts.indexOf(post);
        if (i > -1) {
            posts.set(i, post);
            postListAdapter.notifyItemChanged(i);
        }
    }

    @Override
    public synchronized void delete(Post post) {
        // Only the first equal entry is removed, and the list is redrawn only when one was.
        if (posts.remove(post)) {
            postListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshView() {
        postListAdapter.notifyDataSetChanged();
    }
}
