/*
 * Collects a search key word and a city name and returns them to the caller in one model. The city
 * field starts with the app's current city when the app knows one. Confirm trims both fields and
 * checks the key first, then the city, showing a toast for the first empty one. Only when both
 * hold text does it set the result and close.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.SearchPlaceModel;

/**
 * Takes a key word and a city (the current one by default) and returns them to SearchPlace as
 * result PLACEBACK with the SearchPlaceModel "place".
 */
public class SearchPlaceInputKey extends BaseActivity implements View.OnClickListener {
    /**
     * Result code the caller tests for; back finishes without setting any result.
     */
    public static final int PLACEBACK = 25;
    private TextView back, confirm;
    private EditText key, city;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_place_key);
        initView();
    }

    private void initView() {
        mContext = this;
        back = (TextView) findViewById(R.id.back);
        confirm = (TextView) findViewById(R.id.confirm);
        key = (EditText) findViewById(R.id.key);
        city = (EditText) findViewById(R.id.city);
        back.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // The field is prefilled only when the app has a city; otherwise the user must type one,
        // because confirm rejects an empty city.
        if (App.get().getCity() != null)
            city.setText(App.get().getCity());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                if (key.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, "请输入关键字", Toast.LENGTH_SHORT).show();
                } else if (city.getText().toString().trim().equals("")) {
                    Toast.makeText(mContext, "请输入城市", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent();
                    // Both typed values are trimmed, e.g. " park " becomes "park", and the third
                    // constructor argument is left empty here.
                    intent.putExtra("place", new SearchPlaceModel(key.getText().toString().trim(), city.getText().toString().trim(), ""));
                    setResult(PLACEBACK, intent);
                    finish();
                }
                break;
        }
    }
}
