/*
 * Registers a USB connection listener on the UsbDeviceMgr singleton each time the service is
 * started, and removes it in onDestroy. On connect, the listener sets the first-connect flag and,
 * on a new thread, waits 10 seconds before calling synchronousTime. On disconnect, it clears the
 * flag, destroys the manager, finishes the app's activities and kills this process. The handler
 * turns a HANDLER_SETTIME_SECCESS message carrying a Boolean into a success or failure toast.
 */
package com.dorvodex.usbcamera.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.dorvodex.usbcamera.BaseApplication;
import com.dorvodex.usbcamera.UsbDeviceMgr;
import com.dorvodex.usbcamera.UsbMonitor;

public class SynTimeService extends Service {
    private static final String TAG = SynTimeService.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int HANDLER_SETTIME_SECCESS = 1;
    /**
     * onStart replaces this with the instance from initInstance, built on the application context.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    private static final long DELAY_TIME = 10000;
    private BaseApplication mBaseApplication;

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_SETTIME_SECCESS:
                    // msg.obj must be a Boolean; any other type fails the cast, and null fails the
                    // unboxing.
                    boolean flag = (Boolean) msg.obj;
                    if (flag) {
                        Toast.makeText(SynTimeService.this, "同步时间成功", Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(SynTimeService.this, "同步时间失败", Toast.LENGTH_LONG).show();

                    break;
            }
        }
    };

    private UsbMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new UsbMonitor.OnDeviceConnectListener() {

        @Override
        public void onAttach(UsbDevice device) {
        }
        @Override
        public void onDettach(UsbDevice device) {
        }

        @Override
        public void onConnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock, boolean create) {

            BaseApplication.isFirstConnect = true;

            // Sleeping on its own thread keeps the connect callback from blocking. An interrupt
            // cuts the 10-second wait short, but the sync call still runs.
            new Thread() {
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(DELAY_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mUsbDeviceMgr.synchronousTime();
                }

            }.start();

        }

        @Override
        public void onDisconnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock) {

            BaseApplication.isFirstConnect = false;

            // The manager is destroyed and the activities are finished before the process is
            // killed.
            mUsbDeviceMgr.destroy();

            mBaseApplication.destoryActivity();

            android.os.Process.killProcess(android.os.Process.myPid());

            ActivityManager Mg = (ActivityManager) SynTimeService.this.getSystemService(Context.ACTIVITY_SERVICE);

            Mg.killBackgroundProcesses(SynTimeService.this.getPackageName());


        }

        @Override
        public void onCancel() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mBaseApplication = BaseApplication.getInstance();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Runs on every start command, calling initInstance again and registering the same
        // listener again.
        mUsbDeviceMgr = UsbDeviceMgr.initInstance(getApplicationContext());
        mUsbDeviceMgr.setDeviceConnectListener(mOnDeviceConnectListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener so later connects and disconnects no longer reach this stopped
        // service.
        mUsbDeviceMgr.setDeviceConnectListener(null);
    }
}
