/*
 * Plays back a recorded file from the USB camera. The file and its type arrive as intent extras,
 * and a background thread waits for the display surface before it prepares the decoder and the
 * audio track. It then starts playback, with frames delivered to dataCallback. Video frames go to
 * the SamMedia decoder, while decoded audio returns through AudioData into a queue that
 * AudioMediaThread writes to an AudioTrack. A second thread moves the seek bar and time label once
 * a second while playing, and the object lock with mWaitAudio parks and wakes the audio thread.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvodex.usbcamera.bean.FileBean;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.utils.AudioMgr;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.utils.utils;
import com.dorvodex.usbcamera.view.MySeekBar;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BackPlayActivity extends Activity implements SamMedia.AudioCallBack,AudioManager.OnAudioFocusChangeListener
{
	private  static final String			TAG						= BackPlayActivity.class.getSimpleName();
	private  static final int				START_SCHEDULE			= 0x0001;					//设置当前的播放进度	

	private  static final int 				MENU_OUT 				=0x0000;
	private  static final int 				DefaultTimeOut 			= 5000;

	private	 Surface						mSurface;
	private	 SurfaceView 					mSurfaceView;							//用来显示图片的View
	private	 boolean                 		mShowPreview;							//是否显示图像们
	private  boolean						mWaitEnd;								//是否结束
	private  boolean						mPlayStatu;								//播放状态  默认false 播放      true  暂停
	private  volatile boolean       		mWaitAudio;                 			//等待音频
	private  MySeekBar 						mSeekBar;								//进度条
	private  ImageView						mIvBack;								//返回按钮
	private	 ImageView						mIvPlay;								//播放模式按钮
	private  TextView						mTvName;								//文件名称
	private  TextView 						mTvTotalLength;							//文件总时长
	private  TextView 						mTvCurrentTime;							//当前播放时间
	private  SurplusTimeThread				mSurplusTimeThread;						//播放进度更新线程
	private  int               				mCurrentTime;                       	//当前时间
	private  static boolean            		StartAudioDecode;                		//是否进行音频解码
	private	 WaitProgressDialog 			mWaitProgressDialog;					//设置等待加载精度对话框

	private LinearLayout                   mBottomMenu;				//隐藏的菜单
	private UsbDeviceMgr					mUsbDevMgr = UsbDeviceMgr.getInstance();			//USB设备管理类
	
	private AudioMgr						mAudioMgr;								//音频管理类
	private SamMedia						samMedia;								//媒体管理类
	private AudioTrack						mAudioTrack;
	private ConcurrentLinkedQueue <byte[]>	mAudioQueue	= null;						//音频队列
	private AudioMediaThread				mAudioMediaThread;						//音频线程
	private Object	 						object						= new Object();	//同步锁对象
	private boolean                			isInitEnd					=true;			//标志是否释放资源结束 false 已经结束
	private int          					buf_size;									//分配缓存路大小
	//视频参数
	boolean isReady;
	boolean  i_frame_flag;
	//选择显示分辨率 0 为1920*1080    1为1280 * 720
	private static int Resolution;
	private  int               		mDurtion;  						//录像文件时长，第一次从文件中提取
	private int type;
	private FileBean fileBean;
	private BaseApplication mBaseApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_backplay);
		//找到应用程序栈
		mBaseApplication = BaseApplication.getInstance();
		//将该Activity压入应用程序Activity栈
		mBaseApplication.addDestoryActivity(this);
		// The caller must supply both extras; fileBean provides the resolution read here and the
		// name and duration read in initControls.
		fileBean = (FileBean) this.getIntent().getSerializableExtra("fileBean");
		type = this.getIntent().getExtras().getInt("type");
		Resolution = fileBean.getResolution();
		//初始化界面控件
		initControls();
		mAudioMgr  =  new AudioMgr(this);
		if (mSurplusTimeThread == null)
		{
			mSurplusTimeThread = new SurplusTimeThread();
			mSurplusTimeThread.start();
		}
		// Set before the init thread starts so its loop runs; onPause and surfaceDestroyed clear
		// it to end that loop and make frameCallback ignore frames.
		isInitEnd=true;
		new InitStreamTransmissionThread().start();
		// Registers this activity with SamMedia so decoded audio buffers arrive in AudioData.
		SamMedia.setAudioCallBack(this);
	}

	/**音频焦点回调，焦点变化时不做处理
	 * @see android.media.AudioManager.OnAudioFocusChangeListener#onAudioFocusChange(int)
	 */
	@Override
	public void onAudioFocusChange(int focusChange)
	{
	}
	/**
	 * Description:   开启等待动画
	 */
	private void startProgressDialog()
	{
		// The null check means repeated calls show only one dialog; stopProgressDialog resets the
		// field so a later call can show a new one.
		if (mWaitProgressDialog == null)
		{
			mWaitProgressDialog = WaitProgressDialog.createDialog(this);
			mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
			mWaitProgressDialog.show();
		}
	}
	/**
	 * Description:   停止等待动画
	 */
	private void stopProgressDialog()
	{
		if (mWaitProgressDialog != null)
		{
			mWaitProgressDialog.dismiss();
			mWaitProgressDialog = null;
		}
	}
	/**
	 * 初始化视频控件
	 */
	@SuppressWarnings("deprecation")
	private void initControls()
	{
		mSurfaceView = (SurfaceView) findViewById(R.id.id_sv_camera_backplay);
		// mCallback records the surface the init thread waits for, and tears playback down when
		// the surface goes away.
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mSurfaceView.setOnClickListener(new SurfaceOnClick());
		//返回按钮
		mIvBack = (ImageView) findViewById(R.id.id_iv_camera_backplay_back);
		mIvBack.setOnClickListener(new BackOnclick());
		//文件名称
		mTvName = (TextView) findViewById(R.id.id_tv_camera_backplay_name);
		mTvName.setText(fileBean.getFileName());
		//文件总时长 和当前播放时间
		mDurtion=fileBean.getFileDuration();
		mTvTotalLength = (TextView) findViewById(R.id.tv_total_time);
		mTvTotalLength.setText(mBaseApplication.secToTime(mDurtion));
		mTvCurrentTime = (TextView) findViewById(R.id.tv_current_time);
		mTvCurrentTime.setText("00:00");
		//进度条
		mSeekBar = (MySeekBar) findViewById(R.id.seekBar);
		// The maximum equals the duration, so each progress unit is one second, matching
		// SurplusTimeThread adding 1 every 1000 ms.
		mSeekBar.setMax(mDurtion);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		//播放模式按钮
		mIvPlay = (ImageView) findViewById(R.id.iv_play);
		mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
		mIvPlay.setOnClickListener(new PlayOrStopOnClick());
		//隐藏的按钮菜单
		mBottomMenu = (LinearLayout) findViewById(R.id.id_ll_bottom_menu);
		//屏蔽底下的操作 ，不让继承给SurfView也处理了
		mBottomMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
	}
	/**
	 * 点击画面显示或隐藏菜单
	 */
	class SurfaceOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			//显示隐藏菜单
			if (mBottomMenu.getVisibility() == View.VISIBLE)
			{
				hideMenu();
			} else {
				showMenu(DefaultTimeOut);
			}
		}
	}

	//SeekBar改变监听
	private SeekBar.OnSeekBarChangeListener	mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// Re-enables the play button, which the progress thread disables once the clock passes
			// the end, so a seek back makes it usable again.
			mIvPlay.setClickable(true);
			int time=seekBar.getProgress();
			// The released position, in seconds, becomes the new playback point on the device.
			mUsbDevMgr.setSeekPlayTime(time);
			// Audio queued before the seek is dropped so it is not heard after the jump.
			if(mAudioQueue!=null) mAudioQueue.clear();
			// A seek always resumes: the paused flag is cleared and the audio thread is woken
			// under the lock it waits on.
			mPlayStatu = false;
			synchronized (object)
			{
				mWaitAudio = false;
				object.notifyAll();
			}
			mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
		}
	};
	
	final SurfaceHolder.Callback	mCallback		= new SurfaceHolder.Callback()
	{
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			// Cleared at once on the UI thread so frameCallback drops frames while the teardown
			// below runs on its own thread.
			isInitEnd=false;
			new Thread()
			{
				@Override
				public void run()
				{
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
		public void surfaceCreated(SurfaceHolder holder)
		{
			// Only the surface reference is kept; InitStreamTransmissionThread polls this field
			// and starts playback once it is non-null.
			mSurface = holder.getSurface();
		}
	};

	@Override
	public void AudioData(byte[] buf)
	{
		// Null buffers are ignored; each other buffer is queued for AudioMediaThread in arrival
		// order.
		if(buf!=null)
		{
			mAudioQueue.add(buf);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mAudioMgr.requestFocus(this);
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		isInitEnd =false;
		mAudioMgr.abandonFocus(this);
		BaseApplication.isNewStack=false;
		stopProgressDialog();
		// Setting this without a notify parks the audio thread at its next check.
		mWaitAudio = true;
		if(mSurplusTimeThread != null)
		{
			mSurplusTimeThread.stopSurplusTimeThread();
			mSurplusTimeThread= null;
		}
		// Leaving the screen always finishes the activity, so playback never continues in the
		// background.
		finish();
	}
	@Override
	protected void onStop()
	{
		super.onStop();

	}


	//初始化媒体解码和音频播放
	private void initMedia()
	{
		// The queue exists before the decoder starts so AudioData has somewhere to put decoded
		// buffers.
		if (mAudioQueue == null)
			mAudioQueue = new ConcurrentLinkedQueue<>();

		if (samMedia == null)
		{
			samMedia = new SamMedia();
			// Resolution 0 selects 1920x1080 and any other value 1280x720, and the last initVideo
			// argument follows the same choice.
			if(Resolution==0){
				samMedia.initVideo(mSurface, 1920, 1080,null,0);
			}
			else{
				samMedia.initVideo(mSurface, 1280, 720,null,1);
			}
			samMedia.initAACDecoding();//初始化AAC音频解码
		}

		// The track plays 8000 Hz mono 16-bit PCM with four times the minimum buffer; a minimum of
		// 1024 bytes, for example, gives 4096.
		buf_size = AudioTrack.getMinBufferSize(8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		if(mAudioTrack==null)
		//创建AudioTrack对象
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,8000,
				AudioFormat.CHANNEL_CONFIGURATION_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
				buf_size*4, AudioTrack.MODE_STREAM);
        // Started last because AudioMediaThread calls play() on the track only once, at the start
        // of its run.
        startAudioThread();
	}
	//释放媒体资源
	private void delMedia()
	{
		// Releases the decoder, then the track, then the queue, and finally stops the audio thread
		// and wakes it so it can leave a pending wait.
		if (samMedia != null)
		{
			samMedia.releaseVideo();
			samMedia.releaseAudio();
			samMedia = null;
		}
		if(mAudioTrack!=null)
		{
		  mAudioTrack.stop();
		  mAudioTrack.release();
		  mAudioTrack = null;
		}
		if (mAudioQueue != null)
		{
			mAudioQueue.clear();
			mAudioQueue = null;
		}
		stopAudioThread();
	}


	//开启音频播放线程
	private void startAudioThread()
	{
		// At most one audio thread runs; stopAudioThread clears the field so a later start creates
		// a new one.
		if (mAudioMediaThread == null)
		{
			mAudioMediaThread = new AudioMediaThread();
			mAudioMediaThread.start();
		}
	}
	//停止音频播放线程
	private void stopAudioThread()
	{
		if (mAudioMediaThread != null)
		{
			mAudioMediaThread.stopAudioThread();
			mAudioMediaThread = null;
		}
	}


	/**
	 * While frames have arrived and playback is not paused, moves the seek bar one second forward
	 * each second; otherwise it checks again after 500 ms.
	 */
	class SurplusTimeThread extends Thread
	{
		private volatile boolean isrun = true; //标识是否启动当前运行状态
		public void stopSurplusTimeThread()
		{
			isrun = false;
		}
		
		@Override
		public void run()
		{
			while (isrun)
			{
				if (mShowPreview && !mPlayStatu)
				{
					//取进度条当前值并前进一秒
					mCurrentTime = mSeekBar.getProgress();
					mCurrentTime=mCurrentTime+1;
					//播放时间
					if(mCurrentTime<=mDurtion){

						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mTvCurrentTime.setText(mBaseApplication.secToTime(mCurrentTime));
								mSeekBar.setProgress(mCurrentTime);
							}
						});
					}
					else
					{
						// Past the end the play icon is shown and the button disabled until a seek
						// re-enables it; the loop keeps repeating this each second.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mIvPlay.setImageResource(R.mipmap.preview_play_nomal);
								mIvPlay.setClickable(false);
							}
						});

					}
				    sleepThread(1000L);
				}
				else
				{
					sleepThread(500L);
				}
			}
		}
	}


	/*********************
	 * @Description 后台音频播放线程
	 ********************/
	class AudioMediaThread extends Thread
	{
	    private volatile boolean isrun = true;
	    public void stopAudioThread()
	    {
	       // Clearing isrun and notifying under the lock wakes a thread parked in wait so it sees
	       // the flag and leaves the loop.
	       synchronized(object)
	       {
	          isrun = false;
	          object.notifyAll();
	       }
	    }
	    byte[] audio_buff = null;
	    
	     @Override
	     public void run()
	     {
			   if(mAudioTrack!=null)mAudioTrack.play();
	          while (isrun)
	          {
	        	  // While paused, blocks on object until a resume or seek clears mWaitAudio, or
	        	  // stopAudioThread clears isrun, and calls notifyAll.
	        	  if(mWaitAudio)
	        	  {
	        		  synchronized(object)
	  	              {
	        			  try
	  	                  {
	  	                      // Both flags are checked again under the lock, so a resume or stop
	  	                      // that happened just before the lock was taken does not leave the
	  	                      // thread waiting.
	  	                      if(mWaitAudio && isrun) object.wait();
	  	                  }
	  	                  catch (InterruptedException e)
	  	                  {
	  	                	  e.printStackTrace();
	  	                  }
	  	              }
	        	  }
	        	  // Until the first audio frame arrives the queue is not polled, and each pass
	        	  // sleeps 33 ms instead.
	        	  if(StartAudioDecode)
	        	  {
	        		  // Read once: delMedia may null the queue and the track meanwhile.
	        		  ConcurrentLinkedQueue<byte[]> queue = mAudioQueue;
	        		  AudioTrack track = mAudioTrack;
	        		  if(queue!=null)
	        		  {
	        			  audio_buff = queue.poll();
	        		  }
	        		  // poll returns null on an empty queue, in which case nothing is written; in
	        		  // stream mode write blocks until the data is queued to the track, which
	        		  // paces this loop.
	        		  if(audio_buff!=null && track!=null) track.write(audio_buff, 0, audio_buff.length);
	        	  }
	        	  else sleepThread(33L);
	          }
	     }
    }
	//睡眠函数
	private void  sleepThread(long sec)
    {
        try
        {
           Thread.sleep(sec);
        } catch (InterruptedException e)
        {
           e.printStackTrace();
        }
    }
	//播放停止
	class PlayOrStopOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Pausing sets mWaitAudio so the audio thread parks at its next check; resuming clears
			// it under the lock and notifies.
			if (!mPlayStatu)
			{
				mWaitAudio = true;
				mUsbDevMgr.pausePlayback();
				mIvPlay.setImageResource(R.mipmap.preview_play_nomal);
			}
			else
			{
				mUsbDevMgr.resumePlayback();
				synchronized(object)
	  	        {
					mWaitAudio = false;
	  	            object.notifyAll();
	  	        }
				mIvPlay.setImageResource(R.mipmap.preview_stop_nomal);
			}
			mPlayStatu = !mPlayStatu;
		}
	}

	/** 返回键点击事件*/
	class BackOnclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}
	private class InitStreamTransmissionThread extends Thread
	{
		/**
		 * The constructor runs on the thread that creates the object, the UI thread in onCreate,
		 * so the loading dialog is shown there before run begins.
		 */
		private InitStreamTransmissionThread()
		{
			BackPlayActivity.this.startProgressDialog();
		}
		
		@Override
		public void run()
		{
			// Polls every 50 ms until the surface exists, or stops if isInitEnd is cleared first.
			while (isInitEnd)
			{
				if (isInitEnd && mSurface != null)
				{
					// Resolution 0 picks 1920x1080 with 25, otherwise 1280x720 with 30, and
					// startPlayback below uses the same pair.
					if(Resolution==0){
						mUsbDevMgr.initPlayback(1920, 1080,25);
					}
					else{
						mUsbDevMgr.initPlayback(1280, 720,30);
					}

					mUsbDevMgr.setPlaybackFile(fileBean.getFileName(),type);
					// initMedia needs mSurface, which is why it runs only after the surface check
					// above.
					initMedia();
					// Playback starts only if the device reports a connection; either way the loop
					// ends after this single attempt.
					if (mUsbDevMgr.isConnected())
					{
						if(Resolution==0){
							mUsbDevMgr.startPlayback(1920, 1080,25, dataCallback,null);
						}
						else{
							mUsbDevMgr.startPlayback(1280, 720,30, dataCallback,null);
						}
					}
					break;
				}
				else
				{
					sleepThread(50L);
				}
			}
			
		}
	}
	
	/**
	 * buff receives the first five bytes of frames while waiting for the start frame; i_frame_num
	 * counts frames from the start frame, and frame_num counts every decoded frame.
	 */
	byte[] buff = new byte[5];
	int  frame_num = 0;
	int i_frame_num = 0;
	//FrameClass: 0为视频 1为音频
	usbCamera.DataCallback dataCallback = new usbCamera.DataCallback()
	{
		@Override
		public void frameCallback(final byte[] vframe, final int vframeLen,final int FrameClass)
		{

			   // Frames are dropped once teardown begins, or before initMedia has created the
			   // decoder.
			   if(!isInitEnd) return;

				if(samMedia==null)return;
			    // Before isReady, frames are discarded until one begins with bytes 00 00 00 01 and
			    // has 7 in the low five bits of its fifth byte; that frame and the frames after it
			    // pass 5000 as the last argument.
			    if(!isReady)
			{
				if(!i_frame_flag)
				{
					System.arraycopy(vframe, 0, buff, 0, 5);
					String str = utils.bytes2HexString(buff);
					if(str!=null )
					{
						if(vframe[0] == 0x00 && vframe[1] == 0x00 && vframe[2] == 0x00  && vframe[3] == 0x01 &&  (vframe[4] & 0x1F) == 0x07)
						{
							mShowPreview = true;
							i_frame_flag = true;
							i_frame_num++;
							frame_num++;
							if(FrameClass == 0)
								samMedia.OnEncodeVideo(vframe, vframeLen,5000);
							else
							{
								// The first audio frame lets AudioMediaThread begin polling the
								// queue.
								StartAudioDecode = true;
								samMedia.OnEncodeAudio(vframe);
							}
						}
					}

				}
				else
				{
					i_frame_num++;
					frame_num++;
					// The start frame counts as 1, so the 20th frame counted from it sets isReady,
					// and later video frames pass -1 instead of 5000.
					if(i_frame_num >= 20)
					{
						isReady = true;
					}
					if(FrameClass == 0)
						samMedia.OnEncodeVideo(vframe, vframeLen,5000);
					else
					{
						StartAudioDecode = true;
						samMedia.OnEncodeAudio(vframe);
					}
				}
			}
			else
			{
				frame_num++;
				if(FrameClass == 0)
					samMedia.OnEncodeVideo(vframe, vframeLen,-1);
				else
				{
					StartAudioDecode = true;
					samMedia.OnEncodeAudio(vframe);
				}
			}
			// Every frame that passes the two early checks posts START_SCHEDULE, including frames
			// discarded while waiting for the start frame.
			mHandler.sendEmptyMessage(START_SCHEDULE);
		}
	};

	private Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
				case START_SCHEDULE:
					// mWaitEnd latches, so only the first message dismisses the loading dialog.
					if (!mWaitEnd)
					{
						mWaitEnd = true;
						stopProgressDialog();
					}
					// Lets SurplusTimeThread start advancing the clock.
					mShowPreview = true;
					break;
				case MENU_OUT:
					hideMenu();
					break;
			}
		}
	};

	private void showMenu(int timeout)
	{
		// The bottom menu and the title bar are shown only when both are hidden; otherwise only
		// another MENU_OUT is scheduled, and any earlier pending one still fires at its own time.
		if (mBottomMenu.getVisibility() == View.GONE && findViewById(R.id.id_rl_play_title).getVisibility() == View.GONE)
		{
			mBottomMenu.setVisibility(View.VISIBLE);
			findViewById(R.id.id_rl_play_title).setVisibility(View.VISIBLE);
			mHandler.sendEmptyMessageDelayed(MENU_OUT, timeout);
			ScreenUtils.isStateShow(BackPlayActivity.this,false);
		}
		else
		{
			mHandler.sendEmptyMessageDelayed(MENU_OUT, timeout);
		}
	}

	private void hideMenu()
	{
		if (mBottomMenu.getVisibility() == View.VISIBLE && findViewById(R.id.id_rl_play_title).getVisibility() == View.VISIBLE)
		{
			mBottomMenu.setVisibility(View.GONE);
			findViewById(R.id.id_rl_play_title).setVisibility(View.GONE);
			ScreenUtils.isStateShow(BackPlayActivity.this,true);
			// Removing every pending MENU_OUT keeps an older timer from hiding the menu soon after
			// it is shown again.
			mHandler.removeMessages(MENU_OUT);
		}
	}
}
