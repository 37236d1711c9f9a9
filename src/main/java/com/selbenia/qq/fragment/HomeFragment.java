/*
 * Shows the user's own feed as a RecyclerView whose index 0 holds a Profile header and whose other
 * rows are posts from the server. onCreate registers this fragment with ListenerFactory, looks up
 * IndexFragment there, and links the two so each holds the other as a PostChangeListener; that
 * list goes to HomeAdapter. onCreateView builds the view only once, then loads the coin count and
 * the latest posts. Scrolling to the bottom pages in older posts from the last pid, and a swipe
 * refresh replaces everything below the header. Each successful latest fetch is cached under "my",
 * and that cache is read back when the first fetch fails.
 */
package com.selbenia.qq.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.adapter.HomeAdapter;
import com.selbenia.qq.listener.ListenerFactory;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.model.Profile;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.GsonUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HomeFragment extends Fragment implements RefreshFragment, PostChangeListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Used both as the log tag and as the page name given to MobclickAgent in onResume and
     * onPause.
     */
    private String TAG = "HomeFragment";

    /**
     * Kept after the first onCreateView so later calls can return the same view instead of
     * rebuilding the list.
     */
    private View view;

    private HomeAdapter homeAdapter;

    private MainActivity mainActivity;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    /**
     * Index 0 is the Profile added in onCreate, and every insert, refresh and save keeps it there;
     * the rest are posts from the server or from the "my" cache.
     */
    private List<Post> posts = new ArrayList<>();

    /**
     * Handed to HomeAdapter; onCreate adds IndexFragment to it.
     */
    private List<PostChangeListener> postChangeListeners = new ArrayList<>();

    private String phone;

    private SwipeRefreshLayout swipeLayout;

    private HttpRequest httpRequest;

    private App app;

    private UserService userService;

    private GroupService groupService;

    // Set once an empty older page comes back; a refresh that replaces the posts resets it.
    private boolean isBottom = false;

    // Set while a request for older posts is pending.
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // IndexFragment registers itself the same way in its own onCreate, and the lookup on the
        // next line relies on that having already run.
        ListenerFactory.register(this);
        IndexFragment indexFragment = ListenerFactory.get(IndexFragment.class);
        // Both directions are wired: IndexFragment gets this fragment in its list, and this list
        // gets IndexFragment.
        indexFragment.register(this);
        postChangeListeners.add(indexFragment);
        mainActivity = (MainActivity) getActivity();
        app = App.get();
        phone = app.getPhone();
        httpRequest = new HttpRequest(getActivity());
        // Holds the header slot before any post arrives; onCreateView fills in its fields.
        posts.add(new Profile());
        userService = ServiceFactory.create(UserService.class);
        groupService = ServiceFactory.create(GroupService.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is refilled on every onCreateView, so the contract and group counts are
        // re-read from the services even when the cached view is reused.
        Profile profile = (Profile) posts.get(0);
        profile.setId(app.getPhone());
        profile.setUsername(app.getPhone());
        profile.setContract(userService.count());
        profile.setGroup(groupService.count());

        // On a reused view only the coin is fetched again; the scroll listener, swipe setup and
        // latest-posts fetch below run once per fragment instance.
        if (view != null) {
            httpRequest.post(App.HOST + "/user/getCoin", ImmutableMap.of(), new ObjectListener<Map>() {
                @Override
                public void onResponse(Map map) {
                    // The coin arrives as a Double and is truncated by intValue, so 12.0 shows as
                    // 12.
                    Double coin = (Double) map.get("coin");
                    profile.setCoin(coin.intValue());
                    // Only the header row is redrawn.
                    homeAdapter.notifyItemChanged(0);
                }
            });

            return view;
        }

        view = inflater.inflate(R.layout.fragment_home, null);
        layoutManager = new LinearLayoutManager(getActivity());
        // The RecyclerView is inflated on its own and added to the SwipeRefreshLayout further
        // down, so pulling down on the list starts onRefresh.
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_event_list, null);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        homeAdapter = new HomeAdapter(getActivity(), posts, this, postChangeListeners, null);
        recyclerView.setAdapter(homeAdapter);

        //上拉加载更多
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 已经滚动到底部，并且还没有加载完所有数据。
                if (!recyclerView.canScrollVertically(1) && !isBottom && !loading) {
                    int size = posts.size();
                    // Index 0 is the Profile, which has no pid to page from.
                    if (size > 1) {
                        loading = true;
                        // Pages back from the pid of the last row, sending the user's phone as
                        // uid.
                        httpRequest.post(App.HOST + "/post/fetchEarlier",
                                ImmutableMap.of("uid", phone, "pid", posts.get(posts.size() - 1).getPid()),
                                new ObjectListener<List<Post>>() {
                                    @Override
                                    public void onResponse(List<Post> response) {
                                        // Cleared before the size check, so both a page and an
                                        // empty end allow the next state change.
                                        loading = false;
                                        if (response.size() > 0) {
                                            posts.addAll(response);
                                            homeAdapter.notifyDataSetChanged();

                                            // The nudge shows that new rows arrived.
                                            recyclerView.smoothScrollBy(0, 380);
                                        } else {
                                            // An empty page marks the end; only a non-empty
                                            // onRefresh clears this again.
                                            isBottom = true;
                                        }
                                    }

                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        // On failure the flag is cleared so the next scroll to the
                                        // bottom retries.
                                        loading = false;
                                    }
                                });
                    }
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.home_layout);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.addView(recyclerView);


        // Same coin request as the reused-view path above, made here on the first build.
        httpRequest.post(App.HOST + "/user/getCoin", ImmutableMap.of(), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map map) {
                Double coin = (Double) map.get("coin");
                profile.setCoin(coin.intValue());
                homeAdapter.notifyItemChanged(0);
            }
        });

        // Latest posts are appended after the header; an empty response changes nothing and saves
        // nothing.
        httpRequest.post(App.HOST + "/post/fetchLatest", ImmutableMap.of("uid", phone), new ObjectListener<List<Post>>() {
            @Override
            public void onResponse(List<Post> response) {
                if (response.size() > 0) {
                    posts.addAll(response);
                    homeAdapter.notifyDataSetChanged();
                    serialize();
                }
            }


            @Override
            public void onErrorResponse(VolleyError error) {
                // The local list shadows the field, hence HomeFragment.this.posts when adding the
                // cached posts after the header.
                List<Post> posts = GsonUtils.deserialize("my", new TypeToken<List<Post>>(){}.getType());
                if (posts != null) {
                    HomeFragment.this.posts.addAll(posts);
                    homeAdapter.notifyDataSetChanged();
                }
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    @Override
    public void scrollTop() {
        // Position 0 is the Profile header, so this shows the top of the feed.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public synchronized void insertPost(Post post) {
        // Index 0 is the Profile slot, so the post goes right below the header.
        posts.add(1, post);
        homeAdapter.notifyItemInserted(1);
    }

    @Override
    public synchronized void insertPost(List<Post> posts) {
        // Inserts below the header without notifying the adapter; refreshView is what redraws
        // afterwards.
        this.posts.addAll(1, posts);
    }

    @Override
    public synchronized void appendPost(List<Post> posts) {
        // Like the list insert above, this does not notify the adapter.
        this.posts.addAll(posts);
    }

    @Override
    public synchronized void updatePost(Post post) {
        // Matching relies on Post's equals; an unknown post leaves the list unchanged.
        int i = posts.indexOf(post);
        if (i > -1) {
            posts.set(i, post);
            homeAdapter.notifyItemChanged(i);
        }
    }

    @Override
    public synchronized void delete(Post post) {
        // Removes only the first entry that equals the given post, and redraws only if one was
        // removed.
        if (posts.remove(post)) {
            homeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshView() {
        homeAdapter.notifyDataSetChanged();
    }

    /**
     * Skips the Profile at index 0. With 12 or more items, this saves posts 1 to 10 (ten posts).
     * With 11 or fewer, it saves all posts after the header.
     */
    private void serialize() {
        if (posts.size() > 11) {
            GsonUtils.serialize("my", posts.subList(1, 11));
        } else {
            GsonUtils.serialize("my", posts.subList(1, posts.size()));
        }
    }

    @Override
    public void refresh() {
        // Runs the same refresh as a swipe, without showing the spinner first.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // A non-empty response keeps the header, drops every other row, resets isBottom and saves
        // the new first page. An empty response leaves the list as it was. Both outcomes, and an
        // error, stop the spinner.
        httpRequest.post(App.HOST + "/post/fetchLatest", ImmutableMap.of("uid", phone), new ObjectListener<List<Post>>() {
            @Override
            public void onResponse(List<Post> response) {
                if (response.size() > 0) {
                    // The header is taken out before clear and put back first, so index 0 stays
                    // the Profile.
                    Post post = posts.get(0);
                    posts.clear();
                    isBottom = false;
                    posts.add(post);
                    posts.addAll(response);

                    homeAdapter.notifyDataSetChanged();
                    serialize();
                }

                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                swipeLayout.setRefreshing(false);
            }
        });
    }
}
