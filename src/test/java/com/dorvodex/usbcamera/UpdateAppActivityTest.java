/*
 * Checks under Robolectric that UpdateAppActivity shows its update layout: each committed id must
 * resolve to a view of the expected widget type, so a renamed id or a swapped widget fails here.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAppActivityTest {

    @Test
    public void showsUpdateLayoutThroughCommittedIds() {
        // setupActivity takes the activity through create, start and resume, so the views checked
        // below come from its inflated layout.
        UpdateAppActivity activity = Robolectric.setupActivity(UpdateAppActivity.class);
        assertTrue(activity.findViewById(R.id.lLayout_update_bg) instanceof LinearLayout);
        assertTrue(activity.findViewById(R.id.txt_title) instanceof TextView);
        assertTrue(activity.findViewById(R.id.id_lv_txt_msg) instanceof ListView);
        assertTrue(activity.findViewById(R.id.btn_neg) instanceof Button);
        assertTrue(activity.findViewById(R.id.btn_pos) instanceof Button);
    }
}
