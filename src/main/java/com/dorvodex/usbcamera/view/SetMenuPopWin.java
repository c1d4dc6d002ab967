/*
 * Builds a full-width popup whose content is the inflated camera_set layout, made focusable and
 * given a translucent dark background.
 */
package com.dorvodex.usbcamera.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.dorvodex.usbcamera.R;

public class SetMenuPopWin extends PopupWindow{
	
	private View view;
	
	private Context mContext;
	
	public SetMenuPopWin(Context context){
	super();
	//1.0加载出view
			mContext= context ;
			view = LayoutInflater.from(context).inflate(R.layout.camera_set,null);
			//2.0加载视图
			this.setContentView(view);
			//3.0设置窗体出现的大小
			this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Width fills the parent while height follows the content's size.
			this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			//4.0设置窗可以获取焦点
			this.setFocusable(true);
			//5.0设置半透明背景
		ColorDrawable cd = new ColorDrawable(0xb0000000);
		this.setBackgroundDrawable(cd);
		
	}

}
