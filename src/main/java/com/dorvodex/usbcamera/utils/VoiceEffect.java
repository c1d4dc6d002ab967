/*
 * Process-wide holder for one short sound effect played through a static SoundPool on the system
 * stream. The first initVoiceEffect call creates the pool and loads either the given resource or
 * voice_effect. Later calls do nothing, so the first sound loaded stays for the life of the
 * process. playVoiceEffect plays it only when the flag is true and the pool exists.
 */
package com.dorvodex.usbcamera.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.dorvodex.usbcamera.R;

public class VoiceEffect {
    private static SoundPool sp; //声明一个SoundPool
    private static Context mContext;
    private static VoiceEffect instance = null;
    //定义音频资源的id
    private static int music;

    private VoiceEffect() {
    }

    /**
     * Double-checked lazy creation. The instance itself carries no state, because every field is
     * static.
     */
    public static VoiceEffect getInstance() {
        if (instance == null) {
            synchronized (VoiceEffect.class) {
                if (instance == null) {
                    instance = new VoiceEffect();
                }
            }
        }
        return instance;
    }

    public void initVoiceEffect(Context context, int effect) {
        if (sp == null) {
            // Allows up to 10 sounds to play at once on the system stream.
            sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);//创建一个SoundPool对象
            // load works asynchronously, so a play call made before loading finishes may produce
            // no sound.
            music = sp.load(context, effect, 1); //把你的音频文件装载进来
        }
    }

    public void initVoiceEffect(Context context) {
        if (sp == null) {
            sp = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);//创建一个SoundPool对象
            music = sp.load(context, R.raw.voice_effect, 1); //把你的音频文件装载进来
        }
    }


    public void playVoiceEffect(boolean flag) {
        if (flag && !(sp == null)) {
            // Plays at full volume on both channels, priority 0, with no loop and at normal speed.
            sp.play(music, 1f, 1f, 0, 0, 1f);
        }
    }
}
