/*
 * Checks the USB camera connection under Robolectric: the application starts SynTimeService,
 * runService runs it, and CameraHost plugs in or unplugs a camera. Connection state is read from
 * the UsbDeviceMgr singleton and the static BaseApplication.isFirstConnect flag, so release clears
 * the singleton's listener and destroys it after each test. setsTheClockTenSecondsLater proves the
 * service set the camera's clock by recording a clip and finding today's date in its name.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.service.SynTimeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class UsbConnectionTest {
    private BaseApplication app;
    /**
     * Process-wide singleton shared with the app and the service, so its state outlives a test
     * unless released.
     */
    private final UsbDeviceMgr mgr = UsbDeviceMgr.getInstance();

    @Before
    public void startApp() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
    }

    /** The application started the service that listens for the camera; the host runs it. */
    private void runService() {
        // Takes the intent the application queued at startup; the assertion fails if it is not for
        // SynTimeService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SynTimeService.class.getName(), started.getComponent().getClassName());
        // create and startCommand run the service the way the system would; the idle then runs
        // what it posted to the main thread.
        Robolectric.buildService(SynTimeService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void release() {
        mgr.setDeviceConnectListener(null);   // the service's listener would outlive the test in the singleton
        mgr.destroy();
    }

    @Test
    public void plugInConnectsAndSetsTheClockUnplugClosesTheApp() throws Exception {
        runService();
        Activity screen = Robolectric.setupActivity(UpdateAppActivity.class);
        // Registered with the app so unplugging can finish it, which isFinishing checks below.
        app.addDestoryActivity(screen);

        CameraHost.insertCard();
        UsbDevice camera = CameraHost.plugIn(app);
        assertTrue(mgr.isConnected());
        assertTrue(BaseApplication.isFirstConnect);
        setsTheClockTenSecondsLater();

        CameraHost.unplug(app, camera);
        assertFalse(mgr.isConnected());
        assertFalse(BaseApplication.isFirstConnect);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cameraAttachedBeforeTheServiceStartsIsConnectedAndReadByTheFirstPreview() throws Exception {
        CameraHost.insertCard();
        CameraHost.plugIn(app);
        // A service started after the camera is already attached must still find and connect it.
        runService();
        assertTrue(mgr.isConnected());
        assertTrue(BaseApplication.isFirstConnect);
        setsTheClockTenSecondsLater();

        mgr.setGsensorStatus(1);    // the camera's own setting; the stored one is 3
        ActivityController<Main3Activity> preview = Robolectric.buildActivity(Main3Activity.class).setup();
        // Waits for the preview to clear isFirstConnect, after which the stored setting must equal
        // the camera's value of 1.
        CameraHost.waitFor(() -> !BaseApplication.isFirstConnect);
        assertEquals(1, new CameraConfig(app).getCameraGsensor());
        preview.pause().stop().destroy();
    }

    /** The camera's clock is off; the service sets it from the phone 10 s after connecting. */
    private void setsTheClockTenSecondsLater() throws Exception {
        // Puts the camera clock at a fixed past moment, so a clip named with today's date can only
        // come from the service resetting it.
        mgr.SynCameraTime(2017, 4, 28, 15, 30, 5);
        // Just past the 10 s the service waits before setting the clock.
        Thread.sleep(10500);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        mgr.swtich2NormalMode();
        // The clip names before and after a 1.2 s recording differ by exactly the new clip.
        Set<String> before = clips();
        assertTrue(mgr.startRecord());
        Thread.sleep(1200);
        assertTrue(mgr.stopRecord());
        Set<String> recorded = clips();
        recorded.removeAll(before);
        assertEquals(1, recorded.size());
        String clip = recorded.iterator().next();
        assertTrue(clip, clip.startsWith("NOR_" + today));
    }

    private Set<String> clips() {
        Set<String> names = new HashSet<>();
        // Collects every name that getFileNum(0) counts, from the last index down to 0; a set, so
        // the order does not matter.
        for (int i = mgr.getFileNum(0) - 1; i >= 0; i--) {
            names.add(mgr.getFileName(i, 0));
        }
        return names;
    }

    @Test
    public void anotherDeviceIsNotConnected() {
        runService();
        // Same vendor id but a product id one higher, which the service must not connect.
        CameraHost.plugIn(app, CameraHost.camera(CameraHost.VENDOR_ID, CameraHost.PRODUCT_ID + 1));
        assertFalse(mgr.isConnected());
    }
}
