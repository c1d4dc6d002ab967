package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.dorvodex.usbcamera.service.MonitorBootOperationService;
import com.dorvodex.usbcamera.service.SynTimeService;
import com.dorvodex.usbcamera.view.CustomeDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The application: app-wide flags, the activity stack that is closed when the camera goes away,
 * and small helpers the screens share. It starts SynTimeService, which registers the USB listener,
 * and MonitorBootOperationService, which acts on the boot-run setting.
 */
public class BaseApplication extends Application {

    /**
     * Set in the constructor, so getInstance() works from the moment the application object
     * exists, before onCreate runs.
     */
    private static BaseApplication mInstance;

    /** true on the first connection: CameraParameter then reads the camera's settings. */
    public static boolean isFirstConnect = false;
    /** set once the camera clock was synchronised. */
    public static boolean isBootStartApp = false;
    /** the last stream was stopped and its decoder released; a new stream may start. */
    public static boolean isReleaseComplete = true;
    /** cleared once the preview shows decoded frames. */
    public static boolean isBackground = true;
    public static boolean isParameterSettings = false;
    public static boolean isNewStack = false;
    public static boolean FirstRecord = false;
    /** "later" in the upgrade dialog skips the update check for the rest of the process. */
    public static boolean LATER_UPGRADE = false;
    /** app-wide debounce of list taps. */
    public static long mLastClick = 0;

    private final List<Activity> mActivityList = new ArrayList<Activity>();
    /**
     * Started minus stopped activities; zero or less means none of the app's screens is visible.
     */
    private int mStartedActivities = 0;
    private Toast mToast;

    public BaseApplication() {
        mInstance = this;
    }

    public static BaseApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                mStartedActivities++;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                mStartedActivities--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Without this, a finished activity would stay in the list until destoryActivity()
                // clears it.
                mActivityList.remove(activity);
            }
        });
        startService(new Intent(this, SynTimeService.class));
        startService(new Intent(this, MonitorBootOperationService.class));
    }

    /**
     * 将Activity压入应用程序Activity栈
     */
    public void addDestoryActivity(Activity activity) {
        if (!mActivityList.contains(activity)) {
            mActivityList.add(activity);
        }
    }

    /**
     * 关闭所有登记过的Activity
     */
    public void destoryActivity() {
        // Loops over a copy, so removals made by onActivityDestroyed cannot disturb the loop.
        for (Activity activity : new ArrayList<Activity>(mActivityList)) {
            activity.finish();
        }
        mActivityList.clear();
    }

    /**
     * True once no activity of the app is visible.
     */
    public static boolean isBackground(Context context) {
        // The context is not used; only the started/stopped count decides.
        return mInstance.mStartedActivities <= 0;
    }

    /**
     * Little-endian, the order the camera uses in GetFileInfo.
     */
    public int byte2int(byte[] b) {
        // Needs at least four bytes. The & 0xff keeps a negative byte from spreading its sign. For
        // example, {0x10, 0x27, 0x00, 0x00} gives 0x2710 = 10000.
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    public static String bytes2kb(int bytes) {
        // 1536 gives "1.50KB". The default locale's DecimalFormat may write a comma as the decimal
        // separator.
        return new DecimalFormat("0.00").format(bytes / 1024.0) + "KB";
    }

    /**
     * mm:ss, or hh:mm:ss from an hour on.
     */
    public String secToTime(int time) {
        // Zero and negative values both show as "00:00".
        if (time <= 0) {
            return "00:00";
        }
        // 3725 s gives 1 h, 2 min, 5 s, shown as "01:02:05". 125 s gives "02:05".
        int hour = time / 3600;
        int minute = time / 60 % 60;
        int second = time % 60;
        if (hour > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
        }
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * Where the app update is downloaded; the folder exists.
     */
    public String getDownLoadDir() {
        return makeDir(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
    }

    /**
     * Where pictures from the camera are saved; the folder exists.
     */
    public String getImageDir() {
        return makeDir(getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    private static String makeDir(File dir) {
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public boolean isNetworkConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, which counts as not connected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void showToast(String msg) {
        // Cancels the previous toast so a new message replaces it instead of waiting behind it.
        cancleToast();
        mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    public void cancleToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }

    public void ShowMessageDialog(Context context, String title, String message, String okStr, String cancleStr,
                                  CustomeDialog.MessageCallBack messageCallBack) {
        new CustomeDialog().ShowMessageDialog(context, title, message, okStr, cancleStr, messageCallBack);
    }

    public void ShowPromptDialog(Context context, String message, String okStr, CustomeDialog.MessageCallBack messageCallBack) {
        new CustomeDialog().ShowPromptDialog(context, message, okStr, messageCallBack);
    }
}
