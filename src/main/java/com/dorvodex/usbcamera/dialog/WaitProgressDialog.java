/*
 * Shows a centered loading dialog. The dialog starts the image's frame animation when its window
 * focus changes, and it holds a message line that callers set through chained setters.
 */
package com.dorvodex.usbcamera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;

public class WaitProgressDialog extends Dialog {

	private Context context = null;
	public WaitProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public WaitProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static WaitProgressDialog createDialog(Context context) {
		// Uses the themed constructor, so the context field stays null in dialogs made here.
		WaitProgressDialog waitProgressDialog = new WaitProgressDialog(context, R.style.WaitProgressDialog);
		waitProgressDialog.setContentView(R.layout.wait_progress_dialog);
		waitProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		return waitProgressDialog;
	}

	/**
	 * Runs on every focus change, whether focus is gained or lost, and calls start on the loading
	 * image's animation each time.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		ImageView imageView = findViewById(R.id.SnaploadingImageView);
		// The image's background must be an AnimationDrawable, or this cast throws
		// ClassCastException.
		AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getBackground();

		animationDrawable.start();
	}

	/**
	 * Ignores the title and only returns this dialog for chaining.
	 */
	public WaitProgressDialog setTitile(String strTitle) {
		return this;
	}

	/**
	 * Writes to this dialog's text view; skipped when the layout has no such view.
	 */
	public WaitProgressDialog setMessage(String strMessage) {
		TextView tvMsg = findViewById(R.id.id_tv_loadingmsg);
		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}
		return this;
	}
}
