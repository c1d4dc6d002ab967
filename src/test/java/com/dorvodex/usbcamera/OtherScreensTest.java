/*
 * Opens TestActivity, Test1Activity and BackActivity straight from their classes and creates
 * MonitorBootOperationService from the intent the application started. Each test runs with a
 * camera plugged in with a card; teardown clears isBootStartApp, unplugs the camera and destroys
 * the manager. The test panel is checked by its toasts, the camera's status, and the lines it
 * writes to USBLog.txt. The stream screen is checked by a ShadowMediaCodec decoder that counts its
 * inputs and keeps the first bytes. The local waitFor idles the main looper on each round and
 * gives up after 5 s.
 */
package com.dorvodex.usbcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.service.MonitorBootOperationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The screens and the service that nothing in the app opens, reached as the manifest declares them:
 * TestActivity, Test1Activity, BackActivity and MonitorBootOperationService.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    /**
     * The five bytes that the decoder's first input and the recorded raw file must each begin
     * with.
     */
    private static final byte[] SPS = {0, 0, 0, 1, 0x67};

    private BaseApplication app;
    private UsbDevice camera;

    @Before
    public void plugIn() {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        camera = CameraHost.plugInWithCard(app);
    }

    @After
    public void unplug() {
        // A static flag that bootRunOff sets to true, reset so it does not carry into the next
        // test.
        BaseApplication.isBootStartApp = false;
        CameraHost.unplug(app, camera);
        UsbDeviceMgr.getInstance().destroy();
    }

    // ---------------------------------------------------------------- TestActivity

    @Test
    public void testPanelButtonsDriveTheCamera() throws Exception {
        UsbDeviceMgr.getInstance().setRecordResolution(0);    // the camera records 1080p at 25 fps
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class,
                new Intent(app, TestActivity.class)).setup();
        TestActivity panel = controller.get();
        usbCamera cam = usbCamera.getInstance();
        // the camera is listed and, with the permission the host gave, opened
        assertTrue(ShadowToast.showedToast("USB设备数量：1"));
        assertTrue(ShadowToast.showedToast("UsbManager openDevice Success fd=：0"));

        tap(panel, R.id.format);
        assertEquals("true", ShadowToast.getTextOfLatestToast());
        tap(panel, R.id.getnormalFileNum);
        assertEquals("total is:0", ShadowToast.getTextOfLatestToast());

        // After changeMode the camera is in playback mode, where startrecord leaves video off;
        // recordmode switches back.
        tap(panel, R.id.changeMode);
        assertEquals("isModel", ShadowToast.getTextOfLatestToast());
        tap(panel, R.id.startrecord);
        assertFalse("playback mode does not record", cam.getVideoStatus());
        tap(panel, R.id.recordmode);
        assertEquals("isModel", ShadowToast.getTextOfLatestToast());

        // With the mic off, a clip of about a second is recorded, and the mic is then turned back
        // on.
        tap(panel, R.id.closevoice);
        assertFalse(cam.getAudioStatus());
        tap(panel, R.id.startrecord);
        assertTrue(cam.getVideoStatus());
        Thread.sleep(1000);
        tap(panel, R.id.stoprecord);
        assertFalse(cam.getVideoStatus());
        tap(panel, R.id.openvoice);
        assertTrue(cam.getAudioStatus());

        tap(panel, R.id.getnormalFileNum);
        assertEquals("total is:1", ShadowToast.getTextOfLatestToast());
        File log = new File(Environment.getExternalStorageDirectory(), "USBLog.txt");
        // The log is appended to, so only the lines after this count are the ones getfileinfo
        // wrote.
        int before = Files.readAllLines(log.toPath()).size();
        tap(panel, R.id.getfileinfo);
        List<String> lines = Files.readAllLines(log.toPath());
        lines = lines.subList(before, lines.size());
        String clip = cam.getFileName(0, 0);
        File clipFile = new File(CameraHost.CARD, "Normal/" + clip);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0), lines.get(0).endsWith(" TestActivity: total:1"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" TestActivity: FileName0:" + clip));
        // The third line holds the clip's name, its length, its size by bytes2kb of the file's
        // length, 25 fps and a final 0.
        assertTrue(lines.get(2), lines.get(2).endsWith(" TestActivity: " + clip + ":00:01:"
                + BaseApplication.bytes2kb((int) clipFile.length()) + ":25:0"));

        // The panel's open starts the stream at 30 fps, and stop drops the frame rate to 0.
        tap(panel, R.id.open);
        assertEquals("the stream runs at the panel's 30 fps", 30, cam.getFramerate());
        tap(panel, R.id.stop);
        assertEquals("no frames after stop", 0, cam.getFramerate());
        controller.pause().stop().destroy();
    }

    @Test
    public void testPanelWithoutUsbPermissionLeavesTheCameraClosed() {
        CameraHost.unplug(app, camera);
        UsbDeviceMgr.getInstance().destroy();
        // attached, but the user has not allowed it: the host grants nothing
        camera = CameraHost.camera(CameraHost.VENDOR_ID, CameraHost.PRODUCT_ID);
        // The false flag attaches the device without permission; the broadcast is sent by hand
        // because CameraHost.plugIn always grants it.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
        shadowOf(Looper.getMainLooper()).idle();

        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class,
                new Intent(app, TestActivity.class)).setup();
        // The device is found but not opened, so changeMode reports isnotModel and format fails.
        assertTrue(ShadowToast.showedToast("找到我们的设备"));
        assertTrue(ShadowToast.showedToast("我们的设备没有接入权限"));
        tap(controller.get(), R.id.changeMode);
        assertEquals("isnotModel", ShadowToast.getTextOfLatestToast());
        tap(controller.get(), R.id.format);
        assertEquals("false", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
    }

    // ---------------------------------------------------------------- Test1Activity

    @Test
    public void streamTestStartsAndStopsTheStreamIntoTheDecoder() throws Exception {
        final AtomicInteger decoded = new AtomicInteger();
        final AtomicReference<byte[]> first = new AtomicReference<>();
        // 1 << 16 is 65536, used as the sizes given to the codec config.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Each input adds one to decoded; compareAndSet keeps only the first
                        // input's first five bytes.
                        byte[] head = new byte[5];
                        in.get(head);
                        first.compareAndSet(null, head);
                        decoded.incrementAndGet();
                    }
                }));
        ActivityController<Test1Activity> controller = Robolectric.buildActivity(Test1Activity.class,
                new Intent(app, Test1Activity.class)).setup();
        Test1Activity screen = controller.get();
        // Gives the screen's surface view a surface before start.
        CameraHost.giveSurface((SurfaceView) screen.findViewById(R.id.id_id_surface_test));

        tap(screen, R.id.id_btn_start);
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof WaitProgressDialog);
        // The loading dialog must close and at least ten inputs must reach the decoder.
        waitFor(() -> decoded.get() >= 10 && !loading.isShowing());
        assertArrayEquals("the decoder starts at an SPS", SPS, first.get());

        tap(screen, R.id.id_btn_stop);
        final Dialog stopping = ShadowDialog.getLatestDialog();
        waitFor(() -> !stopping.isShowing());
        // After the stop dialog closes, the count must stay the same for 200 ms.
        int stopped = decoded.get();
        Thread.sleep(200);
        assertEquals("no frame after the stop", stopped, decoded.get());

        // the raw stream the start button recorded, in the file the screen named when it was loaded
        Field path = Test1Activity.class.getDeclaredField("mPath");
        path.setAccessible(true);
        byte[] raw = Files.readAllBytes(new File((String) path.get(null)).toPath());
        assertTrue(raw.length > 0);
        assertArrayEquals(SPS, Arrays.copyOf(raw, SPS.length));
        controller.pause().stop().destroy();
    }

    @Test
    public void streamTestWaitsForAnSpsAgainAfterAStop() throws Exception {
        ActivityController<Test1Activity> controller = Robolectric.buildActivity(Test1Activity.class,
                new Intent(app, Test1Activity.class)).setup();
        Test1Activity screen = controller.get();
        CameraHost.giveSurface((SurfaceView) screen.findViewById(R.id.id_id_surface_test));
        tap(screen, R.id.id_btn_start);
        final Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> screen.isReady && !loading.isShowing());
        tap(screen, R.id.id_btn_stop);
        final Dialog stopping = ShadowDialog.getLatestDialog();
        waitFor(() -> !stopping.isShowing());
        // After a stop isReady is false again, so the next start has to wait for an SPS once more.
        assertFalse("the next start's decoder is fed from an SPS on", screen.isReady);
        controller.pause().stop().destroy();
    }

    @Test
    public void decoderTakesTheStreamParametersItIsGiven() {
        byte[] parameters = {0, 0, 0, 1, 0x67, 0x64, 0x00, 0x28, (byte) 0xac, (byte) 0xe8, 0x05, 0x00, 0x5b, (byte) 0x90,
                0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, 0x30};
        SamMedia media = new SamMedia();
        // initVideo takes these bytes as the stream parameters for a 1280 by 720 surface and must
        // return true; the decoder is released after.
        assertTrue(media.initVideo(new Surface(new SurfaceTexture(0)), 1280, 720, parameters, 1));
        media.releaseVideo();
    }

    // ---------------------------------------------------------------- BackActivity

    @Test
    public void backButtonOpensThePreviewAndCloses() {
        BackActivity back = Robolectric.setupActivity(BackActivity.class);
        // The back button starts Main3Activity and finishes itself.
        tap(back, R.id.id_btn_back);
        Intent next = shadowOf(back).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(back.isFinishing());
    }

    // ---------------------------------------------------------------- MonitorBootOperationService

    @Test
    public void bootRunOnIsReported() throws Exception {
        // boot-run is on unless set otherwise
        ServiceController<MonitorBootOperationService> service = startMonitor();
        // The camera stays connected while the service reports boot-run as on.
        waitFor(() -> ShadowToast.showedToast("1111"));
        assertTrue(UsbDeviceMgr.getInstance().isConnected());
        service.destroy();
    }

    @Test
    public void bootRunOffClosesTheAppAfterABootStart() throws Exception {
        // Boot-run is off, but no boot start is flagged yet, so within 300 ms nothing closes and
        // the camera stays connected.
        new CameraConfig(app).setCameraBootRunState(false);
        BaseApplication.isBootStartApp = false;
        ActivityController<Test1Activity> screen = Robolectric.buildActivity(Test1Activity.class,
                new Intent(app, Test1Activity.class)).setup();
        ServiceController<MonitorBootOperationService> service = startMonitor();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowToast.showedToast("关闭APP"));
        assertTrue(UsbDeviceMgr.getInstance().isConnected());

        BaseApplication.isBootStartApp = true;    // what the preview sets once it synchronised the clock
        // Once the flag is set, the service shows its close toast, the camera is released, and the
        // Test1Activity opened earlier is finishing.
        waitFor(() -> ShadowToast.showedToast("关闭APP"));
        assertFalse("the camera is released", UsbDeviceMgr.getInstance().isConnected());
        assertTrue("the registered screens are finished", screen.get().isFinishing());
        service.destroy();
        screen.pause().stop().destroy();
    }

    /** The service that the application started, run as the host does. */
    private ServiceController<MonitorBootOperationService> startMonitor() {
        Intent started;
        do {
            // Started services are taken in order, and any before MonitorBootOperationService are
            // skipped.
            started = shadowOf(app).getNextStartedService();
        } while (!MonitorBootOperationService.class.getName().equals(started.getComponent().getClassName()));
        // Only create() is run on the service.
        return Robolectric.buildService(MonitorBootOperationService.class, started).create();
    }

    // ---------------------------------------------------------------- helpers

    private static void tap(Activity activity, int id) {
        // performClick returns true only when the view has a click listener, so a view without one
        // fails the tap.
        assertNotNull(activity.findViewById(id));
        assertTrue(activity.findViewById(id).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the UI's posted work until the condition holds; fails after 5 s. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            // Idles before each check, so work the background threads posted is run before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last round
            // still passes.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }
}
