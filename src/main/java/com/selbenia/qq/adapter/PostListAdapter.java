/*
 * Binds each post in the list to a card: the sender's avatar and name, the time and place line,
 * the text, the likers and comments as tappable HTML links, and the photos. Photos appear as a
 * swipeable pager plus a strip of thumbnails. On each bind, onBindViewHolder appends comment rows,
 * thumbnails and a page listener to the holder, and onViewRecycled has the holder remove them
 * again before it is reused. A delete from the overflow dialog goes to the server first and, once
 * it succeeds, is reported to postChangeListener and then to each entry of postChangeListeners.
 * Links in likers and comments are built by wrap and rendered by fromHtml, which resolves inline
 * images through imageGetter.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.PostActivity;
import com.selbenia.qq.activity.RecipientActivity;
import com.selbenia.qq.listener.DialogOnClickListener;
import com.selbenia.qq.listener.LikeOnClickListener;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.listener.UserOnClickListener;
import com.selbenia.qq.model.Comment;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PathUtils;
import com.selbenia.qq.views.VerticalImageSpan;

import java.util.List;

public class PostListAdapter extends RecyclerView.Adapter {

    private String TAG = "PostListAdapter";

    /**
     * Bound by position in onBindViewHolder. A null list reads as zero items in getItemCount.
     */
    protected List<Post> posts;

    private PostChangeListener postChangeListener;
    /**
     * Each entry is told about a delete after postChangeListener. The list is also handed to the
     * comment and like click listeners.
     */
    private List<PostChangeListener> postChangeListeners;

    private final HttpRequest httpRequest;
    private Activity activity;

    /**
     * Starts true. Tapping the fifth thumbnail, or selecting the fifth page, reads it to choose
     * which way to scroll the strip, then flips it.
     */
    private boolean toRight = true;
    /**
     * Compared with post senders to decide whether to offer scope or report, and looked up in the
     * likers to label the like button.
     */
    private String phone;
    /**
     * Never set in this class. When true, taps on the name and avatar are left without user
     * listeners.
     */
    protected boolean disableUserLink;
    /**
     * Full screen width in pixels: width of likerList and the scroll distance for the thumbnail
     * strip.
     */
    private int maxWidth;
    /**
     * Side length of each square thumbnail. It is a fifth of the screen, so five thumbnails span
     * the screen width.
     */
    private int minWidth;
    private UserService userService;

    public PostListAdapter(final Activity activity,
                           List posts,
                           PostChangeListener postChangeListener,
                           List<PostChangeListener> postChangeListeners) {
        this.posts = posts;
        this.activity = activity;
        this.postChangeListener = postChangeListener;
        this.postChangeListeners = postChangeListeners;
        httpRequest = new HttpRequest(activity);
        App application = App.get();
        this.phone = application.getPhone();
        maxWidth = application.getScreenWitdh();
        // Integer division, e.g. a 1080 px screen gives 216 px thumbnails; the remainder is
        // dropped.
        minWidth = maxWidth / 5;
        Log.d(TAG, "缩略图宽度:" + minWidth);
        userService = ServiceFactory.create(UserService.class);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The inflated card is not attached yet (false); the RecyclerView adds it itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_card_post, viewGroup, false);
        return new PostViewHolder(view, maxWidth);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {

        final PostViewHolder postViewHolder = (PostViewHolder) baseHolder;

        final Post post = posts.get(position);

        String type = post.getType();

        // The sender's User object is read here without a null check, so userService.get must
        // return one for every sender shown.
        User user = userService.get(post.getSender());

        // Only state 2 loads the stored avatar for the user's id; every other state shows the
        // default image.
        if (user.getState() == 2) {
            postViewHolder.avatar.setImageBitmap(ImageUtils.readAvatar(user.getId()));
        } else {
            postViewHolder.avatar.setImageBitmap(ImageUtils.getDefaultAvatar());
        }

        UserOnClickListener userOnClickListener = new UserOnClickListener(activity, post.getSender());

        postViewHolder.username.setText(userService.getUsername(post.getSender()));
        // Publication line is the formatted time, followed by two spaces and the place when the
        // place is non-null, e.g. "<time>  <place>".
        StringBuilder publication = new StringBuilder();
        publication.append(DateUtils.toString(post.getTime()));

        if (post.getPlace() != null) {
            publication.append("  ");
            publication.append(post.getPlace());
        }

        postViewHolder.publication.setText(publication);

        if (!disableUserLink) {
            postViewHolder.username.setOnClickListener(userOnClickListener);
            postViewHolder.avatar.setOnClickListener(new UserOnClickListener(activity, post.getSender()));
        }

        String content = post.getContent();
        // Blank or whitespace-only text hides the view. The else branch sets VISIBLE again because
        // a reused holder may still be GONE from an earlier post.
        if (content == null || content.trim().length() == 0) {
            postViewHolder.content.setVisibility(View.GONE);
        } else {
            postViewHolder.content.setText(content);
            postViewHolder.content.setVisibility(View.VISIBLE);
            // Only type "a" posts make their text open PostActivity for this pid. A reused holder
            // keeps any listener set by an earlier bind.
            if (type.equals("a")) {
                postViewHolder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity, PostActivity.class);
                        intent.putExtra("pid", post.getPid());
                        activity.startActivity(intent);
                    }
                });
            }
        }

        postViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Builds a new dialog on each tap, so its listeners always capture the post bound
                // at that moment.
                final Dialog dialog = new Dialog(v.getContext(),
                        R.style.Transparent2);
                dialog.setContentView(R.layout.view_post_more);
                dialog.setCanceledOnTouchOutside(true);
                Window dialogWindow = dialog.getWindow();
                WindowManager m = dialogWindow.getWindowManager();
                WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                // Stretches the dialog window to the display width. The attributes must be written
                // back with setAttributes to take effect.
                p.width = m.getDefaultDisplay().getWidth();
                dialog.getWindow().setAttributes(p);

                TextView scope = (TextView) dialog.findViewById(R.id.scope);
                TextView delete = (TextView) dialog.findViewById(R.id.delete);
                TextView report = (TextView) dialog.findViewById(R.id.report);
                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the pid to the cancel endpoint. The dialog stays open and no
                        // listener is told until the server responds.
                        httpRequest.post(App.HOST + "/post/cancel",
                                ImmutableMap.of("pid", post.getPid()),
                                new ObjectListener<Void>() {
                                    @Override
                                    public void onResponse(Void aVoid) {
                                        dialog.cancel();
                                        // The single listener is told before the list, so it sees
                                        // the delete first.
                                        postChangeListener.delete(post);
                                        for (PostChangeListener postChangeListener : postChangeListeners) {
                                            postChangeListener.delete(post);
                                        }
                                    }
                                }
                        );
                    }
                });

                // Own post (phone equals sender): report is hidden and scope opens
                // RecipientActivity for this pid. Anyone else's post: scope is hidden and report
                // only logs and closes.
                if (phone.equals(post.getSender())) {
                    report.setVisibility(View.GONE);
                    scope.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            Intent intent = new Intent(activity.getApplicationContext(), RecipientActivity.class);
                            intent.putExtra("pid", post.getPid());
                            activity.startActivity(intent);
                        }
                    });
                } else {
                    scope.setVisibility(View.GONE);

                    report.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d(TAG, "举报");
                            dialog.cancel();
                        }
                    });
                }

                dialog.show();
            }
        });

        postViewHolder.addCommentButton.setOnClickListener(
                new DialogOnClickListener(activity, postViewHolder, httpRequest, post, postChangeListeners));

        // The label depends only on whether phone is in the likers list at bind time.
        if (post.getLikers().contains(phone)) {
            postViewHolder.likeTextVew.setText("已赞");
        } else {
            postViewHolder.likeTextVew.setText("点赞");
        }

        postViewHolder.likeCommentButton.setOnClickListener(
                new LikeOnClickListener(activity, postViewHolder, httpRequest, phone, post, postChangeListeners));

        // Fixed to screen width so the overflow check below measures against the same width.
        postViewHolder.likerList.setWidth(maxWidth);
        if (post.getLikers().size() > 0) {
            postViewHolder.likeHolder.setVisibility(View.VISIBLE);
            StringBuilder likers = new StringBuilder();
            // The img src is passed to imageGetter, which parses it as a drawable resource id, so
            // it must stay a plain integer.
            likers.append("<img src=\"2130837711\"/>");
            likers.append("&nbsp;");
            // Each liker becomes a username link from wrap, separated by two non-breaking spaces.
            for (String liker : post.getLikers()) {
                likers.append(wrap(liker));
                likers.append("&nbsp;");
                likers.append("&nbsp;");
            }

            postViewHolder.likerList.setText(fromHtml(likers.toString()));
            postViewHolder.likerList.setMovementMethod(LinkMovementMethod.getInstance());
            // Forces one line, so extra likers run past the edge instead of wrapping.
            postViewHolder.likerList.setSingleLine(true);
            // When the line overflows maxWidth, a likeCount button appears and opens PostActivity
            // for this pid.
            if (postViewHolder.likerList.isOverFlowed(maxWidth)) {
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
                // INVISIBLE rather than GONE keeps its space in the layout.
                postViewHolder.likeCount.setVisibility(View.INVISIBLE);
            }
        } else {
            postViewHolder.likeHolder.setVisibility(View.GONE);
        }

        // Appends one row per comment to commentList. The rows are removed again in recycle, which
        // is what stops a reused card from showing an earlier post's comments.
        for (Comment comment : post.getComments()) {

            DialogOnClickListener dialogOnClickListener =
                    new DialogOnClickListener(activity, postViewHolder, httpRequest, post, comment, postChangeListeners);

            View view = LayoutInflater.from(activity).inflate(R.layout.view_comment_list, null);
            // Tagged with the comment id so the row can be found by cid later.
            view.setTag(comment.getCid());
            postViewHolder.commentList.addView(view);

            TextView textView = (TextView) view.findViewById(R.id.comment);

            StringBuilder sb = new StringBuilder();
            // Row text is the sender link, then the reply marker and recipient link when a
            // recipient exists, then ": " and the HTML-encoded content.
            sb.append(wrap(comment.getSender()));

            if (comment.getRecipient() != null) {
                sb.append(" 回复 ");
                sb.append(wrap(comment.getRecipient()));
            }

            sb.append(": ");
            String commentContent = comment.getContent();
            // Encoding keeps characters such as < or & in the text from being parsed as markup by
            // fromHtml.
            sb.append(commentContent == null ? null : TextUtils.htmlEncode(commentContent));

            textView.setText(fromHtml(sb.toString()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            // Both the text and its row open the same dialog with this comment, so taps anywhere
            // on the row reply to it.
            textView.setOnClickListener(dialogOnClickListener);
            view.setOnClickListener(dialogOnClickListener);
        }

        List<Photo> photoList = post.getPhotos();
        int size = photoList.size();

        // A type "a" post with any photos shows only its first one. Size drives the thumbnail loop
        // and every later branch.
        if (type.equals("a") && size > 0) {
            size = 1;
        }

        for (int i = 0; i < size; i++) {
            final String pid = photoList.get(i).getPid();

            // Thumbnails are built only when there are two or more photos. A single photo is shown
            // by the pager alone.
            if (size > 1) {
                View view = LayoutInflater.from(postViewHolder.mGallery.getContext())
                        .inflate(R.layout.view_gallery_item, null);

                final ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);

                ViewGroup.LayoutParams lp = img.getLayoutParams();
                // Forces each thumbnail to a minWidth square, whatever the layout file says.
                lp.width = minWidth;
                lp.height = minWidth;
                img.setLayoutParams(lp);

                // The locally stored thumbnail is used when present; otherwise it is fetched from
                // the image host under PathUtils.to(pid).
                Bitmap minBitmap = ImageUtils.readMin(pid);
                if (minBitmap == null) {
                    httpRequest.loadImage(
                            App.IMAGE_HOST + "/min/" + PathUtils.to(pid) + "/" + pid,
                            new ObjectListener<Bitmap>() {
                                @Override
                                public void onResponse(Bitmap image) {
                                    Log.d(TAG, "小图片" + image.getByteCount() / 1024 + "KB");
                                    // Only images wider than minWidth are cut down.
                                    // ThumbnailUtils.extractThumbnail scales and centre-crops to a
                                    // minWidth square, e.g. 640x480 becomes 216x216.
                                    if (image.getWidth() > minWidth) {
                                        image = ThumbnailUtils.extractThumbnail(image, minWidth, minWidth);
                                        Log.d(TAG, "缩放后" + image.getByteCount() / 1024 + "KB 宽度 " + image.getWidth());
                                    }
                                    img.setImageBitmap(image);
                                    // The possibly reduced bitmap is stored, so the next bind
                                    // reads it from disk instead of the network.
                                    ImageUtils.saveMin(image, pid);

                                }

                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // A failed download shows the placeholder and stores nothing,
                                    // so it is retried on the next bind.
                                    img.setImageBitmap(ImageUtils.getNullMin());
                                }
                            });
                } else {
                    img.setImageBitmap(minBitmap);
                }

                final int photoIndex = i;
                view.setTag(i);
                // Taps on any other thumbnail move the pager to that photo. Tapping the fifth
                // while it is already showing scrolls the strip a full screen width right or back
                // to 0, alternating through toRight.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 如果是第5张平移页面
                        if (postViewHolder.mViewPager.getCurrentItem() == photoIndex && photoIndex == 4) {
                            if (toRight) {
                                toRight = false;
                                postViewHolder.scrollView.scrollTo(maxWidth, 0);
                            } else {
                                toRight = true;
                                postViewHolder.scrollView.scrollTo(0, 0);
                            }

                        } else {
                            postViewHolder.mViewPager.setCurrentItem(photoIndex);
                        }
                    }
                });
                postViewHolder.mGallery.addView(view);
            }
        }


        // Six to eight photos get blank squares up to nine, e.g. 7 photos add 9 - 7 = 2 empty
        // cells. Five or fewer and nine or more get none.
        if (size > 5 && size < 9) {
            int diff = 9 - size;
            for (int i = 0; i < diff; i++) {

                View view = LayoutInflater.from(postViewHolder.mGallery.getContext())
                        .inflate(R.layout.view_gallery_item, null);

                final ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);

                ViewGroup.LayoutParams lp = img.getLayoutParams();
                lp.width = minWidth;
                lp.height = minWidth;
                img.setLayoutParams(lp);

                postViewHolder.mGallery.addView(view);
            }
        }

        // For type "a" the pager gets only the first photo plus the post id. Every other case gets
        // the whole list and null. A type "a" post with no photos takes the else branch with an
        // empty list.
        if (type.equals("a") && size == 1) {
            postViewHolder.mViewPager.setAdapter(new GalleryAdapter(activity, httpRequest, photoList.subList(0, 1), post.getPid()));
        } else {
            postViewHolder.mViewPager.setAdapter(new GalleryAdapter(activity, httpRequest, photoList, null));
        }


        // Hides the photo area when there are no photos. With one or more, the caption comes from
        // the first photo, except type "a", which has none.
        if (size == 0) {
            postViewHolder.photoList.setVisibility(View.GONE);
        } else if (size == 1) {
            postViewHolder.photoList.setVisibility(View.VISIBLE);

            Photo photo = photoList.get(0);
            if (type.equals("a")) {
                postViewHolder.note.setVisibility(View.GONE);
            } else {
                String place = photo.getPlace();
                String lable = photo.getLabel();
                String note = photo.getNote();
                StringBuilder sb = new StringBuilder();
                // The single-photo caption joins the non-blank place, label and note with spaces,
                // e.g. place "Park", label "Sun", no note gives "Park Sun ".
                if (place != null && !place.trim().isEmpty()) {
                    sb.append(place).append(" ");
                }

                if (lable != null && !lable.trim().isEmpty()) {
                    sb.append(lable).append(" ");
                }

                if (note != null && !note.trim().isEmpty()) {
                    sb.append(note);
                }

                String comment = sb.toString();
                if (comment.isEmpty()) {
                    postViewHolder.note.setVisibility(View.GONE);
                } else {
                    postViewHolder.note.setText(comment);
                    postViewHolder.note.setVisibility(View.VISIBLE);
                }
            }

        } else {
            // With several photos the caption starts from photo 0; onPageSelected replaces it as
            // pages change.
            postViewHolder.photoList.setVisibility(View.VISIBLE);
            Photo photo = photoList.get(0);
            if (type.equals("a")) {
                postViewHolder.note.setVisibility(View.GONE);
            } else {
                String place = photo.getPlace();
                String lable = photo.getLabel();
                String note = photo.getNote();
                StringBuilder sb = new StringBuilder();
                if (place != null && !place.trim().isEmpty()) {
                    sb.append(place).append(" ");
                }

                if (lable != null && !lable.trim().isEmpty()) {
                    sb.append(lable).append(" ");
                }

                if (note != null && !note.trim().isEmpty()) {
                    sb.append(note);
                }

                String comment = sb.toString();
                if (comment.isEmpty()) {
                    postViewHolder.note.setVisibility(View.GONE);
                } else {
                    postViewHolder.note.setText(comment);
                    postViewHolder.note.setVisibility(View.VISIBLE);
                }
            }
        }

        // toRight is a field of the adapter, not of this holder, so every bound post with more than
        // one photo shares it; thumbnail taps read the card's own pager for the current photo.
        if (size > 1) {
            // A new listener is added on every bind. recycle clears them, so only the current
            // post's listener reacts to page changes.
            postViewHolder.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int i) {
                    // Resets every thumbnail to white, then highlights the selected one. The
                    // thumbnail order matches the pager order because both come from photoList.
                    for (int j = 0; j < postViewHolder.mGallery.getChildCount(); j++) {
                        postViewHolder.mGallery.getChildAt(j).setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    postViewHolder.mGallery.getChildAt(i).setBackgroundColor(Color.parseColor("#4CBFA4"));

                    // Pages 0 to 3 reset the direction to right and pages 5 and up set it to left.
                    // Page 4 scrolls the strip one screen width or back to 0 and flips the flag,
                    // matching the thumbnail tap.
                    if (i < 4) {
                        toRight = true;
                    } else if (i == 4) {
                        if (toRight) {
                            toRight = false;
                            postViewHolder.scrollView.scrollTo(maxWidth, 0);
                        } else {
                            toRight = true;
                            postViewHolder.scrollView.scrollTo(0, 0);
                        }
                    } else {
                        toRight = false;
                    }

                    // Reads the photo from the post, not from the size-limited list, so index i
                    // must be a valid photo of this post.
                    Photo photo = post.getPhotos().get(i);
                    if (post.getType().equals("a")) {
                        postViewHolder.note.setVisibility(View.GONE);
                    } else {
                        String place = photo.getPlace();
                        String lable = photo.getLabel();
                        String note = photo.getNote();
                        StringBuilder sb = new StringBuilder();
                        if (place != null && !place.trim().isEmpty()) {
                            // The paged caption joins with dots instead of spaces, e.g. place
                            // "Park", label "Sun", no note gives "Park.Sun.".
                            sb.append(place).append(".");
                        }

                        if (lable != null && !lable.trim().isEmpty()) {
                            sb.append(lable).append(".");
                        }

                        if (note != null && !note.trim().isEmpty()) {
                            sb.append(note);
                        }

                        String comment = sb.toString();
                        if (comment.isEmpty()) {
                            postViewHolder.note.setVisibility(View.GONE);
                        } else {
                            postViewHolder.note.setText(comment);
                            postViewHolder.note.setVisibility(View.VISIBLE);
                        }
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Starts every multi-photo card on the first photo.
            postViewHolder.mViewPager.setCurrentItem(0);
        }

        // No photos hides both the pager and the strip; one photo hides only the strip. recycle
        // makes both visible again for the next bind.
        if (size == 0) {
            postViewHolder.mViewPager.setVisibility(View.GONE);
            postViewHolder.scrollView.setVisibility(View.GONE);
        } else if (size == 1) {
            postViewHolder.scrollView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return posts == null ? 0 : posts.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        RecycleHolder recycleHolder = (RecycleHolder) holder;
        recycleHolder.recycle();
    }

    /**
     * Builds an anchor whose href carries the encoded uid and whose text is the encoded username.
     * A null uid or username puts the text "null" in the markup.
     */
    private String wrap(String uid) {
        String username = userService.getUsername(uid);
        return "<a href=\"" + "link:/?uid=" + (uid == null ? null : TextUtils.htmlEncode(uid)) + "\">"
                + (username == null ? null : TextUtils.htmlEncode(username)) + "</a>";
    }

    private Spannable fromHtml(String html) {
        // Html.fromHtml returns a spanned builder, which is why the cast to Spannable works.
        // Images are resolved through imageGetter.
        Spannable s = (Spannable) Html.fromHtml(html, imageGetter, null);
        URLSpan[] urlSpans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            // Lays a span over each link that turns underlining off, so links look like plain text
            // but stay clickable.
            s.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(urlSpan), s.getSpanEnd(urlSpan), 0);
        }

        ImageSpan[] imageSpans = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan imageSpan : imageSpans) {
            // Adds a VerticalImageSpan with the same drawable over each image's range, so the
            // image is drawn by that class.
            s.setSpan(new VerticalImageSpan(imageSpan.getDrawable()), s.getSpanStart(imageSpan), s.getSpanEnd(imageSpan), 0);
        }

        return s;
    }

    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            // The source must be a decimal resource id; anything else throws NumberFormatException
            // while the HTML is parsed.
            int id = Integer.parseInt(source);
            Drawable d = activity.getResources().getDrawable(id);
            // An ImageSpan sizes itself from the drawable's bounds, so without them the image
            // would take no space.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };
}
