/*
 * Drives the live preview screen of a USB camera. It feeds encoded frames from UsbDeviceMgr into a
 * SamMedia decoder drawn on a SurfaceView, and offers record, snapshot, microphone, brightness,
 * lock, format, settings and playback controls. GetDevCamStatusThread polls the device every 500
 * ms into shared status flags. UpdateRecordLable re-posts itself to mHandler every 500 ms and
 * turns those flags into on-screen labels. Most device calls run on short worker threads that
 * share one wait dialog and report back through mHandler or runOnUiThread. An optional update
 * check can download a new package, which is installed only if its signatures match those of the
 * installed app.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.bean.ClientVersion;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.utils.AlertDialog;
import com.dorvodex.usbcamera.utils.AppUpgrade;
import com.dorvodex.usbcamera.utils.VoiceEffect;
import com.dorvodex.usbcamera.utils.utils;
import com.dorvodex.usbcamera.view.MySeekBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Main3PActivity extends Activity {

	public static final boolean DEBUG = false;

	private static final String TAG = Main3PActivity.class.getSimpleName();
	/**
	 * Message codes handled in mHandler's switch. Every code here, together with MENU_OUT (0),
	 * SHOW_BRIGHTNESS (9), BIRGHT_CONTROL_MENU (23) and the download codes 25 to 27, must stay
	 * distinct, or one case would swallow another.
	 */
	private static final int SHOW_NO_TFCARD_STATUS = 1;
	private static final int SHOW_TFCARD_STATUS = 2;
	private static final int TFCARD_HIDE_STATUS = 3;
	private static final int UPDATE_RECORD_TIME = 5;

	private static final int TAKING_PICTRUE = 8;

	private static final int STOP_RECORD = 6;
	private static final int START_RECORD = 7;

	private static final int DOWNLOAD_SUCCESS = 25;
	private static final int DOWNLOAD_FAILURE = 26;
	private static final int EXIT_DOWNLOAD = 27;

	/**
	 * This initial value is replaced in onCreate by the instance that initInstance returns for the
	 * application context.
	 */
	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
	/**
	 * Device status flags. GetDevCamStatusThread writes them, and the UI thread reads them in
	 * UpdateRecordLable and the button handlers, so each value can be up to one 500 ms poll old.
	 */
	private boolean mTFCardStatus;
	private boolean mAudioStatus;
	private boolean mRecordStatus;
	private boolean mGsensorStatus;
	private boolean mSnapShotStatus;

	/**
	 * True while FormatCardThread is talking to the card; UpdateRecordLable hides every status
	 * label until it is cleared again.
	 */
	private boolean Formatting;
	private AlertDialog mAlertDialog;
	private int mScreenWidth, mScreenHeight;
	private RelativeLayout mPreviewRLayout;
	private SurfaceView mSurfaceView;
	private CameraConfig mCameraConfig;
	/**
	 * Written on the UI thread (back key, handler cases, onPause) and read inside the download
	 * thread's copy loop; volatile makes a cleared value visible there at the loop's next check.
	 */
	private volatile boolean mIsDownloading;
	private BaseApplication mBaseApplication;
	private AppUpgrade mAppUpgrade;
	private AlertDialog mFormatTipsDialog;
	private WaitProgressDialog mWaitProgressDialog;
	private VoiceEffect mVoiceEffect = VoiceEffect.getInstance();
	private boolean isPreview;

	private SoundPool CameraTakePicSP;// 声明一个SoundPool 
	private int TakePicMusic;// 定义一个整型用load（）；来设置suondID 
	private SoundPool CameraRecordSP;// 声明一个SoundPool 
	private int RecordMusic;// 定义一个整型用load（）；来设置suondID 
	private SoundPool CameraStopRecordSP;// 声明一个SoundPool 
	private int RecordStopMusic;// 定义一个整型用load（）；来设置suondID 

	private SoundPool CameraSDCardSP;// 声明一个SoundPool 
	private int CameraSDCardMusic;// 定义一个整型用load（）；来设置suondID
	private SoundPool CameraEventSP;// 声明一个SoundPool 
	private int CameraEventMusic;// 定义一个整型用load（）；来设置suondID

	/**
	 * Gates frame feeding in dataCallback and stream start in StartStreamThread; onPause, onStop
	 * and surfaceDestroyed set it false, and onResume sets it true.
	 */
	private boolean isInitEnd = true;

	private static final int BIRGHT_CONTROL_MENU = 23;

	// Menu
	private RelativeLayout mRLMenuBack;
	private LinearLayout mLLMenuRecord;
	private LinearLayout mLLMenuTakePic;
	private LinearLayout mLLMenuVoice;
	private LinearLayout mLLMenuSet;
	private LinearLayout mLLMenuBackPlay;
	private LinearLayout mLLMenuFormat;

	private ImageView mIvLock;

	/**
	 * One debounce timestamp shared by the record, picture, voice and format buttons. For example,
	 * record pressed at t=0 blocks a picture press at t=500 ms, and a press at t=900 ms is
	 * accepted.
	 */
	private long lastClick_voice = 0;
	/**
	 * Static, so it outlives this activity instance. It becomes true once SHOW_BRIGHTNESS is
	 * handled and then makes showMenu show the set menu and lets showLockIcon change the lock
	 * icon.
	 */
	private static boolean mBrightControl = false;

	private int[] mItemTexts = { R.string.circle_start_video,
			R.string.circle_taking_pictures, R.string.circle_start_record,
			R.string.circle_set, R.string.circle_playback,
			R.string.set_sound_formatting, };
	private int[] mItemImgs = { R.drawable.btn_menu_record,
			R.drawable.btn_menu_take_picture, R.drawable.btn_menu_mic,
			R.drawable.btn_menu_set, R.drawable.btn_menu_backplay,
			R.drawable.btn_menu_formatting };

	private RelativeLayout mRLBrightnessAdjust;
	private ImageView mRecordLable;
	private ImageView mIvMicStatus;
	private TextView mTvTFCardView;
	private TextView mTvFrameRate;
	private boolean isBackground = true;
	private TextView mTvRecordStatus;
	private TextView mTvVoiceStatus;
	/**
	 * Message code that hides the menu; showMenu schedules it.
	 */
	private static final int MENU_OUT = 0;
	/**
	 * Offset between seek bar progress and the device brightness value; with the bar's maximum of
	 * 70, progress 0..70 maps to 50..120.
	 */
	private static final int SEEK_MIN = 50;
	/**
	 * Seek bar position computed in CameraParameter as the device value minus SEEK_MIN, and
	 * applied when SHOW_BRIGHTNESS is handled.
	 */
	private int mTargetY = 0;// 默认亮度为50
	private MySeekBar mSeekBar;
	private LinearLayout mLLSetMenu;
	private RelativeLayout mRLBrightness;
	private static final int SHOW_BRIGHTNESS = 9;

	/**
	 * Lowest firmware date number for which brightness control is offered; CameraParameter
	 * compares the digits after "B" in the device version with it.
	 */
	private static final int VALIDVERSION = 20161230;

	private GoogleApiClient client;
	private SamMedia samMedia;
	private int mOperationNum;

	/**
	 * Created in onResume and cleared in onPause, so each resume starts at most one stream-start
	 * pass.
	 */
	private StartStreamThread mStartStreamThread;
	/**
	 * Created once in onCreate and stopped in onDestroy, so polling continues while the activity
	 * is paused.
	 */
	private GetDevCamStatusThread mGetDevCamStatusThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main3_p);
		// Keeps the display on while this preview window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Display My_Display = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = My_Display.getWidth();
		mScreenHeight = My_Display.getHeight();

		// initInstance gets the application context, so the manager does not hold this activity.
		mUsbDeviceMgr = UsbDeviceMgr.initInstance(getApplicationContext());
		mCameraConfig = new CameraConfig(this);
		mBaseApplication = BaseApplication.getInstance();
		mBaseApplication.addDestoryActivity(Main3PActivity.this);

		mAppUpgrade = new AppUpgrade(this);
		mVoiceEffect.initVoiceEffect(this);

		// load the music file into SoundPool
		if (CameraTakePicSP == null) {
			// Each cue gets its own pool holding one clip, and load returns the sound ID that is
			// later passed to play. Loading is asynchronous, so a play issued before loading
			// finishes may stay silent.
			CameraTakePicSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
			TakePicMusic = CameraTakePicSP.load(Main3PActivity.this, R.raw.camera_focus, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级
		}

		if (CameraRecordSP == null) {
			CameraRecordSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
			RecordMusic = CameraRecordSP.load(Main3PActivity.this, R.raw.videorecord, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级

		}
		if (CameraStopRecordSP == null) {
			CameraStopRecordSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
			RecordStopMusic = CameraStopRecordSP.load(Main3PActivity.this,
					R.raw.voice_stop, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级

		}

		if (CameraSDCardSP == null) {
			CameraSDCardSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
			CameraSDCardMusic = CameraSDCardSP.load(Main3PActivity.this,
					R.raw.no_sdcard, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级

		}

		if (CameraEventSP == null) {
			CameraEventSP = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);// 第一个参数为同时播放数据流的最大个数，第二数据流类型，第三为声音质量
			CameraEventMusic = CameraEventSP.load(Main3PActivity.this,
					R.raw.camera_event, 1);// 把你的声音素材放到res/raw里，第2个参数即为资源文件，第3个为音乐的优先级

		}

		// initControls must run first: UpdateRecordLable dereferences the views it looks up, and
		// the SHOW_BRIGHTNESS message posted from CameraParameter uses mSeekBar and mLLSetMenu.
		initControls();
		UpdateRecordLable();
		CameraParameter();

		// LATER_UPGRADE is set by the dialog's "later" button. The literal does not contain "SYS",
		// so the update check runs whenever LATER_UPGRADE is false.
		if (!BaseApplication.LATER_UPGRADE && !"CMX_2.0.4-B20170428".contains("SYS")) {
			mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());// 版本更新
		}

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		// Shows the menu if it is hidden, or else keeps it, and in both cases schedules MENU_OUT,
		// so the menu disappears 10 s after launch unless it is touched.
		showMenu(10000, false);

		// Polling starts here rather than in onResume, so the status flags already have values
		// when the stream starts.
		if (mGetDevCamStatusThread == null) {
			mGetDevCamStatusThread = new GetDevCamStatusThread();
			mGetDevCamStatusThread.start();
		}
	}

	/**
	 * @param delayTime
	 *            当delayTime为负数时，不做处理
	 * @param isDealy
	 *            当isDealy为true，重新计算时间
	 */
	private void showMenu(int delayTime, boolean isDealy) {
		// Within the non-negative branch, a hidden menu is made visible with the slide-in
		// animation, and a visible one only gets its hide timer handled.
		if (delayTime >= 0) {
			if (findViewById(R.id.id_rl_preview_back).getVisibility() == View.GONE) {
				findViewById(R.id.id_rl_preview_back).setVisibility(
						View.VISIBLE);
				findViewById(R.id.id_rl_preview_back).startAnimation(
						mShowAction);

				findViewById(R.id.id_ll_bottom_menu).setVisibility(
						View.VISIBLE);
				findViewById(R.id.id_ll_bottom_menu)
						.startAnimation(mShowAction);

				// The brightness set menu is shown only after firmware support was confirmed
				// through SHOW_BRIGHTNESS.
				if (mBrightControl) {
					mLLSetMenu.setVisibility(View.VISIBLE);
					mLLSetMenu.startAnimation(mShowAction);
				}
				// Every caller in this class passes 10000, so the menu hides 10 s after being
				// shown.
				mHandler.sendEmptyMessageDelayed(MENU_OUT, delayTime);
			} else {
				// With isDealy false, an earlier pending MENU_OUT stays queued, so the menu still
				// hides at the earlier time. Button handlers pass true to restart the full 10 s
				// countdown.
				if (isDealy) {
					mHandler.removeMessages(MENU_OUT);
				}

				mHandler.sendEmptyMessageDelayed(MENU_OUT, delayTime);
			}
		}
	}

	private void hideMenu() {
		if (findViewById(R.id.id_rl_preview_back).getVisibility() == View.VISIBLE) {
			findViewById(R.id.id_rl_preview_back).setVisibility(View.GONE);
			findViewById(R.id.id_rl_preview_back)
					.startAnimation(mHiddenAction);

			findViewById(R.id.id_ll_bottom_menu).setVisibility(View.GONE);
			findViewById(R.id.id_ll_bottom_menu)
					.startAnimation(mHiddenAction);

			mLLSetMenu.setVisibility(View.GONE);
			mLLSetMenu.startAnimation(mHiddenAction);
			// Removing the pending MENU_OUT keeps an old message from cutting short the countdown
			// of the next showMenu.
			mHandler.removeMessages(MENU_OUT);
		}
	}

	/**
	 * 更新录像参数
	 */
	private void UpdateRecordLable() {

		// While formatting, every status label is hidden, but the 500 ms loop below is still
		// re-posted so the labels return after Formatting clears.
		if (Formatting) {

			findViewById(R.id.id_iv_record_label).setVisibility(View.GONE);
			findViewById(R.id.id_iv_mic_label).setVisibility(View.GONE);
			findViewById(R.id.id_iv_tf_card_label).setVisibility(View.GONE);
			findViewById(R.id.id_iv_event_label).setVisibility(View.GONE);
			mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 500);

		} else {
			// While recording, the tag flips between "0" and "1" on each 500 ms tick and swaps the
			// red and green images, so one full blink cycle takes 1 s.
			if (mRecordStatus) {

				mTvRecordStatus.setText(R.string.circle_stop_video);
				if (mRecordLable.getTag().equals("0")) {
					mRecordLable.setVisibility(View.VISIBLE);
					mRecordLable
							.setBackgroundResource(R.mipmap.camera_recording_label_red);
					mRecordLable.setTag("1");
				} else {
					mRecordLable.setVisibility(View.VISIBLE);
					mRecordLable
							.setBackgroundResource(R.mipmap.camera_recording_label_green);
					mRecordLable.setTag("0");
				}
			} else {
				mTvRecordStatus.setText(R.string.circle_start_video);
				mRecordLable.setVisibility(View.GONE);
				mRecordLable.setTag("0");
			}

			// Besides the mic label, the polled audio state is written into CameraConfig, so the
			// stored voice setting follows the device.
			if (mAudioStatus) {
				findViewById(R.id.id_iv_mic_label).setVisibility(View.VISIBLE);
				mIvMicStatus
						.setBackgroundResource(R.mipmap.camera_mic_label_green);

				mTvVoiceStatus.setText(R.string.circle_stop_record);
				mCameraConfig.setCameraVoice(true);

			} else {
				findViewById(R.id.id_iv_mic_label).setVisibility(View.VISIBLE);

				mIvMicStatus
						.setBackgroundResource(R.mipmap.camera_close_mic_label_green);

				mTvVoiceStatus.setText(R.string.circle_start_record);
				mCameraConfig.setCameraVoice(false);
			}

			// The card label stays visible in both states; its green or red image tells whether a
			// card is present.
			if (mTFCardStatus) {
				findViewById(R.id.id_iv_tf_card_label).setVisibility(
						View.VISIBLE);
				findViewById(R.id.id_iv_tf_card_label).setBackgroundResource(
						R.mipmap.icon_tf_card_green);
			} else {
				findViewById(R.id.id_iv_tf_card_label).setVisibility(
						View.VISIBLE);
				findViewById(R.id.id_iv_tf_card_label).setBackgroundResource(
						R.mipmap.icon_tf_card_red);
			}

			// The event label and the locked icon appear only when the G-sensor flag, the card and
			// recording are all reported true together.
			if (mGsensorStatus && mTFCardStatus && mRecordStatus) {
				findViewById(R.id.id_iv_event_label).setVisibility(View.VISIBLE);

				showLockIcon(true);

			} else {
				findViewById(R.id.id_iv_event_label).setVisibility(View.GONE);
				showLockIcon(false);
			}

			/* 根据标志位进行判断是否更新提示字符 */
			if (mSnapShotStatus) {
				// Because this method runs every 500 ms, the toast is shown again on each tick for
				// as long as the polled snapshot flag stays true.
				if (mTFCardStatus) {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.toast_msg_take_pictures_success),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.dialog_msg_no_Tcard),
							Toast.LENGTH_SHORT).show();

				}
			}

			// Self-rescheduling loop; onDestroy removes the pending UPDATE_RECORD_TIME message to
			// end it.
			mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 500);
		}
	}

	/**
	 * 初始化视图
	 */
	private void initControls() {

		mPreviewRLayout = (RelativeLayout) findViewById(R.id.id_rl_preview_port);
		mSurfaceView = (SurfaceView) findViewById(R.id.id_sv_preview_port);
		RelativeLayout.LayoutParams layoutParams = (LayoutParams) mPreviewRLayout
				.getLayoutParams();
		layoutParams.width = mScreenWidth;
		// The preview box is sized to 16:9 from the screen width using integer division; for
		// example, a width of 1080 gives a height of 9720 / 16 = 607.
		layoutParams.height = (mScreenWidth * 9) / 16;
		mPreviewRLayout.setLayoutParams(layoutParams);
		// The callback hands the Surface to StartStreamThread and releases the stream when the
		// surface goes away.
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mSurfaceView.setOnClickListener(new SurfaceViewOnClick());

		mRecordLable = (ImageView) findViewById(R.id.id_iv_record_label);
		// The initial "0" tag is needed because UpdateRecordLable calls getTag().equals on it; a
		// null tag would throw.
		mRecordLable.setTag("0");
		mIvMicStatus = (ImageView) findViewById(R.id.id_iv_mic_label);

		mTvTFCardView = (TextView) findViewById(R.id.id_TV_TFCard);
		mTvFrameRate = (TextView) findViewById(R.id.id_tv_frame_rate);

		mIvLock = (ImageView) findViewById(R.id.id_iv_lock);

		mIvLock.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mOperationNum = 0;

				// A manual lock is requested only while recording and while the G-sensor flag is
				// not already set.
				if (!mGsensorStatus && mRecordStatus) {
					LockVideoSwitch();// 锁定加锁
				}
			}
		});

		mTvRecordStatus = (TextView) findViewById(R.id.id_tv_video_status);
		mTvVoiceStatus = (TextView) findViewById(R.id.id_tv_voice_status);

		mSeekBar = (MySeekBar) findViewById(R.id.id_light_seekBar);
		mSeekBar.setOnSeekBarChangeListener(seekBarChange);
		mLLSetMenu = (LinearLayout) findViewById(R.id.id_ll_set_menu);
		mRLBrightnessAdjust = (RelativeLayout) findViewById(R.id.id_rl_brightness_adjust);
		mRLBrightnessAdjust.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mOperationNum = 0;

				// A click on the open adjust panel passes true, so the pending auto-hide is
				// removed and the 10 s timer restarts.
				showBrightControl(10000, true);
			}
		});
		mRLBrightnessAdjust.setVisibility(View.GONE);

		mRLBrightness = (RelativeLayout) findViewById(R.id.id_rl_brightness);
		mRLBrightness.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mOperationNum = 0;

				// The brightness icon toggles the adjust panel; opening it starts a 10 s
				// auto-hide.
				if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
					hideBrightControl();
				} else {
					showBrightControl(10000, false);
				}
			}
		});

		// The show animation slides a view in from one own height above its place, and the hide
		// animation slides it down by 1.5 heights; both take 500 ms and must exist before showMenu
		// first runs.
		mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1,
				Animation.RELATIVE_TO_SELF, 0);
		mShowAction.setDuration(500);
		mHiddenAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1.5f);
		mHiddenAction.setDuration(500);

		BackOnClick();
		RecordOnClick();
		TakePicOnClick();
		VoiceOnClick();
		SetOnClick();
		BackPlayOnClick();
		FormatOnClick();
	}

	private TranslateAnimation mShowAction;
	private TranslateAnimation mHiddenAction;

	/**
	 * 屏幕点击Listener
	 */
	private class SurfaceViewOnClick implements OnClickListener {

		/**
		 * A tap on the preview closes the brightness panel if it is open and toggles the menu.
		 */
		@Override
		public void onClick(View view) {

			mOperationNum = 0;

			if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
				hideBrightControl();
			}

			if (findViewById(R.id.id_rl_preview_back).getVisibility() == View.VISIBLE) {
				hideMenu();
			} else {
				showMenu(10000, false);
			}
		}
	}

	/**
	 * 返回监听器
	 */
	private void BackOnClick() {

		mRLMenuBack = (RelativeLayout) findViewById(R.id.id_rl_preview_back);
		mRLMenuBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Back is ignored within 2 s of onResume, which keeps a stray tap from leaving the
				// screen right after it opens.
				if (System.currentTimeMillis() - mLoadTime > 2000) {
					finish();// 回到主页面
				}

			}
		});
	}

	/**
	 * 录像监听器
	 */
	private void RecordOnClick() {
		mLLMenuRecord = (LinearLayout) findViewById(R.id.id_ll_menu_record);
		mLLMenuRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showMenu(10000, true);

				// Recording is allowed only after the decoder has been fed enough frames for
				// isReady, and only outside the shared 800 ms debounce window.
				if (isReady) {
					if (System.currentTimeMillis() - lastClick_voice > 800) {
						lastClick_voice = System.currentTimeMillis();
						RecordSwitch();
					}
				}
			}
		});
	}

	private void TakePicOnClick() {
		mLLMenuTakePic = (LinearLayout) findViewById(R.id.id_ll_menu_pic);
		mLLMenuTakePic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenu(10000, true);
				// Unlike record and voice, a snapshot does not wait for isReady; only the debounce
				// applies.
				if (System.currentTimeMillis() - lastClick_voice > 800) {
					lastClick_voice = System.currentTimeMillis();

					TakingPictures();
				}
			}
		});
	}

	private void VoiceOnClick() {
		mLLMenuVoice = (LinearLayout) findViewById(R.id.id_ll_menu_voice);
		mLLMenuVoice.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showMenu(10000, true);

				if (isReady) {
					if (System.currentTimeMillis() - lastClick_voice > 800) {
						lastClick_voice = System.currentTimeMillis();
						// Plays the click cue when enabled; the timestamp is then set again just
						// before VoiceSwitch.
						mVoiceEffect.playVoiceEffect(mCameraConfig
								.getCameraVoiceEffect());

						lastClick_voice = System.currentTimeMillis();
						VoiceSwitch();
					}
				}
			}
		});
	}

	private void SetOnClick() {
		mLLMenuSet = (LinearLayout) findViewById(R.id.id_ll_menu_set);
		mLLMenuSet.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mVoiceEffect.playVoiceEffect(mCameraConfig
						.getCameraVoiceEffect());
				// Marks that the settings screen was opened from here, then finishes this
				// activity. Its onPause and surface teardown stop the stream before the new screen
				// uses the device.
				BaseApplication.isParameterSettings = true;
				startActivity(new Intent(Main3PActivity.this,
						SetCameraPActivity.class));
				Main3PActivity.this.finish();
			}
		});
	}

	private void BackPlayOnClick() {
		mLLMenuBackPlay = (LinearLayout) findViewById(R.id.id_ll_menu_backplay);
		mLLMenuBackPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mVoiceEffect.playVoiceEffect(mCameraConfig
						.getCameraVoiceEffect());
				startActivity(new Intent(Main3PActivity.this,
						FileListActivity.class));
				Main3PActivity.this.finish();// 回到主页面

			}
		});
	}

	private void FormatOnClick() {
		mLLMenuFormat = (LinearLayout) findViewById(R.id.id_ll_menu_formatting);
		mLLMenuFormat.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				showMenu(10000, true);

				if (System.currentTimeMillis() - lastClick_voice > 800) {
					lastClick_voice = System.currentTimeMillis();
					mVoiceEffect.playVoiceEffect(mCameraConfig
							.getCameraVoiceEffect());
					// Formatting starts only from the dialog's OK button; cancel does nothing.
					new AlertDialog(Main3PActivity.this)
							.builder()
							.setTitle(getString(R.string.dialog_prompt))
							.setMsg(
									getString(R.string.dialog_msg_formatting))
							.setPositiveButton(
									getString(R.string.dialog_btn_ok),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
											// The thread's constructor runs here on the UI thread,
											// so the wait dialog appears before run starts.
											new FormatCardThread().start();

										}
									})
							.setNegativeButton(
									getString(R.string.dialog_btn_cancel),
									new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).show();

				}
			}
		});
	}

	/**
	 * 开始或停止录像
	 */
	private void RecordSwitch() {
		// The wait dialog is dismissed on every path: on the no-card path inside the runnable, and
		// otherwise in the STOP_RECORD or START_RECORD handler case.
		startProgressDialog();
		new Thread() {
			@Override
			public void run() {

				// The card check uses the polled flag, so a card change is seen up to 500 ms late.
				if (!mTFCardStatus) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (CameraSDCardSP != null
									&& mCameraConfig.getCameraVoiceEffect()) {// 播放提示音
								CameraSDCardSP.play(CameraSDCardMusic,
										(float) 1.0, (float) 1.0, 0, 0,
										(float) 1.0);
							}
							Toast.makeText(
									Main3PActivity.this,
									getString(R.string.dialog_msg_no_Tcard),
									Toast.LENGTH_SHORT).show();
							stopProgressDialog();
						}
					});

				} else {

					Message message = Message.obtain();

					// The direction comes from the polled recording flag; arg1 carries 1 for
					// success and 0 for failure to the handler, which plays a cue or shows a
					// toast.
					if (mRecordStatus) {
						message.what = STOP_RECORD;
						if (mUsbDeviceMgr.stopRecord()) {
							message.arg1 = 1;
						} else {
							message.arg1 = 0;

						}

					} else {
						message.what = START_RECORD;
						if (mUsbDeviceMgr.startRecord()) {
							message.arg1 = 1;
						} else {
							message.arg1 = 0;

						}

					}
					mHandler.sendMessage(message);
				}
			}
		}.start();
	}

	/**
	 * Frame gating state: feeding waits for the first sequence parameter set, then counts frames
	 * until the stream is considered ready. onPause resets all of it.
	 */
	private String i_frame;
	private boolean i_frame_flag;
	private long frame_num = 0;
	private int i_frame_num = 0;
	boolean isReady;
	boolean isConnected;
	/**
	 * Scratch copy of the first five bytes of a frame.
	 */
	byte[] buff = new byte[5];

	usbCamera.DataCallback dataCallback = new usbCamera.DataCallback() {

		@Override
		public void frameCallback(byte[] buffer, int length, int type) {
			// Marks that frames are arriving, whether or not they are fed to the decoder.
			isConnected = true;
			// Frames are dropped while the activity is paused or before initMedia has created the
			// decoder.
			if (isInitEnd && samMedia != null) {

				if (!isReady) {
					if (!i_frame_flag) {

						// Assumes every buffer holds at least five bytes; arraycopy throws for a
						// shorter one.
						System.arraycopy(buffer, 0, buff, 0, 5);
						i_frame = utils.bytes2HexString(buff);

						if (i_frame != null) {

							// 起始码 00 00 00 01 且 NAL 类型为 7 时开始送入解码
							if (buffer[0] == 0x00 && buffer[1] == 0x00
									&& buffer[2] == 0x00 && buffer[3] == 0x01
									&& (buffer[4] & 0x1f) == 7) {

								// Counting starts at 1 on the parameter-set frame and grows by one
								// per later frame, so isReady becomes true on the 59th frame after
								// it.
								i_frame_flag = true;
								i_frame_num++;
								// Frames before the first sequence parameter set are never passed
								// on, so decoding starts from a frame that carries the stream
								// parameters.
								samMedia.OnEncodeVideo(buffer, length, 5000);

							}
						}

					} else {

						i_frame_num++;

						if (i_frame_num >= 60) {
							isReady = true;
						}

						samMedia.OnEncodeVideo(buffer, length, 5000);

					}
				} else {
					// After readiness the third argument changes from 5000 to -1 for every frame.
					samMedia.OnEncodeVideo(buffer, length, -1);
				}

				// The global background flag is cleared once, when the stream first becomes ready.
				if (isReady && BaseApplication.isBackground) {
					BaseApplication.isBackground = false;
				}
			}
		}
	};

	class StartStreamThread extends Thread {

		private volatile boolean isrun = true;

		public void stopStreamThread() {
			isrun = false;
		}

		@Override
		public void run() {
			super.run();

			while (isrun) {

				if (!isInitEnd || mSurface == null
						|| !BaseApplication.isReleaseComplete)// 等待Surface就绪且上次资源释放完成
				{
					sleepThread(500);
					continue;
				}

				// The device is switched to normal mode before it is queried and the stream is
				// started.
				mUsbDeviceMgr.swtich2NormalMode();

				String Version = mUsbDeviceMgr.getDevVersion();
				if (Version != null && !Version.equals("")) {

					mCameraConfig.setCameraVersion(Version);
				}

				// The same resolution code picks the decoder and stream setup. For example, 0
				// gives 1920x1080 at 25 fps with media mode 0, and any other value gives 1280x720
				// at 30 fps with mode 1.
				int res = mUsbDeviceMgr.GetDevResolution();
				mUsbDeviceMgr.setRecordResolution(res);

				if (res == 0) {

					initMedia(mSurface, 1920, 1080, 0);
					mUsbDeviceMgr.initPlayback(1920, 1080, 25);
					mUsbDeviceMgr.startStream(dataCallback, null, 1920, 1080,
							25);
					isInitEnd = true;

				} else {
					initMedia(mSurface, 1280, 720, 1);
					mUsbDeviceMgr.initPlayback(1280, 720, 30);
					mUsbDeviceMgr.startStream(dataCallback, null, 1280, 720, 30);
					isInitEnd = true;

				}

				// Handshake with surfaceDestroyed: the next start waits until the release thread
				// sets this flag back to true.
				BaseApplication.isReleaseComplete = false;// 使用一个标志位来区分内存释放,是否已经完成

				mUsbDeviceMgr.setisGetStatus(true);
				mIsInitEnd = true;
				// Ends the loop after one successful start; a later onResume creates a new thread
				// for the next start.
				isrun = false;

			}
		}
	}

	class GetDevCamStatusThread extends Thread {

		volatile boolean isrun = true;

		public void stopStatusThread() {
			isrun = false;
		}

		@Override
		public void run() {

			// Reads all five flags every 500 ms until stopStatusThread is called from onDestroy.
			while (isrun) {

				if (mUsbDeviceMgr != null) {

					mTFCardStatus = mUsbDeviceMgr.GetTFCardStatus();
					mGsensorStatus = mUsbDeviceMgr.GetGsensorStatus();
					mRecordStatus = mUsbDeviceMgr.GetVideoStatus();

					mAudioStatus = mUsbDeviceMgr.GetAudioStatus();
					mSnapShotStatus = mUsbDeviceMgr.GetSnapShotStatus();

				}

				sleepThread(500);

			}

		}

	}

	/**
	 * 开启或关闭声音
	 */
	private void VoiceSwitch() {
		// Runs on the UI thread. The card check uses the polled flag, but the audio state is read
		// fresh, so the toggle direction reflects the device at the moment of the press.
		if (!mTFCardStatus) {
			Toast.makeText(this, getString(R.string.dialog_msg_no_Tcard),
					Toast.LENGTH_SHORT).show();
		} else {
			if (mUsbDeviceMgr.GetAudioStatus()) {
				// 0 is passed when audio is on and 1 when it is off; only a successful call
				// updates the stored voice setting.
				if (mUsbDeviceMgr.muteMic(0)) {
					mCameraConfig.setCameraVoice(false);
				} else {
					Toast.makeText(this, getString(R.string.circle_set),
							Toast.LENGTH_LONG).show();

				}
			} else {
				if (mUsbDeviceMgr.muteMic(1)) {
					mCameraConfig.setCameraVoice(true);
				} else {
					Toast.makeText(this, getString(R.string.circle_set),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * 拍照
	 */
	private void TakingPictures() {
		startProgressDialog();
		new Thread() {
			@Override
			public void run() {

				if (!mTFCardStatus) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {

							if (CameraSDCardSP != null
									&& mCameraConfig.getCameraVoiceEffect()) { // 播放提示音

								CameraSDCardSP.play(CameraSDCardMusic,
										(float) 1.0, (float) 1.0, 0, 0,
										(float) 1.0);
							}

							Toast.makeText(
									Main3PActivity.this,
									getString(R.string.dialog_msg_no_Tcard),
									Toast.LENGTH_SHORT).show();
							stopProgressDialog();
						}
					});

				} else {

					Message message = Message.obtain();
					// The boolean result is boxed into msg.obj, and the TAKING_PICTRUE case
					// unboxes it to pick the cue and toast.
					boolean result = mUsbDeviceMgr.takePhoto();

					message.what = TAKING_PICTRUE;
					message.obj = result;

					mHandler.sendMessage(message);

				}
			}
		}.start();
	}

	/**
	 * 显示亮度调节控件
	 */

	private void showBrightControl(int mHideTime, boolean isSetMenu) {
		// Same pattern as showMenu: opening starts a hide timer, and with isSetMenu true an open
		// panel has its pending hide replaced by a fresh one.
		if (mRLBrightnessAdjust.getVisibility() == View.GONE) {
			mRLBrightnessAdjust.setVisibility(View.VISIBLE);

			mHandler.sendEmptyMessageDelayed(BIRGHT_CONTROL_MENU, mHideTime);

		} else {
			if (isSetMenu) {
				mHandler.removeMessages(BIRGHT_CONTROL_MENU);
			}

			mHandler.sendEmptyMessageDelayed(BIRGHT_CONTROL_MENU, mHideTime);

		}
	}

	/**
	 * Removing the pending message keeps an old timer from closing the panel early the next time
	 * it opens.
	 */
	private void hideBrightControl() {
		if (mRLBrightnessAdjust.getVisibility() == View.VISIBLE) {
			mRLBrightnessAdjust.setVisibility(View.GONE);
			mHandler.removeMessages(BIRGHT_CONTROL_MENU);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Connects the indexing client and starts a view action for this page each time the
		// activity becomes visible.
		client.connect();
		Action viewAction = Action.newAction(Action.TYPE_VIEW,
				"Main3P Page",
				Uri.parse("http://host/path"),
				Uri.parse("android-app://com.dorvodex.usbcamera/http/host/path"));
		AppIndex.AppIndexApi.start(client, viewAction);
	}

	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; StartStreamThread waits while it is
	 * null.
	 */
	private Surface mSurface;
	/**
	 * Set in onResume; back actions within 2000 ms of it are ignored.
	 */
	private long mLoadTime;
	private static boolean mIsInitEnd;// 回调是否初始成功

	SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Feeding stops at once and the surface is hidden from StartStreamThread before the
			// slow release starts.
			isInitEnd = false;
			mSurface = null;

			// Stopping the stream and releasing the decoder run off the UI thread.
			// isReleaseComplete is set only after both finish, so a new stream cannot start on a
			// half-released decoder.
			new Thread() {
				public void run() {
					super.run();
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

			// Storing the surface is what lets a waiting StartStreamThread proceed.
			mSurface = holder.getSurface();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

	};

	/**
	 * 灯光调节
	 */
	private OnSeekBarChangeListener seekBarChange = new OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean arg2) {
			// Any bar movement resets the operation counter.
			mOperationNum = 0;
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the bar restarts the panel's 10 s timer.
			showBrightControl(10000, true);
			// 调亮度
			int value = seekBar.getProgress() + SEEK_MIN;

			// The device value is progress plus 50; for example, progress 30 sends 80.
			new BrightnessAdjustThread(value).start();

		}
	};

	class BrightnessAdjustThread extends Thread {
		int value = 0;

		public BrightnessAdjustThread(int val) {
			// The constructor runs on the UI thread, so the wait dialog is shown there before the
			// device call.
			startProgressDialog();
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
	 * 解锁加锁
	 */
	private void LockVideoSwitch() {
		startProgressDialog();
		new Thread() {
			@Override
			public void run() {
				// The lock request runs off the UI thread; the dialog is dismissed back on the UI
				// thread when it returns.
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
	 * 开启进度条
	 */
	private void startProgressDialog() {
		// Only one wait dialog exists at a time. A second start while one is shown reuses it, and
		// the first stopProgressDialog dismisses it for all callers.
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = WaitProgressDialog.createDialog(this);
			mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
			mWaitProgressDialog.show();
		}
	}

	/**
	 * 将设备与手机时间同步 获取摄像头分辨率，序列号等信息
	 */
	private void CameraParameter() {
		new Thread() {

			@Override
			public void run() {
				// The device clock is synchronized on every launch, before settings are compared.
				mUsbDeviceMgr.synchronousTime();// 同步手机与摄像头时间

				// On the first connection the device settings are read into CameraConfig; on later
				// launches CameraConfig is treated as the source and pushed to the device.
				if (BaseApplication.isFirstConnect == true) {

					if (mUsbDeviceMgr != null && mCameraConfig != null) {

						int res = mUsbDeviceMgr.GetDevResolution();
						// -1 marks a failed read, so the stored value is kept.
						if (res != -1) {
							mCameraConfig.setCameraResolution(res);
						}

						res = mUsbDeviceMgr.GetRecordLength();
						if (res != -1) {
							mCameraConfig.setCameraDurtion(res);
						}
						res = mUsbDeviceMgr.GetFrequence();
						if (res != -1) {
							mCameraConfig.setCameraFrequency(res);
						}

						res = mUsbDeviceMgr.getGsensorValueStatus();
						if (res != -1) {
							mCameraConfig.setCameraGsensor(res);
						}

						res = mUsbDeviceMgr.getImageReversalStatus();
						if (res != -1) {
							mCameraConfig.setCameraOverturn(res);
						}

						res = mUsbDeviceMgr.getImageMirrorStatus();
						if (res != -1) {
							mCameraConfig.setCameraMirror(res);
						}

						res = mUsbDeviceMgr.getTvOutStatus();

						if (res != -1) {
							// Any nonzero TV-out status counts as enabled.
							mCameraConfig.setCameraTvOut(res != 0 ? true : false);
						}
					}

					// Cleared so that later launches take the push branch.
					BaseApplication.isFirstConnect = false;

				} else if (mUsbDeviceMgr != null && mCameraConfig != null) {

					// Each setting is written to the device only when its current value differs
					// from the stored one.
					if (mUsbDeviceMgr.GetDevResolution() != mCameraConfig
							.getCameraResolution()) {
						mUsbDeviceMgr.setRecordResolution(mCameraConfig
								.getCameraResolution());
					}

					if (mUsbDeviceMgr.GetRecordLength() != mCameraConfig
							.getCameraDurtion()) {
						mUsbDeviceMgr
								.setRecordDurtion(mCameraConfig.getCameraDurtion());
					}
					if (mUsbDeviceMgr.GetFrequence() != mCameraConfig
							.getCameraFrequency()) {
						mUsbDeviceMgr.setFreq(mCameraConfig
								.getCameraFrequency());
					}

					if (mUsbDeviceMgr.getGsensorValueStatus() != mCameraConfig
							.getCameraGsensor()) {
						mUsbDeviceMgr.setGsensorStatus(mCameraConfig.getCameraGsensor());
					}

					// Reversal and mirror are pushed only when the device read succeeded and
					// differs.
					int img_reversal = mUsbDeviceMgr.getImageReversalStatus();
					if (img_reversal != -1
							&& img_reversal != mCameraConfig.getCameraOverturn()) {
						mUsbDeviceMgr.setImageReversal(mCameraConfig.getCameraOverturn());
					}

					int img_mirror = mUsbDeviceMgr.getImageMirrorStatus();
					if (img_mirror != -1
							&& img_mirror != mCameraConfig.getCameraMirror()) {
						mUsbDeviceMgr.setImageMirros(mCameraConfig.getCameraMirror());
					}

					// TV-out is pulled from the device in both branches, never pushed.
					int load_tv_camera = mUsbDeviceMgr.getTvOutStatus();
					if (load_tv_camera != -1) {

						mCameraConfig.setCameraTvOut(load_tv_camera != 0 ? true
								: false);
					}

				}

				String version = mUsbDeviceMgr.getDevVersion();

				// Expects a version such as "CMX_2.0.4-B20170428". split[1] is "B20170428", the
				// digits after "B" are 20170428, and that is at least VALIDVERSION, so brightness
				// control is shown. A date part that is not a number counts as an older version.
				if (version != null && !version.equals("")
						&& version.indexOf("-") != -1
						&& version.indexOf("B") != -1) {

					// split[1] is the text between the first and second "-"; the part after "B" in
					// it is parsed as the date.
					String[] split = version.split("-");
					String s = split[1];
					String version_date = s.substring(s.indexOf("B") + 1,
							s.length());

					int date = 0;
					try {
						date = Integer.parseInt(version_date);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					if (date >= VALIDVERSION) {// 版本日期不早于VALIDVERSION时显示亮度调节

						// The seek position is computed here, off the UI thread, and applied to
						// the views in the SHOW_BRIGHTNESS case.
						mTargetY = mUsbDeviceMgr.getTargetY() - SEEK_MIN;
						mHandler.sendEmptyMessage(SHOW_BRIGHTNESS);
					} else {
						// Older firmware hides brightness control for this and later instances,
						// since the flag is static.
						mBrightControl = false;
					}

				}

			}
		}.start();

	}

	private Handler mHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {

			// The base call runs handleMessage, which does nothing here; all the work is in the
			// switch below.
			super.dispatchMessage(msg);

			switch (msg.what) {
			case MENU_OUT:
				hideMenu();
				break;

			case SHOW_NO_TFCARD_STATUS:

				// The no-card dialog is built at most once while mAlertDialog is non-null, and
				// only while isBackground is still true.
				if (isBackground && mAlertDialog == null) {
					mAlertDialog = new AlertDialog(Main3PActivity.this);
					mAlertDialog
							.builder()
							.setTitle(getString(R.string.dialog_prompt))
							.setMsg(getString(R.string.dialog_msg_no_Tcard))
							.setPositiveButton(
									getString(R.string.dialog_btn_know),
									new OnClickListener() {

										@Override
										public void onClick(View v) {
										}
									}).show();

				}
				break;
			case SHOW_TFCARD_STATUS:
				if (mAlertDialog != null) {
					mAlertDialog.cancel();
				}
				TFStatusPrompt(true,
						getString(R.string.dialog_msg_Tcard));
				// The card banner hides itself 2 s later through TFCARD_HIDE_STATUS.
				mHandler.sendEmptyMessageDelayed(TFCARD_HIDE_STATUS, 2000);
				break;
			case TFCARD_HIDE_STATUS:
				TFStatusPrompt(false, "");
				break;
			case UPDATE_RECORD_TIME:
				UpdateRecordLable();
				break;
			case BIRGHT_CONTROL_MENU:
				hideBrightControl();
				break;
			case SHOW_BRIGHTNESS:

				mBrightControl = true;

				// The maximum of 70 together with SEEK_MIN limits device values to 50..120.
				mSeekBar.setMax(70);
				mSeekBar.setProgress(mTargetY);

				// The brightness icon slides in and the set menu becomes visible without waiting
				// for showMenu.
				mRLBrightness.startAnimation(mShowAction);
				mLLSetMenu.setVisibility(View.VISIBLE);

				break;
			case TAKING_PICTRUE:

				boolean result = (Boolean) msg.obj;

				if (result) {

					if (CameraTakePicSP != null
							&& mCameraConfig.getCameraVoiceEffect()) {// 播放提示音

						CameraTakePicSP.play(TakePicMusic, (float) 1.0,
								(float) 1.0, 0, 0, (float) 1.0);
					}

					Toast.makeText(Main3PActivity.this,
							getString(R.string.toast_msg_take_pictures_success),
							Toast.LENGTH_SHORT).show();

				} else {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.toast_msg_take_pictures_failure),
							Toast.LENGTH_SHORT).show();
				}

				// Closes the dialog that TakingPictures opened, whether the snapshot succeeded or
				// failed.
				stopProgressDialog();

				break;
			case STOP_RECORD:

				// arg1 equal to 1 means the device accepted the stop; a cue plays only if voice
				// effects are enabled.
				if (msg.arg1 == 1) {

					if (CameraStopRecordSP != null
							&& mCameraConfig.getCameraVoiceEffect()) {// 播放提示音

						CameraStopRecordSP.play(RecordStopMusic, 1, 1, 0, 0, 1);
					}
				} else {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.toast_msg_set_failure),
							Toast.LENGTH_LONG).show();

				}

				stopProgressDialog();
				break;
			case START_RECORD:

				if (msg.arg1 == 1) {
					if (CameraRecordSP != null
							&& mCameraConfig.getCameraVoiceEffect()) {// 播放提示音

						CameraRecordSP.play(RecordMusic, 1, 1, 0, 0, 1);
					}
				} else {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.toast_msg_set_failure),
							Toast.LENGTH_LONG).show();

				}

				stopProgressDialog();

				break;

			case DOWNLOAD_SUCCESS:

				// The progress bar is closed before installing, so the installer does not open
				// under it.
				mIsDownloading = false;
				if (pBar != null) {
					pBar.cancel();
					pBar = null;
				}
				// The downloaded package is installed only when its signatures equal those of the
				// installed app. Otherwise, or when the installer cannot be started, it is deleted.
				if (hasMatchingSignature(new File(mBaseApplication
						.getDownLoadDir(), "UsbCamera.apk")) && update()) {
					// Success is reported only after the signature check passes and the installer
					// was started.
					Toast.makeText(Main3PActivity.this,
							getString(R.string.download_complete),
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(Main3PActivity.this,
							getString(R.string.download_failure),
							Toast.LENGTH_SHORT).show();
					// A rejected or uninstallable package is removed so it is not left in the
					// download directory.
					delete();
				}

				break;

			case DOWNLOAD_FAILURE:
				if (pBar != null) {
					pBar.cancel();
					pBar = null;
				}
				// A failed request or read removes any partly written file.
				mIsDownloading = false;
				Toast.makeText(Main3PActivity.this,
						getString(R.string.download_failure),
						Toast.LENGTH_SHORT).show();
				delete();
				break;
			case EXIT_DOWNLOAD:
				if (pBar != null) {
					pBar.cancel();
					pBar = null;
				}
				// A cancelled download also removes the partial file.
				mIsDownloading = false;

				delete();
				break;
			}
		}

	};

	private void stopProgressDialog() {
		// Clearing the field lets the next startProgressDialog create a fresh dialog.
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
			mWaitProgressDialog = null;
		}
	}

	private TextView mTvUpgradeTitle;
	private ListView mLvUpgradeContent;
	private RelativeLayout mRlLaterUpgrade;// 稍后升级
	private RelativeLayout mRlUpgrade;// 立即升级

	/**
	 * 显示TCard信息
	 * 
	 * @param visibility
	 * @param str
	 */
	private void TFStatusPrompt(boolean visibility, String str) {
		// true shows the card banner with the given text; false hides it and ignores the text.
		if (visibility) {
			findViewById(R.id.id_Rl_TFCard).setVisibility(View.VISIBLE);

			mTvTFCardView.setText(str);

		} else {
			findViewById(R.id.id_Rl_TFCard).setVisibility(View.GONE);
		}
	}

	private void showLockIcon(boolean enable) {

		// The icon changes only when brightness control is enabled; otherwise it keeps its layout
		// image.
		if (mBrightControl) {
			mIvLock.setBackgroundResource(enable ? R.drawable.btn_lock_click
					: R.drawable.btn_unlock_click);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Re-enables frame feeding and lets a new StartStreamThread proceed once the surface
		// exists.
		isInitEnd = true;

		if (mStartStreamThread == null) {
			mStartStreamThread = new StartStreamThread();
			mStartStreamThread.start();
		}

		// Starts the 2 s window during which back actions are ignored.
		mLoadTime = System.currentTimeMillis();
	}

	private void initMedia(Surface mSurface, int width, int height, int res) {

		// At most one decoder exists; a second call keeps the existing one until delMedia clears
		// it.
		if (samMedia == null) {

			samMedia = new SamMedia();
			samMedia.initVideo(mSurface, width, height, null, res);

		}

	}

	private void delMedia() {

		// Clearing the field lets the next initMedia create a new decoder.
		if (samMedia != null) {
			samMedia.releaseVideo();
			samMedia = null;
		}

	}

	private void sleepThread(long sec) {
		try {
			Thread.sleep(sec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The upgrade dialog and any download are cancelled, and the download thread stops at its
		// next read check.
		cancelUpgradeDialog();

		mIsDownloading = false;
		if (pBar != null) {
			pBar.cancel();
			pBar = null;
		}

		// Resets frame gating so that the next stream again waits for a parameter set and 60
		// frames before controls unlock.
		isReady = false;
		i_frame_flag = false;
		i_frame_num = 0;
		isInitEnd = false;
		cancelFormatTips();
		stopProgressDialog();
		isBackground = false;

		// Device status collection is turned off while paused; StartStreamThread turns it back on
		// after the next stream start.
		mUsbDeviceMgr.setisGetStatus(false);

		// Stops a start pass that is still waiting for a surface.
		if (mStartStreamThread != null) {
			mStartStreamThread.stopStreamThread();
			mStartStreamThread = null;
		}

		if (mAlertDialog != null) {
			mAlertDialog.cancel();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stops frame feeding even if onPause did not run first.
		isInitEnd = false;
		isBackground = false;

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Polling ends here, the counterpart of its start in onCreate.
		if (mGetDevCamStatusThread != null) {
			mGetDevCamStatusThread.stopStatusThread();
			mGetDevCamStatusThread = null;
		}
		cancelUpgradeDialog();
		// Ends the 500 ms label loop so it does not keep touching views after destruction.
		mHandler.removeMessages(UPDATE_RECORD_TIME);
		// The pools were all created in onCreate, so each is non-null here.
		CameraTakePicSP.release();
		CameraRecordSP.release();
		CameraStopRecordSP.release();
		CameraSDCardSP.release();
		CameraEventSP.release();

	}

	private void cancelFormatTips() {
		if (mFormatTipsDialog != null) {
			mFormatTipsDialog.cancel();
			mFormatTipsDialog = null;
		}
	}

	class FormatCardThread extends Thread {
		FormatCardThread() {
			startProgressDialog();
		}

		@Override
		public void run() {
			super.run();

			// Formatting is skipped when the polled flag reports no card; the dialog still closes
			// and the flag is cleared.
			if (!mTFCardStatus) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(Main3PActivity.this,
								getString(R.string.dialog_msg_no_Tcard),
								Toast.LENGTH_SHORT).show();
						stopProgressDialog();
						Formatting = false;
					}
				});
			} else {
				// Set before the device call so UpdateRecordLable hides the labels during the
				// format.
				Formatting = true;

				// Every outcome clears Formatting and closes the dialog on the UI thread.
				if (mUsbDeviceMgr.FormatCard()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									Main3PActivity.this,
									getString(R.string.toast_msg_formatting_success),
									Toast.LENGTH_SHORT).show();
							stopProgressDialog();
							Formatting = false;
						}
					});
				} else {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(
									Main3PActivity.this,
									getString(R.string.toast_msg_formatting_failure),
									Toast.LENGTH_SHORT).show();
							stopProgressDialog();
							Formatting = false;
						}
					});
				}
			}
		}
	}

	class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener {
		@Override
		public void isNewestVerison() {

		}

		@Override
		public void getVersionInfo(ClientVersion versionInfo) {

			// The update description uses ";" as a line separator. For example, "Fix A;Fix B"
			// becomes two list rows.
			final String description = versionInfo.getDescription();
			final String version = versionInfo.getVersion();
			final String AppUrl = versionInfo.getVersion_url();

			// A description without ";" leaves describe_array unchanged, so with no earlier value
			// no dialog is shown.
			if (description.indexOf(";") > -1) {
				describe_array = description.split(";");
			}

			if (describe_array != null) {

				// runOnUiThread lets the dialog be built on the UI thread whatever thread delivers
				// this callback.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						initUpgradeDialog(version, AppUrl);
					}
				});
			}

		}

	}

	private Dialog mUpgradeDialog;
	private String[] describe_array = null;

	/**
	 * 初始化升级Dialog
	 * 
	 * @param version
	 * @param AppUrl
	 */
	private void initUpgradeDialog(String version, final String AppUrl) {
		// While a dialog exists, further calls do nothing; cancelUpgradeDialog clears the field.
		if (mUpgradeDialog == null) {
			mUpgradeDialog = new Dialog(this, R.style.dialog_upgrade_full);
			mUpgradeDialog.setCanceledOnTouchOutside(true);
			mUpgradeDialog.setCancelable(true);
			Window window = mUpgradeDialog.getWindow();
			window.setGravity(Gravity.BOTTOM);
			window.setWindowAnimations(R.style.upgrade_animation);
			View view = View.inflate(this, R.layout.upgrade_dialog, null);
			mTvUpgradeTitle = (TextView) view
					.findViewById(R.id.id_tv_upgrade_title);
			mTvUpgradeTitle.setText(getString(R.string.upgrade) + "("
					+ version + ")");
			mLvUpgradeContent = (ListView) view
					.findViewById(R.id.id_lv_upgrade_content);

			if (describe_array != null) {
				mLvUpgradeContent.setAdapter(new MessageAdapter(this, Arrays
						.asList(describe_array)));
			}

			mRlLaterUpgrade = (RelativeLayout) view
					.findViewById(R.id.id_rl_later_upgrade);
			mRlLaterUpgrade.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Setting LATER_UPGRADE keeps onCreate from checking again.
					BaseApplication.LATER_UPGRADE = true;
					cancelUpgradeDialog();
				}
			});
			mRlUpgrade = (RelativeLayout) view.findViewById(R.id.id_rl_upgrade);
			mRlUpgrade.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The download starts before the dialog closes; the progress bar then takes
					// its place.
					downFile(AppUrl);
					cancelUpgradeDialog();

				}
			});

			window.setContentView(view);
			window.setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			mUpgradeDialog.show();
		}
	}

	class MessageAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<String> mList;

		public MessageAdapter(Context context, List<String> list) {
			mInflater = LayoutInflater.from(context);
			mList = list;
		}

		@Override
		public int getCount() {
			// A null list shows no rows instead of throwing.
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
			ViewHolder viewHolder = null;
			// Recycled rows reuse their ViewHolder from the tag, so the message TextView is looked
			// up only once per row view.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.preview_update_message_item, null);
				viewHolder.mTvMessage = (TextView) convertView
						.findViewById(R.id.id_tv_update_message);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			viewHolder.mTvMessage.setText(mList.get(position));
			return convertView;
		}

		public final class ViewHolder {
			public TextView mTvMessage;
		}
	}

	private ProgressDialog pBar;

	private void downFile(final String url) {
		// An open progress bar is reused, so a second call does not stack dialogs.
		if (pBar == null) {

			pBar = new ProgressDialog(this);
			pBar.setCanceledOnTouchOutside(false);
			pBar.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Back clears the download flag. Returning false leaves the key to the
					// dialog's default handling.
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
		// Set before the thread starts so the copy loop sees true on its first check.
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
					// The content length becomes the bar maximum; an unknown length gives -1.
					int length = (int) entity.getContentLength();
					bar.setMax(length);
					InputStream is = entity.getContent();
					if (is != null) {

						File file = new File(mBaseApplication.getDownLoadDir(),
								"UsbCamera.apk");

						// A stale package from an earlier download is removed before writing.
						if (file.exists()) {
							delete();
						}
						fileOutputStream = new FileOutputStream(file);

						byte[] buf = new byte[1024];
						int ch = -1;
						int process = 0;
						while ((ch = is.read(buf)) != -1) {
							// The flag is checked once per 1024-byte chunk; a cleared flag posts
							// EXIT_DOWNLOAD and stops copying.
							if (mIsDownloading) {
								fileOutputStream.write(buf, 0, ch);
								process += ch;
								bar.setProgress(process);
							} else {
								mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
								break;
							}
						}

					}
					if (fileOutputStream != null) {
						fileOutputStream.flush();
						fileOutputStream.close();
					}

					// Success is posted only if the download was not cancelled during the copy.
					if (mIsDownloading) {
						mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					// Protocol and I/O failures both post DOWNLOAD_FAILURE, which deletes the
					// partial file.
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

			};
		}.start();
	}

	private boolean hasMatchingSignature(File apk) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(),
				PackageManager.GET_SIGNATURES);
		// An unreadable archive or one with no signatures is rejected.
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals requires the same number of signatures in the same order, each equal.
			return installed.signatures != null
					&& Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	void delete() {
		// The same fixed path is used by the download, the signature check and the installer.
		File file = new File(mBaseApplication.getDownLoadDir(), "UsbCamera.apk");
		if (file.exists()) {
			file.delete();
		}
	}

	boolean update() {
		try {
			// 调用系统安装方法
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Hands the package to the system installer, with NEW_TASK so it starts in its own
			// task.
			intent.setDataAndType(Uri.fromFile(new File(mBaseApplication
					.getDownLoadDir(), "UsbCamera.apk")),
					"application/vnd.android.package-archive");

			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} catch (Exception e) {
			// Any failure to start the installer returns false, and the caller then deletes the
			// file.
			e.toString();
			return false;
		}

	}

	private void cancelUpgradeDialog() {
		// Clearing the field lets initUpgradeDialog build a new dialog later.
		if (mUpgradeDialog != null) {
			mUpgradeDialog.cancel();
			mUpgradeDialog = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExit = false;
		// Back is always consumed here, but finish happens only after the 2 s window; other keys
		// go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (System.currentTimeMillis() - mLoadTime > 2000) {
				finish();// 回到主页面

			}
			isExit = true;
		} else {
			isExit = super.onKeyDown(keyCode, event);
		}
		return isExit;
	}
}
