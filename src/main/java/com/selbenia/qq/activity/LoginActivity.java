/*
 * Logs a user in by phone number and SMS captcha, or skips straight to MainActivity when App
 * already reports an authorized session. The flow is: fetch an xid/key pair from /user/getKey,
 * send the captcha with that pair and keep the returned salt, then validate the captcha with the
 * salt. A successful validation returns a fresh xid/key, the uid and the state and invited values,
 * which go to App.setAuthorized before InitializationActivity starts. Validation refuses to run
 * until a salt exists, and captcha sending fetches keys first if the initial fetch has not filled
 * them.
 */
package com.selbenia.qq.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.umeng.analytics.MobclickAgent;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.utils.GsonUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PhoneUtil;

import java.util.Map;

/**
 * 登录
 *   -> 初始化主界面
 */
public class LoginActivity extends AppCompatActivity {
    private String TAG = "LoginActivity";
    private String phone;
    /**
     * Returned by /user/sendCaptcha and required by /user/validateCaptcha; null until a captcha
     * has been sent.
     */
    private String salt;
    /**
     * xid and key come from /user/getKey, and /user/validateCaptcha replaces them; both are sent
     * with every later post.
     */
    private String xid;
    private String key;
    private Button sendCaptcha;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App application = App.get(this);
        if (application.isAuthorized()) {
            //已经登录过了，直接进入主界面
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            // 第一次访问，需要进入login page
            setContentView(R.layout.activity_login);
            httpRequest = new HttpRequest(this);
            // Keys are fetched at once so they are usually ready before the user asks for a
            // captcha.
            httpRequest.getkey(App.HOST + "/user/getKey", new ObjectListener<String>() {
                @Override
                public void onResponse(String keys) {
                    Map<String, String> map = GsonUtils.fromJson(keys, Map.class);
                    xid = map.get("xid");
                    key = map.get("key");
                }
            });

            final EditText phoneEditText = (EditText) findViewById(R.id.phone);
            sendCaptcha = (Button) findViewById(R.id.sendCaptcha);
            sendCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    phone = phoneEditText.getText().toString().trim();
                    // PhoneUtil.convert returns null for a number it rejects, which produces the
                    // "手机号错误" toast below.
                    phone = PhoneUtil.convert(phone);
                    if (phone != null) {
                        // If the first key fetch has not filled xid or key, they are fetched again
                        // and the captcha is sent from that callback, so sendCaptcha never posts
                        // without keys.
                        if (xid == null || key == null) {
                            httpRequest.getkey(App.HOST + "/user/getKey", new ObjectListener<String>() {
                                @Override
                                public void onResponse(String keys) {
                                    Map<String, String> map = GsonUtils.fromJson(keys, Map.class);
                                    xid = map.get("xid");
                                    key = map.get("key");
                                    sendCaptcha();
                                }
                            });
                        } else {
                            // 发送验证码
                            sendCaptcha();
                        }
                    } else {
                        show("手机号错误");
                    }
                }
            });

            final EditText captchaEditText = (EditText) findViewById(R.id.captcha);
            final Button validateCaptcha = (Button) findViewById(R.id.validateCaptcha);
            validateCaptcha.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String captcha = captchaEditText.getText().toString();//验证码
                    // A null salt means no captcha response has arrived yet, so validation is
                    // blocked with a prompt.
                    if (salt == null) {
                        show("请先获取验证码");
                    } else if (captcha.trim().isEmpty()) {
                        show("请输入验证码");
                    } else {
                        httpRequest.post(App.HOST + "/user/validateCaptcha", xid, key, ImmutableMap.of("captcha", captcha, "salt", salt), new ObjectListener<Map>() {
                            @Override
                            public void onResponse(Map response) {
                                // The server issues a new xid/key pair here, and it replaces the
                                // pre-login pair stored in App.
                                xid = response.get("xid").toString();
                                key = response.get("key").toString();
                                phone = response.get("uid").toString();
                                // Numbers are read through their string form, so "2.0" becomes 2;
                                // state and invited are then passed to App.setAuthorized.
                                int state = Float.valueOf(response.get("state").toString()).intValue();
                                int invited = Float.valueOf(response.get("invited").toString()).intValue();

                                App application = App.get();
                                application.setAuthorized(xid, key, phone, state, invited);
                                Intent intent = new Intent(LoginActivity.this, InitializationActivity.class);
                                startActivity(intent);
                                LoginActivity.this.finish();
                            }

                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Any error response, whatever its cause, is shown to the user as
                                // a wrong captcha.
                                show("验证码错误");
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume and pause to the Umeng analytics agent so it can record the activity's
        // session.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    /**
     * 发送验证码
     */
    private void sendCaptcha() {
        // A 60-second countdown at 1-second ticks keeps the button unclickable and shows the
        // seconds left; for example, 42000 ms left shows "42秒后获取".
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCaptcha.setClickable(false);
                sendCaptcha.setText(millisUntilFinished / 1000 + "秒后获取");
            }

            @Override
            public void onFinish() {
                sendCaptcha.setText("获取验证码");
                sendCaptcha.setClickable(true);
            }
        }.start();
        // 发送获取验证码的请求
        httpRequest.post(App.HOST + "/user/sendCaptcha", xid, key, ImmutableMap.of("uid", phone), new ObjectListener<Map>() {
            @Override
            public void onResponse(Map response) {
                Log.d(TAG, response.toString());
                salt = response.get("salt").toString();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //禁用返回键
        return keyCode == KeyEvent.KEYCODE_BACK;
    }

    private void show(String msg) {
        // The application context is used for this long toast, and it is centered on the screen.
        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
