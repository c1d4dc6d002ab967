/*
 * Runs PreviewScreenTest's shared tests on the landscape preview. It supplies the surface view id,
 * the ready flag, the power-off control and SetCameraActivity, and maps each action to a circle
 * menu item by its position. One more test checks that a stream thread stopped before it starts
 * exits at once.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** The landscape preview: its circle menu items 0 record, 1 photo, 2 mic, 3 settings, 4 files, 5 format. */
public class Main3ActivityTest extends PreviewScreenTest<Main3Activity> {

    @Override
    protected Class<Main3Activity> screenClass() {
        return Main3Activity.class;
    }

    @Override
    protected int surfaceId() {
        return R.id.id_sv_preview;
    }

    @Override
    protected boolean isReady() {
        return screen.isReady;
    }

    private void tapItem(int index) {
        // Counts only the menu's non-center children: index-- == 0 holds on the index-th of them,
        // so index 2 clicks the third item that is not the center one; an index past the end
        // clicks nothing.
        ViewGroup menu = (ViewGroup) screen.findViewById(R.id.id_menulayout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            if (child.getId() != R.id.id_circle_menu_item_center && index-- == 0) {
                child.performClick();
                return;
            }
        }
    }

    @Override
    protected void tapRecord() {
        tapItem(0);
    }

    @Override
    protected void tapPhoto() {
        tapItem(1);
    }

    @Override
    protected void tapMic() {
        tapItem(2);
    }

    @Override
    protected void tapSettings() {
        tapItem(3);
    }

    @Override
    protected void tapFileList() {
        tapItem(4);
    }

    @Override
    protected void tapFormat() {
        tapItem(5);
    }

    @Override
    protected View closeControl() {
        return screen.findViewById(R.id.id_iv_power_off);
    }

    @Override
    protected Class<? extends Activity> settingsScreen() {
        return SetCameraActivity.class;
    }

    @Test
    public void startThreadStoppedBeforeItRunsEndsAtOnce() throws Exception {
        launch();
        // A thread stopped before start() must finish within the two seconds join waits; a thread
        // still alive after that fails the test.
        Main3Activity.StartStreamThread start = screen.new StartStreamThread();
        start.stopStreamThread();
        start.start();
        start.join(2000);
        assertFalse(start.isAlive());
    }
}
