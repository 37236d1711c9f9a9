/*
 * Shows the user's coin balance and two goods lists fetched from the server: a horizontal row of
 * goods to spend coins on and a vertical list of ways to earn them. onCreateView inflates the
 * layout once, wires the click handlers, then starts getCoin and getGoodList. The view is kept in
 * a field, so later calls only fetch the balance again and return the same view. Each successful
 * response increments loadsDone and posts a message to handler, which shows the coin area once the
 * count reaches 2.
 */
package com.selbenia.qq.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.GoodsInstructionActivity;
import com.selbenia.qq.activity.GoodsMenuActivity;
import com.selbenia.qq.activity.InvitationActivity;
import com.selbenia.qq.activity.MainActivity;
import com.selbenia.qq.activity.PhoneActivity;
import com.selbenia.qq.activity.RecordActivity;
import com.selbenia.qq.activity.SignRecordActivity;
import com.selbenia.qq.adapter.ConsumeAdapter;
import com.selbenia.qq.adapter.RevenueAdapter;
import com.selbenia.qq.model.Goods;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.ScreenUtils;
import com.selbenia.qq.views.HorizontalListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DiscoveryFragment extends Fragment implements RefreshFragment {

    private View view;
    private TextView title;
    private TextView coinNum;
    private HorizontalListView consume;
    private ListView revenue;
    private LinearLayout coinLayout;
    private LinearLayout upperLayout;
    private ConsumeAdapter consumeAdapter;
    private RevenueAdapter revenueAdapter;
    private List<Goods> consumeList;
    private List<Goods> revenueList;
    private HttpRequest httpRequest;
    private Context context;
    /**
     * Latest balance in whole coins, set by getCoin and raised by sign-in; passed as "num" to the
     * spending screens.
     */
    private int coin;

    private String TAG = "DiscoveryFragment";

    /**
     * Number of successful network loads; getCoin and getGoodList each add one on success.
     */
    private int loadsDone = 0;

    private static int LOAD_DATA_FROM_NETWORK_DONE = 1;

    /**
     * Created with the no-argument constructor, so messages are handled on the looper of the
     * thread that constructs the fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 金币和商品列表都加载完成后显示金币
            if (msg.what == LOAD_DATA_FROM_NETWORK_DONE && loadsDone == 2) {
                // Either response can arrive first: after the first, loadsDone is 1 and nothing
                // happens; after the second it is 2 and the coin area appears. If either request
                // fails, the area stays hidden.
                coinLayout.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        httpRequest = new HttpRequest(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the view is recreated, the kept view and its adapters are reused, so listeners are
        // not attached again and the goods lists are not fetched again; only the balance is
        // refreshed.
        if (view != null) {
            getCoin();
            return view;
        }

        view = inflater.inflate(R.layout.fragment_discovery, container, false);
        consumeList = new ArrayList<>();
        revenueList = new ArrayList<>();

        int windowWidth = ScreenUtils.getScreenWidth(context);
        upperLayout = (LinearLayout) view.findViewById(R.id.upper);
        // Height is a quarter of the screen width plus 28 dp: on a 1080-pixel-wide screen that is
        // 270 pixels plus 28 dp in pixels. The coin tile below uses the same height and a quarter
        // of the width.
        upperLayout.setLayoutParams(new LinearLayout.LayoutParams(windowWidth, windowWidth / 4 + ScreenUtils.dip2px(context, 28.0F)));

        coinNum = (TextView) view.findViewById(R.id.coin_num);

        coinLayout = (LinearLayout) view.findViewById(R.id.my_coin);
        coinLayout.setLayoutParams(new LinearLayout.LayoutParams(windowWidth / 4, windowWidth / 4 + ScreenUtils.dip2px(context, 28.0F)));
        coinLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, RecordActivity.class);
                startActivity(intent);
            }
        });

        consume = (HorizontalListView) view.findViewById(R.id.consume);
        consumeAdapter = new ConsumeAdapter(consumeList, context);
        consume.setAdapter(consumeAdapter);
        consume.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                Goods goods = consumeList.get(position);
                // The goods key picks the screen: "phone" opens PhoneActivity, while "fee" and
                // "cash" open GoodsMenuActivity. Each gets the goods and the current balance, and
                // request code 1 lets onActivityResult refresh the balance afterwards; other keys
                // do nothing.
                if (goods.getKey().equals("phone")) {
                    intent = new Intent(context, PhoneActivity.class);
                    intent.putExtra("goods", goods);
                    intent.putExtra("num", coin);
                    startActivityForResult(intent, 1);
                } else if (goods.getKey().equals("fee")) {
                    intent = new Intent(context, GoodsMenuActivity.class);
                    intent.putExtra("goods", goods);
                    intent.putExtra("num", coin);
                    startActivityForResult(intent, 1);
                } else if (goods.getKey().equals("cash")) {
                    intent = new Intent(context, GoodsMenuActivity.class);
                    intent.putExtra("goods", goods);
                    intent.putExtra("num", coin);
                    startActivityForResult(intent, 1);
                }
            }
        });

        title = (TextView) view.findViewById(R.id.title);

        revenue = (ListView) view.findViewById(R.id.revenue);
        revenueAdapter = new RevenueAdapter(revenueList, context);
        revenueAdapter.setOnHelpClickListener(new RevenueAdapter.OnHelpClickListener() {
            @Override
            public void onHelpClick(View view, int position) {
                Intent intent = new Intent(context, GoodsInstructionActivity.class);
                Goods goods = revenueList.get(position);
                intent.putExtra("goods", goods);
                startActivity(intent);
            }
        });
        revenueAdapter.setOnLeftClickListener(new RevenueAdapter.OnLeftClickListener() {
            @Override
            public void onLeftClick(View view, int position) {
                Goods goods = revenueList.get(position);
                Intent intent = new Intent();

                // The key picks the earning action: "sign" posts a sign-in request, "post" asks
                // the host MainActivity to open posting, and "invite" opens the invitation screen;
                // other keys do nothing.
                switch (goods.getKey()) {
                    case "sign":
                        httpRequest.post(App.HOST + "/user/sign", ImmutableMap.of(), new ObjectListener<Map<String, Object>>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(Map<String, Object> response) {
                                super.onResponse(response);
                                // The number arrives as a Double; zero means the user has already
                                // signed in today and leaves the balance unchanged.
                                Double signCoin = (Double) response.get("coin");
                                if (signCoin.intValue() == 0) {
                                    Toast.makeText(context, "亲，今天已经签到过了，明天再来吧", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "签到成功，+" + signCoin.intValue() + "金币", Toast.LENGTH_SHORT).show();
                                    // The compound assignment converts back to int, so a balance
                                    // of 10 plus 5.0 becomes 15; the label is updated locally
                                    // without fetching the balance again.
                                    coin += signCoin;
                                    coinNum.setText("金币" + coin);
                                }
                            }
                        });
                        break;

                    case "post":
                        MainActivity activity = (MainActivity) getActivity();
                        activity.openPost();
                        break;

                    case "invite":
                        intent.setClass(context, InvitationActivity.class);
                        startActivity(intent);
                        break;
                }

            }
        });
        revenue.setAdapter(revenueAdapter);
        revenue.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Goods goods = revenueList.get(position);

                // Only the sign-in row opens a detail screen, the sign record for that goods' gid;
                // taps on other rows do nothing.
                if (goods.getKey().equals("sign")) {

                    Intent intent = new Intent(context, SignRecordActivity.class);
                    intent.putExtra("gid", goods.getGid());
                    startActivity(intent);
                }

            }
        });

        // Both requests are started together; the coin area stays hidden until both have
        // succeeded.
        getCoin();
        getGoodList();
        return view;
    }

    /**
     * Both RefreshFragment calls are accepted and ignored here.
     */
    @Override
    public void scrollTop() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result code of 2 from a screen started with request code 1 (the spending screens)
        // triggers a new balance fetch.
        if (requestCode == 1 && resultCode == 2) {
            getCoin();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Page start and end are reported with TAG in onResume and onPause, so MobclickAgent only
        // counts the time the fragment is in front.
        MobclickAgent.onPageStart(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG);
    }

    private void getCoin() {
        httpRequest.post(App.HOST + "/user/getCoin", ImmutableMap.of(), new ObjectListener<Map<String, Object>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(Map<String, Object> response) {
                super.onResponse(response);
                // Numbers in the response map arrive as Double, and intValue drops any fraction,
                // so 12.0 becomes 12.
                Double num = (Double) response.get("coin");
                coin = num.intValue();
                coinNum.setText("金币" + num.intValue());
                // Every successful call counts toward loadsDone, including calls made when the
                // view is reused or after a purchase.
                loadsDone++;
                handler.obtainMessage(LOAD_DATA_FROM_NETWORK_DONE).sendToTarget();
            }
        });
    }

    private void getGoodList() {
        httpRequest.post(App.HOST + "/goods/list", ImmutableMap.of(), new ObjectListener<List<Goods>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(List<Goods> response) {
                super.onResponse(response);

                // Goods are split by category: 0 goes to the spending row and 1 to the earning
                // list, while any other category is dropped. Entries are appended to the lists,
                // and this method runs only from the first onCreateView.
                for (Goods goods : response) {
                    if (goods.getCategory() == 0) {
                        consumeList.add(goods);
                    } else if (goods.getCategory() == 1) {
                        revenueList.add(goods);
                    }
                }
                consumeAdapter.notifyDataSetChanged();
                revenueAdapter.notifyDataSetChanged();
                loadsDone++;
                handler.obtainMessage(LOAD_DATA_FROM_NETWORK_DONE).sendToTarget();
            }
        });
    }

}
