/*
 * Binds a list of Notice items into event cards in a RecyclerView. For each notice it draws the
 * sender's avatar, builds an HTML sentence that links the users involved, and shows the time and
 * any comment. It then shows either the post title or a thumbnail, and a tap on either opens
 * PostActivity with the notice's pid. User records and names come from UserService. Thumbnails
 * come from the ImageUtils local cache, or are fetched through HttpRequest and saved back to that
 * cache. Type 0 notices also open a reply dialog when their middle area is tapped.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.listener.SimpleDialogOnClickListener;
import com.selbenia.qq.listener.UserOnClickListener;
import com.selbenia.qq.model.Notice;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PathUtils;

import java.util.List;

/**
 * 微博活动适配器
 * <p>
 * 0、评论了/回复了
 * 1、点赞了
 * 2、投了票
 * 3、参加了活动
 */
public class EventAdapter extends RecyclerView.Adapter {

    /**
     * Kept by reference, not copied. getItemCount and onBindViewHolder read it directly, so the
     * adapter must be notified after the caller changes it.
     */
    private List<Notice> list;
    private String tag = "EventAdapter";
    private Activity activity;
    private UserService userService;
    /**
     * One request helper, built from the activity, serves every thumbnail load and is handed to
     * each reply dialog listener.
     */
    private HttpRequest httpRequest;

    //缩略图最大宽度
    private int minWidth;

    /**
     * minWidth is one fifth of the screen width, e.g. 216 px on a 1080 px screen. Thumbnails wider
     * than that are cropped to a square of that side.
     */
    public EventAdapter(Activity activity, List<Notice> list) {
        this.list = list;
        this.httpRequest = new HttpRequest(activity);
        this.activity = activity;
        this.userService = ServiceFactory.create(UserService.class);
        this.minWidth = App.get().getScreenWitdh() / 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView adds the item view to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_event, parent, false);
        return new EventVewHolder(v);
    }

    /**
     * Wraps a user name in an anchor whose href carries the uid, so the text can be tapped. The
     * name is HTML-encoded, so it shows as written.
     */
    private String wrap(String uid) {
        String username = userService.getUsername(uid);
        // Html.fromHtml later turns this anchor into a URLSpan, which onBindViewHolder draws
        // without an underline and makes tappable through LinkMovementMethod.
        return "<a href=link:/?uid=" + uid + ">" + (username == null ? null : TextUtils.htmlEncode(username)) + "</a>";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final EventVewHolder viewHolder = (EventVewHolder) holder;
        final Notice notice = list.get(position);
        // The sender's record decides the avatar. Its state is read below without a null check, so
        // a record must exist for every sender.
        User user = userService.get(notice.getSender());

        //头像
        if (user.getState() == 2) {
            //有头像，加载本地头像
            Bitmap bitmap = ImageUtils.readAvatar(user.getId());
            // A null from readAvatar falls back to the default avatar, the same image shown for
            // users whose state is not 2.
            if (bitmap != null) {
                viewHolder.avatar.setImageBitmap(bitmap);
            } else {
                viewHolder.avatar.setImageBitmap(ImageUtils.getDefaultAvatar());
            }
        } else {
            //显示默认头像
            viewHolder.avatar.setImageBitmap(ImageUtils.getDefaultAvatar());
        }
        // The listener is set on every bind, so a recycled holder never keeps the previous sender
        // as its click target.
        viewHolder.avatar.setOnClickListener(new UserOnClickListener(activity, notice.getSender()));
        String description = wrap(notice.getSender());

        // The type picks the verb. Type 0 is a comment on the master, or a reply when a recipient
        // is set; 1 is a like, 2 a vote, and 3 joining the master's event. Any other type leaves
        // only the sender's linked name.
        int type = notice.getType();
        if (type == 0) {
            String recipient = notice.getRecipient();
            if (recipient == null) {
                description += "&nbsp;评论了&nbsp;" + wrap(notice.getMaster());
            } else {
                description += "&nbsp;回复了&nbsp;" + wrap(recipient);
            }
        } else if (type == 1) {
            description += "&nbsp;点赞了&nbsp;" + wrap(notice.getMaster());
        } else if (type == 2) {
            description += "给" + wrap(notice.getMaster()) + "投了票";
        } else if (type == 3) {
            description += "参加了" + wrap(notice.getMaster()) + "发起的活动";
        }
        // fromHtml returns a Spanned, and the cast to Spannable lets the no-underline spans below
        // be added to it in place.
        Spannable s = (Spannable) Html.fromHtml(description);

        //没有下画线
        for (URLSpan u : s.getSpans(0, s.length(), URLSpan.class)) {
            // Each link range gets an extra UnderlineSpan whose paint update turns underlining
            // off, so names show as plain text but stay clickable.
            s.setSpan(new UnderlineSpan() {
                @Override
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }

            }, s.getSpanStart(u), s.getSpanEnd(u), 0);
        }
        viewHolder.descriptionVew.setText(s);
        // Without LinkMovementMethod, taps would not reach the URLSpans and the names would be
        // inert text.
        viewHolder.descriptionVew.setMovementMethod(LinkMovementMethod.getInstance());

        viewHolder.publicationView.setText(DateUtils.toString(notice.getTime()));

        //有评论内容时显示评论框
        String comment = notice.getComment();
        if (comment != null) {
            viewHolder.commentView.setText(comment);
            viewHolder.commentView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the comment's space stays in the card for notices
            // without a comment.
            viewHolder.commentView.setVisibility(View.INVISIBLE);
        }

        //只有评论或者回复，支持回复对话框
        if (type == 0) {
            // One listener, built with the post pid and the notice sender, is shared by all four
            // views, so a tap anywhere in the middle area opens the same dialog.
            SimpleDialogOnClickListener simpleDialogOnClickListener = new SimpleDialogOnClickListener(httpRequest, notice
                    .getPid(), notice.getSender());
            viewHolder.middle.setOnClickListener(simpleDialogOnClickListener);
            viewHolder.commentView.setOnClickListener(simpleDialogOnClickListener);
            viewHolder.descriptionVew.setOnClickListener(simpleDialogOnClickListener);
            viewHolder.publicationView.setOnClickListener(simpleDialogOnClickListener);
        } else {
            // Listeners are cleared here because a recycled holder may still carry one from an
            // earlier type 0 notice.
            viewHolder.middle.setOnClickListener(null);
            viewHolder.commentView.setOnClickListener(null);
            viewHolder.descriptionVew.setOnClickListener(null);
            viewHolder.publicationView.setOnClickListener(null);
        }

        // tid is captured as final for the click and load callbacks. When it is null, the post
        // title is shown as text instead of an image.
        final String tid = notice.getThumbnail();
        if (notice.getThumbnail() == null) {

            //显示标题
            viewHolder.titleView.setText(notice.getPost());
            // A new listener is built on each bind so that it captures this notice's pid.
            viewHolder.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PostActivity.class);
                    intent.putExtra("pid", notice.getPid());
                    activity.startActivity(intent);
                }
            });

            //显示标题，图片隐藏
            viewHolder.photoView.setVisibility(View.GONE);
            viewHolder.titleView.setVisibility(View.VISIBLE);
        } else {
            //显示图片，标题隐藏
            viewHolder.titleView.setVisibility(View.GONE);
            viewHolder.photoView.setVisibility(View.VISIBLE);
            // The tag records which thumbnail this holder currently shows. The async callbacks
            // compare it with tid before they set an image.
            viewHolder.photoView.setTag(tid);
            Bitmap bitmap = ImageUtils.readMin(tid);
            // On a cache miss the placeholder shows while the image is fetched from the /min/
            // path. The callbacks set the image only if the holder still shows this thumbnail.
            if (bitmap == null) {
                viewHolder.photoView.setImageBitmap(ImageUtils.getNullMin());
                // The URL is IMAGE_HOST, then /min/, then PathUtils.to(tid), then the tid itself
                // as the file name.
                httpRequest.loadImage(App.IMAGE_HOST + "/min/" + PathUtils.to(tid) + "/" + tid, new
                        ObjectListener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                // For example, on a 1080 px screen (minWidth 216), a 600 px wide
                                // response becomes a centre-cropped 216×216 square. Narrower
                                // images are kept as they came.
                                if (bitmap.getWidth() > minWidth) {
                                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, minWidth, minWidth);
                                }
                                if (tid.equals(viewHolder.photoView.getTag()))
                                    viewHolder.photoView.setImageBitmap(bitmap);
                                // The cache is written even if the holder has moved on to another
                                // notice, so the next bind of this tid hits readMin.
                                ImageUtils.saveMin(bitmap, tid);
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                if (tid.equals(viewHolder.photoView.getTag()))
                                    viewHolder.photoView.setImageBitmap(ImageUtils.getNullMin());
                            }
                        });
            } else {
                //存在本地图，直接加载
                viewHolder.photoView.setImageBitmap(bitmap);
            }
            // The thumbnail opens the same post as the title would.
            viewHolder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, PostActivity.class);
                    intent.putExtra("pid", notice.getPid());
                    activity.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list at call time, so it reflects any change the caller has made.
        return this.list.size();
    }
}
