package com.dorvodex.usbcamera.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvodex.usbcamera.R;

/**
 * The round menu of the landscape preview: one item (icon over label) per entry, laid out evenly
 * on a circle starting at the top and going clockwise. A child declared in XML with the id
 * {@code id_circle_menu_item_center} is placed in the middle as the centre item.
 */
public class CircleMenuLayout extends ViewGroup {

    private static final int DEFAULT_SIZE_DP = 260;

    private View[] mItems = new View[0];
    private OnMenuItemClickListener mListener;

    public interface OnMenuItemClickListener {
        /** An item was tapped; pos is its index in the arrays given to setMenuItemIconsAndTexts. */
        void itemClick(View view, int pos);

        void itemCenterClick(View view);
    }

    public CircleMenuLayout(Context context) {
        this(context, null);
    }

    public CircleMenuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View center = findViewById(R.id.id_circle_menu_item_center);
        if (center != null) {
            center.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.itemCenterClick(v);
                    }
                }
            });
        }
    }

    /**
     * Replaces the menu items: item i shows the drawable iconResIds[i] above the string
     * textResIds[i].
     */
    public void setMenuItemIconsAndTexts(int[] iconResIds, int[] textResIds) {
        for (View item : mItems) {
            removeView(item);
        }
        mItems = new View[iconResIds.length];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < iconResIds.length; i++) {
            View item = inflater.inflate(R.layout.circle_menu_item, this, false);
            ((ImageView) item.findViewById(R.id.id_circle_menu_item_image)).setImageResource(iconResIds[i]);
            ((TextView) item.findViewById(R.id.id_circle_menu_item_text)).setText(textResIds[i]);
            final int pos = i;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.itemClick(v, pos);
                    }
                }
            });
            mItems[i] = item;
            addView(item);
        }
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mListener = listener;
    }

    /** Sets the label of the item at index. */
    public void ChangeTectViewContent(int index, String text) {
        TextView label = (TextView) mItems[index].findViewById(R.id.id_circle_menu_item_text);
        // The preview sets the labels every 500 ms; an unchanged label is left alone so that it
        // does not relayout the screen each time.
        if (!text.contentEquals(label.getText())) {
            label.setText(text);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) (DEFAULT_SIZE_DP * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultSize, widthMeasureSpec);
        int height = resolveSize(defaultSize, heightMeasureSpec);
        // Each child may take at most a third of the circle's diameter.
        int childSpec = MeasureSpec.makeMeasureSpec(Math.min(width, height) / 3, MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                measureChild(getChildAt(i), childSpec, childSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cx = (r - l) / 2;
        int cy = (b - t) / 2;
        int itemSize = 0;
        for (View item : mItems) {
            itemSize = Math.max(itemSize, Math.max(item.getMeasuredWidth(), item.getMeasuredHeight()));
        }
        float radius = (Math.min(r - l, b - t) - itemSize) / 2f;
        for (int i = 0; i < mItems.length; i++) {
            double angle = Math.toRadians(-90 + 360.0 * i / mItems.length);
            layoutCentred(mItems[i], cx + (int) (radius * Math.cos(angle)), cy + (int) (radius * Math.sin(angle)));
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getId() == R.id.id_circle_menu_item_center) {
                layoutCentred(child, cx, cy);
            }
        }
    }

    private static void layoutCentred(View child, int x, int y) {
        if (child.getVisibility() == GONE) {
            return;
        }
        int w = child.getMeasuredWidth();
        int h = child.getMeasuredHeight();
        child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
    }
}
