package com.dorvodex.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.dorvodex.usbcamera.service.SynTimeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {
    private BaseApplication app;
    private final UsbDeviceMgr mgr = UsbDeviceMgr.getInstance();

    @Before
    public void startApp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        // the application starts the service that listens for the camera; the host runs it
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SynTimeService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SynTimeService.class, started).create().startCommand(0, 1);
    }

    @After
    public void release() {
        mgr.setDeviceConnectListener(null);   // the service's listener would outlive the test in the singleton
        mgr.destroy();
    }

    @Test
    public void plugInConnectsAndSetsTheClockUnplugClosesTheApp() throws Exception {
        Activity screen = Robolectric.setupActivity(UpdateAppActivity.class);
        app.addDestoryActivity(screen);

        CameraHost.insertCard();
        UsbDevice camera = CameraHost.plugIn(app);
        assertTrue(mgr.isConnected());
        assertTrue(BaseApplication.isFirstConnect);

        // the camera's clock is off; the service sets it from the phone 10 s after connecting
        mgr.SynCameraTime(2017, 4, 28, 15, 30, 5);
        Thread.sleep(10500);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        mgr.swtich2NormalMode();
        Set<String> before = clips();
        assertTrue(mgr.startRecord());
        Thread.sleep(1200);
        assertTrue(mgr.stopRecord());
        Set<String> recorded = clips();
        recorded.removeAll(before);
        assertEquals(1, recorded.size());
        String clip = recorded.iterator().next();
        assertTrue(clip, clip.startsWith("NOR_" + today));

        CameraHost.unplug(app, camera);
        assertFalse(mgr.isConnected());
        assertFalse(BaseApplication.isFirstConnect);
        assertTrue(screen.isFinishing());
    }

    private Set<String> clips() {
        Set<String> names = new HashSet<>();
        for (int i = mgr.getFileNum(0) - 1; i >= 0; i--) {
            names.add(mgr.getFileName(i, 0));
        }
        return names;
    }

    @Test
    public void anotherDeviceIsNotConnected() {
        CameraHost.plugIn(app, CameraHost.camera(CameraHost.VENDOR_ID, CameraHost.PRODUCT_ID + 1));
        assertFalse(mgr.isConnected());
    }
}
