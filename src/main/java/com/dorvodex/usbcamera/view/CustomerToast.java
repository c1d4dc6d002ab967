/*
 * Declares a PopupWindow subclass with no added fields or behavior.
 */
package com.dorvodex.usbcamera.view;

import android.widget.PopupWindow;

public class CustomerToast extends PopupWindow {

}
