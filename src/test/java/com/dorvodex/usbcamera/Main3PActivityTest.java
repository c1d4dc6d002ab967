/*
 * Runs PreviewScreenTest's shared tests on the portrait preview, with each action mapped to its
 * own button in the bottom bar by view id. It uses the portrait surface, the ready flag and
 * SetCameraPActivity as the settings screen.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.view.View;

/** The portrait preview: its bottom bar buttons. */
public class Main3PActivityTest extends PreviewScreenTest<Main3PActivity> {

    @Override
    protected Class<Main3PActivity> screenClass() {
        return Main3PActivity.class;
    }

    @Override
    protected int surfaceId() {
        return R.id.id_sv_preview_port;
    }

    @Override
    protected boolean isReady() {
        return screen.isReady;
    }

    @Override
    protected void tapRecord() {
        screen.findViewById(R.id.id_ll_menu_record).performClick();
    }

    @Override
    protected void tapPhoto() {
        screen.findViewById(R.id.id_ll_menu_pic).performClick();
    }

    @Override
    protected void tapMic() {
        screen.findViewById(R.id.id_ll_menu_voice).performClick();
    }

    @Override
    protected void tapSettings() {
        screen.findViewById(R.id.id_ll_menu_set).performClick();
    }

    @Override
    protected void tapFileList() {
        screen.findViewById(R.id.id_ll_menu_backplay).performClick();
    }

    @Override
    protected void tapFormat() {
        screen.findViewById(R.id.id_ll_menu_formatting).performClick();
    }

    @Override
    protected View closeControl() {
        // The portrait screen closes through its back area.
        return screen.findViewById(R.id.id_rl_preview_back);
    }

    @Override
    protected Class<? extends Activity> settingsScreen() {
        return SetCameraPActivity.class;
    }
}
