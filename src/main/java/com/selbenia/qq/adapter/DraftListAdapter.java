/*
 * Shows saved draft posts in a RecyclerView as cards, each with a type label, a time, the text, a
 * full-width photo pager and, when there are several photos, a strip of thumbnails tied to the
 * pager. Each card's buttons delete the draft, reopen it in SendActivity for editing, or publish
 * it to the server and then delete it locally. Photos are read from draft files by photo id, with
 * ".max" files for pager pages and ".min" files for thumbnails. Tapping a thumbnail moves the
 * pager, and a page change highlights its thumbnail, may scroll the strip and rebuilds the
 * caption. The toRight flag is one field shared by all cards.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.activity.SendActivity;
import com.selbenia.qq.model.Photo;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.model.Post;
import com.selbenia.qq.model.User;
import com.selbenia.qq.service.DraftService;
import com.selbenia.qq.service.FileService;
import com.selbenia.qq.service.ServiceFactory;
import com.selbenia.qq.service.UserService;
import com.selbenia.qq.utils.DateUtils;
import com.selbenia.qq.utils.FileUtiles;
import com.selbenia.qq.utils.HttpRequest;
import com.selbenia.qq.utils.ImageUtils;
import com.selbenia.qq.utils.ObjectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DraftListAdapter extends RecyclerView.Adapter {

    private String TAG = "DraftListAdapter";

    private List<Post> posts;

    private DraftService draftService;

    private App app;

    /**
     * maxWidth is the screen width in pixels and minWidth a fifth of it, the side of each square
     * thumbnail; e.g. a 1080 px screen gives 216 px tiles, so five fit across.
     */
    private int maxWidth, minWidth;

    /**
     * Shared by every card and changed both by thumbnail taps and by page changes; when true,
     * reaching the fifth photo scrolls the strip to its end, otherwise back to its start.
     */
    private boolean toRight = true;

    /**
     * Used to start SendActivity for a result, so the result returns to this activity; context is
     * used for toasts and intents.
     */
    private Activity activity;

    private Context context;

    public DraftListAdapter(List<Post> posts, Activity activity, Context context) {

        this.posts = posts;
        app = App.get();
        //屏幕宽度
        maxWidth = app.getScreenWitdh();
        //自适应至多显示5个图片
        minWidth = maxWidth / 5;
        // Used both by the delete button and after a successful publish to remove the draft by its
        // post id.
        draftService = ServiceFactory.create(DraftService.class);
        this.activity = activity;
        this.context = context;

    }

    /**
     * Every card comes from view_card_draft; the screen width goes to the holder, which uses it as
     * the pager height.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_draft, parent, false);
        return new DraftViewHolder(view, maxWidth);
    }

    /**
     * Holders are reused, so every view, listener and visibility is set again on each bind rather
     * than only when it differs from the default.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DraftViewHolder draftViewHolder = (DraftViewHolder) holder;
        final Post post = posts.get(position);


        String type = post.getType();
        // Maps one-letter type codes to display labels; any other code, such as "a", is shown as
        // it stands, and a null type throws here.
        if (type.equals("b"))
            type = "分享";
        else if (type.equals("d"))
            type = "美食";
        else if (type.equals("e"))
            type = "风景";
        else if (type.equals("f"))
            type = "亲子";

        draftViewHolder.type.setText(type);
        draftViewHolder.time.setText(DateUtils.toString(post.getTime()));
        draftViewHolder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the draft from draftService by post id, then rebinds every row from the
                // posts list held by this adapter.
                draftService.delete(post.getPid());
                notifyDataSetChanged();
            }
        });

        //编辑
        draftViewHolder.edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This path is built on its own and is not FileUtiles.DRAFTPATH, which the
                // thumbnail and pager reads below use; e.g. photo id "p1" gives
                // ".../quanquan/photos/draft/p1.raw".
                String DRAFT_PATH = Environment.getExternalStorageDirectory() + "/quanquan/photos/draft/";

                List<PhotoModel> photoModelList = new ArrayList<>();
                // Each Photo becomes a PhotoModel so the list can go into the intent as
                // Parcelables; numbers become strings by concatenation, e.g. latitude 31.2 becomes
                // "31.2". getPhotos() must not be null here.
                for (Photo photo : post.getPhotos()) {
                    PhotoModel pm = new PhotoModel();
                    pm.setAltitude(photo.getAltitude() + "");
                    pm.setPid(photo.getPid());
                    pm.setLabel(photo.getLabel());
                    pm.setLogitude(photo.getLongitude() + "");
                    pm.setPlace(photo.getPlace());
                    pm.setCutPhotoPath(DRAFT_PATH + photo.getPid() + ".raw");
                    pm.setLatitude(photo.getLatitude() + "");
                    pm.setNote(photo.getNote());
                    pm.setTime(photo.getTime());
                    photoModelList.add(pm);
                }

                List<String> recipientList = new ArrayList<>();
                // Copied into an ArrayList because putStringArrayListExtra needs one; the casts
                // below succeed only because both lists are built as ArrayList.
                for (String phone : post.getRecipients()) {
                    recipientList.add(phone);
                }

                Intent intent = new Intent(context, SendActivity.class);
                intent.putExtra("type", post.getType());
                intent.putParcelableArrayListExtra("photoModelList", (ArrayList<PhotoModel>) photoModelList);
                intent.putExtra("content", post.getContent());
                intent.putExtra("isFromDraft", true);
                intent.putStringArrayListExtra("recipientList", (ArrayList<String>) recipientList);
                intent.putExtra("pid", post.getPid());
                // Request code 1; the result goes back to the activity, not to this adapter.
                activity.startActivityForResult(intent, 1);
            }
        });

        //发布
        draftViewHolder.send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local type is the raw code, not the display label above, and is what the
                // server receives. Food, scenery and family types need a photo: with none, a toast
                // is shown and nothing is sent.
                String type = post.getType();
                if (type.equals("d") || type.equals("f") || type.equals("e")) {
                    if (post.getPhotos() == null || post.getPhotos().size() < 1) {
                        Toast.makeText(context, "至少发布一张图片", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // "t" marks a text-only post and "i" one with photos; the choice also decides
                // whether the commit request follows a successful send.
                String mime;
                if (post.getPhotos() == null || post.getPhotos().size() < 1) {
                    mime = "t";
                } else {
                    mime = "i";
                }

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("type", type);
                params.put("mime", mime);
                params.put("content", post.getContent());
                // Recipients are sent as an array, so a null list throws before the request goes
                // out. A draft saved in "everyone" mode has none: it goes to every known user.
                Set<String> recipients = new HashSet<>(post.getRecipients());
                if (recipients.isEmpty())
                    for (User user : ServiceFactory.create(UserService.class).list())
                        recipients.add(user.getId());
                params.put("recipients", recipients.toArray(new String[recipients.size()]));
                params.put("photos", post.getPhotos());
                params.put("place", post.getPlace());
                HttpRequest request = new HttpRequest(context);
                request.post(App.HOST + "/post/send", params,
                        new ObjectListener<Post>() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                super.onErrorResponse(error);
                                Toast.makeText(context, "通讯失败，请稍后再试", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onResponse(Post response) {
                                // Only text-only posts get a second request that commits the
                                // returned pid, and its reply is ignored.
                                if (mime.equals("t"))
                                    request.post(App.HOST + "/post/commit", ImmutableMap.of("pid", response.getPid()), new ObjectListener<Void>() {
                                        @Override
                                        public void onResponse(Void response) {
                                        }
                                    });
                                FileService fileService = ServiceFactory.create(FileService.class);
                                // Pairs server photo ids with draft photo ids by position under
                                // the new post id, so the server must return photos in the draft's
                                // order and no more of them than the draft has, or get(i) throws.
                                for (int i = 0; i < response.getPhotos().size(); i++) {
                                    fileService.put(response.getPid(), post.getPhotos().get(i).getPid(),
                                            response.getPhotos().get(i).getPid());
                                }
                                // A positive coin count gets a toast naming the amount; zero or
                                // less gets the plain success toast.
                                if (response.getCoin() > 0)
                                    Toast.makeText(context, "恭喜您，今天第一次发布高质量内容获得金币" + response.getCoin(), Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show();
                                // The draft is deleted only after a successful response; on an
                                // error it stays in the list.
                                draftService.delete(post.getPid());
                                notifyDataSetChanged();
                            }
                        });

            }
        });

        //判断item中的Content内容是否为空
        String content = post.getContent();
        // Whitespace-only text counts as empty, e.g. "   " hides the content view.
        if (null == content || content.trim().length() == 0) {
            draftViewHolder.content.setVisibility(View.GONE);
        } else {
            draftViewHolder.content.setText(content);
            draftViewHolder.content.setVisibility(View.VISIBLE);
        }

        //图片List
        List<Photo> photoList = post.getPhotos();
        // The photo list must not be null; its size decides the strip, padding, pager count,
        // caption and which views are shown.
        final int size = photoList.size();
        //图片
        Log.e(TAG, photoList.size() + "图片");
        // A reused card still holds the strip of the draft it showed before.
        draftViewHolder.mGallery.removeAllViews();
        for (int i = 0; i < size; ++i) {
            String pid = photoList.get(i).getPid();

            Log.e(TAG, pid + "图片");
            /**
             * 这里需要添加显示图片，因为这里显示的仅仅只是几张图片，所以需要显示局部视图
             * 点击局部视图，然后局部视图高亮，设置viewPager显示对应的调用选择
             *
             *
             */
            if (size > 1) {
                // Thumbnails are made only when there is more than one photo, so a single-photo
                // card has an empty strip.
                View view = LayoutInflater.from(draftViewHolder.mGallery.getContext()).inflate(R.layout.view_gallery_item, null);
                ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                ViewGroup.LayoutParams lp = img.getLayoutParams();
                lp.width = minWidth;
                lp.height = minWidth;
                img.setLayoutParams(lp);
                // Reads the small thumbnail file, DRAFTPATH plus photo id plus ".min", once per
                // bind.
                Bitmap minBitmap = ImageUtils.read(FileUtiles.DRAFTPATH + pid + ".min");
                img.setImageBitmap(minBitmap);
                view.setTag(i);
                final int index = i;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the fifth thumbnail (index 4) while the pager already shows it
                        // flips the strip between its end and its start through toRight; any other
                        // tap moves the pager, whose page listener then does the highlighting.
                        if (draftViewHolder.mViewPager.getCurrentItem() == index && index == 4) {
                            if (toRight) {
                                toRight = false;
                                //4代表viewpager中的位置，maxwidth代表4之后剩余的不完全显示的长度
                                draftViewHolder.scrollView.scrollTo(maxWidth, 0);
                            } else {
                                toRight = true;
                                draftViewHolder.scrollView.scrollTo(0, 0);
                            }
                        } else {
                            draftViewHolder.mViewPager.setCurrentItem(index);
                        }
                    }
                });
                //将view添加至视图中
                draftViewHolder.mGallery.addView(view);
            }
        }
        //填几个空的view
        if (size > 5 && size < 9) {
            // With 6 to 8 photos, blank tiles fill the strip up to 9; e.g. 7 photos add 2. The
            // blanks have no image or click listener and come after the photo tiles.
            for (int i = 0; i < 9 - size; i++) {
                View view = LayoutInflater.from(draftViewHolder.mGallery.getContext()).inflate(R.layout.view_gallery_item, null);
                ImageView img = (ImageView) view.findViewById(R.id.id_index_gallery_item_image);
                ViewGroup.LayoutParams lp = img.getLayoutParams();
                lp.width = minWidth;
                lp.height = minWidth;
                img.setLayoutParams(lp);
                draftViewHolder.mGallery.addView(view);
            }
        }

        //设置viewpager中的数据
        draftViewHolder.mViewPager.setAdapter(new PagerAdapter() {
            // A new pager adapter is made on every bind, with one page per photo.
            @Override
            public int getCount() {
                return size;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the ImageView itself as the page key, so a page matches
                // its key by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {

                // The full ".max" file is read only when the pager creates a page, so only pages
                // near the current one hold bitmaps.
                String pid = post.getPhotos().get(position).getPid();
                ImageView imageView = new ImageView(app);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                //设置图片背景颜色
                imageView.setBackgroundColor(0xffeeeeee);
                Bitmap bitmap = ImageUtils.read(FileUtiles.DRAFTPATH + pid + ".max");
                imageView.setImageBitmap(bitmap);
                container.addView(imageView, 0);
                //将该view返回，然后会将该View缓存在内存中，若不写
                //则不会显示图片
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position,
                                    Object object) {
                // Drops the page the pager released; System.gc only asks the runtime to collect
                // and guarantees nothing.
                container.removeView((ImageView) object);
                //清除缓存的数据
                System.gc();
            }
        });
        //设置默认
        if (size == 0) {
            // No photos: the whole photo container is hidden and no caption is built.
            draftViewHolder.photoList.setVisibility(View.GONE);
        } else if (size == 1) {
            draftViewHolder.photoList.setVisibility(View.VISIBLE);
            // The caption joins place, label and note, each only when not blank, with spaces; e.g.
            // place "Park", a blank label and note "Sunny" give "Park Sunny". An empty caption
            // hides the note view.
            Photo photo = photoList.get(0);
            String place = photo.getPlace();
            String label = photo.getLabel();
            String note = photo.getNote();
            StringBuilder sb = new StringBuilder();
            if (place != null && !place.trim().isEmpty()) {
                sb.append(place);
                sb.append(" ");
            }
            if (label != null && !label.trim().isEmpty()) {
                sb.append(label);
                sb.append(" ");
            }
            if (note != null && !note.trim().isEmpty()) {
                sb.append(note);
            }
            String comment = sb.toString();
            if (comment.isEmpty()) {
                draftViewHolder.note.setVisibility(View.GONE);
            } else {
                draftViewHolder.note.setText(comment);
                draftViewHolder.note.setVisibility(View.VISIBLE);
            }

        } else {
            // Several photos: the first photo's caption is shown at first; page changes later
            // rebuild it with "." between parts.
            draftViewHolder.photoList.setVisibility(View.VISIBLE);
            Photo photo = photoList.get(0);
            String place = photo.getPlace();
            String label = photo.getLabel();
            String note = photo.getNote();
            StringBuilder sb = new StringBuilder();
            if (place != null && !place.trim().isEmpty()) {
                sb.append(place);
                sb.append(" ");
            }
            if (label != null && !label.trim().isEmpty()) {
                sb.append(label);
                sb.append(" ");
            }
            if (note != null && !note.trim().isEmpty()) {
                sb.append(note);
            }
            String comment = sb.toString();
            if (comment.isEmpty()) {
                draftViewHolder.note.setVisibility(View.GONE);
            } else {
                draftViewHolder.note.setText(comment);
                draftViewHolder.note.setVisibility(View.VISIBLE);
            }
        }

        // Listeners added for the draft a reused card showed before would act on that draft.
        draftViewHolder.mViewPager.clearOnPageChangeListeners();
        // The page listener, and with it the highlighting, strip scrolling and per-page captions,
        // is attached only when there is more than one photo.
        if (size > 1) {
            //设置监听事件
            draftViewHolder.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                //页面切换滑动事件
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                //页面切换时调用
                @Override
                public void onPageSelected(int i) {
                    //页面切换时，下方的缩略图背景切换
                    for (int j = 0; j < draftViewHolder.mGallery.getChildCount(); j++) {
                        // Every strip child, blank fillers included, is reset to white before the
                        // selected tile is coloured; fillers sit after the photo tiles, so index i
                        // is always a photo tile.
                        draftViewHolder.mGallery.getChildAt(j).setBackgroundColor(Color.parseColor("#FFFFFF"));
                    }
                    draftViewHolder.mGallery.getChildAt(i).setBackgroundColor(Color.parseColor("#4CBFA4"));

                    // Pages 0 to 3 set toRight, page 5 and above clear it, and page 4 toggles.
                    // Trace: select 3 (true), select 4 (scroll to the end, which
                    // HorizontalScrollView clamps to its range, now false), select 5 (false), back
                    // to 4 (scroll to 0, now true).
                    if (i < 4) {
                        toRight = true;
                    } else if (i == 4) {
                        if (toRight) {
                            toRight = false;
                            draftViewHolder.scrollView.scrollTo(maxWidth, 0);
                        } else {
                            toRight = true;
                            draftViewHolder.scrollView.scrollTo(0, 0);
                        }
                    } else {
                        toRight = false;
                    }
                    Photo photo = post.getPhotos().get(i);
                    // Type "a" hides the caption on page change; other types join the parts with
                    // ".", e.g. "Park.Food.Sunny".
                    if (post.getType().equals("a")) {
                        draftViewHolder.note.setVisibility(View.GONE);
                    } else {
                        String place = photo.getPlace();
                        String lable = photo.getLabel();
                        String note = photo.getNote();
                        StringBuilder sb = new StringBuilder();
                        if (place != null && !place.trim().isEmpty()) {
                            sb.append(place);
                            sb.append(".");
                        }
                        if (lable != null && !lable.trim().isEmpty()) {
                            sb.append(lable);
                            sb.append(".");
                        }
                        if (note != null && !note.trim().isEmpty()) {
                            sb.append(note);
                        }
                        String comment = sb.toString();
                        if (comment.isEmpty()) {
                            draftViewHolder.note.setVisibility(View.GONE);
                        } else {
                            draftViewHolder.note.setText(comment);
                            draftViewHolder.note.setVisibility(View.VISIBLE);
                        }
                    }

                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            //默认显示第一张
            draftViewHolder.mViewPager.setCurrentItem(0);
        }

        // With no photos, both the pager and the strip are hidden. With one photo, only the strip
        // is hidden. A reused card may have had either hidden before.
        if (size == 0) {
            draftViewHolder.mViewPager.setVisibility(View.GONE);
            draftViewHolder.scrollView.setVisibility(View.GONE);
        } else if (size == 1) {
            draftViewHolder.mViewPager.setVisibility(View.VISIBLE);
            draftViewHolder.scrollView.setVisibility(View.GONE);
        } else {
            draftViewHolder.mViewPager.setVisibility(View.VISIBLE);
            draftViewHolder.scrollView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // One card per post in the list given to the constructor.
        return posts.size();
    }

}
