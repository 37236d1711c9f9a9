/*
 * Feedback screen. The user types a message and may tick a box that allows contact. Confirm posts
 * the text to the server's "/issue/save" endpoint. The request carries the contact flag, the
 * trimmed text, the Android release, the app's version name and the device model. On success, a
 * dialog lets the user either clear the form and write more, or close the screen. A failed request
 * shows a toast.
 */
package com.selbenia.qq.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

public class AdviceActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ImageView back;
    private TextView confirm;
    private EditText advice;
    private CheckBox isChecked;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);
        initView();
    }

    private void initView() {
        context = this;
        // Each screen builds its own HttpRequest instead of using the shared one set up by App.
        httpRequest = new HttpRequest(this);
        back = (ImageView) findViewById(R.id.back);
        confirm = (TextView) findViewById(R.id.confirm);
        advice = (EditText) findViewById(R.id.advice);
        isChecked = (CheckBox) findViewById(R.id.isChecked);
        back.setOnClickListener(this);
        confirm.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.confirm:
                // An empty text stops the submit; the text is trimmed as it is when sent.
                if (advice.getText().toString().trim().equals("")) {
                    Toast.makeText(context, "请填写问题和意见", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The soft keyboard is hidden before sending so the following toast or dialog is
                // not covered by it.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // contact is sent as 1 when the box is ticked and 0 otherwise. system reads as
                // "android " followed by the release string. The listener is typed Void, so no
                // response body is read, only success or failure.
                httpRequest.post(App.HOST + "/issue/save", ImmutableMap.of("contact", isChecked.isChecked() ? 1 : 0, "content", advice.getText().toString().trim(), "system", "android " + Build.VERSION.RELEASE, "version", getAppVersion(context), "device", Build.MODEL), new ObjectListener<Void>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The base listener's error handling runs before the toast is shown.
                        super.onErrorResponse(error);
                        Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Void response) {
                        // The order of these labels sets the indices checked below: 0 continues
                        // and 1 returns.
                        String[] select = {"继续提意见", "返回设置"};
                        Dialog dialog = new AlertDialog.Builder(context)
                                .setTitle("意见已发送")
                                .setItems(select, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                dialog.dismiss();
                                                // Clearing both the text and the checkbox readies
                                                // the form for a new, independent submission.
                                                advice.setText("");
                                                isChecked.setChecked(false);
                                                break;
                                            case 1:
                                                dialog.dismiss();
                                                finish();
                                                break;
                                        }
                                    }
                                })
                                .setCancelable(true)
                                .create();
                        dialog.show();
                    }
                });
                break;
        }
    }

    /**
     * Returns this app's versionName, or "" if the package lookup throws, so the request is still
     * sent with an empty version.
     */
    public String getAppVersion(Context context) {
        PackageInfo packageInfo;
        String version = "";
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;

    }
}
