/*
 * Feeds a sticky-header grid with FileBean rows, grouping items by section and labeling each group
 * with the date of its item. getHeaderId and getHeaderView handle the headers, and getView builds
 * each file cell; both index the same list by position. Headers and cells are recycled through
 * view holders kept in each view's tag, so every bind rewrites all the state it varies. The editor
 * flag, set from outside, decides whether selection marks show on the next bind.
 */
package com.dorvodex.usbcamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;
import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.view.StickyGridHeadersSimpleAdapter;

import java.util.List;

public class HeaderAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    /**
     * The caller's list, held by reference; changes to it show only after the grid binds its views
     * again.
     */
    private List<FileBean> mDatas;
    private Context mContext;
    private LayoutInflater mInflater;
    private boolean mEditor;

    public HeaderAdapter(Context context, List<FileBean> mDatas) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mDatas = mDatas;
    }

    /**
     * Only stores the flag; rows already on screen keep their old selection-mark visibility until
     * getView runs for them again.
     */
    public void setEditorModel(boolean modelEditor) {
        this.mEditor = modelEditor;
    }

    /**
     * Items that return the same section number share one header, so positions with equal sections
     * are grouped under one date label.
     */
    public long getHeaderId(int position) {

        return mDatas.get(position).getSection();

    }

    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder mHeaderHolder;
        if (convertView == null) {
            mHeaderHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.header_title, parent, false);
            mHeaderHolder.mTextView = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(mHeaderHolder);
        } else {
            mHeaderHolder = (HeaderViewHolder) convertView.getTag();
        }
        // The header text comes from the item at the given position, so every item in a section is
        // expected to carry the same date.
        mHeaderHolder.mTextView.setText(mDatas.get(position).getDate());
        return convertView;
    }

    public int getCount() {
        return mDatas.size();
    }

    public Object getItem(int i) {
        return mDatas.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listview_item, viewGroup, false);
            mViewHolder.mIvIcon = (ImageView) convertView.findViewById(R.id.id_iv_item_icon);
            mViewHolder.mIvIcon.setVisibility(View.GONE);
            mViewHolder.mPicIcon = (ImageView) convertView.findViewById(R.id.id_iv_pic_item_icon);
            mViewHolder.mPicIcon.setVisibility(View.GONE);
            mViewHolder.mIvSelect = (ImageView) convertView.findViewById(R.id.id_iv_select);
            mViewHolder.mTvName = (TextView) convertView.findViewById(R.id.id_list_header_item_tv_Name);
            mViewHolder.mTvDuration = (TextView) convertView.findViewById(R.id.id_list_header_item_tv_Record_Duration);
            mViewHolder.mLLDurtion = (LinearLayout) convertView.findViewById(R.id.id_list_header_item_ll_durtion);
            mViewHolder.mLLDurtion.setVisibility(View.GONE);
            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        mViewHolder.mTvName.setText(mDatas.get(i).getFileName());
        // File types 0, 1 and 4 get the icon and a duration line; a duration of 12, for example,
        // shows as "12s". Every other type gets the picture icon and no duration. Both branches
        // set all three views because a recycled cell may still show the other type's state.
        if (mDatas.get(i).getFileType() == 0 || mDatas.get(i).getFileType() == 1 || mDatas.get(i).getFileType() == 4) {
            mViewHolder.mIvIcon.setVisibility(View.VISIBLE);
            mViewHolder.mPicIcon.setVisibility(View.GONE);
            mViewHolder.mLLDurtion.setVisibility(View.VISIBLE);
            mViewHolder.mTvDuration.setText(mDatas.get(i).getFileDuration() + "s");
        } else {
            mViewHolder.mIvIcon.setVisibility(View.GONE);
            mViewHolder.mPicIcon.setVisibility(View.VISIBLE);
            mViewHolder.mLLDurtion.setVisibility(View.GONE);
        }

        if (mEditor) {
            mViewHolder.mIvSelect.setVisibility(View.VISIBLE);
        } else {
            mViewHolder.mIvSelect.setVisibility(View.GONE);
        }
        // The selected or unselected image is set even while the mark is hidden, so turning editor
        // mode on shows the current selection at once.
        if (mDatas.get(i).isSelect()) {
            mViewHolder.mIvSelect.setBackgroundResource(R.mipmap.icon_item_selected);
        } else {
            mViewHolder.mIvSelect.setBackgroundResource(R.mipmap.icon_item_no_selected);
        }
        return convertView;
    }

    public static class ViewHolder {
        public ImageView mIvIcon;
        public ImageView mIvDurationIcon;
        public TextView mTvName;
        public TextView mTvTime;
        public TextView mTvDuration;
        public LinearLayout mLLDurtion;
        public ImageView mIvSelect;
        private ImageView mPicIcon;
    }

    public static class HeaderViewHolder {
        public TextView mTextView;
    }

}
