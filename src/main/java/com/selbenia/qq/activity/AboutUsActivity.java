/*
 * Shows a fixed about screen whose only changing content is the build's version name, with a back
 * control that closes the activity.
 */
package com.selbenia.qq.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selbenia.qq.BuildConfig;
import com.selbenia.qq.R;

/**
 * Static about page: the app name and its version name.
 */
public class AboutUsActivity extends BaseActivity {
    private TextView back;
    private TextView version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        back = (TextView) findViewById(R.id.back);
        version = (TextView) findViewById(R.id.version);
        // VERSION_NAME comes from the generated BuildConfig, so this label changes only with a new
        // build of the app.
        version.setText("版本 " + BuildConfig.VERSION_NAME);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
