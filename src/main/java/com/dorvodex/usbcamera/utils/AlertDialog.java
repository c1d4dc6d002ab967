/*
 * Wraps a custom two-button confirm dialog. builder() must come first: it inflates the layout,
 * looks up the views, creates the Dialog and sizes the panel, so a setter called before it finds
 * null views. Each setter fills its view, makes it visible and returns this for chaining. show
 * picks the button backgrounds and the divider from how many buttons are visible, and a button
 * press runs its listener before the dialog is dismissed.
 */
package com.dorvodex.usbcamera.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;

/**
 * A confirm dialog built step by step: builder(), then title, message and buttons, then show().
 * A button runs its listener, then closes the dialog.
 */
public class AlertDialog {
    private Context mContext;
    private Dialog dialog;
    private TextView txt_title;
    private TextView txt_msg;
    private Button btn_neg;
    private Button btn_pos;
    private ImageView img_line;

    public AlertDialog(Context context) {
        this.mContext = context;
    }

    public AlertDialog builder() {
        // Inflated with no parent; the panel's layout params are set in code below.
        View view = LayoutInflater.from(mContext).inflate(R.layout.view_alertdialog, null);
        LinearLayout lLayout_bg = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        txt_title = (TextView) view.findViewById(R.id.txt_title);
        txt_msg = (TextView) view.findViewById(R.id.txt_msg);
        btn_neg = (Button) view.findViewById(R.id.btn_neg);
        btn_pos = (Button) view.findViewById(R.id.btn_pos);
        img_line = (ImageView) view.findViewById(R.id.img_line);

        dialog = new Dialog(mContext, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // This is the display width in pixels; a 1080-pixel display gives a panel 648 pixels wide.
        int width = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        lLayout_bg.setLayoutParams(new FrameLayout.LayoutParams((int) (width * 0.6), ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public AlertDialog setTitle(String title) {
        txt_title.setText(title);
        txt_title.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setMsg(String msg) {
        txt_msg.setText(msg);
        txt_msg.setVisibility(View.VISIBLE);
        return this;
    }

    public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(btn_pos, text, listener);
        return this;
    }

    public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(btn_neg, text, listener);
        return this;
    }

    private void setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must not be null: it is called unconditionally, and an exception
                // from it would skip the dismiss.
                listener.onClick(view);
                dialog.dismiss();
            }
        });
    }

    public void show() {
        // both is true only when both buttons are visible at the moment show is called.
        boolean both = btn_pos.getVisibility() == View.VISIBLE && btn_neg.getVisibility() == View.VISIBLE;
        // With two buttons they get left and right shapes and the divider is shown; with one, both
        // take the single shape and the divider is hidden.
        btn_pos.setBackgroundResource(both ? R.drawable.alertdialog_right_selector : R.drawable.alertdialog_single_selector);
        btn_neg.setBackgroundResource(both ? R.drawable.alertdialog_left_selector : R.drawable.alertdialog_single_selector);
        img_line.setVisibility(both ? View.VISIBLE : View.GONE);
        dialog.show();
    }

    /**
     * Closes the dialog without running either button listener.
     */
    public void cancel() {
        dialog.cancel();
    }
}
