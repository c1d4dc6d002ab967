/*
 * Base for activities that hide the title bar and route toasts and dialogs through the
 * BaseApplication singleton. Toasts are cancelled in onStop, and Back simply finishes the
 * activity.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.dorvodex.usbcamera.view.CustomeDialog;

public class BaseActivity extends Activity {

	protected int screenWidth;
	protected int screentHeight;
	protected BaseApplication mappApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before a subclass calls setContentView, so subclasses call super.onCreate
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐去标题栏
		mappApplication = BaseApplication.getInstance();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops any toast still showing once the activity is no longer visible.
		cancleToast();
	}

	/**
	 * showToast
	 * 
	 * @param msg
	 */
	public void showToast(String msg) {
		mappApplication.showToast(msg);
	}

	/**
	 * showToast
	 * 
	 * @param resId
	 */
	public void showToast(int resId) {
		mappApplication.showToast(resId);
	}

	/**
	 * 取消Toast
	 */
	public void cancleToast() {
		mappApplication.cancleToast();
	}

	/**
	 * 显示带Message的Dialog
	 * 
	 * @param context
	 * @param title
	 * @param message
	 * @param okStr
	 * @param cancleStr
	 * @param messageCallBack
	 */
	public void ShowMessageDialog(Context context, String title, String message, String okStr, String cancleStr, CustomeDialog.MessageCallBack messageCallBack) {
		mappApplication.ShowMessageDialog(context, title, message, okStr, cancleStr, messageCallBack);

	}

	public void ShowPromptDialog(Context context, String titleStr, String yesStr, CustomeDialog.MessageCallBack messageCallBack) {
		mappApplication.ShowPromptDialog(context, titleStr, yesStr, messageCallBack);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes the activity and reports the key as handled; every other key goes to the
		// default handling.
		boolean handled = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}

		return handled;
	}
}
