/*
 * Shows a live preview from a USB-attached camera and lets the user control the device:
 * UsbDeviceMgr sends the commands, and frames arrive through dataCallback into a SamMedia decoder
 * that draws on the SurfaceView's surface. Shared flags set the startup order: onCreate starts a
 * status-polling thread and a thread that pushes the clock and settings, onResume starts
 * StartStreamThread, and surfaceDestroyed tears the stream and decoder down again. Status fields
 * written every 500 ms by GetDevCamStatusThread are read on the UI thread by UpdateRecordLable,
 * which reposts itself through mHandler to refresh the icons. Menu commands run on worker threads
 * under one shared wait dialog and report back through mHandler or runOnUiThread. An update check
 * can offer a new APK, download it with cancellation through mIsDownloading, and pass it to the
 * installer only after a package and signature match.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.bean.ClientVersion;
import com.dorvodex.usbcamera.dao.FrameBufferManage;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.utils.AlertDialog;
import com.dorvodex.usbcamera.utils.AppUpgrade;
import com.dorvodex.usbcamera.utils.VoiceEffect;
import com.dorvodex.usbcamera.utils.utils;
import com.dorvodex.usbcamera.view.CircleMenuLayout;
import com.dorvodex.usbcamera.view.MySeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Lifecycle order matters here: onCreate starts the polling and configuration threads, onResume
 * starts the stream thread, onPause stops a stream thread that is still waiting, and the surface
 * callback owns the actual stream stop and decoder release.
 */
public class Main3Activity extends Activity {
    private static final String TAG = Main3Activity.class.getSimpleName();

    private static final boolean CODE_BUG = false;

    /**
     * Lowest build number, read from the device version string in CameraParameter, at which the
     * brightness and lock controls are turned on.
     */
    private static final int VALIDVERSION = 20161230;//2016-12-30

    // 菜单按钮的序号
    private static final int RECORD_BTN = 0;// 视频录制
    /**
     * These indexes must match the order of mItemTexts and mItemImgs, because
     * CircleMenuItemOnClick switches on the position the circle menu reports, and
     * UpdateRecordLable relabels the RECORD_BTN and VOICE_BTN items by the same index.
     */
    private static final int TAKING_PIC_BTN = 1;// 拍照按钮
    private static final int VOICE_BTN = 2;// 语音按钮
    private static final int SET_BTN = 3;// 设置按钮
    private static final int PLAYBACK_BTN = 4;// 回放按钮
    private static final int FORMAT_BTN = 5;// 格式化按钮

    //音效
    private final static long LOAD_DEFAULT_TIME = 2000;
    private final static boolean EVENT_SOUND_EDDECT = false; //true 有事件音效

    // Handler中处理的消息
    private static final int MENU_OUT = 0;//菜单的出现与消失动画
    /**
     * Message codes handled in mHandler.dispatchMessage; each value must stay distinct, because
     * the switch and removeMessages select by it alone.
     */
    private static final int SHOW_NO_TFCARD_STATUS = 1;
    private static final int SHOW_TFCARD_STATUS = 2;
    private static final int TFCARD_HIDE_STATUS = 3;
    private static final int SYN_SYSTEM_TIME = 4;//同步时间
    private static final int UPDATE_RECORD_TIME = 5;
    private static final int START_RECORD = 7;
    private static final int STOP_RECORD = 6;
    private static final int TAKING_PICTRUE = 8;
    private static final int SHOW_BRIGHTNESS = 9;//显示亮度
    private static final int NO_OPERATION = 10;//无操作无
    private static final int START_VIDEO_STREAM = 21;
    private static final int STOP_VIDEO_STREAM = 22;
    private static final int BIRGHT_CONTROL_MENU = 23;//隐藏亮度调节显
    private static final int WHETHER_FORMAT = 24;
    private static final int DOWNLOAD_SUCCESS = 25;//下载成功
    private static final int DOWNLOAD_FAILURE = 26;//下载失败
    private static final int EXIT_DOWNLOAD = 27;//退出下载

    /**
     * One 10000 ms delay serves both the circle menu and the brightness bar: each show posts a
     * delayed MENU_OUT or BIRGHT_CONTROL_MENU with this value.
     */
    private static final int DefaultTimeOut = 10 * 1000;//十秒后隐藏菜单栏
    /**
     * Offset between seek bar progress and the device brightness value: the device value is
     * progress + 50, so the bar's max of 70 covers device values 50 to 120, and a device reading
     * of 80 shows as progress 30.
     */
    private static final int SEEK_MIN = 50;//亮度调节滑动条最小值

    /**
     * Target of WritFileTest, which recreates this file empty and opens fileOutputStream on it.
     */
    private static final String mPath = Environment.getExternalStorageDirectory() + "/callback.h264";//保存帧缓冲视频地址

    /**
     * Shared device manager; every device command in this activity and its threads goes through
     * this one instance.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();// 单例获取usb设备管理者
    private SurfaceView mSurfaceView;// 视频显示的View
    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed; StartStreamThread does not open the
     * stream while it is null.
     */
    private Surface mSurface;
    /**
     * Set by StartStreamThread once a stream has been started; CircleMenuItemOnClick ignores menu
     * actions until it is true. Being static, it keeps its value across instances of this
     * activity.
     */
    private static boolean mIsInitEnd = false; //生成播放器是否完成
    private BaseApplication mBaseApplication;

    private FileOutputStream fileOutputStream;//写文件流

    private PowerManager.WakeLock wakeLock = null;//  设置使CPU唤醒软件

    private FrameBufferManage mFrameBufferManage = null;

    /**
     * Time of the last accepted menu action, used for the 800 ms tap debounce in
     * CircleMenuItemOnClick.
     */
    private long lastClick_voice = 0;// record the last click time

    private AlertDialog mAlertDialog;
    private AlertDialog mFormatTipsDialog;

    private CircleMenuLayout mCircleMenuLayout;//菜单界面
    private ImageView mRecordLable;//录像标签
    private TextView mTvTFCardView;
    private TextView mTvFrameRate;//帧数
    private ImageView mIvPowerOff;//关机按钮
    private ImageView mIvMicStatus;//麦克风状态显示
    private ImageView mIvLock;//事件录像图标
    private ImageView mIvBack;//返回按键
    private TranslateAnimation mShowAction;//显示亮度控制栏动画
    private TranslateAnimation mHiddenAction;//隐藏亮度控制栏动画

    /**
     * Brightness as seek bar progress, that is the device value minus SEEK_MIN, computed on the
     * worker thread in CameraParameter and applied by the SHOW_BRIGHTNESS message.
     */
    private int mTargetY = 0;

    /**
     * Starts true and is set false in onPause and onStop; the no-card dialog in
     * SHOW_NO_TFCARD_STATUS is shown only while it is true.
     */
    private boolean isBackground = true; // 是否为后台程序

    private RelativeLayout mRLBrightnessAdjust;
    private RelativeLayout mRLBrightness;
    private RelativeLayout mRLLock;//显示事件锁定相关
    private LinearLayout mLLSetMenu;//设置选择
    private MySeekBar mSeekBar;

    /**
     * Turned on by SHOW_BRIGHTNESS when the device build is new enough; while false, showLockIcon
     * changes nothing and showMenu leaves mLLSetMenu hidden. Being static, it keeps its value
     * across instances.
     */
    private static boolean mBrightControl = false; //亮度调节标志，是否支持亮度调节

    private ProgressDialog pBar;//下载对话框
    /**
     * Volatile because the UI thread clears it (back key on the progress dialog, onPause, handler
     * cases) while the download thread reads it on every chunk to decide whether to stop.
     */
    private volatile boolean mIsDownloading;//是否在下载

    private Dialog mUpgradeDialog;//升级对话框
    private ListView mLvUpgradeContent;//升级描述列表
    private RelativeLayout mRlLaterUpgrade;//暂不升级
    private RelativeLayout mRlUpgrade;//升级按键
    private TextView mTvUpgradeTitle;

    private WaitProgressDialog mWaitProgressDialog;
    private CameraConfig mCameraConfig;//配置类
    /**
     * Started in onCreate and stopped in onDestroy, so it polls for the whole life of the
     * activity.
     */
    private GetDevCamStatusThread mGetDevCamStatusThread;//获取设备状态信息线程

    /**
     * Created in onResume and stopped and cleared in onPause, so each resume gets a new thread.
     */
    private StartStreamThread mStartStreamThread;

    private int mCurrentSeekBar = 0;//当前亮度值
    private int mOperationNum; // operation flag
    /**
     * True while FormatCardThread is formatting; UpdateRecordLable then hides the status icons
     * instead of refreshing them. Set on the worker thread and cleared on the UI thread.
     */
    private boolean Formatting;
    private boolean MediaDecoding;

    /**
     * Entry i of both arrays belongs to menu item i, matching the RECORD_BTN..FORMAT_BTN
     * constants.
     */
    private int[] mItemTexts = new int[]{R.string.circle_start_video, R.string.circle_taking_pictures, R.string.circle_start_record, R.string.circle_set, R.string.circle_playback, R.string.set_sound_formatting};
    private int[] mItemImgs = new int[]{R.drawable.btn_menu_record, R.drawable.btn_menu_take_picture, R.drawable.btn_menu_mic, R.drawable.btn_menu_set, R.drawable.btn_menu_backplay, R.drawable.btn_menu_formatting};

    private boolean isTFCardRemove;
    private boolean isNotTFCardPrompt;
    private boolean isTouchGsensor;
    /**
     * These five status fields are written only by GetDevCamStatusThread, every 500 ms, and read
     * on the UI thread and by worker threads; each value may be up to one poll old.
     */
    private boolean mTFCardStatus;//TF卡状态
    private boolean mGsensorStatus;//事件录像状态 true:锁定
    private boolean mRecordStatus;//false：未录像 true:录像状态
    private boolean mAudioStatus;//false:无声 true：有声
    private boolean mSnapShotStatus;//false:无拍照 true：拍照

    /**
     * Each SoundPool holds a single sound whose id comes from load() in onCreate; all five are
     * released in onDestroy.
     */
    private SoundPool CameraTakePicSP;//拍照声音资源
    private int TakePicMusic;
    private SoundPool CameraRecordSP;//录像声音资源
    private int RecordMusic;
    private SoundPool CameraStopRecordSP;//录像声音资源
    private int RecordStopMusic;
    private SoundPool CameraSDCardSP;//无SD卡资源
    private int CameraSDCardMusic;
    private SoundPool CameraEventSP;//事件录像资源
    private int CameraEventMusic;
    private VoiceEffect mVoiceEffect;//操作音效

    /**
     * Decoder for the preview; created by initMedia, released by delMedia, and checked by
     * frameCallback before each frame is fed.
     */
    private SamMedia samMedia;

    private String CameraType = "";

    private ConcurrentLinkedQueue<byte[]> mRecordQueue = new ConcurrentLinkedQueue<byte[]>();
    /**
     * False until 60 frames have been fed after an SPS frame; while false, frameCallback passes
     * 5000 as the third argument of OnEncodeVideo, afterwards -1.
     */
    boolean isReady;
    /**
     * Set true on every frame received, whether or not it is decoded.
     */
    boolean isConnected;

    /**
     * Set by the STOP_VIDEO_STREAM message.
     */
    private boolean isPreview;

    /**
     * Builds the screen, the configuration object and the sounds, then starts the background
     * threads; the stream itself is started later from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);
        // Keeps the display on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mBaseApplication = BaseApplication.getInstance();
        // Registers this activity with the application so that destoryActivity, reached through
        // SYN_SYSTEM_TIME, can finish it along with the others.
        mBaseApplication.addDestoryActivity(this);
        mVoiceEffect = VoiceEffect.getInstance();
        mAppUpgrade = new AppUpgrade(this);

        // initControls must run first, because showMenu and the threads below use the views it
        // looks up; showMenu with islock false shows the menu and posts its hide 10 s later.
        initControls();
        showMenu(DefaultTimeOut,false);
        // mCameraConfig must exist before CameraParameter and UpdateRecordLable run, since both
        // read and write it.
        mCameraConfig = new CameraConfig(Main3Activity.this);
        mVoiceEffect.initVoiceEffect(Main3Activity.this);
        // In a new activity instance the SoundPool fields are null, so each is created here; load
        // returns the sound id later passed to play, and loading finishes asynchronously.
        if (CameraTakePicSP == null) {
            // SoundPool(int maxStream, int streamType, int srcQuality);
            CameraTakePicSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            // load(Context context, int resId, int priority)
            TakePicMusic = CameraTakePicSP.load(this, R.raw.camera_focus, 1);
        }

        if (CameraRecordSP == null) {
            // SoundPool(int maxStream, int streamType, int srcQuality);
            CameraRecordSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            RecordMusic = CameraRecordSP.load(this, R.raw.videorecord, 1);
        }

        if (CameraStopRecordSP == null) {
            // SoundPool(int maxStream, int streamType, int srcQuality);
            CameraStopRecordSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            RecordStopMusic = CameraStopRecordSP.load(this, R.raw.voice_stop, 1);
        }


        if (CameraSDCardSP == null) {
            CameraSDCardSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            CameraSDCardMusic = CameraSDCardSP.load(this, R.raw.no_sdcard, 1);
        }

        if (CameraEventSP == null) {
            // SoundPool(int maxStream, int streamType, int srcQuality);
            CameraEventSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
            CameraEventMusic = CameraEventSP.load(this, R.raw.camera_event, 1);
        }

        // CameraParameter does its device work on its own thread; UpdateRecordLable runs once now
        // and then reposts itself every 500 ms.
        CameraParameter();
        UpdateRecordLable();

        //监测是否更新
        if (!BaseApplication.LATER_UPGRADE) {
            // The literal holds no "SYS", so the update check runs whenever the user has not
            // chosen "later" through the upgrade dialog.
            if ("CMX_2.0.4-B20170428".indexOf("SYS") == -1) {
                mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());
            }
        }

        // Guarded by null so only one polling thread runs per activity.
        if (mGetDevCamStatusThread == null) {
            mGetDevCamStatusThread = new GetDevCamStatusThread();
            mGetDevCamStatusThread.start();
        }
    }

    /**
     * Recreates the file empty (deleting any existing one first) and opens fileOutputStream on it.
     * Creation errors are only printed; if the stream cannot be opened, a toast shows the
     * exception and fileOutputStream is left as it was.
     */
    private void WritFileTest() {
        File file = new File(mPath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            fileOutputStream = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing beyond the superclass call.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Re-enables frame delivery, starts a stream thread if onPause cleared the previous one, and
     * records mLoadTime for the 2000 ms guard on the back and power buttons.
     */
    @Override
    protected void onResume() {
        super.onResume();

        isInitEnd = true;

        if (mStartStreamThread == null) {
            mStartStreamThread = new StartStreamThread();
            mStartStreamThread.start();
        }

        mLoadTime = System.currentTimeMillis();
    }

    /**
     * Runs on a new thread. On the first connection it copies the device's settings into
     * mCameraConfig; on later runs it pushes the stored settings back to the device where they
     * differ. In both cases the TV-out value is read from the device into the config, and the
     * version check at the end decides whether brightness control is offered.
     */
    private void CameraParameter() {
        new Thread() {
            @Override
            public void run() {
                // The device clock is set from the phone before any settings are read or written.
                synchronousTime();//同步时间
                if (BaseApplication.isFirstConnect) {
                    if (mUsbDeviceMgr != null && mCameraConfig != null) {
                        // 分辨率
                        int resolution = mUsbDeviceMgr.GetDevResolution();
                        if (resolution != -1) {
                            mCameraConfig.setCameraResolution(resolution);
                        }
                        // 录制时长
                        int recordLeng = mUsbDeviceMgr.GetRecordLength();
                        if (recordLeng != -1) {
                            mCameraConfig.setCameraDurtion(recordLeng);
                        }
                        // 摄像头频率
                        int frequence = mUsbDeviceMgr.GetFrequence();
                        if (frequence != -1) {
                            mCameraConfig.setCameraFrequency(frequence);
                        }
                        // Gsensor
                        int gsensor = mUsbDeviceMgr.getGsensorValueStatus();
                        if (gsensor != -1) {
                            mCameraConfig.setCameraGsensor(gsensor);
                        }
                        // 翻转
                        int image_reversal = mUsbDeviceMgr.getImageReversalStatus();
                        if (image_reversal != -1) {
                            mCameraConfig.setCameraOverturn(image_reversal);
                        }
                        // 镜像
                        int image_mirror = mUsbDeviceMgr.getImageMirrorStatus();
                        if (image_mirror != -1) {
                            mCameraConfig.setCameraMirror(image_mirror);
                        }
                        // Tv-out
                        int tv_out = mUsbDeviceMgr.getTvOutStatus();
                        if (tv_out != -1) {
                            mCameraConfig.setCameraTvOut(tv_out == 0 ? false : true);
                        }
                    }
                    // Cleared after the first read, so every later call takes the branch that
                    // pushes stored settings to the device.
                    BaseApplication.isFirstConnect = false;
                } else {
                    //初次不相等，取相机配置数据
                    if (mUsbDeviceMgr != null && mCameraConfig != null) {
                        // 分辨率
                        if (mUsbDeviceMgr.GetDevResolution() != mCameraConfig
                                .getCameraResolution()) {
                            mUsbDeviceMgr.setRecordResolution(mCameraConfig
                                    .getCameraResolution());
                        }

                        // 录制时长
                        if (mUsbDeviceMgr.GetRecordLength() != mCameraConfig.getCameraDurtion()) {
                            mUsbDeviceMgr.setRecordDurtion(mCameraConfig.getCameraDurtion());
                        }
                        // 摄像头频率
                        if (mUsbDeviceMgr.GetFrequence() != mCameraConfig.getCameraFrequency()) {
                            mUsbDeviceMgr.setFreq(mCameraConfig.getCameraFrequency());
                        }
                        // Gsensor
                        if (mUsbDeviceMgr.getGsensorValueStatus() != mCameraConfig.getCameraGsensor()) {
                            mUsbDeviceMgr.setGsensorStatus(mCameraConfig.getCameraGsensor());
                        }
                        // 翻转
                        int img_reversal = mUsbDeviceMgr.getImageReversalStatus();
                        // For reversal and mirror, a failed read (-1) skips the write instead of
                        // sending the stored value.
                        if (img_reversal != -1 && img_reversal != mCameraConfig.getCameraOverturn()) {
                            mUsbDeviceMgr.setImageReversal(mCameraConfig.getCameraOverturn());
                        }
                        // 镜像
                        int img_mirror = mUsbDeviceMgr.getImageMirrorStatus();
                        if (img_mirror != -1 && img_mirror != mCameraConfig.getCameraMirror()) {
                            mUsbDeviceMgr.setImageMirros(mCameraConfig.getCameraMirror());
                        }
                        // Tv-out
                        int tv_out = mUsbDeviceMgr.getTvOutStatus();
                        // TV-out is always taken from the device into the config, in both
                        // branches; any nonzero reply means on.
                        if (tv_out != -1) {
                            mCameraConfig.setCameraTvOut(tv_out == 0 ? false : true);
                        }
                    }
                }
                // 设备版本
                String version = mUsbDeviceMgr.getDevVersion();
                // The device version must contain "-" and "B". The text after the last "B" in the
                // second dash-separated field is read as a yyyyMMdd number. For example,
                // "X-B20170428" gives 20170428, which is at least 20161230, so brightness control
                // is enabled. A tail that is not a number counts as an older version.
                if (version != null && !version.equals("") && version.indexOf("-") != -1 && version.indexOf("B") != -1) {
                    String tmp = version.split("-")[1];
                    String version_date = tmp.substring(tmp.lastIndexOf("B") + 1, tmp.length());
                    int date = 0;
                    try {
                        date = Integer.parseInt(version_date);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // The target value is turned into seek bar progress by subtracting SEEK_MIN,
                    // and the views are updated through SHOW_BRIGHTNESS because this is not the UI
                    // thread. A parse failure leaves date at 0, which takes the else branch.
                    if (date >= VALIDVERSION) {
                        mTargetY = mUsbDeviceMgr.getTargetY() - SEEK_MIN;

                        mHandler.sendEmptyMessage(SHOW_BRIGHTNESS);
                    } else {
                        mBrightControl = false;
                    }
                }
            }
        }.start();
    }

    /**
     * Looks up the views and wires their listeners; onCreate relies on every field set here being
     * non-null before it shows the menu.
     */
    private void initControls() {
        mCircleMenuLayout = (CircleMenuLayout) findViewById(R.id.id_menulayout);//菜单布局
        mCircleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemTexts);// 菜单项的文本和图标
        mCircleMenuLayout.setOnMenuItemClickListener(new CircleMenuItemOnClick());// 菜单项监听器
        mSurfaceView = (SurfaceView) findViewById(R.id.id_sv_preview);//预览界面初始化
        // The callback feeds mSurface and tears the stream down when the surface goes away.
        mSurfaceView.getHolder().addCallback(mCallback);
        mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mSurfaceView.setOnClickListener(new SurfaceViewOnClick());

        mRecordLable = (ImageView) findViewById(R.id.id_iv_record_label);
        // The tag records which color the recording label shows ("0" or "1"); UpdateRecordLable
        // flips it on each pass to make the label blink.
        mRecordLable.setTag("0");

        // The show animation slides a view from one own height above into place, and the hide
        // animation slides it 1.5 heights down; both take 500 ms and are shared by the menu and
        // the brightness views.
        mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        mShowAction.setDuration(500);

        mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.5f);
        mHiddenAction.setDuration(500);

        mTvTFCardView = (TextView) findViewById(R.id.id_TV_TFCard);
        mTvFrameRate = (TextView) findViewById(R.id.id_tv_frame_rate);

        mIvMicStatus = (ImageView) findViewById(R.id.id_iv_mic_label);//麦克风显示是否有声
        mIvPowerOff = (ImageView) findViewById(R.id.id_iv_power_off);//电源键
        mIvPowerOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap within 2000 ms of onResume is ignored; for example a tap 1.5 s after
                // resuming does nothing, while one at 2.5 s finishes the activity.
                if (System.currentTimeMillis() - mLoadTime > LOAD_DEFAULT_TIME) {
                    finish();
                }
            }
        });

        mIvBack = (ImageView) findViewById(R.id.id_iv_preview_back);//返回键
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() - mLoadTime > LOAD_DEFAULT_TIME) {
                    finish();
                }
            }
        });

        mSeekBar = (MySeekBar) findViewById(R.id.id_light_seekBar);
        mSeekBar.setOnSeekBarChangeListener(seekBarChange);

        mRLBrightnessAdjust = (RelativeLayout) findViewById(R.id.id_rl_brightness_adjust);//亮度设置界面
        // Tapping the bar itself restarts both hide timers, so menu and bar stay up another 10 s
        // after each touch.
        mRLBrightnessAdjust.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(DefaultTimeOut, true);
                mOperationNum = 0;
                showBrightControl(DefaultTimeOut, true);
            }
        });
        // Hidden at start; mRLBrightness toggles it, and BIRGHT_CONTROL_MENU hides it again.
        mRLBrightnessAdjust.setVisibility(View.GONE);

        mRLBrightness = (RelativeLayout) findViewById(R.id.id_rl_brightness);
        // Toggles the adjust bar; showBrightControl with islock false posts another hide without
        // removing a pending one.
        mRLBrightness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(DefaultTimeOut, true);
                mOperationNum = 0;
                if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
                    hideBrightControl();
                } else {
                    showBrightControl(DefaultTimeOut, false);
                }
            }
        });

        mLLSetMenu = (LinearLayout) findViewById(R.id.id_ll_set_menu);

        mRLLock = (RelativeLayout) findViewById(R.id.id_rl_lock);//显示事件相关内容
        mIvLock = (ImageView) findViewById(R.id.id_iv_lock);
        // A manual lock is sent only while recording and only if the event lock is not already
        // active.
        mIvLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMenu(DefaultTimeOut, true);
                mOperationNum = 0;
                if (!mGsensorStatus) {
                    if (mRecordStatus) {
                        LockVideoSwitch();
                    }
                }
            }
        });
    }

    private void ShowFrameRate() {
    }

    /**
     * 上锁或解锁
     *
     * @param enable true: lock icon false：unlock icon
     */
    private void showLockIcon(boolean enable) {
        // The lock icon is changed only when the device supports brightness control, that is after
        // SHOW_BRIGHTNESS has run.
        if (mBrightControl)
            mIvLock.setBackgroundResource(enable ? R.drawable.btn_lock_click : R.drawable.btn_unlock_click);
    }

    /**
     * Shows the wait dialog on the calling UI thread, sends the lock command on a worker thread,
     * and dismisses the dialog back on the UI thread.
     */
    private void LockVideoSwitch() {
        startProgressDialog();
        new Thread() {
            @Override
            public void run() {
                mUsbDeviceMgr.setLockManual();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopProgressDialog();
                    }
                });
            }
        }.start();
    }

    /**
     * Uses the last polled card and recording state: with no card it plays the warning sound and
     * shows a toast; otherwise it stops or starts recording and reports success as arg1 1 or 0 to
     * START_RECORD or STOP_RECORD, which also dismiss the wait dialog.
     */
    private void RecordSwitch() {
        startProgressDialog();
        new Thread() {
            @Override
            public void run() {
                if (!mTFCardStatus) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CameraSDCardSP != null && mCameraConfig.getCameraVoiceEffect()) {
                                CameraSDCardSP.play(CameraSDCardMusic, 1, 1, 0, 0, 1);
                            }
                            Toast.makeText(Main3Activity.this, getString(R.string.dialog_msg_no_Tcard), Toast.LENGTH_SHORT).show();
                            stopProgressDialog();
                        }
                    });
                } else {
                    // Message.obtain reuses a pooled message; the handler recycles it after
                    // dispatch.
                    Message message = Message.obtain();
                    if (mRecordStatus) {
                        message.what = STOP_RECORD;
                        message.arg1 = mUsbDeviceMgr.stopRecord() ? 1 : 0;
                    } else {
                        message.what = START_RECORD;
                        message.arg1 = mUsbDeviceMgr.startRecord() ? 1 : 0;
                    }
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Keeps at most one wait dialog: a second call while one is shown does nothing, and
     * stopProgressDialog clears the field so the next call creates a new dialog. Each worker flow
     * pairs one start with one stop.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.show();
        }
    }

    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Runs on the UI thread and calls the device directly. If audio is on it sends muteMic(0),
     * else muteMic(1); the config's voice flag is updated only when the call succeeds, otherwise a
     * toast shows the circle_set string.
     */
    private void VoiceSwitch() {
        if (!mTFCardStatus) {
            Toast.makeText(Main3Activity.this, getString(R.string.dialog_msg_no_Tcard), Toast.LENGTH_SHORT).show();
        } else {
            //检测是否有声
            if (mUsbDeviceMgr.GetAudioStatus()) {
                if (mUsbDeviceMgr.muteMic(0)) {
                    mCameraConfig.setCameraVoice(false);
                } else {
                    Toast.makeText(Main3Activity.this, getString(R.string.circle_set), Toast.LENGTH_LONG).show();
                }
            } else {
                if (mUsbDeviceMgr.muteMic(1)) {
                    mCameraConfig.setCameraVoice(true);
                } else {
                    Toast.makeText(Main3Activity.this, getString(R.string.circle_set), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * 拍照
     */
    private void TakingPictures() {
        // Works like RecordSwitch, but the photo result travels as a boxed Boolean in msg.obj,
        // which TAKING_PICTRUE unboxes.
        startProgressDialog();
        new Thread() {
            @Override
            public void run() {
                if (!mTFCardStatus) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (CameraSDCardSP != null && mCameraConfig.getCameraVoiceEffect()) {
                                CameraSDCardSP.play(CameraSDCardMusic, 1, 1, 0, 0, 1);
                            }
                            Toast.makeText(Main3Activity.this, getString(R.string.dialog_msg_no_Tcard), Toast.LENGTH_SHORT).show();
                            stopProgressDialog();
                        }
                    });
                } else {
                    Message message = Message.obtain();
                    boolean ret = mUsbDeviceMgr.takePhoto();
                    message.what = TAKING_PICTRUE;
                    message.obj = ret;
                    mHandler.sendMessage(message);
                }
            }
        }.start();
    }

    /**
     * Returns true only when it creates a new decoder and initVideo succeeds; if a decoder already
     * exists it returns false and leaves it alone. surfaceDestroyed releases the old decoder
     * before setting isReleaseComplete, which the stream thread waits for.
     */
    private boolean initMedia(Surface surface, int width, int height, int cameraType) {
        boolean ret = false;
        if (samMedia == null) {
            samMedia = new SamMedia();
            ret = samMedia.initVideo(surface, width, height, null, cameraType);
        }
        return ret;
    }


    // 销毁底层消息
    private void delMedia() {
        // Releases the decoder and clears the field, so initMedia can create a new one.
        if (samMedia != null) {
            samMedia.releaseVideo();
            samMedia = null;
        }
    }

    /**
     * Splits an int into four bytes, low byte first; for example 0x01020304 gives {0x04, 0x03,
     * 0x02, 0x01}.
     */
    private byte[] getBytesInt(int value) {
        return new byte[]{
                (byte) (value & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 24) & 0xFF)
        };
    }

    /**
     * Concatenates two arrays: bt1 first, then bt2 starting at bt1.length; lengths 3 and 2 give a
     * 5-byte array with bt2 at index 3. A null argument throws NullPointerException.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Formats the current local time as 14 digits and slices fixed positions: year 0..4, month
     * 4..6 (1 to 12), day 6..8, hour 8..10 on a 24-hour clock, minute 10..12, second 12..14. The
     * result of SynCameraTime is not checked, and isBootStartApp is set either way.
     */
    private void synchronousTime() {
        SimpleDateFormat formatter1 = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate1 = new Date(System.currentTimeMillis());
        String str = formatter1.format(curDate1);
        int year = Integer.parseInt(str.substring(0, 4));

        int month = Integer.parseInt(str.substring(4, 6));

        int day = Integer.parseInt(str.substring(6, 8));

        int hours = Integer.parseInt(str.substring(8, 10));

        int minutes = Integer.parseInt(str.substring(10, 12));

        int seconds = Integer.parseInt(str.substring(12, 14));

        if (mUsbDeviceMgr.SynCameraTime(year, month, day, hours, minutes, seconds)) {
        }
        BaseApplication.isBootStartApp = true;
    }

    /**
     * Closes every dialog, cancels a running download and stops a stream thread that is still
     * waiting, so nothing touches this window while it is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        cancelUpgradeDialog();
        // Clearing the flag makes the download loop send EXIT_DOWNLOAD and stop at its next chunk.
        mIsDownloading = false;
        if (pBar != null) {
            pBar.cancel();
            pBar = null;
        }

        // Clearing isReady, i_frame_flag and i_frame_num makes the next stream wait for a fresh
        // SPS frame.
        isReady = false;
        i_frame_flag = false;
        i_frame_num = 0;
        // With isInitEnd false, frameCallback drops frames until onResume sets it again.
        isInitEnd = false;

        cancelFormatTips();
        stopProgressDialog();
        isBackground = false;

        // stopStreamThread only ends the waiting loop; a stream already opened is stopped in
        // surfaceDestroyed instead.
        if (mStartStreamThread != null) {
            mStartStreamThread.stopStreamThread();
            mStartStreamThread = null;
        }

        if (mAlertDialog != null) {
            mAlertDialog.cancel();
        }
    }

    /**
     * Reverses the setisGetStatus(true) made by StartStreamThread and clears the frame gate again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        mUsbDeviceMgr.setisGetStatus(false);
        isBackground = false;
        isInitEnd = false;
    }

    /**
     * Stops the polling thread, which exits after at most one more 500 ms sleep, ends the
     * UpdateRecordLable refresh loop by removing its pending message, and frees the five sound
     * pools created in onCreate.
     */
    @Override
    protected void onDestroy() {
        // 退出软件
        super.onDestroy();
        if (mGetDevCamStatusThread != null) {
            mGetDevCamStatusThread.stopStatusThread();
            mGetDevCamStatusThread = null;
        }
        cancelUpgradeDialog();
        mHandler.removeMessages(UPDATE_RECORD_TIME);
        CameraTakePicSP.release();
        CameraRecordSP.release();
        CameraStopRecordSP.release();
        CameraSDCardSP.release();
        CameraEventSP.release();
    }

    /**
     * acquireWakeLock:设置使CPU唤醒软件 releaseWakeLock:
     * 释放CPU
     */
    @SuppressWarnings("deprecation")
    private void acquireWakeLock() {
        // Takes a partial wake lock, which keeps the CPU running while the screen may turn off;
        // the null check means it is taken at most once until releaseWakeLock clears it.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                    | PowerManager.ON_AFTER_RELEASE, "PostLocationService");
            if (wakeLock != null)
                wakeLock.acquire();
        }

    }

    /**
     * Releases the wake lock taken by acquireWakeLock and clears the field so it can be taken
     * again.
     */
    @SuppressWarnings("unused")
    private void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * 设置视频录制相关图标显示状态
     */
    private void UpdateRecordLable() {
        // Both branches repost UPDATE_RECORD_TIME after 500 ms, so one call from onCreate keeps
        // the icons refreshing until onDestroy removes the message. While formatting, all four
        // status icons are hidden.
        if (Formatting) {
            findViewById(R.id.id_iv_record_label).setVisibility(View.GONE);
            findViewById(R.id.id_iv_mic_label).setVisibility(View.GONE);
            findViewById(R.id.id_iv_tf_card_label).setVisibility(View.GONE);
            findViewById(R.id.id_iv_event_label).setVisibility(View.GONE);
            mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 500);
        } else {
            if (mRecordStatus) {
                mCircleMenuLayout.ChangeTectViewContent(RECORD_BTN, getString(R.string.circle_stop_video));
                // While recording, the tag flips on each 500 ms pass, so the label alternates red
                // and green and completes one blink cycle per second.
                if (mRecordLable.getTag().equals("0")) {
                    mRecordLable.setVisibility(View.VISIBLE);
                    mRecordLable.setBackgroundResource(R.mipmap.camera_recording_label_red);
                    mRecordLable.setTag("1");
                } else {
                    mRecordLable.setVisibility(View.VISIBLE);
                    mRecordLable.setBackgroundResource(R.mipmap.camera_recording_label_green);
                    mRecordLable.setTag("0");
                }
            } else {
                mCircleMenuLayout.ChangeTectViewContent(RECORD_BTN, getString(R.string.circle_start_video));
                mRecordLable.setVisibility(View.GONE);
                mRecordLable.setTag("0");
                // When not recording the voice item is reset here, and the audio block just below
                // then sets its final text.
                mCircleMenuLayout.ChangeTectViewContent(VOICE_BTN, getString(R.string.circle_start_record));
            }
            if (mAudioStatus) {
                findViewById(R.id.id_iv_mic_label).setVisibility(View.VISIBLE);
                mIvMicStatus.setBackgroundResource(R.mipmap.camera_mic_label_green);
                mCircleMenuLayout.ChangeTectViewContent(VOICE_BTN, getString(R.string.circle_stop_record));
                // The config's voice flag follows the polled audio status on every pass.
                mCameraConfig.setCameraVoice(true);
            } else {
                findViewById(R.id.id_iv_mic_label).setVisibility(View.VISIBLE);
                mIvMicStatus.setBackgroundResource(R.mipmap.camera_close_mic_label_green);
                mCircleMenuLayout.ChangeTectViewContent(VOICE_BTN, getString(R.string.circle_start_record));
                mCameraConfig.setCameraVoice(false);
            }
            if (mTFCardStatus) {
                findViewById(R.id.id_iv_tf_card_label).setVisibility(View.VISIBLE);
                findViewById(R.id.id_iv_tf_card_label).setBackgroundResource(R.mipmap.icon_tf_card_green);
            } else {
                findViewById(R.id.id_iv_tf_card_label).setVisibility(View.VISIBLE);
                findViewById(R.id.id_iv_tf_card_label).setBackgroundResource(R.mipmap.icon_tf_card_red);
            }

            // The event icon needs all three: lock active, card present and recording.
            if (mGsensorStatus && mTFCardStatus && mRecordStatus) {
                findViewById(R.id.id_iv_event_label).setVisibility(View.VISIBLE);
                showLockIcon(true);
            } else {
                findViewById(R.id.id_iv_event_label).setVisibility(View.GONE);
                showLockIcon(false);
            }

            // The toast appears on every pass for as long as the device reports a snapshot, so one
            // snapshot that stays flagged for a second shows about two toasts.
            if (mSnapShotStatus) {
                if (mTFCardStatus) {
                    Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_take_pictures_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(Main3Activity.this, getString(R.string.dialog_msg_no_Tcard), Toast.LENGTH_SHORT).show();
                }
            }

            mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 500);
        }
    }

    /**
     * Created during field initialization on the UI thread, so every case below runs on the UI
     * thread. It overrides dispatchMessage and calls the superclass first, so posted runnables
     * still run before the switch.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(android.os.Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case MENU_OUT:
                    hideMenu();
                    break;
                // Shows the card banner and hides it again 2000 ms later through
                // TFCARD_HIDE_STATUS.
                case SHOW_TFCARD_STATUS:
                    if (mAlertDialog != null) {
                        mAlertDialog.cancel();
                    }
                    TFStatusPrompt(true, getString(R.string.dialog_msg_Tcard));
                    mHandler.sendEmptyMessageDelayed(TFCARD_HIDE_STATUS, 2000);
                    break;
                case SHOW_NO_TFCARD_STATUS:
                    // The dialog is created only while mAlertDialog is null; nothing in this file
                    // sets the field back to null, so it is shown at most once per activity
                    // instance.
                    if (isBackground && mAlertDialog == null) {
                        mAlertDialog = new AlertDialog(Main3Activity.this);
                        mAlertDialog
                                .builder()
                                .setTitle(getString(R.string.dialog_prompt))
                                .setMsg(getString(R.string.dialog_msg_no_Tcard))
                                .setPositiveButton(
                                        getString(R.string.dialog_btn_know),
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                            }
                                        }).show();
                    }
                    break;
                case TFCARD_HIDE_STATUS:
                    TFStatusPrompt(false, "");
                    break;
                case SYN_SYSTEM_TIME:
                    // Finishes every activity registered with the application, including this one.
                    mBaseApplication.destoryActivity();
                    break;
                case UPDATE_RECORD_TIME:
                    UpdateRecordLable();
                    break;
                case START_RECORD:
                    // arg1 is 1 when the device call succeeded; the sound plays only if voice
                    // effects are enabled in the config.
                    if (msg.arg1 == 1) {
                        if (CameraRecordSP != null && mCameraConfig.getCameraVoiceEffect()) {
                            CameraRecordSP.play(RecordMusic, 1, 1, 0, 0, 1);
                        }
                    } else {
                        Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_set_failure), Toast.LENGTH_LONG).show();
                    }
                    stopProgressDialog();
                    break;
                case STOP_RECORD:
                    if (msg.arg1 == 1) {
                        if (CameraStopRecordSP != null && mCameraConfig.getCameraVoiceEffect()) {
                            CameraStopRecordSP.play(RecordStopMusic, 1, 1, 0, 0, 1);
                        }
                    } else {
                        Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_set_failure), Toast.LENGTH_LONG).show();
                    }
                    stopProgressDialog();
                    break;
                case TAKING_PICTRUE:
                    boolean isCapture = (Boolean) msg.obj;
                    if (isCapture) {
                        if (CameraTakePicSP != null && mCameraConfig.getCameraVoiceEffect()) {
                            CameraTakePicSP.play(TakePicMusic, 1, 1, 0, 0, 1);
                        }
                        Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_take_pictures_success), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_take_pictures_failure), Toast.LENGTH_SHORT).show();
                    }
                    stopProgressDialog();
                    break;
                case STOP_VIDEO_STREAM:
                    // Also dismisses the wait dialog like the other command results.
                    isPreview = true;
                    stopProgressDialog();
                    break;
                case SHOW_BRIGHTNESS:
                    // Max 70 plus SEEK_MIN gives device values 50 to 120; progress is the value
                    // computed in CameraParameter.
                    mBrightControl = true;
                    mSeekBar.setMax(70);
                    mSeekBar.setProgress(mTargetY);
                    mRLBrightness.startAnimation(mShowAction);
                    mLLSetMenu.setVisibility(View.VISIBLE);
                    break;
                case BIRGHT_CONTROL_MENU:
                    hideBrightControl();
                    break;
                case WHETHER_FORMAT:
                    showFormatTips();
                    break;

                // The download flag and dialog are cleared first, so the back key listener and
                // onPause have nothing left to cancel.
                case DOWNLOAD_SUCCESS:
                    mIsDownloading = false;
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }

                    // The downloaded file is installed only if it has this app's package name and
                    // exactly the same signatures as the installed app. Otherwise, or when the
                    // installer cannot be started, it is deleted.
                    if (isSignedLikeInstalledApp(new File(mBaseApplication.getDownLoadDir(), "UsbCamera.apk")) && update()) {

                        Toast.makeText(Main3Activity.this, getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(Main3Activity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                        delete();
                    }
                    break;

                // A failed transfer also removes the partial file.
                case DOWNLOAD_FAILURE:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }

                    mIsDownloading = false;

                    Toast.makeText(Main3Activity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                    delete();
                    break;
                // Sent by the download thread when a cancel was seen; it removes the partial file
                // without a toast.
                case EXIT_DOWNLOAD:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }

                    mIsDownloading = false;

                    delete();
                    break;
                default:
                    break;

            }

        }
    };

    /**
     * Instance-level gate checked by frameCallback and StartStreamThread: true after onResume,
     * false after onPause, onStop or surfaceDestroyed.
     */
    private boolean isInitEnd = true;

    private SeekBar.OnSeekBarChangeListener seekBarChange = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Sends one brightness command per drag, when the finger lifts, and restarts the bar's
            // hide timer; for example progress 30 sends 80 to the device.
            showBrightControl(DefaultTimeOut, true);
            int val =seekBar.getProgress() + SEEK_MIN;
            BrightnessAdjustThread mBrightnessThread = new BrightnessAdjustThread(val);
            mBrightnessThread.start();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only resets the operation counter; brightness is sent in onStopTrackingTouch.
            mOperationNum = 0;
        }
    };

    /**
     * The surface lifetime drives the stream: creation only stores the surface for
     * StartStreamThread, and destruction stops the stream and frees the decoder.
     */
    SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
			
			// Clearing the gate first stops frameCallback from feeding the decoder before it is
			// released on the worker thread.
			isInitEnd = false;
            mSurface = null;
			
			new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The stream is stopped before the decoder is freed, and isReleaseComplete is
                    // set last, so a waiting StartStreamThread opens a new stream only after both
                    // are done.
                    mUsbDeviceMgr.stopStream();
                    if (samMedia != null) {
                        delMedia();
                    }
                    BaseApplication.isReleaseComplete = true;
                }
            }.start();

        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mSurface = holder.getSurface();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    };

    /**
     * Scratch copy of the first five bytes of each frame while waiting for an SPS.
     */
    byte[] buff = new byte[5];
    private String i_frame;

    /**
     * True once an SPS frame has been seen; onPause clears it and i_frame_num so the next stream
     * waits again.
     */
    private boolean i_frame_flag;

    private long first_time = 0;
    private long temp_time = 0;
    private long c_time = 0;
    private long frame_num = 0;
    private int i_frame_num = 0;

    /**
     * Called for every frame from the device; frames are fed to the decoder only while isInitEnd
     * is true and a decoder exists. Until an SPS frame arrives, frames are dropped; then 60 frames
     * are fed with 5000 as the third argument, and later frames with -1.
     */
    usbCamera.DataCallback dataCallback = new usbCamera.DataCallback() {
        @Override
        public void frameCallback(byte[] data, int length, int type) {
            isConnected = true;

            if (isInitEnd && (samMedia != null)) {

                if(!isReady){
                    if(!i_frame_flag){
                        // Reads the first five bytes, so each frame must be at least five bytes
                        // long.
                        System.arraycopy(data, 0, buff, 0, 5);
                        i_frame = utils.bytes2HexString(buff);
                        // 等待以SPS (00 00 00 01 x7) 开头的帧
                        if(i_frame != null && data[0] == 0x00 && data[1] == 0x00 && data[2] == 0x00
                                && data[3] == 0x01 && (data[4] & 0x1F) == 0x07){
                            i_frame_flag = true;
                            i_frame_num++;
                            samMedia.OnEncodeVideo(data, length, 5000);
                        }
                    }else{
                        i_frame_num++;

                        // The SPS frame makes the count 1, so readiness comes on the 59th frame
                        // after it; that frame is still fed with 5000, and the frames after it
                        // with -1.
                        if(i_frame_num >= 60){
                            isReady = true;
                        }
                        samMedia.OnEncodeVideo(data, length, 5000);
                    }
                } else {
                    samMedia.OnEncodeVideo(data, length, -1);
                }

                // Once decoding is ready, the application-wide background flag is cleared.
                if(isReady && BaseApplication.isBackground){
                    BaseApplication.isBackground = false;
                }
            }
        }
    };

    /**
     * An interrupt ends the sleep early; it is printed and not passed on.
     */
    private void sleepThread(long mTime) {
        try {
            Thread.sleep(mTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Polls every 500 ms until the surface exists, the gate is open and the previous stream has
     * been released, then opens the stream once and ends by clearing isrun. stopStreamThread can
     * end it while it is still waiting.
     */
    class StartStreamThread extends Thread {
        private volatile boolean isrun = true;

        public void stopStreamThread() {
            isrun = false;
        }

        @Override
        public void run() {
            super.run();

            while (isrun) {
                if (isInitEnd && (mSurface != null) && BaseApplication.isReleaseComplete) {

                    // The device is switched to normal mode and its version stored before the
                    // resolution is read.
                    mUsbDeviceMgr.swtich2NormalMode();

                    String version = mUsbDeviceMgr.getDevVersion();
                    if (version != null && !version.equals("")) {
                        mCameraConfig.setCameraVersion(version);
                    }

                    // A resolution of 0 selects 1920x1080 at 25 fps; any other reply, -1 included,
                    // selects 1280x720 at 30 fps. The value read is written back unchanged with
                    // setRecordResolution.
                    int state = mUsbDeviceMgr.GetDevResolution();

                    mUsbDeviceMgr.setRecordResolution(state);

                    if (state == 0) {
                        if (!initMedia(mSurface, 1920, 1080, 0)) {
                            // When the decoder cannot be created, the whole process exits here.
                            System.exit(0);
                        } else {

                            mUsbDeviceMgr.initPlayback(1920, 1080, 25);
                            mUsbDeviceMgr.startStream(dataCallback, null, 1920, 1080, 25);

                            isInitEnd = true;
                        }
                    } else {
                        if (!initMedia(mSurface, 1280, 720, 1)) {
                            System.exit(0);
                        } else {

                            mUsbDeviceMgr.initPlayback(1280, 720, 30);
                            mUsbDeviceMgr.startStream(dataCallback, null, 1280, 720, 30);

                            isInitEnd = true;
                        }
                    }

                    // Clearing the release flag makes the next stream thread wait for the next
                    // surfaceDestroyed release; the status fetch is switched on and menu actions
                    // are enabled.
                    BaseApplication.isReleaseComplete = false;
                    mUsbDeviceMgr.setisGetStatus(true);
                    mIsInitEnd = true;
                    isrun = false;
                } else {
                    sleepThread(500);
                }
            }

        }
    }

    /**
     * get camera device status thread
     *
     */
    class GetDevCamStatusThread extends Thread {
        /**
         * Written by the UI thread in stopStatusThread and read by this loop, so it is volatile;
         * the loop ends within one 500 ms sleep after the flag is cleared.
         */
        volatile boolean isrun = true;

        public void stopStatusThread() {
            isrun = false;
        }

        @Override
        public void run() {
            while (isrun) {
                if (mUsbDeviceMgr != null) {
                    mTFCardStatus = mUsbDeviceMgr.GetTFCardStatus(); //get sd card status
                    mGsensorStatus = mUsbDeviceMgr.GetGsensorStatus(); //get locking status
                    mRecordStatus = mUsbDeviceMgr.GetVideoStatus(); //get video status
                    mAudioStatus = mUsbDeviceMgr.GetAudioStatus(); //get audio status
                    mSnapShotStatus = mUsbDeviceMgr.GetSnapShotStatus(); //get snapshot status
                }
                sleepThread(500);
            }
        }
    }

    /**
     * Every tap keeps the menu up another 10 s, but an action runs only after the stream has
     * started and more than 800 ms after the last accepted tap; taps at 0 ms and 500 ms run only
     * the first.
     */
    class CircleMenuItemOnClick implements CircleMenuLayout.OnMenuItemClickListener {
        @Override
        public void itemClick(View view, int pos) {
            showMenu(DefaultTimeOut, true);
            mOperationNum = 0;
            if (mIsInitEnd && System.currentTimeMillis() - lastClick_voice > 800) {
                lastClick_voice = System.currentTimeMillis();
                switch (pos) {
                    case RECORD_BTN:
                        RecordSwitch();
                        break;
                    case TAKING_PIC_BTN:
                        TakingPictures();
                        break;
                    case VOICE_BTN:
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        VoiceSwitch();
                        break;
                    case SET_BTN:
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        // The flag is set before opening settings; this activity then finishes,
                        // and hideMenu still runs because finish does not stop the current method.
                        BaseApplication.isParameterSettings = true;
                        startActivity(new Intent(Main3Activity.this, SetCameraActivity.class));
                        finish();
                        hideMenu();
                        break;
                    case PLAYBACK_BTN:
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        startActivity(new Intent(Main3Activity.this, FileListActivity.class));
                        finish();
                        break;
                    case FORMAT_BTN:
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        // This local dialog shadows the field of the same name, so the
                        // SHOW_NO_TFCARD_STATUS dialog is not affected; confirming starts a
                        // FormatCardThread.
                        AlertDialog mAlertDialog = new AlertDialog(Main3Activity.this);
                        mAlertDialog.builder().setTitle(getString(R.string.dialog_prompt)).setMsg(getString(R.string.dialog_msg_formatting)).setPositiveButton(getString(R.string.dialog_btn_ok),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        FormatCardThread mFormatCardThread = new FormatCardThread();
                                        mFormatCardThread.start();
                                    }
                                }).setNegativeButton(getString(R.string.dialog_btn_cancel),
                                new View.OnClickListener() {
                                    public void onClick(View v) {

                                    }
                                }).show();
                        break;
                }
            }
        }

        @Override
        public void itemCenterClick(View view) {
            showMenu(DefaultTimeOut, true);
        }
    }

    /**
     * 显示亮度调节栏
     */
    private void showBrightControl(int time, boolean islock) {
        // Shows the bar and schedules its hide. When it is already visible, islock true first
        // removes the pending hide so only the new 10 s timer counts; with false, an earlier timer
        // can still hide the bar sooner.
        if (mRLBrightnessAdjust.getVisibility() == View.GONE) {
            mRLBrightnessAdjust.setVisibility(View.VISIBLE);
            mHandler.sendEmptyMessageDelayed(BIRGHT_CONTROL_MENU, time);
        } else {
            if (islock) {
                mHandler.removeMessages(BIRGHT_CONTROL_MENU);
            }
            mHandler.sendEmptyMessageDelayed(BIRGHT_CONTROL_MENU, time);
        }
    }

    /**
     * 隐藏亮度调节栏
     */
    private void hideBrightControl() {
        // Removing the pending message stops a later BIRGHT_CONTROL_MENU from acting on a bar
        // shown again in the meantime.
        if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
            mRLBrightnessAdjust.setVisibility(View.GONE);
            mHandler.removeMessages(BIRGHT_CONTROL_MENU);
        }
    }

    /**
     * 显示圆环菜单
     */
    private void showMenu(int time, boolean islock) {
        // A time of zero or less does nothing. The show and timer logic match showBrightControl;
        // the settings row appears with the menu only when brightness control is on.
        if (time > 0) {
            if (mCircleMenuLayout.getVisibility() == View.GONE) {
                mCircleMenuLayout.setVisibility(View.VISIBLE);
                mCircleMenuLayout.startAnimation(mShowAction);
                if (mBrightControl) {
                    mLLSetMenu.setVisibility(View.VISIBLE);
                    mLLSetMenu.startAnimation(mShowAction);
                }
                mHandler.sendEmptyMessageDelayed(MENU_OUT, time);
            } else {
                if (islock) {
                    mHandler.removeMessages(MENU_OUT);
                }
                mHandler.sendEmptyMessageDelayed(MENU_OUT, time);
            }
        }
    }

    /**
     * 隐藏圆环菜单
     */
    private void hideMenu() {
        // Hides the circle menu and the settings row together and drops any pending MENU_OUT.
        if (mCircleMenuLayout.getVisibility() == View.VISIBLE) {
            mCircleMenuLayout.setVisibility(View.GONE);
            mCircleMenuLayout.startAnimation(mHiddenAction);
            mLLSetMenu.setVisibility(View.GONE);
            mLLSetMenu.startAnimation(mHiddenAction);
            mHandler.removeMessages(MENU_OUT);
        }
    }

    /**
     * Set in onResume; the back key, power and back buttons act only after 2000 ms from this time.
     */
    private long mLoadTime;//加载时间

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed, so within the first 2000 ms after resuming it does nothing at
        // all.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if (System.currentTimeMillis() - mLoadTime > LOAD_DEFAULT_TIME) {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 显示TF卡状态
     *
     * @param enable true:显示 false：隐藏
     * @param msg
     */
    private void TFStatusPrompt(boolean enable, String msg) {
        // Shows the card banner with msg, or hides it; msg is ignored when hiding.
        if (enable) {
            findViewById(R.id.id_Rl_TFCard).setVisibility(View.VISIBLE);
            mTvTFCardView.setText(msg);
        } else {
            findViewById(R.id.id_Rl_TFCard).setVisibility(View.GONE);
        }
    }

    private void showFormatTips() {
        // At most one format prompt exists; cancelFormatTips in onPause closes it and clears the
        // field so a later WHETHER_FORMAT can show it again.
        if (mFormatTipsDialog == null) {
            mFormatTipsDialog = new AlertDialog(Main3Activity.this);
            mFormatTipsDialog.builder()
                    .setTitle("检测到TF卡异常,请格式化TF卡!")
                    .setMsg(getString(R.string.dialog_msg_formatting))
                    .setPositiveButton("格式化", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FormatCardThread mFormatCardThread = new FormatCardThread();
                            mFormatCardThread.start();
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .show();
        }
    }

    private void cancelFormatTips() {
        if (mFormatTipsDialog != null) {
            mFormatTipsDialog.cancel();
            mFormatTipsDialog = null;
        }
    }


    /**
     * The constructor runs on the creating thread, here the UI thread from a dialog click, so the
     * wait dialog is up before run starts. Formatting stays true during the device call so
     * UpdateRecordLable hides the icons, and it is cleared on the UI thread with the dialog.
     */
    class FormatCardThread extends Thread {

        FormatCardThread() {
            startProgressDialog();
        }

        @Override
        public void run() {
            super.run();
            if (!mTFCardStatus) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Main3Activity.this, getString(R.string.dialog_msg_no_Tcard), Toast.LENGTH_SHORT)
                                .show();
                        stopProgressDialog();
                        Formatting = false;
                    }
                });

            } else {
                Formatting = true;
                if (mUsbDeviceMgr.FormatCard()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_formatting_success),
                                    Toast.LENGTH_SHORT).show();
                            stopProgressDialog();
                            Formatting = false;
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Main3Activity.this, getString(R.string.toast_msg_formatting_failure),
                                    Toast.LENGTH_SHORT).show();
                            stopProgressDialog();
                            Formatting = false;
                        }
                    });
                }
            }

        }
    }

    /**
     * 升级
     **/
    private AppUpgrade mAppUpgrade;

    private String[] describe_array = null;//升级描述

    /**
     * 版本升级检查回调
     */
    class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener {

        @Override
        public void isNewestVerison() {
        }

        /**
         * Runs on the thread AppUpgrade calls it from, so the dialog is built through
         * runOnUiThread. The description is split on ";"; "a;b;c" gives three lines, while a
         * description without ";" does not fill describe_array, and no dialog is shown unless an
         * earlier call filled it.
         */
        @Override
        public void getVersionInfo(final ClientVersion mver) {
            String describe = mver.getDescription();
            final String version = mver.getVersion();
            final String AppUrl = mver.getVersion_url();

            if (describe.indexOf(";") > -1) {
                describe_array = describe.split(";");
            }
            if (describe_array != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initUpgradeDialog(version, AppUrl);
                    }
                });
            }
        }

    }

    /**
     * Builds the full-screen upgrade dialog once; while one is showing, further calls do nothing.
     * "Later" sets LATER_UPGRADE so that onCreate skips the check afterwards, and "upgrade" starts
     * the download before closing the dialog.
     */
    private void initUpgradeDialog(String version, final String url) {
        if (mUpgradeDialog == null) {
            mUpgradeDialog = new Dialog(this, R.style.dialog_upgrade_full);
            mUpgradeDialog.setCanceledOnTouchOutside(true); //外边可触摸
            mUpgradeDialog.setCancelable(true);                   //返回键可关闭
            Window window = mUpgradeDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.upgrade_animation);
            View view = View.inflate(this, R.layout.upgrade_dialog, null);
            mTvUpgradeTitle = (TextView) view.findViewById(R.id.id_tv_upgrade_title);
            mTvUpgradeTitle.setText(getResources().getString(R.string.upgrade) + "(" + version + ")");
            mLvUpgradeContent = (ListView) view.findViewById(R.id.id_lv_upgrade_content);
            if (describe_array != null) {
                mLvUpgradeContent.setAdapter(new MessageAdapter(this, Arrays.asList(describe_array)));
            }

            mRlLaterUpgrade = (RelativeLayout) view.findViewById(R.id.id_rl_later_upgrade);
            mRlLaterUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseApplication.LATER_UPGRADE = true;
                    cancelUpgradeDialog();
                }
            });
            mRlUpgrade = (RelativeLayout) view.findViewById(R.id.id_rl_upgrade);
            mRlUpgrade.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downFile(url);
                    cancelUpgradeDialog();
                }
            });
            window.setContentView(view);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            mUpgradeDialog.show();
        }
    }

    /**
     * Closes the upgrade dialog and clears the field so a later check can build a new one.
     */
    private void cancelUpgradeDialog() {
        if (mUpgradeDialog != null) {
            mUpgradeDialog.cancel();
            mUpgradeDialog = null;
        }
    }

    /**
     * List adapter for the upgrade description lines; getView inflates a row only when no view is
     * recycled and keeps its TextView in a ViewHolder tag for reuse. A null list counts as empty.
     */
    class MessageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        private List<String> mList;

        public MessageAdapter(Context context, List<String> list) {
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.preview_update_message_item, null);

                holder.mTvMessage = (TextView) convertView.findViewById(R.id.id_tv_update_message);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.mTvMessage.setText(mList.get(position));

            return convertView;
        }

        public final class ViewHolder {

            public TextView mTvMessage;
        }
    }

    /**
     * Shows a non-cancelable-by-touch progress dialog once and downloads the file at url on a new
     * thread into UsbCamera.apk in the application's download directory. Back on the dialog clears
     * mIsDownloading, which the loop checks after each read. The outcome reaches mHandler as
     * DOWNLOAD_SUCCESS, DOWNLOAD_FAILURE or EXIT_DOWNLOAD.
     */
    private void downFile(final String url) {
        if (pBar == null) {
            pBar = new ProgressDialog(this);
            pBar.setCanceledOnTouchOutside(false);

            pBar.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mIsDownloading = false;
                    }
                    return false;
                }
            });
            pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pBar.setTitle(getString(R.string.downloading));
            pBar.setMessage(getString(R.string.please_later));
            pBar.setProgress(0);
            pBar.show();
        }

        // onPause clears pBar, so the thread keeps its own; a cleared flag stops it at its next read.
        final ProgressDialog bar = pBar;
        mIsDownloading = true;
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The content length becomes the bar's maximum, and progress below is counted
                    // in bytes against it.
                    int length = (int) entity.getContentLength();
                    bar.setMax(length);

                    InputStream is = entity.getContent();
                    if (is != null) {

                        File file = new File(
                                mBaseApplication.getDownLoadDir(),
                                "UsbCamera.apk");

                        // An older download is deleted before the new one is written.
                        if (file.exists()) {
                            delete();
                        }

                        fileOutputStream = new FileOutputStream(file);

                        // Reads in 1024-byte chunks; three reads of 1024, 1024 and 500 bytes leave
                        // progress at 2548.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int process = 0;
                        // A back key on the progress dialog or onPause clears mIsDownloading, and
                        // the loop then exits on the next read.
                        while ((ch = is.read(buf)) != -1) {
                            if (!mIsDownloading) {
                                mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
                                break;
                            }
                            fileOutputStream.write(buf, 0, ch);
                            process += ch;
                            bar.setProgress(process);
                        }

                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        fileOutputStream = null;
                    }

                    // Success is reported only if no cancel was seen; a cancelled download has
                    // already sent EXIT_DOWNLOAD from the loop.
                    if (mIsDownloading)
                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);

                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } finally {
                    // The file and the connection are closed on every path, also after a failed
                    // read or write.
                    try {
                        if (fileOutputStream != null) {
                            fileOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    client.getConnectionManager().shutdown();
                }
            }
        }.start();
    }

    /**
     * An archive that cannot be parsed, or has no signatures, gives false. Arrays.equals needs the
     * same number of signatures in the same order, each equal to the installed one.
     */
    private boolean isSignedLikeInstalledApp(File apk) {
        PackageManager pm = getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null) {
                return false;
            }
            return getPackageName().equals(archive.packageName)
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Deletes the downloaded APK if it exists; called after failure, cancellation, a rejected
     * signature and before a new download.
     */
    void delete() {

        File file = new File(
                mBaseApplication.getDownLoadDir(),
                "UsbCamera.apk");

        if (file.exists()) {
            file.delete();
        }

    }


    /**
     * Upgrade
     */
    boolean update() {
        // Opens the installer for the downloaded file through an ACTION_VIEW intent with the APK
        // MIME type; NEW_TASK is set on the intent. Any exception returns false, and
        // DOWNLOAD_SUCCESS then deletes the file.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setDataAndType(
                    Uri.fromFile(new File(mBaseApplication.getDownLoadDir(), "UsbCamera.apk")),
                    "application/vnd.android.package-archive");

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;

        } catch (Exception ex) {
            ex.toString();
            return false;
        }

    }

    /***
     * 亮度调节线程
     */
    class BrightnessAdjustThread extends Thread {
        /**
         * The constructor runs on the UI thread from onStopTrackingTouch and shows the wait
         * dialog; run sends the device value and dismisses the dialog on the UI thread.
         */
        int value;

        public BrightnessAdjustThread(int val) {
            startProgressDialog();
            value = 0;
            value = val;
        }

        @Override
        public void run() {
            super.run();
            mUsbDeviceMgr.setTargetY(value);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressDialog();
                }
            });
        }
    }


    /**
     * 获取相机参数并保存到配置类
     */
    class GetCameraInfoThread extends Thread {
        /**
         * Copies each device setting into mCameraConfig, skipping any read that returns -1, the
         * same steps as the first-connection branch of CameraParameter.
         */
        @Override
        public void run() {
            if (mUsbDeviceMgr != null && mCameraConfig != null) {
                // 分辨率
                int resolution = mUsbDeviceMgr.GetDevResolution();
                if (resolution != -1) {
                    mCameraConfig.setCameraResolution(resolution);
                }
                // 录制时长
                int recordLeng = mUsbDeviceMgr.GetRecordLength();
                if (recordLeng != -1) {
                    mCameraConfig.setCameraDurtion(recordLeng);
                }
                // 摄像头频率
                int frequence = mUsbDeviceMgr.GetFrequence();
                if (frequence != -1) {
                    mCameraConfig.setCameraFrequency(frequence);
                }
                // Gsensor
                int gsensor = mUsbDeviceMgr.getGsensorValueStatus();
                if (gsensor != -1) {
                    mCameraConfig.setCameraGsensor(gsensor);
                }
                // 翻转
                int image_reversal = mUsbDeviceMgr.getImageReversalStatus();
                if (image_reversal != -1) {
                    mCameraConfig.setCameraOverturn(image_reversal);
                }
                // 镜像
                int image_mirror = mUsbDeviceMgr.getImageMirrorStatus();
                if (image_mirror != -1) {
                    mCameraConfig.setCameraMirror(image_mirror);
                }
                // Tv-out
                int tv_out = mUsbDeviceMgr.getTvOutStatus();
                if (tv_out != -1) {
                    mCameraConfig.setCameraTvOut(tv_out == 0 ? false : true);
                }
            }
        }
    }

    /**
     * A tap on the preview hides the brightness bar if shown and toggles the menu; showing it with
     * islock false schedules its hide 10 s later.
     */
    private class SurfaceViewOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            mOperationNum = 0;
            if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
                hideBrightControl();
            }
            if (mCircleMenuLayout.getVisibility() == View.VISIBLE) {
                hideMenu();
            } else {
                showMenu(DefaultTimeOut, false);
            }
        }
    }

}
