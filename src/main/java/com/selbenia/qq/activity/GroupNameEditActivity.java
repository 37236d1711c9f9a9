/*
 * Edits a group's name. The field is prefilled from local storage using the "id" extra, the caret
 * is placed at its end, and a right-hand drawable clears it. Confirm rejects an empty or
 * whitespace-only name, then posts to /group/updateName. Only after the server succeeds is the
 * local record updated and result 10 returned. GroupDetailActivity answers 10 by reloading the
 * name. Cancel finishes without setting a result.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.service.GroupService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.CustomEditText;

public class GroupNameEditActivity extends BaseActivity implements View.OnClickListener {
    private CustomEditText name;
    private TextView cancel, confirm, title;
    private Context context;
    HttpRequest httpRequest;
    GroupService groupService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_name_edit);
        initView();
    }

    private void initView() {
        context = this;
        groupService = ServiceFactory.create(GroupService.class);
        httpRequest = new HttpRequest(this);
        cancel = (TextView) findViewById(R.id.cancel);
        confirm = (TextView) findViewById(R.id.confirm);
        title = (TextView) findViewById(R.id.title);
        name = (CustomEditText) findViewById(R.id.name);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);
        // The title shows the caller's "name" extra as given, which may be truncated; the field
        // below holds the stored full name.
        title.setText(getIntent().getStringExtra("name"));
        name.setText(groupService.get(getIntent().getStringExtra("id")).getName());
        Spannable spanText = name.getText();
        // Puts the caret after the last character so typing continues the existing name.
        Selection.setSelection(spanText, name.getText().length());
        name.setDrawable(0, 0, R.drawable.emotionstore_progresscancelbtn, 0);

        name.setDrawableRightListener(new CustomEditText.DrawableRightListener() {
            @Override
            public void onDrawableRightClick(View view) {
                // Tapping the right-hand drawable empties the field.
                name.setText("");

            }
        }, true, true);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                // Only emptiness is checked here; unlike creation, there is no 16-char limit.
                if (name.getText().toString().trim().equals(""))
                    Toast.makeText(context, "圈子名不能为空", Toast.LENGTH_SHORT).show();
                else {
                    // The id and trimmed name are read at tap time; the server call alone decides
                    // whether anything is saved.
                    httpRequest.post(App.HOST + "/group/updateName",
                            ImmutableMap.of("gid", getIntent().getStringExtra("id"), "name", name.getText().toString().trim()),
                            new ObjectListener<Void>() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    super.onErrorResponse(error);
                                    Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onResponse(Void response) {
                                    // The field is read again when the reply arrives, so the
                                    // stored name is whatever the field holds at that moment.
                                    groupService.update(getIntent().getStringExtra("id"), name.getText().toString().trim());
                                    Toast.makeText(context, "修改成功", Toast.LENGTH_SHORT).show();
                                    // Result 10 is the code GroupDetailActivity handles by
                                    // reloading the group and redrawing its title.
                                    setResult(10);
                                    finish();
                                }
                            });
                }
                break;
            default:
                break;
        }
    }
}
