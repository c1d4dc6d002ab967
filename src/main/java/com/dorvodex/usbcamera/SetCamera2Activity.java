/*
 * Declares an activity with no members, so it keeps Activity's default behaviour.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;

public class SetCamera2Activity extends Activity {
}
