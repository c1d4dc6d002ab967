/*
 * Runs a background thread, started from onCreate, that checks once a second until the stored
 * boot-run setting is on or the application's isBootStartApp flag is true. In the first case it
 * posts message 1. In the second it posts message 2 and calls UsbDeviceMgr.ActionBootRun(true).
 * The main-thread handler turns each message into a toast. onDestroy ends the polling by clearing
 * the thread's run flag.
 */
package com.dorvodex.usbcamera.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.dorvodex.usbcamera.BaseApplication;
import com.dorvodex.usbcamera.UsbDeviceMgr;
import com.dorvodex.usbcamera.bean.CameraConfig;

public class MonitorBootOperationService extends Service {

    private CameraConfig mCameraConfig;

    private MonitorBootThread monitorBootThread;

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Bound to the looper of the thread that constructs the service, so toasts show there even
     * though the messages come from the polling thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            if (msg.what == 1) {

                Toast.makeText(MonitorBootOperationService.this,"1111",Toast.LENGTH_LONG).show();

            } else if( msg.what == 2) {

                Toast.makeText(MonitorBootOperationService.this,"关闭APP",Toast.LENGTH_LONG).show();

            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        mCameraConfig = new CameraConfig(this);

        // Starts at most one polling thread per service instance.
        if( monitorBootThread == null ) {
            monitorBootThread = new MonitorBootThread();

            monitorBootThread.start();
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        if( monitorBootThread != null) {
            monitorBootThread.stopMonitorBootThread();
            monitorBootThread = null;
        }
    }


    class MonitorBootThread extends Thread {
        /**
         * volatile so the loop sees the false written by stopMonitorBootThread from another
         * thread.
         */
        private volatile boolean isrun = true;

        public MonitorBootThread () {

        }

        public void stopMonitorBootThread() {
            // Only clears the flag. A sleep already in progress finishes first, so the loop ends
            // within about a second.
            this.isrun = false;
        }

        @Override
        public void run() {
            super.run();

            while (isrun) {

                // Checked first, so when both conditions hold only message 1 is sent and
                // ActionBootRun is not called.
                if( mCameraConfig.getCameraBootRunState() ) {

                    mHandler.sendEmptyMessage(1);

                    break;

                } else if( BaseApplication.isBootStartApp == true ) {

                    mHandler.sendEmptyMessage(2);

                    UsbDeviceMgr.ActionBootRun(true);

                    break;
                }

                // An interrupt during the sleep is printed and the loop keeps going.
                sleepThread(1000);
            }
        }
    }

    private void sleepThread(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
