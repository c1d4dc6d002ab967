/*
 * Shows the camera settings screen as one list in which each row carries its own control, reads
 * each row's current state from a CameraConfig and writes changes back to it as the user toggles
 * them. An adapter builds the rows by comparing the row position against static index fields that
 * initMenu assigns, so the menu order in initMenu and the branches in getView must agree. Tapping
 * a row is handled separately: the formatting row formats the card on a background thread behind a
 * wait dialog, and the about-app row checks for an app update. That check may lead to downloading
 * a package file on a worker thread and handing it to the system installer. The worker thread and
 * the UI share the mIsDownloading flag and the pBar dialog, and the worker reports back through
 * mHandler messages, while the back key and the back icon both open Main3PActivity and finish this
 * screen.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.bean.ClientVersion;
import com.dorvodex.usbcamera.dialog.WaitProgressDialog;
import com.dorvodex.usbcamera.utils.AlertDialog;
import com.dorvodex.usbcamera.utils.AppUpgrade;
import com.dorvodex.usbcamera.utils.ScreenUtils;
import com.dorvodex.usbcamera.utils.UpdateDialog;
import com.dorvodex.usbcamera.utils.VoiceEffect;
import com.dorvodex.usbcamera.view.CheckSwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SetCameraPActivity extends Activity {
    private static final String TAG = SetCameraPActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Holds the model code of the attached camera, taken from the camera version string in
     * onCreate. Being static, it keeps its last value across instances of this screen, and it
     * starts as the same value as CAMERA1080, so the two-choice resolution control is shown until
     * a version string says otherwise.
     */
    private static String CameraType = "RM0";
    private static final String CAMERA1080 = "RM0";
    private static final String CAMERA720 = "RM1";

    /**
     * Row positions in the settings list. They are static and are overwritten by initMenu each
     * time an adapter is built, so the starting values here do not decide where a row appears;
     * only the values initMenu assigns are compared against list positions in getView and
     * onItemClick.
     */
    private static int IMAGE_RESOLUTION = 0;
    private static int IMAGE_OSD = 1;
    private static int IMAGE_DURTION = 2;
    private static int CAMERA_RECORDING = 3;
    private static int CAMERA_FORMATTING = 4;
    private static int CAMERA_ABOUT = 5;
    private static int CAMERA_FREQUENCY = 6;
    private static int CAMERA_VOICE_EFFECT = 7;
    private static int CAMERA_GSENSOR = 8;
    private static int CAMERA_ABOUT_APP = 9;//关于App
    private static int CAMERA_OVERTURN = 10;//摄像头旋转180度显示
    private static int CAMERA_IMAGE_MIRROR = 11;//摄像头镜像翻转
    private static int CAMERA_TV_OUT = 12;
    private static int CAMERA_BRIGHTNESS = 13;

    /**
     * Message codes the download thread sends to mHandler so that dialog, flag and file clean-up
     * run on the UI thread.
     */
    private static final int DOWNLOAD_SUCCESS = 0x01;
    private static final int DOWNLOAD_FAILURE = 0x02;
    private static final int EXIT_DOWNLOAD = 0x03;
    private ImageSetListAdapter mImageSetListAdapter;
    private LinearLayout mRlSetMainLayout;
    private ImageView mBackView;

    private RelativeLayout mBackRelayout;
    private ListView mListView;
    private CameraConfig mCameraConfig;
    private VoiceEffect mVoiceEffect;
    private UsbDeviceMgr mUsbDeviceMgr;

    private BaseApplication mApplication;
    private AppUpgrade mAppUpgrade;
    /**
     * Horizontal progress dialog for the app download. It is created by downFile and cancelled and
     * set to null by onPause and by each mHandler download message, so a non-null value means a
     * download dialog is showing.
     */
    private ProgressDialog pBar;
    /**
     * Set by downFile and cleared from the UI thread by onPause, by the dialog's back key and by
     * mHandler, while the download thread reads it after every chunk; volatile makes a clear done
     * on the UI thread visible to that loop so the download stops.
     */
    private volatile boolean mIsDownloading;
    /**
     * Wait dialog for card formatting; null means none is showing, which startProgressDialog and
     * stopProgressDialog rely on.
     */
    private WaitProgressDialog mWaitProgressDialog;

    /**
     * Both helpers are fetched as shared instances when the activity object is constructed, before
     * onCreate, so every method below can use them without null checks.
     */
    public SetCameraPActivity() {
        mVoiceEffect = VoiceEffect.getInstance();
        mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    }

    /**
     * Builds the screen in a fixed order: mApplication must be set before delete() because delete
     * reads the download folder from it, and mCameraConfig must exist before the list is laid out
     * because every row reads its state from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_camera_p);
        mApplication = BaseApplication.getInstance();
        mApplication.addDestoryActivity(this);
        // Removes any package file left from an earlier download, so a stale file is never taken
        // for a fresh one.
        delete();
        mAppUpgrade = new AppUpgrade(this);
        mCameraConfig = new CameraConfig(this);
        mRlSetMainLayout = (LinearLayout) findViewById(R.id.id_rl_set_main);
        // An empty click listener makes the layout clickable, so taps on its background are
        // consumed by it instead of doing nothing or reaching views behind it.
        mRlSetMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        mBackView = (ImageView) findViewById(R.id.id_iv_set_back);
        mBackView.setOnClickListener(new BackOnClick());
        mListView = (ListView) findViewById(R.id.id_lv_image_set);
        mImageSetListAdapter = new ImageSetListAdapter(this);
        mListView.setOnItemClickListener(new ImageSetOnItemClick());
        mListView.setAdapter(mImageSetListAdapter);
        // The voice effect is initialised here, before any row or item click can call
        // playVoiceEffect.
        mVoiceEffect.initVoiceEffect(this);
        // Derives the camera model code from the version string: the text after the first dash,
        // characters 4 to 6. For example "V1-abcdRM1x" splits to "abcdRM1x", and substring(4, 7)
        // gives "RM1", which makes the resolution row show fixed text instead of two choices. The
        // part after the first dash must be at least 7 characters long for substring to succeed.
        // CameraType is set after setAdapter, which still works because rows are built on a later
        // layout pass, after onCreate returns.
        if (mCameraConfig.getCameraVersion() != null && !mCameraConfig.getCameraVersion().equals("")) {
            if (mCameraConfig.getCameraVersion().indexOf("-") != -1) {
                CameraType = mCameraConfig.getCameraVersion().split("-")[1].substring(4, 7);
            }
        }
    }

    /**
     * Caches the views of one inflated row so getView can reuse them through the row's tag instead
     * of searching the layout again. Every row holds every control; getView shows only the ones
     * its position needs and hides the rest, because a recycled row may still show the controls of
     * the row it last displayed.
     */
    public final class ViewHolder {
        public CheckSwitchButton mTogBtn;//声音开关
        public CheckSwitchButton mTogBootRunBtn;//开机启动
        public CheckSwitchButton mTogOverTurnBtn;//摄像头旋转180度
        public CheckSwitchButton mTogImageMirror;//摄像头镜像翻转
        public CheckSwitchButton mTogTvOutBtn;//TVOUT开关
        public ImageView IvIcon;
        public TextView TvTitle;
        public TextView TvContent;
        public RadioGroup mRadioGroup3;
        public RadioButton mRadio3Button;
        public RadioButton mRadio3Button1;
        public RadioButton mRadio3Button2;
        public RadioGroup mHZRadioGroup2;
        public RadioButton mHZRadio2Button;
        public RadioButton mHZRadio2Button1;
        public RadioGroup mResolutionRadioGroup2;
        public RadioButton mRadio2ResolutionButton;
        public RadioButton mRadio2ResolutionButton1;
        public RadioGroup mRadioGroup3Gsensor;
        public RadioButton mRadio3ButtonSensor;
        public RadioButton mRadio3ButtonSensor1;
        public RadioButton mRadio3ButtonSensor2;
        public RadioButton mRadio3ButtonSensor3;
    }

    /**
     * Shows the wait dialog only if none is showing, so a second call while formatting does not
     * stack a second dialog.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next startProgressDialog creates a fresh
     * one.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Supplies the settings rows to the list: the title strings come from initMenu, and getView
     * picks the controls and the stored value for each position from mCameraConfig and wires each
     * control to write its change back.
     */
    class ImageSetListAdapter extends BaseAdapter {
        LayoutInflater inflater = null;
        private List<String> ListSwitch;
        private HashMap<Integer, Boolean> swicthState = new HashMap<Integer, Boolean>();
        private Context mContext;

        public ImageSetListAdapter(Context context) {
            mContext = context;
            initMenu();
        }

        /**
         * Assigns each setting its position in the list; these numbers must match the order of the
         * titles in item_array below, because getView and onItemClick both choose a row's
         * behaviour by comparing the position with these fields. For example, the mirror title is
         * second in the array, so CAMERA_IMAGE_MIRROR is 1. Moving a title means changing its
         * index here too.
         */
        private void initMenu() {
            IMAGE_RESOLUTION = 0;
            CAMERA_OVERTURN = 2;
            CAMERA_IMAGE_MIRROR = 1;
            IMAGE_DURTION = 3;
            CAMERA_FREQUENCY = 4;
            CAMERA_GSENSOR = 5;
            CAMERA_VOICE_EFFECT = 6;
            CAMERA_TV_OUT = 7;
            CAMERA_FORMATTING = 8;
            CAMERA_ABOUT = 9;
            CAMERA_ABOUT_APP = 10;
            String[] item_array = new String[]{getString(R.string.set_resolution), getString(R.string.set_mirror), getString(R.string.set_overturn), getString(R.string.set_video_time), getString(R.string.set_frequency), getString(R.string.set_gsensor), getString(R.string.set_sound_effect), getString(R.string.set_tv_out), getString(R.string.set_sound_formatting), getString(R.string.set_about), getString(R.string.set_about_app)};
            // Copies the eleven titles into a list; getCount returns its size, so positions run
            // from 0 to 10.
            ListSwitch = new ArrayList<String>();
            for (int i = 0; i < item_array.length; i++) {
                ListSwitch.add(item_array[i]);
            }
        }

        @Override
        public int getCount() {
            return ListSwitch.size();
        }

        @Override
        public Object getItem(int i) {
            return ListSwitch.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the row id.
            return i;
        }

        /**
         * Returns the row for position i, inflating a new one only when the list has none to
         * recycle. After setting the title, one branch per setting shows that setting's icon and
         * control, hides the controls of other settings, loads the stored value into the control
         * and attaches a listener that plays the click effect and saves the new value. Positions 8
         * to 10 (formatting, camera about, app about) get no control; their taps are handled by
         * ImageSetOnItemClick.
         */
        @Override
        public View getView(final int i, View convertView, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            final ViewHolder holder;
            // On first inflation every optional control starts hidden, so a row only shows what
            // its branch below makes visible.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image_set, null);
                holder.IvIcon = (ImageView) convertView.findViewById(R.id.id_iv_set_icon);
                holder.TvTitle = (TextView) convertView.findViewById(R.id.id_tv_set_title);
                holder.TvContent = (TextView) convertView.findViewById(R.id.id_tv_set_item_content);
                holder.mTogBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_switch);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_boot_run_switch);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_overturn);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_tv_out);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogImageMirror = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_image_mirror);
                holder.mTogImageMirror.setVisibility(View.GONE);
                // Clears any listener on a fresh row; each branch below also clears its control's
                // listener before setting the checked state.
                holder.mTogImageMirror.setOnCheckedChangeListener(null);
                holder.mRadioGroup3 = (RadioGroup) convertView.findViewById(R.id.id_group_three);
                holder.mRadio3Button = (RadioButton) convertView.findViewById(R.id.radioGroup3Button0);
                holder.mRadio3Button1 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button1);
                holder.mRadio3Button2 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button2);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mRadio3Button.setVisibility(View.GONE);
                holder.mRadio3Button1.setVisibility(View.GONE);
                holder.mRadio3Button2.setVisibility(View.GONE);
                holder.mHZRadioGroup2 = (RadioGroup) convertView.findViewById(R.id.id_group_two);
                holder.mHZRadio2Button = (RadioButton) convertView.findViewById(R.id.radioGroup2Button0);
                holder.mHZRadio2Button1 = (RadioButton) convertView.findViewById(R.id.radioGroup2Button1);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mHZRadio2Button.setVisibility(View.GONE);
                holder.mHZRadio2Button1.setVisibility(View.GONE);

                holder.mResolutionRadioGroup2 = (RadioGroup) convertView.findViewById(R.id.id_resolution_group_two);
                holder.mRadio2ResolutionButton = (RadioButton) convertView.findViewById(R.id.radio_resolution_Group2Button0);
                holder.mRadio2ResolutionButton1 = (RadioButton) convertView.findViewById(R.id.radio_resolution_Group2Button1);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);

                holder.mRadioGroup3Gsensor = (RadioGroup) convertView.findViewById(R.id.id_group_three_gsensor);
                holder.mRadio3ButtonSensor = (RadioButton) convertView.findViewById(R.id.radioGroup3Button0_gsensor);
                holder.mRadio3ButtonSensor1 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button1_gsensor);
                holder.mRadio3ButtonSensor2 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button2_gsensor);
                holder.mRadio3ButtonSensor3 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button3_gsensor);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Content text starts hidden on every pass; only the resolution branch on other camera
            // types and the two about branches show it again.
            holder.TvTitle.setText(ListSwitch.get(i));
            holder.TvContent.setVisibility(View.GONE);
            if (i == IMAGE_RESOLUTION) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_resolution);
                // Only the camera type matching CAMERA1080 gets the two choices; any other type
                // gets a plain text label and no choice, although the stored value is still loaded
                // into the hidden buttons below.
                if (CameraType.equals(CAMERA1080)) {
                    holder.TvContent.setVisibility(View.GONE);
                    holder.mResolutionRadioGroup2.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton.setText(getString(R.string.set_resolution_value_1080p));
                    holder.mRadio2ResolutionButton1.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton1.setText(getString(R.string.set_resolution_value_720p));
                } else {
                    holder.TvContent.setVisibility(View.VISIBLE);
                    holder.TvContent.setText(getString(R.string.set_resolution_value_720p));
                    holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                    holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                    holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                }
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mRadio3Button.setVisibility(View.GONE);
                holder.mRadio3Button1.setVisibility(View.GONE);
                holder.mRadio3Button2.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mHZRadio2Button.setVisibility(View.GONE);
                holder.mHZRadio2Button1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                // The old listener is removed before the stored value is checked, so loading the
                // value does not fire a listener and save it again or play the click sound. The
                // same order, clear the listener, set the state, attach the new listener, is kept
                // in every branch below.
                holder.mResolutionRadioGroup2.setOnCheckedChangeListener(null);
                // A stored resolution of 0 selects the first button; any other value selects the
                // second.
                if(mCameraConfig.getCameraResolution() == 0){
                    holder.mRadio2ResolutionButton.setChecked(true);
                }else {
                    holder.mRadio2ResolutionButton1.setChecked(true);
                }
                holder.mResolutionRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The sound call reads the voice effect setting before any setter runs;
                        // the same happens in every listener below.
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        // The first button is saved as 0 and the second as 1, matching how the
                        // stored value is read above.
                        if (checkedId == R.id.radio_resolution_Group2Button0) {
                            mCameraConfig.setCameraResolution(0);
                        }else if (checkedId == R.id.radio_resolution_Group2Button1) {
                            mCameraConfig.setCameraResolution(1);
                        }
                    }
                });
            } else if (i == CAMERA_OVERTURN) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_overturn);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.VISIBLE);
                // The row's position is stored as the switch's tag; the check below compares it
                // with the same value, so the listener is attached whenever this branch runs.
                holder.mTogOverTurnBtn.setTag(CAMERA_OVERTURN);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setOnCheckedChangeListener(null);
                // A stored value of 1 means the switch is on; any other value shows it off, and
                // the listener saves 1 or 0.
                if (mCameraConfig.getCameraOverturn() == 1) {
                    holder.mTogOverTurnBtn.setChecked(true);
                } else {
                    holder.mTogOverTurnBtn.setChecked(false);
                }
                if (((Integer) holder.mTogOverTurnBtn.getTag()) == CAMERA_OVERTURN) {
                    holder.mTogOverTurnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            if (isChecked) {
                                mCameraConfig.setCameraOverturn(1);
                            } else {
                                mCameraConfig.setCameraOverturn(0);
                            }
                        }
                    });
                }
            } else if (i == CAMERA_IMAGE_MIRROR) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_mirror);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.VISIBLE);
                holder.mTogImageMirror.setTag(CAMERA_IMAGE_MIRROR);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mTogImageMirror.setOnCheckedChangeListener(null);
                // The mirror setting uses the same 1 for on, anything else off, as the rotation
                // row.
                if (mCameraConfig.getCameraMirror() == 1) {
                    holder.mTogImageMirror.setChecked(true);
                } else {
                    holder.mTogImageMirror.setChecked(false);
                }
                if (((Integer) holder.mTogImageMirror.getTag()) == CAMERA_IMAGE_MIRROR) {
                    holder.mTogImageMirror.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            if (isChecked) {
                                mCameraConfig.setCameraMirror(1);
                            } else {
                                mCameraConfig.setCameraMirror(0);
                            }
                        }
                    });
                }
            } else if (i == IMAGE_DURTION) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_durtion);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mHZRadio2Button.setVisibility(View.GONE);
                holder.mHZRadio2Button1.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                // The recording length row shares the three-button group with no other row, and
                // relabels its buttons each time since the texts come from the setting.
                holder.mRadioGroup3.setVisibility(View.VISIBLE);
                holder.mRadioGroup3.setTag(IMAGE_DURTION);
                holder.mRadio3Button.setVisibility(View.VISIBLE);
                holder.mRadio3Button.setText(getString(R.string.set_record_time_value_1m));
                holder.mRadio3Button1.setVisibility(View.VISIBLE);
                holder.mRadio3Button1.setText(getString(R.string.set_record_time_value_3m));
                holder.mRadio3Button2.setVisibility(View.VISIBLE);
                holder.mRadio3Button2.setText(getString(R.string.set_record_time_value_5m));
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mRadioGroup3.setOnCheckedChangeListener(null);
                // Stored lengths 1, 3 and 5 select the first, second and third button. Any other
                // stored value checks nothing, so a recycled row keeps whatever button it had
                // checked before.
                if (mCameraConfig.getCameraDurtion() == 1) {
                    holder.mRadio3Button.setChecked(true);
                } else if (mCameraConfig.getCameraDurtion() == 3) {
                    holder.mRadio3Button1.setChecked(true);
                } else if (mCameraConfig.getCameraDurtion() == 5) {
                    holder.mRadio3Button2.setChecked(true);
                }
                if (((Integer) holder.mRadioGroup3.getTag()) == IMAGE_DURTION) {
                    holder.mRadioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            // Each button saves the number matching its label: the first saves 1,
                            // the second 3, the third 5, so the value read back above finds the
                            // same button.
                            if (checkedId == R.id.radioGroup3Button0) {
                                mCameraConfig.setCameraDurtion(1);
                            } else if (checkedId == R.id.radioGroup3Button1) {
                                mCameraConfig.setCameraDurtion(3);
                            } else if (checkedId == R.id.radioGroup3Button2) {
                                mCameraConfig.setCameraDurtion(5);
                            }
                        }
                    });
                }
            } else if (i == CAMERA_FREQUENCY) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_frequency);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.TvContent.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mRadio3Button.setVisibility(View.GONE);
                holder.mRadio3Button1.setVisibility(View.GONE);
                holder.mRadio3Button2.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mRadio3ButtonSensor.setVisibility(View.GONE);
                holder.mRadio3ButtonSensor1.setVisibility(View.GONE);
                holder.mRadio3ButtonSensor2.setVisibility(View.GONE);
                holder.mRadio3ButtonSensor3.setVisibility(View.GONE);
                // The frequency row uses the two-button group; the first button is labelled 60 Hz
                // and maps to stored 0, the second is labelled 50 Hz and maps to stored 1.
                holder.mHZRadioGroup2.setVisibility(View.VISIBLE);
                holder.mHZRadioGroup2.setTag(CAMERA_FREQUENCY);
                holder.mHZRadio2Button.setVisibility(View.VISIBLE);
                holder.mHZRadio2Button.setText(getString(R.string.set_frequency_value_60HZ));
                holder.mHZRadio2Button1.setVisibility(View.VISIBLE);
                holder.mHZRadio2Button1.setText(getString(R.string.set_frequency_value_50HZ));
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setOnCheckedChangeListener(null);
                // Stored 0 checks the 60 Hz button; any other value checks the 50 Hz button.
                if (mCameraConfig.getCameraFrequency() == 0) {
                    holder.mHZRadio2Button.setChecked(true);
                } else {
                    holder.mHZRadio2Button1.setChecked(true);
                }
                if (((Integer) holder.mHZRadioGroup2.getTag()) == CAMERA_FREQUENCY) {
                    holder.mHZRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            if (checkedId == R.id.radioGroup2Button0) {
                                mCameraConfig.setCameraFrequency(0);
                            } else if (checkedId == R.id.radioGroup2Button1) {
                                mCameraConfig.setCameraFrequency(1);
                            }
                        }
                    });
                }
            } else if (i == CAMERA_GSENSOR) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_gsensor);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mHZRadio2Button.setVisibility(View.GONE);
                holder.mHZRadio2Button1.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                // The sensitivity row uses its own four-button group; buttons map to stored values
                // 0 to 3 in order of the off, low, middle and high labels.
                holder.mRadioGroup3Gsensor.setVisibility(View.VISIBLE);
                holder.mRadioGroup3Gsensor.setTag(CAMERA_GSENSOR);
                holder.mRadio3ButtonSensor.setText(getString(R.string.set_gsensor_off));
                holder.mRadio3ButtonSensor.setVisibility(View.VISIBLE);
                holder.mRadio3ButtonSensor1.setVisibility(View.VISIBLE);
                holder.mRadio3ButtonSensor1.setText(getString(R.string.set_gsensor_low));
                holder.mRadio3ButtonSensor2.setVisibility(View.VISIBLE);
                holder.mRadio3ButtonSensor2.setText(getString(R.string.set_gsensor_middle));
                holder.mRadio3ButtonSensor3.setText(getString(R.string.set_gsensor_height));
                holder.mRadio3ButtonSensor3.setVisibility(View.VISIBLE);
                holder.mRadioGroup3Gsensor.setOnCheckedChangeListener(null);
                // Stored values 0 to 3 check the matching button; any other value checks none.
                if (mCameraConfig.getCameraGsensor() == 0) {
                    holder.mRadio3ButtonSensor.setChecked(true);
                } else if (mCameraConfig.getCameraGsensor() == 1) {
                    holder.mRadio3ButtonSensor1.setChecked(true);
                } else if (mCameraConfig.getCameraGsensor() == 2) {
                    holder.mRadio3ButtonSensor2.setChecked(true);
                } else if (mCameraConfig.getCameraGsensor() == 3) {
                    holder.mRadio3ButtonSensor3.setChecked(true);
                }
                if (((Integer) holder.mRadioGroup3Gsensor.getTag()) == CAMERA_GSENSOR) {
                    holder.mRadioGroup3Gsensor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            if (checkedId == R.id.radioGroup3Button0_gsensor) {
                                mCameraConfig.setCameraGsensor(0);
                            } else if (checkedId == R.id.radioGroup3Button1_gsensor) {
                                mCameraConfig.setCameraGsensor(1);
                            } else if (checkedId == R.id.radioGroup3Button2_gsensor) {
                                mCameraConfig.setCameraGsensor(2);
                            } else if (checkedId == R.id.radioGroup3Button3_gsensor) {
                                mCameraConfig.setCameraGsensor(3);
                            }
                        }
                    });
                }
            } else if (i == CAMERA_VOICE_EFFECT) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_effect);
                // The sound effect switch reads and saves a boolean rather than an int.
                holder.mTogBtn.setVisibility(View.VISIBLE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mTogBtn.setOnCheckedChangeListener(null);
                if (mCameraConfig.getCameraVoiceEffect()) {
                    holder.mTogBtn.setChecked(true);
                } else {
                    holder.mTogBtn.setChecked(false);
                }
                holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The sound plays with the setting as it stood before this toggle, since
                        // the setter runs after it, so switching the effect on plays the sound as
                        // if the effect were still off.
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        if (isChecked) {
                            mCameraConfig.setCameraVoiceEffect(true);
                        } else {
                            mCameraConfig.setCameraVoiceEffect(false);
                        }
                    }
                });
            } else if (i == CAMERA_TV_OUT) {
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_tv_out);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.VISIBLE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setOnCheckedChangeListener(null);
                if (mCameraConfig.getCameraTvOut()) {
                    holder.mTogTvOutBtn.setChecked(true);
                } else {
                    holder.mTogTvOutBtn.setChecked(false);
                }
                holder.mTogTvOutBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning TV out on or off first sends 1 or 0 to the USB device, then
                        // saves the choice, so the stored value follows the device command.
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        if (isChecked) {
                            mUsbDeviceMgr.setTvOut(1);
                            mCameraConfig.setCameraTvOut(true);
                        } else {
                            mUsbDeviceMgr.setTvOut(0);
                            mCameraConfig.setCameraTvOut(false);
                        }
                    }
                });
            } else if (i == CAMERA_FORMATTING) {
                // The formatting row only shows its icon and title; the action runs from
                // ImageSetOnItemClick when the row is tapped.
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_formatting);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.TvContent.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
            } else if (i == CAMERA_ABOUT) {
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_about);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                // Shows the camera version string from the config as the row text.
                holder.TvContent.setVisibility(View.VISIBLE);
                String version = mCameraConfig.getCameraVersion();
                holder.TvContent.setText(version);
            } else if (i == CAMERA_ABOUT_APP) {
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_about_app);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mRadioGroup3.setVisibility(View.GONE);
                // Shows the app's build label, the same literal that onItemClick tests before
                // checking for an update.
                holder.TvContent.setVisibility(View.VISIBLE);
                holder.TvContent.setText("CMX_2.0.4-B20170428");
            }
            return convertView;
        }
    }

    /**
     * changeStyle
     */
    private void updateTabStyle(TabHost mTabHost) {
        // Restyles each tab indicator of the given host: transparent background, 15-point title
        // centred instead of bottom-aligned, white for the current tab and gray for the others.
        // Each indicator must be a RelativeLayout whose title has RelativeLayout params, or the
        // casts fail.
        TabWidget tabWidget = mTabHost.getTabWidget();
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            ((RelativeLayout) mTabHost.getTabWidget().getChildAt(i)).setBackgroundResource(R.color.transparent_black);
            TextView text = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            text.setTextSize(15.0f);
            // Disabling the strip is repeated on every pass; the result is the same as doing it
            // once.
            tabWidget.setStripEnabled(false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) text.getLayoutParams();
            // Clearing the bottom rule and setting centre-in-parent moves the title to the middle
            // of its tab.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            if (mTabHost.getCurrentTab() == i) {
                text.setTextColor(Color.parseColor("#ffffff"));
            } else {
                text.setTextColor(Color.GRAY);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Leaving the screen marks the parameter settings flag in the application, and stops a running
     * download: clearing the flag makes the download loop send EXIT_DOWNLOAD on its next chunk,
     * which deletes the partial file, and the dialog is cancelled here so it does not outlive the
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.isParameterSettings = true;
        mIsDownloading = false;
        if (pBar!=null){
            pBar.cancel();
            pBar = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The back key is taken over: it opens Main3PActivity, finishes this screen and returns true
     * so the system does not handle it again. Both orientation branches start the same activity.
     * Any other key falls through to the default handling.
     */
    public boolean onKeyDown(int key, KeyEvent e) {
        boolean flag;
        if (key == KeyEvent.KEYCODE_BACK) {
            if (ScreenUtils.isLandscape(SetCameraPActivity.this)) {
                startActivity(new Intent(this, Main3PActivity.class));
            } else {
                startActivity(new Intent(this, Main3PActivity.class));
            }
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(key, e);
        }
        return flag;
    }

    /**
     * Handles taps on whole rows. Every tap plays the click effect, but only the formatting and
     * app-about positions do more; the other rows change through their own controls.
     */
    class ImageSetOnItemClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
            if (i == CAMERA_FORMATTING) {
                // Formatting only starts after the user confirms in the dialog; cancel does
                // nothing.
                new AlertDialog(SetCameraPActivity.this).builder()
                        .setTitle(getString(R.string.dialog_prompt))
                        .setMsg(getString(R.string.dialog_msg_formatting))
                        .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Building the thread shows the wait dialog right away on the UI
                                // thread, since that happens in the constructor, before start runs
                                // the format on the new thread.
                                new FormatCardThread().start();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
            } else if (i == CAMERA_ABOUT_APP) {
                // The update check needs a network; without one a toast is shown and nothing else
                // happens.
                if (mApplication.isNetworkConnect(SetCameraPActivity.this)) {
                    // A build label containing "SYS" skips the server check and reports that there
                    // is no update.
                    if ("CMX_2.0.4-B20170428".indexOf("SYS") != -1) {
                        Toast.makeText(SetCameraPActivity.this, "暂无版本更新", Toast.LENGTH_SHORT).show();
                    } else {
                        mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());
                    }
                } else {
                    Toast.makeText(SetCameraPActivity.this, "当前无网络", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Back icon handler; it does the same as the back key, opening Main3PActivity and finishing
     * this screen.
     */
    class BackOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            startActivity(new Intent(SetCameraPActivity.this, Main3PActivity.class));
            finish();
        }
    }

    class BackRelayoutOnClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        }
    }

    /**
     * Receives the download thread's result on the UI thread, where dialogs, toasts and activities
     * may be touched. Each case cancels the dialog and clears the downloading flag; the success
     * case then tries to start the installer, and every path that fails or stops deletes the
     * package file.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case DOWNLOAD_SUCCESS://下载成功
                    mIsDownloading = false;
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    // update() is false only when launching the installer throws, in which case
                    // the file is reported as a failure and removed.
                    if (update()) {
                        Toast.makeText(SetCameraPActivity.this, getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SetCameraPActivity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                        delete();
                    }
                    break;
                case DOWNLOAD_FAILURE://下载失败
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    Toast.makeText(SetCameraPActivity.this, getString(R.string.download_failure), Toast.LENGTH_SHORT).show();
                    delete();
                    break;
                // Sent when the loop saw the flag cleared by the back key or onPause; the partial
                // file is deleted and no toast is shown.
                case EXIT_DOWNLOAD://退出下载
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
     * Change notes from the last version check, split from the description; written on the
     * callback's thread and read later by the dialog runnable on the UI thread.
     */
    private String[] describe_array = null;

    /**
     * Receives the result of AppUpgrade's version check and turns it into UI work; each callback
     * posts to the UI thread, so it may be called from any thread.
     */
    class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener {

        @Override

        public void isNewestVerison() {
            // Reports that the installed app is the newest version.
            SetCameraPActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(SetCameraPActivity.this, "暂无版本更新", Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        public void getVersionInfo(ClientVersion info) {
            // Offers the new version: the description is split on semicolons into note lines, so
            // "Fix A;Add B" gives two lines in the dialog, and the title shows the version in
            // parentheses. The button labelled update starts downFile with the package address;
            // the one labelled cancel only closes the dialog.
            String description = info.getDescription();
            final String version = info.getVersion();
            final String AppUrl = info.getVersion_url();
            describe_array = description.split(";");
            if (describe_array != null) {
                SetCameraPActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        new UpdateDialog(SetCameraPActivity.this).builder().setTitle(getString(R.string.upgrade) + "(" + version + ")").setMsg(Arrays.asList(describe_array))
                                .setNegativeButton(getString(R.string.update), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        downFile(AppUrl);
                                    }
                                }).setPositiveButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        }).show();
                    }
                });
            }
        }
    }

    /**
     * 下载
     *
     * @param url
     */
    private void downFile(final String url) {
        // Starts downloading the package at url into the download folder as UsbCamera.apk. The
        // dialog is created only if none is showing; a back key in it clears the flag and returns
        // false so the dialog's own back handling still runs. The worker thread reports through
        // mHandler as DOWNLOAD_SUCCESS, DOWNLOAD_FAILURE or EXIT_DOWNLOAD.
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
        // The flag is set before the thread starts, so the loop does not see a cleared flag left
        // from an earlier stop.
        mIsDownloading = true;
        // The thread keeps its own reference to the dialog, so it goes on updating the same dialog
        // even after onPause or mHandler has set pBar to null.
        final ProgressDialog bar = pBar;
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                // Content length is -1 when the server does not give one; it is cast to int for
                // the dialog's maximum.
                long length = 0;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    length = entity.getContentLength();
                    bar.setMax((int) length);
                    InputStream is = entity.getContent();
                    // Counts bytes written so far; after three full 1024-byte reads it is 3072,
                    // which is passed to the dialog as progress against the maximum set from the
                    // content length.
                    int process = 0;
                    if (is != null) {
                        File file = new File(mApplication.getDownLoadDir(), "UsbCamera.apk");
                        // delete() works on this same path, so an existing package file is removed
                        // before the new one is written.
                        if (file.exists()) {
                            delete();
                        }
                        // 为了及时显示下载的进度条显示情况。将apk文件
                        // 周期性的下载到指定位置中
                        fileOutputStream = new FileOutputStream(file);
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        // Reads in 1024-byte chunks until end of stream. The flag is checked
                        // before each write, so a stop from the UI ends the download within one
                        // chunk and EXIT_DOWNLOAD is sent instead of writing more.
                        while ((ch = is.read(buf)) != -1) {
                            if (!mIsDownloading) {
                                mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
                                break;
                            }
                            fileOutputStream.write(buf, 0, ch);
                            process += ch;
                            // 这里就是关键的实时更新进度了！
                            bar.setProgress(process);
                        }
                    }
                    // The stream is flushed and closed before success is reported, so the
                    // installer gets the whole file.
                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    // Success is sent only if the loop ran to the end; after a stop the flag is
                    // false and EXIT_DOWNLOAD has already been sent.
                    if (mIsDownloading) {
                        mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } catch (IOException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                } finally {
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
     * 安装软件
     */
    boolean update() {
        // Opens the downloaded package with the system's package viewer so the user can install
        // it. The new-task flag is set on the intent. Any exception from building or starting the
        // intent returns false, which mHandler reports as a failed download.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(mApplication.getDownLoadDir(), "UsbCamera.apk")), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            e.toString();
            return false;
        }
    }

    /**
     * 删除同名文件
     */
    void delete() {
        // Removes UsbCamera.apk from the download folder if it exists; onCreate, mHandler and
        // downFile all use it so the name is shared. The result of delete is not checked.
        File file = new File(mApplication.getDownLoadDir(), "UsbCamera.apk");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Formats the camera's card off the UI thread. The constructor shows the wait dialog on the
     * thread that creates it, the UI thread when the confirm button is pressed, and run reports
     * the result through runOnUiThread.
     */
    class FormatCardThread extends Thread {
        FormatCardThread() {
            startProgressDialog();
        }

        @Override
        public void run() {
            super.run();
            // FormatCard blocks until the device answers; either result shows a toast and closes
            // the wait dialog on the UI thread, so the dialog is dismissed whether formatting
            // succeeds or fails.
            if (mUsbDeviceMgr.FormatCard() == true) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetCameraPActivity.this, getString(R.string.toast_msg_formatting_success), Toast.LENGTH_SHORT).show();
                        stopProgressDialog();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetCameraPActivity.this, getString(R.string.toast_msg_formatting_failure), Toast.LENGTH_SHORT).show();
                        stopProgressDialog();
                    }
                });
            }

        }
    }
}
