/*
 * Shows a USB camera's settings as a list of eleven rows, each tied to a value in CameraConfig,
 * and also handles formatting the camera's card and downloading app updates. ImageSetListAdapter
 * builds the rows. In getView it shows only the control that belongs to each row, sets that
 * control from CameraConfig, and attaches a listener that plays the click sound and writes the new
 * value back. ImageSetOnItemClick handles taps on the formatting row and the app-version row.
 * Formatting runs on FormatCardThread behind a wait dialog; the version row starts an update check
 * whose result arrives in UpdateCheckListener. A chosen update is fetched by downFile on a worker
 * thread, which reports through mHandler on the UI thread; the installer starts only after
 * isApkFromSameSigner accepts the file, and the file is deleted on failure, on cancel and in
 * onCreate.
 */
package com.dorvodex.usbcamera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Settings screen. mCameraConfig is created in onCreate before the adapter, because every row
 * reads from it and every row listener writes to it. The download fields (pBar, mIsDownloading,
 * mHandler) are shared between the UI thread and the download thread.
 */
public class SetCameraActivity extends Activity {
    private LinearLayout mRlSetMainLayout;

    private ImageView mBackView;
    private RelativeLayout mBackRelayout;

    private ListView mListView;
    private ImageSetListAdapter mImageSetListAdapter;

    private WaitProgressDialog mWaitProgressDialog;
    private  final  static String  TAG= SetCameraActivity.class.getSimpleName();

    /**
     * Holds the camera settings that this screen reads and writes. getView reads it to set each
     * control. The row listeners and the click sound read and change it while the screen is open.
     */
    private CameraConfig mCameraConfig;

    /**
     * Model codes compared with CameraType. Only CAMERA1080 changes the resolution row: it gets
     * two radio buttons. Any other code shows 720p as fixed text.
     */
    private static final String CAMERA1080 = "RM0";
    private static final String CAMERA720 = "RM1";
    /**
     * Static, so it is shared by every instance of this screen and keeps its value between visits.
     * onCreate overwrites it only when the camera version contains a "-". Otherwise the last value
     * stays, or CAMERA1080 on first use.
     */
    private static String CameraType = CAMERA1080;

    /**
     * List positions of the rows. getView and the item-click handler compare positions with these
     * fields. initMenu reassigns the ones it uses to match the order of its title array, so the
     * values written here only hold until the adapter is built.
     */
    private static int IMAGE_RESOLUTION = 0;
    private static int IMAGE_OSD = 1;
    private static int IMAGE_DURTION = 2;
    private static int CAMERA_RECORDING =3;
    private static int CAMERA_FORMATTING=4;
    private static int CAMERA_ABOUT=5;
    private static int CAMERA_FREQUENCY=6;
    private static int CAMERA_VOICE_EFFECT=7;
    private static int CAMERA_GSENSOR=8;
    private static int CAMERA_ABOUT_APP=9;
    private static int CAMERA_OVERTURN=10;
    private static int CAMERA_IMAGE_MIRROR=11;
    private static int CAMERA_TV_OUT = 12;
    private static int CAMERA_BRIGHTNESS = 13;

    private static  final  boolean  CODE_BUG=false;


    /**
     * Used for the download directory of the update file, for the network check before an update
     * check, and to register this screen in onCreate.
     */
    private BaseApplication mApplication;               //全局实例

    /**
     * Caches the views of one inflated item_image_set row, so a recycled row is not searched again
     * with findViewById. It is stored as the row view's tag. Each row layout holds the controls
     * for every setting, and getView decides which of them are visible.
     */
    public final class ViewHolder{
        public ImageView IvIcon ;
        public TextView TvTitle;
        public TextView TvContent;
        public CheckSwitchButton mTogBtn;
        public CheckSwitchButton mTogBootRunBtn;
        public CheckSwitchButton mTogOverTurnBtn;
        public CheckSwitchButton mTogImageMirror;
        public CheckSwitchButton mTogTvOutBtn;

        public RadioGroup mRadioGroup3;
        public  RadioButton mRadio3Button;
        public  RadioButton mRadio3Button1;
        public  RadioButton mRadio3Button2;

        public  RadioGroup mHZRadioGroup2;
        public  RadioButton mHZRadio2Button;

        public  RadioButton mHZRadio2Button1;

        public  RadioGroup mResolutionRadioGroup2;
        public  RadioButton mRadio2ResolutionButton;
        public  RadioButton mRadio2ResolutionButton1;

        public  RadioGroup  mRadioGroup3Gsensor;
        public  RadioButton mRadio3ButtonSensor;
        public  RadioButton mRadio3ButtonSensor1;
        public  RadioButton mRadio3ButtonSensor2;
        public  RadioButton mRadio3ButtonSensor3;

    }

    /**
     * Adapter for the settings list. Its items are only the row titles. The control, icon and
     * current value of each row are chosen in getView by comparing the position with the static
     * row indices.
     */
    class ImageSetListAdapter extends BaseAdapter {

        LayoutInflater inflater = null;
        private List<String> ListSwitch;
        private Context mContext;
        private HashMap<Integer, Boolean> swicthState = new HashMap<Integer, Boolean>();

        /**
         * initMenu must run here, before the list first asks for a count or a view, because it
         * sets both the titles and the row indices that getView compares against.
         */
        public ImageSetListAdapter(Context context){
            mContext = context;
            initMenu();
        }

        /**
         * Builds the row titles and sets the row indices to match. The order of item_array and the
         * numbers assigned here must agree. For example, the second title is the mirror setting,
         * so CAMERA_IMAGE_MIRROR is 1.
         */
        private void initMenu(){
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

            // Position in this array is the row position. Moving an entry means changing the
            // matching index assignment above, or a row would show another setting's control.
            String[] item_array={
                    getString(R.string.set_resolution),
                    getString(R.string.set_mirror),
                    getString(R.string.set_overturn),
                    getString(R.string.set_video_time),
                    getString(R.string.set_frequency),
                    getString(R.string.set_gsensor),
                    getString(R.string.set_sound_effect),
                    getString(R.string.set_tv_out),
                    getString(R.string.set_sound_formatting),
                    getString(R.string.set_about),
                    getString(R.string.set_about_app)};

            // Copies the titles into the list that getCount and getItem serve, so the list has
            // item_array.length rows, that is eleven.
            ListSwitch = new ArrayList<>();
            int i = 0;
            for (i = 0; i < item_array.length; i ++){
                ListSwitch.add(item_array[i]);
            }
        }

        @Override
        public int getCount() {
            return ListSwitch.size();
        }

        @Override
        public Object getItem(int position) {
            return ListSwitch.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows are identified by position alone. The click handler compares the position, not
            // this id, with the row indices.
            return position;
        }

        /**
         * Builds or reuses a row view and sets it up for position i. A recycled view may still
         * show the controls of the row it held before, so each branch sets the visibility of the
         * controls again, not only the one it uses.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int i = position;
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewHolder holder = null;
            // New rows start with every optional control hidden. Only the branch for the row's
            // position makes its own control visible.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_image_set, null);
                holder.IvIcon = (ImageView)convertView.findViewById(R.id.id_iv_set_icon);
                holder.TvTitle = (TextView)convertView.findViewById(R.id.id_tv_set_title);
                holder.TvContent = (TextView)convertView.findViewById(R.id.id_tv_set_item_content);
                holder.mTogBtn = (CheckSwitchButton)convertView.findViewById(R.id.id_tb_switch);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogBootRunBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_boot_run_switch);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_overturn);
                holder.mTogOverTurnBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_tv_out);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogImageMirror = (CheckSwitchButton) convertView.findViewById(R.id.id_tb_image_mirror);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogImageMirror.setOnCheckedChangeListener(null);
                holder.mRadioGroup3=(RadioGroup)convertView.findViewById(R.id.id_group_three);
                holder.mRadio3Button=(RadioButton)convertView.findViewById(R.id.radioGroup3Button0);
                holder.mRadio3Button1=(RadioButton)convertView.findViewById(R.id.radioGroup3Button1);
                holder.mRadio3Button2=(RadioButton)convertView.findViewById(R.id.radioGroup3Button2);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mRadio3Button.setVisibility(View.GONE);
                holder.mRadio3Button1.setVisibility(View.GONE);
                holder.mRadio3Button2.setVisibility(View.GONE);
                holder.mHZRadioGroup2=(RadioGroup)convertView.findViewById(R.id.id_group_two);
                holder.mHZRadio2Button=(RadioButton)convertView.findViewById(R.id.radioGroup2Button0);
                holder.mHZRadio2Button1=(RadioButton)convertView.findViewById(R.id.radioGroup2Button1);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mHZRadio2Button.setVisibility(View.GONE);
                holder.mHZRadio2Button1.setVisibility(View.GONE);

                holder.mResolutionRadioGroup2 = (RadioGroup) convertView.findViewById(R.id.id_resolution_group_two);
                holder.mRadio2ResolutionButton=(RadioButton)convertView.findViewById(R.id.radio_resolution_Group2Button0);
                holder.mRadio2ResolutionButton1=(RadioButton)convertView.findViewById(R.id.radio_resolution_Group2Button1);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);

                holder.mRadioGroup3Gsensor = (RadioGroup) convertView.findViewById(R.id.id_group_three_gsensor);
                holder.mRadio3ButtonSensor = (RadioButton) convertView.findViewById(R.id.radioGroup3Button0_gsensor);
                holder.mRadio3ButtonSensor1 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button1_gsensor);
                holder.mRadio3ButtonSensor2 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button2_gsensor);
                holder.mRadio3ButtonSensor3 = (RadioButton) convertView.findViewById(R.id.radioGroup3Button3_gsensor);

                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);

                // Keeps the holder on the view, so a recycled convertView returns it through
                // getTag in the else branch.
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder)convertView.getTag();
            }

            // The title and the hidden content text are reset on every call, because a recycled
            // view may carry text from another row.
            holder.TvTitle.setText(ListSwitch.get(i));
            holder.TvContent.setVisibility(View.GONE);
            // Resolution row. The two radio buttons appear only for the CAMERA1080 model. Any
            // other model shows 720p as fixed text, and the radio group is hidden.
            if (i == IMAGE_RESOLUTION){
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_resolution);
                if (CameraType.equals(CAMERA1080)) {
                    holder.TvContent.setVisibility(View.GONE);
                    holder.mResolutionRadioGroup2.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton.setText(getString(R.string.set_resolution_value_1080p));
                    holder.mRadio2ResolutionButton1.setVisibility(View.VISIBLE);
                    holder.mRadio2ResolutionButton1.setText(getString(R.string.set_resolution_value_720p));
                }else {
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

                // The listener is removed before setChecked, so setting the button from the stored
                // value does not play the sound or write the value back through the old listener
                // of a recycled view.
                holder.mResolutionRadioGroup2.setOnCheckedChangeListener(null);
                // Stored resolution 0 checks the first button (1080p text); any other value checks
                // the second (720p text).
                if(mCameraConfig.getCameraResolution()== 0) {
                    holder.mRadio2ResolutionButton.setChecked(true);
                }else{
                    holder.mRadio2ResolutionButton1.setChecked(true);
                }
                holder.mResolutionRadioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The click sound is played with the current voice-effect setting before
                        // the new value is stored. Every row listener does the same.
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        // Maps the checked button id back to the stored value: first button 0,
                        // second button 1. Any other id changes nothing.
                        if(checkedId==R.id.radio_resolution_Group2Button0){
                            mCameraConfig.setCameraResolution(0);
                        }else if(checkedId==R.id.radio_resolution_Group2Button1){
                            mCameraConfig.setCameraResolution(1);
                        }
                    }
                });
            }
            else if (i == CAMERA_OVERTURN){
                // Overturn row: a single switch, checked when the stored value is 1.
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_overturn);
                holder.mTogBtn.setVisibility(View.GONE);
                holder.mTogImageMirror.setVisibility(View.GONE);
                holder.mTogBootRunBtn.setVisibility(View.GONE);
                holder.mTogTvOutBtn.setVisibility(View.GONE);
                holder.mTogOverTurnBtn.setVisibility(View.VISIBLE);
                // The row index is stored in the switch's tag, and the check below compares the
                // tag with it before attaching the listener.
                holder.mTogOverTurnBtn.setTag(CAMERA_OVERTURN);
                holder.mRadioGroup3.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setVisibility(View.GONE);
                holder.mResolutionRadioGroup2.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton.setVisibility(View.GONE);
                holder.mRadio2ResolutionButton1.setVisibility(View.GONE);
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                // Same order as the other rows: remove the listener, set the switch from the
                // stored value, then attach the new listener.
                holder.mTogOverTurnBtn.setOnCheckedChangeListener(null);
                if (mCameraConfig.getCameraOverturn() == 1) {
                    holder.mTogOverTurnBtn.setChecked(true);
                } else {
                    holder.mTogOverTurnBtn.setChecked(false);
                }
                if ((Integer)holder.mTogOverTurnBtn.getTag() == CAMERA_OVERTURN) {
                    holder.mTogOverTurnBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Checked stores 1 and unchecked stores 0. This matches the
                            // 1-means-checked rule used when the row is drawn.
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            if (isChecked) {
                                mCameraConfig.setCameraOverturn(1);
                            } else {
                                mCameraConfig.setCameraOverturn(0);
                            }
                        }
                    });
                }
            }
            else if (i == CAMERA_IMAGE_MIRROR){
                // Mirror row: a single switch, checked when the stored mirror value is 1.
                // Unchecking stores 0.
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
                if (mCameraConfig.getCameraMirror() == 1) {
                    holder.mTogImageMirror.setChecked(true);
                } else {
                    holder.mTogImageMirror.setChecked(false);
                }
                if((Integer)holder.mTogImageMirror.getTag() == CAMERA_IMAGE_MIRROR) {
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
            }
            else if (i == IMAGE_DURTION){
                // Recording-length row: three radio buttons for the stored values 1, 3 and 5, with
                // labels taken from the 1m, 3m and 5m string resources.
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

                // Only 1, 3 and 5 select a button. Any other stored value checks nothing here, so
                // the group keeps whatever check state the view already had.
                if (mCameraConfig.getCameraDurtion() == 1) {
                    holder.mRadio3Button.setChecked(true);
                } else if(mCameraConfig.getCameraDurtion() == 3) {
                    holder.mRadio3Button1.setChecked(true);
                } else if(mCameraConfig.getCameraDurtion() == 5) {
                    holder.mRadio3Button2.setChecked(true);
                }
                if ((Integer)holder.mRadioGroup3.getTag() == IMAGE_DURTION) {
                    holder.mRadioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {

                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            // Button ids map back to minutes: first button 1, second 3, third 5.
                            // For example, tapping the middle button stores 3.
                            if(checkedId==R.id.radioGroup3Button0){
                                mCameraConfig.setCameraDurtion(1);
                            }else if(checkedId==R.id.radioGroup3Button1){
                                mCameraConfig.setCameraDurtion(3);
                            }else if(checkedId==R.id.radioGroup3Button2){
                                mCameraConfig.setCameraDurtion(5);
                            }
                        }
                    });
                }
            }else if (i == CAMERA_FREQUENCY){
                // Frequency row. The two-button group is shown. Every other control is hidden,
                // including each G-sensor radio button one by one.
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
                holder.mHZRadioGroup2.setVisibility(View.VISIBLE);
                holder.mHZRadioGroup2.setTag(CAMERA_FREQUENCY);
                holder.mHZRadio2Button.setVisibility(View.VISIBLE);
                holder.mHZRadio2Button.setText(getString(R.string.set_frequency_value_60HZ));
                holder.mHZRadio2Button1.setVisibility(View.VISIBLE);
                holder.mHZRadio2Button1.setText(getString(R.string.set_frequency_value_50HZ));
                holder.mRadioGroup3Gsensor.setVisibility(View.GONE);
                holder.mHZRadioGroup2.setOnCheckedChangeListener(null);
                // Stored 0 checks the first button (the 60HZ label); any other value checks the
                // second (50HZ). The listener writes 0 or 1 back.
                if(mCameraConfig.getCameraFrequency()== 0) {
                    holder.mHZRadio2Button.setChecked(true);
                }else{
                    holder.mHZRadio2Button1.setChecked(true);
                }
                if((Integer)holder.mHZRadioGroup2.getTag() == CAMERA_FREQUENCY ) {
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
            }
            else if (i == CAMERA_GSENSOR){  //---gsensor
                // G-sensor row: four radio buttons in their own group for the stored values 0 to
                // 3, labelled off, low, middle and the set_gsensor_height string.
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

                // Values 0 to 3 select the matching button in order. A value outside that range
                // checks nothing and leaves the group's current state.
                if(mCameraConfig.getCameraGsensor()== 0) {
                    holder.mRadio3ButtonSensor.setChecked(true);
                } else if(mCameraConfig.getCameraGsensor()== 1) {
                    holder.mRadio3ButtonSensor1.setChecked(true);
                } else if(mCameraConfig.getCameraGsensor() == 2){
                    holder.mRadio3ButtonSensor2.setChecked(true);
                }else if(mCameraConfig.getCameraGsensor() == 3){
                    holder.mRadio3ButtonSensor3.setChecked(true);
                }

                if((Integer)holder.mRadioGroup3Gsensor.getTag() == CAMERA_GSENSOR ) {
                    holder.mRadioGroup3Gsensor.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                            // Each button id maps to its position in the group. For example, the
                            // third button stores 2.
                            if (checkedId == R.id.radioGroup3Button0_gsensor) {
                                mCameraConfig.setCameraGsensor(0);
                            } else if (checkedId == R.id.radioGroup3Button1_gsensor) {
                                mCameraConfig.setCameraGsensor(1);
                            } else if (checkedId == R.id.radioGroup3Button2_gsensor) {
                                mCameraConfig.setCameraGsensor(2);
                            }else if(checkedId==R.id.radioGroup3Button3_gsensor){
                                mCameraConfig.setCameraGsensor(3);
                            }
                        }
                    });
                }
            }
            else if (i == CAMERA_VOICE_EFFECT){
                // Voice-effect row: the general switch mTogBtn, checked when the stored boolean is
                // true. The listener is attached without a tag check.
                holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_effect);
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
                if(mCameraConfig.getCameraVoiceEffect()) {
                    holder.mTogBtn.setChecked(true);
                }else{
                    holder.mTogBtn.setChecked(false);
                }
                holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Because the sound is played before the setting changes, turning the
                        // effect on plays with the old value false, and turning it off plays with
                        // the old value true.
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        if (isChecked) {
                            mCameraConfig.setCameraVoiceEffect(true);
                        } else {
                            mCameraConfig.setCameraVoiceEffect(false);
                        }
                    }
                });

            }else if (i == CAMERA_TV_OUT){
                // TV-out row: a switch checked from the stored boolean. Unlike the other rows,
                // changing it also sends the setting to the device.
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
                        mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                        if (isChecked) {
                            // The device gets 1 or 0 through mUsbDeviceMgr first, and then the
                            // matching boolean is stored in CameraConfig.
                            mUsbDeviceMgr.setTvOut(1);
                            mCameraConfig.setCameraTvOut(true);
                        } else {
                            mUsbDeviceMgr.setTvOut(0);
                            mCameraConfig.setCameraTvOut(false);
                        }
                    }
                });
            }
            else if (i == CAMERA_FORMATTING){
                // Formatting row: icon and title only. The tap is handled by ImageSetOnItemClick,
                // which asks for confirmation and then formats the card.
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
            }
            else if(i==CAMERA_ABOUT){
                // Camera "about" row: shows the version string held by CameraConfig as content
                // text. This is the same string onCreate reads to find CameraType.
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
                holder.TvContent.setVisibility(View.VISIBLE);
                String version = mCameraConfig.getCameraVersion();
                holder.TvContent.setText(version);
            }
            else if(i==CAMERA_ABOUT_APP){
                // App "about" row: shows a fixed app version string. The same literal is checked
                // in the click handler before an update check.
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
                holder.TvContent.setVisibility(View.VISIBLE);
                holder.TvContent.setText("CMX_2.0.4-B20170428");
            }

            // The same view is returned whether it was inflated or recycled. The holder stays
            // attached as its tag.
            return convertView;
        }

    }
    /**
     * Shared click-sound player. It is set up in onCreate through initVoiceEffect, and every row
     * listener and item click calls it.
     */
    private VoiceEffect mVoiceEffect = VoiceEffect.getInstance();

    /**
     * Shared device manager. It receives the TV-out setting and runs the card format.
     */
    private UsbDeviceMgr mUsbDeviceMgr = UsbDeviceMgr.getInstance();
    /**
     * Sets up the screen. The steps depend on order: mApplication must exist before delete()
     * builds the download path, and mCameraConfig must exist before the adapter, because getView
     * reads it.
     */
    protected  void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_camera);
        mApplication = BaseApplication.getInstance();
        // Registers this activity with the application object through addDestoryActivity.
        mApplication.addDestoryActivity(SetCameraActivity.this);

        // Removes any update file left from an earlier download, so a new download always starts
        // without an old file.
        delete();
        mAppUpgrade = new AppUpgrade(this);
        mCameraConfig = new CameraConfig(this);

        mRlSetMainLayout = (LinearLayout)findViewById(R.id.id_rl_set_main);
        // An empty click listener makes the layout clickable, so taps on its background are taken
        // and do nothing.
        mRlSetMainLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });

        mBackView = (ImageView)findViewById(R.id.id_iv_set_back);
        // Only the back icon navigates. The surrounding back area gets a listener that does
        // nothing.
        mBackView.setOnClickListener(new BackOnClick());
        mBackRelayout = (RelativeLayout)findViewById(R.id.id_rl_back);
        mBackRelayout.setOnClickListener(new BackRelayoutOnClick());

        mListView = (ListView)findViewById(R.id.id_lv_image_set);
        // Creating the adapter runs initMenu, which fixes the row indices before the list view is
        // set up.
        mImageSetListAdapter = new ImageSetListAdapter(this);
        mListView.setOnItemClickListener(new ImageSetOnItemClick());
        mListView.setAdapter(mImageSetListAdapter);
        // The sound player is set up after the adapter is attached. getView runs during layout,
        // after onCreate returns, so no row listener can fire before this.
        mVoiceEffect.initVoiceEffect(SetCameraActivity.this);
        // The model code is read only from a non-empty version that contains "-". The list is
        // drawn after onCreate returns, so the rows already see the new CameraType.
        if (mCameraConfig.getCameraVersion() != null && !"".equals(mCameraConfig.getCameraVersion())
                && mCameraConfig.getCameraVersion().indexOf("-")!=-1) {
            // Takes the part after the first "-" and keeps characters 4 to 6. For example,
            // "X-abcdRM1z" gives "abcdRM1z" and then "RM1". That part must be at least seven
            // characters long, or substring throws.
            CameraType = mCameraConfig.getCameraVersion().split("-")[1].substring(4, 7);
        }
    }

    /**
     * Shows the wait dialog only when none is open, so a second call while one is showing does
     * nothing.
     */
    private void startProgressDialog() {
        if (mWaitProgressDialog == null) {
            mWaitProgressDialog = WaitProgressDialog.createDialog(this);
            mWaitProgressDialog.setMessage(getString(R.string.dialog_loading));
            mWaitProgressDialog.show();
        }
    }

    /**
     * Dismisses the dialog and clears the field, so the next startProgressDialog creates a new
     * one.
     */
    private void stopProgressDialog() {
        if (mWaitProgressDialog != null) {
            mWaitProgressDialog.dismiss();
            mWaitProgressDialog = null;
        }
    }

    /**
     * Restyles the tabs of a TabHost. Each tab gets a transparent background and a centered title
     * of size 15, the current tab's title is white and the others are gray, and the tab strip is
     * turned off.
     */
    private void updateTabStyle(TabHost mTabHost) {
        TabWidget tabWidget = mTabHost.getTabWidget();
        // Each tab child must be a RelativeLayout whose title view has
        // RelativeLayout.LayoutParams; otherwise the casts throw ClassCastException.
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            ((RelativeLayout)mTabHost.getTabWidget().getChildAt(i)).setBackgroundResource(R.color.transparent_black);;
            TextView text = (TextView) tabWidget.getChildAt(i).findViewById(android.R.id.title);
            text.setTextSize(15);
            tabWidget.setStripEnabled(false);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)text.getLayoutParams();
            // Clears the bottom alignment and centers the title in its tab.
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            // Colors are set once per call from the current tab, so this must run again after the
            // tab changes.
            if (mTabHost.getCurrentTab() == i) {
                text.setTextColor(Color.parseColor("#ffffff"));
            } else {
                text.setTextColor(Color.GRAY);
            }
        }
    }

    public void onStart() {
        super.onStart();
    }


    /**
     * Leaving the screen sets BaseApplication.isParameterSettings and stops any running download.
     */
    protected void onPause() {
        super.onPause();
        BaseApplication.isParameterSettings = true;
        // Clearing the flag makes the download thread stop at its next chunk and post
        // EXIT_DOWNLOAD, which deletes the partial file.
        mIsDownloading = false;
        if (pBar != null) {
            pBar.cancel();
            pBar = null;
        }
    }

    public void onStop() {
        super.onStop();
    }



    /**
     * 监听 BACK 物理按键
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        // Back opens Main3Activity and finishes this screen. Returning true keeps the default back
        // handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(this,Main3Activity.class);
            startActivity(intent);
            finish();
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }

        return bRet;
    }


    /**
     * Listener for the back area around the icon. It has an empty body, so taps there do nothing.
     */
    class BackRelayoutOnClick implements View.OnClickListener{

        public void onClick(View view){

        }

    }

    /**
     * Same navigation as the back key: start Main3Activity, then finish this screen.
     */
    class BackOnClick implements View.OnClickListener{
        public void onClick(View v) {

            Intent intent = new Intent(SetCameraActivity.this,Main3Activity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Handles row taps. Every tap plays the click sound. Only the formatting and app-version rows
     * do more; the other rows change their values through their own controls.
     */
    class ImageSetOnItemClick implements AdapterView.OnItemClickListener{

        @Override   
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
            // Formatting asks first. Only the confirm button starts FormatCardThread; cancel
            // closes the dialog and does nothing else.
            if(position==CAMERA_FORMATTING) {
                new AlertDialog(SetCameraActivity.this).builder()
                        .setTitle(getString(R.string.dialog_prompt))
                        .setMsg(getString(R.string.dialog_msg_formatting))
                        .setPositiveButton(getString(R.string.dialog_btn_ok), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The thread's constructor shows the wait dialog here on the UI
                                // thread, before the thread starts.
                                new FormatCardThread().start();
                            }
                        })
                        .setNegativeButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                            }
                        })
                        .show();

            }
            else if(position==CAMERA_ABOUT_APP){
                // The update check is tried only with a network connection; without one a short
                // toast is shown.
                if(mApplication.isNetworkConnect(SetCameraActivity.this)){
                    // When the fixed app version string contains "SYS", the screen only reports
                    // that there is no update. Otherwise AppUpgrade runs the check and reports to
                    // UpdateCheckListener.
                    if ("CMX_2.0.4-B20170428".indexOf("SYS")!=-1){
                        Toast.makeText(SetCameraActivity.this,"暂无版本更新",Toast.LENGTH_SHORT).show();
                    }else{
                        mAppUpgrade.VersionUpdateTask(new UpdateCheckListener());
                    }
                }else{
                    Toast.makeText(SetCameraActivity.this,"当前无网络",Toast.LENGTH_SHORT).show();
                }

            }
        }
    }

    /**
     * Lines of the latest update description. getVersionInfo writes it, and the dialog it posts to
     * the UI thread reads it.
     */
    private String[] describe_array=null;

    /**
     * Receives the result of the update check. Both callbacks post their UI work with
     * runOnUiThread, so AppUpgrade may call them from any thread.
     */
    class UpdateCheckListener implements AppUpgrade.OnUpdateCheckListener{

        @Override
        public void isNewestVerison() {
            // Reports that the installed app is current.
            SetCameraActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(SetCameraActivity.this,"暂无版本更新",Toast.LENGTH_SHORT).show();

                }
            });
        }

        @Override
        public void getVersionInfo(ClientVersion versionInfo) {
            // Reads the version, the description and the download URL of the new version. The URL
            // is captured for the update button.
            final String describe = versionInfo.getDescription();
            final String version =  versionInfo.getVersion();
            final String AppUrl=versionInfo.getVersion_url();
            // The description is split at ";", and each part becomes one line in the dialog. A
            // description without ";" gives a single line.
            describe_array=describe.split(";");
            if(describe_array!=null) {
                SetCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog title adds the new version in parentheses. The button
                        // labelled update starts downFile with the captured URL; the button
                        // labelled cancel only closes the dialog.
                        new UpdateDialog(SetCameraActivity.this).builder()
                                .setTitle(getString(R.string.upgrade) + "(" + version + ")")
                                .setMsg(Arrays.asList(describe_array))
                                .setNegativeButton(getString(R.string.update), new View.OnClickListener() {
                                    public void onClick(View v) {
                                        downFile(AppUrl);
                                    }
                                })
                                .setPositiveButton(getString(R.string.dialog_btn_cancel), new View.OnClickListener() {
                                    public void onClick(View v) {

                                    }
                                })
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Message codes that the download thread sends to mHandler. Each code closes the progress
     * dialog and clears the download flag.
     */
    private static final int DOWNLOAD_SUCCESS=1;
    private static final int DOWNLOAD_FAILURE=2;
    private static final int EXIT_DOWNLOAD=3;
    /**
     * Cleared on the UI thread (onPause, the back key on the dialog, handler results) and read by
     * the download thread before each chunk. volatile makes a clear on one thread visible to the
     * other.
     */
    private volatile boolean mIsDownloading;

    /**
     * Created while the activity is built on the main thread, so it runs the download results on
     * the UI thread, where toasts and the installer can be started.
     */
    private Handler mHandler=new Handler(){
        public void dispatchMessage(Message msg) {
            // The default dispatch runs first, and then the switch below acts on msg.what.
            super.dispatchMessage(msg);
            switch (msg.what){
                case DOWNLOAD_SUCCESS:
                    mIsDownloading = false;
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    // The installer is launched only after the signature check in the download
                    // thread has passed. When it cannot be started, the file is deleted.
                    if (update()) {
                        Toast.makeText(SetCameraActivity.this,getString(R.string.download_complete),Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(SetCameraActivity.this,getString(R.string.download_failure),Toast.LENGTH_SHORT).show();
                        delete();
                    }
                    break;
                // Failure covers a bad signature and any network or file error. The file is
                // deleted, so no unverified update stays on disk.
                case DOWNLOAD_FAILURE:
                    if (pBar != null) {
                        pBar.cancel();
                        pBar = null;
                    }
                    mIsDownloading = false;
                    Toast.makeText(SetCameraActivity.this,getString(R.string.download_failure),Toast.LENGTH_SHORT).show();
                    delete();
                    break;
                // Cancel: the thread stopped early, so the partial file is deleted without a
                // toast.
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
     * The download progress dialog. It is non-null while it is showing; each place that cancels it
     * also clears the field.
     */
    private ProgressDialog pBar;

    /**
     * Shows a progress dialog and downloads url to UsbCamera.apk in the download directory on a
     * new thread. The thread reports success, failure or cancel through mHandler.
     */
    private void downFile(final String url) {
        if (pBar==null) {
            pBar = new ProgressDialog(this);
            pBar.setCanceledOnTouchOutside(false);
            // The back key on the dialog only clears the download flag. Returning false lets the
            // dialog's default back handling go on.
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
        // The flag is set before the thread starts, so a cancel that arrives while the request is
        // still connecting is kept. The thread updates this dialog even after onPause clears pBar.
        mIsDownloading=true;
        // The thread keeps its own reference to the dialog, so setting pBar to null on the UI
        // thread does not change the dialog it updates.
        final ProgressDialog bar = pBar;
        new Thread() {
            public void run() {

                // A new client for each download. The finally block shuts down its connection
                // manager.
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                FileOutputStream fileOutputStream = null;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    // The content length becomes the bar's maximum. A server that sends no length
                    // gives -1 here.
                    int length = (int) entity.getContentLength();   //获取文件大小
                    bar.setMax(length);                             //设置进度条的总长度
                    InputStream is = entity.getContent();
                    if (is != null) {

                        // The file name is fixed, so update(), delete() and the signature check
                        // all work on this same path.
                        File file = new File(mApplication.getDownLoadDir(),"UsbCamera.apk");
                        // An existing file is removed before writing. delete() builds the same
                        // path.
                        if(file.exists()){
                            delete();
                        }
                        fileOutputStream = new FileOutputStream(file);
                        // The file is copied in chunks of up to 1024 bytes. The progress counts
                        // bytes actually read; for example, reads of 1024, 1024 and 952 bytes give
                        // 1024, 2048 and 3000.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int process = 0;
                        while ((ch = is.read(buf)) != -1) {
                            // The flag is checked before each write. Once it is cleared, the loop
                            // posts EXIT_DOWNLOAD and stops without writing the current chunk.
                            if(!mIsDownloading){
                                mHandler.sendEmptyMessage(EXIT_DOWNLOAD);
                                break;
                            }
                            fileOutputStream.write(buf, 0, ch);
                            process += ch;
                            bar.setProgress(process);        //这里就是关键的实时更新进度了！
                        }

                    }
                    // Closed here so the file is complete before the signature check reads it. The
                    // finally block closes it a second time.
                    if(fileOutputStream!=null){
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }

                    // Success or failure is reported only if the download was not cancelled. After
                    // a cancel, EXIT_DOWNLOAD is the only message sent.
                    if(mIsDownloading) {
                        if (isApkFromSameSigner(new File(mApplication.getDownLoadDir(),"UsbCamera.apk"))) {
                            mHandler.sendEmptyMessage(DOWNLOAD_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(DOWNLOAD_FAILURE);
                        }
                    }

                } catch (ClientProtocolException e) {
                    // Any request or I/O error, including a failed write, posts DOWNLOAD_FAILURE,
                    // which deletes the file.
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
                    // Releases the client's connections once the download ends, whether it
                    // succeeded, failed or was cancelled.
                    client.getConnectionManager().shutdown();
                }
            }

        }.start();
    }

    /**
     * Accepts the downloaded file only when it is an archive with signatures, has this app's
     * package name, and its signatures equal the installed app's. Any other result, including a
     * lookup failure, returns false.
     */
    private boolean isApkFromSameSigner(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // getPackageArchiveInfo gives null when the file cannot be read as a package. An archive
        // without signatures or with another package name is rejected at once.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            // The installed app's own signatures are read for comparison. An empty result also
            // rejects the file.
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Both lists are compared as sets, so order and duplicates do not matter. For example,
            // installed {A} and archive {A} match, but archive {A, B} does not.
            return new HashSet<>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Hands the downloaded file to the system package installer. NEW_TASK starts the installer in
     * its own task. Returns whether the installer was started; the screen stays open either way.
     */
    boolean update(){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(mApplication.getDownLoadDir(),"UsbCamera.apk")),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            // Any exception from building or starting the intent makes the method return false,
            // and the handler then deletes the file.
            e.toString();
            return false;
        }
    }

    /**
     * Deletes the update file if it exists. Called from onCreate, from the failure and cancel
     * results, and from the download thread before it writes.
     */
    void delete(){
        File file = new File(mApplication.getDownLoadDir(),"UsbCamera.apk");
        if(file.exists()){
            file.delete();
        }
    }





    /**
     * Formats the camera's card off the UI thread. The wait dialog is shown on the creating
     * thread, and the result toast and the closing of the dialog are posted back to the UI thread.
     */
    class FormatCardThread extends Thread{
        FormatCardThread(){
            // Runs on the thread that constructs the object, which is the UI thread in the
            // confirm-button handler, so the dialog is visible before the format starts.
            startProgressDialog();
        }
        public void run(){
            super.run();
            // The device call blocks this thread until it returns. true shows the success toast
            // and false the failure toast, and both close the wait dialog.
            if(mUsbDeviceMgr.FormatCard()){
                SetCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetCameraActivity.this,getString(R.string.toast_msg_formatting_success), Toast.LENGTH_SHORT).show();
                        stopProgressDialog();
                    }
                });
            }else{
                SetCameraActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SetCameraActivity.this,getString(R.string.toast_msg_formatting_failure), Toast.LENGTH_SHORT).show();
                        stopProgressDialog();
                    }
                });
            }
        }
    }
    /**
     * Created in onCreate with this activity. The app-version row uses it to run the update check.
     */
    private AppUpgrade mAppUpgrade;

}
