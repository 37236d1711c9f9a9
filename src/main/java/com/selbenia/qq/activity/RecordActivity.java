/*
 * Shows a paged list of records from the server and loads the next page when the user stops
 * scrolling at the bottom. The first request sends no "rid"; each later one sends the rid of the
 * last loaded record, and the reply is appended to recordList, the list the adapter was built
 * with. lastItem, updated on every scroll, and count, updated after each reply, let the
 * idle-scroll callback tell that the last row is visible, while the loading flag holds back a
 * second request until the pending one answers.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.RecordAdapter;
import com.selbenia.qq.model.Record;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordActivity extends BaseActivity {
    private static final String TAG = "RecordActivity";
    private Context context;      // 上下文
    private HttpRequest httpRequest;

    private List<Record> recordList;
    private ImageView back;
    private ListView record;
    private RecordAdapter recordAdapter;

    /**
     * One past the index of the last visible row, as reported by onScroll.
     */
    private int lastItem;
    /**
     * Size of recordList after the latest reply; it stays 0 until the first page arrives, which
     * keeps paging off.
     */
    private int count;
    /**
     * True while a page request is in flight, so the end of the list asks for it once.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);

        context = this;
        this.httpRequest = new HttpRequest(context);
        this.recordList = new ArrayList<>();

        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        record = (ListView) findViewById(R.id.record);
        recordAdapter = new RecordAdapter(recordList, context);
        record.setAdapter(recordAdapter);
        record.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With 20 records, first visible row 12 and 8 rows visible, lastItem is 20 and
                // equals count, so stopping the scroll requests the page after record 19's rid.
                if (!loading && count > 0 && lastItem == count && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    getRecordList(recordList.get(count - 1).getRid());
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItem = firstVisibleItem + visibleItemCount;
            }
        });

        getRecordList(null);
    }

    /**
     * A null rid asks for the first page; otherwise the rid marks the last record already held.
     */
    private void getRecordList(String rid) {
        Map<String, String> request = new HashMap<>();
        if (rid != null) {
            request.put("rid", rid);
        }

        // Set before posting and cleared in both callbacks, so a failed page can be requested
        // again by scrolling to the end once more.
        loading = true;
        httpRequest.post(App.HOST + "/record/list", request, new ObjectListener<List<Record>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
                loading = false;
                Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(List<Record> response) {
                loading = false;
                for (Record record : response) {
                    recordList.add(record);
                }

                recordAdapter.notifyDataSetChanged();
                // count is updated only after a response; the loading flag keeps another scroll
                // before the reply from asking for the same rid.
                count = recordList.size();
            }
        });
    }
}
