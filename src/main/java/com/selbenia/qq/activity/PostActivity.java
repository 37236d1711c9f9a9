/*
 * Shows one post, fetched by the "pid" intent extra, as a scrollable card with its sender, time
 * and place, text, photos, likers and comments. onCreate sends the request, and the success
 * callback builds the whole card and wires its buttons. Likes, comments and deletion are passed to
 * the index and home fragments, when they exist, through the PostChangeListener list built before
 * the request. Thumbnail taps and ViewPager page changes share currentPosition and toRight to keep
 * the highlighted thumbnail and the strip's scroll offset in step. The wrap and fromHtml helpers
 * turn user ids into clickable names inside the liker and comment text.
 */
package com.selbenia.qq.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.GalleryAdapter;
import com.selbenia.qq.adapter.PostViewHolder;
import com.selbenia.qq.fragment.HomeFragment;
import com.selbenia.qq.fragment.IndexFragment;
import com.selbenia.qq.listener.DialogOnClickListener;
import com.selbenia.qq.listener.LikeOnClickListener;
import com.selbenia.qq.listener.ListenerFactory;
import com.selbenia.qq.listener.PostChangeListener;
import com.selbenia.qq.listener.UserOnClickListener;
import com.selbenia.qq.model.Comment;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;
import com.selbenia.qq.utils.PathUtils;
import com.selbenia.qq.views.VerticalImageSpan;

import java.util.ArrayList;
import java.util.List;

public class PostActivity extends AppCompatActivity {

    /**
     * Log tag, used for the thumbnail size logs and the report action.
     */
    private String tag = PostActivity.class.getSimpleName();

    /**
     * Resolves user ids to usernames and user records for the avatar, the name row and wrap().
     */
    private UserService userService = ServiceFactory.create(UserService.class);

    /**
     * Index of the page the ViewPager shows, written by onPageSelected and read by thumbnail
     * clicks to tell whether the fifth thumbnail was tapped while already shown.
     */
    private int currentPosition; // 当前显示的图片

    // 是否移动到右边
    // 默认是true
    private boolean toRight = true;

    /**
     * Assigned only in the success callback, so it is null until the post has loaded.
     */
    private PostViewHolder viewHolder;

    /**
     * Screen width in pixels, passed to the view holder and used as the horizontal scroll target
     * when the strip shifts right.
     */
    private int maxWidth;

    /**
     * Thumbnail side length, one fifth of the screen width so five thumbnails fill a row; e.g.
     * 1080 px gives 216 px.
     */
    private int minWidth;

    /**
     * Current user's id, compared in wrap() so the viewer's own name is drawn as plain grey text
     * instead of a link.
     */
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is inflated by hand and kept as `view` so the callbacks can reach its
        // context and the back button.
        super.onCreate(savedInstanceState);
        final View view = getLayoutInflater().inflate(R.layout.activity_post, null);
        setContentView(view);
        // Receives exactly one child once the request completes: the "deleted" message on error,
        // or the scrolling card on success.
        final LinearLayout contentView = (LinearLayout) findViewById(R.id.rootview);
        App app = App.get();
        phone = app.getPhone();
        maxWidth = app.getScreenWitdh();
        minWidth = maxWidth / 5;
        // The extra must be present, because Guava's ImmutableMap.of throws NullPointerException
        // on a null value when the request is built.
        String pid = this.getIntent().getStringExtra("pid");
        final HttpRequest httpRequest = new HttpRequest(this);
        // Local copy captured by the callbacks for the "already liked" check and the owner check
        // in the more dialog.
        final String phone = app.getPhone();
        // Listeners told about deletes, likes and comments made here; ListenerFactory may return
        // null for a fragment that is not registered, and such fragments are skipped.
        final List<PostChangeListener> postChangeListeners = new ArrayList<>();
        IndexFragment indexFragment = ListenerFactory.get(IndexFragment.class);
        HomeFragment homeFragment = ListenerFactory.get(HomeFragment.class);
        if (indexFragment != null) {
            postChangeListeners.add(indexFragment);
        }
        if (homeFragment != null) {
            postChangeListeners.add(homeFragment);
        }
        // Nothing below is built until this request answers, so every view of the post is created
        // inside the callbacks.
        httpRequest.post(App.HOST + "/post/get",
                ImmutableMap.of("pid", pid), new ObjectListener<Post>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any request error a centred grey text, padded 128 px from the top, is
                        // shown instead of the card.
                        TextView v = new TextView(view.getContext());
                        v.setText("内容已经删除");
                        v.setPadding(0, 128, 0, 0);
                        v.setTextColor(Color.GRAY);
                        v.setGravity(Gravity.CENTER);
                        contentView.addView(v);
                    }

                    @Override
                    public void onResponse(final Post post) {
                        final String type = post.getType();
                        // The card layout is wrapped in a new ScrollView so a long post with many
                        // comments can scroll inside the root layout.
                        View rootView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_card_post, null);
                        ScrollView scrollView = new ScrollView(view.getContext());
                        scrollView.addView(rootView);
                        contentView.addView(scrollView);
                        viewHolder = new PostViewHolder(rootView, maxWidth);
                        // Only a sender whose user record has state 2 gets the stored avatar; any
                        // other state shows the default avatar.
                        if (userService.get(post.getSender()).getState() == 2) {
                            viewHolder.avatar.setImageBitmap(ImageUtils.readAvatar(post.getSender()));
                        } else {
                            viewHolder.avatar.setImageBitmap(ImageUtils.getDefaultAvatar());
                        }
                        viewHolder.avatar.setOnClickListener(new UserOnClickListener(PostActivity.this, post.getSender()));
                        viewHolder.username.setText(userService.getUsername(post.getSender()));
                        viewHolder.username.setOnClickListener(new UserOnClickListener(PostActivity.this, post.getSender()));
                        // Publication line is the formatted time plus two spaces and the place,
                        // e.g. "<time>  Park"; the place part is left out when it is null.
                        StringBuilder sb = new StringBuilder();
                        sb.append(DateUtils.toString(post.getTime()));
                        if (post.getPlace() != null) {
                            sb.append("  ");
                            sb.append(post.getPlace());
                        }
                        viewHolder.publication.setText(sb);
                        // For type "a" the text view is filled later from a photo note rather than
                        // from the post content.
                        if (!type.equals("a")) {
                            String content = post.getContent();
                            // Blank or whitespace-only content hides the text view instead of
                            // leaving an empty row.
                            if (content == null || content.trim().length() == 0) {
                                viewHolder.content.setVisibility(View.GONE);
                            } else {
                                viewHolder.content.setText(content);
                            }
                        }
                        // The more button opens a bottom dialog stretched to the display width,
                        // with scope, delete, report and cancel entries.
                        viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final Dialog dialog = new Dialog(v.getContext(), R.style.Transparent2);
                                dialog.setContentView(R.layout.view_post_more);
                                dialog.setCanceledOnTouchOutside(true);
                                Window dialogWindow = dialog.getWindow();
                                WindowManager m = dialogWindow.getWindowManager();
                                WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                                p.width = m.getDefaultDisplay().getWidth(); //宽度
                                dialog.getWindow().setAttributes(p); //设置生效
                                TextView scopeTextView = (TextView) dialog.findViewById(R.id.scope);
                                final TextView delete = (TextView) dialog.findViewById(R.id.delete);
                                TextView report = (TextView) dialog.findViewById(R.id.report);
                                TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
                                cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                    }
                                });
                                // Delete calls /post/cancel; only in the success callback are the
                                // listeners told, the dialog dismissed and the activity finished.
                                delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        httpRequest.post(App.HOST + "/post/cancel", ImmutableMap.of("pid", post.getPid()), new ObjectListener<Void>() {
                                            @Override
                                            public void onResponse(Void nothing) {
                                                for (PostChangeListener postChangeListener : postChangeListeners) {
                                                    postChangeListener.delete(post);
                                                }
                                                dialog.dismiss();
                                                finish();
                                            }
                                        });
                                    }
                                });
                                // The sender sees the scope entry, which opens RecipientActivity
                                // for this post and hides report; anyone else sees report, which
                                // logs and closes the dialog, with scope hidden.
                                if (phone.equals(post.getSender())) {
                                    scopeTextView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent(PostActivity.this, RecipientActivity.class);
                                            intent.putExtra("pid", pid);
                                            dialog.dismiss();
                                            startActivity(intent);
                                        }
                                    });
                                    report.setVisibility(View.GONE);
                                } else {
                                    scopeTextView.setVisibility(View.GONE);
                                    report.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Log.d(tag, "举报");
                                            dialog.cancel();
                                        }
                                    });
                                }
                                dialog.show();
                            }
                        });
                        // Add-comment gets the same holder, request object, post and listener list
                        // as the like button so it can update the card and the fragments.
                        viewHolder.addCommentButton.setOnClickListener(new DialogOnClickListener(PostActivity.this, viewHolder, httpRequest, post, postChangeListeners));
                        // Only the label is switched when the viewer is already among the likers;
                        // the like listener receives the post and phone to handle the toggle
                        // itself.
                        if (post.getLikers().contains(phone)) {
                            viewHolder.likeTextVew.setText("已赞");
                        }
                        viewHolder.likeCommentButton.setOnClickListener(new LikeOnClickListener(PostActivity.this, viewHolder, httpRequest, phone, post, postChangeListeners));
                        // The liker row is visible only when there is at least one liker.
                        if (post.getLikers().size() > 0) {
                            viewHolder.likeHolder.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.likeHolder.setVisibility(View.GONE);
                        }

                        // The liker line starts with an inline image whose src is read as a
                        // drawable resource id by imageGetter, followed by each liker's wrapped
                        // name, each preceded by one space.
                        StringBuilder htmlStringBuilder = new StringBuilder();
                        htmlStringBuilder.append("<img src=\"2130837711\"/>");
                        for (String f : post.getLikers()) {
                            htmlStringBuilder.append(" ");
                            htmlStringBuilder.append(wrap(f));
                        }
                        htmlStringBuilder.append(" ");
                        viewHolder.likerList.setText(fromHtml(htmlStringBuilder.toString()));
                        // LinkMovementMethod is needed for the anchors produced by wrap() to react
                        // to taps.
                        viewHolder.likerList.setMovementMethod(LinkMovementMethod.getInstance());

                        // Each comment becomes its own row, tagged with the comment's cid, added
                        // to the comment list in server order.
                        for (Comment comment : post.getComments()) {
                            View.OnClickListener listener = new DialogOnClickListener(PostActivity.this, viewHolder, httpRequest, post, comment, postChangeListeners);
                            View commentView = LayoutInflater.from(PostActivity.this).inflate(R.layout.view_comment_list, null);
                            commentView.setTag(comment.getCid());
                            viewHolder.commentList.addView(commentView);
                            TextView v = (TextView) commentView.findViewById(R.id.comment);
                            // Row text is "Sender: text", or "Sender 回复 Recipient: text" when
                            // there is a recipient; names go through wrap() and the text is
                            // HTML-escaped so markup typed in a comment shows literally.
                            StringBuilder commentBuilder = new StringBuilder();
                            commentBuilder.append(wrap(comment.getSender()));
                            if (comment.getRecipient() != null) {
                                commentBuilder.append(" 回复 ");
                                commentBuilder.append(wrap(comment.getRecipient()));
                            }
                            commentBuilder.append(": ");
                            String commentContent = comment.getContent();
                            commentBuilder.append(commentContent == null ? null : TextUtils.htmlEncode(commentContent));
                            v.setText(fromHtml(commentBuilder.toString()));
                            v.setMovementMethod(LinkMovementMethod.getInstance());
                            // The text and its row share one listener, so a tap on a link-free
                            // part of the text and a tap on the row's padding act the same.
                            v.setOnClickListener(listener);
                            commentView.setOnClickListener(listener);
                        }

                        // 加载默认小图
                        List<Photo> photoList = post.getPhotos();
                        // Photo count drives the layout: 0 hides all photo views, 1 shows only the
                        // pager, 2 or more also builds the thumbnail strip.
                        final int size = photoList.size();

                        for (int i = 0; i < size; i++) {
                            final int k = i;
                            // This pid is the photo's id; it shadows the post id only inside the
                            // loop, so cache keys and thumbnail URLs use the photo.
                            String pid = photoList.get(i).getPid();

                            // Thumbnails are built only when there is more than one photo, so
                            // child i of mGallery is photo i; onPageSelected relies on that when
                            // it highlights getChildAt(position).
                            if (size > 1) {
                                View galleryView = LayoutInflater.from(viewHolder.mGallery.getContext()).inflate(R.layout.view_gallery_item, null);
                                final ImageView img = (ImageView) galleryView.findViewById(R.id.id_index_gallery_item_image);
                                ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
                                layoutParams.width = minWidth;
                                layoutParams.height = minWidth;
                                img.setLayoutParams(layoutParams);
                                // The locally saved thumbnail is used first; the network is asked
                                // only when nothing is stored for this photo id.
                                Bitmap minBitmap = ImageUtils.readMin(pid);
                                if (minBitmap == null) {
                                    httpRequest.loadImage(App.IMAGE_HOST + "/min/" + PathUtils.to(pid) + "/" + pid, new ObjectListener<Bitmap>() {
                                        @Override
                                        public void onResponse(Bitmap response) {
                                            Log.d(tag, "小图片" + response.getByteCount() / 1024 + "KB");
                                            // A downloaded thumbnail wider than minWidth is
                                            // cropped and scaled to a minWidth square; e.g. with
                                            // minWidth 216 a 400 px-wide image becomes 216×216,
                                            // while a 200 px-wide one is kept as it is.
                                            if (response.getWidth() > minWidth) {
                                                response = ThumbnailUtils.extractThumbnail(response, minWidth, minWidth);
                                                Log.d(tag, "缩放后" + response.getByteCount() / 1024 + "KB 宽");
                                            }
                                            img.setImageBitmap(response);
                                            // The possibly scaled bitmap is saved, so the next
                                            // visit takes the cached branch.
                                            ImageUtils.saveMin(response, pid);
                                        }

                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // A failed download shows the placeholder thumbnail
                                            // and saves nothing, so the download is attempted
                                            // again next time.
                                            img.setImageBitmap(ImageUtils.getNullMin());
                                        }
                                    });
                                } else {
                                    img.setImageBitmap(minBitmap);
                                }
                                // The index is captured in k because the loop variable i cannot be
                                // used inside the click listener.
                                galleryView.setTag(k);
                                galleryView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Tapping the fifth thumbnail (index 4) while it is
                                        // already the current page flips the strip between its
                                        // start and maxWidth; any other tap only moves the pager,
                                        // whose page change listener then handles highlight and
                                        // scroll.
                                        if (currentPosition == k && k == 4) {
                                            if (toRight) {
                                                toRight = false;
                                                viewHolder.scrollView.scrollTo(maxWidth, 0);
                                            } else {
                                                toRight = true;
                                                viewHolder.scrollView.scrollTo(0, 0);
                                            }
                                        } else {
                                            viewHolder.mViewPager.setCurrentItem(k);
                                        }
                                    }
                                });
                                viewHolder.mGallery.addView(galleryView);
                            }
                        }
                        // With 6 to 8 photos the strip is padded with empty cells up to 9; e.g. 7
                        // photos add 2 cells. The padding cells come after the real thumbnails and
                        // get no click listener.
                        if (size > 5 && size < 9) {
                            int count = 9 - size;
                            for (int i = 0; i < count; i++) {
                                View item = LayoutInflater.from(viewHolder.mGallery.getContext()).inflate(R.layout.view_gallery_item, null);
                                final ImageView img = (ImageView) item.findViewById(R.id.id_index_gallery_item_image);
                                ViewGroup.LayoutParams layoutParams = img.getLayoutParams();
                                layoutParams.width = minWidth;
                                layoutParams.height = minWidth;
                                img.setLayoutParams(layoutParams);
                                viewHolder.mGallery.addView(item);
                            }
                        }
                        // The adapter is set even with no photos; the pager is hidden further down
                        // in that case.
                        viewHolder.mViewPager.setAdapter(new GalleryAdapter(PostActivity.this, httpRequest, photoList, null));

                        // For one photo the caption is built here; with two or more, the same
                        // caption is also recomputed by onPageSelected(0) further down.
                        if (size == 0) {
                            viewHolder.photoList.setVisibility(View.GONE);
                        } else if (size == 1) {
                            viewHolder.photoList.setVisibility(View.VISIBLE);
                            Photo photo = photoList.get(0);
                            String note = photo.getNote();
                            // For type "a" the note replaces the post text and the caption is
                            // hidden.
                            if (type.equals("a")) {
                                viewHolder.note.setVisibility(View.GONE);
                                viewHolder.content.setText(note);
                            } else {
                                String place = photo.getPlace();
                                String label = photo.getLabel();
                                // Caption joins place, label and note with no separator, skipping
                                // null or blank parts; e.g. place "Park", blank label and note
                                // "Sunny" give "ParkSunny", and all three blank hide the caption.
                                StringBuilder photoBuilder = new StringBuilder();
                                if (place != null && !place.trim().isEmpty()) {
                                    photoBuilder.append(place);
                                }
                                if (label != null && !label.trim().isEmpty()) {
                                    photoBuilder.append(label);
                                }
                                if (note != null && !note.trim().isEmpty()) {
                                    photoBuilder.append(note);
                                }
                                String str = photoBuilder.toString();
                                if (str.isEmpty()) {
                                    viewHolder.note.setVisibility(View.GONE);
                                } else {
                                    viewHolder.note.setText(str);
                                    viewHolder.note.setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (size > 0) {
                            Photo photo = photoList.get(0);
                            String note = photo.getNote();
                            if (type.equals("a")) {
                                viewHolder.note.setVisibility(View.GONE);
                                viewHolder.content.setText(note);
                            } else {
                                String place = photo.getPlace();
                                String label = photo.getLabel();
                                StringBuilder photoBuilder = new StringBuilder();
                                if (place != null && !place.trim().isEmpty()) {
                                    photoBuilder.append(place);
                                }
                                if (label != null && !label.trim().isEmpty()) {
                                    photoBuilder.append(label);
                                }
                                if (note != null && !note.trim().isEmpty()) {
                                    photoBuilder.append(note);
                                }
                                String str = photoBuilder.toString();
                                if (str.isEmpty()) {
                                    viewHolder.note.setVisibility(View.GONE);
                                } else {
                                    viewHolder.note.setText(str);
                                    viewHolder.note.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if (size > 1) {
                            // Registered only when the thumbnail strip exists, because
                            // onPageSelected indexes into mGallery's children.
                            ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                }

                                @Override
                                public void onPageSelected(int position) {
                                    currentPosition = position;
                                    // Every cell, padding cells included, is reset to white before
                                    // the selected thumbnail is tinted.
                                    for (int i = 0; i < viewHolder.mGallery.getChildCount(); i++) {
                                        viewHolder.mGallery.getChildAt(i).setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    }
                                    viewHolder.mGallery.getChildAt(position).setBackgroundColor(Color.parseColor("#4CBFA4"));
                                    // toRight tracks which way the strip should shift next: pages
                                    // 0–3 set it true and pages 5 and up set it false; arriving at
                                    // page 4 scrolls by maxWidth and clears it when true, or
                                    // scrolls back to 0 and sets it when false. E.g. 3 to 4
                                    // scrolls right, and 5 to 4 scrolls back to the start.
                                    if (position < 4) {
                                        toRight = true;
                                    } else if (position == 4) {
                                        if (toRight) {
                                            toRight = false;
                                            viewHolder.scrollView.scrollTo(maxWidth, 0);
                                        } else {
                                            toRight = true;
                                            viewHolder.scrollView.scrollTo(0, 0);
                                        }
                                    } else {
                                        toRight = false;
                                    }
                                    // The caption follows the selected photo, with the same rules
                                    // as the first-photo caption above, so swiping updates the
                                    // text or caption.
                                    Photo photo = post.getPhotos().get(position);
                                    String note = photo.getNote();
                                    if (post.getType().equals("a")) {
                                        viewHolder.note.setVisibility(View.GONE);
                                        viewHolder.content.setText(note);
                                    } else {
                                        String place = photo.getPlace();
                                        String label = photo.getLabel();
                                        StringBuilder photoBuilder = new StringBuilder();
                                        if (place != null && !place.trim().isEmpty()) {
                                            photoBuilder.append(place);
                                        }
                                        if (label != null && !label.trim().isEmpty()) {
                                            photoBuilder.append(label);
                                        }
                                        if (note != null && !note.trim().isEmpty()) {
                                            photoBuilder.append(note);
                                        }
                                        String str = photoBuilder.toString();
                                        if (str.isEmpty()) {
                                            viewHolder.note.setVisibility(View.GONE);
                                        } else {
                                            viewHolder.note.setText(str);
                                            viewHolder.note.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                }
                            };
                            viewHolder.mViewPager.addOnPageChangeListener(pageListener);
                            // The pager is already on page 0, so this call selects no page; the
                            // first highlight and note are applied by calling onPageSelected.
                            viewHolder.mViewPager.setCurrentItem(0);
                            pageListener.onPageSelected(0);
                        }
                        // No photos hides the pager and the horizontally scrolled container; a
                        // single photo hides only that container and keeps the pager.
                        if (size == 0) {
                            viewHolder.mViewPager.setVisibility(View.GONE);
                            viewHolder.scrollView.setVisibility(View.GONE);
                        } else if (size == 1) {
                            viewHolder.scrollView.setVisibility(View.GONE);
                        }
                    }
                });
        // The back button is wired at once, so it works while the request is pending and after an
        // error.
        View backButton = view.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PostActivity.this.finish();
            }
        });
    }

    /**
     * Builds the HTML for one user name from a user id. The viewer's own id gives a grey font tag;
     * any other id gives an anchor with href "link:/?uid=<escaped id>". The username and id are
     * HTML-escaped so they cannot inject markup into the line.
     */
    private String wrap(String uid) {
        String username = userService.getUsername(uid);
        String name = username == null ? null : TextUtils.htmlEncode(username);
        return uid.equals(phone)
                ? "<font color=\"#5D5D5D\">" + name + "</font>"
                : "<a href=\"link:/?uid=" + TextUtils.htmlEncode(uid) + "\">" + name + "</a>";
    }

    /**
     * Parses the HTML with imageGetter for img tags, then adds spans over the existing ones: over
     * each link's range, one whose draw-state hook turns the underline off; over each image's
     * range, a VerticalImageSpan built with the same drawable.
     */
    private Spannable fromHtml(String html) {
        // The cast assumes Html.fromHtml returns a Spannable object, which lets the extra spans be
        // added in place.
        Spannable s = (Spannable) Html.fromHtml(html, imageGetter, null);
        URLSpan[] urls = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : urls) {
            s.setSpan(new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setUnderlineText(false);
                }
            }, s.getSpanStart(span), s.getSpanEnd(span), 0);
        }

        ImageSpan[] imageSpans = s.getSpans(0, s.length(), ImageSpan.class);
        for (ImageSpan span : imageSpans) {
            s.setSpan(new VerticalImageSpan(span.getDrawable()), s.getSpanStart(span), s.getSpanEnd(span), 0);
        }

        return s;
    }

    /**
     * Resolves an img src to a drawable. The src must be a decimal resource id, because
     * Integer.parseInt throws NumberFormatException for anything else. The bounds are set to the
     * drawable's intrinsic size so it is drawn at its natural size inside the text.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        @Override
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable d = getResources().getDrawable(id);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

}
