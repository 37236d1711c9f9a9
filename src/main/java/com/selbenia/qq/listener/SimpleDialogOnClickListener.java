/*
 * On click, opens a full-width comment dialog whose hint names the recipient. Send posts the
 * content with the stored pid and recipient to /comment/send. Success only closes the dialog, and
 * an error shows a centred toast. No post, view or listener is updated.
 */
package com.selbenia.qq.listener;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.model.Comment;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.HashMap;
import java.util.Map;

public class SimpleDialogOnClickListener implements View.OnClickListener{
    private String recipient;
    private String pid;
    private String TAG = "SimpleDialogOnClickListener";
    private HttpRequest httpRequest;
    private UserService userService = ServiceFactory.create(UserService.class);

    public SimpleDialogOnClickListener(HttpRequest httpRequest, String pid, String recipient) {
        this.httpRequest = httpRequest;
        this.pid = pid;
        this.recipient = recipient;
    }

    @Override
    public void onClick(View v) {
        final Dialog dialog = new Dialog(v.getContext(), R.style.TranDialog);

        dialog.setContentView(R.layout.view_comment_input);

        Window dialogWindow = dialog.getWindow();
        WindowManager windowManager = dialogWindow.getWindowManager();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        // Makes the dialog span the full display width.
        lp.width = windowManager.getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(lp);

        // A click on the root layout closes the dialog.
        dialog.findViewById(R.id.comment_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final EditText commentEditText = (EditText) dialog.findViewById(R.id.comment_input);
        // Together with SOFT_INPUT_STATE_VISIBLE below, this opens the keyboard on the input as
        // soon as the dialog shows.
        commentEditText.requestFocus();
        commentEditText.setFocusable(true);

        commentEditText.setHint("回复" + userService.getUsername(recipient));
        final Button button = (Button) dialog.findViewById(R.id.comment_send);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request is sent, to block a second send while it is in
                // flight.
                button.setEnabled(false);
                String content = commentEditText.getText().toString();
                Map<String, String> param = new HashMap<>();
                param.put("content", content);
                param.put("pid", pid);
                param.put("recipient", recipient);
                // The request body holds exactly three keys: content, pid and recipient.
                httpRequest.post(App.HOST + "/comment/send", param, new ObjectListener<Comment>() {
                    @Override
                    public void onResponse(Comment comment) {
                        dialog.cancel();
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Uses the application context from App.get() and centres the toast on
                        // screen.
                        Toast toast = Toast.makeText(App.get().getApplicationContext(), "发送失败或内容已删除", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                });
            }
        });
        // Set before show so that the keyboard appears when the dialog opens.
        dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }
}
