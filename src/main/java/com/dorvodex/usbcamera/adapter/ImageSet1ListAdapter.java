/*
 * Builds a six-row settings list showing resolution, record duration, frequency, a sound-effect
 * switch, formatting and the version text. initMenu fixes the row order and reassigns the static
 * position constants to match it. getView compares each row position against those constants to
 * choose the icon, the value text read from CameraConfig, or the toggle. ShowSetValue turns stored
 * numeric settings into string resource ids for display. The sound-effect toggle writes straight
 * back into CameraConfig and plays the effect when it is flipped.
 */
package com.dorvodex.usbcamera.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvodex.usbcamera.R;
import com.dorvodex.usbcamera.bean.CameraConfig;
import com.dorvodex.usbcamera.utils.VoiceEffect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ImageSet1ListAdapter extends BaseAdapter {

    private Context mContext;
    private List<Integer> ListSwitch;

    /**
     * These static fields act as row positions. initMenu overwrites their starting values, and
     * because they are static, the new values are shared by every instance.
     */
    private static int IMAGE_RESOLUTION = 0;					//分辨率
    private static int IMAGE_OSD = 1;							//时间水印
    private static int IMAGE_DURTION = 2;						//录像时间
    private static int CAMERA_RECORDING = 3;					//循环录像
    private static int CAMERA_FORMATTING = 4;					//格式化
    private static int CAMERA_ABOUT = 5;						//关于
    private static int CAMERA_FREQUENCY = 6;					//频率
    private static int CAMERA_VOICE_EFFECT = 7;
    private static int CAMERA_GSENSOR = 8;
    private static int CAMERA_BOOT_RUN = 9;

    private CameraConfig mCameraConfig;
    private VoiceEffect mVoiceEffect = VoiceEffect.getInstance();
    LayoutInflater inflater = null;
    private HashMap<Integer, Boolean> swicthState = new HashMap<>();



    /**
     * initMenu runs first, so the position constants and the title list exist before any row is
     * bound.
     */
    public ImageSet1ListAdapter(Context context) {
        mContext = context;
        initMenu();
        mCameraConfig = new CameraConfig(context);
    }

    private void initMenu() {

        int item_array[] = null;

        // Each constant must equal the index of its title in item_array below. Moving a title
        // without changing its constant would put the wrong icon and value on that row.
        IMAGE_RESOLUTION = 0;
        IMAGE_DURTION = 1;
        CAMERA_FREQUENCY = 2;
        CAMERA_VOICE_EFFECT = 3;
        CAMERA_FORMATTING = 4;
        CAMERA_ABOUT = 5;

        item_array = new int[]{
        		R.string.set_resolution,
                R.string.set_video_time,
                R.string.set_frequency,
                R.string.set_sound_effect,
                R.string.set_sound_formatting,
                R.string.set_about};

        // Holds string resource ids, not text; getView passes them to setText as ids.
        ListSwitch = new ArrayList<>();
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
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        LayoutInflater inflater = LayoutInflater.from(mContext);

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_image_set1, null);
            holder.IvIcon = (ImageView) convertView.findViewById(R.id.id_iv_set_icon);
            holder.TvTitle = (TextView) convertView.findViewById(R.id.id_tv_set_title);
            holder.TvContent = (TextView) convertView.findViewById(R.id.id_tv_set_item_content);
            holder.mTogBtn = (ToggleButton) convertView.findViewById(R.id.id_tb_switch);
            holder.mTogBootRunBtn = (ToggleButton) convertView.findViewById(R.id.id_tb_boot_run_switch);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.TvTitle.setText(ListSwitch.get(i).intValue());
        // Content is hidden by default, and each branch below sets the visibility of the content
        // and both toggles again, because a recycled row may come from a different setting.
        holder.TvContent.setVisibility(View.GONE);

        if (i == IMAGE_RESOLUTION) {
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_resolution);
            holder.TvContent.setVisibility(View.VISIBLE);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            // ShowSetValue returns a resource id, so setText here looks up the matching string.
            holder.TvContent.setText(ShowSetValue(IMAGE_RESOLUTION, mCameraConfig.getCameraResolution()));
        } else if (i == IMAGE_DURTION) {
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_durtion);
            holder.TvContent.setVisibility(View.VISIBLE);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            holder.TvContent.setText(ShowSetValue(IMAGE_DURTION, mCameraConfig.getCameraDurtion()));
        } else if (i == CAMERA_FREQUENCY) {
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_frequency);
            holder.TvContent.setVisibility(View.VISIBLE);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            holder.TvContent.setText(ShowSetValue(CAMERA_FREQUENCY, mCameraConfig.getCameraFrequency()));
        } else if (i == CAMERA_VOICE_EFFECT) {
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_effect);
            holder.mTogBtn.setVisibility(View.VISIBLE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            holder.TvContent.setVisibility(View.GONE);
            // The toggle shows the stored value each time the row binds.
            if (mCameraConfig.getCameraVoiceEffect()){
            	 holder.mTogBtn.setChecked(true);
            }else{
            	holder.mTogBtn.setChecked(false);
            }
            holder.mTogBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                	// The effect is played with the value stored before this change, and only then
                	// is the new checked state saved.
                	mVoiceEffect.playVoiceEffect(mCameraConfig.getCameraVoiceEffect());
                    if (b) {
                        mCameraConfig.setCameraVoiceEffect(true);
                    } else {
                        mCameraConfig.setCameraVoiceEffect(false);
                    }
                }
            });
        } else if (i == CAMERA_FORMATTING) {
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_formatting);
            holder.mTogBtn.setVisibility(View.GONE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            holder.TvContent.setVisibility(View.GONE);
            holder.TvContent.setVisibility(View.GONE);
        } else if (i == CAMERA_ABOUT) {
            holder.TvContent.setVisibility(View.GONE);
            holder.mTogBootRunBtn.setVisibility(View.GONE);
            holder.IvIcon.setBackgroundResource(R.mipmap.icon_set_item_about);
            holder.mTogBtn.setVisibility(View.GONE);
            // Content is first hidden and then shown again, which leaves it visible with the
            // device version string from CameraConfig.
            holder.TvContent.setVisibility(View.VISIBLE);
            String version = mCameraConfig.getCameraVersion();
            holder.TvContent.setText(version);
        }
        return convertView;
    }

    /**
     * Returns a string resource id, or 0 when op matches none of the three settings. Resolution 0
     * maps to 1080p and any other value to 720p. Duration 1 and 3 map to 1 and 3 minutes, and
     * every other value, such as 2, maps to 5 minutes. Frequency 0 maps to 50 Hz and anything else
     * to 60 Hz. After initMenu the three op constants are distinct, so at most one block matches.
     */
    public int ShowSetValue(int op, int value) {
        int retString = 0;
        if (op == IMAGE_RESOLUTION) {
            if (value == 0) {
                retString = R.string.set_resolution_value_1080p;
            } else {
                retString = R.string.set_resolution_value_720p;
            }
        }
        if (op == IMAGE_DURTION) {
            if (value == 1) {
                retString = R.string.set_record_time_value_1m;
            } else if (value == 3) {
                retString = R.string.set_record_time_value_3m;
            } else {
                retString = R.string.set_record_time_value_5m;
            }
        }
        if (op == CAMERA_FREQUENCY) {
            if (value == 0) {
                retString = R.string.set_frequency_value_50HZ;
            } else {
                retString = R.string.set_frequency_value_60HZ;
            }
        }
        return retString;
    }

    /**
     * The holder is stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    public final class ViewHolder {
        public ImageView IvIcon;
        public TextView TvTitle;
        public TextView TvContent;
        public ToggleButton mTogBtn;
        public ToggleButton mTogBootRunBtn;
    }
}
