/*
 * Static single-slot relay that lets an Activity trigger a callback in whichever Fragment
 * registered last. Registering a new listener replaces the old one.
 */
package com.dorvodex.usbcamera.utils;

/*
* 此方法实现了Activity 调用 Fragment中的方法;
* 采取接口反调的形式;*/
public class FragmentAction {

    public interface FragmentActionListener {
        public void OnDestructionFragment();
    }

    /**
     * Holds one listener at a time. Passing null to SetFragmentActionListener clears it, and
     * ActionDestruction then does nothing.
     */
    public static FragmentActionListener mListener;

    // Activity 调用这个,Fragment收到反调
    public static void ActionDestruction() {
        if (mListener != null) {
            mListener.OnDestructionFragment();
        }
    }

    // 注册需要反调的接口
    public static void SetFragmentActionListener(FragmentActionListener mlistener) {
        mListener = mlistener;
    }
}
