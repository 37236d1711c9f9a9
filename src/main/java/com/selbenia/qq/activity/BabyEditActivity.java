/*
 * Creates or edits one baby record through a form, then posts it to the server and hands the saved
 * copy back to the caller. initView reads the "bid" and "baby" extras to pick add or edit mode and
 * to prefill the fields. onClick routes cancel, the birthday picker and confirm; confirm checks
 * the name and birthday before save() sends the request. While the request is in flight the
 * confirm button is disabled, and only a failure turns it back on.
 */
package com.selbenia.qq.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.Baby;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.Calendar;
import java.util.Locale;

/**
 * Adds a baby ("bid" empty) or edits the one passed as "baby"; after the server saves it, returns
 * result 20 with the saved Baby as "baby".
 */
public class BabyEditActivity extends BaseActivity implements View.OnClickListener {
    private TextView cancel, confirm, title;
    private EditText name;
    private TextView birthday;
    private RadioButton male, female;
    private String bid;
    /**
     * Sex codes sent to the server and compared with Baby.getSex(): 1 means female and 0 means
     * male.
     */
    private int SEX_FEMALE = 1;
    private int SEX_MALE = 0;
    private Context context;
    private HttpRequest httpRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_edit);
        httpRequest = new HttpRequest(this);
        initView();
    }

    private void initView() {
        context = this;
        cancel = (TextView) findViewById(R.id.cancel);
        confirm = (TextView) findViewById(R.id.confirm);
        title = (TextView) findViewById(R.id.title);
        name = (EditText) findViewById(R.id.name);
        birthday = (TextView) findViewById(R.id.birthday);
        male = (RadioButton) findViewById(R.id.sex_male);
        female = (RadioButton) findViewById(R.id.sex_female);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        birthday.setOnClickListener(this);

        // An empty bid selects add mode; any other value selects edit mode, which reads the "baby"
        // extra, so the caller must supply both extras when editing.
        bid = getIntent().getStringExtra("bid");
        Baby baby = getIntent().getParcelableExtra("baby");
        if (bid.equals("")) {
            title.setText("添加宝宝");
            // New babies default to male, so one sex is already selected before the user reaches
            // confirm.
            male.setChecked(true);
        } else {
            title.setText("编辑宝宝");
            name.setText(baby.getName());
            birthday.setText(baby.getBirthday());
            if (baby.getSex() == SEX_FEMALE)
                female.setChecked(true);
            else
                male.setChecked(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.birthday:
                Calendar calendar = Calendar.getInstance();
                // Parses the current "yyyy-MM-dd" text so the picker opens on it. For example,
                // "2015-03-09" gives year 2015, month index 2 (Calendar months start at 0) and day
                // 9. Text that does not split into three parts, such as the empty label, leaves
                // the picker on today.
                String[] date = birthday.getText().toString().split("-");
                if (date.length == 3) {
                    calendar.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
                }
                new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // The picker's month is 0-based, hence the +1. The fixed-width format
                        // writes the same shape the parser above reads back, e.g. 2015, 2, 9
                        // becomes "2015-03-09".
                        birthday.setText(String.format(Locale.CHINA, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                break;
            case R.id.confirm:
                // The name is trimmed before the check, so a name made only of spaces is rejected.
                // The birthday is only tested for empty text because it is set either by the
                // picker or from the loaded record.
                if (name.getText().toString().trim().equals("")) {
                    Toast.makeText(context, "宝宝名字不能为空", Toast.LENGTH_SHORT).show();
                } else if (birthday.getText().toString().equals("")) {
                    Toast.makeText(context, "请选择宝宝生日", Toast.LENGTH_SHORT).show();
                } else {
                    save();
                }
                break;
            default:
                break;
        }
    }

    private void save() {
        // Disabled before posting so repeated taps cannot send duplicate saves; only the error
        // path enables it again, because success closes the screen.
        confirm.setEnabled(false);
        // The same bid goes back to the server, empty for a new baby, so one endpoint handles both
        // add and edit. The response is parsed into the saved Baby.
        httpRequest.post(App.HOST + "/baby/save",
                ImmutableMap.<String, Object>of("bid", bid, "name", name.getText().toString().trim(),
                        "birthday", birthday.getText().toString(), "sex", female.isChecked() ? SEX_FEMALE : SEX_MALE),
                new ObjectListener<Baby>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        confirm.setEnabled(true);
                        Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onResponse(Baby response) {
                        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.putExtra("baby", response);
                        // Result 20 carries the server's copy for the caller to add or replace;
                        // cancel finishes without setting any result.
                        setResult(20, intent);
                        finish();
                    }
                });
    }
}
