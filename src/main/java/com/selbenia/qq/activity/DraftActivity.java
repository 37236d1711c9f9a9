/*
 * Shows the saved drafts in a vertical RecyclerView and closes when back is tapped. The adapter
 * receives DraftService's list together with this activity. When a request with code 1 returns,
 * the list is only redrawn and never reloaded.
 */
package com.selbenia.qq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.adapter.DraftListAdapter;
import com.selbenia.qq.service.DraftService;
import com.selbenia.qq.service.ServiceFactory;

/**
 * The drafts box. The adapter works on DraftService's live list, which its delete, send and the
 * draft editor (request code 1) change in place, so a redraw is all a refresh needs.
 */
public class DraftActivity extends BaseActivity {
    private TextView back;
    private RecyclerView draftList;
    private DraftListAdapter draftListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        initView();
    }

    private void initView() {
        back = (TextView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        draftList = (RecyclerView) findViewById(R.id.draftList);
        draftList.setLayoutManager(new LinearLayoutManager(this));
        // This is the only time the list is fetched, so later changes must reach it through the
        // same list object for a redraw to show them.
        draftListAdapter = new DraftListAdapter(ServiceFactory.create(DraftService.class).list(), this, this);
        draftList.setAdapter(draftListAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled, and the result code is ignored, so a cancelled edit
        // still triggers a redraw, which costs only a repaint.
        if (requestCode == 1) {
            draftListAdapter.notifyDataSetChanged();
        }
    }
}
