/*
 * Shows a parent goods item's child goods and its ticket list, both fetched by HTTP POST. The
 * parent Goods and the coin balance arrive as intent extras. Tapping a child opens
 * ExchangeActivity only when the balance covers its price. When that exchange returns result 2,
 * the balance is lowered by the returned price, tickets reload from the first page, and isChanged
 * makes leaving report result 2 to the caller. Further ticket pages are requested with the last
 * loaded ticket's tid as a cursor once the list stops scrolling at its end.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.GoodsListAdapter;
import com.selbenia.qq.adapter.TicketListAdapter;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.model.Ticket;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsMenuActivity extends BaseActivity {
    private ImageView back;
    private TextView title;
    private ListView menu, ticket;

    private Context context;
    /**
     * Becomes true only after an exchange returns result 2; both back paths use it to decide
     * whether to set result 2 before finishing.
     */
    private boolean isChanged;
    private Goods parent;
    private List<Goods> menuList;
    private List<Ticket> ticketList;

    private GoodsListAdapter goodsListAdapter;
    private TicketListAdapter ticketListAdapter;

    /**
     * Balance from the "num" extra, 0 if absent; each exchange lowers it locally by the returned
     * price, and it is not fetched again.
     */
    private int coin;
    /**
     * One past the last visible row, kept current by onScroll; it equals count exactly when the
     * last loaded ticket is on screen.
     */
    private int lastItem;
    /**
     * Ticket count after the latest successful response; it stays 0 until the first page arrives,
     * which keeps paging from starting.
     */
    private int count;
    /**
     * True while a ticket page request is in flight, so the end of the list asks for it once.
     */
    private boolean loading;

    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_menu);
        context = this;
        httpRequest = new HttpRequest(context);
        isChanged = false;
        // The "goods" extra is expected: getName() and getGid() are called on it below without a
        // null check.
        parent = (Goods) getIntent().getSerializableExtra("goods");
        coin = getIntent().getIntExtra("num", 0);
        menuList = new ArrayList<>();
        ticketList = new ArrayList<>();
        goodsListAdapter = new GoodsListAdapter(menuList, context);
        ticketListAdapter = new TicketListAdapter(ticketList, parent, context);
        back = (ImageView) findViewById(R.id.back);
        title = (TextView) findViewById(R.id.title);
        menu = (ListView) findViewById(R.id.menu);
        ticket = (ListView) findViewById(R.id.ticket);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit rule as onKeyDown: result 2 only after an exchange changed the
                // balance.
                if (isChanged) {
                    setResult(2);
                    finish();
                } else {
                    finish();
                }
            }
        });
        title.setText(parent.getName());
        menu.setAdapter(goodsListAdapter);
        getGoodsList(parent.getGid());
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Goods goods = menuList.get(position);
                // Example: coin 50 and price 80 gives the toast and no exchange; price 50 is
                // allowed.
                if (coin < goods.getPrice()) {
                    Toast.makeText(context, "金币不够", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(context, ExchangeActivity.class);
                    intent.putExtra("goods", goods);
                    // Request code 1 is the one onActivityResult checks.
                    startActivityForResult(intent, 1);
                }
            }
        });
        ticket.setAdapter(ticketListAdapter);
        ticket.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 滚动到底部停止时加载下一页
                if (!loading && count > 0 && lastItem == count && scrollState == SCROLL_STATE_IDLE) {
                    // Example: with 20 tickets loaded and rows 15 to 19 visible, lastItem is 20 ==
                    // count, so the 20th ticket's tid is sent as the cursor.
                    getTicketList(GoodsMenuActivity.this.parent.getGid(), ticketList.get(count - 1).getTid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Example: firstVisibleItem 15 and visibleItemCount 5 give 20.
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });
        // A null tid leaves the cursor out of the request, so the server returns the first page.
        getTicketList(parent.getGid(), null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isChanged) {
                setResult(2);
                finish();
            } else
                finish();
        }
        // Other keys are neither handled nor passed to super; false reports them as not consumed.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data must be non-null here, because getIntExtra is called on it.
        if (requestCode == 1 && resultCode == 2) {
            isChanged = true;
            int price = data.getIntExtra("price", 0);
            // Example: coin 100 and price 30 leave 70 for later affordability checks.
            coin -= price;
            // The first-page response clears the list again, so the list is also reset if an older
            // page answers in between.
            ticketList.clear();
            getTicketList(parent.getGid(), null);
        }
    }

    private void getGoodsList(String gid) {
        // Children are appended without clearing first, so a second call would list them twice;
        // only onCreate calls this.
        httpRequest.post(App.HOST + "/goods/findChildren", ImmutableMap.of("gid", gid),
                new ObjectListener<List<Goods>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // On failure the child list stays empty and nothing is retried.
                        Toast.makeText(GoodsMenuActivity.this.context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(List<Goods> response) {
                        super.onResponse(response);
                        for (Goods goods : response)
                            menuList.add(goods);
                        goodsListAdapter.notifyDataSetChanged();
                    }
                });
    }

    /**
     * Posts gid and, only when non-null, the tid cursor. The results are appended; a first page
     * (null tid) replaces the list, so a page that was still in flight does not stay before it.
     */
    private void getTicketList(String gid, final String tid) {
        Map<String, String> request = new HashMap<>();
        request.put("gid", gid);
        if (tid != null) {
            request.put("tid", tid);
        }
        // Set before the post; both callbacks clear it, so a failed page can be requested again by
        // scrolling.
        loading = true;
        httpRequest.post(App.HOST + "/ticket/list", request,
                new ObjectListener<List<Ticket>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        loading = false;
                    }

                    @Override
                    public void onResponse(List<Ticket> response) {
                        super.onResponse(response);
                        loading = false;
                        if (tid == null)
                            ticketList.clear();
                        for (Ticket t : response)
                            ticketList.add(t);
                        ticketListAdapter.notifyDataSetChanged();
                        // count is updated only after the append, so the next cursor is the last
                        // ticket of the new list.
                        count = ticketList.size();
                    }
                });
    }
}
