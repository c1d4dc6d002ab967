/*
 * Adapter contract mapping each item position to a header id and a header view.
 */
package com.dorvodex.usbcamera.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersSimpleAdapter extends ListAdapter {

	long getHeaderId(int position);

	View getHeaderView(int position, View convertView, ViewGroup parent);
	
}
