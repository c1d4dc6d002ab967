/*
 * Wraps the system AudioManager to request and release permanent focus on the music stream for a
 * given listener, and turns each platform result into a boolean. abandonFocus must get the same
 * listener object that was passed to requestFocus, because the platform matches focus holders by
 * listener.
 */
package com.dorvodex.usbcamera.utils;

import android.content.Context;
import android.media.AudioManager;

public class AudioMgr {
    private static final String TAG = AudioMgr.class.getSimpleName();
    private static final boolean DEBUG = false;
    private Context mContext;
    private AudioManager mAudioManager = null;

    /**
     * Without a Context, mAudioManager would stay null, so only the Context constructor is public.
     */
    private AudioMgr() {
    }

    ;

    public AudioMgr(Context context) {
        mContext = context;
        this.mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * 请求音频焦点
     */
    public boolean requestFocus(AudioManager.OnAudioFocusChangeListener mFocusChangeListener) {
        // Request audio focus for playback
        int result = 0;
        // A null listener skips the request and leaves result at 0. That is not
        // AUDIOFOCUS_REQUEST_GRANTED, so the method returns false.
        if (null != mFocusChangeListener) {
            result = mAudioManager.requestAudioFocus(mFocusChangeListener,
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 放弃音频焦点
     */
    public boolean abandonFocus(
            AudioManager.OnAudioFocusChangeListener mFocusChangeListener) {
        int result = 0;
        // Same null handling as requestFocus: without a listener the platform is not called and
        // the result is false.
        if (null != mFocusChangeListener) {
            result = mAudioManager
                    .abandonAudioFocus(mFocusChangeListener);
        }

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
}
