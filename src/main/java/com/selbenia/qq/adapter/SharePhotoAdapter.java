/*
 * Feeds a grid of chosen photos as square cells, with an extra add cell after the photos while
 * there are fewer than nine. Cell size is worked out once from the screen width and applied to
 * each newly inflated cell. updateListView swaps in a new list and triggers a redraw. Each bind
 * shows the photo from its cut-photo path as a URI, or the add icon in the trailing cell.
 */
package com.selbenia.qq.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selbenia.qq.R;
import com.selbenia.qq.model.PhotoModel;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.List;

public class SharePhotoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<PhotoModel> photos;
    /**
     * Grid width in pixels: screen width minus 29dp, computed once in the constructor and divided
     * by 4 for each cell's side.
     */
    private int mWindowWidth;

    public SharePhotoAdapter(List<PhotoModel> photos, Context context) {
        this.photos = photos;
        this.inflater = LayoutInflater.from(context);
        mWindowWidth = ScreenUtils.getScreenWidth(context) - ScreenUtils.dip2px(context, 29.0F);
    }

    public void updateListView(List<PhotoModel> photos) {
        this.photos = photos;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list gives 0 cells, nine or more photos give one cell each, and fewer give one
        // extra add cell; for example, 4 photos give 5 cells, where position 4 is the add cell.
        return photos == null ? 0 : photos.size() >= 9 ? photos.size() : photos.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // For the add cell, position equals photos.size(), so this call would go out of range.
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        class ViewHolder {
            ImageView imageView, delete;
        }

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_photogridview, null);
            // Integer division sets the cell side; for example, if mWindowWidth is 1000, each cell
            // is 250 by 250 pixels.
            convertView.setLayoutParams(new AbsListView.LayoutParams(mWindowWidth / 4, mWindowWidth / 4));

            holder.imageView = (ImageView) convertView.findViewById(R.id.choosephoto);
            holder.delete = (ImageView) convertView.findViewById(R.id.delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The delete icon is hidden on every bind, so no cell shows it, whether new or reused.
        holder.delete.setVisibility(View.GONE);

        // The add icon is only possible below nine photos, and then only at position
        // photos.size(); every other position loads that photo's cut path.
        if (photos.size() < 9) {
            if (position == photos.size()) {
                holder.imageView.setImageResource(R.drawable.ic_add);
            } else {
                holder.imageView.setImageURI(Uri.parse(photos.get(position).getCutPhotoPath()));
            }
        } else {
            holder.imageView.setImageURI(Uri.parse(photos.get(position).getCutPhotoPath()));
        }

        return convertView;
    }

}
