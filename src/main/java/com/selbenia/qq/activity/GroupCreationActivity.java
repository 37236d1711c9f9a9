/*
 * Creates a group from a typed name. The name is trimmed and checked, then posted to /group/save.
 * The gid in the reply and the name are stored locally through GroupService. GroupUserEditActivity
 * then opens so members can be chosen for the new gid. When that screen returns result 11, this
 * one returns 11 to its own caller and closes. Cancel just finishes.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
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

import java.util.Map;

public class GroupCreationActivity extends BaseActivity {
    private TextView cancel, confirm;
    private EditText groupName;
    HttpRequest httpRequest;
    /**
     * Trimmed name as sent to the server, kept so onResponse can store the same value locally.
     */
    String gName;
    GroupService groupService;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_creation);
        initView();
    }

    private void initView() {
        mContext = this;
        httpRequest = new HttpRequest(this);
        groupService = ServiceFactory.create(GroupService.class);
        groupName = (EditText) findViewById(R.id.groupName);
        cancel = (TextView) findViewById(R.id.cancel);
        confirm = (TextView) findViewById(R.id.confirm);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled right away so repeated taps cannot send duplicate save
                // requests. Each validation failure and a failed request enable it again.
                confirm.setEnabled(false);
                if (groupName.getText().toString().trim().isEmpty()) {
                    Toast.makeText(mContext, "圈子名不能为空", Toast.LENGTH_SHORT).show();
                    confirm.setEnabled(true);
                } else {
                    // length() counts UTF-16 chars of the trimmed text: 16 passes and 17 is
                    // rejected; surrounding spaces do not count.
                    if (groupName.getText().toString().trim().length() > 16) {
                        Toast.makeText(mContext, "圈子名不能超过16个字", Toast.LENGTH_SHORT).show();
                        confirm.setEnabled(true);
                    } else {
                        gName = groupName.getText().toString().trim();
                        httpRequest.post(App.HOST + "/group/save", ImmutableMap.of("name", gName),
                                new ObjectListener<Map>() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        super.onErrorResponse(error);
                                        Toast.makeText(mContext, "通讯失败，请稍后再试",Toast.LENGTH_SHORT).show();
                                        confirm.setEnabled(true);
                                    }

                                    @Override
                                    public void onResponse(Map response) {
                                        // The reply map must hold a "gid" entry; its string form,
                                        // trimmed, becomes the local id.
                                        String gid = response.get("gid").toString().trim();
                                        // Stored locally before the member editor opens, which
                                        // receives the id through "groupId".
                                        groupService.save(gid,gName);

                                        Intent intent = new Intent(mContext, GroupUserEditActivity.class);
                                        intent.putExtra("groupId",gid);
                                        // 11 is used as both the intent flags and the request
                                        // code; GroupDetailActivity opens the same screen with 12
                                        // for both.
                                        intent.setFlags(11);
                                        startActivityForResult(intent, 11);
                                    }
                                });
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code is checked; any other result leaves this screen open.
        if (resultCode == 11) {
            setResult(11);
            finish();
        }
    }
}
