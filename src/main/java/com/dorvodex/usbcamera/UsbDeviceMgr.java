/*
 * A process-wide singleton through which the screens reach the camera. initInstance builds a
 * UsbMonitor on the application context and gives it a private relay listener. When the monitor
 * opens a device, the relay first passes its vendor id, product id, file descriptor and usbfs path
 * to usbCamera, and only then forwards the event to the single screen listener set with
 * setDeviceConnectListener. Every other method calls usbCamera.getInstance() and returns its
 * answer. The five status reads are also gated by mIsGetStatus, which setisGetStatus sets and
 * destroy clears. Playback chooses a file with setPlaybackFile and then streams it with
 * startPlayback; file reads go OpenReadFile, ReadFileData per block, CloseReadFile on the one open
 * file.
 */
package com.dorvodex.usbcamera;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import java.util.Calendar;

/**
 * The one way the screens reach the camera: connects usbCamera when UsbMonitor opens the device
 * and wraps its calls under the names the screens use.
 */
public class UsbDeviceMgr {

    /**
     * Created lazily under the class lock in getInstance and never reset, so destroy releases the
     * camera but keeps this object and its monitor.
     */
    private static UsbDeviceMgr mInstance;

    /**
     * Set only by initInstance; until then no device events arrive at all.
     */
    private UsbMonitor mUsbMonitor;
    /**
     * Holds one screen listener; a later setDeviceConnectListener replaces the earlier one, and
     * null makes the relay drop events.
     */
    private UsbMonitor.OnDeviceConnectListener mDeviceConnectListener;
    /**
     * volatile, so a value written by setisGetStatus or destroy is seen by status reads on any
     * thread.
     */
    private volatile boolean mIsGetStatus = false;

    /**
     * synchronized, so two first calls arriving at the same time cannot create two instances.
     */
    public static synchronized UsbDeviceMgr getInstance() {
        if (mInstance == null) {
            mInstance = new UsbDeviceMgr();
        }
        return mInstance;
    }

    /**
     * Starts watching the USB devices of this application; repeating it changes nothing.
     */
    public static synchronized UsbDeviceMgr initInstance(Context context) {
        UsbDeviceMgr mgr = getInstance();
        Context appContext = context.getApplicationContext();
        // Compares by identity: any context of the same application yields the same application
        // context, so the existing monitor is kept, and one is built only when none exists or it
        // belongs to another context object.
        if (mgr.mUsbMonitor == null || mgr.mUsbMonitor.getContext() != appContext) {
            // The monitor reports to the relay below rather than to the screen listener, which
            // lets usbCamera receive the descriptor before any screen hears of the connection.
            mgr.mUsbMonitor = new UsbMonitor(appContext, mgr.mOnDeviceConnectListener);
            // register posts its scan of already attached devices to the main looper, so a
            // listener set right after initInstance returns still gets that first connection.
            mgr.mUsbMonitor.register();
        }
        return mgr;
    }

    /**
     * With true the app closes: the camera is released and the registered activities finish.
     */
    public static void ActionBootRun(boolean close) {
        // With false nothing happens.
        if (close) {
            // The camera is released before the registered activities are finished.
            getInstance().destroy();
            BaseApplication.getInstance().destoryActivity();
        }
    }

    public void setDeviceConnectListener(UsbMonitor.OnDeviceConnectListener listener) {
        mDeviceConnectListener = listener;
    }

    /**
     * Passes each event on when a screen listener is set; of the five events, only onConnect also
     * does work of its own.
     */
    private final UsbMonitor.OnDeviceConnectListener mOnDeviceConnectListener = new UsbMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device) {
            if (mDeviceConnectListener != null) {
                mDeviceConnectListener.onAttach(device);
            }
        }

        @Override
        public void onDettach(UsbDevice device) {
            if (mDeviceConnectListener != null) {
                mDeviceConnectListener.onDettach(device);
            }
        }

        @Override
        public void onConnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock, boolean create) {
            // initFd runs before the event is forwarded, so a screen reacting to onConnect finds
            // usbCamera already bound to the device; it also runs when no screen listener is set.
            usbCamera.getInstance().initFd(ctrlBlock.getVendorId(), ctrlBlock.getProductId(),
                    ctrlBlock.getFileDescriptor(), ctrlBlock.getUsbfs());
            if (mDeviceConnectListener != null) {
                mDeviceConnectListener.onConnect(device, ctrlBlock, create);
            }
        }

        @Override
        public void onDisconnect(UsbDevice device, UsbMonitor.UsbControlBlock ctrlBlock) {
            if (mDeviceConnectListener != null) {
                mDeviceConnectListener.onDisconnect(device, ctrlBlock);
            }
        }

        @Override
        public void onCancel() {
            if (mDeviceConnectListener != null) {
                mDeviceConnectListener.onCancel();
            }
        }
    };

    /**
     * Releases the camera; the next connection starts a fresh one.
     */
    public void destroy() {
        // Cleared first, so status reads return false from now until setisGetStatus(true) is
        // called again.
        mIsGetStatus = false;
        usbCamera.release();
    }

    public boolean isConnected() {
        // Connected here means usbCamera reports that it holds USB permission.
        return usbCamera.getInstance().hasPermission();
    }

    /**
     * Gates the status reads: while false they report nothing and leave the camera alone.
     */
    public void setisGetStatus(boolean isGetStatus) {
        mIsGetStatus = isGetStatus;
    }

    public boolean swtich2NormalMode() {
        // Puts the camera back into normal mode; FileListActivity switches it to playback mode to
        // list the card.
        return usbCamera.getInstance().changeMode(usbCamera.MODE_NORMAL);
    }

    public boolean switch2PlaybackMode() {
        return usbCamera.getInstance().changeMode(usbCamera.MODE_PLAYBACK);
    }

    public String getDevVersion() {
        return usbCamera.getInstance().getDevVersion();
    }

    public int GetDevResolution() {
        return usbCamera.getInstance().getResolution();
    }

    public boolean setRecordResolution(int res) {
        return usbCamera.getInstance().setRes(res);
    }

    public int GetRecordLength() {
        return usbCamera.getInstance().getRecordLength();
    }

    public boolean setRecordDurtion(int len) {
        return usbCamera.getInstance().setRecordLength(len);
    }

    public int GetFrequence() {
        return usbCamera.getInstance().getFrequence();
    }

    public boolean setFreq(int freq) {
        return usbCamera.getInstance().setFreq(freq);
    }

    public int getGsensorValueStatus() {
        return usbCamera.getInstance().getGsensorValueStatus();
    }

    public boolean setGsensorStatus(int value) {
        return usbCamera.getInstance().setGsensorStatus(value);
    }

    public int getImageReversalStatus() {
        return usbCamera.getInstance().getImageReversalStatus();
    }

    public boolean setImageReversal(int value) {
        return usbCamera.getInstance().setImageReversal(value);
    }

    public int getImageMirrorStatus() {
        return usbCamera.getInstance().getImageMirrorStatus();
    }

    public boolean setImageMirros(int value) {
        return usbCamera.getInstance().setImageMirros(value);
    }

    public int getTvOutStatus() {
        return usbCamera.getInstance().getTvOutStatus();
    }

    public boolean setTvOut(int value) {
        return usbCamera.getInstance().setTvOut(value);
    }

    public int getTargetY() {
        return usbCamera.getInstance().getTargetY();
    }

    public boolean setTargetY(int y) {
        return usbCamera.getInstance().setTargetY(y);
    }

    public void setLockManual() {
        usbCamera.getInstance().setLockManual();
    }

    public boolean startRecord() {
        return usbCamera.getInstance().startRecord();
    }

    public boolean stopRecord() {
        return usbCamera.getInstance().stopRecord();
    }

    public boolean takePhoto() {
        return usbCamera.getInstance().snapshot();
    }

    /**
     * 1 switches the microphone on, 0 off.
     */
    public boolean muteMic(int ctrl) {
        return usbCamera.getInstance().audioCtrl(ctrl);
    }

    public boolean FormatCard() {
        return usbCamera.getInstance().formatCard();
    }

    public boolean GetTFCardStatus() {
        // Short-circuits: while mIsGetStatus is false, the camera is not queried and false is
        // returned. The four reads below work the same way.
        return mIsGetStatus && usbCamera.getInstance().getTFCardStatus();
    }

    public boolean GetGsensorStatus() {
        return mIsGetStatus && usbCamera.getInstance().getGsensorStatus();
    }

    public boolean GetVideoStatus() {
        return mIsGetStatus && usbCamera.getInstance().getVideoStatus();
    }

    public boolean GetAudioStatus() {
        return mIsGetStatus && usbCamera.getInstance().getAudioStatus();
    }

    public boolean GetSnapShotStatus() {
        return mIsGetStatus && usbCamera.getInstance().GetSnapShotStatus();
    }

    public boolean SynCameraTime(int year, int month, int day, int hour, int minute, int second) {
        return usbCamera.getInstance().setTime(year, month, day, hour, minute, second);
    }

    /**
     * Sets the camera clock to the phone's.
     */
    public boolean synchronousTime() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so March gives 2 and is sent as 3; HOUR_OF_DAY is on the 0
        // to 23 clock.
        return SynCameraTime(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    /**
     * Sets the stream format; used before a live stream as well as before playback.
     */
    public int initPlayback(int w, int h, int fps) {
        // Passes usbCamera's int result through unchanged.
        return usbCamera.getInstance().setWidHeighFps(w, h, fps);
    }

    public int startStream(usbCamera.DataCallback callback, usbCamera.DataErrorCallback errorCallback, int w, int h, int fps) {
        usbCamera camera = usbCamera.getInstance();
        // Both callbacks are set before the stream starts, so the first frames and errors already
        // have a receiver.
        camera.setCallback(callback);
        camera.setErrorCallback(errorCallback);
        return camera.startStream(w, h, fps);
    }

    public void stopStream() {
        usbCamera.getInstance().stopStream();
    }

    public boolean setPlaybackFile(String fileName, int type) {
        return usbCamera.getInstance().playFile(fileName, type);
    }

    /**
     * Streams the file chosen with setPlaybackFile.
     */
    public int startPlayback(int w, int h, int fps, usbCamera.DataCallback callback, usbCamera.DataErrorCallback errorCallback) {
        // Same as startStream with the arguments reordered; which file plays comes from the
        // earlier setPlaybackFile.
        return startStream(callback, errorCallback, w, h, fps);
    }

    public boolean stopPlayback() {
        return usbCamera.getInstance().stopPlayFile();
    }

    public boolean pausePlayback() {
        return usbCamera.getInstance().pausePlayFile();
    }

    public boolean resumePlayback() {
        return usbCamera.getInstance().resumePlayFile();
    }

    /**
     * The position is given in whole seconds.
     */
    public boolean setSeekPlayTime(int seconds) {
        return usbCamera.getInstance().setSeekPlayingTime(seconds);
    }

    public int getFileNum(int type) {
        return usbCamera.getInstance().getFileNum(type);
    }

    /**
     * type selects the same file list as in getFileNum.
     */
    public String getFileName(int idx, int type) {
        return usbCamera.getInstance().getFileName(idx, type);
    }

    public byte[] GetFileInfo(int idx, int type) {
        // Returns the camera's raw bytes; BaseApplication.byte2int reads four of them as a
        // little-endian int.
        return usbCamera.getInstance().GetFileInfo(idx, type);
    }

    public boolean OpenReadFile(String name, int type) {
        return usbCamera.getInstance().OpenReadFile(name, type);
    }

    public int OpenReadFileLength(String name, int type) {
        return usbCamera.getInstance().OpenReadFileLength(name, type);
    }

    /**
     * Block {@code block} of the open file, blocks of 2048 bytes.
     */
    public byte[] ReadFileData(int block) {
        // With 2048-byte blocks, block 2 covers bytes 4096 to 6143 of the file opened by
        // OpenReadFile.
        return usbCamera.getInstance().ReadFileData(block);
    }

    public void CloseReadFile() {
        usbCamera.getInstance().CloseReadFile();
    }
}
