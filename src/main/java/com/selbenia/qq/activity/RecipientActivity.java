/*
 * Shows the recipients of the post named by the "pid" extra in a grid and lets the user add or
 * remove them. On start it asks the server for the recipient ids, resolves each one through the
 * user service and keeps two index-aligned lists: ids in recipientList and User objects in
 * userList, which the grid adapter renders. Tapping the cell just past the users opens
 * RecipientEditActivity with the current ids and pid, and the ids it returns are appended to both
 * lists. The next cell toggles the adapter's delete mode, and a delete tap asks the server to
 * remove that id before both lists are trimmed.
 */
package com.selbenia.qq.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.NoSlideGripViewAdapter;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.NoSlideGridView;

import java.util.ArrayList;
import java.util.List;

public class RecipientActivity extends BaseActivity {
    private Context context;      // 执行上下文
    private HttpRequest httpRequest;
    private UserService userService;

    /**
     * Used as the request code for RecipientEditActivity and also as the result code that screen
     * sets on a confirmed add, so onActivityResult checks both against it.
     */
    public static int ADD_RECIPIENT = 1;
    private String pid = "";
    private List<User> userList = new ArrayList<>();
    private NoSlideGripViewAdapter noSlideGripViewAdapter;
    /**
     * Ids in the same order as userList; every add or remove must touch both lists at the same
     * index.
     */
    private List<String> recipientList = new ArrayList<>();

    private ImageView back;
    private NoSlideGridView noSlideGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipient);

        context = this;
        this.httpRequest = new HttpRequest(context);
        this.userService = ServiceFactory.create(UserService.class);

        // Built before initView attaches it to the grid; the lists stay empty until getRecipient
        // gets its reply.
        noSlideGripViewAdapter = new NoSlideGripViewAdapter(userList, context);

        this.pid = getIntent().getStringExtra("pid");

        initView();

        getRecipient();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed add returns ADD_RECIPIENT as the result code; leaving the editor by
        // cancel or Back returns the default cancelled result and skips this block.
        if (requestCode == ADD_RECIPIENT && resultCode == ADD_RECIPIENT) {
            List<String> addList = data.getStringArrayListExtra("addList");
            for (String recipient : addList) {
                recipientList.add(recipient);
                // Each new id is resolved to a User here, so userList grows in step with
                // recipientList.
                User user = userService.get(recipient);
                userList.add(user);
            }
            noSlideGripViewAdapter.notifyDataSetChanged();
        }
    }

    private void initView() {
        back = (ImageView) findViewById(R.id.back);
        noSlideGridView = (NoSlideGridView) findViewById(R.id.recipients);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        noSlideGridView.setAdapter(noSlideGripViewAdapter);
        noSlideGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cells past the users are handled by position: with 3 users, position 3 opens
                // the editor and position 4 toggles delete mode.
                if (position == userList.size()) {
                    // Delete mode is switched off before opening the editor.
                    if (noSlideGripViewAdapter.isRemoved) {
                        noSlideGripViewAdapter.isRemoved = !noSlideGripViewAdapter.isRemoved;
                    }

                    Intent intent = new Intent(context, RecipientEditActivity.class);
                    // The cast holds because recipientList is the ArrayList created at its
                    // declaration.
                    intent.putStringArrayListExtra("recipients", (ArrayList<String>)recipientList);
                    intent.putExtra("pid", pid);
                    startActivityForResult(intent, ADD_RECIPIENT);
                } else if (position == userList.size() + 1){
                    noSlideGripViewAdapter.isRemoved = !noSlideGripViewAdapter.isRemoved;
                    noSlideGripViewAdapter.notifyDataSetChanged();
                }
            }
        });

        noSlideGripViewAdapter.setOnDeleteClickListener(new NoSlideGripViewAdapter.onDeleteClickListener() {
            @Override
            public void onDeleteClick(View v, int position) {
                // position indexes userList, which is kept in the same order as recipientList.
                removeRecipient(userList.get(position).getId());
            }
        });
    }

    /**
     * Appends the server's ids to recipientList, then resolves every id in that list into
     * userList; it runs once from onCreate while both lists are empty, so they end up the same
     * length and order.
     */
    private void getRecipient() {
        httpRequest.post(App.HOST + "/post/getRecipients", ImmutableMap.of("pid", pid), new ObjectListener<List<String>>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }

            @Override
            public void onResponse(List<String> response) {
                recipientList.addAll(response);
                for (String recipient : recipientList) {
                    User user = userService.get(recipient);
                    userList.add(user);
                }

                noSlideGripViewAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sends the removal to the server first; local state changes only in the success callback.
     */
    private void removeRecipient(final String recipient) {
        httpRequest.post(App.HOST + "/post/removeRecipient", ImmutableMap.of("pid", pid, "recipient", recipient),
                new ObjectListener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // The lists are trimmed only after the server confirms, at the recipient's
                        // index then, as an earlier removal may have moved it since the click.
                        int position = recipientList.indexOf(recipient);
                        if (position != -1) {
                            userList.remove(position);
                            recipientList.remove(position);
                        }
                        noSlideGripViewAdapter.notifyDataSetChanged();
                        Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        super.onErrorResponse(error);
                        // On failure both lists stay unchanged and the grid keeps showing the
                        // recipient.
                        Toast.makeText(context, "通讯错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
