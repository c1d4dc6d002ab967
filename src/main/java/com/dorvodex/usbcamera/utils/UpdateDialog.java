/*
 * Builds a custom dialog from the update_app layout with a title, a list of message lines and up
 * to two buttons, set up through chained calls. builder() must run first, because it inflates the
 * views and creates the Dialog that every setter uses. The setters set text and record which parts
 * were requested. show() then calls setLayout to reveal those parts and choose the button
 * backgrounds before displaying. Button clicks run the caller's listener and then dismiss. With
 * nothing set, show() displays a default heading and a single confirm button that only dismisses.
 */
package com.dorvodex.usbcamera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;

import java.util.List;

public class UpdateDialog {
    private Context mContext;
    private Dialog dialog;
    private LinearLayout lLayout_bg;
    private TextView txt_title;
    private ListView mlistView;
    private Button btn_neg;
    private Button btn_pos;
    private ImageView img_line;
    private Display display;
    /**
     * Set by the setters and read only in setLayout, so they decide what is visible when show()
     * runs.
     */
    private boolean showTitle = false;
    private boolean showMsg = false;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;

    /**
     * Only looks up the default display here; all views and the dialog stay null until builder()
     * runs.
     */
    public UpdateDialog(Context context) {
        this.mContext = context;
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public UpdateDialog builder() {
        // 获取Dialog布局
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.update_app, null);

        // 获取自定义Dialog布局中的控件
        lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_update_bg);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        // Every part starts hidden. setLayout later reveals only the parts the setters asked for.
        txt_title.setVisibility(View.GONE);

        mlistView = (ListView) view.findViewById(R.id.id_lv_txt_msg); // ListView
        mlistView.setVisibility(View.GONE);

        btn_neg = (Button) view.findViewById(R.id.btn_neg);
        btn_neg.setVisibility(View.GONE);
        btn_pos = (Button) view.findViewById(R.id.btn_pos);
        btn_pos.setVisibility(View.GONE);
        img_line = (ImageView) view.findViewById(R.id.img_line);
        img_line.setVisibility(View.GONE);

        // 定义Dialog布局和参数
        dialog = new Dialog(mContext, R.style.AlertDialogStyle);
        // Sets the content, then sizes the background to 60% of the display width with wrapped
        // height. For example, a 1280 px wide display gives 768 px.
        dialog.setContentView(view);

        // 调整dialog背景大小
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams(
                (int) (display.getWidth() * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * Needs builder() first. An empty title is replaced with a default heading text.
     */
    public UpdateDialog setTitle(String title) {
        showTitle = true;
        if ("".equals(title)) {
            txt_title.setText("标题");
        } else {
            txt_title.setText(title);
        }
        return this;
    }

    /**
     * showMsg is set even when data is null. In that case the list area is still shown, but with
     * no adapter.
     */
    public UpdateDialog setMsg(List<String> data) {
        showMsg = true;
        if (!("".equals(data)) && data != null) {
            mlistView.setAdapter(new MessageAdapter(mContext, data));
        }
        return this;
    }

    /**
     * Needs builder() first, because the dialog is created there.
     */
    public UpdateDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public UpdateDialog setPositiveButton(String text,
                                          final View.OnClickListener listener) {
        showPosBtn = true;
        if ("".equals(text)) {
            btn_pos.setText("确定");
        } else {
            btn_pos.setText(text);
        }

        // 重新设置OnClickListener，并且带有收缩dialog方法
        btn_pos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The caller's listener runs before dismiss. It must not be null, because it is
                // called on every click.
                listener.onClick(view);
                dialog.dismiss();
            }
        });

        return this;
    }

    public UpdateDialog setNegativeButton(String text,
                                          final View.OnClickListener listener) {
        showNegBtn = true;
        if ("".equals(text)) {
            btn_neg.setText("取消");
        } else {
            btn_neg.setText(text);
        }

        // 重新设置OnClickListener，并且自带收缩dialog的方法
        btn_neg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same order as the positive button: the caller's listener runs first, then the
                // dialog is dismissed. The listener must not be null.
                listener.onClick(view);
                dialog.dismiss();
            }
        });

        return this;
    }

    // 对话框具体布局
    private void setLayout() {
        // With neither a title nor a message, a default heading is shown so the dialog is not
        // blank.
        if (!showTitle && !showMsg) {
            txt_title.setText("提示");
            txt_title.setVisibility(View.VISIBLE);
        }

        if (showTitle) {
            txt_title.setVisibility(View.VISIBLE);
        }

        if (showMsg) {
            mlistView.setVisibility(View.VISIBLE);
        }

        // No button requested: the positive button becomes a lone default confirm button whose
        // click only dismisses the dialog.
        if (!showPosBtn && !showNegBtn) {
            btn_pos.setText("确定");
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
            btn_pos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        // Two buttons get left and right backgrounds plus the divider image. A single button,
        // handled below, gets the single-button background.
        if (showPosBtn && showNegBtn) {
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
            btn_neg.setVisibility(View.VISIBLE);
            btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
            img_line.setVisibility(View.VISIBLE);
        }

        if (showPosBtn && !showNegBtn) {
            btn_pos.setVisibility(View.VISIBLE);
            btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }

        if (!showPosBtn && showNegBtn) {
            btn_neg.setVisibility(View.VISIBLE);
            btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
        }
    }

    /**
     * 适配器--ListView
     */
    class MessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<String> mList;

        public MessageAdapter(Context context, List<String> list) {
            super();
            this.mInflater = LayoutInflater.from(context);
            this.mList = list;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows. getItem and getView use mList directly, which is
            // safe only because the ListView calls them just for positions below getCount.
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.update_message_item, null);
                viewHolder.mTvMessage = (TextView) convertView
                        .findViewById(R.id.id_tv_update_message);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.mTvMessage.setText(mList.get(position));

            return convertView;
        }

        public final class ViewHolder {
            public TextView mTvMessage;
        }
    }

    public void show() {
        // setLayout runs on every show and only ever makes parts visible. Parts revealed by an
        // earlier show stay visible.
        setLayout();
        dialog.show();
    }
}
