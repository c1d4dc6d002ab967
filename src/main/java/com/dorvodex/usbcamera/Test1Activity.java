/*
 * Test screen that decodes the device manager's video stream onto a SurfaceView and also writes
 * every received frame to a file. Start and Stop each launch a worker thread; its constructor
 * shows the shared wait dialog on the UI thread, and its run dismisses the dialog through
 * runOnUiThread. The start thread reopens the output file, reads the device resolution, builds the
 * decoder for that size and starts the stream with dataCallback. The stop thread stops the stream,
 * releases the decoder and closes the file. The decoder's surface is captured in surfaceCreated,
 * so Start needs the surface to exist first.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.model.SamMedia;
import com.dorvodex.usbcamera.utils.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Test1Activity extends Activity {
	private static final String TAG = Test1Activity.class.getSimpleName();
	private static final boolean CODE_BUG = false;
	private SamMedia samMedia;

	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
	private BaseApplication mBaseApplication = BaseApplication.getInstance();

	private Surface mSurface;
	private SurfaceView mSurfaceView;
	private Button mStart, mStop;

	private WaitProgressDialog mWaitProgressDialog;
	private startTransferThread mStartTransferThread;
	private stopTransferThread mStopTransferThread;
	/**
	 * Built once at class load from the external storage root, so every start overwrites the same
	 * file.
	 */
	private static final String mPath = Environment.getExternalStorageDirectory() + "/callback" + ".h264";
	private FileOutputStream fileOutputStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test1);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		mSurfaceView = (SurfaceView) findViewById(R.id.id_id_surface_test);
		mSurfaceView.getHolder().addCallback(mCallback);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mUsbDeviceMgr.swtich2NormalMode();

		mBaseApplication.addDestoryActivity(this);

		startAction();
		stopAction();
	}

	private void startAction() {
		mStart = (Button) findViewById(R.id.id_btn_start);
		mStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStartTransferThread = new startTransferThread();
				mStartTransferThread.start();
			}
		});
	}

	private void stopAction() {
		mStop = (Button) findViewById(R.id.id_btn_stop);
		mStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mStopTransferThread = new stopTransferThread();
				mStopTransferThread.start();
			}
		});
	}

	/**
	 * Creates a decoder only when none exists; a second start without a stop keeps the old decoder
	 * and its original size.
	 */
	private void initMedia(Surface surface, int w, int h, int resolution) {
		if (samMedia == null) {
			samMedia = new SamMedia();
			samMedia.initVideo(surface, w, h, null, resolution);
		}
	}

	private void delMedia() {
		if (samMedia != null) {

			samMedia.releaseVideo();
			samMedia = null;
		}
		isReady = false;
	}

	SurfaceHolder.Callback mCallback = new SurfaceHolder.Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The only place mSurface is set; it is not cleared when the surface is destroyed.
			mSurface = holder.getSurface();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	};

	class startTransferThread extends Thread {
		startTransferThread() {
			startProgressDialog();
		}

		@Override
		public void run() {

			WritFileTest();

			String dev_version = mUsbDeviceMgr.getDevVersion();
			if (dev_version != null && !dev_version.equals("")) {
			}

			// A resolution of 0 selects 1920x1080 with 25, any other value 1280x720 with 30, and
			// the same numbers go to the decoder, playback and stream.
			int resolution = mUsbDeviceMgr.GetDevResolution();

			mUsbDeviceMgr.setRecordResolution(resolution);

			if (resolution == 0) {
				initMedia(mSurface, 1920, 1080, 0);
				mUsbDeviceMgr.initPlayback(1920, 1080, 25);
				mUsbDeviceMgr.startStream(dataCallback, null, 1920, 1080, 25);
			} else {
				initMedia(mSurface, 1280, 720, 1);
				mUsbDeviceMgr.initPlayback(1280, 720, 30);
				mUsbDeviceMgr.startStream(dataCallback, null, 1280, 720, 30);
			}

			// Dismisses the wait dialog on the UI thread once the stream has been started.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopProgressDialog();
				}
			});

		}
	}

	class stopTransferThread extends Thread {
		stopTransferThread() {
			startProgressDialog();
		}

		@Override
		public void run() {

			// The stream is stopped first, then the decoder is released, and the file is closed
			// last on the UI thread.
			mUsbDeviceMgr.stopStream();
			delMedia();

			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					stopProgressDialog();

					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	/**
	 * isReady is cleared when the decoder is released, so after a stop and restart the new decoder
	 * again starts at an SPS.
	 */
	boolean isReady;
	/**
	 * Scratch copy of a frame's first five bytes, compared as hex against the SPS start sequence.
	 */
	byte[] buff = new byte[5];
	int fram_num = 0;
	/**
	 * Called for each frame of the started stream: every frame is appended to the file when one is
	 * open, but only frames from the first SPS onward reach the decoder, and none reach it while
	 * samMedia is null.
	 */
	usbCamera.DataCallback dataCallback = new usbCamera.DataCallback() {

		@Override
		public void frameCallback(byte[] frame, int len, int type) {

			try {
				if (fileOutputStream != null)
					fileOutputStream.write(frame, 0, len);
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (samMedia != null) {
				// Skip frames until the first one starting with an SPS NAL unit arrives
				if (!isReady) {
					// Expects each frame to hold at least five bytes; 00 00 00 01 is the H.264
					// start code and 67 is the SPS NAL header.
					System.arraycopy(frame, 0, buff, 0, 5);
					String fristFrame = utils.bytes2HexString(buff);

					if (fristFrame != null) {
						if (fristFrame.equals("0000000167")) {
							isReady = true;
						}
					}
				}

				// Once set, isReady lets every later frame, SPS or not, through to the decoder
				// until delMedia clears it.
				if (isReady)
					samMedia.OnEncodeVideo(frame, len, -1);
			}
		}
	};

	/**
	 * The null check keeps a single dialog: pressing Start or Stop while one is showing reuses it,
	 * and the first thread to finish dismisses it.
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
	 * Deletes any old file and creates an empty one, then closes any earlier stream and opens the
	 * file for writing; failures are only logged and may leave fileOutputStream null.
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
			if (fileOutputStream != null)
				fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		try {
			// FileOutputStream truncates an existing file on its own, so the stream starts empty
			// even if the delete or create above failed.
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}
}
