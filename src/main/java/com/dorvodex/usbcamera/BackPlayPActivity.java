/*
 * Plays a recorded file from a USB camera. A worker thread waits for the SurfaceView's surface,
 * sets up playback on UsbDeviceMgr at 1920x1080@25 or 1280x720@30 according to the file's
 * resolution, builds the SamMedia decoders and an AudioTrack, then starts the stream with
 * dataCallback. dataCallback sends video frames to SamMedia's video path and audio frames to its
 * AAC path. SamMedia returns audio buffers through AudioData into a queue that AudioMediaThread
 * writes to the AudioTrack. SurplusTimeThread moves the seek bar forward once per second, and a
 * main-thread Handler hides the menu and dismisses the loading dialog. Pause, seek and teardown
 * steer the audio thread through mWaitAudio and the shared lock object.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.utils.AudioMgr;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.utils.utils;
import com.dorvodex.usbcamera.view.MySeekBar;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BackPlayPActivity extends Activity implements SamMedia.AudioCallBack, OnAudioFocusChangeListener {

	private static final String TAG = BackPlayActivity.class.getSimpleName();
	private static final boolean CODE_BUG = false;

	/**
	 * Playback position in seconds, since the seek bar's maximum is the file duration;
	 * SurplusTimeThread reads it from the bar and adds one per tick.
	 */
	private int mCurrentTime;
	private int mDurtion;
	private int mScreenHeight;
	private int mScreenWidth;
	private int type;
	/**
	 * While true, AudioMediaThread parks on object; resume and seek clear it under that lock
	 * before notifying.
	 */
	private volatile boolean mWaitAudio;
	/**
	 * True while the user has paused; the timer only counts while it is false.
	 */
	private boolean mPlayStatu;
	private boolean mShowPreview;
	/**
	 * Stays false until a frame starting with an H.264 start code and NAL type 7 (sequence
	 * parameter set) arrives; frames before that are dropped.
	 */
	boolean i_frame_flag;
	/**
	 * Set once 20 frames have been counted from that first frame; after it, video frames go to the
	 * decoder with -1 instead of 5000.
	 */
	boolean isReady;
	private RelativeLayout mRlMainLayout;
	private SurfaceView mSurfaceView;
	private ImageView mIvBack;
	private TextView mTvName;
	private TextView mTvTotalLength;
	private TextView mTvCurrentTime;
	private MySeekBar mSeekBar;
	private ImageView mIvPlay;
	private LinearLayout mBottomMenu;
	private BaseApplication mBaseApplication;
	private UsbDeviceMgr mUsbDevMgr = UsbDeviceMgr.getInstance();
	private Surface mSurface;
	/**
	 * Created in initMedia, filled by AudioData, drained by AudioMediaThread, then cleared and
	 * dropped in delMedia.
	 */
	private ConcurrentLinkedQueue<byte[]> mAudioQueue = null;
	private SamMedia samMedia;
	private int buf_size;
	private AudioTrack mAudioTrack;
	private FileBean fileBean;
	private SurplusTimeThread mSurplusTimeThread;
	private AudioMediaThread mAudioMediaThread;
	private WaitProgressDialog mWaitProgressDialog;
	private boolean mWaitEnd;
	/**
	 * 0 selects the 1920x1080 decoder and stream; any other value selects 1280x720.
	 */
	private static int Resolution;
	/**
	 * Set on the first audio frame; until then the audio thread only sleeps in 33 ms steps.
	 */
	private static boolean StartAudioDecode;
	private static final int DefaultTimeOut = 5000;
	private static final int MENU_OUT = 0;
	private static final int START_SCHEDULE = 1;
	/**
	 * Monitor that AudioMediaThread waits on and that pause, seek and stop notify.
	 */
	private Object object = new Object();

	/**
	 * Gates both the init loop and dataCallback. onPause and surfaceDestroyed clear it so frames
	 * that arrive late are ignored.
	 */
	private boolean isInitEnd = true;
	private AudioMgr mAudioMgr;

	/**
	 * Built on the main thread during field setup, so both cases touch views safely.
	 * START_SCHEDULE is sent after every handled frame, but mWaitEnd lets it dismiss the dialog
	 * only the first time.
	 */
	private Handler mHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);

			switch (msg.what) {
			case MENU_OUT:
				hideMenu();
				break;
			case START_SCHEDULE:
				if (!mWaitEnd) {
					mWaitEnd = true;
					stopProgressDialog();
				}
				mShowPreview = true;
				break;
			default:
				break;
			}

		};
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_backplay_p);

		// The screen width sizes the video area in initControls.
		Display My_Display = getWindow().getWindowManager().getDefaultDisplay();
		mScreenWidth = My_Display.getWidth();
		mScreenHeight = My_Display.getHeight();

		mBaseApplication = BaseApplication.getInstance();
		mBaseApplication.addDestoryActivity(this);

		// fileBean supplies name, duration and resolution; type is passed on to setPlaybackFile.
		fileBean = (FileBean) getIntent().getSerializableExtra("fileBean");
		type = getIntent().getExtras().getInt("type");
		Resolution = fileBean.getResolution();

		initControls();
		mAudioMgr = new AudioMgr(this);

		// The timer starts at once but idles in 500 ms steps until frames set mShowPreview.
		if (mSurplusTimeThread == null) {
			mSurplusTimeThread = new SurplusTimeThread();
			mSurplusTimeThread.start();
		}

		isInitEnd = true;
		// The thread's constructor shows the loading dialog on this thread; its run loop waits for
		// the surface.
		new InitStreamTransmissionThread().start();

		// The callback is static on SamMedia, so this activity receives audio from any SamMedia
		// instance.
		SamMedia.setAudioCallBack(this);
	}
	
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			break;
		}
	}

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

	private void initControls() {
		mRlMainLayout = (RelativeLayout) findViewById(R.id.id_rl_main);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mRlMainLayout.getLayoutParams();
		layoutParams.width = mScreenWidth;
		// The area keeps a 16:9 shape; for example, a width of 1080 gives a height of 1080*9/16 =
		// 607.
		layoutParams.height = mScreenWidth * 9 / 16;
		mRlMainLayout.setLayoutParams(layoutParams);

		mSurfaceView = (SurfaceView) findViewById(R.id.id_sv_camera_backplay);
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.setOnClickListener(new SurfaceOnClick());

		mIvBack = (ImageView) findViewById(R.id.id_iv_camera_backplay_back);
		mIvBack.setOnClickListener(new BackOnclick());

		mTvName = (TextView) findViewById(R.id.id_tv_camera_backplay_name);
		mTvName.setText(fileBean.getFileName());

		mDurtion = fileBean.getFileDuration();

		mTvTotalLength = (TextView) findViewById(R.id.tv_total_time);
		mTvTotalLength.setText(mBaseApplication.secToTime(mDurtion));

		mTvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
		mTvCurrentTime.setText("00:00");

		mSeekBar = (MySeekBar) findViewById(R.id.seekBar);
		mSeekBar.setMax(mDurtion);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

		mIvPlay = (ImageView) findViewById(R.id.iv_play);
		mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
		mIvPlay.setOnClickListener(new PlayOrStopOnClick());

		mBottomMenu = (LinearLayout) findViewById(R.id.id_ll_bottom_menu);
		// An empty listener makes the menu consume taps without acting on them.
		mBottomMenu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	@Override
	public void AudioData(byte[] buf) {
		if (buf != null)
			mAudioQueue.add(buf);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAudioMgr.requestFocus(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops frame handling and parks the audio thread. finish() ends the activity, so it is
		// never resumed; decoders are released in surfaceDestroyed.
		isInitEnd = false;		
		mAudioMgr.abandonFocus(this);
		BaseApplication.isNewStack = false;
		stopProgressDialog();
		mWaitAudio = true;

		if (mSurplusTimeThread != null) {
			mSurplusTimeThread.stopSurplusTimeThread();
			mSurplusTimeThread = null;
		}
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Runs on the init thread once the surface exists. The null checks keep a second call from
	 * rebuilding the decoders or the track.
	 */
	private void initMedia() {
		if (mAudioQueue == null) {
			mAudioQueue = new ConcurrentLinkedQueue<byte[]>();
		}

		if (samMedia == null) {
			samMedia = new SamMedia();
			if (Resolution == 0)
				samMedia.initVideo(mSurface, 1920, 1080, null, 0);
			else
				samMedia.initVideo(mSurface, 1280, 720, null, 1);

			samMedia.initAACDecoding();
		}

		// 8 kHz mono 16-bit PCM; the track gets four times the minimum buffer.
		buf_size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		if (mAudioTrack == null) {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, buf_size * 4,
					AudioTrack.MODE_STREAM);
		}

		startAudioThread();
	}

	/**
	 * Releases decoders, track and queue, then stops the audio thread; that thread copies the
	 * queue and track to locals, so it tolerates them going null here.
	 */
	private void delMedia() {
		if (samMedia != null) {
			samMedia.releaseVideo();
			samMedia.releaseAudio();
			samMedia = null;
		}

		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}

		if (mAudioQueue != null) {
			mAudioQueue.clear();
			mAudioQueue = null;
		}

		stopAudioThread();
	}

	private void startAudioThread() {
		if (mAudioMediaThread == null) {
			mAudioMediaThread = new AudioMediaThread();
			mAudioMediaThread.start();
		}
	}

	/**
	 * stopAudioThread also notifies, so a parked thread wakes, sees isrun false and exits.
	 */
	private void stopAudioThread() {
		if (mAudioMediaThread != null) {
			mAudioMediaThread.stopAudioThread();
			mAudioMediaThread = null;
		}
	}

	private void sleepThread(long sec) {
		try {
			Thread.sleep(sec);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * When both bars are hidden, they are shown and MENU_OUT is scheduled. Otherwise only another
	 * MENU_OUT is queued; earlier pending ones are not removed, so the earliest still hides the
	 * menu.
	 */
	private void showMenu(int timeout) {
		if (View.GONE == mBottomMenu.getVisibility() && View.GONE == findViewById(R.id.id_rl_play_title).getVisibility()) {
			mBottomMenu.setVisibility(View.VISIBLE);
			findViewById(R.id.id_rl_play_title).setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MENU_OUT, timeout);
			ScreenUtils.isStateShow(this, false);
		} else {
			mHandler.sendEmptyMessageDelayed(MENU_OUT, timeout);
		}
	}

	private void hideMenu() {
		// Acts only when both bars are visible, then drops any pending MENU_OUT.
		if (View.VISIBLE == mBottomMenu.getVisibility() && View.VISIBLE == findViewById(R.id.id_rl_play_title).getVisibility()) {
			mBottomMenu.setVisibility(View.GONE);
			findViewById(R.id.id_rl_play_title).setVisibility(View.GONE);
			ScreenUtils.isStateShow(this, true);
			mHandler.removeMessages(MENU_OUT);
		}
	}

	// 设置播放时间计时器
	class SurplusTimeThread extends Thread {

		private volatile boolean isrun = true;

		public void stopSurplusTimeThread() {
			isrun = false;
		};

		@Override
		public void run() {
			while (isrun) {
				// Each tick reads the bar and adds one. For example, with duration 60 and progress
				// 59, the label shows 60. On the next tick 61 exceeds 60, so the play icon is
				// shown and disabled until the next seek.
				if (mShowPreview && !mPlayStatu) {
					mCurrentTime = mSeekBar.getProgress();
					mCurrentTime += 1;
					if (mCurrentTime <= mDurtion) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTvCurrentTime.setText(mBaseApplication.secToTime(mCurrentTime));
								mSeekBar.setProgress(mCurrentTime);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mIvPlay.setImageResource(R.mipmap.preview_play_nomal);
								mIvPlay.setClickable(false);
							}
						});
					}
					sleepThread(1000);
				} else {
					sleepThread(500);
				}
			}
		}
	}

	class AudioMediaThread extends Thread {

		private volatile boolean isrun = true;
		byte[] audio_buff = null;

		public void stopAudioThread() {
			synchronized (object) {
				isrun = false;
				object.notifyAll();
			}
		};

		@Override
		public void run() {
			// play() is called once; paused audio just stops being written.
			if (mAudioTrack != null)
				mAudioTrack.play();
			while (isrun) {
				if (mWaitAudio) {
					synchronized (object) {
						try {
							// Rechecked inside the lock. A resume that clears the flag and
							// notifies between the outer check and this point would otherwise
							// leave the thread waiting with no further wake-up.
							if (mWaitAudio && isrun)
								object.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (StartAudioDecode) {
					// Read once: delMedia may null the queue and the track meanwhile.
					ConcurrentLinkedQueue<byte[]> queue = mAudioQueue;
					AudioTrack track = mAudioTrack;
					if (queue != null)
						audio_buff = queue.poll();
					if (audio_buff != null && track != null) {
						track.write(audio_buff, 0, audio_buff.length);

					}
				} else
					sleepThread(33);
			}
		}
	}

	final SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so dataCallback stops feeding samMedia before delMedia releases it on
			// the thread below.
			isInitEnd = false;
			new Thread() {
				@Override
				public void run() {
					super.run();
					mUsbDevMgr.stopStream();
					if (mUsbDevMgr != null)
						mUsbDevMgr.stopPlayback();
					if (samMedia != null)
						delMedia();
				}
			}.start();
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The init thread polls for this value before setting up playback.
			mSurface = holder.getSurface();

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}
	};

	class SurfaceOnClick implements OnClickListener {
		@Override
		public void onClick(View view) {
			if (View.VISIBLE == mBottomMenu.getVisibility()) {
				hideMenu();
			} else {
				showMenu(DefaultTimeOut);
			}
		}
	}

	class PlayOrStopOnClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (!mPlayStatu) {
				// Set without the lock; the audio thread parks on its next loop.
				mWaitAudio = true;
				mUsbDevMgr.pausePlayback();
				mIvPlay.setImageResource(R.mipmap.preview_play_nomal);
			} else {
				mUsbDevMgr.resumePlayback();
				// mWaitAudio is cleared before the waiters are woken, so the audio thread plays on.
				synchronized (object) {
					mWaitAudio = false;
					object.notifyAll();
				}
				mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
			}

			// Toggled after both branches, so the branch chosen uses the previous state.
			mPlayStatu = !mPlayStatu;
		}
	}

	private OnSeekBarChangeListener mSeekBarChangeListener = new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Re-enables the button that the timer disables when it passes the end.
			mIvPlay.setClickable(true);
			int curTime = seekBar.getProgress();
			// The progress is in seconds. Queued audio from the old position is dropped, and
			// playback resumes regardless of the prior pause.
			mUsbDevMgr.setSeekPlayTime(curTime);
			if (mAudioQueue != null) {
				mAudioQueue.clear();
			}

			mPlayStatu = false;
			synchronized (object) {
				mWaitAudio = false;
				object.notifyAll();
			}
			mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};

	class BackOnclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	/**
	 * Scratch space for the first five bytes of a frame.
	 */
	byte buff[] = new byte[5] ;
	int frame_num = 0;
	int i_frame_num = 0;
	usbCamera.DataCallback dataCallback = new usbCamera.DataCallback() {
		@Override
        public void frameCallback(byte[] frame, int len, int type) {

			// The type parameter shadows the field: 0 means a video frame, any other value an
			// audio frame.
			if(isInitEnd && samMedia!=null) {
			    if (!isReady) {
			        if (!i_frame_flag) {
			            System.arraycopy(frame, 0, buff, 0, 5);
			            String fristFrame = utils.bytes2HexString(buff);
                        // Bytes 0-3 must be the 00 00 00 01 start code, and the low five bits of
                        // byte 4 the NAL type, 7 here.
                        if (null != fristFrame && frame[0] == 0x00 && frame[1] == 0x00 && frame[2] == 0x00 && frame[3] == 0x01 && (frame[4] & 0x1f) == 0x07) {
                            mShowPreview = true;
                            i_frame_flag = true;
                            i_frame_num++;
                            frame_num++;
                            if (type == 0) {
                                samMedia.OnEncodeVideo(frame, len, 5000);
                            } else {
                                StartAudioDecode = true;
                                samMedia.OnEncodeAudio(frame);
                            }
                        }
                    } else {
                        i_frame_num++;
                        frame_num++;
                        // The count includes the first frame, so isReady is set on the 20th
                        // accepted frame.
                        if (i_frame_num >= 20) {
                            isReady = true;
                        }

                        if (type == 0) {
                            samMedia.OnEncodeVideo(frame, len, 5000);
                        } else {
                            StartAudioDecode = true;
                            samMedia.OnEncodeAudio(frame);
                        }
                    }
                } else {
					frame_num++;
					if (type == 0) {
						samMedia.OnEncodeVideo(frame, len ,-1);
					} else {
						StartAudioDecode = true;
						samMedia.OnEncodeAudio(frame);
					}
				}
				// Posted for every accepted frame; the handler acts on the first one and only
				// re-sets mShowPreview after that.
				mHandler.sendEmptyMessage(START_SCHEDULE);
			}
		}
	};
	/**
	 * 初始化流传输线程
	 * 
	 */
	private class InitStreamTransmissionThread extends Thread {
		/**
		 * Runs on the creating thread, so the dialog is shown from the main thread.
		 */
		private InitStreamTransmissionThread() {
			startProgressDialog();
		}

		@Override
		public void run() {

		// Polls every 50 ms until the surface exists, sets up once, then breaks. If isInitEnd is
		// cleared first, it exits without setting anything up.
		while (isInitEnd){
			if ( !isInitEnd || mSurface == null ) {
				sleepThread(50);
				continue;
			}
			if (Resolution == 0)
				mUsbDevMgr.initPlayback(1920, 1080, 25);
			else
				mUsbDevMgr.initPlayback(1280, 720, 30);
			mUsbDevMgr.setPlaybackFile(fileBean.getFileName(), type);
			initMedia();
			// If the device is not connected, no stream starts, so no frames arrive and the dialog
			// stays until onPause.
			if (mUsbDevMgr.isConnected()) {
				if (Resolution == 0)
					mUsbDevMgr.startPlayback(1920, 1080, 25, dataCallback, null);
				else
					mUsbDevMgr.startPlayback(1280, 720, 30, dataCallback, null);
			}
			break;
		}
		}
	}
}
