/*
 * Shows a fixed rules page from its layout; the back control finishing the activity is the only
 * behaviour.
 */
package com.selbenia.qq.activity;

import android.os.Bundle;
import android.view.View;

import com.selbenia.qq.R;

/**
 * Static page with the rules of the iPhone lucky draw.
 */
public class PhoneRuleActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_rule);
        // The back view is used without a cast because only its click listener is needed.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
