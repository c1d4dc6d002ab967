/*
 * Tracks one USB device at a time, out of those whose vendor and product ids appear in
 * res/xml/device_filter.xml. The constructor reads that list and builds the permission
 * PendingIntent, and register installs the receiver and scans the devices already attached. A
 * device found by the scan or by an attach broadcast goes through matches, then onAttach, then
 * either connect or a permission request whose answer leads to connect or onCancel. connect opens
 * the device, stores mDevice and mCtrlBlock, and reports onConnect. Detaching the stored device
 * clears that state, reports onDisconnect and closes the connection; any matching detach then
 * reports onDettach.
 */
package com.dorvodex.usbcamera;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the USB devices that res/xml/device_filter.xml names: asks for permission when one is
 * attached, opens it and reports the connection; reports the disconnection when it is detached.
 */
public class UsbMonitor {
    private static final String TAG = UsbMonitor.class.getSimpleName();
    /**
     * The same string is used in the PendingIntent and in the IntentFilter, so the permission
     * answer comes back to mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.dorvodex.usbcamera.USB_PERMISSION";

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        /**
         * Every call from this class passes true for create.
         */
        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean create);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel();
    }

    /**
     * What the camera library needs of an opened device.
     */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private final UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public int getVendorId() {
            return mDevice.getVendorId();
        }

        public int getProductId() {
            return mDevice.getProductId();
        }

        public int getFileDescriptor() {
            return mConnection.getFileDescriptor();
        }

        /**
         * The usbfs folder of the device node, e.g. "/dev/bus/usb" for "/dev/bus/usb/001/002".
         */
        public String getUsbfs() {
            // For "/dev/bus/usb/001/002", split gives six parts with an empty one first; the loop
            // takes i = 1, 2, 3 (i < 4) and builds "/dev/bus/usb".
            String[] parts = mDevice.getDeviceName().split("/");
            StringBuilder usbfs = new StringBuilder();
            for (int i = 1; i < parts.length - 2; i++) {
                usbfs.append('/').append(parts[i]);
            }
            return usbfs.toString();
        }

        /**
         * Package-private, so only the monitor closes the connection.
         */
        void close() {
            mConnection.close();
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final PendingIntent mPermissionIntent;
    /**
     * Each entry is {vendor-id, product-id}; a missing attribute is read as -1, which no real USB
     * id equals.
     */
    private final List<int[]> mDeviceFilter = new ArrayList<int[]>();
    /**
     * mDevice and mCtrlBlock are set together by connect and cleared together on detach or
     * unregister.
     */
    private UsbDevice mDevice;
    private UsbControlBlock mCtrlBlock;

    public UsbMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mListener = listener;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // Mutable, so the system can add the device and grant extras to the broadcast; setPackage
        // limits the broadcast to this app.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
        readDeviceFilter();
    }

    public Context getContext() {
        return mContext;
    }

    private void readDeviceFilter() {
        XmlResourceParser parser = mContext.getResources().getXml(R.xml.device_filter);
        try {
            // Walks every parser event to END_DOCUMENT; a parse error stops the loop but keeps the
            // entries already read.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "usb-device".equals(parser.getName())) {
                    mDeviceFilter.add(new int[]{parser.getAttributeIntValue(null, "vendor-id", -1),
                            parser.getAttributeIntValue(null, "product-id", -1)});
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "device_filter", e);
        } finally {
            parser.close();
        }
    }

    private boolean matches(UsbDevice device) {
        for (int[] filter : mDeviceFilter) {
            // Both ids must match exactly; an empty filter list matches no device.
            if (filter[0] == device.getVendorId() && filter[1] == device.getProductId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts watching; a matching device that is already attached is handled next on the main looper.
     */
    public void register() {
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // The flag form of registerReceiver exists from API 33; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mUsbReceiver, filter);
        }
        // handed on through the main looper, as the broadcasts are, so that the caller sets its listener first
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Each attached device goes through attach, so unmatched devices are skipped and a
                // matched one without permission gets a request.
                for (UsbDevice device : mUsbManager.getDeviceList().values()) {
                    attach(device);
                }
            }
        });
    }

    public void unregister() {
        // Must follow register, because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        mContext.unregisterReceiver(mUsbReceiver);
        // The open connection is closed here without any onDisconnect call.
        if (mCtrlBlock != null) {
            mCtrlBlock.close();
            mCtrlBlock = null;
        }
        mDevice = null;
    }

    private void attach(UsbDevice device) {
        if (!matches(device)) {
            return;
        }
        // onAttach is reported before permission is known, so the listener hears of the device
        // even if permission is later denied.
        mListener.onAttach(device);
        if (mUsbManager.hasPermission(device)) {
            connect(device);
        } else {
            // The answer arrives later as an ACTION_USB_PERMISSION broadcast to mUsbReceiver.
            mUsbManager.requestPermission(device, mPermissionIntent);
        }
    }

    private void connect(UsbDevice device) {
        UsbDeviceConnection connection = mUsbManager.openDevice(device);
        // openDevice returns null when it fails; nothing is stored and the listener is not told.
        if (connection == null) {
            Log.e(TAG, "cannot open " + device.getDeviceName());
            return;
        }
        // A later connect overwrites both fields, so only the most recent device is tracked for
        // detach.
        mDevice = device;
        mCtrlBlock = new UsbControlBlock(device, connection);
        mListener.onConnect(device, mCtrlBlock, true);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Broadcasts that carry no device extra are ignored.
            if (device == null) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                attach(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    connect(device);
                } else {
                    // When permission is denied, onCancel is reported without the device.
                    mListener.onCancel();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) && matches(device)) {
                // Detaching another matching device leaves the open connection in place.
                if (device.equals(mDevice)) {
                    UsbControlBlock ctrlBlock = mCtrlBlock;
                    // The fields are cleared before the callback, so the listener already sees a
                    // monitor with no device.
                    mCtrlBlock = null;
                    mDevice = null;
                    mListener.onDisconnect(device, ctrlBlock);
                    // The connection is closed only after onDisconnect returns, so the listener
                    // can still use ctrlBlock during that callback.
                    ctrlBlock.close();
                }
                // Reported for every matching detach, and after onDisconnect when the detached
                // device was the open one.
                mListener.onDettach(device);
            }
        }
    };
}
