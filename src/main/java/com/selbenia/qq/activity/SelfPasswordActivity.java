/*
 * A four-digit PIN pad whose mode is picked by the launching intent's flags: 15 checks the input
 * against the "self_password" string in the "config" preferences, and 14 sets a new PIN in two
 * matching passes. Each key tap runs onClick, then onKeyClick, then validateSelfPassword or
 * setSelfPassword. Those two methods grow or trim the shared `numbers` buffer and fill or clear
 * the matching indicator image. The caller learns the outcome through result codes: 16 for a
 * correct check, 14 for a saved PIN, and 17 for backing out of check mode.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.R;

import java.util.ArrayList;
import java.util.List;

public class SelfPasswordActivity extends BaseActivity implements View.OnClickListener {

    private TextView back;
    private TextView error;
    private TextView notice;
    private TextView forget;


    private TextView keyboard1;
    private TextView keyboard2;
    private TextView keyboard3;
    private TextView keyboard4;
    private TextView keyboard5;
    private TextView keyboard6;
    private TextView keyboard7;
    private TextView keyboard8;
    private TextView keyboard9;
    private TextView keyboard10;
    private TextView keyboard11;
    private TextView keyboard12;

    private ImageView number1;
    private ImageView number2;
    private ImageView number3;
    private ImageView number4;
    /**
     * Indicator slots in display order; index i shows whether digit i+1 has been entered.
     */
    private List<ImageView> numberImages;

    private Context context;
    private SharedPreferences sharedPreferences;

    /**
     * Digits typed in the current pass. Its length stays between 0 and 4, because each method
     * resets it or finishes the activity as soon as it reaches 4.
     */
    private String numbers = "";
    /**
     * First completed entry in set mode. While it is "", the first pass has not finished yet.
     */
    private String confirmNumbers = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_password);
        initView();
    }

    public void initView() {
        context = this;
        sharedPreferences = getSharedPreferences("config", Context.MODE_PRIVATE);

        back = (TextView) findViewById(R.id.back);

        keyboard1 = (TextView) findViewById(R.id.keyboard1);
        keyboard2 = (TextView) findViewById(R.id.keyboard2);
        keyboard3 = (TextView) findViewById(R.id.keyboard3);
        keyboard4 = (TextView) findViewById(R.id.keyboard4);
        keyboard5 = (TextView) findViewById(R.id.keyboard5);
        keyboard6 = (TextView) findViewById(R.id.keyboard6);
        keyboard7 = (TextView) findViewById(R.id.keyboard7);
        keyboard8 = (TextView) findViewById(R.id.keyboard8);
        keyboard9 = (TextView) findViewById(R.id.keyboard9);
        keyboard10 = (TextView) findViewById(R.id.keyboard10);
        keyboard11 = (TextView) findViewById(R.id.keyboard11);
        keyboard12 = (TextView) findViewById(R.id.keyboard12);

        number1 = (ImageView) findViewById(R.id.number1);
        number2 = (ImageView) findViewById(R.id.number2);
        number3 = (ImageView) findViewById(R.id.number3);
        number4 = (ImageView) findViewById(R.id.number4);

        numberImages = new ArrayList<>();
        numberImages.add(number1);
        numberImages.add(number2);
        numberImages.add(number3);
        numberImages.add(number4);

        notice = (TextView) findViewById(R.id.notice_message);
        error = (TextView) findViewById(R.id.error_message);
        forget = (TextView) findViewById(R.id.forget_message);

        back.setOnClickListener(this);
        keyboard1.setOnClickListener(this);
        keyboard2.setOnClickListener(this);
        keyboard3.setOnClickListener(this);
        keyboard4.setOnClickListener(this);
        keyboard5.setOnClickListener(this);
        keyboard6.setOnClickListener(this);
        keyboard7.setOnClickListener(this);
        keyboard8.setOnClickListener(this);
        keyboard9.setOnClickListener(this);
        keyboard10.setOnClickListener(this);
        keyboard11.setOnClickListener(this);
        keyboard12.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                // In check mode, backing out returns 17 so the caller can restore its own state.
                // In set mode no result is set, so the caller gets the default cancelled result.
                if (getIntent().getFlags() == 15) {
                    setResult(17);
                }
                finish();
                break;
            case R.id.keyboard1:
                onKeyClick(keyboard1.getText().toString());
                break;
            case R.id.keyboard2:
                onKeyClick(keyboard2.getText().toString());
                break;
            case R.id.keyboard3:
                onKeyClick(keyboard3.getText().toString());
                break;
            case R.id.keyboard4:
                onKeyClick(keyboard4.getText().toString());
                break;
            case R.id.keyboard5:
                onKeyClick(keyboard5.getText().toString());
                break;
            case R.id.keyboard6:
                onKeyClick(keyboard6.getText().toString());
                break;
            case R.id.keyboard7:
                onKeyClick(keyboard7.getText().toString());
                break;
            case R.id.keyboard8:
                onKeyClick(keyboard8.getText().toString());
                break;
            case R.id.keyboard9:
                onKeyClick(keyboard9.getText().toString());
                break;
            case R.id.keyboard11:
                onKeyClick(keyboard11.getText().toString());
                break;
            case R.id.keyboard12:
                // The last key sends the sentinel "delete" rather than its label. Both handlers
                // test for that sentinel before appending anything.
                onKeyClick("delete");
                break;
        }
    }

    public void onKeyClick(String number) {
        // The flags are compared exactly. Under any value other than 14 or 15, key taps change
        // nothing.
        if (getIntent().getFlags() == 15) {
            validateSelfPassword(number);
        } else if (getIntent().getFlags() == 14) {
            setSelfPassword(number);
        }
    }

    private void validateSelfPassword(String number) {
        // Any tap clears the error and hint from a failed attempt.
        error.setText("");
        forget.setText("");
        if (number.equals("delete")) {
            if (!numbers.equals("")) {
                if (numbers.length() >= 1) {
                    // Drops the last digit and blanks its slot. For example, "123" becomes "12",
                    // len is 2, and slot index 2 (the third circle) is reset to a line.
                    numbers = numbers.substring(0, numbers.length() - 1);
                    int len = numbers.length();
                    if (len <= 3)
                        numberImages.get(len).setImageResource(R.drawable.ic_line);
                }
            }
        } else {
            // A digit is appended and its slot filled. For example, "12" plus "3" gives len 3,
            // which fills index 2.
            numbers = numbers + number;
            int len = numbers.length();
            if (len <= 4) {
                numberImages.get(len - 1).setImageResource(R.drawable.ic_solid_circle);
            }
            if (len == 4) {
                // With no PIN stored the default is "", which a four-digit entry never equals, so
                // every attempt then fails.
                String self_password = sharedPreferences.getString("self_password", "");
                if (self_password.equals(numbers)) {
                    setResult(16);
                    finish();
                } else {
                    error.setText("密码错误，请重新输入");
                    forget.setText("如果忘记密码，将圈圈卸载重新安装即可");
                    // On a wrong PIN the slots and buffer are reset, so the next tap starts a
                    // fresh attempt.
                    number1.setImageResource(R.drawable.ic_line);
                    number2.setImageResource(R.drawable.ic_line);
                    number3.setImageResource(R.drawable.ic_line);
                    number4.setImageResource(R.drawable.ic_line);
                    numbers = "";
                }
            }
        }
    }

    private void setSelfPassword(String number) {
        error.setText("");
        // Deleting works the same as in check mode. It only trims the current pass and never
        // touches confirmNumbers.
        if (number.equals("delete")) {
            if (!numbers.equals("")) {
                if (numbers.length() >= 1) {
                    numbers = numbers.substring(0, numbers.length() - 1);
                    int len = numbers.length();
                    if (len <= 3)
                        numberImages.get(len).setImageResource(R.drawable.ic_line);
                }
            }
        } else {
            numbers = numbers + number;
            int len = numbers.length();
            if (len <= 4) {
                numberImages.get(len - 1).setImageResource(R.drawable.ic_solid_circle);
            }
            if (len == 4) {
                // The first full pass is moved into confirmNumbers, and the pad is cleared for the
                // confirming pass.
                if (confirmNumbers.equals("")) {
                    notice.setText("请再次输入密码");
                    number1.setImageResource(R.drawable.ic_line);
                    number2.setImageResource(R.drawable.ic_line);
                    number3.setImageResource(R.drawable.ic_line);
                    number4.setImageResource(R.drawable.ic_line);
                    confirmNumbers = numbers;
                    numbers = "";
                } else if (confirmNumbers.equals(numbers)) {
                    // The PIN is saved only after both passes match. apply() writes
                    // asynchronously, and the caller re-reads the value after receiving result 14.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("self_password", confirmNumbers);
                    editor.apply();
                    setResult(14);
                    finish();
                } else {
                    // On a mismatch both passes are discarded, so the user starts over from the
                    // first entry.
                    notice.setText("请输入密码");
                    error.setText("两次密码输入不匹配，请重新输入");
                    numbers = "";
                    confirmNumbers = "";
                    number1.setImageResource(R.drawable.ic_line);
                    number2.setImageResource(R.drawable.ic_line);
                    number3.setImageResource(R.drawable.ic_line);
                    number4.setImageResource(R.drawable.ic_line);
                }
            }
        }
    }
}
