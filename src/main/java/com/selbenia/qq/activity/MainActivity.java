/*
 * Hosts the five-tab home screen and keeps its badges in step with the server. onCreate registers
 * the activity as the app's refresh listener and starts a self-repeating poll of /event/get, which
 * feeds setMessage and setPost and handles the returned upload names. It also sends the stored
 * phone list once to /user/check to update each phone's state, then builds the tabs through
 * initView. Tab clicks remember the last content tab in currentTab, which reset returns to after
 * openPost has shown the middle tab with the bar hidden. Refresh requests arrive through refresh,
 * which only stores them; the next onResume carries them out and clears them.
 */
package com.selbenia.qq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.fragment.DiscoveryFragment;
import com.selbenia.qq.fragment.HomeFragment;
import com.selbenia.qq.fragment.IndexFragment;
import com.selbenia.qq.fragment.MenuFragment;
import com.selbenia.qq.fragment.MessageFragment;
import com.selbenia.qq.fragment.RefreshFragment;
import com.selbenia.qq.listener.HttpStatusListener;
import com.selbenia.qq.listener.OnRefreshListener;
import com.selbenia.qq.model.Event;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 首页Activity
 */

public class MainActivity extends AppCompatActivity implements OnRefreshListener {

    private String TAG = MainActivity.class.getSimpleName();

    /**
     * Set in initView before any tab view is built, because getTabItemView inflates each indicator
     * with it.
     */
    private LayoutInflater layoutInflater;

    /**
     * Created in initView, so the tab methods below work only after onCreate has run. The
     * fragment, icon and tag arrays below are read by the same index in initView, so they must
     * keep the same length and order. The tags are also the fragment tags that findFragmentByTag
     * looks up later.
     */
    private FragmentTabHost tabHost;

    // tab索引
    private int currentTab;

    // tab切换的fragment
    private Class fragmentArray[] = {IndexFragment.class, MessageFragment.class, MenuFragment.class, DiscoveryFragment.class, HomeFragment.class};

    // tab图标
    private int[] imageArray = {R.drawable.tab_home_btn, R.drawable.tab_message_btn, R.drawable.plus, R.drawable.tab_discovery_btn, R.drawable.tab_more_btn};

    // tab标签
    private String[] tags = {"index", "event", "menu", "discovery", "home"};

    // 未读消息数量
    private TextView messageTextView;

    // 待发布图片数量
    private TextView postTextView;

    // 刷新列表
    private int refreshType;

    // 是否继续执行定时刷新
    private boolean enableSchedule = true;

    // 定时任务，页面销毁时移除
    private Handler handler;

    /**
     * initView runs after both handler tasks are posted. Both tasks run on a later pass of the
     * main message loop, after onCreate has returned, so the badge views that setMessage and
     * setPost use already exist by then.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        LinearLayout layout = (LinearLayout) findViewById(R.id.rootview);

        // 设置刷新回调
        App.get().setOnRefreshListener(this);

        // One HttpRequest, built on this activity, serves both the poll and the phone check.
        final HttpRequest httpRequest = new HttpRequest(MainActivity.this);

        // 开启定时任务
        handler = new Handler();
        // Each tick posts /event/get and re-posts this same Runnable 30 s later while
        // enableSchedule is true. A 402 status clears the flag, so the chain stops at the next
        // check and does not restart while the activity lives. An exception from the request call
        // lands in the catch before the re-post, which also ends the poll.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // 拉取通知
                    httpRequest.post(App.HOST + "/event/get", ImmutableMap.of(), new ObjectListener<Event>() {
                                @Override
                                public void onResponse(Event response) {

                                    int post = response.getPost();
                                    int event = response.getNotice();

                                    // Each upload name is looked up under FileUtiles.AVAPATH. A
                                    // file that is found is deleted and its avatarCache entry
                                    // removed. A name with no file has its state set to 2 through
                                    // UserService.
                                    for (String upload : response.getUploads()) {
                                        File file = new File(FileUtiles.AVAPATH + upload);
                                        if (file.exists()) {
                                            file.delete();
                                            ImageUtils.avatarCache.remove(upload);
                                        } else {
                                            ServiceFactory.create(UserService.class).updateState(upload, 2);
                                        }
                                    }

                                    // The notice count drives the message badge and the post count
                                    // drives the post badge, after the upload loop has finished.
                                    setMessage(event);
                                    setPost(post);
                                }
                            }, new HttpStatusListener() {
                                @Override
                                public void onResponse(String status) {
                                    // 执行没权限熄火
                                    if (status.equals("402")) {
                                        enableSchedule = false;
                                    }
                                }
                            }
                    );
                    if (enableSchedule) {
                        handler.postDelayed(this, 30 * 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 0);

        // Runs once: every phone stored through UserService is sent to /user/check, and each
        // returned entry's state is written back for its phone.
        handler.post(new Runnable() {
            @Override
            public void run() {
                UserService userService = ServiceFactory.create(UserService.class);
                List<String> phoneList = userService.listPhone();
                httpRequest.post(App.HOST + "/user/check", ImmutableMap.of("phones", phoneList), new ObjectListener<ArrayList<Map>>() {
                    @Override
                    public void onResponse(ArrayList<Map> response) {
                        super.onResponse(response);
                        for (Map<String, Object> map : response) {
                            String phone = (String) map.get("phone");
                            // The state is formatted with no decimals before parsing, so a numeric
                            // value such as 2.0 becomes "2" and then 2. Integer.parseInt would
                            // throw on "2.0" itself.
                            int state = Integer.parseInt(new DecimalFormat("0").format(map.get("state")));
                            userService.updateState(phone, state);
                        }
                    }
                });
            }
        });

        // 初始化tab
        initView();
    }

    /**
     * 隐藏tab
     */
    public void hideFragmentTabHost() {
        tabHost.setVisibility(View.GONE);
    }

    /**
     * 设置消息数量
     */
    public void setMessage(int messageCount) {
        // Zero hides the badge, and counts above 99 are capped in the text. For example, 150 shows
        // "99+" and 42 shows "42".
        if (messageCount == 0) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setVisibility(View.VISIBLE);
            if (messageCount > 99) {
                messageTextView.setText("99+");
            } else {
                messageTextView.setText(String.valueOf(messageCount));
            }
        }
    }

    /**
     * 设置发布图片提醒
     */
    public void setPost(int postCount) {
        // Same display rule as setMessage, applied to the badge that getTabItemView took from tab
        // 0's indicator.
        if (postCount == 0) {
            postTextView.setVisibility(View.GONE);
        } else {
            postTextView.setVisibility(View.VISIBLE);
            if (postCount > 99) {
                postTextView.setText("99+");
            } else {
                postTextView.setText(String.valueOf(postCount));
            }
        }
    }

    /**
     * 初始化tab
     */
    private void initView() {
        layoutInflater = LayoutInflater.from(this);
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // setup must come before any addTab; the tab fragments are placed into the realtabcontent
        // container.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

        int count = fragmentArray.length;
        for (int i = 0; i < count; i++) {
            // Tab i takes tags[i] as its tag, fragmentArray[i] as its content and
            // getTabItemView(i) as its indicator.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec(tags[i]).setIndicator(getTabItemView(i));
            tabHost.addTab(tabSpec, fragmentArray[i], null);
        }
        tabHost.getTabWidget().setDividerDrawable(null);

        TabWidget tabWidget = tabHost.getTabWidget();
        int childCount = tabWidget.getChildCount();
        // Each indicator gets its own click listener in place of the tab widget's own handling, so
        // the listener below decides every tab change.
        for (int i = 0; i < childCount; i++) {
            final int k = i;
            View child = tabWidget.getChildAt(i);

            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fragment is found by the tag of the remembered tab, not the tapped one,
                    // and is only used when the two are the same.
                    RefreshFragment fragment = (RefreshFragment) getSupportFragmentManager().findFragmentByTag(tags[currentTab]);
                    // Tapping the shown tab scrolls its fragment to the top, except for tab 2 or a
                    // fragment not yet added. Tapping another tab switches to it, but currentTab
                    // never becomes 2. For example, from tab 1 a tap on 2 shows tab 2 while
                    // currentTab stays 1, so reset still returns to tab 1.
                    if (currentTab == k) {
                        if (k != 2&&fragment!=null) {
                            fragment.scrollTop();
                        }
                    } else {
                        tabHost.setCurrentTab(k);
                        if (k != 2) {
                            currentTab = k;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the remembered content tab and the bar again. This undoes openPost, which selects tab
     * 2 and hides the bar without changing currentTab.
     */
    public void reset() {
        tabHost.setCurrentTab(currentTab);
        tabHost.setVisibility(View.VISIBLE);
    }

    public void openPost(){
        tabHost.setCurrentTab(2);
        tabHost.setVisibility(View.GONE);
    }

    /**
     * 生成标签
     */
    private View getTabItemView(int index) {
        View view = layoutInflater.inflate(R.layout.view_tab_item, null);

        ImageView tabItemImage = (ImageView) view.findViewById(R.id.imageview);
        tabItemImage.setImageResource(imageArray[index]);

        // The badge view in tab 0's indicator becomes postTextView and the one in tab 1's becomes
        // messageTextView; the other tabs' badges are never touched.
        if (index == 0) {
            postTextView = (TextView) view.findViewById(R.id.message_count);
        } else if (index == 1) {
            messageTextView = (TextView) view.findViewById(R.id.message_count);
        }

        return view;
    }

    /**
     * Each open* handler starts SendActivity with a one-letter "type" extra and request code 1.
     * openFenxiang also sets SendActivity.FENGXIANG as the intent flags.
     */
    public void openMeishi(View view) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("type", "d");
        this.startActivityForResult(intent, 1);
    }

    public void openFengjing(View view) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("type", "e");
        this.startActivityForResult(intent, 1);
    }

    public void openQingzi(View view) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("type", "f");
        this.startActivityForResult(intent, 1);
    }

    public void openFenxiang(View view) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("type", "b");
        intent.setFlags(SendActivity.FENGXIANG);
        this.startActivityForResult(intent, 1);
    }

    public void openHuodong(View view) {
        Intent intent = new Intent(this, SendActivity.class);
        intent.putExtra("type", "g");
        this.startActivityForResult(intent, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);

        // Type 1 goes back to tab 0 with the bar shown, then refreshes the index fragment and, if
        // it has been created, the home fragment. Type 2 refreshes only the home fragment.
        if (refreshType == 1) {
            currentTab = 0;
            reset();
            RefreshFragment indexFragment = (RefreshFragment) getSupportFragmentManager().findFragmentByTag(tags[0]);
            indexFragment.refresh();
            RefreshFragment homeFragment = (RefreshFragment) getSupportFragmentManager().findFragmentByTag(tags[4]);
            if (homeFragment != null) {
                homeFragment.refresh();
            }
        }else if (refreshType==2){
            RefreshFragment fragment = (RefreshFragment) getSupportFragmentManager().findFragmentByTag(tags[4]);
            fragment.refresh();
        }
        // Cleared on every resume, so each stored request runs once and a resume with no request
        // does nothing.
        refreshType = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        // The poll re-posts itself, so it is removed with the screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Called through the listener registered on App in onCreate. It only records the type; the
     * work is done in the next onResume.
     */
    public void refresh(int type) {
        refreshType = type;
    }
}
