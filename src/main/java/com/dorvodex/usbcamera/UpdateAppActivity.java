/*
 * Shows the update_app layout when created and holds no state or logic beyond that.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.os.Bundle;

public class UpdateAppActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_app);
    }
}
