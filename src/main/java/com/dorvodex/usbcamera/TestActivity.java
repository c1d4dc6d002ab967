/*
 * A test screen that drives the shared usbCamera object from buttons. The buttons start and stop a
 * 1920x1080 30 fps stream, switch between playback and normal mode, start and stop recording,
 * toggle audio, format the card, and log each stored file's name and info. onCreate opens the log
 * file before wiring the listeners, so the file-info button can write to it. It then walks the
 * attached USB devices, asking permission for each and reporting by toast whether the device can
 * be opened. The four small byte arrays are scratch space reused for every file read.
 */
package com.dorvodex.usbcamera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.dorvodex.usbcamera.utils.LogWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class TestActivity extends BaseActivity {

    /**
     * Taken from usbCamera.getInstance(); every button handler below acts on this one object.
     */
    private usbCamera mUsbCamera = usbCamera.getInstance();
    /**
     * Action carried by the broadcast PendingIntent handed to requestPermission, so the system's
     * grant or denial arrives as a broadcast with this action.
     */
    private final String ACTION_USB_PERMISSION = "com.dorvodex.usbcamera.USB_PERMISSION";
    String name;
    private int total;
    /**
     * Four-byte scratch buffers filled by System.arraycopy from each GetFileInfo result and
     * decoded with byte2int; each pass of the file loop overwrites them.
     */
    byte[] resbuff = new byte[4];
    byte[] framebuff = new byte[4];
    byte[] filedurationbuff = new byte[4];
    byte[] filesizebuff = new byte[4];
    private int resolution;
    private int framerate;
    private LogWriter mLogWriter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        writerFile();
        final PendingIntent mPermissionIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_USB_PERMISSION), 0);
        findViewById(R.id.open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.setWidHeighFps(1920, 1080, 30);
                mUsbCamera.startStream(1920, 1080, 30);
            }
        });
        findViewById(R.id.changeMode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The changeMode result is only reported by toast, and both mode buttons show the
                // same pair of messages, so the toast alone does not tell which mode was
                // requested.
                if(mUsbCamera.changeMode(usbCamera.MODE_PLAYBACK)){
                    showToast("isModel");
                }else{
                    showToast("isnotModel");
                }
            }
        });
        findViewById(R.id.getnormalFileNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the count in the field total; the getfileinfo handler does not read this
                // field and fetches its own count.
                total = mUsbCamera.getFileNum(0x00);
                showToast("total is:"+total);
            }
        });
        findViewById(R.id.startrecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.startRecord();
            }
        });
        findViewById(R.id.stoprecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.stopRecord();
            }
        });
        findViewById(R.id.openvoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.audioCtrl(1);
            }
        });
        findViewById(R.id.closevoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.audioCtrl(0);
            }
        });
        findViewById(R.id.getfileinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This local total shadows the field, so the count is queried again here and the
                // field is left unchanged.
                int total = mUsbCamera.getFileNum(0x00);
                log("total:"+total);
                for(int i = 0;i < total;i++){
                    String fileName = mUsbCamera.getFileName(i, 0x00);
                    log("FileName"+i+":"+fileName);
                    // The info buffer is read as four 4-byte fields: resolution at offset 0, frame
                    // rate at 4, duration at 8 (formatted by secToTime) and size at 12 (formatted
                    // by bytes2kb); it must hold at least 16 bytes or arraycopy throws.
                    byte[] buff = mUsbCamera.GetFileInfo(i, 0x00);
                    System.arraycopy(buff, 8, filedurationbuff, 0, 4);
                    int fileduration = mappApplication.byte2int(filedurationbuff);
                    System.arraycopy(buff, 0, resbuff, 0, 4);
                    System.arraycopy(buff, 4, framebuff, 0, 4);
                    System.arraycopy(buff, 12, filesizebuff, 0, 4);
                    int frame=mappApplication.byte2int(framebuff);
                    int res =mappApplication.byte2int(resbuff);
                    String filedurationString = mappApplication.secToTime(fileduration);
                    String fileLength = BaseApplication.bytes2kb(mappApplication.byte2int(filesizebuff));
                    log(fileName+":"+filedurationString+":"+fileLength+":"+frame+":"+res);
                }
            }
        });
        findViewById(R.id.recordmode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mUsbCamera.changeMode(usbCamera.MODE_NORMAL)){
                    showToast("isModel");
                }else{
                    showToast("isnotModel");
                }
            }
        });
        findViewById(R.id.format).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showToast(String.valueOf(mUsbCamera.formatCard()));
            }
        });
        findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mUsbCamera.stopStream();
            }
        });
        // requestPermission is asynchronous, so hasPermission checked right after it can still be
        // false on first launch, which leads to the no-permission toast.
        UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            showToast("manager == null");
        } else {
            showToast("manager！=null："+manager.toString());
            HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
            showToast("USB设备数量："+String.valueOf(deviceList.size()));
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
            UsbDevice device;
            ArrayList<String> USBDeviceList = new ArrayList<String>();
            while (deviceIterator.hasNext()) {
                device = deviceIterator.next();
                // Each device adds two entries, vendor id then product id, as decimal strings.
                USBDeviceList.add(String.valueOf(device.getVendorId()));
                USBDeviceList.add(String.valueOf(device.getProductId()));
                manager.requestPermission(device, mPermissionIntent);
                showToast("找到我们的设备");
                if (manager.hasPermission(device)) {
                    // The device is opened only to show its file descriptor, and the connection is
                    // closed at once so this screen does not keep the device open.
                    UsbDeviceConnection connection = manager.openDevice(device);
                    if (connection != null) {
                        int fd = connection.getFileDescriptor();
                        showToast("UsbManager openDevice Success fd=："+fd);
                        connection.close();
                    } else {
                        showToast("UsbManager openDevice failed");
                    }
                } else {
                    showToast("我们的设备没有接入权限");
                }
            }
        }
    }
    /**
     * Builds a 32-bit int from four bytes, least significant first, with masks so negative bytes
     * do not sign-extend into higher bits: {0x01,0x02,0x03,0x04} gives 0x04030201 and {0xFF,0,0,0}
     * gives 255, not -1; the array needs at least 4 elements.
     */
    public int byte2int(byte[] res) {       // 一个字节一个字节的转，处理溢出再相加
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示安位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }
    /**
     * Turns pairs of hex characters into bytes, high nibble first: "1A2B" gives {0x1A, 0x2B}; the
     * length is halved with integer division, so an odd trailing character is ignored and an empty
     * string yields an empty array.
     */
    public static byte[] hexStringToByte(String hex) {
        int len = (hex.length() / 2);
        byte[] result = new byte[len];
        char[] achar = hex.toCharArray();
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            result[i] = (byte) (toByte(achar[pos]) << 4 | toByte(achar[pos + 1]));
        }
        return result;
    }

    /**
     * Returns the character's position in the uppercase digit string, so '0'..'9' map to 0..9 and
     * 'A'..'F' to 10..15.
     */
    private static byte toByte(char c) {
        return (byte) "0123456789ABCDEF".indexOf(c);
    }

    /*
   * 打开外部存储上的日志文件
    */
    private void writerFile() {
        File logf = new File(Environment.getExternalStorageDirectory() + File.separator
                + "USBLog.txt");
        try {
            // If opening fails, the exception is swallowed and mLogWriter stays null, which makes
            // log() return without writing.
            mLogWriter = LogWriter.open(logf.getAbsolutePath());
        } catch (IOException e) {
        }
    }
    public void log(String msg) {
        if (mLogWriter == null) {
            return;
        }
        try {
            // Entries are tagged with TestActivity.class; write errors are dropped, so a logging
            // failure never interrupts a button handler.
            mLogWriter.print(TestActivity.class, msg);
        } catch (IOException e) {
        }
    }
}
