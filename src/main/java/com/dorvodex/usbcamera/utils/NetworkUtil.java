/*
 * Decides whether the device can reach the internet and caches the answer in the static connFlag.
 * isNetWorkConnected first checks the active network through ConnectivityManager and resets the
 * flag to UNCHECKFLAG when there is none. Only while the flag is UNCHECKFLAG does it probe a fixed
 * HTTPS address with ping1. It then stores ISCONN or UNCONN, so later calls skip the probe.
 * Because the probe does blocking network I/O, calls that reach it must not run on the Android
 * main thread.
 */
package com.dorvodex.usbcamera.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtil {

    private static final String TAG = NetworkUtil.class.getSimpleName();

    //未检测外网
    public static final int UNCHECKFLAG = 0;
    //无外网
    public static final int UNCONN = 1;
    //有外网
    public static final int ISCONN = 2;
    /**
     * Starts unchecked, so the first isNetWorkConnected call with a usable network always probes.
     */
    private static int connFlag = UNCHECKFLAG;

    public static int getConnFlag() {
        return connFlag;
    }

    public static void setConnFlag(int connFlag) {
        NetworkUtil.connFlag = connFlag;
    }

    public static boolean isNetWorkConnected(Context context) {
        // With a null context the local network checks are skipped, and the cached flag or a probe
        // decides the result.
        if (context != null) {
            Logger.d(TAG, "<<<==context != null==>>>");
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // With no active network the cache is reset, so the first call after reconnecting
            // probes again instead of trusting an old result.
            if (mNetworkInfo == null) {
                connFlag = UNCHECKFLAG;
                Logger.d(TAG, "<<<==mNetworkInfo=null==>>>");
                return false;
            }
            Logger.d(TAG, "<<<==mNetworkInfo!= null==>>>");
            boolean flag = mNetworkInfo.isAvailable();
            if (!flag) {
                connFlag = UNCHECKFLAG;
                Logger.d(TAG, "<<<==!isAvailable==>>>");
                return false;
            }
        }
        // Example: the first call with an active network runs ping1. A 200 reply sets ISCONN and
        // returns true, and later calls return true from the cache with no traffic. An UNCONN
        // result sticks in the same way until a missing or unavailable network resets the flag.
        if (connFlag == UNCHECKFLAG) {
            Logger.d(TAG, "<<<==未检查外网连接性过==>>>");
            boolean ping = ping1();
            if (ping) {
                connFlag = ISCONN;
                Logger.d(TAG, "<<<==ping=ISCONN==>>>");
                return true;
            } else {
                connFlag = UNCONN;
                Logger.d(TAG, "<<<==ping=UNCONN==>>>");
                return false;
            }
        } else if (connFlag == UNCONN) {
            Logger.d(TAG, "<<<==connFlag=UNCONN==>>>");
            return false;
        } else {
            Logger.d(TAG, "<<<==connFlag=ISCONN==>>>");
            return true;
        }
    }

    @SuppressWarnings("unused")
    private static boolean ping() {
        boolean result = false;
        StringBuffer stringBuffer = null;
        String ip = "www.baidu.com";// ping 的地址，可以换成任何一种可靠的外网  
        try {
            Process p = Runtime.getRuntime().exec("ping -c 3 -w 100 " + ip);// ping网址3次  
            InputStream input = p.getInputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    input));
            stringBuffer = new StringBuffer();
            String content = "";
            while ((content = in.readLine()) != null) {
                stringBuffer.append(content);
            }
            int status = p.waitFor();
            if (status == 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    // Using HttpURLConnection
    public static boolean ping1() {
        // Success means exactly response code 200. Any other code or any exception, including a
        // timeout, gives false. The 3-second limit covers only opening the connection.
        try {
            URL url = new URL("https://www.baidu.com");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3 * 1000); //时间
            if (conn.getResponseCode() == 200) {
                Logger.d(TAG, "<<<==ResponseCode()==200==>>>");
                return true;
            } else {
                Logger.d(TAG, "<<<==ResponseCode()==failuer==>>>");
                return false;
            }
        } catch (Exception e) {
        }
        Logger.d(TAG, "<<<==ResponseCode()==failuer1==>>>");
        return false;
    }
}
