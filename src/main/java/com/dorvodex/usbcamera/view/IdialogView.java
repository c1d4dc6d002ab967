package com.dorvodex.usbcamera.view;

import android.content.Context;

/**
 * Dialog templates whose button clicks are reported through CustomeDialog.MessageCallBack; the
 * callback may be null.
 */
public interface IdialogView {
/**
 * 标准的dialog 显示模版
 * @param title  标题
 * @param message 显示内容
 * @param okStr 确定 按钮
 * @param cancleStr 取消按钮
 */
	public void ShowMessageDialog(Context context , String title , String message , String okStr  , String cancleStr ,final CustomeDialog.MessageCallBack messageCallBack ) ;
	/**
	 * A one-button prompt that reports only OK.
	 */
	public void ShowPromptDialog(Context context , String message , String okStr  ,final CustomeDialog.MessageCallBack messageCallBack ) ;
	
}
