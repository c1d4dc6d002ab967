package com.dorvodex.usbcamera.utils;

import com.dorvodex.usbcamera.usbCamera;

public class utils {

    /**
     * Two lowercase hex digits a byte, e.g. {0x00, 0x67} gives "0067".
     */
    public static String bytes2HexString(byte[] src) {
        return usbCamera.getInstance().byte2String(src);
    }
}
