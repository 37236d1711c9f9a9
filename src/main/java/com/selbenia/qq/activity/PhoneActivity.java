/*
 * Shows one prize's draw page: the price per draw, the coin balance passed in by the caller, and a
 * paged list of draw tickets. Tapping the phone image posts /goods/draw while a spinner is shown.
 * The returned status is acted on 3 s later by delayDraw, which lowers the local balance on a win
 * or a loss and reloads the ticket list on a win. Tickets load through getPhoneList, first with no
 * cursor and then with the last ticket's tid whenever the list is scrolled to its end. After any
 * charged draw, leaving the page returns result 2 to the caller.
 */
package com.selbenia.qq.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.PhoneListAdapter;
import com.selbenia.qq.listener.HttpStatusListener;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.model.Ticket;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Iphone详情页
 */
public class PhoneActivity extends Activity {

    // iphone中奖
    private static int DRAW_WON = 1;

    // 奖品没抽中
    private static int DRAW_LOST = 2;

    // 金币不足
    private static int DRAW_NO_COIN = 3;

    // 活动已下线
    private static int DRAW_OFFLINE = 4;

    private Context context;

    private Goods goods;

    private TextView price;

    private ImageView back;

    private ImageView phone;

    private TextView coinNum;

    private ListView ticket;

    private HttpRequest httpRequest;

    private PhoneListAdapter phoneListAdapter;

    private List<Ticket> phoneList;

    private ProgressDialog progressDialog;

    /**
     * One past the index of the last visible row, updated in onScroll; it equals count when the
     * last ticket is on screen.
     */
    private int lastItem;

    /**
     * Number of tickets in phoneList, set after each page arrives. It stays 0 until the first page
     * lands, so no further page is requested before that.
     */
    private int count;

    /**
     * True while a ticket page request is in flight, so the end of the list asks for it once.
     */
    private boolean loading;

    /**
     * Local balance: starts from the "num" extra and drops by the price on each charged draw; it
     * is not read back from the server.
     */
    private int coin;

    /**
     * Set by minusCoin; once true, leaving the page by the back image or the back key returns
     * result 2.
     */
    private boolean isDraw = false;

    private ImageView rule;

    /**
     * Runs the delayed draw result on the main thread.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone);

        context = this;

        httpRequest = new HttpRequest(context);

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }

        phoneList = new ArrayList<Ticket>();

        // goods must arrive as a Serializable "goods" extra, because its price is shown right
        // below and its gid is sent with every page request.
        goods = (Goods) getIntent().getSerializableExtra("goods");

        back = (ImageView) findViewById(R.id.back);
        coinNum = (TextView) findViewById(R.id.coin_num);
        phone = (ImageView) findViewById(R.id.phone);
        price = (TextView) findViewById(R.id.price);
        ticket = (ListView) findViewById(R.id.ticket);
        rule = (ImageView) findViewById(R.id.rule);
        price.setText(goods.getPrice() + "金币/次");

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Result 2 is set only when a draw was charged here. Otherwise the page finishes
                // with no result set, which the caller receives as RESULT_CANCELED.
                if (isDraw) {
                    PhoneActivity.this.setResult(2);
                    PhoneActivity.this.finish();
                } else {
                    PhoneActivity.this.finish();
                }

            }
        });

        // A missing "num" extra starts the balance at 0.
        coin = getIntent().getIntExtra("num", 0);
        setCoinNumText();

        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.setTitle("");
                progressDialog.setMessage("抽奖中");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // The back key can cancel the spinner, but a touch outside it cannot.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // The result comes only from the status listener; statuses other than 1 also reach
                // the error callback, so it reports only a failure that brought no status.
                httpRequest.post(App.HOST + "/goods/draw", ImmutableMap.of(), new ObjectListener<Void>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (error.networkResponse == null) {
                            progressDialog.dismiss();
                            Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onResponse(Void response) {

                    }
                }, new HttpStatusListener() {
                    @Override
                    public void onResponse(String status) {
                        // The status string is parsed as an int and passed to delayDraw, which
                        // also dismisses the spinner.
                        delayDraw(Integer.parseInt(status));
                    }
                });
            }
        });

        phoneListAdapter = new PhoneListAdapter(phoneList, context);

        ticket.setAdapter(phoneListAdapter);

        // First page, requested with no tid cursor.
        getPhoneList(goods.getGid(), null);

        ticket.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when the list stops at its last row, using the last ticket's
                // tid as the cursor, unless a page is still on its way.
                if (!loading && count > 0 && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    getPhoneList(goods.getGid(), phoneList.get(count - 1).getTid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // For example, with 20 tickets, the first visible row at 15 and 5 rows shown,
                // lastItem is 20. That matches count, so when scrolling stops there the page after
                // the 20th ticket's tid is requested.
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });

        rule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhoneRuleActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the same result rule as the back image.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isDraw) {
                PhoneActivity.this.setResult(2);
                PhoneActivity.this.finish();
            } else {
                PhoneActivity.this.finish();
            }
        }
        return false;
    }

    /**
     * 获取抽奖奖券
     */
    private void getPhoneList(String gid, String tid) {
        Map<String, String> request = new HashMap<>();
        request.put("gid", gid);
        // Without tid the server is asked for the first page. Pages are appended to phoneList, so
        // a reload without tid clears it first.
        if (tid != null)
            request.put("tid", tid);
        // Set before the request and cleared in both callbacks, so a failed page does not block
        // later loads from scrolling.
        loading = true;
        httpRequest.post(App.HOST + "/ticket/list", request, new ObjectListener<List<Ticket>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                loading = false;
                Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(List<Ticket> response) {
                super.onResponse(response);
                loading = false;
                // Each page is appended, so count grows with every page and the next cursor is the
                // tid of the last ticket received.
                for (Ticket t : response) {
                    phoneList.add(t);
                }
                phoneListAdapter.notifyDataSetChanged();
                count = phoneList.size();

                // An empty list hides the ListView, for example after a first page with no
                // tickets.
                if (phoneList.size() == 0) {
                    ticket.setVisibility(View.GONE);
                } else {
                    ticket.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void minusCoin() {
        // For example, a balance of 100 and a price of 10 leaves 90. The new value is shown at
        // once and marks the page as drawn.
        coin = coin - goods.getPrice();
        setCoinNumText();
        isDraw = true;
    }

    /**
     * 设置金币文字
     */
    private void setCoinNumText() {
        coinNum.setText("剩余金币:" + coin);
    }

    private void delayDraw(final int status) {
        // The spinner stays up for 3000 ms after the status arrives; then it is dismissed and the
        // status handled. Statuses outside 1 to 4 only close the spinner.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                // A win clears phoneList before asking for the first page again, because
                // getPhoneList appends. A loss is charged but leaves the list unchanged. The
                // no-coin and offline statuses only show a message.
                if (status == DRAW_WON) {
                    minusCoin();
                    phoneList.clear();
                    getPhoneList(goods.getGid(), null);
                    Toast.makeText(context, "恭喜您抽中iPhone6大奖，工作人员会在3个工作日内与您联系，请您保持手机畅通", Toast.LENGTH_SHORT).show();
                } else if (status == DRAW_LOST) {
                    minusCoin();
                    Toast.makeText(context, "很抱歉，您没中奖,继续加油哦", Toast.LENGTH_SHORT).show();
                } else if (status == DRAW_NO_COIN) {
                    Toast.makeText(context, "金币不足", Toast.LENGTH_SHORT).show();
                } else if (status == DRAW_OFFLINE) {
                    Toast.makeText(context, "活动已下线", Toast.LENGTH_SHORT).show();
                }
            }
        }, 3000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent call in onPause so the analytics library can track this
        // page's sessions.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
