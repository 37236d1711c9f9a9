/*
 * Shows a feed of posts for one user and loads older posts as the list is scrolled to the end. The
 * uid comes from the "uid" extra or, failing that, from the launching URI's query. The latest
 * posts replace the list behind an empty Post kept at index 0. Each page of older posts is
 * requested with the last post's pid as the cursor. Fragments registered in ListenerFactory are
 * handed to the adapter as change listeners. Of this activity's own PostChangeListener callbacks,
 * only delete changes the list.
 */
package com.selbenia.qq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.HomeAdapter;
import com.selbenia.qq.fragment.HomeFragment;
import com.selbenia.qq.fragment.IndexFragment;
import com.selbenia.qq.listener.ListenerFactory;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends AppCompatActivity implements PostChangeListener {
    private String tag = HomeActivity.class.getSimpleName();
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private HomeAdapter homeAdapter;
    /**
     * The adapter holds this same list, so every change is made in place and followed by
     * notifyDataSetChanged.
     */
    private List<Post> posts = new ArrayList<Post>();
    private HttpRequest httpRequest;
    private String uid;
    private List<PostChangeListener> postChangeListeners = new ArrayList<PostChangeListener>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Each fragment is added only when the factory returns a non-null instance, so the list
        // may hold zero, one or two listeners.
        IndexFragment indexFragment = ListenerFactory.get(IndexFragment.class);
        HomeFragment homeFragment = ListenerFactory.get(HomeFragment.class);
        if(indexFragment != null) {
            postChangeListeners.add(indexFragment);
        }
        if(homeFragment != null) {
            postChangeListeners.add(homeFragment);
        }

        Intent intent = getIntent();
        uid = intent.getStringExtra("uid");
        // When started without the extra, the uid is read from the "uid" query parameter of the
        // intent's data URI.
        if (uid==null){
            uid = getIntent().getData().getQueryParameter("uid");
        }
        httpRequest = new HttpRequest(this);

        // On success the list is cleared, an empty Post is put at index 0, and the server's posts
        // follow it.
        httpRequest.post(App.HOST + "/post/fetchLatest", ImmutableMap.of("uid", uid),
                new ObjectListener<List<Post>>() {
                    @Override
                    public void onResponse(List<Post> response) {
                        posts.clear();
                        posts.add(new Post());
                        posts.addAll(response);
                        homeAdapter.notifyDataSetChanged();
                    }
                });

        recyclerView = (RecyclerView) findViewById(R.id.list);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        homeAdapter = new HomeAdapter(this, posts, this, postChangeListeners, uid);
        recyclerView.setAdapter(homeAdapter);

        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // 绑定加载更多事件
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Set once the server returns an empty page; after that, reaching the end triggers no
            // further requests.
            private boolean isBottom = false;
            // True while a request for older posts is in flight, so each cursor is asked for once.
            private boolean isLoading = false;
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 返回true说明可以上拉
                if (!recyclerView.canScrollVertically(1) && !isBottom && !isLoading) {
                    // 滑动到底部
                    int size = posts.size();

                    // The cursor is the pid of the last item, e.g. with the placeholder plus 10
                    // posts it is the 10th post's pid.
                    if (size > 0) {
                        // Set before the request is sent so further scroll events at the bottom do
                        // not repeat it.
                        isLoading = true;
                        httpRequest.post(App.HOST + "/post/fetchEarlier", ImmutableMap.of("uid", uid,
                                        "pid", posts.get(posts.size() - 1).getPid()),
                                new ObjectListener<List<Post>>() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        isLoading = false;
                                    }

                                    @Override
                                    public void onResponse(List<Post> response) {
                                        // Cleared on both success and error, so after a failed
                                        // page the next scroll at the bottom tries the same cursor
                                        // again.
                                        isLoading = false;
                                        if (response.size() > 0) {
                                            posts.addAll(response);
                                            homeAdapter.notifyDataSetChanged();
                                            // Scrolls down 380 pixels so some of the newly
                                            // appended posts come into view.
                                            HomeActivity.this.recyclerView.smoothScrollBy(0, 380);
                                        } else {
                                            isBottom = true;
                                        }
                                    }
                                });
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics session for this screen; onPause ends it.
        MobclickAgent.onResume(this);//umeng回传参数开始
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);//umeng回传参数结束
    }

    /**
     * The insert, append, update and refresh callbacks do nothing here; only delete alters this
     * screen's list.
     */
    @Override
    public void insertPost(Post post) {
    }

    @Override
    public void insertPost(List<Post> list) {
    }

    @Override
    public void appendPost(List<Post> list) {
    }

    @Override
    public void updatePost(Post post) {
    }

    @Override
    public synchronized void delete(Post post) {
        if(posts.remove(post)) {
            homeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void refreshView() {

    }
}
