package com.dorvodex.usbcamera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part for the stand-in camera: what Android's USB stack does when the camera is
 * plugged in or out.
 */
public final class CameraHost {
    public static final int VENDOR_ID = 0x2C0A;
    public static final int PRODUCT_ID = 0x0301;
    /** the stand-in's home folder; its TF card is the folder "card" in it */
    public static final File HOME = new File(System.getenv().getOrDefault("USBCAMERA_HOME", "target/usbcamera"));
    public static final File CARD = new File(HOME, "card");

    private CameraHost() {
    }

    /** A TF card in the camera: the stand-in's card folder. */
    public static void insertCard() {
        CARD.mkdirs();
    }

    public static UsbDevice camera(int vendorId, int productId) {
        UsbConfiguration configuration = new UsbConfiguration(1, "camera", 0, 0);
        return new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0xEF, 2, 1,
                "DVR", "USB dash camera", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return "0001";
            }
        });
    }

    /** Attaches the device with the user's permission given, as the system would. */
    public static void plugIn(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The true grants the user's permission, so the app can open the device without asking.
        shadowOf(manager).addOrUpdateUsbDevice(device, true);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    /** The app watches USB as its service does, a card is in the camera, the camera is plugged in. */
    public static UsbDevice plugInWithCard(Context context) {
        UsbDeviceMgr.initInstance(context);
        // Runs the work initInstance posted before the card and camera appear.
        shadowOf(Looper.getMainLooper()).idle();
        insertCard();
        return plugIn(context);
    }

    public static UsbDevice plugIn(Context context) {
        UsbDevice device = camera(VENDOR_ID, PRODUCT_ID);
        plugIn(context, device);
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(manager).removeUsbDevice(device);
        broadcast(context, UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void broadcast(Context context, String action, UsbDevice device) {
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        // Broadcasts are delivered only when the main looper runs. After this, every receiver has
        // handled the intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives the view a surface, as a window does once the view is laid out. */
    public static void giveSurface(SurfaceView view) {
        final Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Each callback gets created and then changed, at 1280×720, as a window would call them.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
        }
    }

    /** Takes the surface away, as a window does when the view goes. */
    public static void takeSurface(SurfaceView view) {
        // The holder passed here is the shadow's own, not the one handed out by giveSurface.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /**
     * Runs the UI's posted work, 20 ms at a time while the camera's threads run, until the
     * condition holds; fails after 8 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 8000;
        // The looper always runs at least once before the condition is checked. The sleep gives
        // the camera's own threads time between steps.
        do {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Advancing the looper's clock by 20 ms lets delayed posts fire, not only those
            // already due.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (!condition.getAsBoolean());
        // Runs whatever the last step posted, so the caller sees a settled UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on the list's cell that shows the text, as a finger gives it. */
    public static void tap(AbsListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i);
            int position = list.getPositionForView(cell);
            // Skips cells the adapter marks disabled, so a text that also appears in one of those
            // is not tapped there.
            if (list.getAdapter().isEnabled(position) && shows(cell, text)) {
                list.performItemClick(cell, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(text + " is not shown");
    }

    /**
     * Depth-first: true if any text view in the cell shows exactly this text.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
