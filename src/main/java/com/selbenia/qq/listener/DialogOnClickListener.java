/*
 * Handles a tap on a post or on one comment row by opening one of two dialogs. When the comment
 * belongs to the current user, a delete dialog posts the cid to /comment/cancel, and on success
 * removes the comment from the post and its row from the comment list. Otherwise an input dialog
 * sends a new comment to /comment/send, either on the post or as a reply to the comment's sender.
 * On success it adds the returned comment to the post, appends a new row tagged with its cid, and
 * binds a fresh listener to that row. Both paths change the same Post instance and then call
 * updatePost on each registered listener.
 */
package com.selbenia.qq.listener;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.PostViewHolder;
import com.selbenia.qq.model.Comment;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogOnClickListener implements View.OnClickListener{
    /**
     * The current user's id, taken from the App; onClick compares it with the comment's sender to
     * decide who owns the comment.
     */
    private String phone;
    private Post post;
    private Comment comment;
    private List<PostChangeListener> postChangeListeners;
    /**
     * True only when the listener was built without a comment. The comment field is then null and
     * must not be read.
     */
    private boolean replyPost;
    private Activity activity;
    private String TAG = "DialogOnClickListener";
    private HttpRequest httpRequest;
    private PostViewHolder postViewHolder;
    private UserService userService = ServiceFactory.create(UserService.class);

    /**
     * Reply-to-comment mode: a tap either deletes the comment (when the current user sent it) or
     * replies to its sender.
     */
    public DialogOnClickListener(Activity activity, PostViewHolder postViewHolder, HttpRequest httpRequest, Post post, Comment comment, List<PostChangeListener> postChangeListeners) {
        this.phone = ((App)activity.getApplication()).getPhone();
        this.httpRequest = httpRequest;
        this.comment = comment;
        this.post = post;
        this.activity = activity;
        this.postViewHolder = postViewHolder;
        replyPost = false;
        this.postChangeListeners = postChangeListeners;
    }

    /**
     * Reply-to-post mode: comment stays null and replyPost is true, so every tap opens the input
     * dialog.
     */
    public DialogOnClickListener(Activity activity, PostViewHolder postViewHolder, HttpRequest httpRequest, Post post, List<PostChangeListener> postChangeListeners) {
        this.phone = ((App)activity.getApplication()).getPhone();
        this.httpRequest = httpRequest;
        this.post = post;
        this.activity = activity;
        this.postViewHolder = postViewHolder;
        replyPost = true;
        this.postChangeListeners = postChangeListeners;
    }

    @Override
    public void onClick(View v) {
        // The && short-circuit keeps the null comment from being read in reply-to-post mode.
        if (!replyPost && comment.getSender().equals(phone)) {
            final Dialog dlg = new Dialog(v.getContext(), R.style.Transparent2);
            dlg.setContentView(R.layout.view_comment_delete);
            dlg.setCanceledOnTouchOutside(true);

            Window dialogWindow = dlg.getWindow();
            WindowManager windowManager = dialogWindow.getWindowManager();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // Makes the dialog span the full display width.
            lp.width = windowManager.getDefaultDisplay().getWidth();

            dlg.getWindow().setAttributes(lp);
            dlg.show();

            dlg.findViewById(R.id.comment_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model and views change only inside the success callback, so a failed
                    // delete leaves everything as it was.
                    httpRequest.post(App.HOST + "/comment/cancel", ImmutableMap.of("cid", comment.getCid()), new ObjectListener<Void>() {
                        @Override
                        public void onResponse(Void response) {
                            dlg.cancel();
                            post.getComments().remove(comment);
                            // The row was tagged with this cid when it was added, which lets the
                            // row be found and removed here.
                            View view = postViewHolder.commentList.findViewWithTag(comment.getCid());
                            postViewHolder.commentList.removeView(view);
                            // Listeners receive the same Post instance, which has just lost the
                            // comment.
                            for (PostChangeListener postChangeListener : postChangeListeners) {
                                postChangeListener.updatePost(post);
                            }
                        }
                    });
                }
            });

            dlg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.cancel();
                }
            });

        } else {
            final Dialog dialog = new Dialog(v.getContext(), R.style.TranDialog);

            dialog.setContentView(R.layout.view_comment_input);

            Window dialogWindow = dialog.getWindow();
            WindowManager windowManager = dialogWindow.getWindowManager();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.width = windowManager.getDefaultDisplay().getWidth();
            dialog.getWindow().setAttributes(lp);

            // A click on the root layout closes the dialog, so tapping the space around the input
            // dismisses it.
            dialog.findViewById(R.id.comment_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });

            final EditText commentEditText = (EditText) dialog.findViewById(R.id.comment_input);
            // Together with SOFT_INPUT_STATE_VISIBLE below, this opens the keyboard on the input
            // as soon as the dialog shows.
            commentEditText.requestFocus();
            commentEditText.setFocusable(true);

            // Only replies to a comment get a "reply to <name>" hint; replies to the post keep the
            // layout's own hint.
            if (!replyPost) {
                commentEditText.setHint("回复" + userService.getUsername(comment.getSender()));
            }
            final Button button = (Button) dialog.findViewById(R.id.comment_send);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String content = commentEditText.getText().toString();
                    // Blank input such as "   " trims to empty and returns with the button still
                    // enabled. Non-blank content is sent untrimmed.
                    if (content.trim().isEmpty()) return;
                    // Disabled while the request is in flight to block double sends; both the
                    // success and the error callback enable it again.
                    button.setEnabled(false);
                    Map<String, String> param = new HashMap<>();
                    param.put("content", content);
                    if (replyPost) {
                        param.put("pid", post.getPid());
                    } else {
                        // A reply to a comment uses the comment's own pid and makes its sender the
                        // recipient. Replying on post P to a comment by A sends pid=P and
                        // recipient=A.
                        param.put("pid", comment.getPid());
                        param.put("recipient", comment.getSender());
                    }
                    httpRequest.post(App.HOST + "/comment/send", param, new ObjectListener<Comment>() {
                        @Override
                        public void onResponse(Comment comment) {
                            dialog.cancel();
                            // The comment is added to the model before listeners are notified, so
                            // they see the new comment.
                            post.getComments().add(comment);
                            for (PostChangeListener postChangeListener : postChangeListeners) {
                                postChangeListener.updatePost(post);
                            }
                            View view = LayoutInflater.from(activity).inflate(R.layout.view_comment_list, null);
                            // The row is tagged with the cid so that the delete path can later
                            // find it with findViewWithTag.
                            view.setTag(comment.getCid());
                            postViewHolder.commentList.addView(view);
                            TextView textView = (TextView) view.findViewById(R.id.comment);
                            StringBuilder stringBuilder = new StringBuilder();
                            // Builds "<sender link> 回复 <recipient link>:content"; the reply part
                            // appears only when a recipient exists.
                            stringBuilder.append(wrap(comment.getSender()));
                            if (comment.getRecipient() != null) {
                                stringBuilder.append(" 回复 ").append(wrap(comment.getRecipient()));
                            }
                            // The content is HTML-escaped so that Html.fromHtml shows it as text;
                            // for example "a<b" becomes "a&lt;b".
                            stringBuilder.append(":").append(TextUtils.htmlEncode(comment.getContent()));
                            textView.setText(fromHtml(stringBuilder.toString()));
                            // The new row gets its own listener bound to the returned comment, so
                            // it can be deleted by its sender or replied to.
                            view.setOnClickListener(new DialogOnClickListener(activity, postViewHolder, httpRequest, post, comment, postChangeListeners));
                            button.setEnabled(true);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            button.setEnabled(true);
                            Toast toast = Toast.makeText(activity.getApplicationContext(), "发送失败或内容已删除", Toast.LENGTH_LONG);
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

    /**
     * Builds an anchor whose href carries the uid and whose text is the username. Both are escaped
     * so quotes or angle brackets cannot break the markup.
     */
    private String wrap(String uid) {
        return "<a href=\"link:/?uid=" + TextUtils.htmlEncode(uid) + "\">" + TextUtils.htmlEncode(userService.getUsername(uid)) + "</a>";
    }

    /**
     * Relies on Html.fromHtml returning a Spannable. Each link range gets an UnderlineSpan that
     * turns underlining off, so names render as plain text.
     */
    private Spannable fromHtml(String text) {
        Spannable s = (Spannable) Html.fromHtml(text);
        URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);
        for(URLSpan u:urlSpans) {
            s.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(u), s.getSpanEnd(u), 0);
        }
        return s;
    }
}
