/*
 * Checks a remote service for a newer app version on a background thread and reports the result
 * through a listener. The constructor gets a client module from ClientModuleFactory and keeps its
 * client ID and oneWay value. Those two values and the local version name from getVersion are sent
 * to WebwerviceClient.findCammerVersion. A reply equal to NEWEST_VERSION means no update. Any
 * other reply is parsed as JSON into a ClientVersion and passed to the listener on the worker
 * thread.
 */
package com.dorvodex.usbcamera.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dorvodex.usbcamera.R;
import com.dorvodex.usbcamera.bean.ClientVersion;
import com.dorvodex.usbcamera.customer.ClientModuleBase;
import com.dorvodex.usbcamera.customer.ClientModuleFactory;

public class AppUpgrade {

    private static final String TAG = AppUpgrade.class.getSimpleName();
    private Context mContext;
    /**
     * When true, every non-null reply is replaced by the newest-version marker, so getVersionInfo
     * is never called.
     */
    private static final boolean CODE_BUG = false;
    //最新版本
    private final String NEWEST_VERSION = "0";

    //客户端通用模块
    private ClientModuleBase mClientModuleBase;
    /**
     * Set once in the constructor and sent with every version query, together with mClientModule.
     */
    private String mClientID;
    private String mClientModule;

    public AppUpgrade(Context context) {
        super();
        mContext = context;
        //通用模块
        mClientModuleBase = ClientModuleFactory
                .createClientModule(ClientModuleFactory.ClientStrategy.CMX);
        mClientID = mClientModuleBase.clientID();
        mClientModule = mClientModuleBase.oneWay();
    }

    /**
     * 检测版本是否最新并返回更新信息结果
     */
    public void VersionUpdateTask(final OnUpdateCheckListener updateCheckListener) {
        if (NetworkUtil.getConnFlag() != NetworkUtil.ISCONN) {
        }
        // Each call starts its own thread, so the caller is not blocked. Both listener callbacks
        // run on this worker thread, not the caller's thread.
        new Thread() {
            @Override
            public void run() {
                String result;
                WebwerviceClient client = new WebwerviceClient();
                result = client.findCammerVersion(mClientModule, mClientID, getVersion());

                // A null reply triggers no callback at all, so the listener is not told anything
                // in that case.
                if (result != null) {
                    //CODE_BUG为true时强制视为最新版本
                    if (CODE_BUG) {
                        result = NEWEST_VERSION;
                    }
                    if (result.equals(NEWEST_VERSION)) {
                        //返回无新版本信息
                        if (null != updateCheckListener) {
                            updateCheckListener.isNewestVerison();
                        }
                    } else if (!result.equals(NEWEST_VERSION)) {
                        Gson gson = new Gson();
                        ClientVersion versionInfo = new ClientVersion();
                        try {
                            // Gson reports malformed JSON through JsonParseException subclasses.
                            // Such a reply leaves versionInfo null, so getVersionInfo is skipped.
                            versionInfo = gson.fromJson(result, ClientVersion.class);
                        } catch (JsonParseException e) {
                            //回复不是版本信息(如错误页)，不作处理
                            versionInfo = null;
                        }
                        //返回新版本信息
                        if (null != updateCheckListener && versionInfo != null) {
                            updateCheckListener.getVersionInfo(versionInfo);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * 获取本地版本号
     */
    public String getVersion() {
        // Starts with the version_number_wrong string, so that text is returned if the package
        // lookup throws.
        String st = mContext.getResources().getString(R.string.version_number_wrong);
        PackageManager pm = mContext.getPackageManager();
        try {
            // Flags 0 asks only for the basic PackageInfo. The versionName read from it is the
            // display version string, not the numeric versionCode.
            PackageInfo packinfo = pm.getPackageInfo(mContext.getPackageName(), 0);
            st = packinfo.versionName;
            Logger.d(TAG, "version" + st);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return st;
    }

    /**
     * 创建任务回调接口
     */
    public interface OnUpdateCheckListener {
        //无最新版本信息
        void isNewestVerison();

        //获取最新版本信息
        void getVersionInfo(ClientVersion clientVersion);
    }
}
