/*
 * Adapter contract for a sectioned grid, giving each section's header view and item count.
 */
package com.dorvodex.usbcamera.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyGridHeadersBaseAdapter extends ListAdapter {

	View getHeaderView(int position, View convertView, ViewGroup parent);
	
	int getNumHeaders();

	int getCountForHeader(int header);

}
