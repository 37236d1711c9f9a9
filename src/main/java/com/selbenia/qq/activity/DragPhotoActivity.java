/*
 * Shows the photos passed in as a grid of square cells and lets the user reorder them by dragging.
 * A long press starts a system drag and hides the pressed cell. As the finger crosses other cells,
 * the adapter moves the photo within the shared list and hides its new cell, so the gap follows
 * the finger. Confirm returns that same list, so the order sent back is exactly the order the grid
 * shows.
 */
package com.selbenia.qq.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbenia.qq.App;
import com.selbenia.qq.R;
import com.selbenia.qq.adapter.DragGridBaseAdapter;
import com.selbenia.qq.model.PhotoModel;

import java.util.ArrayList;

/**
 * Lets the user drag the chosen photos ("photos") into a new order, and returns the
 * result as DRAGFINISH with "backphoto". Cancel and back return nothing.
 */
public class DragPhotoActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result code the caller tests to tell a confirmed reorder apart from a cancel.
     */
    public static final int DRAGFINISH = 22;
    private TextView cancel, confirm;
    private GridView photoGrid;
    private ArrayList<PhotoModel> photos;
    private DragPhotoAdapter adapter;
    /**
     * A quarter of the screen width, so four square cells fit across; e.g. a 1080-pixel-wide
     * screen gives 270-pixel cells.
     */
    private int cellWidth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drag_photo);
        initView();
    }

    private void initView() {
        cellWidth = App.get().getScreenWitdh() / 4;
        photos = getIntent().getParcelableArrayListExtra("photos");
        cancel = (TextView) findViewById(R.id.cancel);
        confirm = (TextView) findViewById(R.id.confirm);
        photoGrid = (GridView) findViewById(R.id.photo_grid);
        cancel.setOnClickListener(this);
        confirm.setOnClickListener(this);

        adapter = new DragPhotoAdapter();
        photoGrid.setAdapter(adapter);
        // A long press lifts the photo; while it is dragged, its cell follows the finger.
        photoGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Hiding the pressed cell leaves an empty slot, while the drag shadow built from
                // the same view is what moves under the finger.
                adapter.setHideItem(position);
                // No clip data or local state is attached, because the drop is never read; the
                // drag listener keeps the order as the finger moves.
                view.startDrag(null, new View.DragShadowBuilder(view), null, 0);
                return true;
            }
        });
        photoGrid.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                // LOCATION events arrive as the finger moves; pointToPosition maps each point to
                // the cell beneath it.
                if (event.getAction() == DragEvent.ACTION_DRAG_LOCATION) {
                    int position = photoGrid.pointToPosition((int) event.getX(), (int) event.getY());
                    // Points between cells and over the hidden cell itself are skipped, so a move
                    // happens only when the finger enters a different cell. Example: dragging from
                    // cell 0 onto cell 2 turns A B C D into B C A D, and cell 2 becomes the hidden
                    // one.
                    if (position != AdapterView.INVALID_POSITION && position != adapter.hidePosition) {
                        adapter.reorderItems(adapter.hidePosition, position);
                        adapter.setHideItem(position);
                    }
                } else if (event.getAction() == DragEvent.ACTION_DRAG_ENDED) {
                    // When the drag ends, whether dropped or not, every cell is shown again and
                    // the order reached so far stays.
                    adapter.setHideItem(-1);
                }
                // Returning true keeps this listener receiving the rest of the drag's events.
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                finish();
                break;
            case R.id.confirm:
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("backphoto", photos);
                setResult(DRAGFINISH, intent);
                finish();
                break;
        }
    }

    class DragPhotoAdapter extends BaseAdapter implements DragGridBaseAdapter {
        /**
         * -1 means no cell is hidden; otherwise this is the position drawn invisible, which is
         * kept equal to where the dragged photo now sits.
         */
        private int hidePosition = -1;

        @Override
        public void reorderItems(int oldPosition, int newPosition) {
            // Removing and then inserting shifts each photo between the two positions by one
            // place, in either direction.
            PhotoModel photo = photos.remove(oldPosition);
            photos.add(newPosition, photo);
        }

        @Override
        public void setHideItem(int hidePosition) {
            this.hidePosition = hidePosition;
            // Redraws so that both a reorder made just before and the new hidden cell appear on
            // screen.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(DragPhotoActivity.this).inflate(R.layout.item_drag_photo, parent, false);
                // A fixed square size is set on each new cell so rows stay even whatever the image
                // size.
                convertView.setLayoutParams(new AbsListView.LayoutParams(cellWidth, cellWidth));
                holder = new ViewHolder();
                holder.photo = (ImageView) convertView.findViewById(R.id.drag_photo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows the cropped copy of each photo, loaded from its path parsed as a URI.
            holder.photo.setImageURI(Uri.parse(photos.get(position).getCutPhotoPath()));
            // Visibility is reset on every bind, since a recycled view may have been the hidden
            // one.
            convertView.setVisibility(position == hidePosition ? View.INVISIBLE : View.VISIBLE);
            return convertView;
        }

        class ViewHolder {
            ImageView photo;
        }
    }
}
