/*
 * Persists camera settings in the application's default SharedPreferences, one key per setting.
 * Each getter reads its key with a fixed default, so a setting that was never saved still yields a
 * value. Each setter writes through one shared editor and commits at once. Int settings default to
 * 0 except the gsensor value, switches default to on except TV out, and the version falls back to
 * a built-in string.
 */
package com.dorvodex.usbcamera.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class CameraConfig {

    /**
     * Shared by all getters; any code that reads the same default preferences file sees the values
     * written here.
     */
    private SharedPreferences mPreference;
    /**
     * Created once in the constructor and reused by every setter; each put is followed at once by
     * commit, so no edit is left pending between calls.
     */
    private SharedPreferences.Editor mEditor;

    /**
     * These strings are the stored keys. Renaming one makes earlier saved values unreachable, and
     * the getter then falls back to its default. Each key must also keep one value type, because
     * SharedPreferences throws ClassCastException when a key is read as a different type.
     */
    private String CAMERA_RESOLUTION = "camera_resolution";   //摄像头分辨率
    private String CAMERA_BRIGHTNESS = "camera_brightness";   //摄像头的亮度
    private String CAMERA_DURTION = "camera_durtion";         //摄像头录制时长
    private String CAMERA_OSD = "camera_osd";                 //摄像头OSD显示开关
    private String CAMERA_VOICE = "camera_voice";             //摄像头语音提示开关
    private String CAMERA_FREQUENCY = "camera_frequency";     //摄像头语音提示频率
    private String CAMERA_VERSION = "camera_version";         //摄像头版本
    private String CAMERA_GSENSOR = "camera_gsensor";         //摄像头gsensor
    private String CAMERA_VOICE_EFFECT = "camera_voice_effect";   //摄像头语音提示音
    private String CAMERA_BOOT_RUN = "camera_boot_run";   //摄像头开机自动启动
    private String CAMERA_OVERTURN = "camera_overturn";  //摄像头翻转
    private String CAMERA_MIRROR = "camera_mirror";  //摄像头镜像
    private String CAMERA_TV_OUT = "camera_tv_out";  //摄像头tv out

    public CameraConfig(Context context) {
        mPreference = PreferenceManager.getDefaultSharedPreferences(context);
        mEditor = mPreference.edit();

    }

    //-----------摄像头分辨率--------------
    public int getCameraResolution() {
        // Returns 0 until setCameraResolution has stored an index.
        return mPreference.getInt(CAMERA_RESOLUTION, 0);
    }

    public void setCameraResolution(int index) {
        mEditor.putInt(CAMERA_RESOLUTION, index);
        // commit writes the change to disk on the calling thread before it returns.
        mEditor.commit();
    }

    //-----------摄像头亮度--------------
    public int getCameraBrightness() {
        return mPreference.getInt(CAMERA_BRIGHTNESS, 0);
    }

    public void setCameraBrightness(int index) {
        mEditor.putInt(CAMERA_BRIGHTNESS, index);
        mEditor.commit();
    }

    //-----------摄像头录制时长--------------
    public int getCameraDurtion() {
        return mPreference.getInt(CAMERA_DURTION, 0);
    }

    public void setCameraDurtion(int index) {
        mEditor.putInt(CAMERA_DURTION, index);
        mEditor.commit();
    }

    //-----------摄像头OSD显示开关--------------
    public boolean getCameraOSD() {
        // Defaults to true, so OSD is on until it is turned off.
        return mPreference.getBoolean(CAMERA_OSD, true);
    }

    public void setCameraOSD(boolean state) {
        mEditor.putBoolean(CAMERA_OSD, state);
        mEditor.commit();
    }

    //-----------摄像头语音提示开关--------------
    public boolean getCameraVoice() {
        return mPreference.getBoolean(CAMERA_VOICE, true);
    }

    public void setCameraVoice(boolean state) {
        mEditor.putBoolean(CAMERA_VOICE, state);
        mEditor.commit();
    }

    //-----------摄像头语音提示频率--------------
    public void setCameraFrequency(int index) {
        mEditor.putInt(CAMERA_FREQUENCY, index);
        mEditor.commit();
    }

    public int getCameraFrequency() {
        return mPreference.getInt(CAMERA_FREQUENCY, 0);
    }

    //---------------摄像头的Gsensor------------------

    public int getCameraGsensor() {
        // Defaults to 3, unlike the other int settings here, which default to 0.
        return mPreference.getInt(CAMERA_GSENSOR, 3);
    }

    public void setCameraGsensor(int index) {
        mEditor.putInt(CAMERA_GSENSOR, index);
        mEditor.commit();
    }


    //---------------摄像头语音提示音---------------
    public boolean getCameraVoiceEffect() {
        return mPreference.getBoolean(CAMERA_VOICE_EFFECT, true);
    }

    public void setCameraVoiceEffect(boolean state) {
        mEditor.putBoolean(CAMERA_VOICE_EFFECT, state);
        mEditor.commit();
    }


    //---------------摄像头开机启动状态---------------

    public boolean getCameraBootRunState() {
        return mPreference.getBoolean(CAMERA_BOOT_RUN, true);
    }

    public void setCameraBootRunState(boolean state) {
        mEditor.putBoolean(CAMERA_BOOT_RUN, state);
        mEditor.commit();
    }

    //---------------摄像头版本---------------

    public String getCameraVersion() {
        // Returns the built-in string until setCameraVersion stores a value under this key.
        return mPreference.getString(CAMERA_VERSION, "CMXV1.0.1-AR37RM0B20161121");
    }

    public void setCameraVersion(String version) {
        mEditor.putString(CAMERA_VERSION, version);
        mEditor.commit();
    }


    //-----------摄像头翻转--------------
    public int getCameraOverturn() {
        return mPreference.getInt(CAMERA_OVERTURN, 0);
    }
    public void setCameraOverturn(int index) {
        mEditor.putInt(CAMERA_OVERTURN, index);
        mEditor.commit();
    }


    //-----------摄像头镜像--------------
    public int getCameraMirror() {
        return mPreference.getInt(CAMERA_MIRROR, 0);
    }

    public void setCameraMirror(int index) {
        mEditor.putInt(CAMERA_MIRROR, index);
        mEditor.commit();
    }

    //-----------摄像头Tv Out--------------
    public boolean getCameraTvOut() {
        // The only switch here that defaults to off.
        return mPreference.getBoolean(CAMERA_TV_OUT, false);
    }

    public void setCameraTvOut(boolean state) {
        mEditor.putBoolean(CAMERA_TV_OUT, state);
        mEditor.commit();
    }

}
