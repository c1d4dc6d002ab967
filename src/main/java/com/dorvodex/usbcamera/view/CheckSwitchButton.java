package com.dorvodex.usbcamera.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * An on/off switch for a settings row: a rounded track with a round thumb, green with the thumb
 * on the right when checked, grey with the thumb on the left when not. A tap toggles it and, like
 * any CompoundButton, setChecked tells the OnCheckedChangeListener.
 */
public class CheckSwitchButton extends CompoundButton {

    private static final int DEFAULT_WIDTH_DP = 52;
    private static final int DEFAULT_HEIGHT_DP = 30;
    private static final int COLOR_ON = 0xff4caf50;
    private static final int COLOR_OFF = 0xffbdbdbd;
    private static final int COLOR_THUMB = 0xffffffff;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();

    public CheckSwitchButton(Context context) {
        this(context, null);
    }

    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // The switch sits in a ListView row: it must not take the row's focus and clicks.
        setFocusable(false);
    }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (DEFAULT_WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (DEFAULT_HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mTrack.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
                getHeight() - getPaddingBottom());
        float radius = mTrack.height() / 2;
        mPaint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);

        float inset = 2 * getResources().getDisplayMetrics().density;
        float thumbX = isChecked() ? mTrack.right - radius : mTrack.left + radius;
        mPaint.setColor(COLOR_THUMB);
        canvas.drawCircle(thumbX, mTrack.centerY(), radius - inset, mPaint);
    }
}
