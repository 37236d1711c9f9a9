/*
 * Shows a month calendar of sign-in days for the group id given in the intent. The calendar view
 * owns the current month: its left and right arrows move it and return the new year-month label.
 * The same label is shown in the header and sent, with the group id, to "/record/getDays" on
 * App.HOST. The list of integers that comes back is passed to the calendar to mark the signed
 * days.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.SignCalendarView;

import java.util.List;

public class SignRecordActivity extends BaseActivity {

    private Context context;
    private String gid;

    private HttpRequest httpRequest;

    private ImageView back;
    private ImageView left;
    private ImageView right;

    private TextView date;

    private SignCalendarView calendarView;

    private String yearAndMonth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_record);

        context = this;
        httpRequest = new HttpRequest(context);
        gid = getIntent().getStringExtra("gid");

        back = (ImageView) findViewById(R.id.back);
        left = (ImageView) findViewById(R.id.left);
        right = (ImageView) findViewById(R.id.right);
        date = (TextView) findViewById(R.id.date);
        calendarView = (SignCalendarView) findViewById(R.id.calendar);

        // The label comes from the calendar, so the first request and the header match the month
        // it shows.
        yearAndMonth = calendarView.getYearAndMonth();
        getSign(yearAndMonth);
        date.setText(yearAndMonth);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The calendar moves first and returns the new label. That label drives both the
                // header and the fetch, so the two cannot disagree.
                yearAndMonth = calendarView.clickLeftMonth();
                date.setText(yearAndMonth);
                getSign(yearAndMonth);
            }
        });

        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yearAndMonth = calendarView.clickRightMonth();
                date.setText(yearAndMonth);
                getSign(yearAndMonth);
            }
        });
    }

    /**
     * Each call sends its own POST. The response replaces the calendar's marked days with the
     * returned list.
     */
    private void getSign(String date) {
        String url = App.HOST + "/record/getDays";
        httpRequest.post(url,
                ImmutableMap.of("gid", gid, "date", date)
                , new ObjectListener<List<Integer>>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the base listener runs, so the calendar keeps whatever
                        // days it last marked.
                        super.onErrorResponse(error);
                    }

                    @Override
                    public void onResponse(List<Integer> response) {
                        super.onResponse(response);
                        calendarView.setSignedDays(response);
                    }
                });
    }
}
