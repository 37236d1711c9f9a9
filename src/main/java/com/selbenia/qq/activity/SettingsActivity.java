/*
 * A settings menu in which each row opens another screen, the rating row opens the store page, and
 * the logout row confirms before calling App.logout. The password switch starts
 * SelfPasswordActivity in set mode (14) or check mode (15). onActivityResult maps the result codes
 * back onto the switch through setSwitch, which derives the on or off state only from whether a
 * "self_password" is stored. The invite row is hidden once "invited" is non-zero, or when a screen
 * started with request code 1 returns result 1.
 */
package com.selbenia.qq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.selbenia.qq.App;
import com.selbenia.qq.R;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout babyLayout;
    private LinearLayout adviceLayout;
    private LinearLayout aboutUsLayout;
    private LinearLayout scoreLayout;
    private LinearLayout inviteLayout;

    private View inviteDivide;

    private TextView logout;

    private Switch passWordSwitch;

    private View back;

    private Context context;

    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        initView();
    }

    private void initView() {
        context = this;
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        babyLayout = (LinearLayout) findViewById(R.id.baby_layout);
        adviceLayout = (LinearLayout) findViewById(R.id.advice_layout);
        aboutUsLayout = (LinearLayout) findViewById(R.id.about_us_layout);
        scoreLayout = (LinearLayout) findViewById(R.id.score_layout);
        inviteLayout = (LinearLayout) findViewById(R.id.invite_layout);
        inviteDivide = findViewById(R.id.invite_divide);
        logout = (TextView) findViewById(R.id.logout);
        back = findViewById(R.id.back);
        passWordSwitch = (Switch) findViewById(R.id.password_switch);
        // The switch state is loaded before this activity becomes its listener. setSwitch attaches
        // the listener at its end.
        setSwitch();

        babyLayout.setOnClickListener(this);
        adviceLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        scoreLayout.setOnClickListener(this);

        int invited = getSharedPreferences("config", MODE_PRIVATE).getInt("invited", 0);
        // The invite row is clickable only while "invited" is still 0; otherwise the row and its
        // divider are removed from the layout.
        if (invited == 0) {
            inviteLayout.setOnClickListener(this);
        } else {
            inviteLayout.setVisibility(View.GONE);
            inviteDivide.setVisibility(View.GONE);
        }
        logout.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.invite_layout:
                Intent intent = new Intent(context, InviterActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.baby_layout:
                intent = new Intent(context, BabyActivity.class);
                startActivity(intent);
                break;
            case R.id.advice_layout:
                intent = new Intent(context, AdviceActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.about_us_layout:
                intent = new Intent(context, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.score_layout:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                break;
            case R.id.logout:
                // Logout runs only after the positive button is pressed. Cancelling or tapping
                // outside the dialog just closes it.
                Dialog dialog = new AlertDialog.Builder(context)
                        .setMessage("确定退出登录吗")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                App application = App.get();
                                application.logout();
                            }
                        })
                        .setCancelable(true).create();
                dialog.show();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.password_switch:
                // Turning the switch on asks for a new PIN. Turning it off asks for the current
                // PIN, so removing protection requires knowing it.
                if (isChecked) {
                    Intent intent = new Intent(context, SelfPasswordActivity.class);
                    intent.setFlags(14);
                    startActivityForResult(intent, 14);
                } else {
                    Intent intent = new Intent(context, SelfPasswordActivity.class);
                    intent.setFlags(15);
                    startActivityForResult(intent, 15);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is checked before the request code. A result of 14, 16 or 17 is handled
        // no matter which screen returned it.
        if (resultCode == 14) {
            Toast.makeText(context, "密码设置成功", Toast.LENGTH_LONG).show();
            setSwitch();
        } else if (resultCode == 16) {
            Toast.makeText(context, "取消密码成功", Toast.LENGTH_LONG).show();
            // The check screen only confirms the PIN, so removal happens here by storing "".
            // setSwitch reads "" as off.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("self_password", "");
            editor.apply();
            setSwitch();
        } else if (resultCode == 17) {
            // Backing out of the check screen resets the switch from storage, which turns it back
            // on.
            setSwitch();
        } else if (requestCode == 1 && resultCode == 1) {
            inviteLayout.setVisibility(View.GONE);
            inviteDivide.setVisibility(View.GONE);
        }
    }

    private void setSwitch() {
        // The listener is detached while the switch is set from code. Otherwise setChecked would
        // fire onCheckedChanged and start the PIN screen again.
        passWordSwitch.setOnCheckedChangeListener(null);
        if (sharedPreferences.getString("self_password", "").equals("")) {
            passWordSwitch.setChecked(false);
        } else {
            passWordSwitch.setChecked(true);
        }
        passWordSwitch.setOnCheckedChangeListener(this);
    }
}
