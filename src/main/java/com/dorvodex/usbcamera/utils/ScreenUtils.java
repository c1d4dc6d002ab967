/*
 * Screen helpers. isLandscape treats the default display as landscape only when it is wider than
 * it is tall, so a square display counts as portrait.
 */
package com.dorvodex.usbcamera.utils;

import android.app.Activity;
import android.view.Display;

public class ScreenUtils {

    /**
     * 返回屏幕状态
     */
    public static boolean isLandscape(Activity context) {
        // getWidth and getHeight return the display's current pixel size for the current rotation,
        // which is what makes the comparison track orientation.
        Display My_Display = context.getWindow().getWindowManager().getDefaultDisplay();
        int mScreenWidth = My_Display.getWidth();
        int mScreenHeight = My_Display.getHeight();
        if (mScreenWidth > mScreenHeight)
            return true;
        else
            return false;
    }

    public static void isStateShow(Activity activity, boolean flag) {
    }
}
