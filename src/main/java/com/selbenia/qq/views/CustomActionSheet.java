/*
 * Builds a dialog with an optional title, one row per option string and an optional cancel button.
 * The Builder only stores values, and create reads them once. create inflates the layout into a
 * CustomActionSheet with the Transparent2 style at screen width, hides the title or cancel area
 * when it is unset, and wires the rows and the cancel button to the given listeners. Neither
 * handler dismisses the dialog, so a listener that wants it closed must call dismiss.
 */
package com.selbenia.qq.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selbenia.qq.R;
import com.selbenia.qq.utils.ScreenUtils;

import java.util.List;

/**
 * 自定义ActionSheet, 实现多种结构的多个选项
 */
public class CustomActionSheet extends Dialog {
    public CustomActionSheet(Context context) {
        super(context);
    }

    public CustomActionSheet(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Setters return the builder for chaining; values set after create do not reach a dialog that
     * is already built.
     */
    public static class Builder {
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        private String title;
        private List<String> optionList;
        private String cancelButtonText;
        private DialogInterface.OnClickListener cancelButtonClickListener;
        private OptionItemClickListener optionItemClickListener;

        /**
         * 设置ActionSheet的标题
         */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * 设置ActionSheet的内容项列表
         */
        public Builder setOptionList(List<String> optionList) {
            this.optionList = optionList;
            return this;
        }

        /**
         * 设置ActionSheet取消按钮的文字及点击监听器
         */
        public Builder setCancelButtonClickListener(String cancelButtonText, DialogInterface.OnClickListener listener) {
            this.cancelButtonText = cancelButtonText;
            this.cancelButtonClickListener = listener;
            return this;
        }

        /**
         * 设置ActionSheet的内容项列表和点击事件监听器
         */
        public Builder setOptionItemClickListener(List<String> optionList, OptionItemClickListener listener) {
            // Replaces any list given to setOptionList, so whichever setter runs last decides the
            // rows.
            this.optionList = optionList;
            this.optionItemClickListener = listener;
            return this;
        }

        /**
         * Create the custom dialog
         */
        public CustomActionSheet create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomActionSheet customActionSheet = new CustomActionSheet(context,
                    R.style.Transparent2);
            View layout = inflater.inflate(R.layout.view_custom_actionsheet, null);
            int width = ScreenUtils.getScreenWidth(context);
            // Height fills the parent, while the width is forced to the screen width in pixels.
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            params.width = width;
            customActionSheet.addContentView(layout, params);

            // set the dialog title
            if (title != null) {
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            } else {
                // A null title removes the title view from the layout, so no empty space remains.
                layout.findViewById(R.id.title).setVisibility(View.GONE);
            }
            // set the cancel button
            if (cancelButtonText != null) {
                ((TextView) layout.findViewById(R.id.cancel))
                        .setText(cancelButtonText);
                // Without a listener the cancel text still shows, but tapping it does nothing
                // here.
                if (cancelButtonClickListener != null) {
                    ((TextView) layout.findViewById(R.id.cancel))
                            .setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    // BUTTON2 has the same value as BUTTON_NEGATIVE, so the
                                    // listener sees the usual negative-button code.
                                    cancelButtonClickListener.onClick(customActionSheet, DialogInterface.BUTTON2);
                                }
                            });
                }
            } else {
                // if no cancel button just set the visibility to GONE
                layout.findViewById(R.id.cancel_btn).setVisibility(
                        View.GONE);
            }
            // set the option items
            if (optionList == null || optionList.size() <= 0) {
            } else {
                // A null or empty list leaves the option container as inflated; otherwise rows are
                // added in list order.
                int i = 0;
                LinearLayout optionLayout = (LinearLayout) layout.findViewById(R.id.option_layout);
                for (final String option : optionList) {
                    View optionView = inflater.inflate(R.layout.item_custom_action_sheet_option, null);
                    ((TextView)optionView.findViewById(R.id.option)).setText(option);
                    // Each row captures its index in the list at create time, and that index is
                    // what onItemClick receives.
                    final int position = i;
                    optionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With no item listener set, taps on rows are ignored.
                            if (optionItemClickListener != null) {
                                optionItemClickListener.onItemClick(customActionSheet, position);
                            }
                        }
                    });
                    optionLayout.addView(optionView);
                    i++;
                }
            }
            return customActionSheet;
        }

        /**
         * Receives the dialog and the zero-based index of the tapped option.
         */
        public interface OptionItemClickListener {
            public void onItemClick(DialogInterface dialog, int position);
        }
    }
}
