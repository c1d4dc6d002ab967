/*
 * Builds and shows custom dialogs from layout resources: a two-button confirm dialog and a
 * one-button prompt. Each is inflated through the Activity's inflater and wrapped in a
 * DialogStyle. A button click forwards to the optional MessageCallBack and then dismisses the
 * dialog, so the callback runs while the dialog is still showing.
 */
package com.dorvodex.usbcamera.view;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;

public class CustomeDialog implements IdialogView {
	/**
	 * Receives the user's choice; ShowPromptDialog only ever calls the OK method.
	 */
	public interface MessageCallBack {
		public void onMessageCallBackOK();

		public void onMessageCallBackNO();
	}

	@Override
	public void ShowMessageDialog(Context context, String title, String message, String okStr, String cancleStr,
			final MessageCallBack messageCallBack) {
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException here.
		View view  = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_confirm, null);
		final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, view, R.style.dialog);
		TextView tv_title = (TextView) mDialogStyle.findViewById(R.id.tv_title);
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView tv_confirm = (TextView) mDialogStyle.findViewById(R.id.confirm);
		TextView tv_cancle = (TextView) mDialogStyle.findViewById(R.id.cancle);
		tv_title.setText(title);
		tv_message.setText(message);
		tv_confirm.setText(okStr);
		tv_cancle.setText(cancleStr);
		tv_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null callback is allowed; the button then only closes the dialog.
				if (messageCallBack != null)
					messageCallBack.onMessageCallBackOK();
				mDialogStyle.dismiss();
			}
		});
		tv_cancle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (messageCallBack != null)
					messageCallBack.onMessageCallBackNO();
				mDialogStyle.dismiss();
			}
		});

		// All texts and listeners are in place before the dialog is shown.
		mDialogStyle.show();
	}

	@Override
	public void ShowPromptDialog(Context context, String message, String okStr, final MessageCallBack messageCallBack) {
		// Same Activity requirement as above, with the single-button layout.
		View view  = ((Activity) context).getLayoutInflater().inflate(R.layout.dialog_prompt, null);
		final DialogStyle mDialogStyle = new DialogStyle(context, 0, 0, view, R.style.dialog);
		TextView tv_message = (TextView) mDialogStyle.findViewById(R.id.tv_message);
		TextView textView = (TextView) mDialogStyle.findViewById(R.id.tv_dialog_ok);
		tv_message.setText(message);
		textView.setText(okStr);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (messageCallBack != null)
					messageCallBack.onMessageCallBackOK();
				mDialogStyle.dismiss();
			}
		});

		mDialogStyle.show();

	}

}
