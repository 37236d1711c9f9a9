/*
 * On click, starts HomeActivity with the stored uid as the "uid" extra. The stored activity serves
 * both as the Intent's context and as the one that starts it.
 */
package com.selbenia.qq.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.selbenia.qq.activity.HomeActivity;

public class UserOnClickListener implements View.OnClickListener {
    private Activity activity;
    private String uid;

    public UserOnClickListener(Activity activity, String uid) {
        this.activity = activity;
        this.uid = uid;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.putExtra("uid", uid);
        activity.startActivity(intent);
    }
}
