package com.selbenia.qq.adapter;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views of one reward row (item_revenue), held by RevenueAdapter.
 */
public class ViewHolder {
    /**
     * Package-private, so RevenueAdapter in this package fills the fields directly.
     */
    LinearLayout parent;
    ImageView label;
    TextView title;
    TextView description;
    ImageView help;
}
