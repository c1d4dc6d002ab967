/*
 * Shows the camera settings list, turns a tapped row into a single-choice dialog for resolution,
 * clip duration or flicker frequency, and offers a confirmed card format. ImageSetOnItemClick
 * plays the configured click sound, then passes the row position to showSettingDialog. The chosen
 * value is saved in CameraConfig and echoed into the tapped row by showSetValue through the row's
 * ViewHolder tag. Formatting runs on FormatCardThread, which shows a shared wait dialog from the
 * UI thread and posts its result back with runOnUiThread. The back key, the back image and onPause
 * all end the screen, and the first two also open Main3Activity.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.usbcamera.adapter.ImageSet1ListAdapter;
import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.utils.VoiceEffect;

public class SetCamera1Activity extends Activity {
	private LinearLayout mRlSetMainLayout;

	private ListView mListView;
	private ImageSet1ListAdapter mImageSetListAdapter;

	private BaseApplication mApplication;
	private ImageView mBackView;

	/**
	 * Row positions in the settings list; each constant is compared directly with the clicked list
	 * position, so the adapter's row order must match these values.
	 */
	private static int IMAGE_RESOLUTION = 0;
	private static int IMAGE_DURTION = 1;
	private static int CAMERA_FREQUENCY = 2;
	private static int CAMERA_VOICE_EFFECT = 3;
	private static int CAMERA_FORMATTING = 4;
	private static int CAMERA_ABOUT = 5;
	private CameraConfig mCameraConfig;

	private VoiceEffect mVoiceEffect = VoiceEffect.getInstance();
	private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();

	/**
	 * Wait dialog shown during formatting; it is null whenever no dialog is showing, and
	 * startProgressDialog and stopProgressDialog both test for that.
	 */
	private WaitProgressDialog mWaitProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_set_camera);

		mApplication = BaseApplication.getInstance();
		mApplication.addDestoryActivity(this);

		mCameraConfig = new CameraConfig(this);

		mRlSetMainLayout = (LinearLayout) findViewById(R.id.id_rl_set_main);
		// Setting a listener, even an empty one, makes the layout clickable, so taps on its empty
		// areas are consumed here rather than passed on.
		mRlSetMainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		mBackView = (ImageView) findViewById(R.id.id_iv_set_back);
		mBackView.setOnClickListener(new BackOnClick());

		mListView = (ListView) findViewById(R.id.id_lv_image_set);
		mImageSetListAdapter = new ImageSet1ListAdapter(this);
		mListView.setOnItemClickListener(new ImageSetOnItemClick());
		mListView.setAdapter(mImageSetListAdapter);

		// The click sound is set up here because every list tap calls playVoiceEffect.
		mVoiceEffect.initVoiceEffect(this);
	}

	/**
	 * Builds and shows the dialog for the row at position id; the format and about rows match no
	 * branch and get no dialog, so onItemClick handles them itself. view is the tapped row, kept
	 * so the chosen value can be written back into it.
	 */
	private void showSettingDialog(final int id, final View view) {
		if (id == IMAGE_RESOLUTION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.set_resolution);

			// The stored resolution doubles as the preselected index into Video_Resolution, so the
			// array order must match the stored values (showSetValue shows 0 as 1080p and anything
			// else as 720p).
			builder.setSingleChoiceItems(R.array.Video_Resolution, mCameraConfig.getCameraResolution(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCameraConfig.setCameraResolution(which);
							showSetValue(IMAGE_RESOLUTION, view);

							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			// Outside taps are ignored, so the dialog closes only through a choice or the back
			// key.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (id == IMAGE_DURTION) {
			// Any stored duration other than 1, 3 or 5 leaves the first item preselected.
			int index = 0;

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.set_video_time);

			// Map the stored duration in minutes to its list position
			if (mCameraConfig.getCameraDurtion() == 1)
				index = 0;
			else if (mCameraConfig.getCameraDurtion() == 3)
				index = 1;
			else if (mCameraConfig.getCameraDurtion() == 5)
				index = 2;
			builder.setSingleChoiceItems(R.array.Video_Time, index, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Reverse mapping from list index to minutes: index 1 stores 3, and any index
					// past 1 stores 5, e.g. picking the third item saves 5.
					if (which == 0)
						mCameraConfig.setCameraDurtion(1);
					else if (which == 1)
						mCameraConfig.setCameraDurtion(3);
					else
						mCameraConfig.setCameraDurtion(5);

					showSetValue(IMAGE_DURTION, view);
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else if (id == CAMERA_FREQUENCY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.set_frequency);

			// As with resolution, the stored frequency is the list index; showSetValue shows 0 as
			// 50 Hz and anything else as 60 Hz.
			builder.setSingleChoiceItems(R.array.Flicker, mCameraConfig.getCameraFrequency(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCameraConfig.setCameraFrequency(which);
							showSetValue(CAMERA_FREQUENCY, view);
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Rewrites the value text of a tapped row from the current CameraConfig; the row view must
	 * carry an ImageSet1ListAdapter.ViewHolder as its tag. An id with no branch, or a duration
	 * other than 1, 3 or 5, writes an empty string.
	 */
	private void showSetValue(int id, View view) {
		ImageSet1ListAdapter.ViewHolder holder;
		holder = (ImageSet1ListAdapter.ViewHolder) view.getTag();

		String SetValue = "";
		if (id == IMAGE_RESOLUTION) {
			if (mCameraConfig.getCameraResolution() == 0)
				SetValue = getString(R.string.set_resolution_value_1080p);
			else
				SetValue = getString(R.string.set_resolution_value_720p);
		}

		if (id == IMAGE_DURTION) {
			int DURTION = mCameraConfig.getCameraDurtion();

			if (DURTION == 1)
				SetValue = getString(R.string.set_record_time_value_1m);
			else if (DURTION == 3)
				SetValue = getString(R.string.set_record_time_value_3m);
			else if (DURTION == 5)
				SetValue = getString(R.string.set_record_time_value_5m);
		}

		if (id == CAMERA_FREQUENCY) {
			if (mCameraConfig.getCameraFrequency() == 0)
				SetValue = getString(R.string.set_frequency_value_50HZ);
			else
				SetValue = getString(R.string.set_frequency_value_60HZ);
		}

		holder.TvContent.setText(SetValue);
	}

	/**
	 * Handles every row tap in order: sound, then the setting dialog, then the format confirmation
	 * for the format row; the about row does nothing further.
	 */
	class ImageSetOnItemClick implements android.widget.AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());

			showSettingDialog(position, view);
			if (position == CAMERA_FORMATTING) {

				// The confirmation uses the app's own AlertDialog wrapper, not the platform one;
				// only OK starts a format, and Cancel's handler does nothing of its own.
				com.dorvodex.usbcamera.utils.AlertDialog dialog = new com.dorvodex.usbcamera.utils.AlertDialog(SetCamera1Activity.this)
						.builder().setTitle(getString(R.string.dialog_prompt)).setMsg(getString(R.string.dialog_msg_formatting))
						.setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The thread's constructor shows the wait dialog on this UI thread
								// before run begins.
								new FormatCardThread().start();
							}
						}).setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						});
				dialog.show();
			} else if (position == CAMERA_ABOUT) {
			}
		}
	}

	class BackOnClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Opens Main3Activity and finishes this one, the same steps as the back key in
			// onKeyDown.
			Intent intent = new Intent(SetCamera1Activity.this, Main3Activity.class);
			SetCamera1Activity.this.startActivity(intent);
			finish();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Leaving the screen for any reason sets the flag and closes it, so the settings screen is
		// never resumed. A format's wait dialog is closed with it.
		BaseApplication.isParameterSettings = true;
		stopProgressDialog();
		finish();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and true returned, so the default back handling does not run after
		// Main3Activity is started.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SetCamera1Activity.this, Main3Activity.class);
			SetCamera1Activity.this.startActivity(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startProgressDialog() {
		// The null check keeps a single dialog: a second call while one is showing does nothing.
		if (mWaitProgressDialog == null) {
			mWaitProgressDialog = WaitProgressDialog.createDialog(this);
			mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
			mWaitProgressDialog.show();
		}
	}

	/**
	 * Can be called with no dialog showing, as onPause does; clearing the field lets the next
	 * format show a new dialog.
	 */
	private void stopProgressDialog() {
		if (mWaitProgressDialog != null) {
			mWaitProgressDialog.dismiss();
			mWaitProgressDialog = null;
		}
	}

	/**
	 * Runs FormatCard on a worker thread and waits there for its boolean result, keeping the UI
	 * thread free while the wait dialog shows.
	 */
	class FormatCardThread extends Thread {

		FormatCardThread() {
			startProgressDialog();

		}

		@Override
		public void run() {
			super.run();

			if (mUsbDeviceMgr.FormatCard()) {
				// Toast and dialog dismissal touch views, so each result is posted to the UI
				// thread; if onPause already closed the dialog, stopProgressDialog finds null and
				// skips it.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SetCamera1Activity.this, getString(R.string.toast_msg_formatting_success), Toast.LENGTH_SHORT)
								.show();
						stopProgressDialog();
					}
				});
			} else {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(SetCamera1Activity.this, getString(R.string.toast_msg_formatting_failure), Toast.LENGTH_SHORT)
								.show();
						stopProgressDialog();
					}
				});
			}

		}
	}

	/**
	 * Restyles each tab of the given TabHost: transparent background, 15sp centred title, no
	 * strip, white text for the current tab and grey for the rest. Each tab indicator must be a
	 * RelativeLayout holding a TextView with id android.R.id.title.
	 */
	private void updateTabStyle(TabHost mTabHost) {
		TabWidget tabWidget = mTabHost.getTabWidget();

		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			RelativeLayout layout = (RelativeLayout) mTabHost.getTabWidget().getChildAt(i);
			layout.setBackgroundResource(R.color.transparent_black);

			View tabView = tabWidget.getChildAt(i);

			final TextView text = (TextView) tabView.findViewById(android.R.id.title);

			text.setTextSize(15.0f);

			tabWidget.setStripEnabled(false);

			RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) text.getLayoutParams();

			// Passing 0 removes the bottom alignment before centring, so the two rules do not pull
			// the title in different directions.
			tvParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			tvParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

			if (mTabHost.getCurrentTab() == i) {
				text.setTextColor(Color.parseColor("#ffffff"));
			} else {
				text.setTextColor(Color.GRAY);
			}
		}
	}
}
