/*
 * Turns a list of Volume records into date-headed cards, each with a grid of selectable square
 * thumbnails, one per path. Binding only records the card's position. The tiles are built in
 * onViewAttachedToWindow, which registers each path's ImageView in imageViewCache and queues the
 * path on deque. AsyncImage workers take paths, decode them through the shared LruCache and send
 * each bitmap to the handler, which sets it only if the path is still registered. Selected paths
 * are kept in pathSet, apart from the views, so their checkmarks come back when a card is rebuilt.
 */
package com.selbenia.qq.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.listener.AlbumSelectListener;
import com.selbenia.qq.model.Volume;
import com.selbenia.qq.utils.ImageUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Shows one card per Volume with a grid of thumbnails; four worker threads decode images off the
 * main thread and post results back through the handler. The workers run while the list is
 * attached to the window.
 */
public class AlbumAdapter extends RecyclerView.Adapter {
    /**
     * Maps a path to the ImageView currently waiting for it; workers skip a path with no entry, so
     * removing it cancels the decode. Entries leave only when their card is detached or recycled.
     */
    private Map<String,ImageView> imageViewCache = new ConcurrentHashMap<>();

    private String tag = "AlbumAdapter";

    /**
     * Asked on each tap; select's boolean result decides whether a path is marked, and cancel is
     * told when a mark is removed.
     */
    private AlbumSelectListener albumSelectListener;
    /**
     * Pending paths; it has no cap, so put never blocks the main thread.
     */
    private BlockingDeque<String> deque = new LinkedBlockingDeque<>();

    /**
     * Uses LruCache's default size of one per entry, so it holds at most 500 paths. Soft
     * references let the collector free bitmaps under memory pressure, and decode checks for a
     * cleared reference before using one.
     */
    private LruCache<String, SoftReference<Bitmap>> cache = new LruCache<>(500);
    private List<Volume> volumes;
    /**
     * Outlives card detach and recycle, so a rebuilt tile reads its checked state from here
     * instead of from the old view.
     */
    private Set<String> pathSet = new HashSet<>();

    private Activity activity;
    /**
     * Side of each tile in pixels, a quarter of the screen width. It is also the target size for
     * sampling and cropping in decode.
     */
    private int length;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, so the adapter must
     * be built on the main thread for handleMessage to touch views.
     */
    private Handler handler;

    private List<AsyncImage> workers = new ArrayList<>();

    public AlbumAdapter(Activity activity,List<Volume> volumes,AlbumSelectListener albumSelectListener) {
        this.activity = activity;
        this.length = App.get().getScreenWitdh() / 4;
        this.volumes = volumes ;
        this.albumSelectListener = albumSelectListener;
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();
                String path = b.getString("path");
                // Looks the view up by path at delivery time, so a bitmap that arrives after its
                // card was detached or recycled is dropped.
                ImageView imageView = imageViewCache.get(path);
                if (imageView != null) {
                    Bitmap bitmap = (Bitmap) b.get("bitmap");
                    imageView.setImageBitmap(bitmap);
                }

            }
        };
    }

    /**
     * Starts four workers each time the list is attached to the window and interrupts them when it
     * is detached, so a closed album screen keeps no threads.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Each attach creates four new threads; detach interrupts them and empties the
                // list, so at most four run after matched attach and detach calls.
                for (int i = 0; i < 4; i++) {
                    AsyncImage worker = new AsyncImage();
                    worker.start();
                    workers.add(worker);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                for (AsyncImage worker : workers) {
                    worker.interrupt();
                }
                workers.clear();
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_card_album, parent,false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        // Stored because the attach, detach and recycle callbacks get only the holder and need the
        // position to find the Volume.
        albumViewHolder.position = position;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        final Volume volume = volumes.get(position);
        albumViewHolder.textView.setText(volume.getDate());

        List<String> list = volume.getPaths();
        for (final String path : list) {
            // Every attach inflates a new tile for each path. The grid stays from piling up only
            // because detach calls removeAllViews.
            View image = LayoutInflater.from(activity).inflate(R.layout.view_album_item,null);
            final ImageView imageView = (ImageView) image.findViewById(R.id.id_index_album_item_image);
            // Shows a placeholder until the worker's bitmap arrives through the handler.
            imageView.setImageBitmap(ImageUtils.getNullMin());
            imageView.setBackgroundColor(Color.WHITE);
            imageView.setPadding(1,1,1,1);
            final ImageView yesImage = (ImageView) image.findViewById(R.id.yes);
            // Restores the checkmark for a path selected before this card was last rebuilt.
            if(pathSet.contains(path)) yesImage.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(pathSet.contains(path)) {
                        pathSet.remove(path);
                        albumSelectListener.cancel(path);
                        yesImage.setVisibility(View.GONE);
                    } else {
                        // A path is recorded and checked only when the listener accepts it; if it
                        // refuses, the tile stays unchecked.
                        if(albumSelectListener.select(path)) {
                            pathSet.add(path);
                            yesImage.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
            albumViewHolder.gridLayout.addView(image);
            // Layout params exist only once addView has given the tile GridLayout params, which is
            // why the size is set after adding.
            ViewGroup.LayoutParams lp =imageView.getLayoutParams();
            lp.width = length;
            lp.height = length;
            // Registered before queuing so a worker that takes the path at once finds the view. If
            // a path appears on two tiles, only the last one registered receives the bitmap.
            imageViewCache.put(path,imageView);
            try {
                // The deque has no capacity limit, so put returns at once.
                deque.put(path);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        List<String> list = volumes.get(position).getPaths();
        for (String path : list) {
            // Removing the entry makes workers skip this path and makes the handler drop any
            // bitmap still in flight. deque.remove takes out only the first queued copy of the
            // path.
            imageViewCache.remove(path);
            deque.remove(path);
            // Clears every tile, so the next attach rebuilds the grid from scratch. It runs once
            // per path, and if the path list is empty it does not run at all.
            albumViewHolder.gridLayout.removeAllViews();
        }

    }

    @Override
    public int getItemCount() {
        return volumes.size();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
        int position = albumViewHolder.position;
        List<String> photoList = volumes.get(position).getPaths();
        for (String path : photoList) {
            // Unregisters the paths again in case the holder is recycled without first being
            // detached.
            imageViewCache.remove(path);
        }
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        public int position;
        public ImageView photo;
        public TextView textView;
        public GridLayout gridLayout;
        public String path;
        public AlbumViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.date);
            gridLayout = (GridLayout) view.findViewById(R.id.photo_layout);

        }
    }


    /**
     * Worker that takes paths from the deque, decodes a square thumbnail and posts it with the
     * path to the handler, until it is interrupted.
     */
    public class AsyncImage extends Thread {
        private String tag = "AsyncImage";
        @Override
        public void run() {
            while(true) {
                try {
                    // Blocks while the queue is empty; an interrupt during this wait throws and
                    // ends the loop.
                    String path = deque.take();
                    // the view for this path is gone, skip decoding
                    if (imageViewCache.get(path) == null) {
                        Log.d(tag,"放弃");
                        continue;
                    }
                    // May return null for an unreadable file; the handler then sets a null bitmap
                    // on the registered view.
                    Bitmap bitmap = decode(path);
                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("path", path);
                    b.putParcelable("bitmap", bitmap);
                    msg.setData(b);
                    // Sends the result to the handler's thread, since views may be changed only
                    // there.
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    // Interrupted when the list leaves the window.
                    return;
                }
            }
        }

        protected Bitmap decode(final String path) {
            Bitmap bitmap = null;

            // Four workers share this cache; the support LruCache synchronizes its get and put.
            SoftReference<Bitmap> sr = cache.get(path);
            if (sr != null) {
                bitmap = sr.get();
                if (bitmap != null) {
                    Log.d(tag, "cache 命中 可用");
                    return bitmap;
                } else {
                    Log.d(tag, "cache 命中 不可用");
                }
            }

            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The path "camera" means the bundled camera drawable. It is decoded at full size and
            // is not cached.
            if (path.equals("camera")) {
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeResource(App.get().getResources(), R.drawable.camera, opt);
            }

            // First pass reads only the width and height, without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opt);
            int w = opt.outWidth;
            int h = opt.outHeight;
            // Samples by the shorter side. For example, with length 270, a 4000x3000 image gives
            // 3000/270 = 11; the decoder rounds that down to a power of two, 8, and returns
            // 500x375 pixels, which extractThumbnail then crops to 270x270. A shorter side below
            // length, or the -1 bounds of a failed read, gives 0 or less and falls back to 1.
            int sample = w > h ? (h / length) : (w / length);
            if (sample <= 0)
                sample = 1;
            opt.inSampleSize = sample;
            opt.inJustDecodeBounds = false;
            opt.inDither = false;
            opt.inScaled = false;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(path, opt);
            if (bitmap != null) {
                // Scales and center-crops to exactly length by length so every tile has the same
                // square size.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, length,
                        length);
                // Only successful decodes are cached, so a failed path is tried again the next
                // time it is queued.
                cache.put(path, new SoftReference<Bitmap>(bitmap));
            }

            return bitmap;
        }
    }
}
