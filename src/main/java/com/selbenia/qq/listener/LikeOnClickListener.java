/*
 * Toggles the current user's like on a post, choosing the direction from the like label's text.
 * The code updates the label, the post's likers list and the liker line, then notifies the
 * listeners, and only then sends /post/like or /post/unlike. The server reply is only logged. The
 * liker line starts with an icon followed by a linked name for each liker. When the line overflows
 * the screen width, a count view appears that opens PostActivity for the post. When no likers
 * remain after an unlike, the whole liker area is hidden.
 */
package com.selbenia.qq.listener;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;

import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.adapter.PostViewHolder;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.views.VerticalImageSpan;

import java.util.List;

public class LikeOnClickListener implements View.OnClickListener {
    private Post post;
    private HttpRequest httpRequest;
    private PostViewHolder postViewHolder;
    private UserService userService;
    private int screenWidth;
    private Activity activity;
    private List<PostChangeListener> postChangeListeners;
    private String TAG = "LikeOnClickListener";
    /**
     * The current user's id; it is added to or removed from the post's likers.
     */
    private String uid;

    public LikeOnClickListener(Activity activity, PostViewHolder postViewHolder, HttpRequest httpRequest, String uid, Post post, List<PostChangeListener> postChangeListeners) {
        this.httpRequest = httpRequest;
        this.post = post;
        this.postViewHolder = postViewHolder;
        this.activity = activity;
        this.uid = uid;
        this.postChangeListeners = postChangeListeners;
        userService = ServiceFactory.create(UserService.class);

        App app = App.get(activity);
        // The screen width, used to decide whether the liker line overflows.
        screenWidth = app.getScreenWitdh();
    }

    @Override
    public void onClick(View v) {
        // The liked state is read from the label text, not from the likers list. Any text other
        // than "点赞" takes the unlike branch.
        if (postViewHolder.likeTextVew.getText().equals("点赞")) {
            postViewHolder.likeTextVew.setText("已赞");
            // Added before the line is rebuilt, so the current user's name appears in it.
            post.getLikers().add(uid);
            postViewHolder.likeHolder.setVisibility(View.VISIBLE);
            // The line opens with an img tag that imageGetter turns into an icon, followed by each
            // liker as a space-separated link.
            StringBuilder likers = new StringBuilder("<img src=\"2130837711\"/>");
            for (String liker : post.getLikers()) {
                likers.append(" ").append(wrap(liker));
            }
            postViewHolder.likerList.setText(fromHtml(likers.toString()));
            // Without LinkMovementMethod, the uid links in the line would not respond to taps.
            postViewHolder.likerList.setMovementMethod(LinkMovementMethod.getInstance());

            // When the rendered line is wider than the screen, the count view is shown and opens
            // the full post with its pid.
            if (postViewHolder.likerList.isOverFlowed(screenWidth)) {
                postViewHolder.likeCount.setVisibility(View.VISIBLE);
                postViewHolder.likeCount.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PostActivity.class);
                        intent.putExtra("pid", post.getPid());
                        activity.startActivity(intent);
                    }
                });
            } else {
                // INVISIBLE, unlike GONE, keeps the count view's space in the layout.
                postViewHolder.likeCount.setVisibility(View.INVISIBLE);
            }

            for (PostChangeListener postChangeListener : postChangeListeners) {
                postChangeListener.updatePost(post);
            }
            // The request is sent after the view has already changed. Its success is only logged.
            httpRequest.post(App.HOST + "/post/like", ImmutableMap.of("pid", post.getPid()), new ObjectListener<Void>() {
                @Override
                public void onResponse(Void response) {
                    Log.d(TAG, "点赞成功");
                }
            });
        } else  {
            postViewHolder.likeTextVew.setText("点赞");
            // List.remove(Object) removes the first matching uid.
            post.getLikers().remove(uid);
            // With no likers left, GONE collapses the liker area entirely.
            if (post.getLikers().size() == 0) {
                postViewHolder.likeHolder.setVisibility(View.GONE);
            } else {
                postViewHolder.likeHolder.setVisibility(View.VISIBLE);
                StringBuilder likers = new StringBuilder("<img src=\"2130837711\"/>");
                for (String liker : post.getLikers()) {
                    likers.append(" ").append(wrap(liker));
                }
                postViewHolder.likerList.setText(fromHtml(likers.toString()));
                postViewHolder.likerList.setMovementMethod(LinkMovementMethod.getInstance());

                if (postViewHolder.likerList.isOverFlowed(screenWidth)) {
                    postViewHolder.likeCount.setVisibility(View.VISIBLE);
                    postViewHolder.likeCount.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, PostActivity.class);
                            intent.putExtra("pid", post.getPid());
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    postViewHolder.likeCount.setVisibility(View.INVISIBLE);
                }
            }
            for (PostChangeListener postChangeListener : postChangeListeners) {
                postChangeListener.updatePost(post);
            }
            httpRequest.post(App.HOST + "/post/unlike", ImmutableMap.of("pid", post.getPid()), new ObjectListener<Void>() {
                @Override
                public void onResponse(Void response) {
                    Log.d(TAG, "取赞成功");
                }
            });
        }
    }

    private String wrap(String uid) {
        return "<a href=\"link:/?uid=" + TextUtils.htmlEncode(uid) + "\">" + TextUtils.htmlEncode(userService.getUsername(uid)) + "</a>";
    }

    // The img src holds a drawable resource id.
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // parseInt throws NumberFormatException on a non-numeric src; the only src used in
            // this class is numeric.
            int id =  Integer.parseInt(source);
            Drawable d = activity.getResources().getDrawable(id);
            // The drawable needs bounds before its image span can draw it; here they match its
            // intrinsic size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    /**
     * Same link styling as in the comment dialog, plus a VerticalImageSpan laid over each image
     * range with the same drawable.
     */
    private Spannable fromHtml(String text) {
        Spannable s = (Spannable) Html.fromHtml(text, imageGetter, null);
        for(URLSpan u:s.getSpans(0, s.length(), URLSpan.class)) {
            s.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(u), s.getSpanEnd(u), 0);
        }
        for(ImageSpan u: s.getSpans(0, s.length(), ImageSpan.class)) {
            s.setSpan(new VerticalImageSpan(u.getDrawable()), s.getSpanStart(u), s.getSpanEnd(u), 0);
        }
        return s;
    }
}
