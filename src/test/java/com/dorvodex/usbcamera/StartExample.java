/*
 * Launches the app as the system would after a USB camera is attached, then reports its state. A
 * local UpdateWebService is started and its endpoint is put in the usbcamera.webservice property,
 * and an H.264 decoder is registered that records the clock text found in each frame. Every
 * service the Application started is then built, followed by the activity that the attach intent
 * resolves to. Its SurfaceView gets a surface, about four seconds pass, and the run prints the
 * connection, decoder and clock results, a dump of the view tree and a PNG of the window. find(),
 * describe() and pictureOf() walk the view tree.
 */
package com.dorvodex.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.usbcamera.webservice.UpdateWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The start: runs the app with the stand-in camera plugged in, as a phone would, prints what the
 * launcher screen shows and writes a screenshot to target/screenshot.png. Plays the host's part and
 * no more: plugs the camera in, runs the services that the application started, launches the
 * activity for the attached camera, gives its SurfaceView a surface as a window would, and lets the
 * stream run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    /**
     * Group 1 captures the yyyy-MM-dd HH:mm:ss text that follows a frame number, the same layout
     * that clockFormat parses below.
     */
    private static final Pattern FRAME_CLOCK = Pattern.compile("frame \\d+ (\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d)");

    @Test
    public void run() throws Exception {
        UpdateWebService updateService = new UpdateWebService().start();
        // Set before the Application's services and the screen are built below.
        System.setProperty("usbcamera.webservice", updateService.endpoint());
        // the camera's frames carry its clock; the decoder keeps the latest
        final AtomicReference<String> cameraClock = new AtomicReference<>();
        // video/avc is the H.264 MIME type, and 1 << 16 gives 64 KiB input and output buffers. The
        // codec only scans each input frame for the clock and writes nothing to out.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] frame = new byte[in.remaining()];
                        in.get(frame);
                        // ISO-8859-1 maps every byte to one char, so binary frame data always
                        // decodes and the clock's ASCII text comes through unchanged.
                        Matcher clock = FRAME_CLOCK.matcher(new String(frame, StandardCharsets.ISO_8859_1));
                        if (clock.find()) {
                            cameraClock.set(clock.group(1));
                        }
                    }
                }));

        // the camera is plugged in first; Android then starts the app for it: its Application,
        // the services that it started, and the activity that names the camera in its filter
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        CameraHost.insertCard();
        UsbDevice camera = CameraHost.plugIn(app);
        // Each queued startService intent is built into its named class and given onCreate, then
        // onStartCommand with flags 0 and start id 1. getNextStartedService removes the intent it
        // returns, so the loop ends once the queue is empty.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(Service.class.getClassLoader().loadClass(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();

        // the launcher screen is a landscape one: the phone turns it so
        RuntimeEnvironment.setQualifiers("+land");
        Intent launch = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, camera);
        // Resolution finds the activity whose manifest filter accepts the attach intent, and a
        // null result fails the run here. Setting the class name makes the intent explicit while
        // keeping the device extra.
        ActivityInfo launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(launcher.packageName, launcher.name);
        Activity screen = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launcher.name).asSubclass(Activity.class), launch).setup().get();
        View window = screen.getWindow().getDecorView();
        // find() returns the first SurfaceView in depth-first order, or null if there is none.
        CameraHost.giveSurface(find(window, SurfaceView.class));
        // Forty rounds advance both the looper clock and real time by 100 ms each, about four
        // seconds in all, so posted delays and background threads both make progress.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        System.out.println("== " + screen.getClass().getSimpleName() + " with the camera "
                + UsbDeviceMgr.getInstance().getDevVersion());
        System.out.println("camera connected: " + UsbDeviceMgr.getInstance().isConnected());
        // The cast assumes the launcher resolved to Main3Activity; any other class throws
        // ClassCastException.
        System.out.println("frames reached the decoder: " + ((Main3Activity) screen).isReady);
        SimpleDateFormat clockFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date phone = new Date();
        // The clock counts as set only when the latest frame's time is within 5000 ms of the
        // phone's. No frame clock prints false.
        System.out.println("camera clock set from the phone: "
                + (cameraClock.get() != null && Math.abs(clockFormat.parse(cameraClock.get()).getTime() - phone.getTime()) < 5000)
                + " (its latest frame says " + cameraClock.get() + ", the phone " + clockFormat.format(phone) + ")");
        describe(window, "");

        // Measures the decor view at exactly its current size before drawing it into a bitmap of
        // that size.
        window.measure(View.MeasureSpec.makeMeasureSpec(window.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(window.getHeight(), View.MeasureSpec.EXACTLY));
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the stream fails if target does not
        // exist.
        File png = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
        updateService.stop();
    }

    /**
     * Checks the view itself before its children, so the first match in depth-first child order
     * wins.
     */
    private static <V extends View> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints each visible view that has an id or a text: its id, text and picture. */
    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder();
        // Only ids whose top byte is 0x7f, the package id of the app's own resources, are named.
        // This skips framework ids and View.NO_ID, which is -1.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            line.append(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        int picture = pictureOf(view.getBackground());
        // A background's name is added only to a line that already has an id or text.
        if (line.length() > 0 && picture != 0) {
            line.append(" [").append(view.getResources().getResourceEntryName(picture)).append(']');
        }
        if (line.length() > 0) {
            System.out.println(indent + line.toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Robolectric records the resource id a drawable was loaded from. 0 means it was not loaded
     * from a resource, and describe() then prints no picture.
     */
    private static int pictureOf(Drawable drawable) {
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }
}
